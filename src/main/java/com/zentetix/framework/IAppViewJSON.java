package com.zentetix.framework;

/**
 * A view styled from JSON settings. Marker.
 */
public interface IAppViewJSON {
}
