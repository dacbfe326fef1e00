package com.zentetix.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * In-app login form. E-mail and password (MD5, as the portal's registration takes it) are sent to
 * the portal's login; the user it answers (token, name, surname, e-mail, ...) is stored as the
 * user's session, as the Facebook login does, and the screen closes, going on to the screen its
 * caller asked for (nextScreen). Started by the UI service (extra backDisabled: back is then
 * ignored, the login is required), the sliding menu and the detail screens.
 */
public class LoginViewActivity extends Activity {

	private static final String LOGIN_URL = "https://api.portal.example/auth/dologin.php?";

	protected EditText mUsername;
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
		data.put("pwd", sentPassword(password));
		data.put("appid", MainApplication.getResourceDescriptor().getUser_id());
		mLoginTask = new LoginTask(data);
		mLoginTask.run(mLoginTask.setupRequest());
	}

	private void showError(int message) {
		mError.setText(message);
		mError.setVisibility(View.VISIBLE);
	}

	/** The login service the form posts to. */
	protected String loginUrl() {
		return LOGIN_URL;
	}

	/** The password as the login service takes it: its MD5. */
	protected String sentPassword(String password) {
		return Md5Encoder.encode(password);
	}

	/**
	 * Stores the user (the answer's fields and the user name) as the session; an answer without a
	 * token is a failure.
	 *
	 * @param answer the service's answer, its fields as strings
	 * @param data what the form sent (usr, pwd, appid)
	 * @return whether the login succeeded
	 */
	protected boolean keepLogin(HashMap<String, String> answer, HashMap<String, String> data) {
		if (Utils.isEmpty(answer.get(UserData.KEY_TOKEN)))
			return false;
		answer.put(UserData.KEY_USERNAME, data.get("usr"));
		UserData.getInstance(this).deleteUserData();
		UserData.getInstance(this).saveUserData(answer);
		return true;
	}

	/**
	 * After a login goes on where the caller was going with a session (nextScreen, with the
	 * caller's extras and the new token) and closes the form; else shows the failure.
	 */
	private void onLoginResult(HashMap<String, String> answer, HashMap<String, String> data) {
		mLoginButton.setEnabled(true);
		if (!keepLogin(answer, data)) {
			showError(R.string.login_failure_text);
			return;
		}
		Intent next = nextScreen();
		if (next != null)
			startActivity(next.putExtras(getIntent()).putExtra(UserData.KEY_TOKEN, answer.get(UserData.KEY_TOKEN)));
		finish();
	}

	/**
	 * The screen the caller opens once there is a session: a class detail (root_activity
	 * BookingDetailActivity) its booking, a detail's form link (request_type, request_section,
	 * request_item_id) the form; null where the caller itself goes on.
	 */
	private Intent nextScreen() {
		if ("BookingDetailActivity".equals(getIntent().getStringExtra("root_activity")))
			return new Intent(this, BookNowActivityNew.class);
		if (getIntent().hasExtra("request_type"))
			return new Intent(this, FormViewActivity.class);
		return null;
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
	 * Sends usr, pwd and appid; the portal answers the user {"uniqid", "name", "surname", "email",
	 * "token", ...} (the in4u login only {"token"}) or {"code": 104, "message": ...}.
	 */
	private class LoginTask extends AsyncTask<String, Void, Void> {

		private final HashMap<String, String> mData;
		private final HashMap<String, String> mAnswer = new HashMap<String, String>();

		LoginTask(HashMap<String, String> data) {
			super(LoginViewActivity.this, false);
			mData = data;
		}

		@Override
		public String setupRequest() {
			return loginUrl();
		}

		@Override
		protected Void doInBackground(String... params) {
			String body = queryRESTurlPost(LoginViewActivity.this, params[0], mData, null, null);
			if (Utils.isEmpty(body))
				return null;
			try {
				JSONObject answer = new JSONObject(body);
				Iterator<String> keys = answer.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					mAnswer.put(key, answer.optString(key));
				}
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
			onLoginResult(mAnswer, mData);
		}
	}
}
