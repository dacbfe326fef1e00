/*
 * Robolectric tests that start the sample activity, take the PullToRefresh view as the content's
 * first child and its container's header, footer and list, then replay finger drags on it. A drag
 * down at the top must show the header, and a drag up at the bottom must show the footer. After
 * two seconds of host time each must be gone again. The second test checks that easing back
 * slightly before the release still refreshes and leaves the container unscrolled.
 */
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

	/** Drags the finger from ys[0] through each next y in steps, then lifts it. */
	private void drag(View view, float... ys) {
		long down = SystemClock.uptimeMillis(), time = down;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		// Each leg splits into ten moves 20 ms apart at x 100: for ys 200 and 500 the moves fall
		// at 230, 260 and so on up to 500. The up event comes 20 ms after the last move, at the
		// final y.
		for (int leg = 1; leg < ys.length; leg++)
			for (int i = 1; i <= 10; i++)
				view.dispatchTouchEvent(MotionEvent.obtain(down, time += 20, MotionEvent.ACTION_MOVE, 100, ys[leg - 1] + (ys[leg] - ys[leg - 1]) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, time + 20, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
		host.settle();
	}

	@Test
	public void aDragPastTheTopOrTheBottomShowsTheLoaderUntilTheRefreshCompletes() {
		Activity sample = host.start(new Intent(host.app, ActivityTest.class));
		PullToRefresh ptr = (PullToRefresh) ((ViewGroup) sample.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup container = (ViewGroup) ptr.getChildAt(0);
		// Header, footer and list are taken by child index 0, 1 and 2, so the container must keep
		// that order.
		View header = container.getChildAt(0), footer = container.getChildAt(1);
		ListView list = (ListView) container.getChildAt(2);

		drag(ptr, 200, 500);
		assertEquals("pulled down at the top: the header loads", View.VISIBLE, header.getVisibility());
		host.advance(2000);
		assertEquals("the refresh completed", View.GONE, header.getVisibility());

		// Selecting the last row first puts the list at its end, so the upward drag pulls past the
		// bottom instead of scrolling.
		list.setSelection(list.getCount() - 1);
		host.settle();
		drag(ptr, 500, 200);
		assertEquals("pushed up at the bottom: the footer loads", View.VISIBLE, footer.getVisibility());
		host.advance(2000);
		assertEquals(View.GONE, footer.getVisibility());
	}

	@Test
	public void aPullEasedBackALittleBeforeTheReleaseStillRefreshes() {
		Activity sample = host.start(new Intent(host.app, ActivityTest.class));
		PullToRefresh ptr = (PullToRefresh) ((ViewGroup) sample.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup container = (ViewGroup) ptr.getChildAt(0);
		View header = container.getChildAt(0);

		// The pull peaks at 500 and is released 40 pixels back at 460, not at its furthest point.
		drag(ptr, 200, 500, 460);
		assertEquals("the pull showed the header", View.VISIBLE, header.getVisibility());
		host.advance(2000);
		assertEquals("the release ran the refresh, which hid the header", View.GONE, header.getVisibility());
		assertEquals("the release put the container back", 0, container.getScrollY());
	}
}
