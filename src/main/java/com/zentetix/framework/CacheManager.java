package com.zentetix.framework;

import android.content.Context;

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

	/**
	 * @return the cache key of a stored image name (the name itself: the cache looks the image up
	 *         by it)
	 */
	public static String keyBuilder(String name) {
		return name == null ? null : name.trim();
	}
}
