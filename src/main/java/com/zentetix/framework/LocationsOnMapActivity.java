package com.zentetix.framework;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Map of locations. The map itself is a renderer that is not part of the app, so the markers are
 * listed: the current position (extras CurLat, CurLng), then either the single point of a detail
 * (extras det_lat, det_lng) or the stored locations of a table (extra table, optional category).
 */
public class LocationsOnMapActivity extends ZenteTixActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.locations_map_layout, R.id.locations_map_view);

		ArrayList<String> markers = new ArrayList<String>();
		double curLat = getIntent().getDoubleExtra("CurLat", 0);
		double curLng = getIntent().getDoubleExtra("CurLng", 0);
		if (curLat != 0 || curLng != 0)
			markers.add(getString(R.string.map_current_position) + " (" + curLat + ", " + curLng + ")");

		String detLat = getIntent().getStringExtra("det_lat");
		String detLng = getIntent().getStringExtra("det_lng");
		if (Utils.isNotEmpty(detLat) && Utils.isNotEmpty(detLng)) {
			markers.add("(" + detLat + ", " + detLng + ")");
		} else if (Utils.isNotEmpty(getIntent().getStringExtra("table"))) {
			for (ConcurrentHashMap<String, String> row : getLocations(getIntent().getStringExtra("table"),
					getIntent().getStringExtra("category"))) {
				markers.add(row.get("name") + " (" + row.get("lat") + ", " + row.get("lng") + ")");
			}
		}

		ListView list = (ListView) findViewById(R.id.locations_map_list);
		list.setEmptyView(findViewById(R.id.locations_map_empty));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, markers));
		dismissPBar();
	}

	/**
	 * Stored rows of the table, all or those of one category; none when the table is not there.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getLocations(String table, String category) {
		try {
			return Utils.parseDataFromCursor(SQLiteHelper.getInstance(this).getLocationsByCategory(table, category, 0));
		} catch (Exception e) {
			Logger.logD(LocationsOnMapActivity.class.getSimpleName(), e);
			return new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		}
	}
}
