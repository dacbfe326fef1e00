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
 * In-app login form. Username and password are sent to the in4u auth service; the token it answers
 * is stored as the user's session and the screen closes. Started by the UI service (extra
 * backDisabled: back is then ignored, the login is required) and by the sliding menu.
 */
public class LoginViewActivity extends Activity {

	private static final String LOGIN_URL = "http://api.backend.example/auth/doin4ulogin.php?";

	private EditText mUsername;
	private EditText mPassword;
	private TextView mError;
	private Button mLoginButton;
	private boolean mBackDisabled;
	private LoginTask mLoginTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view_layout);
		mBackDisabled = getIntent().getBooleanExtra("backDisabled", false);

		mUsername = (EditText) findViewById(R.id.login_username);
		mPassword = (EditText) findViewById(R.id.login_password);
		mError = (TextView) findViewById(R.id.login_error);
		mLoginButton = (Button) findViewById(R.id.login_button);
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
	 * Stores the session (token and user name) and closes the form; an empty token is a failure.
	 */
	private void onLoginResult(String token, String username) {
		mLoginButton.setEnabled(true);
		if (Utils.isEmpty(token)) {
			showError(R.string.login_failure_text);
			return;
		}
		HashMap<String, String> session = new HashMap<String, String>();
		session.put(UserData.KEY_TOKEN, token);
		session.put(UserData.KEY_USERNAME, username);
		UserData.getInstance(this).saveUserData(session);
		finish();
	}

	@Override
	public void onBackPressed() {
		if (!mBackDisabled)
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (mLoginTask != null)
			mLoginTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Sends usr, pwd and appid; the service answers {"token": ...} or {"code": 104, "message": ...}.
	 */
	private class LoginTask extends AsyncTask<String, Void, Void> {

		private final HashMap<String, String> mData;
		private String mToken;

		LoginTask(HashMap<String, String> data) {
			super(LoginViewActivity.this, false);
			mData = data;
		}

		@Override
		public String setupRequest() {
			return LOGIN_URL;
		}

		@Override
		protected Void doInBackground(String... params) {
			String body = queryRESTurlPost(LoginViewActivity.this, params[0], mData, null, null);
			if (Utils.isEmpty(body))
				return null;
			try {
				mToken = new JSONObject(body).optString("token");
			} catch (Exception e) {
				Logger.logD(LoginViewActivity.class.getSimpleName(), e);
			}
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onLoginResult(mToken, mData.get("usr"));
		}
	}
}
