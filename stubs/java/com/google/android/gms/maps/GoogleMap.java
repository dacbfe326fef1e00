/*
 * Stand-in for Google Play services' GoogleMap (Maps v2): only the type is used so far
 * (BaseAppActivity's googleMap field); the map renderer is not rebuilt.
 */
package com.google.android.gms.maps;

public final class GoogleMap {

	GoogleMap() {
	}
}
