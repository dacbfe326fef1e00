package com.zentetix.framework;

import java.math.BigDecimal;
import java.math.RoundingMode;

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

	/**
	 * The value with the given number of decimals, rounded away from zero when roundUp, else
	 * towards zero; e.g. (1.234, 2, true) gives 1.24.
	 */
	public static BigDecimal round(BigDecimal value, int scale, boolean roundUp) {
		return value.setScale(scale, roundUp ? RoundingMode.UP : RoundingMode.DOWN);
	}
}
