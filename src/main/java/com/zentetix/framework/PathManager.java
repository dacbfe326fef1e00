package com.zentetix.framework;

import android.content.Context;
import android.net.Uri;

/**
 * Local directories of the app, all under its files dir (no trailing "/").
 */
public class PathManager {

	private static PathManager instance;
	private final String mFilesDir;
	private final String mPackageName;

	private PathManager(Context context) {
		mFilesDir = context.getFilesDir().getAbsolutePath();
		mPackageName = context.getPackageName();
	}

	public static synchronized PathManager getInstance(Context context) {
		if (instance == null)
			instance = new PathManager(context.getApplicationContext());
		return instance;
	}

	/** Directory of the local db.db. */
	public String getDBPath() {
		return mFilesDir + "/db";
	}

	/** Directory of the downloaded setting images. */
	public String getImgDir() {
		return mFilesDir + "/img";
	}

	/** Path of the named image in the image dir. */
	public String getImagePath(String name) {
		return getImgDir() + "/" + name;
	}

	/** Directory of the local fonts. */
	public String getFontsDir() {
		return mFilesDir + "/fonts";
	}

	/** Uri of a raw resource of the app (e.g. a notification sound). */
	public Uri getRawUri(int rawResId) {
		return Uri.parse("android.resource://" + mPackageName + "/" + rawResId);
	}
}
