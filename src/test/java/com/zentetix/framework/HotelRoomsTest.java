/*
 * Fills in the room search form in the tab bar's Rooms tab, sends it, and follows the hotels found
 * to a hotel's rooms and the reservation page opened in the browser. chooseCity and pickDay work
 * the form's own sub-screens. The city screen hands back the typed city on the done action, and
 * the calendar dialog is stepped one day at a time to the wanted date. The second test sends the
 * form with a field missing or wrong and reads the error dialogs, which leave the tab bar in
 * front, then makes a valid search for a city without hotels.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The room search form, the hotels found and a hotel's rooms. */
public class HotelRoomsTest extends AppTest {

	private SearchRoomActivity openSearch() {
		Activity tabBar = startApp();
		TabWidget tabs = (TabWidget) tabBar.findViewById(android.R.id.tabs);
		// Every tab labelled Rooms is clicked; its section is then the tab bar's current local
		// activity.
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (texts(tabs.getChildTabViewAt(i)).contains("Rooms"))
				click(tabs.getChildTabViewAt(i));
		return (SearchRoomActivity) ((ActivityGroup) tabBar).getLocalActivityManager().getCurrentActivity();
	}

	/** Types the city in the city screen, which hands it back. */
	private void chooseCity(SearchRoomActivity search, String city) {
		click(search.findViewById(R.id.search));
		Activity cities = host.current();
		EditText field = (EditText) cities.findViewById(R.id.city_filter);
		field.setText(city);
		// The done action makes the city screen hand the text back, and settle lets it finish and
		// deliver the city to the form.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.settle();
	}

	/** Picks the day of month in the calendar of a date box, a month ahead when ahead is true. */
	private void pickDay(SearchRoomActivity search, int box, boolean ahead, int day) {
		click(search.findViewById(box));
		Dialog calendar = ShadowDialog.getLatestDialog();
		if (ahead)
			click(calendar.findViewById(R.id.monthPlus));
		TextView shown = (TextView) calendar.findViewById(R.id.displayDay);
		// Each dayMinus or dayPlus click moves the shown day one step toward the target, so going
		// from 10 to 5 takes five dayMinus clicks; the loop ends only when the shown number equals
		// the day.
		while (Integer.parseInt(shown.getText().toString()) != day)
			click(calendar.findViewById(Integer.parseInt(shown.getText().toString()) > day ? R.id.dayMinus : R.id.dayPlus));
		click(calendar.findViewById(R.id.ok));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static View rowWith(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		// Only rows laid out as children are searched, and the failure message lists the texts the
		// list shows.
		throw new AssertionError(text + " not in " + texts(list));
	}

	@Test
	public void aStaySearchedFindsTheCitysHotelsAndTheirRooms() {
		SearchRoomActivity search = openSearch();
		chooseCity(search, "Florence");
		// a day before the 10th: the dates go out as yyyy-MM-dd
		pickDay(search, R.id.checkin_container, true, 5);
		click(search.findViewById(R.id.personPlus));
		// The check-out box is never touched, so its 7 is the value the form set after the
		// check-in pick, and one personPlus tap turns the count into 2.
		assertEquals("[Florence, 5, 7, 2]", Arrays.asList(text(search, R.id.search), text(search, R.id.checkin_day_number),
				text(search, R.id.checkout_day_number), text(search, R.id.personCountDisplay)).toString());

		click(search.findViewById(R.id.search_btn));
		HotelListActivity hotels = (HotelListActivity) host.current();
		assertEquals("[Available hotels, Hotel Bellavista, Via Roma 12, Florence, € 240.00, "
				+ "Residenza San Marco, Piazza San Marco 3, Florence, € 196.00]", texts(hotels.mListView).toString());
		assertFalse("hotels have no categories", hotels.spinner.isShown());

		View hotel = rowWith(hotels.mListView, "Hotel Bellavista");
		// The row is clicked with the list position of that row view and an id of 0.
		hotels.mListView.performItemClick(hotel, hotels.mListView.getPositionForView(hotel), 0);
		host.settle();
		RoomsListActivity rooms = (RoomsListActivity) host.current();
		assertEquals("[Hotel Bellavista, Double room, Queen bed, view of the Duomo, € 240.00, Reserve, "
				+ "Family suite, Two rooms, four beds, € 420.00, Reserve]", texts(rooms.mListView).toString());

		// the booking site's page opens in the browser, and the search ends
		rowWith(rooms.mListView, "Double room").findViewById(R.id.reserve_btn).performClick();
		Intent page = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().startsWith("https://bbliverate.com/apibe/bookReservation.php?property_id=h101&room_id=r1011"));
		host.settle();
		assertTrue(host.current() instanceof AppTabBarActivity);
	}

	private static String dialogText() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
	}

	@Test
	public void theFormChecksItsFieldsAndACityWithoutHotelsShowsNoData() {
		SearchRoomActivity search = openSearch();
		click(search.findViewById(R.id.search_btn));
		assertTrue(dialogText(), dialogText().contains("Please choose a city."));
		assertTrue(host.current() instanceof AppTabBarActivity);

		chooseCity(search, "Venice");
		pickDay(search, R.id.checkin_container, true, 5);
		pickDay(search, R.id.checkout_container, false, 5);
		// The count starts at 1, as the single plus tap in the first test gives 2, and minus
		// leaves it at 1, so the form never goes below one person.
		click(search.findViewById(R.id.personMinus));
		assertEquals("1", text(search, R.id.personCountDisplay));
		click(search.findViewById(R.id.search_btn));
		// A check-in and check-out on the same day is refused.
		assertTrue(dialogText(), dialogText().contains("The check-out date must be after the check-in date."));
		assertTrue(host.current() instanceof AppTabBarActivity);

		pickDay(search, R.id.checkout_container, false, 6);
		click(search.findViewById(R.id.search_btn));
		HotelListActivity hotels = (HotelListActivity) host.current();
		// A city without hotels hides the list and shows the no-content message.
		assertEquals(View.GONE, hotels.mListView.getVisibility());
		assertTrue(texts(decor(hotels)).contains("No content available at the moment."));
	}
}
