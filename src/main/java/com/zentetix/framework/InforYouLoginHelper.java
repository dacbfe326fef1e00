package com.zentetix.framework;

import android.content.Context;

/**
 * In4You (booking provider) login.
 */
public class InforYouLoginHelper {

	/** True when the app has the In4You integration on (booking_settings of the settings). */
	public static boolean hasInForYouLogin(Context context) {
		SettingsManager.createInstance(context);
		return SettingsManager.getInstance().has_in4you();
	}
}
