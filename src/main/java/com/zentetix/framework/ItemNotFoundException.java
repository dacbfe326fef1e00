package com.zentetix.framework;

/**
 * A requested row is not in the data set.
 */
public class ItemNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
}
