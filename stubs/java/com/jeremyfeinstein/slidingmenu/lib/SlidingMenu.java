/*
 * Stand-in for jfeinstein10's SlidingMenu: a ViewGroup that takes over an activity's content and
 * holds a menu view on its left. showMenu() moves the content right so the menu shows beside
 * it (the content keeps a strip of behindOffset px); showContent() moves it back and hides the
 * menu. With TOUCHMODE_MARGIN a drag to the right that starts at the content's left edge opens
 * the menu, and a tap on the content strip of an open menu closes it. Opening and closing is
 * immediate (no slide animation, so there is no fade and no shadow to draw).
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {

	/** Menu on the left of the content (the only mode used). */
	public static final int LEFT = 0;

	/** Touch mode: the menu opens by a drag from the content's left margin. */
	public static final int TOUCHMODE_MARGIN = 0;

	/** attachToActivity style: the activity's content view slides (the title bar stays). */
	public static final int SLIDING_CONTENT = 1;

	private static final int MARGIN_DP = 48;

	private View mMenu;
	private View mContent;
	private boolean mMenuShowing = false;

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mShadowResId;
	private int mBehindOffset;
	private float mFadeDegree;

	private final int mTouchSlop;
	private final int mMarginWidth;
	private float mDownX;
	private float mDownY;
	private boolean mTracking;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (MARGIN_DP
				* context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	/** The shadow beside the content; only drawn while sliding, which never happens here. */
	public void setShadowDrawable(int resId) {
		mShadowResId = resId;
	}

	/** Width in px of the content strip that stays visible while the menu shows. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	/** How much the menu fades while sliding; it does not slide here. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		mMenu.setVisibility(mMenuShowing ? View.VISIBLE : View.GONE);
		addView(mMenu, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Moves the activity's current content view (first child of android.R.id.content) into this
	 * menu, and puts this menu in its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity
				.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		mContent = content;
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void showMenu() {
		setMenuShowing(true);
	}

	public void showContent() {
		setMenuShowing(false);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	private void setMenuShowing(boolean showing) {
		mMenuShowing = showing;
		if (mMenu != null) {
			mMenu.setVisibility(showing ? View.VISIBLE : View.GONE);
		}
		requestLayout();
		invalidate();
	}

	private int getMenuWidth(int width) {
		return Math.max(0, width - mBehindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mMenu != null) {
			mMenu.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(width),
					MeasureSpec.EXACTLY), h);
		}
		if (mContent != null) {
			mContent.measure(MeasureSpec.makeMeasureSpec(width,
					MeasureSpec.EXACTLY), h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = getMenuWidth(width);
		if (mMenu != null) {
			mMenu.layout(0, 0, menuWidth, height);
		}
		if (mContent != null) {
			int left = mMenuShowing ? menuWidth : 0;
			mContent.layout(left, 0, left + width, height);
		}
	}

	/**
	 * Takes the gesture when a drag to the right starts in the left margin of the shown content,
	 * or when a touch lands on the content strip of an open menu.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			if (mMenuShowing) {
				mTracking = mContent != null && mDownX >= mContent.getLeft();
				return mTracking;
			}
			mTracking = mTouchModeAbove == TOUCHMODE_MARGIN
					&& mDownX <= mMarginWidth;
			return false;
		case MotionEvent.ACTION_MOVE:
			return openOnDrag(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return mTracking;
		case MotionEvent.ACTION_MOVE:
			openOnDrag(ev);
			return true;
		case MotionEvent.ACTION_UP:
			if (mTracking && mMenuShowing) {
				showContent();
			}
			mTracking = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			return true;
		default:
			return true;
		}
	}

	/** Opens the menu once a tracked drag has gone far enough to the right. */
	private boolean openOnDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		if (mTracking && !mMenuShowing && dx > mTouchSlop
				&& dx > Math.abs(ev.getY() - mDownY)) {
			mTracking = false;
			showMenu();
			return true;
		}
		return false;
	}
}
