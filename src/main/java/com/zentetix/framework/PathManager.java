package com.zentetix.framework;

import android.content.Context;

/**
 * Local directories of the app, all under its files dir (no trailing "/").
 */
public class PathManager {

	private static PathManager instance;
	private final String mFilesDir;

	private PathManager(Context context) {
		mFilesDir = context.getFilesDir().getAbsolutePath();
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

	/** Directory of the local fonts. */
	public String getFontsDir() {
		return mFilesDir + "/fonts";
	}
}
