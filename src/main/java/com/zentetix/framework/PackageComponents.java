package com.zentetix.framework;

/**
 * Uses the app's components. Marker.
 */
public interface PackageComponents {
}
