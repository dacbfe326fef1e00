package com.zentetix.framework.components;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zentetix.framework.Logger;

/**
 * Map centred on one position, marked with a marker. The coordinates are strings (decimal
 * degrees) set before the fragment's view is created; unreadable ones leave the map as it is.
 */
public class MIAMapComponent extends SupportMapFragment {

	private String lat_pos = "";
	private String lng_pos = "";

	public MIAMapComponent() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		GoogleMap map = getMap();
		if (map == null)
			return;
		try {
			LatLng position = new LatLng(Double.parseDouble(lat_pos.trim()), Double.parseDouble(lng_pos.trim()));
			map.moveCamera(CameraUpdateFactory.newLatLng(position));
			map.addMarker(new MarkerOptions().position(position));
		} catch (RuntimeException e) {
			Logger.logD(MIAMapComponent.class.getSimpleName(), e);
		}
	}

	public void setLat_pos(String lat_pos) {
		this.lat_pos = lat_pos == null ? "" : lat_pos;
	}

	public void setLng_pos(String lng_pos) {
		this.lng_pos = lng_pos == null ? "" : lng_pos;
	}
}
