package com.zentetix.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Root for the sliding menu navigation (navigation_type left_drawer_menu). It has no screen of its
 * own: once the UI service is bound it opens the first controller as the only screen of the task,
 * as a menu item does, shows the queued pushes and steps aside. The content screens build the
 * sliding menu themselves.
 */
public class SlidingNavigationActivity extends Activity implements ServiceConnection {

	private UIService uiservice;
	private boolean bounded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService(new Intent(this, UIService.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		uiservice = ((UIService.LocalUIServiceBinder) service).getService();
		bounded = true;

		if (NavigationFactory.getAppIntents(this).size() > 0) {
			// A copy, so the flags are not left on the intent the menu reuses.
			uiservice.launchActivityClearTop(new Intent(NavigationFactory.getIntent(this, 0)));
		}
		// The clear-task launch also removes a login the splash opened, so it is asked again.
		uiservice.checkStartLogin();
		uiservice.showPushFromStack();
		finish();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		bounded = false;
	}

	@Override
	protected void onDestroy() {
		if (bounded)
			unbindService(this);
		super.onDestroy();
	}
}
