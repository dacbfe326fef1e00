/*
 * Builds a location home screen that shows the chosen location's details, its newest news item, up
 * to two events and a gallery of all locations, each of which opens a detail screen when tapped.
 * onCreate resolves the location id and token, then onCreateContentView styles the views from
 * IPConstants.app_settings and starts a chain of tasks. LocationsRestAsyncTask fills the detail
 * and starts NewsRestAsyncTask, whose onPostExecute starts EventsRestAsyncTask, whose
 * onPostExecute builds the gallery and reveals the screen. Online results are saved through
 * mDatabaseHelper, and the offline methods rebuild the same views from those tables. A static
 * reference to the live instance stays reachable until onDestroy clears it.
 */
package com.zentetix.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Home screen of the locations component. It displays the selected location,
 * its latest news and events and a gallery of all the locations. On click of
 * these items the detail screen is opened.
 * 
 * @see ZenteTixListActivity
 * 
 */
public final class LocationsHomeActivity extends ZenteTixListActivity {

	/**
	 * The three request tasks are kept in fields so that each reload can cancel the previous task
	 * of the same kind before replacing it. The locations task is replaced by refresh, retry,
	 * popup dismiss and onFakeRestart. The news task is replaced in the locations callback and the
	 * events task in the news onPostExecute. onDestroy cancels all of them.
	 */
	private LocationsRestAsyncTask locationsTask;
	private EventsRestAsyncTask eventAsyncTask;
	private NewsRestAsyncTask newsTask;

	private ListView mListViewNews;
	private ListView mListViewEvent;
	private LinearLayout tvHolder;
	private LinearLayout locationDetailLayout;
	private NewsArrayAdapter mNewsArrayAdapter;
	private EventsArrayAdapter mEventsArrayAdapter;
	private DownloadLocationImageTask loadHeaderImage;
	private ChangeLocationPopup popup;
	/**
	 * These three text views hold the selected location's name, capitalized address and city.
	 * displayLocationDetail, the locations callback, the popup dismiss handler and onFakeRestart
	 * all write to them, so a change to one writer usually needs matching changes in the others.
	 */
	private TextView tvTitle;
	private TextView tvSubtitle;
	private TextView tvCity;
	private AwesomeTextView cityIcon;
	private LinearLayout changeClubLayout;

