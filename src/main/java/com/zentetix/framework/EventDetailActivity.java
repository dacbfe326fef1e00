/*
 * Shows the detail screen for one event. It fetches the event record by its unique id, from the
 * REST service when online or from the local events table when offline, and stores it in
 * detailMap. onCreate starts EventsDetailRestAsyncTask, which fills detailMap in the background
 * and then posts onCreateContentView to the UI thread. That method builds the whole page from
 * detailMap and IPConstants.app_settings: box styling, map,
 * share/calendar/favorites/contact/route/form buttons, label rows, location header, gallery,
 * header image, photo picker and comments. Tapping the location header runs
 * LocationDetailRestAsyncTask, which opens LocationDetailActivity once the location is found,
 * while form buttons go through switchActivity to either login or FormViewActivity; onDestroy
 * cancels the tasks and clears the static instance reference.
 */
package com.zentetix.framework;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class EventDetailActivity.
 */
@SuppressLint("InflateParams")
public class EventDetailActivity extends PayPalPaymentActivity {
    /**
     * Kept so onDestroy can cancel the event fetch if the screen is closed while the request is
     * still running.
     */
    private EventsDetailRestAsyncTask eventsDetailTask;
    private UserCommentsView comments_view;
    /**
     * Address line under the map. The map listeners hide it while a marker info window is open and
     * show it again on a scroll touch or a map tap, so it must be assigned in onCreateContentView
     * before those listeners can fire.
     */
    private TextView tvAddressText;
    /**
     * Holds the most recently created instance while it lives, returned by getEventDetailActivity.
     */
    private static EventDetailActivity eventActivity;
    /**
     * True when a coordinate is missing or both read as zero in one of the forms "0", "0.0" or
     * "0.00". It decides whether the map box, the route button and the direction links are offered
     * at all.
     */
    private boolean isLatLngEmpty;
    private HackyViewPager mPager;
    /**
     * Photo picker widget looked up in onCreateContentView; onDestroy and onActivityResult forward
     * lifecycle calls to it.
     */
    private UserPhotoPicker photoPiker;
    /**
     * Event id taken from the launching intent; used for the detail request, the form and login
     * requests and the comments screen.
     */
    private String event_uniqueid = "";
    /**
     * Location id copied from detailMap only when the location header is made clickable;
     * linkOpenListener reads it to start the location request.
     */
    private String locationUniqueID = "";
    /**
     * Set when the location header is tapped and cleared in
     * LocationDetailRestAsyncTask.onPostExecute, so repeated taps start at most one location
     * request at a time.
     */
    private boolean btnIsClicked = false;
    private LocationDetailRestAsyncTask mLocationDetailTask;
    /**
     * Current header image download; cancelled before a new one starts and again in onDestroy.
     */
    private DownloadImagesTask downloadImageTask;
    /**
     * Starts empty and is built up in onCreateContentView: first the capitalized street address,
     * then the city. The result is shown under the map and inside the marker info window.
     */
    private String fullAddress = "";
    /**
     * Location name from detailMap, reused as the uppercased title of the marker info window.
     */
    private String locationName = "";
    /**
     * The event marker on the map; the scroll view touch listener closes its info window.
     */
    protected Marker mMarker;
    /**
     * Coordinates are kept as the strings received in detailMap; they are parsed to double only
     * for camera and marker, and inserted into the directions URLs unchanged.
     */
    private String mLat = "";
    private String mLng = "";

