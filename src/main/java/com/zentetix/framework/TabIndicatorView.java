package com.zentetix.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Bar drawn under one tab of a DynamicTabView (its row of tabs is given by the DynamicTabView).
 */
public class TabIndicatorView extends View {

	private final Paint mPaint = new Paint();
	private ViewGroup mTabRow;
	private int mIndex = -1;

	public TabIndicatorView(Context context) {
		super(context);
	}

	public TabIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The row whose children are the tabs, and the bar colour. */
	void setTabRow(ViewGroup tabRow, int color) {
		mTabRow = tabRow;
		mPaint.setColor(color);
	}

	/** Moves the bar under tab index (0 = first); an index without a tab hides it. */
	public void setTabByIndex(int index) {
		mIndex = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTabRow != null && mIndex >= 0 && mIndex < mTabRow.getChildCount()) {
			View tab = mTabRow.getChildAt(mIndex);
			canvas.drawRect(tab.getLeft(), 0, tab.getRight(), getHeight(), mPaint);
		}
	}
}
