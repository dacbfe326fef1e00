package com.zentetix.framework;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of StaffsListActivity (staffs_list_row): as the services' rows, the member's "name" as the
 * title and the "role" as the subtitle.
 */
public final class StaffsArrayAdapter extends ServicesArrayAdapter {

	/**
	 * @param wantGps the list shows distances (has_distance)
	 * @param hasNet the device was online when the rows were loaded
	 * @param gps the user's position
	 */
	public StaffsArrayAdapter(Context context, int layout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data,
			boolean wantGps, boolean hasNet, GPSTracker gps) {
		super(context, layout, data, wantGps, hasNet, gps, "role");
	}
}
