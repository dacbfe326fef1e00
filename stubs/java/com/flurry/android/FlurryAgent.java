/*
 * Stand-in for the Flurry analytics FlurryAgent: sessions start and end, nothing is recorded or
 * sent.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context) {
	}

	public static void onEndSession(Context context) {
	}
}
