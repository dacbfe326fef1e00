/*
 * Stand-in for Google Play services' SupportMapFragment (pre-9.2, with getMap()): a support
 * Fragment whose view is the place the map is drawn (an empty frame: the renderer is not rebuilt)
 * and whose GoogleMap keeps what the app puts on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mMap == null) {
			mMap = new GoogleMap(getActivity());
		}
		return new FrameLayout(getActivity());
	}

	/** The map, once the fragment's view exists; null before. */
	public final GoogleMap getMap() {
		return getView() == null ? null : mMap;
	}
}
