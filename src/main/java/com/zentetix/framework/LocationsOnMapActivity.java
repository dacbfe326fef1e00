package com.zentetix.framework;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map of locations: a marker for the current position (extras CurLat, CurLng), then either the
 * single point of a detail (extras det_lat, det_lng) or the stored locations of a table (extra
 * table; category, or updated_loc = the rows listed), the camera fitted to them. A location's
 * marker shows its name and address, and a tap on them opens the location.
 */
public class LocationsOnMapActivity extends ZenteTixActivity {

	/** The stored row of each location's marker, by marker id. */
	private HashMap<String, ConcurrentHashMap<String, String>> markerRows = new HashMap<String, ConcurrentHashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.locations_map_layout, R.id.locations_map_view);
		googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.locations_map)).getMap();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		// A coordinate of exactly 0 is "no position", as on the points of interest's map.
		LatLng curLatLng = new LatLng(getIntent().getDoubleExtra("CurLat", 0), getIntent().getDoubleExtra("CurLng", 0));
		if ((curLatLng.latitude != 0) && (curLatLng.longitude != 0)) {
			googleMap.addMarker(new MarkerOptions().position(curLatLng).icon(icon(R.drawable.markercurloc)));
			builder.include(curLatLng);
		}

		BitmapDescriptor markerIcon = icon(R.drawable.marker);
		String detLat = getIntent().getStringExtra("det_lat");
		if (Utils.isNotEmpty(detLat)) {
			LatLng latLng = new LatLng(Double.valueOf(detLat), Double.valueOf(getIntent().getStringExtra("det_lng")));
			googleMap.addMarker(new MarkerOptions().position(latLng).icon(markerIcon));
			builder.include(latLng);
		} else if (Utils.isNotEmpty(getIntent().getStringExtra("table"))) {
			for (ConcurrentHashMap<String, String> row : Utils.parseDataFromCursor(mDatabaseHelper.getLocationsByCategory(getIntent().getStringExtra("table"),
					getIntent().getStringExtra("category"), getIntent().getIntExtra("updated_loc", 0)))) {
				try {
					LatLng latLng = new LatLng(Double.valueOf(row.get("lat")), Double.valueOf(row.get("lng")));
					if ((latLng.latitude == 0) && (latLng.longitude == 0))
						continue;
					markerRows.put(googleMap.addMarker(new MarkerOptions().position(latLng).icon(markerIcon)).getId(), row);
					builder.include(latLng);
				} catch (NumberFormatException e) {
					// a location without a position has no marker
				}
			}
		}

		try {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), widthDevice - 80, heightDevice - 150, 25));
		} catch (IllegalStateException e) {
			// no point to show: the camera stays where it is
		}

		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				// The current position and a detail's point have no row, and so no window.
				ConcurrentHashMap<String, String> row = markerRows.get(marker.getId());
				if (row == null)
					return null;
				View markerView = mLayoutInflater.inflate(R.layout.info_window_layout, null);
				markerView.findViewById(R.id.smallpic).setVisibility(View.GONE);
				((TextView) markerView.findViewById(R.id.name)).setText(row.get("name"));
				((TextView) markerView.findViewById(R.id.subtitle)).setText(Utils.capitalizeFirstLetters(row.get("address")));
				return markerView;
			}
		});

		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				Intent detail = new Intent(LocationsOnMapActivity.this, LocationDetailActivity.class);
				detail.putExtra("uniqueid", markerRows.get(marker.getId()).get("uniqueid"));
				startActivity(detail);
			}
		});
		dismissPBar();
	}

	/** A marker's icon: the drawable scaled as the other maps scale theirs. */
	private BitmapDescriptor icon(int resId) {
		return BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) BitmapLoader.getScaledImageDrawable(resId, 0.7f, this)).getBitmap());
	}
}
