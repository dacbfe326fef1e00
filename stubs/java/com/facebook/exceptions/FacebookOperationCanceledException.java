/*
 * Stand-in for the customised Facebook SDK's FacebookOperationCanceledException (sign-in service,
 * not rebuilt): the user cancelled the Facebook operation.
 */
package com.facebook.exceptions;

public class FacebookOperationCanceledException extends FacebookException {

	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
