/*
 * Tests the splash: it loads and stores the settings and controllers, then waits 2 s on the clock
 * before it opens the tab bar. Back before that timer leaves no tab bar to open. Later starts
 * fetch only what changed since the stored timestamp, and a start with the server down runs on
 * what is stored.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void splashStoresTheSettingsThenOpensTheTabBar() {
		Activity splash = host.launch();
		// settle lets the settings load finish but does not move the 2 s timer.
		host.settle();

		assertEquals("tabbar", IPConstants.app_settings.get("navigation_type"));
		assertEquals("Shop", IPConstants.app_settings.get("app_std_products_view_title"));
		assertEquals("products", SettingsManager.getInstance().getControllerByNameFromDB("CategoriesListActivity").get("component"));
		// The message reads "the splash waits 2 s after the settings".
		assertFalse("the splash waits 2 s after the settings", splash.isFinishing());

		// Moves the clock past the splash's timer.
		host.advance(2000);
		assertTrue(splash.isFinishing());
		assertTrue(host.current() instanceof AppTabBarActivity);
	}

	@Test
	public void backOnTheSplashBeforeItsTimerOpensNoTabBarLater() {
		Activity splash = host.launch();
		host.settle();

		splash.onBackPressed();
		host.settle();
		// The timer's time passes, but no tab bar may open.
		host.advance(2000);
		for (Activity reached : host.reached())
			assertFalse("the user left the splash: no tab bar opens after", reached instanceof AppTabBarActivity);
	}

	@Test
	public void laterStartsTakeWhatChangedAndStartOfflineFromWhatIsStored() throws Exception {
		startApp();
		int sections = NavigationFactory.getAppIntents(host.app).size();
		long firstUpdate = SettingsManager.getInstance().getLastUpdate();
		// setSetting marks the change newer than every change so far, so the next start's
		// getsettings carries it.
		server.setSetting("app_std_products_view_title", "Boutique");

		startApp();
		assertEquals("Boutique", IPConstants.app_settings.get("app_std_products_view_title"));
		assertEquals("the settings not sent again are kept", "Topics", IPConstants.app_settings.get("app_std_topics_view_title"));
		// The server sends controllers only when one changed after the stored timestamp; none did,
		// so the stored ones must stay.
		assertEquals("no controller changed: the stored ones stay", sections, NavigationFactory.getAppIntents(host.app).size());
		assertTrue(SettingsManager.getInstance().getLastUpdate() > firstUpdate);

		server.stop();
		// With the server stopped and the in-memory settings cleared, the start must read them
		// from the database.
		IPConstants.app_settings = null;
		Activity root = startApp();
		assertTrue(root instanceof AppTabBarActivity);
		assertEquals("Boutique", IPConstants.app_settings.get("app_std_products_view_title"));
	}
}
