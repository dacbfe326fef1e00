/*
 * Stand-in for the customised Facebook SDK's FacebookWebDialog (SDK name WebDialog; sign-in
 * service, not rebuilt): Facebook's web dialogs at m.facebook.com/dialog/<action>, here the login
 * ("oauth", used by the Session stand-in) and the feed (share) dialog. No page is shown: showing
 * the dialog sends its parameters to the content server's stand-in, as the user's confirmation
 * would, and hands the values the dialog answers (access_token; post_id) or its error to the
 * listener on the main thread.
 */
package com.facebook.widget;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.exceptions.FacebookException;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

public class FacebookWebDialog {

	private final String mAction;
	private final Bundle mParameters;
	private final OnCompleteListener mListener;

	/** The dialog of that action with its parameters. */
	public FacebookWebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
		mAction = action;
		mParameters = parameters;
		mListener = listener;
	}

	/** Sends the dialog's parameters in the background; the listener gets the answer. */
	public void show() {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				FacebookException error = null;
				Uri.Builder url = Uri.parse("https://m.facebook.com/dialog/" + mAction).buildUpon()
						.appendQueryParameter("redirect_uri", "fbconnect://success").appendQueryParameter("display", "touch");
				for (String key : mParameters.keySet()) {
					if (mParameters.getString(key) != null)
						url.appendQueryParameter(key, mParameters.getString(key));
				}
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
					InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
					JSONObject answer = new JSONObject(IOUtils.toString(in, "UTF-8"));
					for (Iterator<String> keys = answer.keys(); keys.hasNext();) {
						String key = keys.next();
						values.putString(key, answer.getString(key));
					}
					if (values.containsKey("error_code"))
						error = new FacebookException(values.getString("error_message"));
				} catch (Exception e) {
					error = new FacebookException(String.valueOf(e));
				}
				final Bundle answered = error == null ? values : null;
				final FacebookException failure = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null)
							mListener.onComplete(answered, failure);
					}
				});
			}
		});
	}

	/** Builds the dialog that posts to the session's user's feed the fields given in the parameters. */
	public static class FeedDialogBuilder {

		private final Context mContext;
		private final Bundle mParameters;
		private OnCompleteListener mListener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			mContext = context;
			mParameters = new Bundle(parameters);
			mParameters.putString("access_token", session.getAccessToken());
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public FacebookWebDialog build() {
			return new FacebookWebDialog(mContext, "feed", mParameters, mListener);
		}
	}

	/** Told when the dialog ends: the values it returns, or the error. */
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}
}
