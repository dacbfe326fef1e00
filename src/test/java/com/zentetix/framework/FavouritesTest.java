/*
 * Drives the app from its start, saves items from their detail screens and checks where they show
 * up: the Favourites section's list of kinds, each kind's own list, the Saved section's tabs and
 * the detail each saved row reopens. The private helpers turn screen actions into view calls. tab
 * returns the section a tab opens, tap and longPress act on views found by their text, and each
 * action ends with host.settle so the next screen is in front before the test reads it. A removal
 * is checked both on screen and in the favourites table.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Favourites from the app's start. An item saved with a detail screen's
 * favourite link is listed under its kind in the Favourites section (FavoritesSectionsListActivity)
 * and in the Saved section (FavoritesListsTabActivity), opens its detail again and is removed with
 * a long press.
 */
public class FavouritesTest extends AppTest {

	/**
	 * The ids that the saved event and the saved product must carry in the "uniqueid" extra when
	 * they are reopened from their favourites.
	 */
	private static final String JAZZ = "53c1a2e0e4b01";
	private static final String LINEN_DRESS = "53c0a7d2b1001";

	/** Opens the tab bar's tab with that title; returns its section. */
	private Activity tab(String title) {
		// The tab bar can be reached more than once; reduce, keeping its second argument, yields
		// the last one in reach order, and get fails the test when there is none.
		Activity tabBar = host.reached().stream().filter(a -> a instanceof AppTabBarActivity).reduce((a, b) -> b).get();
		TabHost tabs = (TabHost) tabBar.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			// A tab matches only when one of its texts equals the title, so a title that is only
			// part of a label does not match.
			if (texts(tabs.getTabWidget().getChildTabViewAt(i)).contains(title)) {
				click(tabs.getTabWidget().getChildTabViewAt(i));
				// The tab's section runs inside the tab bar's ActivityGroup, so the screen to
				// return is the group's current local activity, not host.current().
				return ((ActivityGroup) tabBar).getLocalActivityManager().getCurrentActivity();
			}
		}
		throw new AssertionError("no tab " + title);
	}

	/** Taps the link or button that shows the text. */
	private void tap(Activity activity, String text) {
		// The view showing the text may be a bare label inside a clickable layout, so the loop
		// climbs the parents until one has a click listener; reaching the root leaves null, which
		// assertNotNull reports under the text.
		View view = withText(decor(activity), text);
		while (view != null && !view.hasOnClickListeners()) {
			ViewParent parent = view.getParent();
			view = parent instanceof View ? (View) parent : null;
		}
		assertNotNull(text, view);
		click(view);
	}

	/** The back key on the screen in front. */
	private void back() {
		// The back press goes to the activity in front, and settle lets it finish and bring back
		// the previous screen before the test goes on.
		host.current().onBackPressed();
		host.settle();
	}

	/** The texts of each row of the list, in order. */
	private static List<List<String>> rows(ListView list) {
		// Each row is built fresh by the adapter with no recycled view, so rows not laid out on
		// screen are read too; an empty adapter gives an empty list.
		ListAdapter adapter = list.getAdapter();
		List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(texts(adapter.getView(i, null, list)));
		return rows;
	}

	/** Holds a finger on the row that shows the text. */
	private void longPress(ListView list, String text) {
		List<List<String>> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				// The long-click listener is called directly, with the row's position also passed
				// as its id; the first row that shows the text anywhere among its texts is used.
				list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The window of the dialog on screen. */
	private static View dialog() {
		// The latest dialog must still be showing, so once a dialog has closed a further call
		// fails instead of reading its old window.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	private int favourites(String type) {
		// Reads the rows the favourites table holds for a kind straight from the database helper,
		// and closes the cursor once it has the count.
		Cursor saved = SQLiteHelper.getInstance(host.app).getFavorites(type);
		int count = saved.getCount();
		saved.close();
		return count;
	}

	@Test
	public void aSavedEventIsListedUnderItsKindOpenedAgainAndRemoved() {
		startApp();
		// The event is saved from its detail, and back returns to the Events list inside the tab
		// bar.
		clickRow((ListView) tab("Events").findViewById(android.R.id.list), "Summer Jazz Night");
		tap(host.current(), "Add to favourites");
		back();

		// the kinds of the served sections (news under its Topics categories)
		ListView kinds = (ListView) tab("Favourites").findViewById(R.id.fav_list);
		// Only the first text of each row is compared, which is the kind's title, in the order the
		// list shows them.
		assertEquals(Arrays.asList("Topics", "What's On", "Videos", "Timetable", "Where we are", "Deals", "Products", "Around us"),
				rows(kinds).stream().map(row -> row.get(0)).collect(Collectors.toList()));
		clickRow(kinds, "What's On");
		Activity events = host.current();
		assertTrue(events instanceof FavoritesEventsListActivity);
		ListView saved = (ListView) events.findViewById(R.id.fav_list);
		assertEquals(Arrays.asList(Arrays.asList("Summer Jazz Night", "Open-air concert with the City Big Band")), rows(saved));

		clickRow(saved, "Summer Jazz Night");
		Activity detail = host.current();
		assertTrue(detail instanceof EventDetailActivity);
		// The reopened detail receives the saved event's id.
		assertEquals(JAZZ, detail.getIntent().getStringExtra("uniqueid"));
		List<String> shown = texts(decor(detail));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Summer Jazz Night", "HARBOUR FITNESS CLUB", "Share")));
		assertFalse("a favourite is not offered again", shown.contains("Add to favourites"));
		back();

		longPress(saved, "Summer Jazz Night");
		// A long press asks for confirmation with the item's title, and Yes removes it.
		assertEquals(Arrays.asList("Remove from favourites?", "Summer Jazz Night", "No", "Yes"), texts(dialog()));
		click(withText(dialog(), "Yes"));
		// The table is checked under the kind name "events", and the screen then swaps the list
		// for the empty message.
		assertEquals(0, favourites("events"));
		assertEquals(Arrays.asList("You have no favourites yet."), texts(decor(events)).subList(0, 1));
		assertFalse(saved.isShown());
	}

	@Test
	public void theSavedTabsShowEachKindAndFollowWhatIsSavedMeanwhile() {
		startApp();
		Activity savedSection = tab("Saved");
		TabHost kinds = (TabHost) savedSection.findViewById(R.id.tabhost);
		assertEquals(Arrays.asList("News", "Events", "Videos", "Courses", "Where we are", "Store", "Products", "Around us"),
				texts(kinds.getTabWidget()));
		// Index 6 among the asserted tab labels is "Products", which starts out empty.
		click(kinds.getTabWidget().getChildTabViewAt(6));
		assertEquals(Arrays.asList("You have no favourites yet."), texts(kinds.getTabContentView()));

		// a product saved meanwhile shows when the tab comes back
		clickRow(((ProductsListActivity) tab("Products")).mListView, "Linen summer dress");
		tap(host.current(), "Add to favourites");
		back();
		tab("Saved");
		// Coming back to Saved keeps the Products tab selected, and its content is read again, so
		// the dress saved meanwhile shows without reselecting the tab.
		assertEquals(6, kinds.getCurrentTab());
		assertEquals(Arrays.asList("Linen summer dress", "Light and breathable"), texts(kinds.getTabContentView()));

		// it opens from the tab, in front of the tab bar
		clickRow((ListView) kinds.getCurrentView().findViewById(R.id.fav_list), "Linen summer dress");
		assertTrue(host.current() instanceof ProductDetailActivity);
		assertEquals(LINEN_DRESS, host.current().getIntent().getStringExtra("uniqueid"));
		assertTrue(texts(decor(host.current())).containsAll(Arrays.asList("Linen summer dress", "€ 59.00")));
	}

	@Test
	public void aSavedCourseOpensOnItsWeekday() {
		// the club whose timetable is shown (as the booking screens keep it)
		AppPreference.getInstance(host.app).putString("default_location_id", "loc-riverside");
		startApp();
		// today's Morning Yoga, from the timetable's day list
		((AdapterView<?>) tab("Timetable").findViewById(R.id.booking_days_list)).performItemClick(null, 0, 0);
		host.settle();
		ViewPager pager = (ViewPager) host.current().findViewById(R.id.pager);
		// Asks the pager's adapter for the page at the current item; the day's class list sits in
		// that fragment's view.
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		ExpandableListView classes = (ExpandableListView) page.getView().findViewById(R.id.booking_day_list);
		// Each visible child whose texts contain the time is clicked, with the child index used as
		// its position; these match adapter positions only while the list is at its top.
		for (int i = 0; i < classes.getChildCount(); i++)
			if (texts(classes.getChildAt(i)).contains("07:30 - 08:30"))
				classes.performItemClick(classes.getChildAt(i), i, classes.getItemIdAtPosition(i));
		host.settle();
		Activity course = host.current();
		assertTrue(course instanceof BookingDetailActivity);
		// The array from getWeekdays is indexed from Calendar.SUNDAY, which is 1, and its entry 0
		// is empty, hence the +1: a day number of 0 picks the Sunday name.
		String weekday = Utils.capitalizeFirstLetters(new DateFormatSymbols().getWeekdays()[DateUtil.getWeekDay(0) + 1]);
		// The first six texts are kept so that the reopened detail can be compared with them.
		List<String> heading = texts(decor(course)).subList(0, 6);
		assertEquals(Arrays.asList("Morning Yoga", "Morning Yoga", "Course", weekday, "07:30 - 08:30", "Studio One"), heading);
		tap(course, "Add to favourites");
		back();

		clickRow((ListView) tab("Favourites").findViewById(R.id.fav_list), "Timetable");
		ListView saved = (ListView) host.current().findViewById(R.id.fav_list);
		// The saved row's subtitle joins the weekday, the time and the studio, with the studio in
		// lower case.
		assertEquals(Arrays.asList(Arrays.asList("Morning Yoga", weekday + " 07:30 - 08:30, studio one")), rows(saved));
		clickRow(saved, "Morning Yoga");
		Activity again = host.current();
		assertTrue(again instanceof BookingDetailActivity);
		// The course is stored as "yoga-" followed by the same weekday number that was used to
		// name the day.
		assertEquals("yoga-" + DateUtil.getWeekDay(0), again.getIntent().getStringExtra("uniqueid"));
		assertEquals(heading, texts(decor(again)).subList(0, 6));
		assertTrue(texts(decor(again)).contains("Book now"));
	}
}
