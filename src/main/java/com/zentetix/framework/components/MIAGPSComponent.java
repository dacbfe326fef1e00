/*
 * Chooses a location provider at construction and reads its last known location. onParamsRequired
 * turns that location into "lat" and "lng" pairs, using "0.0" when no location is available. Of
 * the location callbacks, only onProviderEnabled acts, by switching the provider name that
 * getLocation uses.
 */
package com.zentetix.framework.components;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.zentetix.framework.components.listeners.OnComponentListener;
import com.zentetix.framework.components.listeners.OnMIAComponentContainerListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MIAGPSComponent implements OnComponentListener,LocationListener {

	private Context context;
	private String componentId="";
	private OnMIAComponentContainerListener onMIAComponentContainerListener;
	private LocationManager locationManager;
	/**
	 * Starts as "network"; init may overwrite it.
	 */
	private String gpsProviderEnabled="network";
	
	/**
	 * Only this constructor runs init, so the no-argument one leaves locationManager null and
	 * getLocation would throw.
	 */
	public MIAGPSComponent(Context context,String componentId,OnMIAComponentContainerListener onMIAComponentContainerListener) {
		this.context=context;
		this.componentId=componentId;
		this.onMIAComponentContainerListener=onMIAComponentContainerListener;
		init();
	}
	
	public MIAGPSComponent() {
	
	}

	private void init() {
		
		locationManager=(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		// Network is checked last, so it wins when both providers are enabled; when neither is
		// enabled, the default "network" stays.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			gpsProviderEnabled=LocationManager.GPS_PROVIDER;
		}
		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			gpsProviderEnabled=LocationManager.NETWORK_PROVIDER;
		}
		
		getLocation();
		
	}

	/**
	 * Returns null when the chosen provider has no cached fix.
	 */
	public Location getLocation() {
		Location ret=null;
		
		
		
		ret=locationManager.getLastKnownLocation(gpsProviderEnabled);
		
		return ret;
	}

	@Override
	public void onDataChanged(String targetId, String data) {
	}

	@Override
	public void onParamsRequired() {
		
		Location loc=getLocation();
		
		List<NameValuePair> params=new ArrayList<>();
		
		// A null location throws inside the try, so the default remains; with no fix the pairs are
		// lat=0.0 and lng=0.0.
		String lat_s="0.0";
		try {
			lat_s=String.valueOf(loc.getLatitude());
		} catch (Exception e) {
		}
		
		String lng_s="0.0";
		try {
			lng_s=String.valueOf(loc.getLongitude());
		} catch (Exception e) {
		}
		NameValuePair latParam=new BasicNameValuePair("lat", lat_s);
		
		NameValuePair lngParam=new BasicNameValuePair("lng", lng_s);
		
		
		params.add(latParam);
		
		params.add(lngParam);
		
	}

	public void setOnMIAListListener(OnMIAComponentContainerListener onMIAComponentContainerListener2) {
		onMIAComponentContainerListener=onMIAComponentContainerListener2;		
	}

	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status,Bundle extras) {
		

	}

	@Override
	public void onProviderEnabled(String provider) {
		// Later getLocation calls use the newly enabled provider, whichever it is.
		gpsProviderEnabled=provider;
	}

	@Override
	public void onProviderDisabled(String provider) {

		
	}

	@Override
	public void onDataRequired(List<NameValuePair> params) {
		
	}
	
	

}
