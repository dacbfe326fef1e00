/*
 * Each method calls android.util.Log only when BuildConfig.DEBUG is set, and passes text through
 * String.valueOf so a null message is logged as "null".
 */
package com.zentetix.framework;

import android.util.Log;

import com.TeltaVex.BuildConfig;

/**
 * Log wrapper: writes only in debug builds.
 */
public class Logger {

	public static void logD(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.d(tag, String.valueOf(msg));
	}

	/**
	 * Logs the throwable's message together with its stack trace.
	 */
	public static void logD(String tag, Throwable t) {
		if (BuildConfig.DEBUG)
			Log.d(tag, String.valueOf(t.getMessage()), t);
	}

	public static void logI(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.i(tag, String.valueOf(msg));
	}

	public static void logE(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.e(tag, String.valueOf(msg));
	}
}
