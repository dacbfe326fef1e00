package com.zentetix.framework.exceptions;

/**
 * A fault of one screen component; the message names the component's uid.
 */
public class MIAComponentException extends Exception {

	private static final long serialVersionUID = 1L;

	public MIAComponentException(String componentUid, String message) {
		super("component " + componentUid + " : " + message);
	}
}
