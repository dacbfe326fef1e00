package com.zentetix.framework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts a Skype call from the contact buttons of the detail pages.
 */
public class SkypeHelper {

	/** The package of the Skype client, opened in the market when no app takes the call. */
	private static final String SKYPE_PACKAGE = "com.skype.raider";

	/**
	 * Opens the call URI {@code skype:<skypeId>?call}; without an app for it, opens the Skype client's
	 * market page.
	 */
	public static void initiateSkypeUri(Activity activity, String skypeId) {
		Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("skype:" + skypeId + "?call"));
		call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(call);
		} catch (ActivityNotFoundException e) {
			Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SKYPE_PACKAGE));
			market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				activity.startActivity(market);
			} catch (ActivityNotFoundException noMarket) {
				Logger.logD("SkypeHelper", noMarket);
			}
		}
	}
}
