package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Booking: the timetable section's days, a day's classes, a class's detail, booking, the
 * queue and cancelling; the courses section. Forms: a server's form (the gift form, from a
 * purchase: EventsVouchersPagersTest). Vouchers: another user's voucher, and a voucher
 * offline from the cache. The user logs in through the login the app asks for at its start, and has chosen the club as the
 * locations screens do (pref default_location_id). The server's form opens from a club's detail;
 * the voucher screens are started with the intents of their callers (a list another test covers).
 */
public class BookingFormsVouchersTest extends AppTest {

	static final String USER = "claire@example.org";
	static final String PASSWORD = "Pilates#3";

	/** Whether the app's start logs the user in. */
	private boolean signedIn;

	@Test
	public void aClassOfTheDayIsBooked() {
		login();
		Activity days = section("Timetable");
		assertTrue(texts(decor(days)).contains(DateUtil.getDayList(host.app).get(0)));

		openDay(days, 0);
		assertEquals("[Morning Yoga, 07:30 - 08:30, Studio One]", texts(page()).subList(0, 3).toString());
		clickRow(page(), "07:30 - 08:30");
		Activity detail = host.current();
		assertTrue(detail instanceof BookingDetailActivity);
		assertShows(detail, "Morning Yoga", "Studio One", "•Anna Rossi", "12", "available", "Book now");

		click(detail.findViewById(R.id.booking_action_btn));
		assertShows(host.current(), "Morning Yoga", "Free places: 12", "Book now");
		click(host.current().findViewById(R.id.book_now_confirm));
		assertEquals("You are booked for Morning Yoga.", dialogText(android.R.id.message));
		clickDialog(android.R.id.button2);

		assertEquals(detail, host.current());
		assertShows(detail, "You are booked", "You are the first to book.", "Cancel booking");
		assertEquals("booked", myBooking("yoga-" + weekday(0)));
	}

	@Test
	public void aCancelledBookingFreesThePlaceAndCanBeMadeAgain() {
		login();
		openDay(section("Timetable"), 0);
		clickRow(page(), "07:30 - 08:30");
		Activity detail = host.current();
		book(detail);

		click(detail.findViewById(R.id.booking_action_btn));
		assertEquals("Do you really want to cancel?", dialogText(android.R.id.message));
		clickDialog(android.R.id.button1);
		assertEquals(null, myBooking("yoga-" + weekday(0)));
		assertShows(detail, "Book now", "12");
		assertFalse(shown(detail).contains("Cancel booking"));

		// the answer to the cancellation must not stay in place of the course's fresh state
		book(detail);
		assertShows(detail, "You are booked", "You are the first to book.", "Cancel booking");
	}

	@Test
	public void aFullClassIsQueuedAndShowsWhoIsBooked() {
		login();
		// Spinning on Mondays: its two places are taken
		openDay(section("Timetable"), daysUntil(Calendar.MONDAY));
		clickRow(page(), "18:00 - 18:45");
		Activity detail = host.current();
		assertShows(detail, "Spinning", "•Marco Neri", "•Giulia Verdi", "0", "available", "Join the queue");

		click(detail.findViewById(R.id.booking_action_btn));
		assertShows(host.current(), "The course is full. In the queue: 0", "Join the queue");
		click(host.current().findViewById(R.id.book_now_confirm));
		assertEquals("You joined the queue for Spinning.", dialogText(android.R.id.message));
		clickDialog(android.R.id.button2);
		assertShows(detail, "You are in the queue", "Leave the queue");
		List<String> shown = shown(detail);
		assertEquals("each trainer once", "[•Marco Neri, •Giulia Verdi]",
				shown.subList(shown.indexOf("Cycle Room") + 1, shown.indexOf("Availability")).toString());
		assertEquals("enqueued", myBooking("spin-1"));

		click(detail.findViewById(R.id.other_users_text));
		Activity users = host.current();
		assertTrue(users instanceof BookedUsersListActivity);
		assertEquals("[Laura Bianchi, Tom Hughes]", texts(users.findViewById(R.id.booked_users_list)).toString());
	}

	@Test
	public void bookingWithoutASessionAsksToLogInThenGoesOn() {
		Activity detail = tapBookWithoutASession();
		assertTrue(host.current() instanceof LoginViewActivity);
		assertEquals(null, myBooking("yoga-" + weekday(0)));
		logInAndBook(detail);
	}

	@Test
	public void withInForYouTheBookingGoesOnAfterTheInForYouLogin() {
		server.setBookingSetting("in4u_integration", "1");
		Activity detail = tapBookWithoutASession();
		assertTrue(host.current() instanceof In4YouLoginActivity);
		login(USER, "pilates#3");
		assertTrue(shown(host.current()).contains("Login failed. Please check your username and password."));
		// the booking is made for the in4u user, and the detail shows it
		logInAndBook(detail);
	}

	/** Opens the first class of the day without a session and taps its button; returns the detail. */
	private Activity tapBookWithoutASession() {
		AppPreference.getInstance(host.app).putString("default_location_id", "loc-riverside");
		openDay(section("Timetable"), 0);
		clickRow(page(), "07:30 - 08:30");
		Activity detail = host.current();
		click(detail.findViewById(R.id.booking_action_btn));
		return detail;
	}

