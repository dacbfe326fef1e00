package com.zentetix.framework;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Memory cache of the images stored with the settings (app_settings blobs, e.g.
 * "app_std_splash_bg_hdpi"), bounded by bitmap bytes.
 */
public class BitmapLruCache extends LruCache<String, CacheableBitmapDrawable> {

	private Context mContext;

	public BitmapLruCache(Context context, int maxBytes) {
		super(maxBytes);
		mContext = context.getApplicationContext();
	}

	/**
	 * @param key a key made by {@link CacheManager#keyBuilder(String)}
	 * @param options decoding options, may be null
	 * @return the cached drawable, else the stored image decoded and cached, else null
	 */
	public CacheableBitmapDrawable get(String key, BitmapFactory.Options options) {
		CacheableBitmapDrawable drawable = get(key);
		if (drawable != null)
			return drawable;
		Cursor cursor = SQLiteHelper.getInstance(mContext).getImageFromSettings(key);
		if (cursor == null)
			return null;
		Bitmap bitmap = null;
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			byte[] blob = cursor.getBlob(0);
			bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
		}
		Utils.manageCursor(cursor);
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
