package com.zentetix.framework;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The picture of a purchased item drawn as a circle with a ring (the voucher screen); a
 * RoundedImageView that loads its picture from a URL with caching.
 */
public class CircularImageView extends RoundedImageView {

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads the picture at url, kept in the memory and disk caches. */
	public void loadImage(String url) {
		loadImage(url, true);
	}
}
