/*
 * Drives the Events tab end to end under Robolectric. It opens the section through the tab bar and
 * an event's detail from its list, then checks the map, paging, the offline refresh, the calendar
 * insert, favourites, sharing, contact and route intents, login-gated booking, and the date dialog
 * of the Rooms search. Before each test, a fake calendar provider is registered under the calendar
 * authority, and the tests read back what the app inserted from its static list. The helpers tap,
 * press back or drag, and each of them calls host.settle() before the assertions run.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Events (list, detail with map, calendar, favourite, share, booking form) and the date
 * dialog, from the tab bar.
 */
public class EventsTest extends AppTest {

	/**
	 * The uniqueid the tests expect for "Summer Jazz Night" in intents, extras and the favourites
	 * table.
	 */
	private static final String JAZZ = "53c1a2e0e4b01";

	/** The device's calendar (the system provider at content://com.android.calendar): keeps the events inserted. */
	public static class DeviceCalendar extends ContentProvider {
		/**
		 * Static, so it outlives a single provider instance and the tests can read it; device()
		 * clears it before each test, and insertions keep their order.
		 */
		static final List<ContentValues> events = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Ignores selection, args and order and returns every stored event, one row each; the
			// projection must be non-null because its length sizes each row, and a column absent
			// from the values yields null.
			MatrixCursor cursor = new MatrixCursor(columns);
			for (ContentValues event : events) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
					row[i] = event.getAsString(columns[i]);
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			events.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(events.size()));
		}

		@Override
		public String getType(Uri uri) {
			// No MIME type is reported for any URI.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Nothing is removed; zero rows are reported.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Nothing is changed; zero rows are reported.
			return 0;
		}
	}

	/** A device with OpenGL ES 2 (the map needs it) and a calendar. */
	@Before
	public void device() {
		FeatureInfo openGl = new FeatureInfo();
		// The upper 16 bits hold the major version and the lower 16 the minor, so 0x20000 means
		// OpenGL ES 2.0.
		openGl.reqGlEsVersion = 0x20000;
		shadowOf(host.app.getPackageManager()).addSystemAvailableFeature(openGl);
		// Cleared before registration so each test starts with an empty calendar.
		DeviceCalendar.events.clear();
		Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
	}

	@Test
	public void theListOpensAnEventWithItsMapAndLocation() {
		Activity list = openSection("Events");
		List<String> shown = texts(decor(list));
		// The list rows show title, formatted date, category and price label for several events.
		assertTrue(shown.containsAll(List.of("Summer Jazz Night", "Jul 12, 2024", "Music", "Free entry", "Farmers' Market", "Food And Drink")));

		EventDetailActivity detail = openEvent(list, "Summer Jazz Night");
		assertEquals(JAZZ, detail.getIntent().getStringExtra("uniqueid"));
		assertTrue(texts(decor(detail)).containsAll(List.of("Summer Jazz Night", "Open-air Concert With The City Big Band",
				"HARBOUR FITNESS CLUB", "Bristol", "12 Quay Street, bristol")));

		// the map: the event's marker and 25 m ring, zoomed in to 15; its info window names the place
		GoogleMap map = detail.googleMap;
		// The first marker is the event's; both coordinates are checked to within 1e-9 degrees.
		Marker marker = map.getMarkers().get(0);
		assertEquals(51.4521, marker.getPosition().latitude, 1e-9);
		assertEquals(-2.5973, marker.getPosition().longitude, 1e-9);
		assertEquals(25d, map.getCircles().get(0).getRadius(), 0);
		assertEquals(15f, map.getCameraPosition().zoom, 0);
		map.performMarkerClick(marker);
		assertEquals(List.of("HARBOUR FITNESS CLUB", "12 Quay Street, bristol"), texts(map.getInfoWindowView()));

		// a tap on the map opens the big map on the event
		click(detail.findViewById(R.id.transparent_image));
		// The big map gets the event's latitude as a string extra.
		assertEquals("51.4521", host.current().getIntent().getStringExtra("det_lat"));
		assertTrue(host.current() instanceof LocationsOnMapActivity);
		back();

		// the location header opens the location
		click(detail.findViewById(R.id.topView));
		assertTrue(host.current() instanceof LocationDetailActivity);
		assertEquals("53c0a1b2c3d01", host.current().getIntent().getStringExtra("uniqueid"));
		back();
		// Two backs: one leaves the location detail, the next leaves the event detail for the
		// list.
		back();

		// an event without a place shows neither map nor route nor location
		EventDetailActivity other = openEvent(list, "Modern Art Exhibition");
		assertEquals(View.GONE, other.findViewById(R.id.map_container).getVisibility());
		assertNull(withText(decor(other), "Get directions"));
		assertEquals(View.GONE, other.findViewById(R.id.topView).getVisibility());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() {
		Activity section = openSection("Events");
		ListView list = (ListView) section.findViewById(android.R.id.list);
		// Data rows only: the header and footer views are subtracted from the adapter count, so 10
		// is the first page.
		assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// Each drag moves the finger up from y=300 to y=20, and five of them are enough to reach
		// the list's end.
		for (int i = 0; i < 5; i++)
			drag(list, 300, 20);
		// all 12 events: the second page (2 rows) is appended to the first
		assertEquals(12, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertTrue(texts(list).contains("Autumn Theatre Season"));
	}

	@Test
	public void offlineAPullShowsTheCachedEvents() {
		Activity section = openSection("Events");
		ListView list = (ListView) section.findViewById(android.R.id.list);
		// A downward drag first brings the list back to its top, where a pull can start.
		drag(list, 20, 300);
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device offline for the pull that follows.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		// A 390-pixel pull on the refresh container starts the reload.
		drag(section.findViewById(R.id.pull_refresh_list), 10, 400);

		// the events cached by the online load (latest first), the offline toast, and the pull header closed again
		assertTrue(texts(list).contains("Photography Workshop"));
		assertEquals(View.GONE, section.findViewById(R.id.eView).getVisibility());
		assertEquals(List.of(section.getString(R.string.std_error_connection_message_toast)), toast());
		View reloading = withText(section.findViewById(R.id.pull_refresh_list), "Reloading\u2026");
		// A header height of zero means the pull header is collapsed again after the offline
		// reload.
		assertEquals(0, ((View) reloading.getParent()).getLayoutParams().height);
	}

	@Test
	public void addToCalendarAddsTheEventOnce() throws Exception {
		Activity list = openSection("Events");
		EventDetailActivity detail = openEvent(list, "Summer Jazz Night");
		tap(detail, "Add to calendar");
		assertEquals(List.of("Added to calendar"), toast());
		assertEquals(1, DeviceCalendar.events.size());
		ContentValues event = DeviceCalendar.events.get(0);
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		assertEquals("Summer Jazz Night", event.getAsString(CalendarContract.Events.TITLE));
		// The expected times are parsed in the default time zone, so the inserted start and end
		// must be local wall-clock times.
		assertEquals(time.parse("2024-07-12 21:00").getTime(), (long) event.getAsLong(CalendarContract.Events.DTSTART));
		assertEquals(time.parse("2024-07-12 23:30").getTime(), (long) event.getAsLong(CalendarContract.Events.DTEND));
		assertEquals("Harbour Fitness Club - 12 Quay Street", event.getAsString(CalendarContract.Events.EVENT_LOCATION));

		// A second tap neither inserts again nor leaves the list longer than one event.
		tap(detail, "Add to calendar");
		assertEquals(List.of("Already in calendar"), toast());
		assertEquals(1, DeviceCalendar.events.size());

		// with a calendar app, the app is asked to add the event
		Intent insert = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event");
		ResolveInfo calendarApp = new ResolveInfo();
		calendarApp.activityInfo = new ActivityInfo();
		calendarApp.activityInfo.packageName = "com.example.calendar";
		calendarApp.activityInfo.name = "EditEvent";
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(insert, calendarApp);
		back();
		EventDetailActivity market = openEvent(list, "Farmers' Market");
		// The click is performed directly so that the intent queued for the external app can be
		// read from the shadow application.
		clickable(withText(decor(market), "Add to calendar")).performClick();
		Intent asked = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, asked.getAction());
		assertEquals("Farmers' Market", asked.getStringExtra(CalendarContract.Events.TITLE));
		// The default of 0 makes a missing begin-time extra fail the comparison.
		assertEquals(time.parse("2024-07-13 08:00").getTime(), asked.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// The provider still holds only the Jazz event, so no direct insert happened for the
		// market.
		assertEquals(1, DeviceCalendar.events.size());
	}

	@Test
	public void favouriteIsStoredOnce() {
		EventDetailActivity detail = openEvent(openSection("Events"), "Summer Jazz Night");
		tap(detail, "Add to favourites");
		assertEquals(List.of(detail.getString(R.string.add_favorites_is_added_message)), toast());
		tap(detail, "Add to favourites");
		assertEquals(List.of(detail.getString(R.string.add_favorites_existed_already_message)), toast());
		// Read straight from the app's database, so the count proves the second tap stored
		// nothing.
		Cursor favourites = SQLiteHelper.getInstance(host.app).getFavorites("events");
		assertEquals(1, favourites.getCount());
		favourites.moveToFirst();
		assertEquals(JAZZ, favourites.getString(favourites.getColumnIndex("uniqueid")));
		favourites.close();
	}

	@Test
	public void shareAndCommentsOpenWithTheEvent() {
		EventDetailActivity detail = openEvent(openSection("Events"), "Summer Jazz Night");
		tap(detail, "Share");
		Intent share = host.current().getIntent();
		assertTrue(host.current() instanceof ShareActivity);
		assertEquals(JAZZ, share.getStringExtra("Id"));
		assertEquals("http://www.riverside.example/jazz", share.getStringExtra("Url"));
		assertEquals("Summer Jazz Night", share.getStringExtra("Title"));
		assertEquals("Open-air concert with the City Big Band", share.getStringExtra("Description"));
		assertEquals("event_jazz.png", share.getStringExtra("Image"));
		back();

		// both the comments box and its "Comment" link open the event's thread under its title
		for (String link : new String[] { "Comments", "Comment" }) {
			tap(detail, link);
			assertTrue(host.current() instanceof UserCommentsActivity);
			assertEquals(JAZZ, host.current().getIntent().getStringExtra(UserCommentsActivity.CONTENT_ID));
			assertEquals("Summer Jazz Night", ((TextView) host.current().findViewById(R.id.comments_title)).getText().toString());
			back();
		}
	}

	@Test
	public void contactsAndRouteOpenTheirApps() {
		EventDetailActivity detail = openEvent(openSection("Events"), "Summer Jazz Night");
		assertEquals("tel:+39 051 555 0101", started(detail, "+39 051 555 0101").getData().toString());
		// The e-mail tap starts a chooser, and the actual send intent is wrapped in its
		// EXTRA_INTENT.
		Intent mail = started(detail, "Send an e-mail").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@riverside.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("http://www.riverside.example/jazz", started(detail, "Website").getData().toString());
		// The route URL must end with the destination as latitude and longitude separated by a
		// comma.
		assertTrue(started(detail, "Get directions").getData().toString().endsWith("&daddr=51.4521,-2.5973"));
	}

	@Test
	public void bookingAsksForALoginFirstWhereTheSectionWantsOne() {
		EventDetailActivity detail = openEvent(openSection("Events"), "Summer Jazz Night");
		// no session: the photo picker and booking go to the login
		tap(detail, detail.getString(R.string.user_photo_picker_label));
		assertTrue(host.current() instanceof LoginViewActivity);
		back();
		tap(detail, "Book now");
		Intent login = host.current().getIntent();
		assertTrue(host.current() instanceof LoginViewActivity);
		// The login screen is told which screen to return to.
		assertEquals("EventDetailActivity", login.getStringExtra("root_activity"));

		// logged in there, the booking form of the event opens
		login("anna.rossi@example.com", "Summer2024");
		Intent form = host.current().getIntent();
		assertTrue(host.current() instanceof FormViewActivity);
		assertEquals("booking_basic", form.getStringExtra("request_type"));
		assertEquals("events", form.getStringExtra("request_section"));
		assertEquals(JAZZ, form.getStringExtra("request_item_id"));
	}

	@Test
	public void theDateDialogPicksADateAndCancellingKeepsTheShownOne() {
		Activity search = openSection("Rooms");
		Calendar today = Calendar.getInstance();
		click(search.findViewById(R.id.checkin_container));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CalendarDialog);
		assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), dayShown(dialog));
		// Two clicks on dayPlus move the picked date two days past today.
		click(dialog.findViewById(R.id.dayPlus));
		click(dialog.findViewById(R.id.dayPlus));
		click(dialog.findViewById(R.id.ok));
		assertFalse(dialog.isShowing());
		// check-in two days on, check-out two days after it
		Calendar checkIn = (Calendar) today.clone();
		checkIn.add(Calendar.DAY_OF_YEAR, 2);
		Calendar checkOut = (Calendar) checkIn.clone();
		checkOut.add(Calendar.DAY_OF_YEAR, 2);
		assertEquals(String.valueOf(checkIn.get(Calendar.DAY_OF_MONTH)), text(search, R.id.checkin_day_number));
		assertEquals(String.valueOf(checkOut.get(Calendar.DAY_OF_MONTH)), text(search, R.id.checkout_day_number));

		// a changed date that is not confirmed changes nothing: the dialog opens again on the shown date
		click(search.findViewById(R.id.checkin_container));
		click(dialog.findViewById(R.id.dayPlus));
		// Cancel rather than ok discards the change.
		dialog.cancel();
		// Lets the cancel handling finish before the shown date is read.
		host.settle();
		assertEquals(String.valueOf(checkIn.get(Calendar.DAY_OF_MONTH)), text(search, R.id.checkin_day_number));
		click(search.findViewById(R.id.checkin_container));
		// Reads the same dialog object fetched earlier, which now opens on the confirmed check-in
		// day.
		assertEquals(String.valueOf(checkIn.get(Calendar.DAY_OF_MONTH)), dayShown(dialog));
	}

	/** Starts the app and opens the tab with the given title; returns the section's screen. */
	private Activity openSection(String title) {
		// Scans the tab widget for a tab whose texts include the title, clicks it and returns the
		// activity the tab group now shows.
		Activity tabBar = startApp();
		TabHost tabs = (TabHost) tabBar.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			if (texts(tabs.getTabWidget().getChildTabViewAt(i)).contains(title)) {
				click(tabs.getTabWidget().getChildTabViewAt(i));
				return ((ActivityGroup) tabBar).getLocalActivityManager().getCurrentActivity();
			}
		}
		// Reached only when no tab shows the title.
		throw new AssertionError("no tab " + title);
	}

	private EventDetailActivity openEvent(Activity list, String title) {
		// Clicks the list row titled so and returns the screen in front, which must be the event
		// detail or the cast fails.
		clickRow((ListView) list.findViewById(android.R.id.list), title);
		return (EventDetailActivity) host.current();
	}

	/** Taps the link or button showing the text. */
	private void tap(Activity activity, String text) {
		// Finds the text, climbs to the nearest clickable ancestor and clicks it.
		click(clickable(withText(decor(activity), text)));
	}

	/** The intent a tap on the text sends to another app (which the host does not run). */
	private Intent started(Activity activity, String text) {
		// Clicked without settling; the external app is never run, so its intent stays queued in
		// the shadow application.
		clickable(withText(decor(activity), text)).performClick();
		return shadowOf(host.app).getNextStartedActivity();
	}

	private static View clickable(View view) {
		// Walks up from the view until one has a click listener; at the root the parent is not a
		// View, so view becomes null and the assertion fails.
		while (view != null && !view.hasOnClickListeners()) {
			ViewParent parent = view.getParent();
			view = parent instanceof View ? (View) parent : null;
		}
		assertNotNull(view);
		return view;
	}

	/** The back key on the screen in front. */
	private void back() {
		host.current().onBackPressed();
		// Lets the screen switch and any queued work finish before the next step.
		host.settle();
	}

	/** A finger drag on the view, straight up or down. */
	private void drag(View view, float fromY, float toY) {
		// All events share one down time; x stays at 50. The 20 moves are 10 ms apart at evenly
		// spaced y: 300 to 20 gives 286, 272 and so on down to 20, and the lift comes at 300 ms.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int i = 1; i <= 20; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, toY, 0));
		host.settle();
	}

	private static List<String> toast() {
		// The texts shown in the latest toast's view.
		return texts(ShadowToast.getLatestToast().getView());
	}

	private static String dayShown(Dialog dialog) {
		// The day number the date dialog currently shows.
		return ((TextView) dialog.findViewById(R.id.displayDay)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// The text of a TextView found by id on the activity.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