	/** Logs in on the login screen in front; the booking opens, is made, and the class detail shows it. */
	private void logInAndBook(Activity detail) {
		login(USER, PASSWORD);
		assertShows(host.current(), "Morning Yoga", "Free places: 12", "Book now");
		click(host.current().findViewById(R.id.book_now_confirm));
		clickDialog(android.R.id.button2);
		assertEquals(detail, host.current());
		assertShows(detail, "You are booked", "Cancel booking");
		assertEquals("booked", myBooking("yoga-" + weekday(0)));
	}

	@Test
	public void offlineTheDayShowsTheClassesLastLoaded() {
		login();
		Activity days = section("Timetable");
		openDay(days, 0);
		host.current().finish();
		host.settle();

		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openDay(days, 0);
		assertEquals("[Morning Yoga, 07:30 - 08:30, Studio One]", texts(page()).subList(0, 3).toString());
	}

	@Test
	public void theCoursesOfTheClubAcrossPagesAndABookingByContact() {
		login();
		Activity courses = section("Courses");
		ExpandableListView list = (ExpandableListView) courses.findViewById(R.id.courses_list);
		// Pilates is on the planner's second page; Aqua Fitness is another club's
		assertEquals("[Morning Yoga, Spinning, Pilates]", texts(list).toString());

		list.expandGroup(2);
		host.settle();
		clickRow(list, "12:30 - 13:20");
		Activity detail = host.current();
		assertTrue(detail instanceof BookingDetailActivity);
		assertTrue(shown(detail).contains("Pilates"));
		click(detail.findViewById(R.id.button_book_now));
		Activity contact = host.current();
		assertTrue(contact instanceof BookNowActivityOld);
		assertShows(contact, "Pilates", "Call", "Send an e-mail");
		assertFalse(shown(contact).contains("Send a text"));
	}

	@Test
	public void aFormFromTheServerIsFilledCheckedAndSent() {
		login();
		Activity form = openForm(club());
		LinearLayout body = (LinearLayout) form.findViewById(R.id.form_body_container);
		assertShows(form, "Book a free trial lesson", "Claire Martin", "claire@example.org", "SEND REQUEST");
		assertFalse("the session token goes over HTTPS", server.sentInClear("getform.php", "token"));
		assertEquals("[Your name *, E-mail *, Phone, Preferred day *, Anything We Should Know]", hints(body).toString());
		List<Spinner> lists = spinners(body);
		assertEquals("[Morning Yoga, Spinning, Pilates]", options(lists.get(0)).toString());
		assertEquals("[Morning, Afternoon]", options(lists.get(1)).toString());

		lists.get(0).setSelection(1);
		lists.get(1).setSelection(1);
		EditText day = withHint(body, "Preferred day *");
		click(day);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2030, 4, 14);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("2030-05-14", day.getText().toString());
		click(form.findViewById(R.id.dynamic_button));

