package com.zentetix.framework;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view of the detail screens that hold a map ({@code R.id.mapView}): a gesture that starts
 * on the map is left to the map (pan, zoom) instead of scrolling the page.
 */
public class MapScroller extends ScrollView {

	private boolean mGestureOnMap;

	public MapScroller(Context context) {
		super(context);
	}

	public MapScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mGestureOnMap = isOnMap(ev);
		}
		if (mGestureOnMap) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** Whether the touch falls on the visible map, in this view's content coordinates. */
	private boolean isOnMap(MotionEvent ev) {
		View map = findViewById(R.id.mapView);
		if (map == null || !map.isShown()) {
			return false;
		}
		Rect area = new Rect();
		map.getDrawingRect(area);
		offsetDescendantRectToMyCoords(map, area);
		return area.contains((int) ev.getX() + getScrollX(), (int) ev.getY() + getScrollY());
	}
}
