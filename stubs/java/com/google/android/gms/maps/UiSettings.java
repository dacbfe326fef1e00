/*
 * Stand-in for Google Play services' maps UiSettings: keeps which controls and gestures the app
 * turned on or off.
 */
package com.google.android.gms.maps;

/**
 * Only keeps each flag for its getter; unlike Google Play services' UiSettings, setting one
 * changes no control or gesture on the map.
 */
public final class UiSettings {

	private boolean mZoomControlsEnabled = true;
	private boolean mMyLocationButtonEnabled = true;
	private boolean mRotateGesturesEnabled = true;
	private boolean mCompassEnabled = true;
	private boolean mZoomGesturesEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGesturesEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		mZoomGesturesEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return mMyLocationButtonEnabled;
	}

	public boolean isRotateGesturesEnabled() {
		return mRotateGesturesEnabled;
	}

	public boolean isCompassEnabled() {
		return mCompassEnabled;
	}

	public boolean isZoomGesturesEnabled() {
		return mZoomGesturesEnabled;
	}
}
