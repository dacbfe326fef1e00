/*
 * Stand-in for Google Play services' maps LatLng: a point in degrees; the latitude is clamped to
 * [-90, 90] and the longitude wrapped into [-180, 180), as on the map.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90d, Math.min(90d, latitude));
		if (-180d <= longitude && longitude < 180d) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180d) % 360d + 360d) % 360d - 180d;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
