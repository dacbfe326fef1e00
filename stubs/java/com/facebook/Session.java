/*
 * Stand-in for the Facebook SDK 3.x Session (sign-in service, not rebuilt): no session is ever
 * opened, so there is no active session and the app's "not logged in" paths run.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Session {

	/** App-specific flag of the customised SDK: set while the login runs inside the tab group. */
	public static boolean insideTabGroup = false;

	private Session() {
	}

	/** The session last opened; none ever is, so this is null. */
	public static Session getActiveSession() {
		return null;
	}

	/**
	 * Would open a session (showing the login when allowed); Facebook's sign-in is not reached
	 * here, so no session is opened and none is returned.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		return null;
	}

	/** Would keep the session's token in the saved state; no session holds one. */
	public static void saveSession(Session session, Bundle bundle) {
	}

	/** No session is ever opened. */
	public boolean isOpened() {
		return false;
	}

	/** No session is ever opened, so it counts as closed. */
	public boolean isClosed() {
		return true;
	}

	/** Would start the login for read permissions; the sign-in is not reached, so it stays closed. */
	public void openForRead(OpenRequest openRequest) {
	}

	/** The session never changes state, so a callback is never called. */
	public void addCallback(StatusCallback callback) {
	}

	public void removeCallback(StatusCallback callback) {
	}

	/**
	 * Would finish a login started by this session; none is started.
	 *
	 * @return false: the result was not for this session
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	/** Closes the session and forgets its access token; there is none to close. */
	public void closeAndClearTokenInformation() {
	}

	/** What a login asks for: the activity that starts it and the callback of its state changes. */
	public static final class OpenRequest {

		private final Activity mActivity;
		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
			mActivity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	/** Told of each state change of a session. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
