package com.zentetix.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Drawables of the setting images (values are file names in the image dir, see
 * {@link ImageManager#getImageFromLocal(String)}) and of scaled resources.
 */
public class BitmapLoader {

	/**
	 * @param value an image setting value (file name)
	 * @return a BitmapDrawable of the image, or null when there is none
	 */
	public static Drawable getImage(String value, Context context) {
		Bitmap bitmap = new ImageManager(context).getImageFromLocal(value);
		if (bitmap == null)
			return null;
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * @return a BitmapDrawable of the image resized by scale, or null when there is none
	 */
	public static Drawable getScaledImage(String value, float scale, Context context) {
		Bitmap bitmap = new ImageManager(context).getImageFromLocal(value);
		if (bitmap == null)
			return null;
		return new BitmapDrawable(context.getResources(), scale(bitmap, scale));
	}

	/**
	 * @return the drawable resource resized by scale (drawables that are not bitmaps as they are)
	 */
	public static Drawable getScaledImageDrawable(int resId, float scale, Context context) {
		Drawable drawable = context.getResources().getDrawable(resId);
		if (!(drawable instanceof BitmapDrawable))
			return drawable;
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return new BitmapDrawable(context.getResources(), scale(bitmap, scale));
	}

	/**
	 * The image painted in the tint colour through its own shape (the caller passes one colour
	 * twice, for every state). Without colours the image as it is.
	 *
	 * @return the drawable, or null when there is no image
	 */
	public static Drawable getMaskedImage(String value, Context context, int[] colors) {
		Drawable image = getImage(value, context);
		if (image != null && colors != null)
			image.setColorFilter(colors[0], PorterDuff.Mode.SRC_IN);
		return image;
	}

	/**
	 * @return a BitmapDrawable of the drawable's bitmap resized by scale, or null for null
	 */
	public static Drawable getScaledImageDrawable(BitmapDrawable drawable, float scale, Context context) {
		if (drawable == null || drawable.getBitmap() == null)
			return null;
		return new BitmapDrawable(context.getResources(), scale(drawable.getBitmap(), scale));
	}

	private static Bitmap scale(Bitmap bitmap, float scale) {
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
