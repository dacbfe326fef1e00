package com.zentetix.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Titles of a ViewPager's pages above it: the selected page's title in the middle, the previous
 * and next titles at the sides (a tap on a side title goes to that page), over a footer line
 * with a triangle under the selected title.
 */
public class TitlePageIndicator extends View {

	/** Shape of the mark under the selected title. */
	public enum IndicatorStyle {
		Triangle
	}

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFooterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private ViewPager mViewPager;
	private int mCurrentPage;
	private int mTextColor = 0xFFAAAAAA;
	private int mSelectedColor = 0xFFFFFFFF;
	private IndicatorStyle mFooterIndicatorStyle = IndicatorStyle.Triangle;
	private float mFooterIndicatorHeight;
	private float mFooterLineHeight;

	public TitlePageIndicator(Context context) {
		this(context, null);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mTextPaint.setTextSize(15 * density);
		mFooterPaint.setStyle(Paint.Style.FILL);
		mFooterPaint.setColor(mSelectedColor);
		mFooterIndicatorHeight = 4 * density;
		mFooterLineHeight = 2 * density;
	}

	public void setTextColor(int color) {
		mTextColor = color;
		invalidate();
	}

	public void setSelectedColor(int color) {
		mSelectedColor = color;
		invalidate();
	}

	public void setFooterColor(int color) {
		mFooterPaint.setColor(color);
		invalidate();
	}

	public void setFooterIndicatorStyle(IndicatorStyle style) {
		mFooterIndicatorStyle = style;
		invalidate();
	}

	/** Height in px of the triangle under the selected title. */
	public void setFooterIndicatorHeight(float height) {
		mFooterIndicatorHeight = height;
		requestLayout();
	}

	/** Height in px of the footer line. */
	public void setFooterLineHeight(float height) {
		mFooterLineHeight = height;
		requestLayout();
	}

	/**
	 * The look of the app's pager tabs: app_booking_tabs_color behind, the titles and the footer in
	 * app_std_title_booking_tabs_color, a triangle 10 px high over a 5 px footer line.
	 */
	@SuppressWarnings("deprecation")
	public void setBookingTabsStyle() {
		int titleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_booking_tabs_color"));
		setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_booking_tabs_color"))));
		setTextColor(titleColor);
		setSelectedColor(titleColor);
		setFooterColor(titleColor);
		setFooterIndicatorStyle(IndicatorStyle.Triangle);
		setFooterIndicatorHeight(10);
		setFooterLineHeight(5);
	}

	/**
	 * Shows the titles of pager's pages, selects page initialPage and follows the selection from
	 * then on (sets the pager's page-change listener).
	 */
	public void setViewPager(ViewPager pager, int initialPage) {
		mViewPager = pager;
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mCurrentPage = position;
				invalidate();
			}
		});
		pager.setCurrentItem(initialPage);
		mCurrentPage = pager.getCurrentItem();
		invalidate();
	}

	private int getCount() {
		PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	private String getTitle(int position) {
		CharSequence title = mViewPager.getAdapter().getPageTitle(position);
		return title == null ? "" : title.toString();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textHeight = mTextPaint.descent() - mTextPaint.ascent();
		int height = (int) (getPaddingTop() + textHeight * 2 + mFooterLineHeight + mFooterIndicatorHeight
				+ getPaddingBottom());
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0)
			return;
		int width = getWidth();
		float footerTop = getHeight() - getPaddingBottom() - mFooterLineHeight;
		float baseline = (getPaddingTop() + footerTop - mFooterIndicatorHeight) / 2
				- (mTextPaint.ascent() + mTextPaint.descent()) / 2;
		float padding = 8 * getResources().getDisplayMetrics().density;

		String title = getTitle(mCurrentPage);
		float titleWidth = mTextPaint.measureText(title);
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setColor(mSelectedColor);
		canvas.drawText(title, (width - titleWidth) / 2, baseline, mTextPaint);
		mTextPaint.setFakeBoldText(false);
		mTextPaint.setColor(mTextColor);
		float sideRoom = (width - titleWidth) / 2 - 2 * padding;
		if (mCurrentPage > 0) {
			String previous = ellipsize(getTitle(mCurrentPage - 1), sideRoom);
			canvas.drawText(previous, padding, baseline, mTextPaint);
		}
		if (mCurrentPage < count - 1) {
			String next = ellipsize(getTitle(mCurrentPage + 1), sideRoom);
			canvas.drawText(next, width - padding - mTextPaint.measureText(next), baseline, mTextPaint);
		}

		canvas.drawRect(0, footerTop, width, footerTop + mFooterLineHeight, mFooterPaint);
		if (mFooterIndicatorStyle == IndicatorStyle.Triangle) {
			float half = mFooterIndicatorHeight;
			mPath.reset();
			mPath.moveTo(width / 2f - half, footerTop);
			mPath.lineTo(width / 2f + half, footerTop);
			mPath.lineTo(width / 2f, footerTop - mFooterIndicatorHeight);
			mPath.close();
			canvas.drawPath(mPath, mFooterPaint);
		}
	}

	/** text cut to fit room px, ending in "…" when cut. */
	private String ellipsize(String text, float room) {
		if (mTextPaint.measureText(text) <= room)
			return text;
		int end = mTextPaint.breakText(text, true, Math.max(0, room - mTextPaint.measureText("…")), null);
		return text.substring(0, end) + "…";
	}

	/** A tap on the left third goes to the previous page, on the right third to the next one. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mViewPager == null || getCount() == 0)
			return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float third = getWidth() / 3f;
			if (event.getX() < third && mCurrentPage > 0) {
				mViewPager.setCurrentItem(mCurrentPage - 1);
			} else if (event.getX() > 2 * third && mCurrentPage < getCount() - 1) {
				mViewPager.setCurrentItem(mCurrentPage + 1);
			}
		}
		return true;
	}
}
