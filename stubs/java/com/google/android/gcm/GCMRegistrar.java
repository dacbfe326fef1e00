/*
 * Stand-in for the GCM client's GCMRegistrar (push, not rebuilt): nothing asks GCM for a
 * registration. The registration id that a registration answer brings (the intent GCM would hand
 * to GCMBaseIntentService) is kept in the registrar's own preferences until an unregistration
 * answer drops it. Nothing tells it that the app's server knows the id, so it is never registered
 * on the server.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	/** Preferences file and key of the kept registration id. */
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Checks the manifest's GCM entries; push is not rebuilt, so there is nothing to check. */
	public static void checkManifest(Context context) {
	}

	/** The device's registration id, "" when there is none. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	/** Keeps the id of a registration answer ("" drops it). */
	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	/** Asks for a registration with the given senders; nothing answers it. */
	public static void register(Context context, String... senderIds) {
	}

	/** Whether the app's server knows the registration id: never. */
	public static boolean isRegisteredOnServer(Context context) {
		return false;
	}

	/** Releases what the registrar holds for the context; it holds nothing here. */
	public static void onDestroy(Context context) {
	}
}
