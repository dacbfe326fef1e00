/*
 * Stand-in for the MobFox ad SDK's AdListener: callbacks of an ad request. Here only noAdFound()
 * is ever called.
 */
package com.adsdk.sdk;

public interface AdListener {

	public void adClicked();

	public void adClosed(Ad ad, boolean completed);

	public void adLoadSucceeded(Ad ad);

	public void adShown(Ad ad, boolean succeeded);

	public void noAdFound();
}
