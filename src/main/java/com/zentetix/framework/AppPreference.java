/*
 * Keeps one process-wide handle on the private SharedPreferences file "app_pref", created on the
 * first getInstance call. Getters fall back to empty, false or zero for missing keys, and each put
 * writes its single key synchronously through commit.
 */
package com.zentetix.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton over the app's own SharedPreferences file.
 */
public class AppPreference {

	private static final String PREF_NAME = "app_pref";
	private static AppPreference instance;
	private final SharedPreferences mPref;

	private AppPreference(Context context) {
		mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized AppPreference getInstance(Context context) {
		// Synchronized so that two first callers cannot build two instances; the application
		// context keeps the singleton from holding on to a screen.
		if (instance == null)
			instance = new AppPreference(context.getApplicationContext());
		return instance;
	}

	/** "" when not set. */
	public String getString(String key) {
		return mPref.getString(key, "");
	}

	/** false when not set. */
	public boolean getBoolean(String key) {
		return mPref.getBoolean(key, false);
	}

	/** 0 when not set. */
	public int getInt(String key) {
		return mPref.getInt(key, 0);
	}

	public void putString(String key, String value) {
		mPref.edit().putString(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		mPref.edit().putBoolean(key, value).commit();
	}

	public void putInt(String key, int value) {
		mPref.edit().putInt(key, value).commit();
	}
}
