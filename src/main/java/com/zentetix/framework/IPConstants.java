package com.zentetix.framework;

import java.util.HashMap;

/**
 * Values shared across the app.
 */
public class IPConstants {

	/**
	 * All saved settings (key -> value). Null until the settings loader fills it from
	 * SettingsManager.getAllSavedSettings().
	 */
	public static HashMap<String, String> app_settings;
}
