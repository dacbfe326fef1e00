/*
 * Stand-in for the Facebook SDK 3.x Request (sign-in service, not rebuilt): a Graph API request.
 * The Graph service is not reached here: a request completes, on the main thread, with no user.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	private final GraphUserCallback mCallback;
	private Bundle mParameters;

	private Request(GraphUserCallback callback) {
		mCallback = callback;
	}

	/** A request for the signed-in user ("/me") of the session. */
	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	/** Runs the requests in the background; each completes with no user. */
	public static void executeBatchAsync(Request... requests) {
		Handler main = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			main.post(new Runnable() {
				@Override
				public void run() {
					if (request.mCallback != null)
						request.mCallback.onCompleted(null, new Response());
				}
			});
		}
	}

	/** Told of the user a "/me" request got (null when there is none). */
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
