package com.zentetix.cutomptr;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** The library's sample screen: a drag past either end of the list reports a refresh. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	private final Host host = new Host();

	/** Drags the finger from y0 to y1 in steps, then lifts it. */
	private void drag(View view, float y0, float y1) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, 100, y1, 0));
		host.settle();
	}

	@Test
	public void aDragPastTheTopOrTheBottomShowsTheLoaderUntilTheRefreshCompletes() {
		Activity sample = host.start(new Intent(host.app, ActivityTest.class));
		PullToRefresh ptr = (PullToRefresh) ((ViewGroup) sample.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup container = (ViewGroup) ptr.getChildAt(0);
		View header = container.getChildAt(0), footer = container.getChildAt(1);
		ListView list = (ListView) container.getChildAt(2);

		drag(ptr, 200, 500);
		assertEquals("pulled down at the top: the header loads", View.VISIBLE, header.getVisibility());
		host.advance(2000);
		assertEquals("the refresh completed", View.GONE, header.getVisibility());

		list.setSelection(list.getCount() - 1);
		host.settle();
		drag(ptr, 500, 200);
		assertEquals("pushed up at the bottom: the footer loads", View.VISIBLE, footer.getVisibility());
		host.advance(2000);
		assertEquals(View.GONE, footer.getVisibility());
	}
}
