/*
 * Stand-in for Android-PullToRefresh's PullToRefreshScrollView: a PullToRefreshBase around a
 * ScrollView made in code; layouts may declare it with its content as child, which goes into the
 * ScrollView. The pull header sits above the ScrollView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView newContentView(Context context, AttributeSet attrs) {
		return new ScrollView(context);
	}

	@Override
	protected void addHeader(View header) {
		addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
	}

	/**
	 * Once the header and the ScrollView are in place, views added to this one (the layout's
	 * children) go into the ScrollView.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		ScrollView scrollView = getRefreshableView();
		if (scrollView != null && scrollView.getParent() == this) {
			scrollView.addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	@Override
	protected boolean isAtTop() {
		return getRefreshableView().getScrollY() == 0;
	}
}
