package com.zentetix.framework;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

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
		mLoginTask.execute(LOGIN_URL);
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
	 * POSTs the form URL-encoded.
	 *
	 * @return the answer's body, or null on any failure
	 */
	static String post(String url, HashMap<String, String> form) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> field : form.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				answer.write(buffer, 0, read);
			in.close();
			return answer.toString("UTF-8");
		} catch (Exception e) {
			Logger.logD(LoginViewActivity.class.getSimpleName(), e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Sends usr, pwd and appid; the service answers {"token": ...} or {"code": 104, "message": ...}.
	 */
	private class LoginTask extends android.os.AsyncTask<String, Void, String> {

		private final HashMap<String, String> mData;

		LoginTask(HashMap<String, String> data) {
			mData = data;
		}

		@Override
		protected String doInBackground(String... params) {
			String body = post(params[0], mData);
			if (Utils.isEmpty(body))
				return null;
			try {
				return new JSONObject(body).optString("token");
			} catch (Exception e) {
				Logger.logD(LoginViewActivity.class.getSimpleName(), e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String token) {
			onLoginResult(token, mData.get("usr"));
		}
	}
}
