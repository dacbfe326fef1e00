package com.zentetix.framework;

import android.content.Context;

import java.io.File;

/**
 * Cache of a component data source's replies, kept in the app's cache dir.
 */
public class MIACacheManager {

	private File cacheDir;

	public MIACacheManager(Context context) {
		cacheDir = context.getCacheDir();
	}
}
