package com.zentetix.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Holds the app's bitmap cache.
 */
public class CacheManager {

	private static BitmapLruCache mBitmapCache;

	/**
	 * @return the shared cache (an eighth of the VM memory), created on the first call
	 */
	public static synchronized BitmapLruCache getBitmapCacheInstance(Context context) {
		if (mBitmapCache == null)
			mBitmapCache = new BitmapLruCache(context, (int) (Runtime.getRuntime().maxMemory() / 8));
		return mBitmapCache;
	}

	private static LruCache<String, Bitmap> mMemoryCache;

	/**
	 * @return the memory cache of downloaded pictures (e.g. the Facebook profile picture), by URL;
	 *         an eighth of the VM memory, created on the first call
	 */
	public static synchronized LruCache<String, Bitmap> getLruCacheInstance(Context context) {
		if (mMemoryCache == null) {
			mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount();
				}
			};
		}
		return mMemoryCache;
	}

	/** Keeps the bitmap under key in the memory cache, unless one is already kept there. */
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null && getBitmapFromMemCache(key) == null)
			getLruCacheInstance(null).put(key, bitmap);
	}

	/** @return the bitmap kept under key in the memory cache, or null */
	public static Bitmap getBitmapFromMemCache(String key) {
		return key == null ? null : getLruCacheInstance(null).get(key);
	}

	/**
	 * @return the cache key of a stored image name (the name itself: the cache looks the image up
	 *         by it)
	 */
	public static String keyBuilder(String name) {
		return name == null ? null : name.trim();
	}
}