		assertEquals("Thank you! We will call you to arrange your trial lesson.", dialogText(android.R.id.message));
		JsonObject sent = ((JsonArray) server.stored("form_requests")).get(0).getAsJsonObject();
		assertEquals("Claire Martin", sent.get("name").getAsString());
		assertEquals("spinning", sent.get("course").getAsString());
		assertEquals("pm", sent.get("call_time").getAsString());
		assertEquals("2030-05-14", sent.get("date").getAsString());
		assertEquals("app", sent.get("source").getAsString());
		assertEquals("android", sent.get("platform").getAsString());
		clickDialog(android.R.id.button2);
		assertTrue(form.isFinishing());
	}

	@Test
	public void aFormWithABlankRequiredFieldOrABadAddressIsNotSent() {
		Activity form = openForm(club());
		LinearLayout body = (LinearLayout) form.findViewById(R.id.form_body_container);
		withHint(body, "Your name *").setText("Claire Martin");
		withHint(body, "E-mail *").setText("claire@example.org");
		click(form.findViewById(R.id.dynamic_button));
		assertShows(form, "Please fill in the required fields.");

		withHint(body, "Preferred day *").setText("2030-05-14");
		withHint(body, "E-mail *").setText("claire@example");
		click(form.findViewById(R.id.dynamic_button));
		assertShows(form, "Please enter a valid e-mail address.");

		// a blank name before a valid address: the address check must not hide the name's message
		withHint(body, "E-mail *").setText("claire@example.org");
		withHint(body, "Your name *").setText("");
		click(form.findViewById(R.id.dynamic_button));
		assertShows(form, "Please fill in the required fields.");
		assertEquals(null, server.stored("form_requests"));
	}

	@Test
	public void offlineTheFormSaysSoAndRetryLoadsIt() {
		Activity club = club();
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity form = openForm(club);
		assertShows(form, "No internet connection.", "Retry");

		shadowOf(connectivity).setActiveNetworkInfo(network);
		click(withText(decor(form), "Retry"));
		assertShows(form, "Book a free trial lesson", "SEND REQUEST");
		assertFalse(shown(form).contains("No internet connection."));
	}

	@Test
	public void anotherUsersVoucherIsNotShownAndOfflineASeenOneComesFromTheCache() {
		login();
		start();
		Activity other = openVoucher(VoucherDetailActivity.class, "0", "zz9y8x7w");
		assertShows(other, "No content available at the moment.");
		assertFalse(shown(other).contains("Monthly membership"));

		openVoucher(VoucherDetailActivity.class, "0", "pq3w8e5t").finish();
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertShows(openVoucher(VoucherDetailActivity.class, "0", "pq3w8e5t"), "VCH-1002", "Club water bottle", "Quantity: 2");
	}

	/** Opens a voucher as a row of the user's vouchers does. */
	private Activity openVoucher(Class<? extends Activity> screen, String status, String vcode) {
		Activity voucher = host.start(new Intent(host.app, screen).putExtra("status", status).putExtra("vcode", vcode)
				.putExtra("adMap", new HashMap<String, String>()));
		host.settle();
		return voucher;
	}

	/** Starts the app and opens the detail of the club whose form is the trial lessons'. */
	private Activity club() {
		clickRow(((ZenteTixListActivity) section("Where we are")).mListView, "Harbour Fitness Club");
		return host.current();
	}

	/** Taps the club detail's form button. */
	private Activity openForm(Activity club) {
		click(withText(decor(club), "Book now"));
		assertTrue(host.current() instanceof FormViewActivity);
		return host.current();
	}

	private static List<String> hints(ViewGroup body) {
		List<String> hints = new ArrayList<String>();
		for (int i = 0; i < body.getChildCount(); i++) {
			if (body.getChildAt(i) instanceof EditText)
				hints.add(String.valueOf(((EditText) body.getChildAt(i)).getHint()));
		}
		return hints;
	}

	private static EditText withHint(ViewGroup body, String hint) {
		for (int i = 0; i < body.getChildCount(); i++) {
			if (body.getChildAt(i) instanceof EditText && hint.equals(String.valueOf(((EditText) body.getChildAt(i)).getHint())))
				return (EditText) body.getChildAt(i);
		}
		throw new AssertionError("no field " + hint);
	}

	private static List<Spinner> spinners(ViewGroup body) {
		List<Spinner> spinners = new ArrayList<Spinner>();
		for (int i = 0; i < body.getChildCount(); i++) {
			if (body.getChildAt(i) instanceof Spinner)
				spinners.add((Spinner) body.getChildAt(i));
		}
		return spinners;
	}

	private static List<String> options(Spinner spinner) {
		List<String> options = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++)
			options.add(String.valueOf(spinner.getItemAtPosition(i)));
		return options;
	}

	/** Has the app's start log the user in, the club chosen. */
	void login() {
		signedIn = true;
		AppPreference.getInstance(host.app).putString("default_location_id", "loc-riverside");
	}

	/** Starts the app, logging in at its start after login(); returns the navigation root. */
	Activity start() {
		return signedIn ? startAppAs(USER, PASSWORD) : startApp();
	}

	/** Starts the app and opens the section of the tab with that title. */
	Activity section(String title) {
		return tab(start(), title);
	}

	private void openDay(Activity days, int position) {
		AdapterView<?> list = (AdapterView<?>) days.findViewById(R.id.booking_days_list);
		list.performItemClick(null, position, position);
		host.settle();
	}

	/** The list of the day the pager shows. */
	private ExpandableListView page() {
		ViewPager pager = (ViewPager) host.current().findViewById(R.id.pager);
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return (ExpandableListView) page.getView().findViewById(R.id.booking_day_list);
	}

	/** Taps the row of the list that shows the text. */
	void clickRow(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (texts(row).contains(text)) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				host.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** Books the course of the detail on screen and comes back to it. */
	private void book(Activity detail) {
		click(detail.findViewById(R.id.booking_action_btn));
		click(host.current().findViewById(R.id.book_now_confirm));
		clickDialog(android.R.id.button2);
	}

	/** Fails, naming what the screen shows, unless it shows all the texts. */
	static void assertShows(Activity activity, String... wanted) {
		assertTrue(stubs.host.Host.screen(activity), shown(activity).containsAll(List.of(wanted)));
	}

	static List<String> shown(Activity activity) {
		return texts(decor(activity));
	}

	static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return String.valueOf(((android.widget.TextView) dialog.findViewById(id)).getText());
	}

	void clickDialog(int button) {
		click(ShadowDialog.getLatestDialog().findViewById(button));
	}

	/** The weekday (0 Sunday) of the day position days from today. */
	private static int weekday(int position) {
		return DateUtil.getWeekDay(position);
	}

	private static int daysUntil(int calendarDay) {
		return (calendarDay - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
	}

	/** The status of the user's booking on the slot at the server, null when there is none. */
	private String myBooking(String slot) {
		for (JsonElement booking : (JsonArray) server.stored("course_bookings")) {
			if (slot.equals(booking.getAsJsonObject().get("instance_id").getAsString())
					&& USER.equals(booking.getAsJsonObject().get("user").getAsString()))
				return booking.getAsJsonObject().get("status").getAsString();
		}
		return null;
	}
}
