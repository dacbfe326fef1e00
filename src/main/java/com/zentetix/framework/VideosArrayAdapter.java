package com.zentetix.framework;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of VideosListActivity (video_galleries_list_row): the videos (their "name" as the title), shown as the photo galleries' rows.
 */
public final class VideosArrayAdapter extends PhotoGalleriesArrayAdapter {

	public VideosArrayAdapter(Context context, int layout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
		super(context, layout, data);
	}
}
