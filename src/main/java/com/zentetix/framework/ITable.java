package com.zentetix.framework;

/**
 * Marks the adapters that draw a table of rows (grouped rows with their cells) in the app's
 * table style.
 */
public interface ITable {
}
