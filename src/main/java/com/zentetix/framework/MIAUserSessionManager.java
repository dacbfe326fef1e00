package com.zentetix.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tells screen components when the user logs in or out. It watches the stored user data
 * (UserData's preferences): a login token appearing is a login, its removal a logout.
 */
public class MIAUserSessionManager {

	/** Preferences file of UserData. */
	private static final String USER_DATA = "usr_dta";

	private static MIAUserSessionManager instance;

	private final Context context;
	private final ArrayList<OnSessionChangeListener> listeners = new ArrayList<OnSessionChangeListener>();
	private boolean loggedIn;

	/** Kept in a field: preferences hold their listeners weakly. */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			onUserDataChanged();
		}
	};

	public interface OnSessionChangeListener {
		void onUserLogin(HashMap<String, String> session);
		void onUserLogout();
	}

	private MIAUserSessionManager(Context context) {
		this.context = context;
		loggedIn = SessionProvider.haveLoginToken(context);
		context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefListener);
	}

	public static synchronized MIAUserSessionManager getInstance(Context context) {
		if (instance == null)
			instance = new MIAUserSessionManager(context.getApplicationContext());
		return instance;
	}

	public void addListener(OnSessionChangeListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(OnSessionChangeListener listener) {
		listeners.remove(listener);
	}

	/** Notifies the listeners when the token's presence has changed since the last look. */
	private void onUserDataChanged() {
		boolean now = SessionProvider.haveLoginToken(context);
		if (now == loggedIn)
			return;
		loggedIn = now;
		for (OnSessionChangeListener listener : new ArrayList<OnSessionChangeListener>(listeners)) {
			if (now)
				listener.onUserLogin(SessionProvider.sessionManager(context));
			else
				listener.onUserLogout();
		}
	}
}
