package com.zentetix.framework;

/**
 * The app's database. Marker.
 */
public interface IDataBase {
}
