package com.zentetix.framework;

import android.app.TabActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

/**
 * Base of the tab bar root (AppTabBarActivity). It keeps the shared state the tab bar works with:
 * the last created instance, its context and density, GPS, preferences and the background tasks.
 */
@SuppressWarnings("deprecation")
public abstract class GenericTabActivity extends TabActivity {

	/**
	 * The most recently created tab activity, returned by AppTabBarActivity.getActivity().
	 */
	protected static TabActivity activity;

	public BitmapLruCache mCache;

	public Context mContext;
	public float mDensity;
	public float density;
	public GPSTracker gps;
	public AppPreference mAppPreference;

	/** Push registration of the device on the app server. */
	protected android.os.AsyncTask<Void, Void, Void> mRegisterTask;

	/** Settings load of a subclass, cancelled when the screen is destroyed. */
	protected android.os.AsyncTask<?, ?, ?> mlocalSettingsLoadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		mContext = this;
		mDensity = Utils.getDensity(this);
	}

	public int getDeviceWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}
}
