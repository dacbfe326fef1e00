package com.zentetix.framework;

import android.content.Context;

/**
 * Switches the app's location updates off without asking the user.
 */
public class SilentGPSOnOff {

	/** Stops the location updates of the shared GPSTracker. */
	public static void quitGPS(Context context) {
		GPSTracker.getInstance(context).stopUsingGPS();
	}
}
