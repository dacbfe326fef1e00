package com.zentetix.framework;

import android.content.Intent;
import android.os.Bundle;

/**
 * Root for the sliding menu navigation (navigation_type left_drawer_menu). It has no screen of its
 * own: with the UI service bound (the splash starts it only then) it opens the first controller as
 * the only screen of the task, as a menu item does, shows the queued pushes and steps aside. The
 * content screens build the sliding menu themselves.
 */
public class SlidingNavigationActivity extends UIServiceBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (uiServiceBounded) {
			if (NavigationFactory.getAppIntents(this).size() > 0) {
				// A copy, so the flags are not left on the intent the menu reuses.
				uiservice.launchActivityClearTop(new Intent(NavigationFactory.getIntent(this, 0)));
			}
			// The clear-task launch also removes a login the splash opened, so it is asked again.
			uiservice.checkStartLogin();
			uiservice.showPushFromStack();
		}
		finish();
	}
}
