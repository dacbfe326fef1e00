/*
 * Stand-in for the MobFox ad SDK's AdManager (interstitials): no ad is ever found, so nothing is
 * ever loaded or shown.
 */
package com.adsdk.sdk;

import android.app.Activity;

public class AdManager {

	public AdManager(Activity activity, String requestURL, String publisherId,
			boolean includeLocation) {
	}

	/**
	 * Asks for an interstitial. None is found; no listener is set on this manager, so nobody is
	 * told.
	 */
	public void requestAd() {
	}

	/**
	 * Asks for an interstitial and shows it when it arrives within the timeout (ms). None is found,
	 * so nothing is shown.
	 */
	public void requestAdAndShow(long timeout) {
	}

	public boolean isAdLoaded() {
		return false;
	}

	/** Shows the loaded interstitial; there never is one. */
	public void showAd() {
	}

	public void release() {
	}
}
