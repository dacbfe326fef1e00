/*
 * Stand-in for the Facebook SDK 3.x ImageDownloader (sign-in service, not rebuilt): fetches
 * profile pictures. Facebook's picture server is not reached here: a request completes, on the
 * main thread, with no bitmap.
 */
package com.facebook.internal;

import android.os.Handler;
import android.os.Looper;

public class ImageDownloader {

	private ImageDownloader() {
	}

	public static void downloadAsync(final ImageRequest request) {
		if (request == null || request.getCallback() == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				request.getCallback().onCompleted(new ImageResponse(request, null));
			}
		});
	}
}
