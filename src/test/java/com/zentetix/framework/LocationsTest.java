/*
 * Walks the location and point-of-interest sections of the tab bar and checks their lists, maps,
 * details and cached offline state. section starts the app once per test, keeps the tab bar in the
 * tabBar field and returns the section that a tab opens. scroll, rows and pickCategory drive and
 * read the list screens, which load further pages as their scroll listener reaches the end. Maps
 * are read through the screens' GoogleMap fields, so marker order, info windows and camera zoom
 * are compared directly. The device reports OpenGL ES 3 before each test, and one test lowers this
 * to 1 to check that no map is created.
 */
package com.zentetix.framework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;

/**
 * Locations (home, list, map, detail) and points of interest (map with markers and list,
 * detail), from the tab bar's sections "Where we are", "Our club", "Around us" and "Explore".
 */
public class LocationsTest extends AppTest {

	/**
	 * Null until the first section call of a test; JUnit makes a new instance for each test, so
	 * each test starts the app afresh.
	 */
	private Activity tabBar;

	/** The device reports OpenGL ES 3.0, as current devices do. */
	@Before
	public void openGlEs3() {
		// Runs before every test; a test that needs another version calls openGlEs again, which
		// replaces this feature.
		openGlEs(3);
	}

	@Test
	public void theListOpensALocationWithItsMapAndContacts() {
		ZenteTixListActivity list = (ZenteTixListActivity) section("Where we are");
		assertTrue(texts(list.mListView).containsAll(asList("Harbour Fitness Club", "12 Quay Street", "Bristol")));
		// The count comes from the wrapped adapter, so header and footer rows are left out; the
		// first page brings ten.
		assertEquals("the first page", 10, rows(list.mListView));

		clickRow(list.mListView, "Park Side Studio");
		LocationDetailActivity detail = (LocationDetailActivity) host.current();
		assertTrue(texts(decor(detail)).containsAll(asList("Park Side Studio", "4 Gloucester Road", "Bristol",
				"+44 117 496 0202", "Send an e-mail", "Share", "Add to favourites", "Get directions")));
		// The detail map puts one marker on the location and draws a 25 metre circle around it.
		Marker marker = detail.googleMap.getMarkers().get(0);
		assertEquals(51.4705, marker.getPosition().latitude, 1e-9);
		assertEquals(-2.5900, marker.getPosition().longitude, 1e-9);
		assertEquals(25, detail.googleMap.getCircles().get(0).getRadius(), 0);
		detail.googleMap.performMarkerClick(marker);
		// The info window shows the title in upper case, followed by the address and the city.
		assertEquals("[PARK SIDE STUDIO, 4 Gloucester Road, Bristol]", texts(detail.googleMap.getInfoWindowView()).toString());

		// a tap on the map opens the map screen at the location
		click(detail.findViewById(R.id.transparent_image));
		marker = ((LocationsOnMapActivity) host.current()).googleMap.getMarkers().get(0);
		assertEquals(51.4705, marker.getPosition().latitude, 1e-9);
		assertEquals(-2.5900, marker.getPosition().longitude, 1e-9);
	}

	@Test
	public void theListsMapButtonShowsTheListedLocationsAndOpensOne() {
		ZenteTixListActivity list = (ZenteTixListActivity) section("Where we are");
		// Scrolling first loads the last page, so the map button has every listed location.
		scroll(list.mListView);
		// the device reports where the user is
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.4545);
		here.setLongitude(-2.5879);
		// The location manager's shadow delivers the fix to its listeners, and settle lets the
		// list take it before the map opens.
		shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		host.settle();
		click(list.mappa);
		GoogleMap map = ((LocationsOnMapActivity) host.current()).googleMap;
		// Thirteen markers: the user's position first, then 12 of the 13 listed locations, because
		// one lies at 0,0 and gets no marker.
		assertEquals("the current position and the 12 locations, not the one at 0,0", 13, map.getMarkers().size());
		assertEquals(51.4545, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals("fitted to them all", 7.26, map.getCameraPosition().zoom, 0.01);

		map.performMarkerClick(map.getMarkers().get(3));
		assertEquals("[City Centre Gym, 28 Broadmead]", texts(map.getInfoWindowView()).toString());
		// A tap on the info window opens that location's detail, carrying its id.
		map.performInfoWindowClick();
		host.settle();
		assertEquals("53c0a1b2c3d03", host.current().getIntent().getStringExtra("uniqueid"));
		assertTrue(texts(decor(host.current())).containsAll(asList("City Centre Gym", "28 Broadmead")));
	}

