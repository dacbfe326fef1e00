/*
 * Stand-in for Google Play services' maps CameraPosition: where the map's camera looks and how
 * near (zoom level, 2 = whole world ... 21 = buildings).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
