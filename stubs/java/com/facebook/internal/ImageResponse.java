/*
 * Stand-in for the Facebook SDK 3.x ImageResponse (sign-in service, not rebuilt): the outcome of
 * an ImageRequest.
 */
package com.facebook.internal;

import android.graphics.Bitmap;

public class ImageResponse {

	private final ImageRequest mRequest;
	private final Bitmap mBitmap;

	ImageResponse(ImageRequest request, Bitmap bitmap) {
		mRequest = request;
		mBitmap = bitmap;
	}

	/** The picture, or null when none was had. */
	public Bitmap getBitmap() {
		return mBitmap;
	}

	public ImageRequest getRequest() {
		return mRequest;
	}
}
