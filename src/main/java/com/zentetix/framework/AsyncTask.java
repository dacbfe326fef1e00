package com.zentetix.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.melvavel.customdialogs.CustomProgressDialog;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the screens' REST tasks. A task is started with {@link #run(String)} on the URL given by
 * {@link #setupRequest()}. {@link #doInBackground(String...)} is abstract: subclasses fetch the URL
 * with one of the queryRESTurl methods and hand the parsed rows to {@link #onPrePostExecute}.
 * <p>
 * The three type parameters only mirror the platform task: the work always takes String URLs and
 * returns nothing, so that raw subclasses and parameterized ones override the same methods.
 * </p>
 */
public abstract class AsyncTask<P, Pr, R> extends android.os.AsyncTask<String, Pr, Void> implements BaseAsyncTask {

	private static final String API_HOST = "api.builder.example/v2/";
	private static final String OLD_API_HOST = "api.builder.example/";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/** The progress dialog a task shows while it works, if any (null when it shows none). */
	protected ProgressDialog mProgressDialog;

	/**
	 * @param context the screen running the task
	 * @param showProgressDialog false for every task (the screens show their own progress bar)
	 */
	public AsyncTask(Context context, boolean showProgressDialog) {
	}

	/**
	 * @param context the screen running the task
	 * @param progressDialog the dialog the caller showed for this task (may be null); dismissed
	 *            when the task ends
	 */
	public AsyncTask(Context context, CustomProgressDialog progressDialog) {
		mProgressDialog = progressDialog;
	}

	/**
	 * @param activity the screen running the task
	 * @param showProgressDialog true: a progress dialog with the text messageId shows while the
	 *            task runs
	 */
	public AsyncTask(Activity activity, boolean showProgressDialog, int messageId) {
		if (showProgressDialog) {
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setMessage(activity.getString(messageId));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
		}
	}

	/** Shows the task's progress dialog, if it has one that is not showing yet. */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mProgressDialog != null && !mProgressDialog.isShowing())
			mProgressDialog.show();
	}

	/**
	 * Starts the task on the given URL (tasks run side by side).
	 */
	public void run(String url) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, url);
	}

	@Override
	protected abstract Void doInBackground(String... params);

	/** Declared here so that raw subclasses override onPostExecute(Void). */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		dismissProgressDialog(mProgressDialog);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		dismissProgressDialog(mProgressDialog);
	}

	/**
	 * @return http://api.../v2/&lt;service&gt;.php?userid=&lt;user_id&gt; (callers append &amp;k=v)
	 */
	public String getBaseUrl(String service) {
		return "http://" + API_HOST + service + ".php?userid=" + MainApplication.getResourceDescriptor().getUser_id();
	}

	/**
	 * The services of the first API version (without /v2/), e.g. getbiography.
	 *
	 * @return http://api.../&lt;service&gt;.php?userid=&lt;user_id&gt; (callers append &amp;k=v)
	 */
	public String getOldBaseUrl(String service) {
		return "http://" + OLD_API_HOST + service + ".php?userid=" + MainApplication.getResourceDescriptor().getUser_id();
	}

	/**
	 * Dismisses the dialog if it is showing; null is accepted. Call it on the UI thread.
	 */
	public void dismissProgressDialog(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * @return https://api.../v2/&lt;service&gt;.php?userid=&lt;user_id&gt;
	 */
	public String getBaseHttpsUrl(String service) {
		return "https://" + API_HOST + service + ".php?userid=" + MainApplication.getResourceDescriptor().getUser_id();
	}

	/**
	 * GETs the URL. The error view and progress bar stay with the caller, which shows them when
	 * the answer is null.
	 *
	 * @return the body, or null on any failure
	 */
	public String queryRESTurl(Activity activity, String url, View offlineBody, View pBar) {
		return toText(httpGet(url));
	}

	/**
	 * Same as {@link #queryRESTurl} for an https URL.
	 */
	public String queryRESTurlHttpsGet(Activity activity, String url, View offlineBody, View pBar) {
		return toText(httpGet(url));
	}

	private static String toText(byte[] body) {
		if (body == null)
			return null;
		try {
			return new String(body, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * POSTs the form URL-encoded. The error view and progress bar stay with the caller, as in
	 * {@link #queryRESTurl}.
	 *
	 * @return the body of a 200 answer, or null on any failure
	 */
	public String queryRESTurlPost(Activity activity, String url, HashMap<String, String> form, View offlineBody, View pBar) {
		return toText(exchange(url, form));
	}

	/**
	 * Plain GET over HttpURLConnection (https too).
	 *
	 * @return the body of a 200 answer, else null
	 */
	static byte[] httpGet(String url) {
		return exchange(url, null);
	}

	/**
	 * POSTs the form URL-encoded over HttpURLConnection.
	 *
	 * @return the body of a 200 answer, else null
	 */
	static byte[] httpPost(String url, HashMap<String, String> form) {
		return exchange(url, form == null ? new HashMap<String, String>() : form);
	}

	/**
	 * GETs the URL, or POSTs the form URL-encoded when there is one.
	 *
	 * @return the body of a 200 answer, or null on any failure
	 */
	private static byte[] exchange(String url, HashMap<String, String> form) {
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			if (form != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> field : form.entrySet()) {
					if (body.length() > 0)
						body.append('&');
					body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			return read(connection, url);
		} catch (Exception e) {
			Logger.logD(AsyncTask.class.getSimpleName(), e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		return connection;
	}

	/**
	 * @return the body of a 200 answer, else null
	 */
	private static byte[] read(HttpURLConnection connection, String url) throws IOException {
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			Logger.logE(AsyncTask.class.getSimpleName(), "HTTP " + connection.getResponseCode() + " " + url);
			return null;
		}
		return IOUtils.toByteArray(connection.getInputStream());
	}
}
