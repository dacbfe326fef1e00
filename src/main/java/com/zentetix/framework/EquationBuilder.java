package com.zentetix.framework;

/**
 * SQL comparison fragments: an operator and a literal, to be appended to a column name
 * ("date" + SQLEqual(d) gives "date = 'd'"). Numbers stay unquoted; any other value is quoted
 * with its quotes doubled.
 */
public class EquationBuilder {

	public static String SQLEqual(Object value) {
		return " = " + literal(value);
	}

	public static String SQLGreater(String value) {
		return " > " + literal(value);
	}

	public static String SQLGreaterEqual(String value) {
		return " >= " + literal(value);
	}

	public static String SQLLess(String value) {
		return " < " + literal(value);
	}

	public static String SQLLessEqual(String value) {
		return " <= " + literal(value);
	}

	private static String literal(Object value) {
		if (value instanceof Number)
			return value.toString();
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
}