	@Test
	public void theHomeShowsTheDefaultLocationAndAnotherCanBeChosen() {
		LocationsHomeActivity home = (LocationsHomeActivity) section("Our club");
		// the location flagged default, then the gallery of all locations
		assertTrue(texts(home.findViewById(R.id.location_info)).containsAll(asList("Harbour Fitness Club", "12 Quay Street", "Bristol")));
		// The preference holds the id of the location the home shows as default.
		assertEquals("53c0a1b2c3d01", AppPreference.getInstance(home).getString("default_location_id"));
		ViewGroup gallery = (ViewGroup) home.findViewById(R.id.gallery_thumbs);
		// One thumbnail for each location of the first page.
		assertEquals("the first page of locations", 10, gallery.getChildCount());
		assertTrue(texts(home.findViewById(R.id.header_layout)).contains("FIND A LOCATION"));

		click(gallery.getChildAt(2));
		assertTrue(texts(decor(host.current())).contains("City Centre Gym"));
		// Finishing the detail and settling brings the home back into view.
		host.current().finish();
		host.settle();

		click(home.findViewById(R.id.tvChangeClub));
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		// The popup's content is a layout whose second child is the list of places; an item
		// matches when its string form contains the name.
		ListView places = (ListView) ((ViewGroup) popup.getContentView()).getChildAt(1);
		for (int i = 0; i < places.getAdapter().getCount(); i++) {
			if (String.valueOf(places.getAdapter().getItem(i)).contains("Park Side Studio"))
				places.performItemClick(null, i, i);
		}
		host.settle();
		// Picking a place replaces the stored default id, and the home shows the new location.
		assertEquals("53c0a1b2c3d02", AppPreference.getInstance(home).getString("default_location_id"));
		assertTrue(texts(home.findViewById(R.id.location_info)).containsAll(asList("Park Side Studio", "4 Gloucester Road")));
	}

