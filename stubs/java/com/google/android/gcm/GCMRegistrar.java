/*
 * Stand-in for the GCM client's GCMRegistrar (push, not rebuilt): nothing ever registers the
 * device, so it has no registration id and is never registered on the app's server.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	/** Checks the manifest's GCM entries; push is not rebuilt, so there is nothing to check. */
	public static void checkManifest(Context context) {
	}

	/** The device's registration id: always "" (not registered). */
	public static String getRegistrationId(Context context) {
		return "";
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
