package com.zentetix.framework.components;

import android.content.Context;

/**
 * Turns the controller_class named in a component's JSON into the name of an Android controller
 * (the android_controller of a controllers row, e.g. "NewsListActivity").
 */
public class MIAClassFactory {

	private static MIAClassFactory instance;

	private MIAClassFactory() {
	}

	public static synchronized MIAClassFactory getInstance(Context context) {
		if (instance == null)
			instance = new MIAClassFactory();
		return instance;
	}

	/**
	 * The JSON names the Android controller itself, so the name is given back trimmed; null gives
	 * "".
	 */
	public String getActivityName(String controllerClass) {
		return controllerClass == null ? "" : controllerClass.trim();
	}
}