	@Test
	public void pointsOfInterestOnTheMapAndInTheListOpenTheirDetail() {
		ZenteTixListActivity pois = (ZenteTixListActivity) section("Around us");
		GoogleMap map = pois.googleMap;
		// Nine markers for the ten points of the page.
		assertEquals("a marker per point of the page but the third, without coordinates", 9, map.getMarkers().size());
		assertEquals(51.4549, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertTrue(texts(pois.mListView).contains("Clifton Suspension Bridge"));

		// the marker after the point without coordinates is the fourth point's
		map.performMarkerClick(map.getMarkers().get(2));
		assertEquals("[City Museum, Queens Road]", texts(map.getInfoWindowView()).toString());
		map.performInfoWindowClick();
		host.settle();
		POIDetailActivity detail = (POIDetailActivity) host.current();
		assertTrue(texts(decor(detail)).containsAll(asList("City Museum", "Queens Road", "Share")));
		// The detail's own map has a marker at the point.
		assertEquals(51.4562, detail.googleMap.getMarkers().get(0).getPosition().latitude, 1e-9);
		detail.finish();
		host.settle();

		clickRow(pois.mListView, "Clifton Suspension Bridge");
		detail = (POIDetailActivity) host.current();
		assertTrue(texts(decor(detail)).containsAll(asList("Clifton Suspension Bridge", "Website", "Photo gallery")));
		click(((ViewGroup) detail.findViewById(R.id.gallery_thumbs)).getChildAt(0));
		// A thumbnail opens the gallery with the point's image names in order.
		assertEquals("[poi_bridge.png, poi_park.png]", String.valueOf(host.current().getIntent().getStringArrayListExtra("imageList")));
	}

	@Test
	public void theZoomButtonsZoomTheFullMapAndTheControlsSwitchMapAndList() {
		ZenteTixListActivity pois = (ZenteTixListActivity) section("Around us");
		View map = pois.findViewById(R.id.mapHolder);
		click(withText(decor(pois), "5 Km"));
		// advance moves the host's clock on by 2000 ms so the camera and view changes complete;
		// the 5 Km button zooms to 12.6 and shows the map alone.
		host.advance(2000);
		assertEquals(12.6f, pois.googleMap.getCameraPosition().zoom, 0);
		assertEquals("the map only", View.GONE, pois.mListView.getVisibility());
		click(withText(decor(pois), "25 Km"));
		// The wider 25 Km radius gives the lower zoom of 9.8.
		assertEquals(9.8f, pois.googleMap.getCameraPosition().zoom, 0);

		// Each btnLeft click steps the layout: from the map alone to map and list, then to the
		// list alone.
		click(pois.findViewById(R.id.btnLeft));
		host.advance(2000);
		assertEquals("map and list", View.VISIBLE, pois.mListView.getVisibility());
		assertEquals(View.VISIBLE, map.getVisibility());
		click(pois.findViewById(R.id.btnLeft));
		host.advance(2000);
		assertEquals("the list only", View.GONE, map.getVisibility());
		assertEquals(View.VISIBLE, pois.mListView.getVisibility());
	}

	@Test
	public void theExploreMapOpensThePointsOfInterest() {
		ZenteTixListActivity pois = (ZenteTixListActivity) section("Explore");
		GoogleMap map = pois.googleMap;
		assertEquals("none for the third point, without coordinates", 9, map.getMarkers().size());
		map.performMarkerClick(map.getMarkers().get(2));
		assertEquals("[City Museum, Queens Road]", texts(map.getInfoWindowView()).toString());
		map.performInfoWindowClick();
		host.settle();
		assertTrue(texts(decor(host.current())).contains("City Museum"));
		host.current().finish();
		host.settle();

		clickRow(pois.mListView, "Brandon Hill Park");
		assertTrue(host.current() instanceof POIDetailActivity);
		assertTrue(texts(decor(host.current())).contains("Brandon Hill Park"));
	}

	@Test
	public void scrollingLoadsTheLastPageIntoTheListsAndMaps() {
		ZenteTixListActivity list = (ZenteTixListActivity) section("Where we are");
		scroll(list.mListView);
		// All 13 rows once the last page has loaded.
		assertEquals(13, rows(list.mListView));

		for (String title : new String[] { "Around us", "Explore" }) {
			ZenteTixListActivity pois = (ZenteTixListActivity) section(title);
			scroll(pois.mListView);
			assertEquals(title, 13, rows(pois.mListView));
			GoogleMap map = pois.googleMap;
			// Twelve markers for 13 points, since one point has no coordinates.
			assertEquals(title, 12, map.getMarkers().size());
			// a marker of the first page still shows its own point, one of the second page too
			map.performMarkerClick(map.getMarkers().get(0));
			assertEquals(title, "[Clifton Suspension Bridge, Bridge Road]", texts(map.getInfoWindowView()).toString());
			// Marker 11, the last one, belongs to the second page, so the new page's markers
			// follow those of the first.
			map.performMarkerClick(map.getMarkers().get(11));
			assertEquals(title, "[Royal Fort Gardens, Tyndall Avenue]", texts(map.getInfoWindowView()).toString());
		}
	}

	@Test
	public void theCategoryFilterNarrowsTheListAndAllCategoriesShowsAllAgain() {
		ZenteTixListActivity list = (ZenteTixListActivity) section("Where we are");
		scroll(list.mListView);
		pickCategory(list, "Studios");
		// Four of the thirteen locations are studios, and "All categories" restores all 13.
		assertEquals(4, rows(list.mListView));
		assertTrue(texts(list.mListView).contains("Southville Studio"));
		pickCategory(list, "All categories");
		assertEquals(13, rows(list.mListView));
	}

	@Test
	public void thePointsOfACategoryPickedGetNoUnfilteredPageAndATapOpensThePickedOne() {
		for (String title : new String[] { "Around us", "Explore" }) {
			ZenteTixListActivity pois = (ZenteTixListActivity) section(title);
			pickCategory(pois, "Parks");
			assertEquals(title, 3, rows(pois.mListView));
			scroll(pois.mListView);
			// After a scroll the filtered list still has its 3 rows, so no unfiltered page is
			// added to it.
			assertEquals(title, 3, rows(pois.mListView));
			clickRow(pois.mListView, "Castle Park");
			assertTrue(title, texts(decor(host.current())).contains("Castle Park"));
			host.current().finish();
			host.settle();
		}
	}

	@Test
	public void offlineTheCachedListAndDetailShow() {
		ZenteTixListActivity list = (ZenteTixListActivity) section("Where we are");
		// The network goes away after the list has loaded, so the detail opens from what is
		// stored.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		clickRow(list.mListView, "Harbour Fitness Club");
		Activity detail = host.current();
		assertTrue(texts(decor(detail)).containsAll(asList("Harbour Fitness Club", "12 Quay Street", "+44 117 496 0101",
				"Send an e-mail", "2024-06-01 09:00")));
		// Offline no map is created, so the field stays null.
		assertNull("no map tiles offline", ((LocationDetailActivity) detail).googleMap);
	}

	@Test
	public void detailActionsStoreTheFavouriteAndOpenShareFormCommentsAndGallery() {
		ZenteTixListActivity list = (ZenteTixListActivity) section("Where we are");
		clickRow(list.mListView, "Harbour Fitness Club");
		LocationDetailActivity detail = (LocationDetailActivity) host.current();
		View root = decor(detail);

		click(withText(root, "Add to favourites"));
		// The favourite is stored in the table under the kind "location".
		Cursor favourite = SQLiteHelper.getInstance(host.app).getFavorites("location");
		assertEquals(1, favourite.getCount());
		favourite.close();

		click(withText(root, "Share"));
		assertTrue(host.current() instanceof ShareActivity);
		assertEquals("Harbour Fitness Club", host.current().getIntent().getStringExtra("Title"));
		host.current().finish();
		host.settle();

		click(withText(root, "Book now"));
		assertTrue(host.current() instanceof FormViewActivity);
		// Book now opens the form screen with the location's id as the requested item.
		assertEquals("53c0a1b2c3d01", host.current().getIntent().getStringExtra("request_item_id"));
		host.current().finish();
		host.settle();

		click(withText(root, "Comment"));
		assertTrue(host.current() instanceof UserCommentsActivity);
		// Comments open with "locations" as their section id.
		assertEquals("locations", host.current().getIntent().getStringExtra(UserCommentsActivity.SECTION_ID));
		host.current().finish();
		host.settle();

		// Thumbnail 1 opens the pager with all three image names and an imageNumber of 1; without
		// that extra the default of -1 would be read.
		click(((ViewGroup) detail.findViewById(R.id.gallery_thumbs)).getChildAt(1));
		assertTrue(host.current() instanceof PhotoGalleryViewPagerActivity);
		assertEquals("[loc_harbour.png, loc_park.png, loc_city.png]",
				String.valueOf(host.current().getIntent().getStringArrayListExtra("imageList")));
		assertEquals(1, host.current().getIntent().getIntExtra("imageNumber", -1));
	}

	@Test
	public void detailsWithoutDescriptionOrPictureShowTheRest() {
		clickRow(((ZenteTixListActivity) section("Where we are")).mListView, "Swindon Central Club");
		Activity location = host.current();
		assertTrue(texts(decor(location)).containsAll(asList("Swindon Central Club", "1 Regent Circus", "Share")));
		// A location without a description hides its text container.
		assertEquals(View.GONE, location.findViewById(R.id.text_container).getVisibility());
		location.finish();
		host.settle();

		clickRow(((ZenteTixListActivity) section("Around us")).mListView, "Queen Square");
		Activity poi = host.current();
		assertTrue(texts(decor(poi)).containsAll(asList("Queen Square", "Share")));
		assertEquals(View.GONE, poi.findViewById(R.id.text_container).getVisibility());
	}

	@Test
	public void withoutOpenGlEs2NoMapIsShown() {
		// Replaces the version set before the test with 1; the section then creates no map and
		// shows the no-data text.
		openGlEs(1);
		ZenteTixListActivity pois = (ZenteTixListActivity) section("Around us");
		assertNull(pois.googleMap);
		assertTrue(texts(decor(pois)).contains(pois.getString(R.string.error_view_nodata)));

		clickRow(((ZenteTixListActivity) section("Where we are")).mListView, "Harbour Fitness Club");
		Activity detail = host.current();
		assertTrue(texts(decor(detail)).contains("Harbour Fitness Club"));
		// The detail hides its map container and leaves its map null.
		assertEquals(View.GONE, detail.findViewById(R.id.map_container).getVisibility());
		assertNull(((BaseAppActivity) detail).googleMap);
	}

	/** Starts the app (once) and opens the tab bar's section of that title. */
	private Activity section(String title) {
		// The first call starts the app, and later calls reuse the same tab bar, so a test can
		// open several sections.
		if (tabBar == null)
			tabBar = startApp();
		TabHost tabs = (TabHost) tabBar.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			if (texts(tabs.getTabWidget().getChildTabViewAt(i)).contains(title)) {
				click(tabs.getTabWidget().getChildTabViewAt(i));
				return ((ActivityGroup) tabBar).getLocalActivityManager().getCurrentActivity();
			}
		}
		throw new AssertionError("no section " + title);
	}

