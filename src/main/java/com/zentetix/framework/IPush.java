package com.zentetix.framework;

/**
 * Receives push messages. Marker.
 */
public interface IPush {
}
