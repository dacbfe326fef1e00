/*
 * Stand-in for Google Play services' maps BitmapDescriptor: the image a marker is drawn with.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap mBitmap;

	BitmapDescriptor(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/** The marker image. */
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
