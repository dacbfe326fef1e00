package com.zentetix.framework;

import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Base of the screens that show or use the Facebook session (account, Facebook registration,
 * share). It keeps the screen's session, the active one (made when there is none) taken by
 * {@link #sessionInitializer()}, and tells the screen of each change of its state through
 * {@link #onSessionStateChange(SessionState, Exception)}.
 */
public abstract class FacebookActivity extends ZenteTixActivity {

	/** Graph fields asked for the signed-in user ("/me"). */
	public static final String REQUEST_FIELDS = "id,name,picture";

	/** The state the screen was created with (subclasses set it in onCreate). */
	protected Bundle mSavedInstanceState;
	/** The subclass's own callback of session state changes (set in onCreate). */
	protected Session.StatusCallback statusCallback;

	private Session mSession;

	/** Hands the state changes of the screen's session to onSessionStateChange. */
	private final Session.StatusCallback mSessionTracker = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (session == mSession)
				onSessionStateChange(state, exception);
		}
	};

	/**
	 * Takes the active session as the screen's session; when none is active, the one the saved
	 * state holds, else a new one, is made active first. Called first by each onCreateContentView.
	 */
	public void sessionInitializer() {
		Session active = Session.getActiveSession();
		if (active == null) {
			if (mSavedInstanceState != null)
				active = Session.restoreSession(this, null, statusCallback, mSavedInstanceState);
			if (active == null)
				active = new Session(this);
			Session.setActiveSession(active);
		}
		if (active != mSession)
			setSession(active);
	}

	public Session getSession() {
		return mSession;
	}

	/** Makes the given session the screen's one and follows its state changes. */
	public void setSession(Session session) {
		if (mSession != null)
			mSession.removeCallback(mSessionTracker);
		mSession = session;
		if (mSession != null) {
			Session.insideTabGroup = false;
			mSession.addCallback(mSessionTracker);
		}
	}

	public boolean isSessionOpen() {
		return mSession != null && mSession.isOpened();
	}

	/** Called on each state change of the screen's session. */
	protected void onSessionStateChange(SessionState state, Exception exception) {
	}

	@Override
	protected void onDestroy() {
		if (mSession != null)
			mSession.removeCallback(mSessionTracker);
		super.onDestroy();
	}
}
