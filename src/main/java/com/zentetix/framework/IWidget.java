package com.zentetix.framework;

/**
 * A custom widget. Marker.
 */
public interface IWidget {
}
