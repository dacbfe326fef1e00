/*
 * Stand-in for the GCM client's GCMRegistrar (push, not rebuilt): the registration id is kept in
 * SharedPreferences, but no registration ever arrives, so it stays empty.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Checks the manifest's GCM entries; push is not rebuilt, so there is nothing to check. */
	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(KEY_REG_ID, "");
	}

	/** Starts a registration with the given senders. Nothing answers it, so nothing is stored. */
	public static void register(Context context, String... senderIds) {
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(KEY_ON_SERVER, false);
	}

	/** Releases what the registrar holds for the context; it holds nothing here. */
	public static void onDestroy(Context context) {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
