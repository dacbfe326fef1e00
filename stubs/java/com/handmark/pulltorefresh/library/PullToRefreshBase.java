/*
 * Stand-in for Android-PullToRefresh's PullToRefreshBase: a vertical LinearLayout around a
 * scrolling content view with a pull header (a list holds the header as its first row). Dragging
 * down while the content is at its top opens the header by PULL_RATIO of the finger's distance;
 * letting go once it is REFRESH_HEIGHT_DP tall calls the refresh listener once and leaves the
 * header open on "Reloading..." until onRefreshComplete(). No pull starts while a reload runs.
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

	/**
	 * Listener with one call per pull direction. Only pulls from the top are made here (the
	 * library's default mode), so only onPullDownToRefresh is ever called.
	 */
	public interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Header height (dp) a pull must reach for the reload to start when let go. */
	private static final int REFRESH_HEIGHT_DP = 60;

	/** Share of the finger's travel that the header opens by. */
	private static final float PULL_RATIO = 0.4f;

	private static final String TEXT_PULLING = "Pull down to reload";
	private static final String TEXT_LET_GO = "Let go to reload";
	private static final String TEXT_RELOADING = "Reloading\u2026";

	private final T mContentView;
	private final LinearLayout mHeader;
	private final TextView mStateText;
	private final TextView mUpdatedText;
	private final int mReloadHeight;
	private final int mTouchSlop;

	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private boolean mReloading = false;
	private boolean mPulling = false;
	private float mStartX;
	private float mStartY;

	private final ILoadingLayout mLoadingLayoutProxy = new ILoadingLayout() {
		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			mUpdatedText.setText(label);
			mUpdatedText.setVisibility(label == null || label.length() == 0
					? View.GONE : View.VISIBLE);
		}
	};

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mReloadHeight = (int) (REFRESH_HEIGHT_DP
				* context.getResources().getDisplayMetrics().density + 0.5f);

		mHeader = new LinearLayout(context);
		mHeader.setOrientation(LinearLayout.VERTICAL);
		mHeader.setGravity(Gravity.CENTER);
		mStateText = new TextView(context);
		mStateText.setGravity(Gravity.CENTER);
		mHeader.addView(mStateText);
		mUpdatedText = new TextView(context);
		mUpdatedText.setGravity(Gravity.CENTER);
		mUpdatedText.setVisibility(View.GONE);
		mHeader.addView(mUpdatedText);

		mContentView = newContentView(context, attrs);
		addHeader(mHeader);
		addView(mContentView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
	}

	/** Makes the scrolling view this one wraps. */
	protected abstract T newContentView(Context context, AttributeSet attrs);

	/**
	 * Puts the pull header (closed, height 0) in place; called once the content view exists.
	 * The header's layout params must then carry its height.
	 */
	protected abstract void addHeader(View header);

	/** Whether the content view shows its very top, so a pull may begin. */
	protected abstract boolean isAtTop();

	public final T getRefreshableView() {
		return mContentView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return mLoadingLayoutProxy;
	}

	/** Ends the running reload, if any, and closes the header. */
	public final void onRefreshComplete() {
		mReloading = false;
		openHeader(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = ev.getX();
			mStartY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkPullStart(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = ev.getX();
			mStartY = ev.getY();
			return !mReloading && isAtTop();
		case MotionEvent.ACTION_MOVE:
			checkPullStart(ev);
			if (mPulling) {
				int height = pulledHeight(ev);
				openHeader(height);
				mStateText.setText(height >= mReloadHeight ? TEXT_LET_GO
						: TEXT_PULLING);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP
						&& pulledHeight(ev) >= mReloadHeight) {
					beginReload();
				} else {
					openHeader(0);
				}
			}
			return true;
		}
		return false;
	}

	/** Header height for the finger's current distance below where it went down. */
	private int pulledHeight(MotionEvent ev) {
		return (int) (Math.max(0, ev.getY() - mStartY) * PULL_RATIO);
	}

	/** Starts a pull once the finger has moved down (more than sideways) past the touch slop. */
	private void checkPullStart(MotionEvent ev) {
		if (mPulling || mReloading || !isAtTop()) {
			return;
		}
		float dy = ev.getY() - mStartY;
		if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mStartX)) {
			mPulling = true;
		}
	}

	private void beginReload() {
		mReloading = true;
		mStateText.setText(TEXT_RELOADING);
		openHeader(mReloadHeight);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
		if (mOnRefreshListener2 != null) {
			mOnRefreshListener2.onPullDownToRefresh(this);
		}
	}

	private void openHeader(int height) {
		ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
		lp.height = height;
		mHeader.setLayoutParams(lp);
	}
}
