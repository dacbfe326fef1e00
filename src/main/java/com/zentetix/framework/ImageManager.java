package com.zentetix.framework;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Gives the app images named by the settings: the file named by the setting value in the image
 * dir (downloaded by the settings loader), else the image stored with the bundled database.
 */
public class ImageManager {

	private Context mContext;

	public ImageManager(Context context) {
		mContext = context;
	}

	/**
	 * @param key a setting key whose value is an image file name
	 * @return the image, or null when there is none
	 */
	public Bitmap getImageF(String key) {
		Bitmap bitmap = getImageFromLocal(getValue(key));
		if (bitmap == null)
			bitmap = getImageFromDB(key);
		return bitmap;
	}

	/** True when getImageF(key) finds an image. */
	public boolean haveImage(String key) {
		return getImageF(key) != null;
	}

	/**
	 * @param value an image file name (a setting value)
	 * @return the image file of that name in the image dir, or null
	 */
	public Bitmap getImageFromLocal(String value) {
		File file = getFile(value);
		if (file == null)
			return null;
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	private String getValue(String key) {
		if (Utils.isEmpty(key))
			return null;
		SettingsManager.createInstance(mContext);
		return SettingsManager.getInstance().get(key);
	}

	private File getFile(String value) {
		if (Utils.isEmpty(value))
			return null;
		File file = new File(PathManager.getInstance(mContext).getImgDir(), value);
		return file.isFile() ? file : null;
	}

	/**
	 * The blob stored for the key (highest density first), or null.
	 */
	private Bitmap getImageFromDB(String key) {
		return decodeBlob(SQLiteHelper.getInstance(mContext).getImageFromDB(key));
	}

	/**
	 * Decodes the image blob in column 0 of the cursor's first row and closes the cursor.
	 *
	 * @return the image, or null for a null cursor, no row or no image
	 */
	static Bitmap decodeBlob(Cursor cursor) {
		if (cursor == null)
			return null;
		Bitmap bitmap = null;
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			byte[] blob = cursor.getBlob(0);
			bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}
		Utils.manageCursor(cursor);
		return bitmap;
	}
}
