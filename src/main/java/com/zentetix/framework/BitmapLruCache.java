package com.zentetix.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Memory cache of the app images, bounded by bitmap bytes: the images stored with the settings
 * (app_settings blobs, e.g. "app_std_splash_bg_hdpi") and the backgrounds put in by
 * {@link MemCacheableImageView}.
 */
public class BitmapLruCache extends LruCache<String, CacheableBitmapDrawable> {

	private Context mContext;

	public BitmapLruCache(Context context, int maxBytes) {
		super(maxBytes);
		mContext = context.getApplicationContext();
	}

	/**
	 * @param key a key made by {@link CacheManager#keyBuilder(String)}
	 * @param options not used (null for every caller)
	 * @return the cached drawable, else the stored image decoded and cached, else null
	 */
	public CacheableBitmapDrawable get(String key, BitmapFactory.Options options) {
		CacheableBitmapDrawable drawable = get(key);
		if (drawable != null)
			return drawable;
		Bitmap bitmap = ImageManager.decodeBlob(SQLiteHelper.getInstance(mContext).getImageFromSettings(key));
		if (bitmap == null)
			return null;
		drawable = new CacheableBitmapDrawable(mContext.getResources(), bitmap);
		put(key, drawable);
		return drawable;
	}

	@Override
	protected int sizeOf(String key, CacheableBitmapDrawable value) {
		return value.getBitmap().getByteCount();
	}
}
