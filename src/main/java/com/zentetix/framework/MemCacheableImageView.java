package com.zentetix.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for the app's background images. loadImage shows the locally stored image named by a
 * settings value and can keep the decoded bitmap in a process-wide memory cache, so screens that
 * share a background do not decode it again.
 */
public class MemCacheableImageView extends ImageView {

	/** Decoded images by file name, at most 1/8 of the VM heap (sizes in KB). */
	private static final LruCache<String, Bitmap> sMemCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight() / 1024;
		}
	};

	public MemCacheableImageView(Context context) {
		super(context);
	}

	public MemCacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the local image named by value (an image setting's value, i.e. a file of the image
	 * dir). With memCache the bitmap is taken from / put into the memory cache. When value gives
	 * no image and placeholder (also an image setting value) is not empty, that image is shown.
	 * Nothing is changed when neither gives an image.
	 * 
	 * @return true when an image was set
	 */
	public boolean loadImage(String value, boolean memCache, String placeholder) {
		Bitmap bitmap = getLocalImage(value, memCache);
		if (bitmap == null) {
			bitmap = getLocalImage(placeholder, memCache);
		}
		if (bitmap == null) {
			return false;
		}
		setImageBitmap(bitmap);
		return true;
	}

	private Bitmap getLocalImage(String value, boolean memCache) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		Bitmap bitmap = memCache ? sMemCache.get(value) : null;
		if (bitmap == null) {
			bitmap = new ImageManager(getContext()).getImageFromLocal(value);
			if (bitmap != null && memCache) {
				sMemCache.put(value, bitmap);
			}
		}
		return bitmap;
	}
}
