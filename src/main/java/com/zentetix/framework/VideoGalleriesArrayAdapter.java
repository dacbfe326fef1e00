package com.zentetix.framework;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of VideoGalleriesListActivity (video_galleries_list_row): the video galleries, shown as the photo galleries' rows.
 */
public final class VideoGalleriesArrayAdapter extends PhotoGalleriesArrayAdapter {

	public VideoGalleriesArrayAdapter(Context context, int layout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
		super(context, layout, data);
	}
}
