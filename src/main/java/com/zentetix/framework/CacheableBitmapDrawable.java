package com.zentetix.framework;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable held by {@link BitmapLruCache}.
 */
public class CacheableBitmapDrawable extends BitmapDrawable {

	public CacheableBitmapDrawable(Resources resources, Bitmap bitmap) {
		super(resources, bitmap);
	}
}
