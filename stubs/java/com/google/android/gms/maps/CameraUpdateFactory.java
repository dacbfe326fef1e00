/*
 * Stand-in for Google Play services' maps CameraUpdateFactory: the camera moves the app asks for
 * (centre on a point, zoom to a level, fit a box into a size in pixels).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	/** Zoom levels of the map: the whole world .. single buildings. */
	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	/** Width in pixels of the whole world at zoom 0. */
	private static final double WORLD_PX = 256d;

	private CameraUpdateFactory() {
	}

	/** Centres the camera on a point, keeping the zoom. */
	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current) {
				return new CameraPosition(latLng, current.zoom);
			}
		};
	}

	/** Sets the zoom level, keeping the centre. */
	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current) {
				return new CameraPosition(current.target, clampZoom(zoom));
			}
		};
	}

	/**
	 * Centres the box and takes the greatest zoom at which it fits into width x height pixels
	 * less the padding on each side (Web Mercator, as the map draws).
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current) {
				double south = mercatorY(bounds.southwest.latitude);
				double north = mercatorY(bounds.northeast.latitude);
				double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360d;
				double latFraction = (north - south) / (2d * Math.PI);
				double zoom = Math.min(zoomToFit(width - 2 * padding, lngFraction), zoomToFit(height - 2 * padding, latFraction));
				double centreLat = Math.toDegrees(Math.atan(Math.sinh((south + north) / 2d)));
				double centreLng = (bounds.southwest.longitude + bounds.northeast.longitude) / 2d;
				return new CameraPosition(new LatLng(centreLat, centreLng), clampZoom((float) zoom));
			}
		};
	}

	private static double zoomToFit(int pixels, double fraction) {
		if (fraction <= 0d) {
			return MAX_ZOOM;
		}
		return Math.log(Math.max(pixels, 1) / (WORLD_PX * fraction)) / Math.log(2d);
	}

	private static double mercatorY(double latitude) {
		double lat = Math.toRadians(Math.max(-85d, Math.min(85d, latitude)));
		return Math.log(Math.tan(Math.PI / 4d + lat / 2d));
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
