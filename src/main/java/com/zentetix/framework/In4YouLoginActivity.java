package com.zentetix.framework;

import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

/**
 * Login to the in4u booking portal. Username and password are posted to the portal; the token it
 * answers is stored in the preferences ("auth_success", with the credentials in "inforu_username"
 * and "inforu_passwrod" for later silent logins) and the screen closes, so the calling screen
 * (account, info points) finds the in4u session when it resumes; a class detail's login
 * (fromBookingDetail) goes on to its booking. Started with
 * needOnlyToken=true: only the in4u token is obtained, the app's own session is left as it is.
 */
public class In4YouLoginActivity extends LoginViewActivity {

	private static final String LOGIN_URL = "https://api.backend.example/auth/doin4ulogin.php?";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUsername.setText(AppPreference.getInstance(this).getString("inforu_username"));
		// the in4u portal has no Facebook login
		findViewById(R.id.login_facebook).setVisibility(View.GONE);
	}

	@Override
	protected String loginUrl() {
		return LOGIN_URL;
	}

	/** The in4u portal takes the password as typed. */
	@Override
	protected String sentPassword(String password) {
		return password;
	}

	/**
	 * Stores the in4u token and credentials and answers RESULT_OK; an empty token (code 104, wrong
	 * credentials) is a failure.
	 */
	@Override
	protected boolean keepLogin(HashMap<String, String> answer, HashMap<String, String> data) {
		String token = answer.get("token");
		if (Utils.isEmpty(token))
			return false;
		AppPreference preference = AppPreference.getInstance(this);
		preference.putString("auth_success", token);
		preference.putString("inforu_username", data.get("usr"));
		preference.putString("inforu_passwrod", data.get("pwd"));
		setResult(RESULT_OK);
		return true;
	}
}
