package com.zentetix.framework;

import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the news and comments tests share: the section a tab opens, a finger's drag, a pick in a
 * popup list and the titles a news list holds.
 */
abstract class NewsScreens extends AppTest {

	/** Starts the app and taps the tab with that title; returns the section it shows. */
	protected Activity openTab(String title) {
		Activity tabBar = startApp();
		TabWidget tabs = ((TabHost) tabBar.findViewById(android.R.id.tabhost)).getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (texts(tabs.getChildTabViewAt(i)).contains(title))
				click(tabs.getChildTabViewAt(i));
		return ((ActivityGroup) tabBar).getLocalActivityManager().getCurrentActivity();
	}

	protected static ListView list(ZenteTixListActivity screen) {
		return screen.mPullRefreshListView.getRefreshableView();
	}

	/** A finger down at fromY, moved to toY and lifted. */
	protected void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, toY, 0));
		host.settle();
	}

	/** Scrolls the list up to its top, then pulls it down to reload. */
	protected void pullToRefresh(ZenteTixListActivity screen) {
		drag(list(screen), 10, list(screen).getHeight() - 10);
		drag(screen.mPullRefreshListView, 10, screen.mPullRefreshListView.getHeight() - 10);
	}

	/** Scrolls the list to its end (loading the pages there are). */
	protected void scrollToEnd(ListView list) {
		for (int i = 0; i < 6 && list.getLastVisiblePosition() < list.getCount() - 1; i++)
			drag(list, list.getHeight() - 10, 10);
	}

	/** Taps the row of the popup list on screen that shows the text. */
	protected void pick(String text) {
		View content = shadowOf(host.app).getLatestPopupWindow().getContentView();
		ListView rows = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(1);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (String.valueOf(rows.getAdapter().getItem(i)).contains(text)) {
				rows.performItemClick(null, i, i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("the popup shows no " + text);
	}

	/** The titles of the news rows a list holds, in order. */
	protected static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Map)
				titles.add(String.valueOf(((Map<?, ?>) list.getItemAtPosition(i)).get("title")));
		return titles;
	}
}
