package com.zentetix.framework;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment for maps placed inside a scroll view (the detail screens): the map's view is
 * wrapped in a frame with a transparent layer on top, so that the map area is redrawn together
 * with the scrolling content instead of leaving a black or stale area behind.
 */
public class NiceSupportMapFragment extends SupportMapFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		FrameLayout wrapper = new FrameLayout(getActivity());
		wrapper.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The layer takes no touches, so gestures still reach the map.
		View layer = new View(getActivity());
		layer.setBackgroundColor(Color.TRANSPARENT);
		wrapper.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return wrapper;
	}
}