	/**
	 * Id of the location whose details, news and events are shown, matched against the "uniqueid"
	 * column of the locations table. It starts from the "default_location_id" preference and is
	 * overridden by the intent's "Id" extra for internal links. When it is still empty after the
	 * first download, it is filled from the row flagged "1" in "default_location". The news and
	 * events URLs add it as location_id.
	 */
	private String default_location;
	/**
	 * When true, the screen never fetches locations on first load or on retry and only shows the
	 * stored detail. The change-club controls are also not set up, which leaves changeClubLayout
	 * null, and later code checks for that.
	 */
	private boolean isInternalLink;
	private String token;
	/**
	 * Set in onCreate and returned by getLocationsHomeActivity. onDestroy clears it only while it
	 * still points to the instance being destroyed, so the destruction of an older instance cannot
	 * wipe a newer one.
	 */
	private static LocationsHomeActivity locationHomeActivity;
	/**
	 * Set to true before every locations fetch. In the locations callback, together with haveNet,
	 * it hides the offline message and suppresses the offline toast.
	 */
	private boolean genericLoadStatus = false;
	/**
	 * Replaced by the SessionProvider result when the intent carries no token. Its token entry is
	 * read only when the map has more than one entry.
	 */
	private HashMap<String, String> loginMap = new HashMap<String, String>(5);
	/**
	 * Last non-empty locations download, copied in by onPrePreExecute. When online,
	 * EventsRestAsyncTask.onPostExecute builds the gallery from it, so an empty response keeps the
	 * previous gallery.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mLocationDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	private LinearLayout mainTableHeader;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ImageView headerBackground;
	/**
	 * Sent as the request_type parameter in both forms of the events URL.
	 */
	private String request_type = "future_events";
	protected Button logout;
	/**
	 * Replaced and started by executeInforyouLogout, which first cancels any previous instance.
	 * onDestroy cancels it.
	 */
	private LogoutTask taskLogout;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The instance is published first so that getLocationsHomeActivity can return it even
		// while the rest of setup is running.
		locationHomeActivity = this;
		setContentView(R.layout.location_home_layout2,
				R.id.lne_main_scroll_container);
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.lne_main_scroll_container);

		// The stored preference is the default id, and an internal link replaces it with the
		// intent's "Id" extra.
		default_location = mAppPreference.getString("default_location_id");
		isInternalLink = in.getBooleanExtra("isInternalLink", false);
		if (isInternalLink) {
			default_location = in.getStringExtra("Id");
		}

		// The token comes from the intent first. Only when that is empty does the code fall back
		// to the stored session map, and it reads the map only if it holds more than one entry.
		// Otherwise token stays empty.
		token = in.getStringExtra(UserData.KEY_TOKEN);
		if (Utils.isEmpty(token)) {
			loginMap = SessionProvider.sessionManager(LocationsHomeActivity.this);
			if (loginMap.size() > 1) {
				token = loginMap.get(UserData.KEY_TOKEN);
			}
		}

		// The GPS tracker is created before the content view because both list adapters receive
		// gps. The news URL may also read the latitude and longitude from it.
		gps = new GPSTracker(getActivity());
		Utils.hideSoftKeyboard(getActivity());
		if (pBarLayout != null) {
			showPBar();
		}

		// All view setup and the first data load happen here. This call must follow the lines
		// above, because the first load reads default_location and isInternalLink.
		onCreateContentView();

	}

	@Override
    public void onCreateContentView() {

        // Only NumberFormatException and Resources.NotFoundException are caught. For example, a
        // missing or non-numeric "app_std_location_home_border_radius" makes Integer.parseInt
        // throw, so all styling after that point is skipped and no load is started.
        try {

            // Pull to refresh: when online, it stamps the last-updated label, sets the load flags,
            // cancels any running locations task, hides the content behind the progress bar and
            // restarts the locations, news and events chain. When offline, it rebuilds everything
            // from the database instead.
            mPullRefreshScrollView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                        @Override
                        public void onRefresh(
                                PullToRefreshBase<ScrollView> refreshView) {
                            if (haveNetConnection()) {
                                // The label is the current date and time in abbreviated form, as
                                // formatted by DateUtils for the device locale.
                                String label = DateUtils.formatDateTime(getApplicationContext(),
                                        System.currentTimeMillis(),
                                        DateUtils.FORMAT_SHOW_TIME
                                                | DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                                refreshView.getLoadingLayoutProxy()
                                        .setLastUpdatedLabel(label);
                                haveNet = true;
                                ptrTriggered = true;
                                genericLoadStatus = true;
                                if (locationsTask != null) {
                                    locationsTask.cancel(true);
                                }
                                // The content stays hidden until EventsRestAsyncTask.onPostExecute
                                // makes it visible at the end of the chain. Offline paths finish
                                // through offlineEventListView instead.
                                mPullRefreshScrollView.setVisibility(View.GONE);
                                if (pBarLayout != null) {
                                    showPBar();
                                }
                                // While isDataLoading is true, changeClubListener refuses to open
                                // the popup. The locations callback clears the flag, and so does
                                // the events callback.
                                isDataLoading = true;
                                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                                locationsTask.run(locationsTask.setupRequest());
                            }else {
                                haveNet = false;
                                offlineListView();
                            }
                        }
                    });
            // mScrollView is the inner ScrollView of the pull-to-refresh wrapper. Its padding is
            // set further down from the full-width setting.
            mScrollView = mPullRefreshScrollView.getRefreshableView();
            // The container starts hidden with the progress bar shown, and is revealed only when
            // the event task finishes.
            mPullRefreshScrollView.setVisibility(View.GONE);
            if (pBarLayout != null) {
                showPBar();
            }
            if (mappa != null) {
                mappa.setVisibility(View.GONE);
            }

            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }

            if (IPConstants.app_settings
                    .containsKey("app_custom_booking_activities_bg")) {
                bgContainer.loadImage(
                        IPConstants.app_settings
                                .get("app_custom_booking_activities_bg"),
                        true, null);
            }
            bgContainer.setScaleType(SCALE_CENTER_CROP);

            LinearLayout table_header_layout = (LinearLayout) findViewById(R.id.table_header_layout);
            mainTableHeader = (LinearLayout) getMainTableHeaderView(component);
            table_header_layout.addView(mainTableHeader);
            setMainTableHeaderTitle(mainTableHeader, "locations_home", "");
            headerBackground = (ImageView) mainTableHeader
                    .findViewById(R.id.backgroundImage);
            mainTableHeader.findViewById(R.id.background).setVisibility(View.GONE);
            // The retry button repeats the refresh logic. The difference is that an internal link
            // only redisplays the stored location detail and starts no request.
            tvRetry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (haveNetConnection()) {
                        haveNet = true;
                        if (offlineBody != null) {
                            offlineBody.setVisibility(View.GONE);
                        }

                        if (pBarLayout != null) {
                            showPBar();
                        }

                        genericLoadStatus = true;
                        if (isInternalLink) {
                            displayLocationDetail();
                        } else {
                            if (locationsTask != null) {
                                locationsTask.cancel(true);
                            }
                            isDataLoading = true;
                            locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                            locationsTask.run(locationsTask.setupRequest());
                        }
                    } else {
                        haveNet = false;
                        offlineListView();
                    }
                }
            });
            /**
             * GET PARAMETERS
             */
            int mBorder_radius = Integer.parseInt(IPConstants.app_settings
                    .get("app_std_location_home_border_radius"));
            float mTitle_fontsize;
            if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
                mTitle_fontsize = Float
                        .parseFloat(IPConstants.app_settings
                                .get("app_std_title_box_size"));
            } else {
                mTitle_fontsize = 16;
            }
            float mSubtitle_fontsize;
            if (IPConstants.app_settings
                    .containsKey("app_std_subtitle_box_size")) {
                mSubtitle_fontsize = Float
                        .parseFloat(IPConstants.app_settings
                                .get("app_std_subtitle_box_size"));
            } else {
                mSubtitle_fontsize = 14;
            }
            float mLabel_fontsize;
            if (IPConstants.app_settings.containsKey("app_std_label_box_size")) {
                mLabel_fontsize = Float.parseFloat(IPConstants.app_settings
                        .get("app_std_label_box_size"));
            } else {
                mLabel_fontsize = 9;
            }

            // The horizontal padding of the scroll view is 10 px on each side, or 0 when
            // "app_std_box_full_width" is "yes". The bottom padding is always 20 px.
            int margin = 10;

            if (IPConstants.app_settings.get("app_std_box_full_width")
                    .equalsIgnoreCase("yes")) {
                margin = 0;
            }
            // The scroll container is anchored between the header container and the ad area, so
            // its layout params must be RelativeLayout params for this cast to work.
            RelativeLayout.LayoutParams mainContainerParams = (RelativeLayout.LayoutParams) mPullRefreshScrollView
                    .getLayoutParams();
            mScrollView.setPadding(margin, 0, margin, 20);
            mainContainerParams.addRule(RelativeLayout.BELOW,
                    R.id.header_container);
            mainContainerParams.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);
            mPullRefreshScrollView.setLayoutParams(mainContainerParams);

            LinearLayout locationInfo = (LinearLayout) mPullRefreshScrollView
                    .findViewById(R.id.location_info);
            locationDetailLayout = (LinearLayout) mPullRefreshScrollView
                    .findViewById(R.id.display_location_detail);

            int locationDetailBgColor = ColorParser
                    .parseColor(IPConstants.app_settings
                            .get("app_std_location_info_location_home_view_bg"));
            int locationDetailOnPressBgColor = ColorParser
                    .parseColor(IPConstants.app_settings
                            .get("app_std_location_info_location_home_view_bg_pressed"));
            // A setting value of "clear" maps to fully transparent 0x00000000. Any other value is
            // parsed by ColorParser. The title color is reused for the change-club bar, icon and
            // label, and the subtitle color for the address, city and city icon.
            int locationDetailTitleColor = 0;
            int locationDetailSubTitleColor = 0;

            if (IPConstants.app_settings
                    .get("app_std_location_home_choose_location_title_color")
                    .equalsIgnoreCase("clear")) {
                locationDetailTitleColor = 0x00000000;
            } else {
                locationDetailTitleColor = ColorParser
                        .parseColor(IPConstants.app_settings
                                .get("app_std_location_home_choose_location_title_color"));
            }
            if (IPConstants.app_settings
                    .get("app_std_location_home_choose_location_subtitle_color")
                    .equalsIgnoreCase("clear")) {
                locationDetailSubTitleColor = 0x00000000;
            } else {
                locationDetailSubTitleColor = ColorParser
                        .parseColor(IPConstants.app_settings
                                .get("app_std_location_home_choose_location_subtitle_color"));
            }

            // The same corner radius is used for the normal and pressed shapes, with a gray stroke
            // of width 0, so the press feedback changes only the fill color.
            GradientDrawable locationDetailBg = CustomGradientDrawable
                    .getShapedDrawable(mBorder_radius, locationDetailBgColor,
                            Color.GRAY, 0, null);
            GradientDrawable locationDetailBgPressed = CustomGradientDrawable
                    .getShapedDrawable(mBorder_radius, locationDetailOnPressBgColor,
                            Color.GRAY, 0, null);
            // The pressed state is added before the empty state set because StateListDrawable uses
            // the first matching entry, and an empty set matches every state.
            StateListDrawable stateListLocationInfo = new StateListDrawable();
            stateListLocationInfo
                    .addState(new int[]{android.R.attr.state_pressed},
                            locationDetailBgPressed);
            stateListLocationInfo.addState(new int[]{}, locationDetailBg);

            locationDetailLayout.setBackgroundDrawable(stateListLocationInfo);
            locationDetailLayout.setPadding(10, 10, 0, 10);
            // The outer location info box gets only the plain shape. Because of that, only the
            // inner detail layout shows press feedback.
            locationInfo.setBackgroundDrawable(locationDetailBg);
            tvTitle = (TextView) findViewById(R.id.tvPlaceName);
            tvTitle.setTextSize(mTitle_fontsize);
            tvTitle.setTextColor(locationDetailTitleColor);
            tvSubtitle = (TextView) findViewById(R.id.tvAddress);
            tvSubtitle.setTextSize(mSubtitle_fontsize);
            tvSubtitle.setTextColor(locationDetailSubTitleColor);

            cityIcon = (AwesomeTextView) findViewById(R.id.tvIconPlace);
            cityIcon.setIconColor(locationDetailSubTitleColor);

            tvCity = (TextView) findViewById(R.id.tvCityName);
            tvCity.setTextSize(mLabel_fontsize);
            tvCity.setTextColor(locationDetailSubTitleColor);

            // The font file name is read from settings and loaded from the assets "fonts/" folder.
            // When the key is absent, the view keeps its layout font.
            if (IPConstants.app_settings
                    .containsKey("app_std_title_table_font_android")) {
                Typeface tvTitleTypeface = Typeface.createFromAsset(getAssets(),
                        "fonts/"
                                + IPConstants.app_settings
                                .get("app_std_title_table_font_android"));
                tvTitle.setTypeface(tvTitleTypeface);
            }

            if (IPConstants.app_settings
                    .containsKey("app_std_subtitle_table_font_android")) {
                Typeface tvSubtitleTypeface = Typeface.createFromAsset(
                        getAssets(),
                        "fonts/"
                                + IPConstants.app_settings
                                .get("app_std_subtitle_table_font_android"));
                tvSubtitle.setTypeface(tvSubtitleTypeface);
                tvCity.setTypeface(tvSubtitleTypeface);
            }

			/* CHANGE CLUB ADDRESS */
            if (!isInternalLink) {
                changeClubLayout = (LinearLayout) mPullRefreshScrollView.findViewById(R.id.changePlace);
                View bar = findViewById(R.id.bar);
                bar.setBackgroundColor(locationDetailTitleColor);
                final AwesomeTextView iconClub = (AwesomeTextView) findViewById(R.id.tvIconMarker);
                iconClub.setIconByKey("icon_marker_location");
                iconClub.setIconColor(locationDetailTitleColor);
                iconClub.setIconSize(18);
                iconClub.setOnClickListener(changeClubListener);
                final TextView tvChangeClub = (TextView) findViewById(R.id.tvChangeClub);
                // The label is drawn on two lines, the "choose" string, a line break, then the
                // "club" string.
                tvChangeClub.setText(getString(R.string.choose) + "\n"
                        + getString(R.string.club));
                tvChangeClub.setTextSize(mSubtitle_fontsize);
                tvChangeClub.setTextColor(locationDetailTitleColor);
                tvChangeClub.setOnClickListener(changeClubListener);
                final GradientDrawable gdPressed = CustomGradientDrawable
                        .getShapedDrawable(mBorder_radius,
                                locationDetailOnPressBgColor, Color.GRAY, 0,
                                null);
                StateListDrawable stateList = new StateListDrawable();
                stateList.addState(new int[]{android.R.attr.state_pressed},
                        gdPressed);
                // The normal state is transparent, so the layout blends into the location box and
                // shows a colored shape only while pressed.
                stateList.addState(new int[]{}, new ColorDrawable(
                        Color.TRANSPARENT));
                changeClubLayout.setBackgroundDrawable(stateList);
                changeClubLayout.setOnClickListener(changeClubListener);
            }

            // This prompt box is white with rounded corners of radius 16 and a 1 px gray stroke,
            // and asks the user to choose a location. setLocationGallery hides it and shows the
            // location detail once a default location is known.
            tvHolder = (LinearLayout) findViewById(R.id.tvHolder);
            GradientDrawable tvHolderBg = CustomGradientDrawable
                    .getShapedDrawable(16, Color.WHITE, Color.GRAY, 1, null);
            tvHolder.setBackgroundDrawable(tvHolderBg);
            TextView tvSelectLocation = (TextView) findViewById(R.id.tvSelectLocation);
            tvSelectLocation.setVisibility(View.VISIBLE);
            tvSelectLocation.setText(Html
                    .fromHtml(getString(R.string.choose_location_location_home)));
            tvSelectLocation.setTypeface(webFont);
            tvSelectLocation.setTextColor(locationDetailBgColor);
            tvHolder.setFocusable(true);
            tvHolder.setFocusableInTouchMode(true);
            tvHolder.setOnClickListener(changeClubListener);
            // setListViewAppearance adds a non-selectable header row to each list. Only the events
            // list then has its header title set here, while the gallery header gets its title in
            // setLocationGallery.
            mListViewNews = (ListView) findViewById(R.id.newsList);
            mListViewNews = setListViewAppearance(mListViewNews, "news");
            // The clicked row's R.id.uniqueid tag identifies the news item, and rows without a tag
            // are ignored. The detail screen receives the id, the ad map and "locations_home" as
            // its source. An interstitial ad is then requested when adBools[2] is true and an ad
            // manager exists.
            mListViewNews
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView,
                                                View view, int position, long id) {
                            try {

                                final String uniqueID = (String) view
                                        .getTag(R.id.uniqueid);

                                if (StringUtils.isNotEmpty(uniqueID)) {
                                    Intent intent = new Intent(getActivity(),
                                            NewsDetailActivity.class);
                                    intent.putExtra("uniqueid", uniqueID);
                                    intent.putExtra("adMap", adMap);
                                    intent.putExtra("from", "locations_home");
                                    startActivity(intent);
                                    if (adBools[2] && mManager != null) {
                                        mManager.requestAdAndShow(2000);

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            // This works like the news click, but opens EventDetailActivity and sends no "from"
            // extra.
            mListViewEvent = (ListView) findViewById(R.id.eventList);
            mListViewEvent = setListViewAppearance(mListViewEvent, "events");
            setListHeaderTitle(mListViewEvent, "events");
            mListViewEvent
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView,
                                                View view, int position, long id) {
                            try {
                                final String uniqueID = (String) view
                                        .getTag(R.id.uniqueid);

                                if (StringUtils.isNotEmpty(uniqueID)) {
                                    Intent intent = new Intent(getActivity(),
                                            EventDetailActivity.class);
                                    intent.putExtra("uniqueid", uniqueID);
                                    intent.putExtra("adMap", adMap);
                                    startActivity(intent);
                                    if (adBools[2] && mManager != null) {
                                        mManager.requestAdAndShow(2000);

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            // Returning false leaves the touch unconsumed, so the list's own touch handling still
            // runs inside the scroll view.
            mListViewNews.setOnTouchListener(new View.OnTouchListener() {
                // Setting on Touch Listener for handling the touch inside
                // ScrollView
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    return false;
                }
            });
            mListViewEvent.setOnTouchListener(new View.OnTouchListener() {
                // Setting on Touch Listener for handling the touch inside
                // ScrollView
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            // First load: an internal link only shows the stored location detail, while any other
            // entry starts the full locations, news and events chain.
            if (isInternalLink) {
                displayLocationDetail();
            } else {
                genericLoadStatus = true;
                if (locationsTask != null) {
                    locationsTask.cancel(true);
                }

                isDataLoading = true;
                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                locationsTask.run(locationsTask.setupRequest());
            }
            // When the optional home background color is set, it replaces the scroll container's
            // background.
            if (IPConstants.app_settings
                    .containsKey("app_std_home_sample_bg_color")) {
                mPullRefreshScrollView
                        .setBackgroundColor(ColorParser
                                .parseColor(IPConstants.app_settings
                                        .get("app_std_home_sample_bg_color")));
            }

        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        } catch (Resources.NotFoundException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Displays the popup to choose another location.
     *
     * @param activityCtx - The {@link Activity} context.
     */
    private void showPopup(final LocationsHomeActivity activityCtx) {

        // A null context skips the popup entirely. Any failure while building or showing the popup
        // is only logged.
        if (activityCtx != null) {
            try {
                // The popup is filled with every stored location row. The cursor is released as
                // soon as converter has copied the rows.
                Cursor location_cursor = mDatabaseHelper.getLocations();
                popup = new ChangeLocationPopup(activityCtx,
                        converter(location_cursor));
                Utils.manageCursor(location_cursor);

                // The listener is created once per popup. On dismiss it reloads the courses and
                // booking screens, but only when the stored default id matches a location row.
                final Logout listener = new Logout();

                // Shows the selected location, reloads the data and clears the popup window on dismiss.
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {

                        Cursor location_cursor = mDatabaseHelper.getLocations();
                        location_cursor.moveToFirst();

                        while (!location_cursor.isAfterLast()) {
                            default_location = mAppPreference
                                    .getString("default_location_id");

                            // The comparison here ignores case, while displayLocationDetail
                            // compares exactly. An id that differs only in case therefore matches
                            // here but not there.
                            if (location_cursor.getString(
                                    location_cursor.getColumnIndex("uniqueid"))
                                    .equalsIgnoreCase(default_location)) {
                                tvTitle.setText(location_cursor
                                        .getString(location_cursor
                                                .getColumnIndex("name")));
                                tvSubtitle
                                        .setText(Utils
                                                .capitalizeFirstLetters(location_cursor
                                                        .getString(location_cursor
                                                                .getColumnIndex("address"))));
                                tvCity.setText(location_cursor
                                        .getString(location_cursor
                                                .getColumnIndex("city")));
                                listener.onLogout();
                                break;
                            }
                            location_cursor.moveToNext();
                        }
                        Utils.manageCursor(location_cursor);
                        if (haveNetConnection()) {
                            if (isInternalLink) {
                                displayLocationDetail();
                            } else {
                                genericLoadStatus = true;
                                if (locationsTask != null) {
                                    locationsTask.cancel(true);
                                }
                                mPullRefreshScrollView.setVisibility(View.GONE);
                                if (pBarLayout != null) {
                                    showPBar();
                                }
                                isDataLoading = true;
                                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                                locationsTask.run(locationsTask.setupRequest());
                            }
                        }else{
                            offlineListView();
                        }

                        // Clearing the field matters because changeClubListener opens a popup only
                        // when popup is null. Without this line, no second popup could ever open.
                        popup = null;
                    }
                });

                // Displays the popup window.
                popup.show();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private void setLocationGallery(
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locationdata) {
		/* SET HEADER TITLE */
        LinearLayout header_layout = (LinearLayout) findViewById(R.id.header_layout);
        // Old header and thumbnail views are removed first, because this method runs after every
        // online load and every offline rebuild and would otherwise pile up duplicates.
        if (header_layout.getChildCount() > 0) {
            header_layout.removeAllViews();
        }
        header_layout.addView(getListHeaderView(""));
        setListHeaderTitle(header_layout, "find_location");
        int stroke = ColorParser.parseColor("cccccc");
        GradientDrawable gdDef = CustomGradientDrawable.getShapedDrawable(5,
                Color.WHITE, stroke, 1, null);
        GradientDrawable gdPressed = CustomGradientDrawable.getShapedDrawable(
                5, Color.LTGRAY, stroke, 1, null);

		/* LOCATION THUMBNAILS */
        LinearLayout gallery_thumbs = (LinearLayout) findViewById(R.id.gallery_thumbs);
        if (gallery_thumbs.getChildCount() > 0) {
            gallery_thumbs.removeAllViews();
        }
        LinearLayout.LayoutParams livParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ConcurrentHashMap<String, String> currentItem;

        // The size is read once, so the loop works over the list as it stood at the start.
        int loopLen = locationdata.size();
        for (int i = 0; i < loopLen; i++) {

            currentItem = locationdata.get(i);

            final LocationImageView liv = new LocationImageView(mContext);
            String imgSmall = currentItem.get("image");
            // The entry matching default_location also sets the main header, and its non-empty
            // image makes setMainTableHeaderTitle download the wide header picture.
            if (currentItem.get("uniqueid").equalsIgnoreCase(default_location)) {
                setMainTableHeaderTitle(mainTableHeader, "locations_home",
                        imgSmall);
            }
            // The thumbnail URL joins base_cdn, the user id, "/70x70c/" and the item's image name.
            // For example, user id 12 and image "a.jpg" give base_cdn + "12/70x70c/a.jpg".
            String imageUrl = IPConstants.app_settings
                    .get("base_cdn")
                    + MainApplication.getResourceDescriptor().getUser_id()
                    + "/70x70c/"
                    + imgSmall;
            liv.loadImage(imageUrl, true, null, true);

            liv.setLocationName(currentItem.get("name"));
            liv.setTag(R.id.uniqueid, currentItem.get("uniqueid"));
            // Each thumbnail carries its location id as the R.id.uniqueid tag, which
            // detailListener reads to open LocationDetailActivity.
            liv.setOnClickListener(detailListener);
            gallery_thumbs.addView(liv);
            StateListDrawable listDrawable = new StateListDrawable();

            listDrawable
                    .addState(new int[]{android.R.attr.state_pressed}, gdPressed);
            listDrawable.addState(new int[]{}, gdDef);

            liv.setBackgroundDrawable(listDrawable);

            if (i == 0) {
                livParams.setMargins(15, 0, 5, 0);
            } else if (i == loopLen - 1) {
                livParams.setMargins(5, 0, 10, 0);
            } else {
                livParams.setMargins(5, 0, 5, 0);
            }

            liv.setLayoutParams(livParams);
        }
		
		/* MANAGE CHANGE PLACE MESSAGE VS SELECTED PLACE DETAIL */
        if (tvHolder.getVisibility() == View.VISIBLE) {
            for (ConcurrentHashMap<String, String> concurrentHashMap : locationdata) {
                if (concurrentHashMap.get("default_location").equals("1")
                        || Utils.isNotEmpty(default_location)) {
                    tvHolder.setVisibility(View.GONE);
                    locationDetailLayout.setVisibility(View.VISIBLE);
                    break;
                } else {
                    tvHolder.setVisibility(View.VISIBLE);
                    locationDetailLayout.setVisibility(View.GONE);
                }
            }
        }

        // With zero or one location there is nothing to switch to, so the change-club control is
        // hidden. It is null for internal links.
        if (loopLen < 2 && changeClubLayout != null) {
            changeClubLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Scans every stored location and fills the title, the capitalized address and the city for
     * the row whose id exactly equals default_location. If no row matches, the views keep their
     * old text. A missing city hides the city and its icon with INVISIBLE, which keeps their space
     * in the layout. An empty table shows the offline toast for the default location instead.
     */
    private void displayLocationDetail() {
        Cursor location_cursor = mDatabaseHelper.getLocations();
        location_cursor.moveToFirst();
        if (location_cursor.getCount() > 0) {
            while (!location_cursor.isAfterLast()) {
                if (location_cursor.getString(location_cursor
                        .getColumnIndex("uniqueid")).equals(default_location)) {
                    tvTitle.setText(location_cursor.getString(location_cursor
                            .getColumnIndex("name")));
                    tvSubtitle.setText(Utils
                            .capitalizeFirstLetters(location_cursor
                                    .getString(location_cursor
                                            .getColumnIndex("address"))));
                    String cityName = location_cursor
                            .getString(location_cursor
                                    .getColumnIndex("city"));
                    if (StringUtils.isNotEmpty(cityName)) {
                        cityIcon.setIconByKey("icon_marker_location");
                        tvCity.setText(WordUtils.capitalize(cityName));
                        cityIcon.setVisibility(View.VISIBLE);
                        tvCity.setVisibility(View.VISIBLE);
                    } else {
                        cityIcon.setVisibility(View.INVISIBLE);
                        tvCity.setVisibility(View.INVISIBLE);
                    }
                }
                location_cursor.moveToNext();
            }
        } else {
            showOfflineToastForDefaultLocation();
        }
        Utils.manageCursor(location_cursor);
    }

    /**
     * {@link View.OnClickListener} that opens the detail of the clicked location.
     **/
    private View.OnClickListener detailListener = new View.OnClickListener() {

        /**
         * This method is fired when a view tagged with a location id is clicked.
         *
         * @param v -The {@link View} id.
         **/
        @Override
        public void onClick(View v) {

            // The id comes from the clicked view's R.id.uniqueid tag. Gallery thumbnails and the
            // image header set this tag, and an empty or missing tag opens nothing.
            final String uniqueID;
            try {
				/*
				 * Retrieves the location id from the view tagged
				 * with "uniqueid".
				 */
                if (v != null) {
                    uniqueID = (String) v.getTag(R.id.uniqueid);
                    if(Utils.isNotEmpty(uniqueID)){
                        Intent intent = new Intent(getActivity(),
                                LocationDetailActivity.class);
                        intent.putExtra("uniqueid", uniqueID);
                        intent.putExtra("adMap", adMap);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * {@link View.OnClickListener} when is selected another place.
     **/
    private View.OnClickListener changeClubListener = new View.OnClickListener() {

        /**
         * This method is fired when is clicked on "Choose Location" banner.
         *
         * @param v -The {@link View} id.
         **/
        @Override
        public void onClick(View v) {

            /**
             * If the database is not loading, the activity has no a current
             * popup window, the activity context is not equals to
             * null and there is more than one location, the popup opens.
             **/
            if (!isDataLoading && popup == null && getActivity() != null
                    && mDatabaseHelper.rowCounterMethod(
                    "app_locations", null, "") > 1) {
                showPopup(LocationsHomeActivity.this);
            }

        }
    };

    /**
     * Returns the parent TabGroupActivity when the intent's "fromParent" extra is "yes", otherwise
     * the base class activity field. Intents, adapters and tasks in this class are all built on
     * this result.
     */
    @Override
    public Activity getActivity() {

        if (getIntent() != null && getIntent().hasExtra("fromParent")
                && getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")) {
            return (TabGroupActivity) this.getParent();
        } else {
            return activity;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // The analytics session is ended before super.onStop and started after super.onStart in
        // onStart, so it covers the time the screen is visible.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }

    /**
     * Downloads the location list. Its callback resolves and shows the default location and then
     * starts the news task. The constructor's flag is not used, and the base task always receives
     * getActivity() and false.
     */
    private class LocationsRestAsyncTask extends AsyncTask {

        protected LocationsRestAsyncTask(boolean loadStatus) {
            super(getActivity(), false);
        }

        /**
         * When online, the JSON is parsed as "locations_home", so there is no row cap. A non-empty
         * result is posted to the UI thread, then saved to "app_locations", and the rows in
         * mDeleteSet are removed. When offline, the progress bar is dismissed and the no-network
         * state shown. Errors are logged and routed to handleExceptions.
         */
        protected Void doInBackground(String... urls) {
            Log("URL CALLED: " + urls[0]);

            try {
                if (haveNetConnection()) {

                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSONs(queryRESTurl(getActivity(),
                            urls[0], offlineBody, pBarLayout), "locations_home");
                    if (mDataSet != null && mDataSet.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onPrePostExecute(mDataSet);
                            }
                        });
                    }
                    mDatabaseHelper.createOrUpdate(mDataSet, null,
                            "app_locations", "no");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_locations");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissPBar();
                            handleExceptions(mPullRefreshScrollView, offlineBody, pBarLayout,
                                    "nonet");
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleExceptions(mPullRefreshScrollView, offlineBody, pBarLayout,
                        "nonet");
            }

            return null;
        }

        /**
         * Runs on the UI thread with the downloaded set. It caches the set, resolves the default
         * location, sets the change-club visibility, shows the offline toast where needed and
         * starts the news task. isDataLoading is cleared at the end even when a step throws.
         */
        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

            onPrePreExecute(result);

            try {
                // WITHOUT A DEFAULT LOCATION, THE ONE FLAGGED AS DEFAULT IN
                // THE DATABASE IS STORED AND SHOWN

                if (Utils.isEmpty(default_location)) {

                    Cursor location_cursor = mDatabaseHelper.getLocations();
                    location_cursor.moveToFirst();

                    while (!location_cursor.isAfterLast()) {
                        if (location_cursor.getString(
                                location_cursor
                                        .getColumnIndex("default_location"))
                                .equals("1")) {
                            mAppPreference
                                    .putString(
                                            "default_location_id",
                                            location_cursor
                                                    .getString(location_cursor
                                                            .getColumnIndex("uniqueid")));
                            default_location = location_cursor
                                    .getString(location_cursor
                                            .getColumnIndex("uniqueid"));

                            String placeName = location_cursor
                                    .getString(location_cursor
                                            .getColumnIndex("name"));
                            String placeAddress = Utils
                                    .capitalizeFirstLetters(location_cursor
                                            .getString(location_cursor
                                                    .getColumnIndex("address")));
                            String cityName = location_cursor
                                    .getString(location_cursor
                                            .getColumnIndex("city"));

                            tvTitle.setText(placeName);
                            tvSubtitle.setText(placeAddress);
                            if (StringUtils.isNotEmpty(cityName)) {
                                cityIcon.setIconByKey("icon_marker_location");
                                tvCity.setText(WordUtils.capitalize(cityName));
                                cityIcon.setVisibility(View.VISIBLE);
                                tvCity.setVisibility(View.VISIBLE);
                            } else {
                                cityIcon.setVisibility(View.INVISIBLE);
                                tvCity.setVisibility(View.INVISIBLE);
                            }

                        }
                        location_cursor.moveToNext();

                    }
                    // The toast needs all three conditions: no result, no network and no generic
                    // load. The online path above always passes a non-empty result, so it does not
                    // show this toast.
                    if (result == null && !haveNet && !genericLoadStatus) {
                        if (location_cursor.getCount() > 0) {
                            showOfflineToast();
                        }

                    }
                    if (genericLoadStatus && haveNet) {
                        offlineBody.setVisibility(View.GONE);
                    }
                    location_cursor.close();
                } else {

                    displayLocationDetail();
                }

                // The change-club control is shown only when more than one location is stored. The
                // same count above 1 is required by changeClubListener.
                if (mDatabaseHelper.rowCounterMethod("app_locations",
                        null, "") > 1) {
                    if (changeClubLayout != null) {
                        changeClubLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (changeClubLayout != null) {
                        changeClubLayout.setVisibility(View.GONE);
                    }
                }
                if (Utils.isEmpty(default_location) && result == null && !haveNetConnection()) {
                    showOfflineToastForDefaultLocation();
                }

                if (newsTask != null) {
                    newsTask.cancel(true);
                }
                // The news task receives the base class's genericLoad flag, not genericLoadStatus,
                // and its constructor does not use it either.
                newsTask = new NewsRestAsyncTask(genericLoad);
                newsTask.run(newsTask.setupRequest());
            } catch (Exception e) {
                e.printStackTrace();
                handleExceptions(mPullRefreshScrollView, offlineBody, pBarLayout,
                        "nonet");

            }
            isDataLoading = false;
        }

        @Override
        public String setupRequest() {
            return getBaseUrl("getlocations");
        }

        /**
         * Replaces the cached location list only with a non-empty result, so a failed or empty
         * download keeps the previous gallery data.
         */
        private void onPrePreExecute(
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

            // mDataSet result
            if (result != null) {
                if (result.size() > 0) {

                    try {
                        mLocationDataSet.clear();
                        mLocationDataSet.addAll(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        }
    }

	/**
	 * Turns a response into a list of string maps. Each object in the "data" array becomes one map
	 * of its keys to optString values. For "events", the loop stops after index 1, so 5 items
	 * yield 2 maps. For "news" it stops after index 0, yielding 1 map, and other components keep
	 * every item. A parse failure shows the no-network state and returns null, which callers
	 * check.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSONs(
			String json, String component) {

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(json);
			Iterator<?> keys = jObject.keys();
			JSONArray mJSONData;
			ConcurrentHashMap<String, String> dataMap;
			nextDataUrl = "";
			while (keys.hasNext()) {
				String currentKey = (String) keys.next();
				if (currentKey.equals("data")) {
					mJSONData = jObject.getJSONArray(currentKey);
					for (int i = 0; i < mJSONData.length(); i++) {
						JSONObject innerJObject = mJSONData.getJSONObject(i);
						Iterator<?> innerKeys = innerJObject.keys();
						dataMap = new ConcurrentHashMap<String, String>();
						while (innerKeys.hasNext()) {
							String currentInnerKey = (String) innerKeys.next();

							dataMap.put(currentInnerKey,
									innerJObject.optString(currentInnerKey));

						}

						mDataSetJSON.add(dataMap);
						if (component.equalsIgnoreCase("events") && i == 1) {
							break;
						} else if (component.equalsIgnoreCase("news") && i == 0) {
							break;
						}
					}

				} else if (currentKey.equals("adv_settings")
						&& component.equalsIgnoreCase("news")) {
					JSONObject adJsonObj = jObject.getJSONObject(currentKey);
					Iterator<?> adKeys = adJsonObj.keys();

					while (adKeys.hasNext()) {
						String currentInnerKey = (String) adKeys.next();
						String optedString = adJsonObj
								.optString(currentInnerKey);
						if (Utils.isEmpty(optedString)) {
							adMap.put(currentInnerKey, "");
						} else {
							adMap.put(currentInnerKey, optedString);
						}
					}
					setAd();
				}

			}

			// For news, the ad flags are recomputed from adMap even when the response had no
			// "adv_settings" key, so they reflect whatever adMap already held.
			if (component.equalsIgnoreCase("news")) {
				adBools = getAdBooleans(adMap);
			}

		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mPullRefreshScrollView, offlineBody, pBarLayout,
					"nonet");
			return null;
		}

		return mDataSetJSON;

	}

	/**
	 * Left empty; this screen fills its lists through the task callbacks and the offline methods
	 * rather than this hook.
	 */
	@Override
	public void setVariablesForDataSets() {

	}

	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

	}

	/**
	 * Rebuilds the news list from rows cached for default_location and marks the screen offline.
	 * The offline message is hidden only when rows exist. The cursor is released after the try
	 * block, so this also happens when building the adapter fails.
	 */
	private void offlineNewsListView() {
        haveNet = false;
        Cursor c = null;
        try {
            c = mDatabaseHelper.getLocationHomeNews(default_location);
            Log("DEF LOCATION: " + default_location + " DATA COUNT: "
                    + c.getCount());

            if (c.getCount() > 0) {
                offlineBody.setVisibility(View.GONE);

                // The converted rows are copied into a fresh list, which the adapter then
                // receives.
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> offdata = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> offdataTemp = converter(c);
                if (offdataTemp != null && offdataTemp.size() > 0) {

                    for (ConcurrentHashMap<String, String> concurrentHashMap : offdataTemp) {
                        offdata.add(concurrentHashMap);
                    }
                }


                if (offdata.size() > 0) {
                    mNewsArrayAdapter = new NewsArrayAdapter(getActivity(),
                            R.layout.news_list_row, offdata, false,
                            haveNet, gps);

                    mListViewNews.setAdapter(mNewsArrayAdapter);
                    mListViewNews.setVisibility(View.GONE);
                }else{
                    mListViewNews.setVisibility(View.GONE);
                }
            }else{
                mListViewNews.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.manageCursor(c);
    }

	/**
	 * Left empty; no list parameters are reset on this screen.
	 */
	@Override
	public void resetParams() {

	}

	/**
	 * Rebuilds the events list from rows cached for default_location, showing the list when rows
	 * exist and hiding it otherwise. It then dismisses the progress bar and completes the pull to
	 * refresh, so this is where an offline reload ends.
	 */
	private void offlineEventListView() {

        Cursor c = null;
        try {
            haveNet = false;
            c = mDatabaseHelper.getLocationHomeEvents(default_location);

            Log("DEF LOCATION: " + default_location + " DATA COUNT: "
                    + c.getCount());

            if (c.getCount() > 0) {
                offlineBody.setVisibility(View.GONE);

                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> offdata = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> offdataTemp = converter(c);
                if (offdataTemp != null && offdataTemp.size() > 0) {

                    for (ConcurrentHashMap<String, String> concurrentHashMap : offdataTemp) {
                        offdata.add(concurrentHashMap);
                    }
                }


                if (offdata.size() > 0) {
                    mEventsArrayAdapter = new EventsArrayAdapter(getActivity(),
                            R.layout.events_list_row2, offdata, false, haveNet, gps, "");

                    mListViewEvent.setAdapter(mEventsArrayAdapter);
                    mListViewEvent.setVisibility(View.VISIBLE);
                }else{
                    mListViewEvent.setVisibility(View.GONE);
                    if(mListViewNews.getVisibility()==View.GONE){
                        mListViewEvent.getVisibility();
                    }
                }

            } else{
                mListViewEvent.setVisibility(View.GONE);
                if(mListViewNews.getVisibility()==View.GONE){
                    mListViewEvent.getVisibility();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        Utils.manageCursor(c);

        dismissPBar();
        mPullRefreshScrollView.onRefreshComplete();
    }

    /**
     * The order matters: news first, then events, which dismisses the progress bar, and then the
     * gallery from stored locations, which is built only when at least one exists.
     */
    @Override
    public void offlineListView() {
        offlineNewsListView();
        offlineEventListView();

        Cursor locationCursor = mDatabaseHelper.getLocations();
        if (locationCursor.getCount() > 0) {
            locationCursor.moveToFirst();
            setLocationGallery(converter(locationCursor));
        }
        Utils.manageCursor(locationCursor);
    }

    /**
     * Returns 0 because each adapter is given its row layout directly when it is built.
     */
    @Override
    public int getRowLayout() {
        return 0;
    }

    /**
     * Has two modes. Without an image, it configures or hides the header from the "app_has_header"
     * and "app_has_custom_header" settings, and a hidden header is also removed from mListView
     * with failures ignored. With an image, it starts the header picture download and makes the
     * header open the default location's detail.
     */
    private void setMainTableHeaderTitle(LinearLayout headerView,
                                         String titleComponent, String image) {

        if (headerView != null) {
            if (Utils.isEmpty(image)) {
                if (Utils.isNotEmpty(titleComponent)) {
                    if (in == null) {
                        in = getIntent();
                    }
                    if (IPConstants.app_settings.containsKey("app_has_header")
                            && IPConstants.app_settings.get("app_has_header")
                                .equalsIgnoreCase("yes")) {
                        // custom table header
                        if (IPConstants.app_settings
                                .containsKey("app_has_custom_header")
                                && IPConstants.app_settings.get(
                                    "app_has_custom_header").equalsIgnoreCase(
                                    "YES")) {
                            CustomTableHeader
                                    .setBackGroundOfTableHeader(
                                            getActivity(), headerView,
                                            titleComponent);
                        } else {
                            CustomTableHeader
                                    .setBackGroundOfTableHeader(
                                            getActivity(), headerView,
                                            null);
                        }
                    } else {
                        headerView.setVisibility(View.GONE);
                        try {
                            mListView.removeHeaderView(headerView);
                        } catch (Exception e1) {
                        }
                    }
                }

            } else {
                // While the picture loads, the header and progress layout use a light gray
                // background, and the header itself is hidden.
                int whiten = ColorParser.parseColor("e7e7e7");
                headerView.setBackgroundColor(whiten);

                // Download Image
                LinearLayout pLayout = (LinearLayout) mPullRefreshScrollView
                        .findViewById(R.id.id_progressBar);
                pLayout.setBackgroundColor(whiten);
                pLayout.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.GONE);
                widthDevice = getDeviceWidth();
                // The picture URL joins base_cdn, the user id, the device width and "x180c/" with
                // the image name. For example, width 720 and "b.jpg" give base_cdn + id +
                // "/720x180c/b.jpg".
                String imageUrl = IPConstants.app_settings.get("base_cdn")
                        + MainApplication.getResourceDescriptor().getUser_id()
                        + "/"
                        + widthDevice + "x180c/"
                        + image;
                headerView.setTag(imageUrl);
                header.setTag(imageUrl);

                // A previous header download is cancelled so that only the newest image task runs,
                // and the same URL is tagged on both header views.
                if (loadHeaderImage != null) {
                    loadHeaderImage.cancel(true);
                }
                loadHeaderImage = new DownloadLocationImageTask(widthDevice, getActivity(), pLayout);
                loadHeaderImage.execute(headerView);
                HttpBackgroundThread imageDownloader = new HttpBackgroundThread(
                        getActivity(), imageUrl,
                        new HttpBackgroundThread.OnDownloadListener() {

                            @Override
                            public void onJSONDwonloadListener(Object mJSONResponse,
                                                               Class<?> asType, String url) {
                            }

                            @Override
                            public void onImageDownloadComplete(final InputStream is,
                                                                String url, int array_size, int actual_pos,
                                                                String tag) {

                                // The stream is decoded on the UI thread and shown as the header
                                // background. If decoding fails, decodeStream returns null and the
                                // image is cleared.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap btmp = BitmapFactory.decodeStream(is);
                                        headerBackground.setImageBitmap(btmp);

                                    }
                                });
                            }

                            @Override
                            public void onErrorListener(String message, int errorCode,
                                                        String url) {

                            }
                        });
                imageDownloader.setReq_mode("GET");
                imageDownloader.setResp_type(HttpBackgroundThread.RESP_TYPE_IMAGE);
                imageDownloader.run();
                headerView.setTag(R.id.uniqueid, default_location);
                headerView.setClickable(true);
                headerView.setOnClickListener(detailListener);

            }
        }

    }

    /**
     * Inflates the main title header. Its left padding is the optional margin setting, plus 13
     * when the alignment setting is "left" or blank. For example, margin 5 with "left" gives 18.
     * The text color setting is required, while the font and size are optional. A non-numeric
     * margin throws NumberFormatException.
     */
    private View getMainTableHeaderView(String component) {

        int headerLeftMargin = 0;
        if (IPConstants.app_settings
                .containsKey("app_std_table_header_left_margin_location_home")) {
            headerLeftMargin = Integer
                    .parseInt(IPConstants.app_settings
                            .get("app_std_table_header_left_margin_location_home"));
        }

        LinearLayout tableHeader = (LinearLayout) getLayoutInflater().inflate(
                R.layout.cc_table_header, null);
        MarqueeTextView tvHeaderTitle = (MarqueeTextView) tableHeader
                .findViewById(R.id.table_title_header);
        int bottomPad = 0;
        String headerParam = "";
        if (Utils.isNotEmpty(IPConstants.app_settings.get(
                "app_std_title_header_alignment"))) {
            headerParam = IPConstants.app_settings
                    .get("app_std_title_header_alignment");

        }

        tvHeaderTitle.setPadding(headerLeftMargin, 0, 0, bottomPad);

        if (headerParam.trim().equalsIgnoreCase("left")
                || headerParam.trim().equalsIgnoreCase("")) {
            tvHeaderTitle.setPadding(headerLeftMargin + 13, 0, 0, bottomPad);
        }

        LinearLayout.LayoutParams paramMobile = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The phone and tablet params are built the same way, so both branches below currently
        // give the title the same width and height.
        LinearLayout.LayoutParams paramTablet = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        if (!Utils.isTablet(getActivity())) {
            tvHeaderTitle.setLayoutParams(paramMobile);
        } else {
            tvHeaderTitle.setLayoutParams(paramTablet);
        }

        tableHeader = CustomTableHeader.alignLocationHomeTableHeader(
                tableHeader, tvHeaderTitle);
        tvHeaderTitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_main_header_color_location_home")));
        if (IPConstants.app_settings.containsKey("app_std_title_main_header_font_android_location_home")) {
            Typeface tvHeaderTypeface = Typeface.createFromAsset(getAssets(),
                    "fonts/"
                            + IPConstants.app_settings
                            .get("app_std_title_main_header_font_android_location_home"));
            tvHeaderTitle.setTypeface(tvHeaderTypeface);
        }
        if (IPConstants.app_settings.containsKey("app_std_title_main_header_size_location_home")) {
            tvHeaderTitle.setTextSize(Float
                    .valueOf(IPConstants.app_settings
                            .get("app_std_title_main_header_size_location_home"))
                    .floatValue());
        }

        return tableHeader;

    }

    /* events, news or find_location */
    private void setListHeaderTitle(View listView, String titleComponent) {

        if (Utils.isNotEmpty(titleComponent)) {
            LinearLayout tableHeader = (LinearLayout) listView
                    .findViewById(R.id.tableHeader);

            ViewGroup.LayoutParams layoutParams = tableHeader
                    .getLayoutParams();

            if (layoutParams != null) {

                layoutParams.height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
                                .getDisplayMetrics());
                tableHeader.setLayoutParams(layoutParams);

            } else {

                AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 40,
                                getResources().getDisplayMetrics()));
                tableHeader.setLayoutParams(layoutParam);

            }

            tableHeader
                    .setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_header_bg_color_location_home")));
            MarqueeTextView tvHeaderTitle = (MarqueeTextView) tableHeader
                    .findViewById(R.id.table_title_header);

            if (titleComponent.equalsIgnoreCase("news")) {
                tvHeaderTitle.setText(getString(R.string.last_news)
                        .toUpperCase());
            }
            
            else if (titleComponent.equalsIgnoreCase("events")) {
            	tvHeaderTitle.setText(getString(R.string.news)
                        .toUpperCase());
            } else if (titleComponent.equalsIgnoreCase("find_location")) {
                tvHeaderTitle.setText(getString(R.string.find_location)
                        .toUpperCase());
            }

        }

    }

    /**
     * Builds a section header like getMainTableHeaderView but with 7 px top and bottom padding and
     * its own color, font and size keys. The 40 dp height is applied only when the returned view
     * already carries layout params.
     */
    private View getListHeaderView(String component) {

        int headerLeftMargin = 0;
        if (IPConstants.app_settings
                .containsKey("app_std_table_header_left_margin_location_home")) {
            headerLeftMargin = Integer
                    .parseInt(IPConstants.app_settings
                            .get("app_std_table_header_left_margin_location_home"));
        }

        LinearLayout tableHeader = (LinearLayout) getLayoutInflater().inflate(
                R.layout.cc_table_header, null);
        MarqueeTextView tvHeaderTitle = (MarqueeTextView) tableHeader
                .findViewById(R.id.table_title_header);

        String headerParam = "";
        if (Utils.isNotEmpty(IPConstants.app_settings.get(
                "app_std_title_header_alignment"))) {
            headerParam = IPConstants.app_settings
                    .get("app_std_title_header_alignment");

        }
        tvHeaderTitle.setPadding(headerLeftMargin, 7, 0, 7);
        if (headerParam.trim().equalsIgnoreCase("left")
                || headerParam.trim().equalsIgnoreCase("")) {
            tvHeaderTitle.setPadding(headerLeftMargin + 13, 7, 0, 7);
        }

        LinearLayout.LayoutParams paramMobile = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramTablet = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        if (!Utils.isTablet(getActivity())) {
            tvHeaderTitle.setLayoutParams(paramMobile);

        } else {
            tvHeaderTitle.setLayoutParams(paramTablet);
        }

        tableHeader = CustomTableHeader.alignLocationHomeTableHeader(
                tableHeader, tvHeaderTitle);

        tvHeaderTitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings
                .get("app_std_title_header_color_location_home")));
        if (IPConstants.app_settings
                .containsKey("app_std_title_header_font_android_location_home")) {
            Typeface tvHeaderTypeface = Typeface.createFromAsset(getAssets(),
                    "fonts/"
                            + IPConstants.app_settings
                            .get("app_std_title_header_font_android_location_home"));
            tvHeaderTitle.setTypeface(tvHeaderTypeface);
        }
        if (IPConstants.app_settings
                .containsKey("app_std_title_header_size_location_home")) {
            tvHeaderTitle.setTextSize(Float
                    .valueOf(IPConstants.app_settings
                            .get("app_std_title_header_size_location_home"))
                    .floatValue());
        }

        ViewGroup.LayoutParams layoutParams = tableHeader.getLayoutParams();

        if (layoutParams != null) {

            layoutParams.height = (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                            getResources().getDisplayMetrics());
            tableHeader.setLayoutParams(layoutParams);

        }
        return tableHeader;

    }

    /**
     * Styles a list for a scroll view. The header is added as non-selectable, so it raises no item
     * clicks. The list gets no dividers, no scrolling cache and a transparent cache hint. Unless
     * the table is full width, the background becomes a rounded-top shape with a 2 px border. A
     * "clear" color gives 0, and a radius that cannot be parsed gives 0.
     */
    private ListView setListViewAppearance(ListView mListView,
                                           String component) {

        try {
            if (mListView != null) {
                mListView.setHeaderDividersEnabled(false);

                registerForContextMenu(mListView);
                mListView.addHeaderView(getListHeaderView(component), null,
                        false);
                mListView.setDividerHeight(0);
                mListView.setScrollingCacheEnabled(false);
                mListView.setCacheColorHint(Color.TRANSPARENT);
                mListView.setSelector(R.drawable.list_selector);
                if (!IPConstants.app_settings
                        .get("app_std_table_full_width_location_home")
                        .equalsIgnoreCase("yes")) {
                    int box_border_color = 0;

                    if (!IPConstants.app_settings
                            .get("app_std_box_border_color_location_home")
                            .equalsIgnoreCase("clear")) {
                        box_border_color = ColorParser
                                .parseColor(IPConstants.app_settings
                                        .get("app_std_box_border_color_location_home"));
                    }

                    int bg_table_color = 0;
                    if (!IPConstants.app_settings
                            .get("app_std_bg_table_color_location_home")
                            .equalsIgnoreCase("clear")) {
                        bg_table_color = ColorParser
                                .parseColor(IPConstants.app_settings
                                        .get("app_std_bg_table_color_location_home"));
                    }

                    String border_radius_s = IPConstants.app_settings
                            .get("app_std_border_radius");
                    float radius_val = 0;
                    try {
                        radius_val = Float.parseFloat(border_radius_s);
                    } catch (Exception e) {
                    }

                    GradientDrawable lvBg = CustomGradientDrawable
                            .getShapedDrawable(radius_val, bg_table_color,
                                    box_border_color, 2, "round_top");

                    mListView.setBackgroundDrawable(lvBg);
                    mListView.setFadingEdgeLength(0);
                } else {
                    mListView.setBackgroundColor(Color.TRANSPARENT);
                }
                mListView.setFadingEdgeLength(0);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return mListView;
    }

    // ADDITION TO FIX HEIGHT OF LIST
    public static void setListViewHeightBasedOnChildren(
            CustomArrayAdapter adapter, ListView listView) {
        if (adapter != null) {
            int totalHeight = 0;

            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listView);

                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();

            params.height = (listView.getDividerHeight() * (adapter
                    .getCount() - 1)) + totalHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }

    }

    /**
     * Reloads the screen on demand. It refreshes haveNet, resets the load flags, hides the offline
     * message and shows the stored default location. Online it runs the same chain as pull to
     * refresh, and offline it rebuilds from the database. The city here is written without the
     * capitalization displayLocationDetail applies.
     */
    public void onFakeRestart() {
        if (haveNetConnection()) {
            haveNet = true;
        } else {
            haveNet = false;
        }
        genericLoad = true;
        ptrTriggered = false;

        if (offlineBody != null) {
            offlineBody.setVisibility(View.GONE);
        }

        if (pBarLayout != null) {
            showPBar();
        }

        Cursor location_cursor = mDatabaseHelper.getLocations();
        location_cursor.moveToFirst();

        while (!location_cursor.isAfterLast()) {
            default_location = mAppPreference.getString("default_location_id");

            if (location_cursor.getString(
                    location_cursor.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location)) {
                tvTitle.setText(location_cursor.getString(location_cursor
                        .getColumnIndex("name")));
                tvSubtitle.setText(Utils.capitalizeFirstLetters(location_cursor
                        .getString(location_cursor.getColumnIndex("address"))));
                tvCity.setText(location_cursor.getString(location_cursor
                        .getColumnIndex("city")));
            }
            location_cursor.moveToNext();
        }
        Utils.manageCursor(location_cursor);
        if (haveNet) {
            if (isInternalLink) {
                displayLocationDetail();
            } else {
                genericLoadStatus = true;
                if (locationsTask != null) {
                    locationsTask.cancel(true);
                }
                mPullRefreshScrollView.setVisibility(View.GONE);
                if (pBarLayout != null) {
                    showPBar();
                }
                isDataLoading = true;
                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                locationsTask.run(locationsTask.setupRequest());
            }
        }else{
            offlineListView();
        }
    }

    /**
     * Gets the {@link LocationsHomeActivity} instance.
     *
     * @return The {@link LocationsHomeActivity}.
     */
    public static LocationsHomeActivity getLocationsHomeActivity() {
        // Returns null before any instance has been created and after the current one is
        // destroyed, so callers must check the result.
        return locationHomeActivity;
    }

    /**
     * Downloads the latest news for the location. This task does not change the screen's load
     * flags, and its onPostExecute always starts the events task, whatever the news result was.
     */
    private class NewsRestAsyncTask extends
            AsyncTask {

        protected NewsRestAsyncTask(boolean genericLoad) {
            super(getActivity(), false);
        }

        /**
         * Online status is taken from the haveNet field rather than a fresh connection check.
         * Parsing as "news" keeps at most one item, which is posted to the UI thread as a
         * one-element list. The rows are saved to the news table, and when offline the cached news
         * is shown instead.
         */
        @Override
        protected Void doInBackground(String... urls) {
            Log("URL CALLED: " + urls[0]);
            if (haveNet) {

                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSONs(
                        queryRESTurl(getActivity(), urls[0], offlineBody,pBarLayout),
                        "news");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> newDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

                        if (mDataSet != null && mDataSet.size() > 0) {
                            mListViewNews.setVisibility(View.GONE);
                            newDataSet.add(mDataSet.get(0));
                            onPrePostExecute(newDataSet);
                        }else{
                            mListViewNews.setVisibility(View.GONE);
                        }
                    }
                });

                mDatabaseHelper.createOrUpdate(mDataSet, null, "app_news ",
                        "no");
                mDatabaseHelper.deleteData(mDeleteSet, "app_news ");
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        offlineNewsListView();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unusedresult) {

            super.onPostExecute(unusedresult);

            if (eventAsyncTask != null) {
                eventAsyncTask.cancel(true);
            }
            eventAsyncTask = new EventsRestAsyncTask(genericLoad);
            eventAsyncTask.run(eventAsyncTask.setupRequest());

        }

        @Override
        public void onPrePostExecute(
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

            // A null result leaves the previous adapter in place. On a generic load the offline
            // message is hidden.
            try {
                if (result != null) {
                    mNewsArrayAdapter = new NewsArrayAdapter(getActivity(),
                            R.layout.news_list_row, result, false, haveNet, gps);

                    if (genericLoad) {
                        offlineBody.setVisibility(View.GONE);
                    }
                    mListViewNews.setAdapter(mNewsArrayAdapter);
                }
                mListViewNews.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        /**
         * With localization on and a known location, the URL adds lat and lng (0 unless the
         * "has_distance" extra is "yes"), location_id and hour. The hour uses "hh:mm", which is
         * 12-hour, so 14:05 is sent as "02:05". If encoding fails, or localization is off, the
         * plain getnews URL is used.
         */
        @Override
        public String setupRequest() {
            String localization = IPConstants.app_settings
                    .get("app_std_home_sample_news_data_localized");
            String url;
            if (Utils.isNotEmpty(default_location) && Utils.isNotEmpty(localization)
                    && localization.equalsIgnoreCase("yes")) {
                double lat = 0;
                double lng = 0;
                try {
                    if (Utils.isNotEmpty(in
                            .getStringExtra("has_distance"))
                            && in.getStringExtra("has_distance")
                            .equalsIgnoreCase("yes")) {

                        lat = gps.getLatitude();
                        lng = gps.getLongitude();

                    }
                    Date now = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm"); // HH:mm
                    // for
                    // 0-23

                    String URL_EXT = "&lat="
                            + URLEncoder.encode(lat + "", "UTF-8") + "&lng="
                            + URLEncoder.encode(lng + "", "UTF-8");
                    url = getBaseUrl("getnews") + URL_EXT
                            + "&location_id=" + default_location;
                    url += "&hour=" + sdf.format(now);
                    return url;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            url = getBaseUrl("getnews");
            return url;

        }

    }

    private class EventsRestAsyncTask extends
            AsyncTask {

        protected EventsRestAsyncTask(boolean genericLoad) {
            super(getActivity(), false);
        }

        /**
         * Parses the response as "events", keeping at most two items. On the UI thread it shows
         * the first one, or the first two with the list height fixed at 250 px. The data is saved
         * to "app_events". When offline the cached events are shown, and any exception is only
         * logged.
         */
        @Override
        protected Void doInBackground(String... urls) {
            Log("URL CALLED: " + urls[0]);
            try {
                if (haveNetConnection()) {

                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSONs(
                            queryRESTurl(getActivity(), urls[0], offlineBody,pBarLayout), "events");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eventDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

                            if (mDataSet != null && mDataSet.size() > 0) {
                                mListViewEvent.setVisibility(View.VISIBLE);
                                eventDataSet.add(mDataSet.get(0));
                                if (mDataSet.size() > 1) {
                                    eventDataSet.add(mDataSet.get(1));
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mListViewEvent.getLayoutParams();
                                    params.height = 250;
                                    mListViewEvent.setLayoutParams(params);
                                }
                                onPrePostExecute(eventDataSet);


                            }else{
                                mListViewEvent.setVisibility(View.GONE);
                            }
                        }
                    });


                    mDatabaseHelper.createOrUpdate(mDataSet, null,
                            "app_events", "no");
                    mDatabaseHelper
                            .deleteData(mDeleteSet, "app_events");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            offlineEventListView();
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        /**
         * Binds the events to a new adapter when result is non-null and always shows the list. It
         * then clears isDataLoading so the change-location popup can open again.
         */
        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

            try {
                if (result != null) {
                    mEventsArrayAdapter = new EventsArrayAdapter(getActivity(),
                            R.layout.events_list_row2, result, false, haveNet, gps,"");
                    if (genericLoad) {
                        offlineBody.setVisibility(View.GONE);
                    }
                    mListViewEvent.setAdapter(mEventsArrayAdapter);

                }
                mListViewEvent.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();

            }
            isDataLoading = false;

        }

        /**
         * Ends the chain. The gallery uses the cached download when online, or the stored
         * locations otherwise, and then the content is shown and the refresh and progress
         * indicators are closed.
         */
        @Override
        protected void onPostExecute(Void unusedresult) {

            super.onPostExecute(unusedresult);
            if (haveNet) {
                setLocationGallery(mLocationDataSet);
            } else {
                Cursor locationCursor = mDatabaseHelper.getLocations();
                if (locationCursor.getCount() > 0) {
                    locationCursor.moveToFirst();
                    setLocationGallery(converter(locationCursor));
                }
                Utils.manageCursor(locationCursor);
            }

            mPullRefreshScrollView.setVisibility(View.VISIBLE);
            mPullRefreshScrollView.onRefreshComplete();
            dismissPBar();
        }

        /**
         * Both URL forms carry request_type and the hour in 12-hour "hh:mm" format. Only the
         * localized form, which needs a non-empty default_location, also sends today's date and
         * location_id.
         */
        @Override
        public String setupRequest() {
            String localization = IPConstants.app_settings
                    .get("app_std_home_sample_events_data_localized");
            String url;
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm",
                    Locale.getDefault()); // HH:mm for 0-23
            if (Utils.isNotEmpty(default_location) && Utils.isNotEmpty(localization)
                    && localization.equalsIgnoreCase("yes")) {

                url = getBaseUrl("getevents") + "&date="
                        + TimeDateUtils.getDateToday()
                        + "&request_type=" + request_type
                        + "&location_id=" + default_location + "&hour="
                        + sdf.format(now);
            }else{
                url = getBaseUrl("getevents")
                        + "&request_type=" + request_type + "&hour="
                        + sdf.format(now);
            }


            return url;

        }

    }

    private interface LogoutListener {
        public void onLogout();
    }

    /**
     * Despite its name, onLogout only asks the courses and booking screens to reload through
     * onFakeRestart, and only when their static instances currently exist.
     */
    private class Logout implements LogoutListener {

        @Override
        public void onLogout() {
            if (CoursesListActivity.getCoursesListActivity() != null) {
                CoursesListActivity.getCoursesListActivity().onFakeRestart();
            }
            if (BookingDaySelectionActivity.getBookingDaySelectionActivity() != null) {
                BookingDaySelectionActivity
                        .getBookingDaySelectionActivity().onFakeRestart();
            }

        }
    }

    /**
     * Cancels every task this screen may have started before destruction. The static instance is
     * cleared only if it still refers to this activity.
     */
    @Override
    protected void onDestroy() {
        if (locationsTask != null) {
            locationsTask.cancel(true);
        }
        if (eventAsyncTask != null) {
            eventAsyncTask.cancel(true);
        }
        if (newsTask != null) {
            newsTask.cancel(true);
        }
        if (loadHeaderImage != null) {
            loadHeaderImage.cancel(true);
        }
        if(taskLogout!=null){
            taskLogout.cancel(true);
        }
        if (locationHomeActivity == this) {
            locationHomeActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Does nothing when offline. Otherwise it cancels any previous logout request and starts a new
     * one with a fixed address.
     */
    private void executeInforyouLogout() {
        if (haveNetConnection()) {
            if (taskLogout != null) {
                taskLogout.cancel(true);
            }
            taskLogout = new LogoutTask(mContext, true);
            taskLogout.run("http://api.vendor.example/auth/doin4ulogout.php?");
        }

    }

    /**
     * Sends the logout request. The base task receives the context and true, and the constructor's
     * genericLoad flag is not used. A response code of 200 clears the stored credentials on the UI
     * thread.
     */
    private class LogoutTask extends AsyncTask {

        public LogoutTask(Context context, boolean genericLoad) {
            super(context, true);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... ulrs) {
            parseJson(queryRESTurl(activity, ulrs[0], offlineBody,pBarLayout));
            return null;
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);

        }

        @Override
        public void onPrePostExecute(
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

        }

        @Override
        public String setupRequest() {

            return getBaseUrl("authin4u");
        }

        /**
         * Only the "code" key has an effect: optInt gives 0 when it is missing or not numeric, so
         * only an exact 200 triggers the logout. "message" and all other keys are ignored, and
         * malformed JSON is only logged.
         */
        private void parseJson(String json) {

            JSONObject jObject;
            try {
                jObject = new JSONObject(json);

                Iterator<?> keys = jObject.keys();

                while (keys.hasNext()) {
                    String currentKey = (String) keys.next();
                    if (currentKey.equalsIgnoreCase("code")) {
                        if (jObject.optInt(currentKey) == 200) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logoutFromInforYou();
                                }
                            });
                        }
                    } else if (currentKey.equalsIgnoreCase("message")) {


                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blanks the two stored credential preferences, then the session flags through resetSession.
     * When mAppPreference is null, nothing is cleared.
     */
    private void logoutFromInforYou() {
        if (mAppPreference != null) {
            mAppPreference.putString("inforu_username", "");
            mAppPreference.putString("inforu_passwrod", "");
            resetSession();
        }
    }


    /**
     * Sets the "auth_success" and "in4u_login_status" preferences to empty strings when
     * preferences exist.
     */
    private void resetSession() {
        if (mAppPreference != null) {
            mAppPreference.putString("auth_success", "");
            mAppPreference.putString("in4u_login_status", "");
        }
    }


}
