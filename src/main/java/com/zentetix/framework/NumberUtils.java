package com.zentetix.framework;

/**
 * Number conversions.
 */
public class NumberUtils {

	/**
	 * The long as an int.
	 *
	 * @throws IllegalArgumentException when it does not fit
	 */
	public static int safeLongToInt(long value) {
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw new IllegalArgumentException(value + " does not fit in an int");
		return (int) value;
	}
}
