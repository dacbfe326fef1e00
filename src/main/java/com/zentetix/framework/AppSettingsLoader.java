package com.zentetix.framework;

import android.content.Context;

/**
 * Brings up the app's state for a component that runs without the splash (a push message on a cold
 * start): the settings store and the local database. The settings themselves are then loaded by
 * SettingsTaskLoader.
 */
public class AppSettingsLoader {

	/**
	 * @return the app's database helper, the settings store being created first (once)
	 */
	public static SQLiteHelper getAppLife(Context context) {
		Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
		SettingsManager.createInstance(app);
		return SQLiteHelper.getInstance(app);
	}
}
