/*
 * Checks which button keys NavigationFactory.getNavigationButton returns for a screen, given the
 * navigation_type in the global IPConstants.app_settings, the intent's extras and how many
 * activities UIService has registered. The tab-bar root gets none. A controller screen under
 * tabbar gets no back, while one opened with a uniqueid extra does. Under a drawer or dashboard
 * the answer changes as more screens are registered.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Which navigation button a screen gets, per navigation type (NavigationFactory.getNavigationButton). */
@RunWith(RobolectricTestRunner.class)
public class NavigationButtonsTest {

	/**
	 * Replaces the whole global settings map, so each call sees only the navigation type it is
	 * given.
	 */
	private static HashMap<String, String> buttons(String navigationType, Intent intent) {
		IPConstants.app_settings = new HashMap<String, String>();
		IPConstants.app_settings.put("navigation_type", navigationType);
		return NavigationFactory.getNavigationButton("CategoriesListActivity", intent);
	}

	private static void openScreens(int count) {
		for (int i = 0; i < count; i++)
			UIService.registerActivity(Robolectric.buildActivity(Activity.class).get());
	}

	@Test
	public void rootsGetNoButtonAndSectionsGetBackOrMenu() {
		IPConstants.app_settings = new HashMap<String, String>();
		assertTrue(NavigationFactory.getNavigationButton("AppTabBarActivity", new Intent()).isEmpty());

		Intent controller = new Intent().putExtra(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
		Intent opened = new Intent().putExtra("uniqueid", "1");
		assertNull(buttons("tabbar", controller).get("back"));
		assertEquals("back", buttons("tabbar", opened).get("back"));

		openScreens(1);
		assertEquals("menu", buttons("left_drawer_menu", controller).get("menu"));
		assertNull(buttons("left_drawer_menu", controller).get("back"));
		assertEquals("back", buttons("dash_board", controller).get("back"));
		assertEquals("f053", buttons("dash_board", controller).get("back_ic"));

		// Registrations add up, so three screens are registered from here on.
		openScreens(2);
		assertEquals("back", buttons("left_drawer_menu", controller).get("back"));
		assertEquals("f100", buttons("dash_board", controller).get("back_ic"));
	}
}
