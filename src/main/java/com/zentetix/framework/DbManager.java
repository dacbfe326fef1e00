/*
 * Copies the database file bundled in the app's assets into the directory PathManager gives,
 * through one shared instance created on the first getInstance call.
 */
package com.zentetix.framework;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Installs the bundled database (assets/db.db).
 */
public class DbManager {

	private static final String DB_NAME = "db.db";
	private static DbManager instance;
	private final Context mContext;

	private DbManager(Context context) {
		mContext = context;
	}

	public static synchronized DbManager getInstance(Context context) {
		// The application context is kept, so the shared instance holds on to no activity that
		// first asked for it.
		if (instance == null)
			instance = new DbManager(context.getApplicationContext());
		return instance;
	}

	/**
	 * Copies assets/db.db to PathManager.getDBPath()/db.db, replacing any file there.
	 */
	public void copyDBFileFromAssets() {
		try {
			FileUtils.copyInputStreamToFile(mContext.getAssets().open(DB_NAME),
					new File(PathManager.getInstance(mContext).getDBPath(), DB_NAME));
		} catch (IOException e) {
			Logger.logD(DbManager.class.getSimpleName(), e);
			// A failed copy may leave a partial file behind; it is removed before the failure is
			// rethrown unchecked.
			FileUtils.deleteQuietly(new File(PathManager.getInstance(mContext).getDBPath(), DB_NAME));
			throw new IllegalStateException("Could not copy " + DB_NAME + " from assets", e);
		}
	}
}