	/** The device's OpenGL ES major version, as the package manager reports it. */
	private void openGlEs(int major) {
		FeatureInfo openGl = new FeatureInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits and the minor in its lower
		// 16: 3 << 16 is 196608, which reads as 3.0.
		openGl.reqGlEsVersion = major << 16;
		// Clearing first leaves exactly one OpenGL feature, so a version set earlier does not
		// remain beside the new one.
		shadowOf(host.app.getPackageManager()).clearSystemAvailableFeatures();
		shadowOf(host.app.getPackageManager()).addSystemAvailableFeature(openGl);
	}

	/** The user flings the list to its end. */
	private void scroll(ListView list) {
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// Every first visible position from 0 up to the count is reported with five rows visible,
		// then the idle state; the count is read on each step, so rows that arrive during the loop
		// lengthen it.
		for (int first = 0; first < list.getCount(); first++)
			listener.onScroll(list, first, 5, list.getCount());
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		host.settle();
	}

	/** The rows a list shows (without its header and footer). */
	private static int rows(ListView list) {
		// The cast requires the adapter to be wrapped for a header or footer, and the wrapped
		// adapter's count leaves those rows out.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Opens the list's category popup and picks a category. */
	private void pickCategory(ZenteTixListActivity list, String category) {
		click(list.spinner);
		ListView categories = (ListView) shadowOf(host.app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < categories.getAdapter().getCount(); i++) {
			// The item must equal the category exactly, and every matching item is clicked.
			if (category.equals(categories.getAdapter().getItem(i)))
				categories.performItemClick(null, i, i);
		}
		host.settle();
	}
}
