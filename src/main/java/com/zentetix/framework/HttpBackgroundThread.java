package com.zentetix.framework;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.gson.Gson;

import org.apache.http.NameValuePair;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fetches one or more URLs off the UI thread and hands each answer to an {@link OnDownloadListener}.
 * The listener is called on the background thread: callers move their view updates to the UI
 * thread themselves (runOnUiThread).
 * <p>
 * The response type says how an answer is delivered: {@link #RESP_TYPE_JSON} as the class set with
 * {@link #setCls(Class)} (the body text when null or String), {@link #RESP_TYPE_IMAGE} as a stream
 * through onImageDownloadComplete (once per URL), {@link #RESP_TYPE_STREAM} as a stream through
 * onJSONDwonloadListener. A request mode other than GET posts the post params as a form.
 * </p>
 */
public class HttpBackgroundThread extends android.os.AsyncTask<Void, Void, Void> {

	public static final int RESP_TYPE_JSON = 11;
	public static final int RESP_TYPE_IMAGE = 22;
	public static final int RESP_TYPE_STREAM = 33;

	/**
	 * Receives the answers of an {@link HttpBackgroundThread}, on its background thread.
	 */
	public interface OnDownloadListener {

		/** An image answer: its bytes, the URL, how many URLs were asked and this one's index. */
		void onImageDownloadComplete(java.io.InputStream is, String url, int array_size, int actual_pos, String tag);

		/** A JSON (or raw stream) answer, of the requested type. */
		void onJSONDwonloadListener(Object result, Class<?> cls, String tag);

		/** A URL that gave no answer (network error or status other than 200). */
		void onErrorListener(String message, int dataType, String url);
	}

	private Activity activity;
	private ArrayList<String> urls = new ArrayList<String>();
	private OnDownloadListener listener;

	private Class<?> cls;
	private List<NameValuePair> postParams;
	private String req_mode = "GET";
	private int resp_type = RESP_TYPE_JSON;
	private boolean showDialog;
	private String tag;

	private ProgressDialog dialog;

	public HttpBackgroundThread(Activity activity, String url, OnDownloadListener listener) {
		this.activity = activity;
		this.listener = listener;
		urls.add(url);
	}

	public HttpBackgroundThread(Activity activity, ArrayList<String> urls, OnDownloadListener listener) {
		this.activity = activity;
		this.listener = listener;
		if (urls != null)
			this.urls.addAll(urls);
	}

	/**
	 * Replaces the URLs to fetch by this one.
	 */
	public void setUrl(String url) {
		urls.clear();
		urls.add(url);
	}

	public void setCls(Class<?> cls) {
		this.cls = cls;
	}

	public void setPostParams(List<NameValuePair> postParams) {
		this.postParams = postParams;
	}

	public void setReq_mode(String req_mode) {
		this.req_mode = req_mode;
	}

	public void setResp_type(int resp_type) {
		this.resp_type = resp_type;
	}

	public void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}

	/** The tag handed back with each answer. */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Starts the requests; returns at once.
	 */
	public void run() {
		executeOnExecutor(THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onPreExecute() {
		if (showDialog && activity != null && !activity.isFinishing()) {
			dialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading), true, false);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		int size = urls.size();
		for (int i = 0; i < size && !isCancelled(); i++) {
			String url = urls.get(i);
			byte[] body = fetch(url);
			if (isCancelled())
				break;
			if (listener == null)
				continue;
			if (body == null) {
				listener.onErrorListener("No answer from " + url, resp_type, url);
				continue;
			}
			try {
				deliver(body, url, size, i);
			} catch (Exception e) {
				Logger.logD(HttpBackgroundThread.class.getSimpleName(), e);
				listener.onErrorListener(e.toString(), resp_type, url);
			}
		}
		return null;
	}

	private byte[] fetch(String url) {
		if (Utils.isEmpty(url))
			return null;
		if (req_mode == null || req_mode.equalsIgnoreCase("GET"))
			return AsyncTask.httpGet(url);

		HashMap<String, String> form = new HashMap<String, String>();
		if (postParams != null) {
			for (NameValuePair pair : postParams)
				form.put(pair.getName(), pair.getValue());
		}
		return AsyncTask.httpPost(url, form);
	}

	private void deliver(byte[] body, String url, int size, int pos) throws Exception {
		switch (resp_type) {
		case RESP_TYPE_IMAGE:
			listener.onImageDownloadComplete(new ByteArrayInputStream(body), url, size, pos, tag);
			break;
		case RESP_TYPE_STREAM:
			listener.onJSONDwonloadListener(new ByteArrayInputStream(body), cls, tag);
			break;
		default:
			String text = new String(body, "UTF-8");
			if (cls == null || cls == String.class)
				listener.onJSONDwonloadListener(text, cls, tag);
			else
				listener.onJSONDwonloadListener(new Gson().fromJson(text, cls), cls, tag);
			break;
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		dismissDialog();
	}

	@Override
	protected void onCancelled() {
		dismissDialog();
	}

	private void dismissDialog() {
		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (Exception e) {
			Logger.logD(HttpBackgroundThread.class.getSimpleName(), e);
		}
		dialog = null;
	}
}
