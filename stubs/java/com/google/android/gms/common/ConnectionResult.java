/*
 * Stand-in for Google Play services' ConnectionResult (common): only the status the app compares
 * against, SUCCESS.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	/** Play services are present and usable. */
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
