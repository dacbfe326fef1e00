package com.zentetix.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a ViewPager, one per page, centred. Every page is a translucent white dot with
 * a gray ring; the current page's dot is solid white and slides along while the pager scrolls.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private ViewPager mViewPager;
	private int mCurrentPage;
	private float mPageOffset;

	public CirclePageIndicator(Context context) {
		super(context);
		init();
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		mRadius = 4 * density;
		mPagePaint.setStyle(Paint.Style.FILL);
		mPagePaint.setColor(0x66FFFFFF);
		mCurrentPaint.setStyle(Paint.Style.FILL);
		mCurrentPaint.setColor(0xFFFFFFFF);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(density);
		mRingPaint.setColor(0xFF999999);
	}

	/**
	 * Shows the pages of pager and follows its scrolling. This indicator becomes the pager's
	 * OnPageChangeListener (replacing any set before).
	 */
	public void setViewPager(ViewPager pager) {
		mViewPager = pager;
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = pager.getCurrentItem();
		mPageOffset = 0;
		requestLayout();
		invalidate();
	}

	private int getPageCount() {
		PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int wanted = Math.round(4 * mRadius + mRingPaint.getStrokeWidth()) + getPaddingTop()
				+ getPaddingBottom();
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec
				.getSize(heightMeasureSpec) : resolveSize(wanted, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0)
			return;
		float spacing = 3 * mRadius;
		int left = getPaddingLeft();
		int top = getPaddingTop();
		float firstX = left + (getWidth() - left - getPaddingRight() - (count - 1) * spacing) / 2f;
		float y = top + (getHeight() - top - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float x = firstX + i * spacing;
			canvas.drawCircle(x, y, mRadius, mPagePaint);
			canvas.drawCircle(x, y, mRadius, mRingPaint);
		}
		canvas.drawCircle(firstX + (mCurrentPage + mPageOffset) * spacing, y, mRadius, mCurrentPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		mPageOffset = 0;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
