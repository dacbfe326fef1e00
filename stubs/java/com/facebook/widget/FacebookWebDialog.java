/*
 * Stand-in for the customised Facebook SDK's FacebookWebDialog (SDK name WebDialog; sign-in
 * service, not rebuilt): Facebook's web dialogs, here the feed (share) dialog. Facebook is not
 * reached here: showing the dialog reports an error to its listener and posts nothing.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.exceptions.FacebookException;

public class FacebookWebDialog {

	private final OnCompleteListener mListener;

	private FacebookWebDialog(OnCompleteListener listener) {
		mListener = listener;
	}

	/** Reports, on the main thread, that the post could not be made. */
	public void show() {
		if (mListener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mListener.onComplete(null, new FacebookException("Facebook is not available"));
			}
		});
	}

	/** Builds the dialog that posts to the user's feed the fields given in the parameters. */
	public static class FeedDialogBuilder {

		private OnCompleteListener mListener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public FacebookWebDialog build() {
			return new FacebookWebDialog(mListener);
		}
	}

	/** Told when the dialog ends: the values it returns, or the error. */
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}
}