    /**
     * Reads the event id and, when one is present, hides the content and starts the fetch; the
     * page itself is built later, when the task posts onCreateContentView. With no id nothing is
     * requested and the page is never built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        detailView = setContentView(R.layout.event_detail_view_layout2, R.id.events_main_scroll_container);
        setScrollView();
        // Static reference read through getEventDetailActivity; onDestroy clears it only while it
        // still points to this instance.
        eventActivity = this;

        if (in.hasExtra("id"))
            event_uniqueid = in.getStringExtra("id");

        // "uniqueid" is read after "id", so when an intent carries both extras the value of
        // "uniqueid" wins.
        if (in.hasExtra("uniqueid"))
            event_uniqueid = in.getStringExtra("uniqueid");

        if (Utils.isNotEmpty(event_uniqueid)) {
            showPBar();
            // The content stays hidden until onCreateContentView finishes its main block and makes
            // the scroll view visible again.
            mScrollView.setVisibility(View.GONE);
            eventsDetailTask = new EventsDetailRestAsyncTask(event_uniqueid, true);
            String url = eventsDetailTask.setupRequest();
            // The request URL is saved in app preferences under "detail_view_url" before the
            // request is sent.
            mAppPreference.putString("detail_view_url", url);
            eventsDetailTask.run(url);
        }

    }

    /**
     * Builds and styles the page from detailMap and app settings. It runs on the UI thread after
     * EventsDetailRestAsyncTask has filled detailMap, so every detailMap lookup here depends on
     * that task having found the event. Most setup sits in one try that catches only
     * NumberFormatException and Resources.NotFoundException; when one of those is thrown the
     * remaining steps, including dismissPBar and showing the scroll view, are skipped, while the
     * photo picker and comments below still run.
     */
    @Override
    public void onCreateContentView() {

        String navTitle = detailMap.get("title"); // Nome Evento
        int navTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_menu_tint_color"));

        // Text title is shown only when app_navbar_uses_logo exists and equals "NO" ignoring case;
        // in every other case the nav bar is left as the superclass set it.
        if (IPConstants.app_settings.containsKey("app_navbar_uses_logo")) {
            if (IPConstants.app_settings.get("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
                // no logo: display textual title
                ableNavText(navTitle, navTitleColor);

            }
        }

        // Set before calling super.onCreateContentView so the pad view id is already in place when
        // the parent method runs.
        scrollViewBottomPadResId = R.id.buy_now_view_pad;

        super.onCreateContentView();

        // Defaults for the box styling, overwritten by the settings below. A color of 0 is a fully
        // transparent ARGB value, which is what a "clear" setting maps to throughout this method.
        int boxBasicsMargin = 10;
        int boxBorderStrokeWidth = 2;
        int boxDimensionalRoundCorners = 0;
        int boxFillColor = 0;
        int boxStrokeColor = 0;
        int boxStrokeAlpha = 0;
        int boxFillAlpha = 0;
        int labelColor = 0;
        int separatorColor = 0;
        int textColor = 0;

        int titleColor = 0;
        int subTitleColor = 0;
        try {
            // This tracker supplies the start point of the directions links built by the marker
            // info window and the route button.
            gps = new GPSTracker(getActivity());
            // Bg and background color
            if (IPConstants.app_settings.containsKey("app_custom_events_bg"))
                bgContainer.loadImage(IPConstants.app_settings.get("app_custom_events_bg"), true, null);

            // Border radius
            boxDimensionalRoundCorners = Integer.parseInt(IPConstants.app_settings.get("app_std_border_radius"));

            // FULL WIDTH
            if (IPConstants.app_settings.get("app_std_box_full_width").equalsIgnoreCase("yes")) {
                // should be: full width
                boxBasicsMargin = 0;
                // Full width mode: no side margin, no border and square corners, overriding the
                // border radius read just above.
                boxBorderStrokeWidth = 0;
                boxDimensionalRoundCorners = 0;
            }

            // Fill color (boxFillColor)
            if (IPConstants.app_settings.get("app_std_box_bg_color").equalsIgnoreCase("clear"))
                boxFillColor = 0;
            else
                boxFillColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));

            // Label color
            if (IPConstants.app_settings.get("app_std_label_color").equalsIgnoreCase("clear"))
                labelColor = 0;
            else
                labelColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));

            // Separator color
            if (IPConstants.app_settings.get("app_std_separator_border_color").equalsIgnoreCase("clear"))
                separatorColor = 0;
            else
                separatorColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_separator_border_color"));

            // The alpha setting is a fraction scaled to 0..255; for example "0.5" gives
            // Math.round(127.5) = 128 and "1" gives 255. The value is not clamped here.
            boxFillAlpha = Math.round(Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha")) * 255);

            // Colore Titolo
            if (IPConstants.app_settings.get("app_std_title_color").equalsIgnoreCase("clear"))
                titleColor = 0;
            else
                titleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
            // colore sottotitolo
            if (IPConstants.app_settings.get("app_std_subtitle_color").equalsIgnoreCase("clear"))
                subTitleColor = 0;
            else
                subTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));

            // colore text (address)
            if (IPConstants.app_settings.get("app_std_text_color").equalsIgnoreCase("clear"))
                textColor = 0;
            else
                textColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));

            // Colore bordo riquadro
            if (IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
                boxStrokeColor = 0;
            else
                boxStrokeColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
            // Border alpha is all or nothing: 0 when the border color is "clear", otherwise fully
            // opaque 255.
            if (IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
                boxStrokeAlpha = 0;
            else
                boxStrokeAlpha = 255;

            // Sync

            if (!haveNet) {

                // Offline only: the sync bar tells the user whether this record comes from a
                // stored copy with a known insert date.
                LinearLayout syncLayout = (LinearLayout) detailView.findViewById(R.id.sync);
                syncLayout.setVisibility(View.VISIBLE);
                syncLayout = CustomSyncLayoutView.setSyncBarLayoutBG(syncLayout, getActivity());
                TextView tvSync = (TextView) syncLayout.findViewById(R.id.tvSync);
                TextView tvSyncDate = (TextView) syncLayout.findViewById(R.id.tvSyncTime);
                tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
                tvSyncDate = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate, getActivity());

                String mInsertDate = detailMap.get("insertdate");
                // An empty insertdate means the stored copy has no sync time, so the bar shows the
                // incomplete message and a warning icon instead of a date.
                if (Utils.isEmpty(mInsertDate)) {
                    tvSync.setText(getString(R.string.last_synced_uncompleted));
                    tvSyncDate.setVisibility(View.GONE);
                    AwesomeTextView tvIcon = (AwesomeTextView) syncLayout.findViewById(R.id.tvAlertIcon);
                    tvIcon.setVisibility(View.VISIBLE);
                    tvIcon.setIconByKey("icon_warning_sign");

                } else {
                    tvSync.setText(getString(R.string.last_synced_completed));
                    tvSyncDate.setText(mInsertDate);
                }
            }

            mLat = detailMap.get("lat");
            mLng = detailMap.get("lng");
            // && binds tighter than ||, so this reads: either value empty, or both "0", or both
            // "0.00", or both "0.0". Example: lat "0.0" with lng "0.0" counts as empty, but lat
            // "0" with lng "0.0" does not, and the map is then set up at 0,0.
            isLatLngEmpty = Utils.isEmpty(mLat) || Utils.isEmpty(mLng) || mLat.equals("0") && mLng.equals("0")
                    || mLat.equals("0.00") && mLng.equals("0.00") || mLat.equals("0.0") && mLng.equals("0.0");

            // single line separators
            ((LinearLayout) detailView.findViewById(R.id.separator_1)).setBackgroundColor(separatorColor);
            ((LinearLayout) detailView.findViewById(R.id.separator_2)).setBackgroundColor(separatorColor);
            // linear layout data
            LinearLayout detailContainer = (LinearLayout) detailView.findViewById(R.id.detail_container);

            // The detail box here and the map box below get the same rounded, filled and stroked
            // shape from the values computed above.
            GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(boxDimensionalRoundCorners, boxFillColor, boxStrokeColor, boxFillAlpha,
                    boxStrokeAlpha, boxBorderStrokeWidth, null);
            detailContainer.setBackgroundDrawable(lvBg);

            // Address with Topborder
            tvAddressText = (TextView) findViewById(R.id.address);

            // White background with this border color for the address line under the map.
            int topBorderColor = ColorParser.parseColor("e7e7e7");
            GradientDrawable gd = CustomGradientDrawable.getShapedDrawable(0f, Color.WHITE, topBorderColor, 1, null);
            tvAddressText.setBackgroundDrawable(gd);

            // container for map
            // Background for map View Container
            LinearLayout mapContainer = (LinearLayout) detailView.findViewById(R.id.map_container);
            // Side margins follow boxBasicsMargin, so in full width mode the map box reaches the
            // screen edges.
            LinearLayout.LayoutParams mapViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            mapViewLayout.setMargins(boxBasicsMargin, 0, boxBasicsMargin, 5);
            mapContainer.setLayoutParams(mapViewLayout);
            mapContainer.setPadding(0, 0, 0, 10);
            GradientDrawable mapBg = CustomGradientDrawable.getShapedDrawable(boxDimensionalRoundCorners, boxFillColor, boxStrokeColor, boxFillAlpha,
                    boxStrokeAlpha, boxBorderStrokeWidth, null);
            mapContainer.setBackgroundDrawable(mapBg);

            // The map is set up only when this returns 2; any other value removes the map box and
            // shows the OpenGL dialog instead.
            int openglEsVersion = Utils.getVersionFromPackageManager(mContext);

            if (openglEsVersion == 2) {

                if (!isLatLngEmpty) {
                    try {

                        NiceSupportMapFragment fm = ((NiceSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView));
                        View mapView = fm.getView();

                        // Play services are checked before the map is touched; any code other than
                        // SUCCESS hides the map view and shows the library's error dialog for that
                        // code.
                        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

                        if (status != ConnectionResult.SUCCESS) {
                            // Google Play Services are not available

                            try {

                                if (mapView != null) {
                                    mapView.setVisibility(View.GONE);
                                }
                                // Request code handed to the error dialog; its result comes back
                                // through onActivityResult.
                                int requestCode = 10;
                                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (haveNet) {
                            // The map is drawn only with a connection; offline the else branch
                            // hides the map view, while the styled container stays.
                            try {
                                // getMap can return null, in which case nothing below runs and the
                                // map view keeps the visibility it had.
                                googleMap = fm.getMap();

                                if (mapView != null && googleMap != null) {

                                    MapScroller mainScrollView = (MapScroller) findViewById(R.id.events_main_scroll_container);
                                    // The transparent image laid over the map receives the taps
                                    // and hands the stored coordinate strings to onMapClicked.
                                    ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);

                                    // Map Mapview Touch events to unused view
                                    transparentImageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            onMapClicked(mLat, mLng);
                                        }
                                    });

                                    // Transparent image view over google map captures scroll events
                                    // When user is navigating the list, scroller is re-enabled
                                    mainScrollView.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {

                                            tvAddressText.setVisibility(View.VISIBLE);
                                            // Hide the infoBox
                                            if (mMarker != null) {
                                                mMarker.hideInfoWindow();
                                            }
                                            // Returning false leaves the touch unconsumed, so the
                                            // scroll view still scrolls; the listener only
                                            // restores the address line and closes the info
                                            // window.
                                            return false;

                                        }
                                    });

                                    adjustBanner(mainScrolId);

                                    // The map view is hidden while camera, marker and listeners
                                    // are set up and shown again at the end of this block, after
                                    // every step has succeeded.
                                    mapView.setVisibility(View.GONE);

                                    googleMap.getUiSettings().setZoomControlsEnabled(false);

                                    String[] coordinates = new String[] { mLat, mLng };
                                    // Non-numeric coordinates throw NumberFormatException here;
                                    // the catch below then leaves the map view hidden.
                                    double lat = Double.parseDouble(coordinates[0]);
                                    double lng = Double.parseDouble(coordinates[1]);
                                    LatLng latLng = new LatLng(lat, lng);

                                    // The camera is centered on the event first, then animated to
                                    // zoom level 15 once marker and circle are in place.
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                                    // Marker icon is the bundled marker drawable scaled by 0.7.
                                    Bitmap bitmap = ((BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.marker, 0.7f, getActivity()))
                                            .getBitmap();
                                    mMarker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

                                    // A circle of radius 25 meters with a light gray outline
                                    // around the event position.
                                    CircleOptions circleOptions = new CircleOptions().center(latLng).radius(25d);
                                    googleMap.addCircle(circleOptions.strokeColor(Color.LTGRAY));
                                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

                                    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                        @Override
                                        public View getInfoWindow(Marker marker) {

                                            // Returning null here keeps the Maps library's default
                                            // window frame and makes it call getInfoContents for
                                            // the inner view.
                                            return null;
                                        }

                                        @Override
                                        public View getInfoContents(Marker marker) {
                                            // inflateMarkerView hands back its rootView argument,
                                            // here null, when fullAddress is empty, and the
                                            // library then uses its default contents. The address
                                            // line is hidden while the window is open because the
                                            // window shows the same address.
                                            Object[] obj = inflateMarkerView(null, marker);
                                            tvAddressText.setVisibility(View.GONE);
                                            return (View) obj[0];

                                        }
                                    });

                                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                                        @Override
                                        public void onMapClick(LatLng clickedLatLng) {

                                            // A tap on the map undoes the hiding done in
                                            // getInfoContents.
                                            if (tvAddressText != null && tvAddressText.getVisibility() == View.GONE)
                                                tvAddressText.setVisibility(View.VISIBLE);
                                        }
                                    });

                                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                                        @Override
                                        public void onInfoWindowClick(Marker marker) {

                                            try {
                                                if (Utils.isNotEmpty(mLat) && Utils.isNotEmpty(mLng)) {

                                                    // Maps URL with saddr set to the device's current
                                                    // GPS position and daddr to the event; for example a
                                                    // position of 45.1,9.2 and an event at 45.4,9.1 give
                                                    // saddr=45.1,9.2&daddr=45.4,9.1.
                                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="
                                                            + String.valueOf(gps.getLatitude()) + "," + String.valueOf(gps.getLongitude()) + "&daddr=" + mLat
                                                            + "," + mLng));

                                                    startActivity(intent);
                                                }
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                    // Reached only after camera, marker, circle and all listeners
                                    // have been set.
                                    mapView.setVisibility(View.VISIBLE);

                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (mapView != null) {

                                mapView.setVisibility(View.GONE);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Without usable coordinates the whole map box is removed from the layout.
                    mapContainer.setVisibility(View.GONE);
                }

            } else {
                mapContainer.setVisibility(View.GONE);
                showOpenGLDialog(mContext);

            }

            // fullAddress begins with the capitalized address; the city is appended later in the
            // location section.
            String locationAdress = Utils.capitalizeFirstLetters(detailMap.get("address"));
            if (fullAddress != null && Utils.isNotEmpty(locationAdress)) {
                fullAddress = fullAddress.concat(locationAdress);
            }

            // Start share and calendar event
            final String mId = detailMap.get("uniqueid");
            final String mUrl = detailMap.get("url"); // Url evento (per condivisione)
            final String mTitle = detailMap.get("title"); // Nome Evento
            // Calendar location text formed as location name, " - ", address; string concatenation
            // turns a null location name into the text "null".
            final String mLocation = detailMap.get("location_name") + " - " + locationAdress;
            final String mDescription = detailMap.get("subtitle");
            final String mImage = detailMap.get("image");

            final String mTelAddress = detailMap.get("phone");
            final String mEmail = detailMap.get("email");
            final String mEmailSubject = detailMap.get("title");
            final String mDateStart = detailMap.get("date");
            final String mDateStop = detailMap.get("date_stop");
            final String mHourStart = detailMap.get("hour");
            final String mHourStop = detailMap.get("hour_stop");

            LinearLayout shareContainer = (LinearLayout) detailView.findViewById(R.id.share_button);
            // Each action button is a ClickableLayout given an icon from app settings and a label,
            // then added to its container.
            ClickableLayout shareBtn = new ClickableLayout(getActivity(), "share");
            shareBtn.setTexts(IPConstants.app_settings.get("icon_share"), R.string.std_link_share);

            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ShareActivity receives the event id, its web url, title, subtitle as
                        // description, image and adMap.
                        Intent intent = new Intent(EventDetailActivity.this, ShareActivity.class);
                        intent.putExtra("Id", mId);
                        intent.putExtra("Url", mUrl); // è il link web con cui condivido
                        intent.putExtra("Title", mTitle);
                        intent.putExtra("Description", mDescription);
                        intent.putExtra("Image", mImage);
                        intent.putExtra("adMap", adMap);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            });

            shareContainer.addView(shareBtn);

            ClickableLayout addCalendarBtn = new ClickableLayout(getActivity(), "calendar");
            addCalendarBtn.setTexts(IPConstants.app_settings.get("icon_add"), R.string.std_link_add_calendar);

            addCalendarBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Start and end are epoch milliseconds built by TimeDateUtils from the event's
                    // date and hour strings.
                    long startTime = TimeDateUtils.prepareDateToCalendar(mDateStart, mHourStart);

                    long endTime = TimeDateUtils.prepareDateToCalendar(mDateStop, mHourStop);

                    // When start equals end the entry gets a default length of 7,200,000 ms, that
                    // is two hours; a start of 18:00 then ends at 20:00.
                    if (startTime == endTime) {
                        // default duration: two hours
                        endTime = startTime + 7200000L;
                    }

                    // eventExists matches on title and start day, so adding the same event twice
                    // on the same day shows a toast instead of a duplicate entry.
                    if (!eventExists(startTime, endTime, mTitle)) {

                        // These values are used only for the direct provider insert below; the
                        // intent path carries the same data as extras.
                        ContentValues event = new ContentValues();
                        // A direct insert always targets calendar id 1.
                        event.put(CalendarContract.Events.CALENDAR_ID, 1);
                        event.put(CalendarContract.Events.TITLE, mTitle);
                        event.put(CalendarContract.Events.DESCRIPTION, mTitle);
                        event.put(CalendarContract.Events.EVENT_LOCATION, mLocation);
                        event.put(CalendarContract.Events.DTSTART, startTime);

                        event.put(CalendarContract.Events.DTEND, endTime);
                        event.put(CalendarContract.Events.ALL_DAY, 0);
                        event.put(CalendarContract.Events.HAS_ALARM, 1);

                        Uri eventsUri = CalendarContract.Events.CONTENT_URI;
                        Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event")
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
                                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false).putExtra(CalendarContract.Events.TITLE, mTitle)
                                .putExtra(CalendarContract.Events.DESCRIPTION, mTitle).putExtra(CalendarContract.Events.EVENT_LOCATION, mLocation)
                                .putExtra(CalendarContract.Events.ALL_DAY, 0).putExtra(CalendarContract.Events.HAS_ALARM, 1);

                        PackageManager packageManager = getPackageManager();
                        // Lists the activities that can handle the insert intent; an empty list
                        // means no calendar app is installed.
                        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

                        try {

                            // no calendar app: insert the event directly
                            if (list.size() == 0) {
                                // Without a calendar app the event is written straight into the
                                // calendar provider and a toast confirms it; otherwise the
                                // calendar app opens prefilled and the user saves it there. Any
                                // exception during the direct insert shows the error toast.
                                getContentResolver().insert(eventsUri, event);
                                addedToCalendarToast();
                            } else
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }

                        } catch (Exception e) {
                            errorToAddCalendarToast();
                        }
                    } else {
                        existsInCalendarToast();
                    }

                }
            });

            shareContainer.addView(addCalendarBtn);

            LinearLayout favoritesContainer = (LinearLayout) detailView.findViewById(R.id.add_favorites_button);

            // Opened from favorites with from_favorite "yes", the favorites box is hidden; with
            // any other value of that extra it stays visible but no button is added to it.
            if (getIntent().hasExtra("from_favorite")) {
                String fromFavorite = getIntent().getStringExtra("from_favorite");
                if (fromFavorite.equalsIgnoreCase("yes"))
                    favoritesContainer.setVisibility(View.GONE);
            } else {
                ClickableLayout favBtn = new ClickableLayout(getActivity(), "favorites");
                favBtn.setTexts(IPConstants.app_settings.get("icon_star"), R.string.std_link_add_favorites);

                favBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // addFavorites returning false is reported as "already in favorites".
                        boolean favStatus = mDatabaseHelper.addFavorites(mId, "events");

                        if (favStatus)
                            addedToFavToast();
                        else
                            existedInFavToast();
                    }
                });

                favoritesContainer.addView(favBtn);
            }

            // Create Contact Block
            LinearLayout contactsContainer = (LinearLayout) detailView.findViewById(R.id.contacts_button);

            // Stays true only when phone, email and website are all empty, and then the contacts
            // box is hidden.
            boolean hideContactLayout = true;
            // appel telephon address
            if (!Utils.isEmpty(mTelAddress)) {
                hideContactLayout = false; // se va in call
                phoneBtn = new ClickableLayout(getActivity(), "call");
                phoneBtn.setTexts(IPConstants.app_settings.get("icon_phone_call_square"), mTelAddress);
                phoneBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            // ACTION_CALL places the call directly instead of opening the dialer
                            // with the number.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mTelAddress));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });

                contactsContainer.addView(phoneBtn);
            }

            // send mail
            if (!Utils.isEmpty(mEmail)) {
                hideContactLayout = false;
                emailBtn = new ClickableLayout(getActivity(), "email");
                emailBtn.setTexts(IPConstants.app_settings.get("icon_envelope"), R.string.std_link_sendmail);

                emailBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            // The address goes in as a one-element array and the event title as
                            // subject; the chooser lets the user pick a mail app.
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mEmail });
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mEmailSubject);
                            startActivity(Intent.createChooser(emailIntent, getApplicationContext().getResources().getString(R.string.std_link_sendmail)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                contactsContainer.addView(emailBtn);
            }

            // website
            if (Utils.isNotEmpty(mUrl)) {
                hideContactLayout = false;
                webBtn = new ClickableLayout(getActivity(), "web");
                webBtn.setTexts(IPConstants.app_settings.get("icon_globe"), R.string.std_link_website);

                webBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // The stored url is passed through Utils.urlBuilder before it is
                            // opened; any failure is only logged.
                            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(Utils.urlBuilder(mUrl)));
                            startActivity(viewIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                contactsContainer.addView(webBtn);
            }

            if (hideContactLayout) {
                contactsContainer.setVisibility(View.GONE);
            }

            // Route button only when coordinates exist; it opens the same saddr/daddr maps URL as
            // the marker info window.
            if (!isLatLngEmpty) {
                // Route info
                ClickableLayout routeButton = new ClickableLayout(getActivity(), "directions");
                routeButton.setTexts(IPConstants.app_settings.get("icon_marker_location"), R.string.std_link_route);

                routeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {

                            if (!isLatLngEmpty) {

                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("http://maps.google.com/maps?saddr=" + String.valueOf(gps.getLatitude()) + ","
                                                + String.valueOf(gps.getLongitude()) + "&daddr=" + mLat + "," + mLng));

                                startActivity(intent);
                            }
                        } catch (ActivityNotFoundException e) {
                            Logger.logD(EventDetailActivity.class.getSimpleName(), e);
                        } catch (Exception e) {
                            Logger.logD(EventDetailActivity.class.getSimpleName(), e);
                        }
                    }
                });

                LinearLayout routeContainer = (LinearLayout) findViewById(R.id.route_button);
                routeContainer.addView(routeButton);

            }

            // add form button for booking/basics

            LinearLayout formContainer = (LinearLayout) detailView.findViewById(R.id.form_page_button);
            LinearLayout.LayoutParams formLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            formLayoutParams.setMargins(boxBasicsMargin, 0, boxBasicsMargin, 5);

            // One button per entry in mForms, labelled with its trimmed button_name or the
            // book_now string when that is empty; each tap passes that form's own map to
            // switchActivity.
            for (final ConcurrentHashMap<String, String> formMap : mForms) {
                String s = Utils.isEmpty(formMap.get("button_name")) ? getApplicationContext().getResources().getString(R.string.book_now)
                        : formMap.get("button_name").trim();
                ClickableLayout formBtn = new ClickableLayout(getActivity(), "web");
                formBtn.setTexts(IPConstants.app_settings.get("icon_list_ul"), s);

                formBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchActivity(formMap);
                    }
                });
                formContainer.addView(formBtn);
            }

            // title
            TextView tvTitle = (TextView) detailView.findViewById(R.id.name);

            // Title color set here is replaced by the overlay font color when the title overlay is
            // enabled.
            tvTitle.setTextColor(titleColor);

            // title overlay
            if (IPConstants.app_settings.containsKey("app_detail_title_overlay"))
                if (IPConstants.app_settings.get("app_detail_title_overlay").equalsIgnoreCase("yes")) {
                    int overOutlineColor = 0;
                    int overFillColor = 0;
                    if (IPConstants.app_settings.get("app_detail_title_overlay_color").equalsIgnoreCase("clear"))
                        overOutlineColor = 0;
                    else
                        overOutlineColor = ColorParser.parseColor(IPConstants.app_settings.get("app_detail_title_overlay_color"));
                    if (IPConstants.app_settings.get("app_detail_title_overlay_font_color").equalsIgnoreCase("clear"))
                        overFillColor = 0;
                    else
                        overFillColor = ColorParser.parseColor(IPConstants.app_settings.get("app_detail_title_overlay_font_color"));

                    // Overlay mode paints a colored background behind the title and switches to
                    // its own font color.
                    tvTitle.setBackgroundColor(overOutlineColor);
                    tvTitle.setTextColor(overFillColor);
                }

            // subtitle
            TextView tvSubTitle = (TextView) detailView.findViewById(R.id.subtitle);

            tvSubTitle.setTextColor(subTitleColor);

            // app_detail_top_bottom_line_color_dynamic_container
            int topBottpmSeparatorColor = 0;
            // Runs after separatorColor was applied to the same two separators, so these colors
            // are the ones that remain.
            if (IPConstants.app_settings.get("app_detail_top_bottom_line_color_dynamic_container").equalsIgnoreCase("clear"))
                topBottpmSeparatorColor = 0;
            else
                topBottpmSeparatorColor = ColorParser.parseColor(IPConstants.app_settings.get("app_detail_top_bottom_line_color_dynamic_container"));

            detailView.findViewById(R.id.separator_1).setBackgroundColor(topBottpmSeparatorColor);
            detailView.findViewById(R.id.separator_2).setBackgroundColor(topBottpmSeparatorColor);

            // Label Data section

            try {
                // Label rows come from the detail_settings array in the stored offline JSON;
                // nothing is drawn when that string is empty.
                String offlineJson = getFromSharedPref();
                if (Utils.isNotEmpty(offlineJson)) {

                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailSettings = parseOfflineJSON(offlineJson);
                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> filteredDetailSettings = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

                    final int totalLabels = detailSettings.size();

                    if (totalLabels > 0) {

                        // Keeps only settings that have field and active, with active "1" and a
                        // detailMap value for that field that is neither empty nor "0".
                        for (int i = 0; i < totalLabels; i++) {

                            ConcurrentHashMap<String, String> settingsMap = detailSettings.get(i);
                            if (settingsMap.containsKey("field") && settingsMap.containsKey("active")) {

                                String filed = settingsMap.get("field");
                                String activeit = settingsMap.get("active");
                                if (Utils.isNotEmpty(filed) && Utils.isNotEmpty(activeit)) {
                                    if (activeit.equalsIgnoreCase("1") && (detailMap.containsKey(filed))) {
                                        String fieldRelatedData = detailMap.get(filed);
                                        if (Utils.isNotEmpty(fieldRelatedData) && !fieldRelatedData.equals("0"))
                                            filteredDetailSettings.add(settingsMap);
                                    }
                                }
                            }

                        }

                        LinearLayout labelsLayout = (LinearLayout) detailView.findViewById(R.id.lables_layout);
                        // Each row holds two labels, so the row count is f / 2 rounded up.
                        // Example: f = 5 gives length 3 with oddLables true, and the third row
                        // shows only its left column.
                        int f = filteredDetailSettings.size();
                        boolean oddLables = false;
                        int length = f / 2;
                        if (f % 2 == 1) {
                            oddLables = true; // Toggle the length flag
                            length++;
                        }
                        for (int i = 0; i < length; i++) {
                            // Row i shows entry 2i on the left and entry 2i+1 on the right.
                            int mapLoc = i * 2;
                            LinearLayout labelRow = (LinearLayout) mLayoutInflater.inflate(R.layout.event_detail_labels_row, null);

                            GradientDrawable gdRow = new GradientDrawable();
                            // Row background color, corner radius and border width come from
                            // settings; each one is applied only when present and non-empty.
                            if (IPConstants.app_settings.containsKey("app_std_detail_dynamic_container_bg_color")) {
                                String color = IPConstants.app_settings.get("app_std_detail_dynamic_container_bg_color");

                                if (Utils.isNotEmpty(color)) {

                                    int rowBgColor = ColorParser.parseColor(color);
                                    gdRow.setColor(rowBgColor);

                                }
                            }

                            if (IPConstants.app_settings.containsKey("app_detail_border_radius_dynamic_container")) {
                                String radius = IPConstants.app_settings.get("app_detail_border_radius_dynamic_container");
                                if (Utils.isNotEmpty(radius)) {
                                    int cornerRadius = Integer.valueOf(radius);
                                    gdRow.setCornerRadius(cornerRadius);
                                }
                            }

                            int rowBorderColor = 0;
                            // "clear" or the parsed color; it is used only when a border width is
                            // set below.
                            if (IPConstants.app_settings.get("app_detail_border_color_dynamic_container").equalsIgnoreCase("clear"))
                                rowBorderColor = 0;
                            else
                                rowBorderColor = ColorParser.parseColor(IPConstants.app_settings.get("app_detail_border_color_dynamic_container"));

                            // Reads the border width setting and applies it as stroke width with
                            // the border color chosen above.
                            if (IPConstants.app_settings.containsKey("app_detail_border_width_dynamic_container")) {
                                String radius = IPConstants.app_settings.get("app_detail_border_width_dynamic_container");
                                if (Utils.isNotEmpty(radius)) {
                                    int cornerRadius = Integer.valueOf(radius);
                                    gdRow.setStroke(cornerRadius, rowBorderColor);
                                }
                            }

                            if (labelRow != null) {
                                labelRow.setBackgroundDrawable(gdRow);
                            }

                            View verticalSeparator = labelRow.findViewById(R.id.vBar_middle);

                            boolean isLastRightLabelExist = false;

                            // The last row drops its bottom bars; when the count is odd it also
                            // hides the right column and middle separator, and the right label is
                            // skipped.
                            if (i == length - 1) {
                                if (oddLables) {

                                    // when no second label
                                    isLastRightLabelExist = true;

                                    if (verticalSeparator != null) {
                                        verticalSeparator.setVisibility(View.GONE);
                                    }
                                    labelRow.findViewById(R.id.column_two).setVisibility(View.GONE);

                                }

                                labelRow.findViewById(R.id.hBar_bottomLeft).setVisibility(View.GONE);
                                labelRow.findViewById(R.id.hBar_bottomRight).setVisibility(View.GONE);
                            }

                            TextView tvIconOne = (TextView) labelRow.findViewById(R.id.text_icon_one);
                            TextView tvLabelOne = (TextView) labelRow.findViewById(R.id.tv_label_one);
                            TextView tvLabelTwo = null;

                            ConcurrentHashMap<String, String> mapEven = filteredDetailSettings.get(mapLoc);

                            // Every entry is looked at, and the label text is set from the entry
                            // whose key is "field".
                            Iterator<Map.Entry<String, String>> iterator = mapEven.entrySet().iterator();

                            // Date fields are formatted by TimeDateUtils.formatDate; category and
                            // city are lowercased then capitalized word by word, so "NEW YORK"
                            // becomes "New York"; other values are shown as stored. For dates the
                            // else branch then sets the same formatted text again.
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> entry = iterator.next();
                                if (entry.getKey().equalsIgnoreCase("field")) {
                                    // Trimmed before lookup, so a field written as " date" still
                                    // finds the "date" key.
                                    String entyValue = entry.getValue().trim();
                                    if (detailMap.containsKey(entyValue)) {
                                        String stringLabelOne = detailMap.get(entyValue);
                                        if (Utils.isNotEmpty(stringLabelOne)) {

                                            if (entyValue.equalsIgnoreCase("date") || entyValue.equalsIgnoreCase("date_stop")) {
                                                stringLabelOne = TimeDateUtils.formatDate(stringLabelOne);
                                                tvLabelOne.setText(stringLabelOne);
                                            }

                                            if (entyValue.equalsIgnoreCase("category") || entyValue.equalsIgnoreCase("city")) {
                                                tvLabelOne.setText(WordUtils.capitalize(stringLabelOne.toLowerCase()));
                                            } else {
                                                tvLabelOne.setText(stringLabelOne);
                                            }

                                            tvLabelOne.setTextColor(labelColor);
                                        }
                                    }
                                }
                            }

                            // Icon glyph from Utils.getIconChar on icon_char, rendered as HTML in
                            // webFont.
                            tvIconOne.setText(Html.fromHtml(Utils.getIconChar(mapEven.get("icon_char"))));
                            tvIconOne.setTypeface(webFont);

                            // A non-empty style map recolors the icon and its background shape,
                            // which must be a GradientDrawable; the last two setStroke arguments
                            // are dash width and gap, 0 giving a solid border.
                            HashMap<String, String> styleMapOne = StyleJSONParser.getStyleMap(mapEven.get("icon_style_key"));
                            if (styleMapOne.size() > 0) {
                                tvIconOne.setTextSize(20.0f);
                                GradientDrawable bgShapeOne = (GradientDrawable) tvIconOne.getBackground();
                                tvIconOne.setTextColor(ColorParser.parseColor(styleMapOne.get("icon_color")));
                                bgShapeOne.setColor(ColorParser.parseColor(styleMapOne.get("bg_color")));
                                bgShapeOne.setStroke(Integer.valueOf(styleMapOne.get("border_width")), ColorParser.parseColor(styleMapOne.get("border_color")),
                                        0, 0);
                            }

                            // The right column is filled only when this row has a second entry.
                            if (!isLastRightLabelExist) {

                                TextView tvIconTwo = (TextView) labelRow.findViewById(R.id.text_icon_two);
                                tvLabelTwo = (TextView) labelRow.findViewById(R.id.tv_label_two);
                                ConcurrentHashMap<String, String> mapOdd = filteredDetailSettings.get(mapLoc + 1);

                                Iterator<Map.Entry<String, String>> iterator1 = mapOdd.entrySet().iterator();
                                while (iterator1.hasNext()) {
                                    Map.Entry<String, String> entry = iterator1.next();
                                    if (entry.getKey().equalsIgnoreCase("field")) {
                                        String entyValue = entry.getValue();
                                        if (detailMap.containsKey(entyValue)) {

                                            String stringLabelTwo = detailMap.get(entyValue);
                                            // An empty value hides the right label.
                                            if (Utils.isNotEmpty(stringLabelTwo)) {
                                                if (entyValue.equalsIgnoreCase("date") || entyValue.equalsIgnoreCase("date_stop")) {
                                                    stringLabelTwo = TimeDateUtils.formatDate(stringLabelTwo);
                                                    tvLabelTwo.setText(stringLabelTwo);
                                                }

                                                if (entyValue.equalsIgnoreCase("category") || entyValue.equalsIgnoreCase("city")) {
                                                    tvLabelTwo.setText(WordUtils.capitalize(stringLabelTwo.toLowerCase()));
                                                } else {
                                                    tvLabelTwo.setText(stringLabelTwo);
                                                }

                                                tvLabelTwo.setTextColor(labelColor);
                                            } else
                                                tvLabelTwo.setVisibility(View.GONE);

                                        }
                                    }
                                }

                                tvIconTwo.setText(Html.fromHtml(Utils.getIconChar(mapOdd.get("icon_char"))));
                                tvIconTwo.setTypeface(webFont);

                                HashMap<String, String> styleMapTwo = StyleJSONParser.getStyleMap(mapOdd.get("icon_style_key"));
                                if (styleMapTwo.size() > 0) {
                                    GradientDrawable bgShapeTwo = (GradientDrawable) tvIconTwo.getBackground();
                                    tvIconTwo.setTextSize(20.0f);
                                    tvIconTwo.setTextColor(ColorParser.parseColor(styleMapTwo.get("icon_color")));
                                    bgShapeTwo.setColor(ColorParser.parseColor(styleMapTwo.get("bg_color")));
                                    bgShapeTwo.setStroke(Integer.valueOf(styleMapTwo.get("border_width")), ColorParser.parseColor(styleMapTwo.get("border_color")),
                                            0, 0);
                                }
                            }

                            // Font color and size
                            // - app_detail_label_color_dynamic_container
                            // - app_detail_label_size_dynamic_container
                            if (IPConstants.app_settings.containsKey("app_detail_label_color_dynamic_container")) {
                                // Label color and size override labelColor only when both settings
                                // exist and are non-empty, and only for labels still visible.
                                if (IPConstants.app_settings.containsKey("app_detail_label_size_dynamic_container")) {

                                    String color = IPConstants.app_settings.get("app_detail_label_color_dynamic_container");
                                    String size = IPConstants.app_settings.get("app_detail_label_size_dynamic_container");

                                    if (Utils.isNotEmpty(color) && Utils.isNotEmpty(size)) {

                                        int lableTextColor = ColorParser.parseColor(color);
                                        int lableTextSize = Integer.valueOf(size);

                                        if (tvLabelOne != null && tvLabelOne.getVisibility() == View.VISIBLE) {

                                            tvLabelOne.setTextColor(lableTextColor);
                                            tvLabelOne.setTextSize(lableTextSize);
                                        }

                                        if (tvLabelTwo != null && tvLabelTwo.getVisibility() == View.VISIBLE) {
                                            tvLabelTwo.setTextColor(lableTextColor);
                                            tvLabelTwo.setTextSize(lableTextSize);
                                        }
                                    }
                                }
                            }

                            // Separator color
                            // - app_std_detail_dynamic_container_separator_color
                            if (IPConstants.app_settings.containsKey("app_std_detail_dynamic_container_separator_color")) {
                                // Applied only while the separator is visible, so the one hidden
                                // in an odd last row is left alone.
                                String color = IPConstants.app_settings.get("app_std_detail_dynamic_container_separator_color");

                                if (verticalSeparator != null && verticalSeparator.getVisibility() == View.VISIBLE) {
                                    verticalSeparator.setBackgroundColor(ColorParser.parseColor(color));
                                }
                            }

                            // Inserted at index i so rows keep their order at the top of
                            // labelsLayout.
                            labelsLayout.addView(labelRow, i);

                            int row_margin = 0;// in case of full width

                            // Rows get a margin of 5 on each side unless full width is on; "NO" is
                            // compared ignoring case. The margins are set after addView, which has
                            // given the row its LayoutParams.
                            if (IPConstants.app_settings.get("app_std_box_full_width").equalsIgnoreCase("NO")) {
                                row_margin = 5;
                            }

                            LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) labelRow.getLayoutParams();

                            rowParams.setMargins(row_margin, 0, row_margin, 0);
                        }
                    }
                }

                // Location Info
                View topView = findViewById(R.id.topView);

                // Location header: name, city and city icon share the link color and open the
                // location screen when tapped.
                ClickableTextView tvLocationName = (ClickableTextView) detailView.findViewById(R.id.location_name);
                ClickableTextView tvCityName = (ClickableTextView) detailView.findViewById(R.id.city_name);
                AwesomeTextView ivCity = (AwesomeTextView) detailView.findViewById(R.id.city_icon);

                ImageView ivDisclosure = (ImageView) detailView.findViewById(R.id.disclosure_icon);
                BitmapDrawable disClosureIcon = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_arrow_svc_ico"), getActivity());
                ivDisclosure.setImageDrawable(disClosureIcon);
                ivCity.setIcon(IPConstants.app_settings.get("icon_marker_location"));
                ivCity.setIconSize(13);

                int color = getLinkTextColor();
                tvLocationName.setTextColor(color);
                tvCityName.setTextColor(color);
                ivCity.setIconColor(color);

                // The header is clickable only when location_id and uniqueID are both non-empty; a
                // present location_id with either one empty hides the header. With no location_id
                // key at all it stays visible without a click handler.
                boolean isLocationidEmpty = false;
                if (detailMap.containsKey("location_id")) {
                    String locationid = detailMap.get("location_id");
                    if (Utils.isNotEmpty(locationid)) {
                        if (StringUtils.isNotEmpty(uniqueID)) {
                            locationUniqueID = locationid;
                            topView.setOnClickListener(linkOpenListener); // Click on uptop Location name
                        } else {
                            isLocationidEmpty = true;
                        }
                    } else {
                        isLocationidEmpty = true;
                    }
                }

                locationName = detailMap.get("location_name");
                String cityName = detailMap.get("city");
                // Counts the missing parts; v reaches 2 only when both name and city are empty,
                // and then the default location text is shown.
                int v = 0;

                if (Utils.isNotEmpty(locationName)) {
                    tvLocationName.setText(locationName.toUpperCase(Locale.getDefault()));
                } else {
                    v++;
                    tvLocationName.setVisibility(View.GONE);
                }

                if (Utils.isNotEmpty(cityName)) {
                    tvCityName.setText(Utils.capitalizeFirstLetters(cityName));

                    // With an address the city is appended after a comma, otherwise the city alone
                    // is uppercased. Example: "Main St 5" and "Paris" give "Main St 5, Paris"; no
                    // address gives "PARIS".
                    if (Utils.isNotEmpty(fullAddress)) {
                        fullAddress = fullAddress.concat(", " + cityName);
                    } else {
                        fullAddress = fullAddress.concat(cityName.toUpperCase());
                    }

                } else {
                    v++;
                    ivCity.setVisibility(View.GONE);
                    tvCityName.setVisibility(View.GONE);
                }

                if (v == 2) {
                    tvLocationName.setVisibility(View.VISIBLE);
                    tvLocationName.setText(getApplicationContext().getResources().getString(R.string.default_text_link_location));
                }

                if (isLocationidEmpty) {
                    topView.setVisibility(View.GONE);
                } else {

                    if (topView != null) {
                        // Linkable look with a separate pressed state, built by
                        // setBackgroundDrawables.
                        setBackgroundDrawables(topView);
                    }

                    if (IPConstants.app_settings.containsKey("app_std_box_link_font_android")) {
                        String fontName = IPConstants.app_settings.get("app_std_box_link_font_android");
                        Typeface font = FontManager.getInstance(mContext).getFont(fontName);
                        if (font != null) {
                            tvLocationName.setTypeface(font);
                            tvCityName.setTypeface(font);
                        }
                    }

                    if (IPConstants.app_settings.containsKey("app_std_box_link_font_size")) {
                        // The size setting applies to the location name only, not the city.
                        tvLocationName.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_box_link_font_size")));
                    }
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Address
            tvAddressText.setTextColor(textColor);
            tvAddressText.setText(fullAddress);
            MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);
            // A null text becomes an empty page; the HTML is loaded as UTF-8.
            String html = detailMap.get("text") == null ? "" : detailMap.get("text");
            mText.loadData(html, "text/html", "UTF-8");

            tvTitle.setText(detailMap.get("title"));
            tvSubTitle.setText(Utils.capitalizeFirstLetters(detailMap.get("subtitle")));

            // Make title text upper case
            if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")) {
                String isTitleOnUpperCase = IPConstants.app_settings.get("app_std_title_table_uppercase");
                // Uppercase only when the setting is "yes"; it replaces the title set just above.
                if (isTitleOnUpperCase.equalsIgnoreCase("yes"))
                    tvTitle.setText(detailMap.get("title").toUpperCase());
            }
            if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
                String fontName = IPConstants.app_settings.get("app_std_title_box_font_android");
                Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
                tvTitle.setTypeface(tvTitleTypeface);
                // The title font is also applied to the address line.
                tvAddressText.setTypeface(tvTitleTypeface);
            }

            if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
                tvTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_box_size")));
            }

            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
                String fontName = IPConstants.app_settings.get("app_std_subtitle_box_font_android");
                Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
                tvSubTitle.setTypeface(tvSubtitleTypeface);
            }

            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
                tvSubTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_box_size")));
            }

            if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
            }

            if (IPConstants.app_settings.containsKey("app_std_text_box_size")) {
                tvAddressText.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_text_box_size")));
            }

            // empty subtitle should not take space
            if (detailMap.get("subtitle").length() == 0)
                tvSubTitle.setVisibility(View.GONE);

            String image = detailMap.get("image");

            boolean isEmbededGalleryExisted = false;

            // The gallery is on whenever the setting is "yes", with or without a header image; any
            // other non-empty value turns it off.
            if (IPConstants.app_settings.containsKey("event_embeded_video_gallery")) {

                String str = IPConstants.app_settings.get("event_embeded_video_gallery");
                if (Utils.isNotEmpty(str)) {
                    if (str.equalsIgnoreCase("yes") && Utils.isEmpty(image)) {
                        isEmbededGalleryExisted = true;
                    } else if (str.equalsIgnoreCase("yes") && Utils.isNotEmpty(image)) {
                        isEmbededGalleryExisted = true;
                    } else {
                        isEmbededGalleryExisted = false;
                    }
                }
            }

            // embedded video gallery

            if (isEmbededGalleryExisted) {

                if (mVideoGallerys != null) {
                    if (mVideoGallerys.size() > 0) {

                        detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
                        detailView.findViewById(R.id.pic).setVisibility(View.VISIBLE);

                        mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
                        // The adapter is created on the first build only; later builds just notify
                        // the existing one.
                        if (mPager.getAdapter() == null) {

                            EmbededVideoGalleryPagerAdapter mAdapter = new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), mVideoGallerys);
                            mPager.setAdapter(mAdapter);

                        } else {

                            mPager.getAdapter().notifyDataSetChanged();

                        }

                    } else {
                        detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
                    }

                } else {
                    detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
                }

            }

            // The picture view is made visible here; the network and image checks below may hide
            // it again.
            detailView.findViewById(R.id.pic).setVisibility(View.VISIBLE);

            if (!isEmbededGalleryExisted) {
                detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
            }

            final LinearLayout pLayout = (LinearLayout) detailView.findViewById(R.id.id_progressBar);

            mPic = (ImageView) detailView.findViewById(R.id.pic);

            // Progress Image view

            if (haveNetConnection())
                pLayout.setVisibility(View.VISIBLE);
            else {

                // Offline, both the progress view and the picture are hidden; online, the progress
                // view shows and the check below hides the picture while it is visible.
                pLayout.setVisibility(View.GONE);
                mPic.setVisibility(View.GONE);
            }

            if (pLayout.getVisibility() == View.VISIBLE) {
                mPic.setVisibility(View.GONE);
            }

            widthDevice = getDeviceWidth();

            // Image URL is base_cdn, userid, "/", device width, "x0/", image name; a width of 720
            // and image "a.jpg" give base_cdn + userid + "/720x0/a.jpg". It is stored as the
            // picture's tag before the download task gets the view.
            if (image.length() > 0) {

                String imageUrl = IPConstants.app_settings.get("base_cdn") + IPConstants.app_settings.get("userid") + "/" + widthDevice + "x0/"
                        + image;
                mPic.setTag(imageUrl);
                // A running download is cancelled before the new one starts.
                if (downloadImageTask != null)
                    downloadImageTask.cancel(true);
                downloadImageTask = new DownloadImagesTask(widthDevice, getActivity(), pLayout);
                downloadImageTask.execute(mPic);

            } else {
                pLayout.setVisibility(View.GONE);
                mPic.setVisibility(View.GONE);

            }

            // Reached only when nothing above threw; it reveals the page hidden in onCreate.
            dismissPBar();
            mScrollView.setVisibility(View.VISIBLE);
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        } catch (Resources.NotFoundException e1) {
            e1.printStackTrace();
        }
        // user photo
        photoPiker = (UserPhotoPicker) findViewById(R.id.photoPicker);
        // Photo picker and comments are set up outside the main try, so they run even when styling
        // failed.
        try {
            photoPiker.setOnUserPhotoPickerListener(new UserPhotoPicker.OnUserPhotoPickerListener() {
                @Override
                public void onError(int status, String error) {
                    // Status 100 from the picker opens the login screen.
                    if (status == 100) {
                        Intent loginIntent = new Intent(EventDetailActivity.this, LoginViewActivity.class);
                        startActivity(loginIntent);
                    }
                }
            });
            // user id, app code, folder, click from, token
            photoPiker.setup(MainApplication.getResourceDescriptor().getUser_id(), uniqueID, "usergallery", "events", SessionProvider.sessionManager(mContext)
                    .get(UserData.KEY_TOKEN));
            // When photos exist, the picker shows the user picture of the last one.
            if(photo!=null && photo.length>0){
                String photo_user_image = photo[photo.length-1].getUserPicture();
                photoPiker.setUserImage(photo_user_image);
                photoPiker.setLabel("Scatta la foto");
                
            }
            

        } catch (Exception e1) {
            Logger.logD(EventDetailActivity.class.getSimpleName(), e1);
        }
        comments_view = (UserCommentsView) findViewById(R.id.comments);
        comments_view.setActivity(this);
        // Comments are keyed by uniqueID, which the detail task's constructor set, with section
        // "events" and instance "0".
        comments_view.setContent_id(uniqueID);
        comments_view.setSection_id("events");
        comments_view.setInstance("0");
        comments_view.setUser_id(MainApplication.getResourceDescriptor().getUser_id());
        comments_view.init();
        comments_view.setOnViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listeners open UserCommentsActivity for this event; only the comment
                // listener adds SHOW_KEYBOARD.
                Intent inte = new Intent(mContext, UserCommentsActivity.class);
                inte.putExtra(UserCommentsActivity.SECTION_ID, "events");
                inte.putExtra(UserCommentsActivity.CONTENT_ID, event_uniqueid);
                inte.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                startActivity(inte);

            }
        });
        comments_view.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inte = new Intent(mContext, UserCommentsActivity.class);
                inte.putExtra(UserCommentsActivity.SECTION_ID, "events");
                inte.putExtra(UserCommentsActivity.CONTENT_ID, event_uniqueid);
                inte.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                inte.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
                startActivity(inte);
            }
        });

        // comments was filled by getComments in the detail task before this method was posted.
        comments_view.setComments(comments);
    }

    /**
     * Scans every event row of the calendar provider and returns true at the first row whose title
     * equals mTitle and whose dtstart falls on the same date as startTime, both dates from
     * TimeDateUtils.getDate. The cursor is closed before returning.
     */
    private boolean eventExists(long startTime, long endTime, String mTitle) {
        Cursor cursorCal = getActivity().getContentResolver().query(Uri.parse("content://com.android.calendar/events"), new String[] { "calendar_id",
                "title", "description", "dtstart", "dtend", "eventLocation" }, null, null, null);
        boolean value = false;
        cursorCal.moveToFirst();
        // The array is used only for its length, which bounds the loop to the row count.
        String[] CNames = new String[cursorCal.getCount()];

        for (int i = 0; i < CNames.length; i++) {

            // Column 1 is title and column 3 is dtstart, per the projection above; dtstart is read
            // as a string and parsed to long.
            if (cursorCal.getString(1).equals(mTitle)
                    && TimeDateUtils.getDate(Long.parseLong(cursorCal.getString(3))).equals(TimeDateUtils.getDate(startTime))) {
                value = true;
                break;
            }
            cursorCal.moveToNext();
        }
        cursorCal.close();
        return value;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * This method used to get current activity instance
     *
     * @return: EventDetailActivity
     */
    public static EventDetailActivity getEventDetailActivity() {
        // Returns null once the instance it pointed to has been destroyed.
        return eventActivity;
    }

    /**
     * This method checks whether Target activity is Login or Form
     *
     * @param formMap
     * @return: void
     */
    private void switchActivity(ConcurrentHashMap<String, String> formMap) {
        // Chooses between login and form: the login screen opens only when the events controller
        // param has_internal_login is "yes" and there is no session; every other case goes
        // straight to the form.
        try {
            // The settings manager is created on demand so getInstance below has an instance to
            // return.
            if (SettingsManager.getInstance() == null) {
                SettingsManager.createInstance(mContext);
            }

            // if no internal login for a specific section
            // open form page
            // else open login page
            String has_internal_login = SettingsManager.getInstance().getControllerParam("EventsViewPagerActivity", "has_internal_login");

            if (Utils.isNotEmpty(has_internal_login)) {

                if (has_internal_login.equalsIgnoreCase("yes")) {

                    // check if has token
                    // if token, open form activity else open login activity
                    loginMap = SessionProvider.sessionManager(this);
                    // A session map with more than one entry counts as logged in.
                    if (loginMap.size() > 1) {

                        // open form activity
                        startFormActivity(formMap);

                    } else {

                        // start login activity
                        try {
                            String requestType = formMap.get("request_type");
                            String requestSection = formMap.get("request_section");

                            Intent intent = new Intent(getActivity(), LoginViewActivity.class);

                            // Id and isInternalLink are forwarded only when the launching intent
                            // carries both.
                            if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
                                intent.putExtra("Id", getIntent().getStringExtra("Id"));
                                intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
                            }

                            intent.putExtra("fromParent", "NO");
                            intent.putExtra("root_activity", "EventDetailActivity");
                            // Missing request_type and request_section default to "booking_basic"
                            // and "events", the same defaults startFormActivity uses.
                            intent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());
                            intent.putExtra("request_section", Utils.isEmpty(requestSection) ? "events" : requestSection.trim());
                            intent.putExtra("request_item_id", event_uniqueid);

                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {

                    // open form activity
                    startFormActivity(formMap);

                }

            } else {

                // open form activity
                startFormActivity(formMap);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * This method called from @switchActivity, creates an intent to start FormViewActivity
     *
     * @param formMap
     * @return: void
     */
    private void startFormActivity(ConcurrentHashMap<String, String> formMap) {
        // The form opens only when there is an event id, mForms is non-empty and formMap has at
        // least two entries; otherwise the tap does nothing.
        try {
            if (Utils.isNotEmpty(event_uniqueid)) {

                try {
                    Intent intent = new Intent(getActivity(), FormViewActivity.class);
                    if (mForms != null && mForms.size() > 0) {

                        if (formMap.size() >= 2) {

                            String requestType = formMap.get("request_type");
                            String requestSection = formMap.get("request_section");

                            intent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());
                            intent.putExtra("request_section", Utils.isEmpty(requestSection) ? "events" : requestSection.trim());
                            intent.putExtra("request_item_id", event_uniqueid);
                            startActivity(intent);
                        }
                    }

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getFromSharedPref() {
        // Stored settings JSON read from app preferences under "offline_eventview_settings_json".
        return AppPreference.getInstance(mContext).getString("offline_eventview_settings_json");
    }

    // OFFLINE
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseOfflineJSON(String json) {
        // Reads settings.detail_settings and turns each array object into a map from key to string
        // value, optString giving the string form of non-string values. Returns an empty list when
        // those keys are absent and null when parsing throws. Example:
        // {"settings":{"detail_settings":[{"field":"city","active":"1"}]}} gives one map with
        // field=city and active=1.
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> settingsDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

        ConcurrentHashMap<String, String> detailSettingsDataSet = null;

        try {
            JSONObject jObject = new JSONObject(json);

            @SuppressWarnings("rawtypes")
            Iterator keys = jObject.keys();

            while (keys.hasNext()) {
                String currentKey = (String) keys.next();

                if (currentKey.equalsIgnoreCase("settings")) {

                    JSONObject jSettingsObject = jObject.getJSONObject("settings");

                    @SuppressWarnings("rawtypes")
                    Iterator settingKeys = jSettingsObject.keys();

                    while (settingKeys.hasNext()) {
                        String currentSettingInnerKey = (String) settingKeys.next();

                        if (currentSettingInnerKey.equalsIgnoreCase("detail_settings")) {

                            JSONArray detailSettingArray = jSettingsObject.getJSONArray("detail_settings");

                            if (detailSettingArray != null && detailSettingArray.length() > 0) {

                                for (int i = 0; i < detailSettingArray.length(); i++) {
                                    JSONObject obj = detailSettingArray.getJSONObject(i);

                                    @SuppressWarnings("rawtypes")
                                    Iterator detailKeys = obj.keys();
                                    detailSettingsDataSet = new ConcurrentHashMap<String, String>();
                                    while (detailKeys.hasNext()) {
                                        String currentInnerKey = (String) detailKeys.next();

                                        // A fresh map per array element, so each label setting
                                        // keeps its own keys.
                                        detailSettingsDataSet.put(currentInnerKey, obj.optString(currentInnerKey));
                                    }

                                    settingsDataSet.add(detailSettingsDataSet);

                                }

                            }

                        }

                    }
                }

            }

            return settingsDataSet;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private Object[] inflateMarkerView(View rootView, final Marker marker) {

        // Default result is the given rootView and marker; the first slot is replaced by an
        // inflated view only when fullAddress is non-empty.
        Object[] obj = new Object[] { rootView, marker };
        try {

            if (Utils.isNotEmpty(fullAddress)) {
                View view = mLayoutInflater.inflate(R.layout.info_current_location, null);

                TextView ivMarker = (TextView) view.findViewById(R.id.ivAddress);
                ivMarker.setVisibility(View.VISIBLE);

                TextView tvAddressTitle = (TextView) view.findViewById(R.id.currentPlaceTitle);
                // Title is the uppercased location name styled by the table title settings; hidden
                // when the name is empty.
                if (Utils.isNotEmpty(locationName)) {
                    tvAddressTitle.setText(locationName.toUpperCase());

                    if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
                        tvAddressTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
                    }

                    if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
                        tvAddressTitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
                    }

                    // Set Font Family
                    if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
                        String fontName = IPConstants.app_settings.get("app_std_title_table_font_android");

                        Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
                        tvAddressTitle.setTypeface(tvTitleTypeface);
                    }
                } else {
                    tvAddressTitle.setVisibility(View.GONE);
                }

                TextView tvAddress = (TextView) view.findViewById(R.id.currentLocaionAddress);
                if (Utils.isNotEmpty(fullAddress)) {
                    tvAddress.setText(fullAddress);

                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
                        tvAddress.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_table_size")));
                    }

                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color")) {
                        tvAddress.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));
                    }

                    // Set Font Family
                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
                        String fontName = IPConstants.app_settings.get("app_std_subtitle_table_font_android");
                        Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
                        tvAddress.setTypeface(tvSubtitleTypeface);
                    }

                } else {
                    tvAddress.setVisibility(View.GONE);
                }

                TextView ivDisclosure = (TextView) view.findViewById(R.id.disclosure_icon);
                ivDisclosure.setVisibility(View.VISIBLE);

                // Marker and disclosure icons are webFont glyphs in grey at size 20, set only when
                // webFont is loaded.
                if (webFont != null) {
                    ivMarker.setTypeface(webFont);
                    ivDisclosure.setTypeface(webFont);
                    ivMarker.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
                    ivDisclosure.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
                    ivMarker.setTextSize(20.0f);
                    ivDisclosure.setTextSize(20.0f);
                    ivMarker.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.app_settings.get("icon_marker_location"))));
                    ivDisclosure.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.app_settings.get("icon_disclosure1"))));
                }
                obj[0] = view;
                obj[1] = marker;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    protected void onDestroy() {
        try {
            photoPiker.getActivityListener().onActivityDestroy();
        } catch (Exception e) {
            // photo picker may not be initialized
        }

        if (eventsDetailTask != null)
            eventsDetailTask.cancel(true);

        if (mLocationDetailTask != null) {
            mLocationDetailTask.cancel(true);
        }

        if (downloadImageTask != null) {
            downloadImageTask.cancel(true);
        }
        // Clears the static reference only while it still points here, so a newer instance is not
        // lost.
        if (eventActivity == this)
            eventActivity = null;
        super.onDestroy();
    }

    /**
     * Loads one event by id: online from the REST service, offline from the events table. On
     * success it fills detailMap and posts onCreateContentView to the UI thread.
     */
    private class EventsDetailRestAsyncTask extends AsyncTask {

        private String eventUniqueId = "";

        EventsDetailRestAsyncTask(String uniqueID, boolean showProgressBar) {
            super(EventDetailActivity.this.getActivity(), false);
            // Also sets the activity's uniqueID, which the photo picker, comments and location
            // header read later.
            EventDetailActivity.this.uniqueID = uniqueID;
            eventUniqueId = uniqueID;
        }

        @Override
        protected Void doInBackground(String... urls) {

            Log("DETAIL URL: " + urls[0]);

            // haveNet picks the online or offline path; it is read here on the background thread.
            if (haveNet) {

                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eventsData = parseJSONWithMultiProducts(queryRESTurl(getActivity(), urls[0],
                        offlineBody, pBarLayout));

                // detailMap is reset first, so when the response holds no event it stays empty and
                // onCreateContentView is never posted.
                detailMap = new ConcurrentHashMap<String, String>();

                if (eventsData != null && eventsData.size() > 0) {
                    detailMap = eventsData.get(0);

                    // The comments JSON arrives inside the event record and is parsed before the
                    // page is built, so setComments sees it.
                    String comments_json = detailMap.get("comments");
                    getComments(comments_json);

                    // The page is built on the UI thread while this thread goes on to write the
                    // event into the local table.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onCreateContentView();

                        }
                    });

                    // Updating events table
                    mDatabaseHelper.createOrUpdate(eventsData, mGalleryImages, "app_events", "yes");

                }
            } else {

                Cursor c = null;

                // Offline path needs a non-blank id; it builds the page from the stored row, or
                // reports "nodata" through handleExceptions when no row exists.
                if (eventUniqueId != null && eventUniqueId.trim().length() != 0) {
                    c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_EVENTS, eventUniqueId);
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eventsData = converter(c);

                        detailMap = new ConcurrentHashMap<String, String>();

                        if (eventsData != null && eventsData.size() > 0) {
                            detailMap = eventsData.get(0);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    onCreateContentView();

                                }
                            });
                        }

                    } else {
                        handleExceptions(mScrollView, offlineBody, pBarLayout, "nodata");
                    }
                }
                Utils.manageCursor(c);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);

        }

        @Override
        public String setupRequest() { // detailurl
            // URL is the getevents base plus uniqid, the request_type extra, currency and
            // app_version=2, then the session token when one exists. A missing request_type extra
            // is concatenated as the text "null".
            String url = getBaseUrl("getevents") + "&uniqid=" + eventUniqueId + "&request_type=" + in.getStringExtra("request_type") + "&currency="
                    + getDefCurrency() + "&app_version=2";

            // add token
            String token = SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN);
            if (token != null && token.length() > 0) {
                url += "&token=" + token;
            }

            return url;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

        }
    }

    /**
     * Header tap handler: refreshes haveNet, then, if no request is in flight, cancels any earlier
     * location task and starts a new one for locationUniqueID. Offline it only shows a toast.
     */
    private View.OnClickListener linkOpenListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (haveNetConnection()) {
                        haveNet = true;

                        if (!btnIsClicked) {
                            // Reset only in LocationDetailRestAsyncTask.onPostExecute.
                            btnIsClicked = true;

                            if (mLocationDetailTask != null) {
                                mLocationDetailTask.cancel(true);
                                mLocationDetailTask = null;
                            }

                            if (Utils.isNotEmpty(locationUniqueID)) {
                                mLocationDetailTask = new LocationDetailRestAsyncTask(locationUniqueID, true);
                                mLocationDetailTask.run(mLocationDetailTask.setupRequest());
                            }
                        }
                    } else {
                        haveNet = false;
                        showOfflineToast3();
                    }
                }
            };

    /**
     * Loads one location by id and, when it is found online or stored locally, opens
     * LocationDetailActivity with that id; online results are also written to the locations table.
     */
    private class LocationDetailRestAsyncTask extends AsyncTask {

        private String locationUniqueId = "";

        LocationDetailRestAsyncTask(String uniqueID, boolean showProgressBar) {
            super(EventDetailActivity.this.getActivity(), false);
            locationUniqueId = uniqueID;
        }

        @Override
        protected Void doInBackground(String... urls) {

            Log("DETAIL URL: " + urls[0]);

            if (haveNet) {

                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locationData = parseDetailJSON(queryRESTurl(getActivity(), urls[0],
                        offlineBody, pBarLayout));

                if (photo != null && photo.length > 0) {
                    ArrayList<String> p_urls = new ArrayList<String>();
                    for (int i = 0; i < photo.length; i++) {
                        UserPhotoModel photo_i = photo[i];
                        String url = photo_i.getImage();
                        p_urls.add(url);
                    }
                }
                // The location screen opens only when the response holds at least one location.
                if (locationData != null && locationData.size() > 0) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Intent intent = new Intent(EventDetailActivity.this, LocationDetailActivity.class);
                                intent.putExtra("uniqueid", locationUniqueId);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Updating locations table
                    mDatabaseHelper.createOrUpdate(locationData, mGalleryImages, "app_locations", "yes");

                }
            } else {
                // Offline: opens the location screen when a stored row exists for the id.
                if (Utils.isNotEmpty(locationUniqueId)) {
                    Cursor c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS, locationUniqueId);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToFirst();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        Intent intent = new Intent(EventDetailActivity.this, LocationDetailActivity.class);
                                        intent.putExtra("uniqueid", locationUniqueId);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        Utils.manageCursor(c);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);
            // Clears the tap guard so the header can start another request.
            btnIsClicked = false;
        }

        @Override
        public String setupRequest() { // detailurl
            // Request URL is the getlocations base plus "&uniqid=" and the location id.
            return getBaseUrl("getlocations") + "&uniqid=" + locationUniqueId;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

        }
    }

    @Override
    protected void onStop() {
        // The analytics session spans onStart to onStop.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

    /**
     * Gives a view a two-state background: a pressed shape using bg_color_onpressed and
     * stroke_color_onpressed from the linkable_layout_style map, and a default shape using the
     * internal link fill and box border colors. Both share radius, alpha and a stroke width of 2;
     * a NumberFormatException leaves the background unchanged.
     */
    private View setBackgroundDrawables(View view) {
        try {
            HashMap<String, String> styleMap = StyleJSONParser.getStyleMap("linkable_layout_style");
            int round_corner = 1;
            int fillColor = 0;
            int strokeColor = 0;
            int stroke_with = 2;
            int fillAlpha = 0;
            int strokeAlpha = 0;
            int fillColorOnPressed = 0;
            int strokeColorOnPressed = 0;

            // Same fraction-to-255 scaling as the box alpha; "0.8" gives Math.round(204.0) = 204.
            fillAlpha = Math.round(Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_link_alpha")) * 255);

            if (IPConstants.app_settings.get("app_button_internal_link_bg_color").equalsIgnoreCase("clear"))
                fillColor = 0;
            else
                fillColor = ColorParser.parseColor(IPConstants.app_settings.get("app_button_internal_link_bg_color"));

            if (IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
                strokeColor = 0;
            else
                strokeColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));

            if (IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
                strokeAlpha = 0;
            else
                strokeAlpha = 255;

            // Radius 4 unless the dynamic container radius setting is present and non-empty.
            round_corner = 4;

            if (IPConstants.app_settings.containsKey("app_detail_border_radius_dynamic_container")) {
                String radius = IPConstants.app_settings.get("app_detail_border_radius_dynamic_container");
                if (Utils.isNotEmpty(radius)) {
                    round_corner = Integer.valueOf(radius);
                }
            }

            GradientDrawable gdDefault = new GradientDrawable();

            gdDefault = CustomGradientDrawable.getShapedDrawable(round_corner, fillColor, strokeColor, fillAlpha, strokeAlpha, stroke_with, null);

            GradientDrawable gdPressed = new GradientDrawable();
            fillColorOnPressed = ColorParser.parseColor(styleMap.get("bg_color_onpressed"));
            strokeColorOnPressed = ColorParser.parseColor(styleMap.get("stroke_color_onpressed"));

            gdPressed = CustomGradientDrawable.getShapedDrawable(round_corner, fillColorOnPressed, strokeColorOnPressed, fillAlpha, strokeAlpha, stroke_with, null);

            StateListDrawable stateList = new StateListDrawable();
            // The pressed state must come before the empty state set, since a StateListDrawable
            // uses the first matching entry and the empty set matches every state.
            stateList.addState(new int[] { android.R.attr.state_pressed }, gdPressed);
            stateList.addState(new int[] {}, gdDefault);
            view.setBackgroundDrawable(stateList);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Method that return Text color for Link box
     *
     * @return color
     */
    private int getLinkTextColor() {

        // location box link color
        return IPConstants.app_settings.get("app_std_box_link_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings
                .get("app_std_box_link_color"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the photo picker first, when it has a listener, then to the superclass.
        if (photoPiker != null && photoPiker.getActivityListener() != null)
            photoPiker.getActivityListener().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
