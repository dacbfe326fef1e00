package com.zentetix.framework;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Horizontally scrolling breadcrumb of category levels: a row of SingleTabViews with a
 * TabIndicatorView (id R.id.tivIndictor) under it. The screen adds the tabs and selects the
 * current one.
 */
public class DynamicTabView extends HorizontalScrollView {

	private LinearLayout mTabRow;

	public DynamicTabView(Context context) {
		super(context);
		init();
	}

	public DynamicTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setHorizontalScrollBarEnabled(false);
		Context context = getContext();

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		mTabRow = new LinearLayout(context);
		mTabRow.setOrientation(LinearLayout.HORIZONTAL);
		content.addView(mTabRow, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		int color = Color.DKGRAY;
		if (IPConstants.app_settings != null) {
			String value = IPConstants.app_settings.get("app_std_title_header_color");
			if (!TextUtils.isEmpty(value)) {
				color = ColorParser.parseColor(value);
			}
		}
		TabIndicatorView indicator = new TabIndicatorView(context);
		indicator.setId(R.id.tivIndictor);
		indicator.setTabRow(mTabRow, color);
		content.addView(indicator, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				Math.round(3 * getResources().getDisplayMetrics().density)));

		addView(content);
	}

	/**
	 * Replaces the tabs by one tab per element (a Map with "name" and "uniqueid"). Each tab's tag
	 * is its position as a String ("0", "1"...) and its R.id.id tag the uniqueid. No tab is
	 * selected. Scrolls to the end, where the newest level is.
	 * 
	 * @return the new tabs in order
	 */
	@SuppressWarnings("unchecked")
	public List<SingleTabView> addTabs(List<Object> tabs) {
		mTabRow.removeAllViews();
		List<SingleTabView> views = new ArrayList<SingleTabView>();
		for (int i = 0; i < tabs.size(); i++) {
			Map<String, String> tab = (Map<String, String>) tabs.get(i);
			SingleTabView view = new SingleTabView(getContext());
			view.setText(tab.get("name"));
			view.setTag(String.valueOf(i));
			view.setTag(R.id.id, tab.get("uniqueid"));
			mTabRow.addView(view);
			views.add(view);
		}
		post(new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(mTabRow.getWidth(), 0);
			}
		});
		return views;
	}

	/**
	 * 1-based position of the selected tab (1 = the first, Home). With no selected tab it is 1,
	 * the root level.
	 */
	public int getCurrentTabIndex() {
		for (int i = 0; i < mTabRow.getChildCount(); i++) {
			if (mTabRow.getChildAt(i).isSelected()) {
				return i + 1;
			}
		}
		return 1;
	}
}
