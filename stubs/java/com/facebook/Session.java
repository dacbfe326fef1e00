/*
 * Stand-in for the Facebook SDK 3.x Session (sign-in service, not rebuilt): the Facebook session
 * of the app. Opening one for read signs in the device's Facebook account through the login
 * dialog (FacebookWebDialog "oauth", answered by the content server's stand-in), which hands back
 * the session's access token; no login screen is shown. The state changes reach the callbacks on
 * the main thread. Closing forgets the token; no token is cached between runs.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.exceptions.FacebookException;
import com.facebook.widget.FacebookWebDialog;

import java.util.ArrayList;
import java.util.List;

public class Session {

	/** App-specific flag of the customised SDK: set while the login runs inside the tab group. */
	public static boolean insideTabGroup = false;

	private static final String SAVED_STATE = "com.facebook.Session.state";
	private static final String SAVED_TOKEN = "com.facebook.Session.token";

	private static Session sActive;

	private final Context mContext;
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private SessionState mState = SessionState.CREATED;
	private String mToken;

	/** A new session, not opened. */
	public Session(Context context) {
		mContext = context;
	}

	/** The active session, or null when none was made active. */
	public static Session getActiveSession() {
		return sActive;
	}

	/** Makes the session the active one; the one active before is closed. */
	public static void setActiveSession(Session session) {
		if (session == sActive)
			return;
		if (sActive != null)
			sActive.close(null);
		sActive = session;
	}

	/**
	 * Makes a new session the active one and, when the login may show, opens it for read (the
	 * device's account signs in).
	 *
	 * @return the new session, null when the login may not show
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		if (!allowLoginUI)
			return null;
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/** Keeps the session's state and token in the saved state. */
	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			bundle.putString(SAVED_STATE, session.mState.name());
			bundle.putString(SAVED_TOKEN, session.mToken);
		}
	}

	/**
	 * The session a saved state holds (as saveSession kept it), told of its changes through the
	 * callback; null when the state holds none. No token is cached, so the strategy is not used.
	 */
	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		if (bundle == null || !bundle.containsKey(SAVED_STATE))
			return null;
		Session session = new Session(context);
		session.mState = SessionState.valueOf(bundle.getString(SAVED_STATE));
		session.mToken = bundle.getString(SAVED_TOKEN);
		session.addCallback(callback);
		return session;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	/** The token of the open session, null when it is not open. */
	public String getAccessToken() {
		return isOpened() ? mToken : null;
	}

	/**
	 * Opens a new session (once): OPENING, then the device's account signs in through the login dialog
	 * and the session is OPENED with its token (CLOSED_LOGIN_FAILED when the dialog fails).
	 */
	public void openForRead(OpenRequest openRequest) {
		if (mState != SessionState.CREATED)
			return;
		if (openRequest != null)
			addCallback(openRequest.mCallback);
		changeState(SessionState.OPENING, null);
		Bundle parameters = new Bundle();
		parameters.putString("response_type", "token");
		new FacebookWebDialog(mContext, "oauth", parameters, new FacebookWebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (mState != SessionState.OPENING)
					return;
				if (error != null) {
					changeState(SessionState.CLOSED_LOGIN_FAILED, error);
				} else {
					mToken = values.getString("access_token");
					changeState(SessionState.OPENED, null);
				}
			}
		}).show();
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !mCallbacks.contains(callback))
			mCallbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	/**
	 * No login activity is started (the dialog signs in), so no result is for this session.
	 *
	 * @return false: the result was not for this session
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	/** Closes the session and forgets its access token. */
	public void closeAndClearTokenInformation() {
		mToken = null;
		close(null);
	}

	/** An open (or opening) session becomes closed. */
	private void close(Exception exception) {
		if (!isClosed())
			changeState(mState == SessionState.OPENED ? SessionState.CLOSED : SessionState.CLOSED_LOGIN_FAILED, exception);
	}

	/** Sets the state and tells, on the main thread, the callbacks there are now. */
	private void changeState(final SessionState state, final Exception exception) {
		mState = state;
		final List<StatusCallback> callbacks = new ArrayList<StatusCallback>(mCallbacks);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : callbacks)
					callback.call(Session.this, state, exception);
			}
		});
	}

	/** What a login asks for: the activity that starts it and the callback of its state changes. */
	public static final class OpenRequest {

		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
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
