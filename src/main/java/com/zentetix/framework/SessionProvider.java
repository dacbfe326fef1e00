package com.zentetix.framework;

import android.content.Context;

import java.util.HashMap;

/**
 * The user's session, as stored in UserData.
 */
public class SessionProvider {

	/** All stored user data (UserData keys: token, name, surname...). */
	public static HashMap<String, String> sessionManager(Context context) {
		return UserData.getInstance(context).getAllUserData();
	}

	/** True when a login token is stored. */
	public static boolean haveLoginToken(Context context) {
		return Utils.isNotEmpty(UserData.getInstance(context).getUserData(UserData.KEY_TOKEN));
	}

	/** The stored login token, "" when there is none. */
	public static String getSessionToken(Context context) {
		return UserData.getInstance(context).getUserData(UserData.KEY_TOKEN);
	}

	/** Forgets the user: removes all stored user data. */
	public static void logout(Context context) {
		UserData.getInstance(context).deleteUserData();
	}
}
