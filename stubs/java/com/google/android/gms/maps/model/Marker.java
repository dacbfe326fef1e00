/*
 * Stand-in for Google Play services' maps Marker: a marker kept by the map stand-in, with the id
 * the map gave it ("m0", "m1", ... in the order added) and the options it was added with.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap mMap;
	private final String mId;
	private final MarkerOptions mOptions;
	private boolean mDraggable;

	/** Made by {@link GoogleMap#addMarker(MarkerOptions)} only. */
	public Marker(GoogleMap map, String id, MarkerOptions options) {
		mMap = map;
		mId = id;
		mOptions = options;
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public BitmapDescriptor getIcon() {
		return mOptions.getIcon();
	}

	/** Takes the marker off its map. */
	public void remove() {
		mMap.removeMarker(this);
	}

	public void setDraggable(boolean draggable) {
		mDraggable = draggable;
	}

	public boolean isDraggable() {
		return mDraggable;
	}

	/** Opens this marker's info window (closing any other) as a tap on the marker does. */
	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (isInfoWindowShown()) {
			mMap.hideInfoWindow();
		}
	}

	public boolean isInfoWindowShown() {
		return mMap.getInfoWindowMarker() == this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Marker && ((Marker) o).mId.equals(mId) && ((Marker) o).mMap == mMap;
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}
}
