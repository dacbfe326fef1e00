/*
 * Stand-in for the Facebook SDK 3.x Request (sign-in service, not rebuilt): a Graph API request,
 * here the signed-in user ("/me"). It is sent with the session's access token to
 * graph.facebook.com, answered by the content server's stand-in; the callback gets the user on the
 * main thread (null when the Graph answers an error, e.g. for a session that is not open).
 */
package com.facebook;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

public class Request {

	private final Session mSession;
	private final GraphUserCallback mCallback;
	private Bundle mParameters = new Bundle();

	private Request(Session session, GraphUserCallback callback) {
		mSession = session;
		mCallback = callback;
	}

	/** A request for the signed-in user ("/me") of the session. */
	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** The request's parameters, e.g. "fields". */
	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	/** Sends the requests in the background; each one's callback gets its user. */
	public static void executeBatchAsync(Request... requests) {
		for (final Request request : requests) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					final GraphUser user = request.me();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (request.mCallback != null)
								request.mCallback.onCompleted(user, new Response());
						}
					});
				}
			});
		}
	}

	/** GET /me with the parameters and the session's token: the user, or null for an error. */
	private GraphUser me() {
		Uri.Builder url = Uri.parse("https://graph.facebook.com/me").buildUpon().appendQueryParameter("format", "json");
		for (String key : mParameters.keySet())
			url.appendQueryParameter(key, mParameters.getString(key));
		if (mSession != null && mSession.getAccessToken() != null)
			url.appendQueryParameter("access_token", mSession.getAccessToken());
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return new GraphAnswer(new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	/** Told of the user a "/me" request got (null when there is none). */
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** A Graph answer read as a user or a place: its JSON fields. */
	private static final class GraphAnswer implements GraphUser, GraphPlace {

		private final JSONObject mJson;

		GraphAnswer(JSONObject json) {
			mJson = json;
		}

		@Override
		public String getId() {
			return mJson.optString("id", null);
		}

		@Override
		public String getName() {
			return mJson.optString("name", null);
		}

		@Override
		public String getFirstName() {
			return mJson.optString("first_name", null);
		}

		@Override
		public String getLastName() {
			return mJson.optString("last_name", null);
		}

		@Override
		public String getBirthday() {
			return mJson.optString("birthday", null);
		}

		@Override
		public GraphPlace getLocation() {
			JSONObject location = mJson.optJSONObject("location");
			return location == null ? null : new GraphAnswer(location);
		}

		@Override
		public Object getProperty(String propertyName) {
			return mJson.opt(propertyName);
		}
	}
}
