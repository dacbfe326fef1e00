package com.zentetix.framework;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
		if (instance == null)
			instance = new DbManager(context.getApplicationContext());
		return instance;
	}

	/**
	 * Copies assets/db.db to PathManager.getDBPath()/db.db, replacing any file there.
	 */
	public void copyDBFileFromAssets() {
		File dir = new File(PathManager.getInstance(mContext).getDBPath());
		dir.mkdirs();
		try {
			InputStream in = mContext.getAssets().open(DB_NAME);
			OutputStream out = new FileOutputStream(new File(dir, DB_NAME));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
			out.close();
			in.close();
		} catch (IOException e) {
			Logger.logD(DbManager.class.getSimpleName(), e);
		}
	}
}
