package com.zentetix.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The class that allows to store user data on SharedPreferences, using method saveUserData(HashMap<String, String> userData)
 *
 */

public class UserData {

	/**
	 * "uniqid": "1"
	 */
	public static String KEY_UNIQUEID = "uniqid";
	
	/**
	 * "username": ""
	 */
	public static String KEY_USERNAME = "username";

	/**
	 * "password": ""
	 */
	public static String KEY_PASSWORD = "password";

	/**
	 * "name": ""
	 */
	public static String KEY_USER_FIRST_NAME = "name";

	/**
	 * "surname": ""
	 */
	public static String KEY_USER_SURNAME = "surname";

	/**
	 * "nickname": ""
	 */
	public static String KEY_USER_NICK_NAME = "nickname";

	public static String KEY_USER_FB_IMG_URL = "fb_img_url";

	/**
	 * "email": ""
	 */
	public static String KEY_EMAIL = "email";

	/**
	 * "token": ""
	 */
	public static String KEY_TOKEN = "token";

	/**
	 * "gender"
	 */
	public static String KEY_GENDER = "gender";
	
	/**
	 * "phone": ""
	 */
	public static String KEY_PHONE = "phone";
	
	/**
	 * "profile": ""
	 */
	
	public static String KEY_PROFILE = "profile";
	
	/**
	 * "mobile": ""
	 */
	public static String KEY_MOBILE = "mobile";
	
	/**
	 * "bdate": ""
	 */
	public static String KEY_BDATE = "bdate";

	/**
	 * "sex": ""
	 */
	public static String KEY_SEX = "sex";
	
	/**
	 * "city": ""
	 */
	
	public static String KEY_CITY = "city";
	
	/**
	 * "ccode": ""
	 */
	
	public static String KEY_CCODE = "ccode";

	/**
	 * "registered_with_facebook"
	 */
	public static String REG_WITH_FB = "registered_with_facebook";

	
	
	/**
	 * The file name
	 */
	private static String USER_DATA = "usr_dta";
	
	public static UserData instance;

	private SharedPreferences pref = null;

	/**
	 * Class Constructor
	 * @param context the Context
	 */
	private UserData(Context context) {
		pref = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the key-value data to shared preferences
	 * @param key the preference key
	 * @param data the value to store
	 */
	public void save(String key, String data) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, data);
		editor.commit();
	}
	
	/**
	 * Store the user data hash map to preferences
	 * @param userData the key-value pairs to store
	 */
	public void saveUserData(HashMap<String, String> userData) {
		// A null or empty map returns before an editor is opened, so nothing is written.
		if (userData == null || userData.size() == 0) return;
		SharedPreferences.Editor editor = pref.edit();

		Iterator<Map.Entry<String, String>> it = userData.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			editor.putString(pairs.getKey(), pairs.getValue());
		}

		// One commit for the whole map writes all pairs together and blocks until the write
		// finishes.
		editor.commit();
	}

	/**
	 * Retrieves all the key-value data from shared preferences
	 * @return a HashMap object containing the preferences
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, String> getAllUserData() {
		// The unchecked cast relies on this class writing values only through putString.
		return (HashMap<String, String>) pref.getAll();
	}

	/**
	 * Retrieves the value for the requested key (i.e. the value saved in the preferences with the key field)
	 * @param field the preference key
	 * @return the stored value, or an empty string if none
	 */
	public String getUserData(String field) {
		// A missing key returns "", so callers cannot tell an absent value from a stored empty
		// string.
		return pref.getString(field, "");
	}

	/**
	 * Deletes the user data from shared preferences
	 */
	public void deleteUserData() {
		// Removes every key in the "usr_dta" file, not only the KEY_ names declared above.
		pref.edit().clear().commit();
	}

	/**
	 * Lazily creates the single instance from the application context, so it never keeps the
	 * Activity that was passed in.
	 */
	public static UserData getInstance(Context context) {
		return instance == null ? (instance = new UserData(
				context.getApplicationContext())) : instance;
	}
}
