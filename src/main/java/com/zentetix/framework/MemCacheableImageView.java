package com.zentetix.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for the app's background images. loadImage shows the locally stored image named by a
 * settings value and can keep it in the app's bitmap cache ({@link CacheManager}), so screens that
 * share a background do not decode it again.
 */
public class MemCacheableImageView extends ImageView {

	public MemCacheableImageView(Context context) {
		super(context);
	}

	public MemCacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the local image named by value (an image setting's value, i.e. a file of the image
	 * dir); nothing changes when there is none. With memCache the image is taken from / put into
	 * the bitmap cache.
	 * 
	 * @param placeholder not used (null for every caller)
	 * @return whether an image is shown
	 */
	public boolean loadImage(String value, boolean memCache, String placeholder) {
		if (Utils.isEmpty(value))
			return false;
		BitmapLruCache cache = memCache ? CacheManager.getBitmapCacheInstance(getContext()) : null;
		String key = CacheManager.keyBuilder(value);
		CacheableBitmapDrawable drawable = cache == null ? null : cache.get(key);
		if (drawable == null) {
			Bitmap bitmap = new ImageManager(getContext()).getImageFromLocal(value);
			if (bitmap == null)
				return false;
			drawable = new CacheableBitmapDrawable(getResources(), bitmap);
			if (cache != null)
				cache.put(key, drawable);
		}
		setImageBitmap(drawable.getBitmap());
		return true;
	}
}
