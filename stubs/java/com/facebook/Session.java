/*
 * Stand-in for the Facebook SDK 3.x Session (sign-in service, not rebuilt): no session is ever
 * opened, so there is no active session and the app's "not logged in" paths run.
 */
package com.facebook;

public class Session {

	/** App-specific flag of the customised SDK: set while the login runs inside the tab group. */
	public static boolean insideTabGroup = false;

	private Session() {
	}

	/** The session last opened; none ever is, so this is null. */
	public static Session getActiveSession() {
		return null;
	}

	/** No session is ever opened, so it counts as closed. */
	public boolean isClosed() {
		return true;
	}

	/** Closes the session and forgets its access token; there is none to close. */
	public void closeAndClearTokenInformation() {
	}
}
