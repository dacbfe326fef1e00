/*
 * Stand-in for the MobFox ad SDK's banner AdView: an empty View whose load finds no ad; it then
 * reports noAdFound() to its listener (posted to the main thread, like a finished request).
 */
package com.adsdk.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.adsdk.sdk.AdListener;

public class AdView extends View {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mListener;

	private final Runnable mLoadFinished = new Runnable() {
		@Override
		public void run() {
			if (mListener != null) {
				mListener.noAdFound();
			}
		}
	};

	public AdView(Context context, String requestURL, String publisherId,
			boolean includeLocation, boolean animation) {
		super(context);
		setVisibility(View.GONE);
		mHandler.post(mLoadFinished);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void release() {
		mHandler.removeCallbacks(mLoadFinished);
		mListener = null;
	}
}
