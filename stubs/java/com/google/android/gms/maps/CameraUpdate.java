/*
 * Stand-in for Google Play services' maps CameraUpdate: a move of the camera, made by
 * CameraUpdateFactory and applied by GoogleMap.moveCamera / animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

	CameraUpdate() {
	}

	/** The camera position after this move, from the current one. */
	abstract CameraPosition apply(CameraPosition current);
}
