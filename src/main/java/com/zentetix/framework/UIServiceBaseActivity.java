package com.zentetix.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the app's activities: binds {@link UIService} and keeps the activity in the service's
 * history while it lives. The bound service is shared through the static fields.
 */
public class UIServiceBaseActivity extends FragmentActivity {

	public static UIService uiservice;
	public static boolean uiServiceBounded;

	private boolean mBound;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			uiservice = ((UIService.LocalUIServiceBinder) service).getService();
			uiServiceBounded = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			uiServiceBounded = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// registered before the subclasses build their navigation buttons (history size)
		UIService.registerActivity(this);
		mBound = bindService(new Intent(this, UIService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * A layout's &lt;fragment&gt; tag (the maps of the detail and point-of-interest screens) names a
	 * support fragment: it goes to the support fragment manager, as the platform would hand it to
	 * its own fragment manager otherwise.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name)) {
			return onCreateView(name, context, attrs);
		}
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	protected void onDestroy() {
		UIService.unregisterActivity(this);
		// the statics stay: the other activities keep the service bound
		if (mBound)
			unbindService(mConnection);
		mBound = false;
		super.onDestroy();
	}
}
