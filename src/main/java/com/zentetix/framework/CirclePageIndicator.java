package com.zentetix.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager, centred; the dot of the selected page is filled. By default the
 * dots are white rings of 4 dp radius and the selected one is white; the setters change the
 * radius, the ring (stroke) and the fills of the other pages and of the selected one.
 */
public class CirclePageIndicator extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private int mCurrentPage;
	private float mRadius = -1;
	private float mStrokeWidth = 0;
	private int mStrokeColor = 0xFFFFFFFF;
	private int mPageColor = 0x00000000;
	private int mFillColor = 0xFFFFFFFF;

	public CirclePageIndicator(Context context) {
		super(context);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the pages of pager and follows the selected one (sets the pager's page-change listener). */
	public void setViewPager(ViewPager pager) {
		mViewPager = pager;
		mCurrentPage = pager.getCurrentItem();
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mCurrentPage = position;
				invalidate();
			}
		});
		invalidate();
	}

	/** Dot radius in px. */
	public void setRadius(float radius) {
		mRadius = radius;
		requestLayout();
		invalidate();
	}

	/** Width in px of the ring drawn around every dot (0: a hairline). */
	public void setStrokeWidth(float strokeWidth) {
		mStrokeWidth = strokeWidth;
		invalidate();
	}

	/** Colour of the ring around every dot. */
	public void setStrokeColor(int color) {
		mStrokeColor = color;
		invalidate();
	}

	/** Fill of the dots of the pages not shown. */
	public void setPageColor(int color) {
		mPageColor = color;
		invalidate();
	}

	/** Fill of the dot of the page shown. */
	public void setFillColor(int color) {
		mFillColor = color;
		invalidate();
	}

	private float getRadius() {
		return mRadius >= 0 ? mRadius : 4 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) Math.ceil(2 * getRadius() + mStrokeWidth) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
		float radius = getRadius();
		float spacing = 3 * radius;
		float x = (getWidth() - (count - 1) * spacing) / 2f;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		mPaint.setStrokeWidth(mStrokeWidth);
		for (int i = 0; i < count; i++, x += spacing) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(i == mCurrentPage ? mFillColor : mPageColor);
			canvas.drawCircle(x, y, radius, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(mStrokeColor);
			canvas.drawCircle(x, y, radius, mPaint);
		}
	}
}
