/*
 * Opens the photo and video sections from the app's start and follows a gallery down to its photo
 * pager or its video detail. list reaches the ListView inside a list screen's pull-to-refresh
 * view. rows reads the first text of each row, tapRow clicks a row by its adapter position so that
 * rows off screen can be reached, and flingToEnd plays the scroll callbacks that make a list load
 * its next page. Other tests turn the device offline to read cached videos, and turn the smart
 * clip settings on to check that a clip screen comes before the tab bar and before a video detail.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Photo galleries, videos and the smart clip, from the app's start.
 */
public class GalleriesTest extends AppTest {

	/** Opens the tab with that title; returns its section. */
	private Activity tab(String title) {
		// Takes the last tab bar in reach order and returns the section, the group's current local
		// activity, opened by the tab whose texts include the title.
		Activity tabBar = host.reached().stream().filter(a -> a instanceof AppTabBarActivity).reduce((a, b) -> b).get();
		TabHost tabs = (TabHost) tabBar.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			if (texts(tabs.getTabWidget().getChildTabViewAt(i)).contains(title)) {
				click(tabs.getTabWidget().getChildTabViewAt(i));
				return ((ActivityGroup) tabBar).getLocalActivityManager().getCurrentActivity();
			}
		}
		throw new AssertionError("no tab " + title);
	}

	private static ListView list(Activity screen) {
		// The cast fails the test when the screen is not a ZenteTixListActivity.
		return ((ZenteTixListActivity) screen).mPullRefreshListView.getRefreshableView();
	}

	/** The rows' texts (headers and footers left out). */
	private static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		// Positions before the header count and from count minus footer count on are skipped: with
		// one header, one footer and 12 entries, positions 1 to 10 are read.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++)
			rows.add(texts(adapter.getView(i, null, list)).get(0));
		return rows;
	}

	/** Taps the row whose first text is the given one, wherever the list has scrolled. */
	private void tapRow(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// indexOf equal to 0 requires the text to be the row's first one, so a row that shows
			// it further on is skipped; the click passes the adapter position and id just as a tap
			// would.
			if (texts(row).indexOf(text) == 0) {
				list.performItemClick(row, i, adapter.getItemId(i));
				host.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** A fling to the end of the list, as AbsListView reports it. */
	private void flingToEnd(ListView list) {
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// Up to four rows are reported visible, ending at the last one: with 12 rows the call says
		// rows 8 to 11 of 12 are on screen, so the listener sees the end of the list.
		int visible = Math.min(4, list.getCount());
		listener.onScroll(list, list.getCount() - visible, visible, list.getCount());
		host.settle();
	}

	private void offline() {
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info the app sees no connection and falls back to what it has
		// stored.
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	@Test
	public void aGalleryShowsItsPhotosInAGridThenOneByOne() {
		startApp();
		ListView galleries = list(tab("Photos"));
		// The first page holds ten galleries.
		assertEquals(10, rows(galleries).size());
		assertEquals("Saturday Market", rows(galleries).get(1));

		tapRow(galleries, "Saturday Market");
		GridView grid = (GridView) host.current().findViewById(R.id.gallery_grid);
		assertTrue(host.current() instanceof PhotoGalleryGridActivity);
		assertEquals(2, grid.getAdapter().getCount());

		// The second photo, at position and id 1, must open the pager at that same index.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		host.settle();
		Activity pager = host.current();
		assertTrue(pager instanceof PhotoGalleryViewPagerActivity);
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.galley_view_pager)).getCurrentItem());
		assertTrue(texts(decor(pager)).contains("Flowers by the fountain"));

		click(pager.findViewById(R.id.gallery_gridview));
		assertTrue("the grid button goes back to the grid", host.current() instanceof PhotoGalleryGridActivity);
	}

	@Test
	public void aVideoGalleryListsItsVideosAndAVideoOpensItsDetail() {
		startApp();
		ListView galleries = list(tab("Videos"));
		assertEquals(Arrays.asList("Match Highlights", "Behind the Scenes"), rows(galleries).subList(0, 2));

		tapRow(galleries, "Behind the Scenes");
		assertEquals(Arrays.asList("Setting Up the Stadium", "Kit Room Tour"), rows(list(host.current())));

		tapRow(list(host.current()), "Kit Room Tour");
		Activity video = host.current();
		assertTrue(video instanceof VideoDetailActivity);
		assertTrue(texts(decor(video)).containsAll(Arrays.asList("Kit Room Tour", "Share", "Add to favourites")));

		// A tap on the picture starts a viewing intent for the video's address instead of a screen
		// of the app; the shadow app hands that intent back.
		video.findViewById(R.id.picContainer).performClick();
		Intent play = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://videos.example.org/backstage/2", play.getDataString());
	}

	@Test
	public void eachListPagesOnToItsLastRows() {
		startApp();
		ListView galleries = list(tab("Photos"));
		flingToEnd(galleries);
		// After the fling the list holds twelve rows, and the second page supplies positions 10
		// and 11.
		assertEquals(Arrays.asList("Carnival Parade", "Winter Beach"), rows(galleries).subList(10, 12));

		galleries = list(tab("Videos"));
		flingToEnd(galleries);
		assertEquals("Club History", rows(galleries).get(10));

		tapRow(galleries, "Match Highlights");
		ListView videos = list(host.current());
		assertEquals(10, rows(videos).size());
		flingToEnd(videos);
		// The video list grows from ten rows to eleven, and its new row opens.
		assertEquals(11, rows(videos).size());
		tapRow(videos, "Trophy Lift");
		assertTrue(texts(decor(host.current())).contains("Trophy Lift"));
	}

	@Test
	public void offlineTheVideoListShowsTheGallerysCachedVideos() {
		startApp();
		ListView galleries = list(tab("Videos"));
		// Each gallery is opened once while online so that its videos are stored; back returns to
		// the same galleries list.
		tapRow(galleries, "Match Highlights");
		host.current().onBackPressed();
		host.settle();
		tapRow(galleries, "Behind the Scenes");
		host.current().onBackPressed();
		host.settle();

		offline();
		tapRow(galleries, "Behind the Scenes");
		assertEquals(Arrays.asList("Setting Up the Stadium", "Kit Room Tour"), rows(list(host.current())));
	}

	@Test
	public void theSmartClipPlaysBeforeTheNavigationAndBeforeAVideo() {
		// The three settings switch the clip on and give it its publisher id and category.
		server.setSetting("app_std_smart_clip_adv", "YES");
		server.setSetting("app_std_smart_clip_adv_publisher_id", "tvx-clip-01");
		server.setSetting("app_std_smart_clip_adv_cat", "sport");
		Activity root = startApp();
		assertTrue(root instanceof AppTabBarActivity);
		// host.reached lists the activities in the order they started: the clip is at index 1,
		// ahead of the tab bar at index 2, which startApp returns.
		List<Activity> reached = host.reached();
		assertTrue(reached.get(1) instanceof SmartClipActivity);
		assertTrue(reached.get(2) instanceof AppTabBarActivity);

		tapRow(list(tab("Videos")), "Behind the Scenes");
		tapRow(list(host.current()), "Setting Up the Stadium");
		// Just before the video detail, the second last activity reached is the clip again.
		assertTrue(reached.get(reached.size() - 2) instanceof SmartClipActivity);
		assertTrue(host.current() instanceof VideoDetailActivity);
		assertTrue(texts(decor(host.current())).contains("Setting Up the Stadium"));
		// both times the clip was asked for with the publisher id and category
		assertEquals(Arrays.asList("clip asked: publisher tvx-clip-01, category sport", "clip asked: publisher tvx-clip-01, category sport"),
				ShadowLog.getLogsForTag("ClipPlayer").stream().map(log -> log.msg).collect(Collectors.toList()));
	}
}
