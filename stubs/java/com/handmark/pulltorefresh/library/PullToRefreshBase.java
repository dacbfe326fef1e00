/*
 * Stand-in for Android-PullToRefresh's PullToRefreshBase: a vertical LinearLayout holding a pull
 * header above the refreshable view (a list holds it as its first row). Dragging down while the refreshable view is at its top
 * pulls the header open (at half the finger's distance); releasing once the header is at least
 * REFRESH_HEIGHT_DP tall calls the OnRefreshListener once and keeps the header showing
 * "Loading..." until onRefreshComplete(). Pulls during a refresh are ignored.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Header height (dp) at and above which a released pull refreshes. */
	public static final int REFRESH_HEIGHT_DP = 64;

	private static final float FRICTION = 2f;

	private static final String LABEL_PULL = "Pull to refresh...";
	private static final String LABEL_RELEASE = "Release to refresh...";
	private static final String LABEL_REFRESHING = "Loading...";

	private final T mRefreshableView;
	private final LinearLayout mHeader;
	private final TextView mHeaderLabel;
	private final TextView mLastUpdatedLabel;
	private final int mRefreshHeight;
	private final int mTouchSlop;

	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing = false;
	private boolean mBeingDragged = false;
	private float mDownX;
	private float mDownY;

	private final ILoadingLayout mLoadingLayoutProxy = new ILoadingLayout() {
		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			mLastUpdatedLabel.setText(label);
			mLastUpdatedLabel.setVisibility(label == null || label.length() == 0
					? View.GONE : View.VISIBLE);
		}
	};

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshHeight = (int) (REFRESH_HEIGHT_DP
				* context.getResources().getDisplayMetrics().density + 0.5f);

		mHeader = new LinearLayout(context);
		mHeader.setOrientation(LinearLayout.VERTICAL);
		mHeader.setGravity(Gravity.CENTER);
		mHeaderLabel = new TextView(context);
		mHeaderLabel.setGravity(Gravity.CENTER);
		mHeader.addView(mHeaderLabel);
		mLastUpdatedLabel = new TextView(context);
		mLastUpdatedLabel.setGravity(Gravity.CENTER);
		mLastUpdatedLabel.setVisibility(View.GONE);
		mHeader.addView(mLastUpdatedLabel);

		mRefreshableView = createRefreshableView(context, attrs);
		addHeader(mHeader);
		addView(mRefreshableView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
	}

	/** Creates the view that scrolls inside this one. */
	protected abstract T createRefreshableView(Context context,
			AttributeSet attrs);

	/** Places the (closed) pull header: above the refreshable view. */
	protected void addHeader(View header) {
		addView(header, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	/** Whether the refreshable view is scrolled to its top, so a pull may start. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return mLoadingLayoutProxy;
	}

	/** Ends the refresh (if one runs) and closes the header. */
	public final void onRefreshComplete() {
		mRefreshing = false;
		setHeaderHeight(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfPulled(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			return !mRefreshing && isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			startDragIfPulled(ev);
			if (mBeingDragged) {
				int height = (int) (Math.max(0, ev.getY() - mDownY) / FRICTION);
				setHeaderHeight(height);
				mHeaderLabel.setText(height >= mRefreshHeight ? LABEL_RELEASE
						: LABEL_PULL);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mBeingDragged) {
				mBeingDragged = false;
				boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP
						&& (ev.getY() - mDownY) / FRICTION >= mRefreshHeight;
				if (release) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			return true;
		}
		return false;
	}

	private void startDragIfPulled(MotionEvent ev) {
		if (mBeingDragged || mRefreshing || !isReadyForPull()) {
			return;
		}
		float dy = ev.getY() - mDownY;
		if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)) {
			mBeingDragged = true;
		}
	}

	private void startRefresh() {
		mRefreshing = true;
		mHeaderLabel.setText(LABEL_REFRESHING);
		setHeaderHeight(mRefreshHeight);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
		lp.height = height;
		mHeader.setLayoutParams(lp);
	}
}
