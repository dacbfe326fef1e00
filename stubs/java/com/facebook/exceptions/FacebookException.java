/*
 * Stand-in for the customised Facebook SDK's FacebookException (sign-in service, not rebuilt):
 * an error reported by a Facebook call.
 */
package com.facebook.exceptions;

public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
