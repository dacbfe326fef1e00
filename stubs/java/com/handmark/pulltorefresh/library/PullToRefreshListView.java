/*
 * Stand-in for Android-PullToRefresh's PullToRefreshListView: a PullToRefreshBase around a
 * ListView (id android.R.id.list) made in code; layouts may declare it. The pull header is the
 * list's first, non-selectable row, so the list's rows start at position 1.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView newContentView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		listView.setId(android.R.id.list);
		return listView;
	}

	/** The header becomes the list's first row, which cannot be selected or clicked. */
	@Override
	protected void addHeader(View header) {
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		getRefreshableView().addHeaderView(header, null, false);
	}

	/** At the top when the list shows nothing or its first row sits fully in view. */
	@Override
	protected boolean isAtTop() {
		ListView listView = getRefreshableView();
		if (listView.getChildCount() == 0) {
			return true;
		}
		View first = listView.getChildAt(0);
		return listView.getFirstVisiblePosition() == 0
				&& first.getTop() >= listView.getPaddingTop();
	}
}
