package com.zentetix.framework.exceptions;

/**
 * A "$mia" expression that MIASquid cannot resolve; the message names the expression.
 */
public class MIASquidException extends Exception {

	private static final long serialVersionUID = 1L;

	public MIASquidException(String expression, String message) {
		super(message + " : " + expression);
	}
}
