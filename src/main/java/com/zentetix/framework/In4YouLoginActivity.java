package com.zentetix.framework;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Login to the in4u booking portal. Username and password are posted to the portal; the token it
 * answers is stored in the preferences ("auth_success", with the credentials in "inforu_username"
 * and "inforu_passwrod" for later silent logins) and the screen closes, so the calling screen
 * (account, booking detail, info points) finds the in4u session when it resumes. Started with
 * needOnlyToken=true: only the in4u token is obtained, the app's own session is left as it is.
 */
public class In4YouLoginActivity extends Activity {

	private static final String LOGIN_URL = "http://api.backend.example/auth/doin4ulogin.php?";

	/** Portal answer code for wrong credentials. */
	private static final int CODE_LOGIN_FAILED = 104;

	private EditText mUsername;
	private EditText mPassword;
	private TextView mError;
	private Button mLoginButton;
	private LoginTask mLoginTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view_layout);

		mUsername = (EditText) findViewById(R.id.login_username);
		mPassword = (EditText) findViewById(R.id.login_password);
		mError = (TextView) findViewById(R.id.login_error);
		mLoginButton = (Button) findViewById(R.id.login_button);
		mUsername.setText(AppPreference.getInstance(this).getString("inforu_username"));
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		String username = mUsername.getText().toString().trim();
		String password = mPassword.getText().toString();
		if (username.length() == 0 || password.length() == 0) {
			showError(R.string.login_fields_empty);
			return;
		}
		mError.setVisibility(View.GONE);
		mLoginButton.setEnabled(false);

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("usr", username);
		data.put("pwd", password);
		data.put("appid", MainApplication.getResourceDescriptor().getUser_id());
		mLoginTask = new LoginTask(data);
		mLoginTask.run(mLoginTask.setupRequest());
	}

	private void showError(int message) {
		mError.setText(message);
		mError.setVisibility(View.VISIBLE);
	}

	/**
	 * Stores the in4u token and credentials and closes the screen; an empty token is a failure.
	 */
	private void onLoginResult(String token, HashMap<String, String> data) {
		mLoginButton.setEnabled(true);
		if (Utils.isEmpty(token)) {
			showError(R.string.login_failure_text);
			return;
		}
		AppPreference preference = AppPreference.getInstance(this);
		preference.putString("auth_success", token);
		preference.putString("inforu_username", data.get("usr"));
		preference.putString("inforu_passwrod", data.get("pwd"));
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mLoginTask != null)
			mLoginTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Posts usr, pwd and appid; the portal answers {"token": ...} or {"code": 104, "message": ...}.
	 */
	private class LoginTask extends AsyncTask<String, Void, Void> {

		private final HashMap<String, String> mData;
		private String mToken;

		LoginTask(HashMap<String, String> data) {
			super(In4YouLoginActivity.this, false);
			mData = data;
		}

		@Override
		public String setupRequest() {
			return LOGIN_URL;
		}

		@Override
		protected Void doInBackground(String... params) {
			String body = queryRESTurlPost(In4YouLoginActivity.this, params[0], mData, null, null);
			if (Utils.isEmpty(body))
				return null;
			try {
				JSONObject answer = new JSONObject(body);
				if (answer.optInt("code") != CODE_LOGIN_FAILED)
					mToken = answer.optString("token");
			} catch (Exception e) {
				Logger.logD(In4YouLoginActivity.class.getSimpleName(), e);
			}
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onLoginResult(mToken, mData);
		}
	}
}
