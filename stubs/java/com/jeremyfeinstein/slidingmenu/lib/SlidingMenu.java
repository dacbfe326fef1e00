/*
 * Stand-in for jfeinstein10's SlidingMenu: a ViewGroup that takes over an activity's content and
 * holds a menu view on its left. showMenu() moves the content right so the menu shows beside it
 * (the content keeps a strip of behindOffset px); showContent() moves it back and hides the menu.
 * The app opens and closes it only through these calls (its menu button), so there is no touch
 * handling; the change is immediate (no slide, hence no shadow and no fade).
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {

	/** Menu on the left of the content (the only side used). */
	public static final int LEFT = 0;

	/** Touch mode naming the content's left margin; there is no touch handling here. */
	public static final int TOUCHMODE_MARGIN = 0;

	/** attachToActivity style: the activity's content view moves (the title bar stays). */
	public static final int SLIDING_CONTENT = 1;

	private View mMenu;
	private View mContent;
	private boolean mMenuShowing = false;
	private int mBehindOffset;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** The menu's side; it is always on the left, so this does nothing. */
	public void setMode(int mode) {
	}

	/** Where a drag may open the menu; the menu opens only by showMenu(), so this does nothing. */
	public void setTouchModeAbove(int touchMode) {
	}

	/** The shadow beside the content while sliding; nothing slides, so this does nothing. */
	public void setShadowDrawable(int resId) {
	}

	/** Width in px of the content strip that stays visible while the menu shows. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	/** How much the menu fades while sliding; nothing slides, so this does nothing. */
	public void setFadeDegree(float degree) {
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
}
