package com.zentetix.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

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
	 * The image painted in the tint colours through its own shape: colors[0] normally,
	 * colors[1] when pressed or selected. Without colours the image as it is.
	 *
	 * @return the drawable, or null when there is no image
	 */
	public static Drawable getMaskedImage(String value, Context context, int[] colors) {
		BitmapDrawable image = (BitmapDrawable) getImage(value, context);
		if (image == null || colors == null || colors.length == 0)
			return image;
		Drawable normal = tinted(image, colors[0]);
		Drawable active = tinted(new BitmapDrawable(context.getResources(), image.getBitmap()),
				colors[colors.length > 1 ? 1 : 0]);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, active);
		states.addState(new int[] { android.R.attr.state_selected }, active);
		states.addState(new int[] {}, normal);
		return states;
	}

	private static Drawable tinted(Drawable drawable, int color) {
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return drawable;
	}

	private static Bitmap scale(Bitmap bitmap, float scale) {
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
