/*
 * Stand-in for Android-PullToRefresh's PullToRefreshGridView: a PullToRefreshBase around a
 * GridView made in code from the layout's attributes (so android:numColumns, spacing and the like
 * apply to the grid); layouts may declare it. The pull header sits above the grid.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The grid takes the layout's attributes but not its id, which stays with this view. */
	@Override
	protected GridView newContentView(Context context, AttributeSet attrs) {
		GridView gridView = new GridView(context, attrs);
		gridView.setId(android.R.id.list);
		return gridView;
	}

	@Override
	protected void addHeader(View header) {
		addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
	}

	/** At the top when the grid shows nothing or its first row sits fully in view. */
	@Override
	protected boolean isAtTop() {
		GridView gridView = getRefreshableView();
		if (gridView.getChildCount() == 0) {
			return true;
		}
		View first = gridView.getChildAt(0);
		return gridView.getFirstVisiblePosition() == 0
				&& first.getTop() >= gridView.getPaddingTop();
	}
}
