/*
 * Stand-in for the MobFox ad SDK's Log: the SDK's verbose log line, written to the Android log.
 */
package com.adsdk.sdk;

public class Log {

	private static final String TAG = "ADSDK";

	public static void v(String msg) {
		android.util.Log.v(TAG, String.valueOf(msg));
	}
}
