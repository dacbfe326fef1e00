/*
 * Stand-in for Google Play services' GoogleMap (Maps v2, pre-9.2 API). The renderer is not
 * rebuilt: the map keeps what the app adds to it (markers with their ids, circles), its camera,
 * UI settings and listeners, so that the app's code runs and a test can read the map. The user's
 * gestures on the drawn map are the perform* calls; the open info window is built through the
 * app's InfoWindowAdapter as the real map does before drawing it.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	/** Builds the view of a marker's info window: the whole window, or null for its contents. */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	/** Told when a camera animation ends (at once here: moves are not animated). */
	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final Context mContext;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<CircleOptions> mCircles = new ArrayList<CircleOptions>();
	/** Ids keep counting for the map's whole life, also after clear(). */
	private int mNextMarkerId;
	private CameraPosition mCamera = new CameraPosition(new LatLng(0d, 0d), CameraUpdateFactory.MIN_ZOOM);
	private boolean mMyLocationEnabled;

	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMapClickListener mOnMapClickListener;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnMyLocationChangeListener mOnMyLocationChangeListener;

	private Marker mInfoWindowMarker;
	private View mInfoWindowView;

	GoogleMap(Context context) {
		mContext = context;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera);
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, "m" + mNextMarkerId++, options);
		mMarkers.add(marker);
		return marker;
	}

	public void addCircle(CircleOptions options) {
		mCircles.add(options);
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
	}

	/** The circles on the map, in the order they were added. */
	public List<CircleOptions> getCircles() {
		return Collections.unmodifiableList(new ArrayList<CircleOptions>(mCircles));
	}

	/** Removes every marker and circle. */
	public void clear() {
		hideInfoWindow();
		mMarkers.clear();
		mCircles.clear();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mOnMyLocationChangeListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/**
	 * The user's location as the my-location layer shows it: the device's newest last known fix,
	 * or null when the layer is off or there is no fix.
	 */
	public Location getMyLocation() {
		if (!mMyLocationEnabled) {
			return null;
		}
		Location best = null;
		try {
			LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if (manager != null) {
				for (String provider : manager.getProviders(true)) {
					Location l = manager.getLastKnownLocation(provider);
					if (l != null && (best == null || l.getTime() > best.getTime())) {
						best = l;
					}
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		return best;
	}

	/** Called by Marker.remove(). */
	public void removeMarker(Marker marker) {
		if (mInfoWindowMarker == marker) {
			hideInfoWindow();
		}
		mMarkers.remove(marker);
	}

	/**
	 * Called by Marker.showInfoWindow(): builds the window through the adapter (the whole window,
	 * else its contents, else the marker's title); a marker with none of these shows no window.
	 */
	public void showInfoWindow(Marker marker) {
		if (!mMarkers.contains(marker)) {
			return;
		}
		View view = null;
		if (mInfoWindowAdapter != null) {
			view = mInfoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = mInfoWindowAdapter.getInfoContents(marker);
			}
		}
		if (view == null && marker.getTitle() != null) {
			TextView title = new TextView(mContext);
			title.setText(marker.getTitle());
			view = title;
		}
		if (view == null) {
			hideInfoWindow();
			return;
		}
		mInfoWindowMarker = marker;
		mInfoWindowView = view;
	}

	/** Closes the open info window, if any. */
	public void hideInfoWindow() {
		mInfoWindowMarker = null;
		mInfoWindowView = null;
	}

	/** The marker whose info window is open, or null. */
	public Marker getInfoWindowMarker() {
		return mInfoWindowMarker;
	}

	/** The view drawn in the open info window, or null. */
	public View getInfoWindowView() {
		return mInfoWindowView;
	}

	/** A tap on the map away from markers: closes the info window, then tells the listener. */
	public void performClick(LatLng point) {
		hideInfoWindow();
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(point);
		}
	}

	/** A long press on the map. */
	public void performLongClick(LatLng point) {
		if (mOnMapLongClickListener != null) {
			mOnMapLongClickListener.onMapLongClick(point);
		}
	}

	/** A tap on a marker: the camera centres on it and its info window opens. */
	public void performMarkerClick(Marker marker) {
		moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		showInfoWindow(marker);
	}

	/** A tap on the open info window. */
	public void performInfoWindowClick() {
		if (mInfoWindowMarker != null && mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
		}
	}

	/** A new fix from the device: the my-location layer reports it when it is on. */
	public void performMyLocationChange(Location location) {
		if (mMyLocationEnabled && mOnMyLocationChangeListener != null) {
			mOnMyLocationChangeListener.onMyLocationChange(location);
		}
	}
}
