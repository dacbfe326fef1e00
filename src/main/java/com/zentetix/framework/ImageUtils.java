package com.zentetix.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.Marker;

import java.util.Map;

/**
 * Image helpers: the app icon as a bitmap drawable (the placeholder of the thumbnails), a
 * plain download of an image and that of a map info window's picture.
 */
public class ImageUtils {

	private static BitmapDrawable sAppIcon;

	/**
	 * The application's icon (the platform's default app icon when the app has none), drawn into
	 * a bitmap once and kept.
	 */
	public static BitmapDrawable getAppIcon(Context context) {
		if (sAppIcon != null)
			return sAppIcon;
		Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
		ApplicationInfo info = app.getApplicationInfo();
		Drawable icon = null;
		try {
			if (info != null && info.icon != 0)
				icon = app.getResources().getDrawable(info.icon);
		} catch (Exception e) {
			Logger.logD(ImageUtils.class.getSimpleName(), e);
		}
		if (icon == null)
			icon = app.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
		if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
			sAppIcon = (BitmapDrawable) icon;
		} else {
			int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 48;
			int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 48;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			icon.setBounds(0, 0, w, h);
			icon.draw(canvas);
			sAppIcon = new BitmapDrawable(app.getResources(), bitmap);
		}
		return sAppIcon;
	}

	/**
	 * Downloads and decodes an image. Blocking: call it off the main thread.
	 *
	 * @return the bitmap, or null when the URL is empty, the download fails or the data is no image
	 */
	public static Bitmap fetchImage(String url) {
		if (Utils.isEmpty(url))
			return null;
		byte[] data = AsyncTask.httpGet(url);
		if (data == null)
			return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Fetches the picture of a map info window off the UI thread into pictures (null when the
	 * fetch fails), then draws the marker's window again, if it is still open, so that it shows it.
	 */
	public static void fetchInfoWindowImage(final String url, final Marker marker, final Map<String, Bitmap> pictures) {
		new android.os.AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return fetchImage(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				pictures.put(url, bitmap);
				if (marker != null && marker.isInfoWindowShown())
					marker.showInfoWindow();
			}
		}.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
