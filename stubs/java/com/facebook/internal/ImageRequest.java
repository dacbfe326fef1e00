/*
 * Stand-in for the Facebook SDK 3.x ImageRequest (sign-in service, not rebuilt): a request for a
 * user's profile picture, run by ImageDownloader.
 */
package com.facebook.internal;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

public class ImageRequest {

	private final URI mImageUri;
	private final Callback mCallback;

	private ImageRequest(Builder builder) {
		mImageUri = builder.mImageUri;
		mCallback = builder.mCallback;
	}

	/** The Graph address of the user's profile picture in the given size (pixels). */
	public static URI getProfilePictureUrl(String userId, int width, int height)
			throws URISyntaxException {
		return new URI("https", "graph.facebook.com", "/" + userId + "/picture",
				"width=" + Math.max(width, 0) + "&height=" + Math.max(height, 0), null);
	}

	public URI getImageUri() {
		return mImageUri;
	}

	Callback getCallback() {
		return mCallback;
	}

	/** Builds a request for one image address. */
	public static class Builder {

		private final URI mImageUri;
		private Callback mCallback;

		public Builder(Context context, URI imageUri) {
			mImageUri = imageUri;
		}

		/** The object that asked for the image (it only identifies the caller). */
		public Builder setCallerTag(Object callerTag) {
			return this;
		}

		public Builder setCallback(Callback callback) {
			mCallback = callback;
			return this;
		}

		public ImageRequest build() {
			return new ImageRequest(this);
		}
	}

	/** Told when the image request completes. */
	public interface Callback {
		void onCompleted(ImageResponse response);
	}
}
