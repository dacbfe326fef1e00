package com.zentetix.framework;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Current position from the enabled location providers (network, then GPS), kept up to date
 * while in use. Without any known position canGetLocation() is false and the coordinates are 0.
 */
public class GPSTracker extends Service implements LocationListener {

	private static final long MIN_TIME_MS = 60000;
	private static final float MIN_DISTANCE_M = 10;

	private static GPSTracker instance;

	private LocationManager mLocationManager;
	private Location mLocation;
	private boolean canGetLocation;

	/** For the system (manifest service). */
	public GPSTracker() {
	}

	/** Starts listening to the enabled providers and takes their last known position. */
	public GPSTracker(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			if (mLocationManager.isProviderEnabled(provider)) {
				mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
				Location last = mLocationManager.getLastKnownLocation(provider);
				if (last != null)
					mLocation = last;
			}
		}
		canGetLocation = mLocation != null;
	}

	/** The tracker shared by the app. */
	public static synchronized GPSTracker getInstance(Context context) {
		if (instance == null)
			instance = new GPSTracker(context.getApplicationContext());
		return instance;
	}

	public void stopUsingGPS() {
		if (mLocationManager != null)
			mLocationManager.removeUpdates(this);
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public void setCanGetLocation(boolean canGetLocation) {
		this.canGetLocation = canGetLocation;
	}

	public double getLatitude() {
		return mLocation != null ? mLocation.getLatitude() : 0;
	}

	public double getLongitude() {
		return mLocation != null ? mLocation.getLongitude() : 0;
	}

	/** The latitude as sent in request parameters, e.g. "45.4642" ("0.0" without a position). */
	public String getLatitudeString() {
		return String.valueOf(getLatitude());
	}

	/** The longitude as sent in request parameters ("0.0" without a position). */
	public String getLongitudeString() {
		return String.valueOf(getLongitude());
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		canGetLocation = true;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
