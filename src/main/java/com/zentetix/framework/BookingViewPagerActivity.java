/*
 * Shows bookings one day per page in a ViewPager headed by a TitlePageIndicator. onCreate styles
 * the navigation title, records this instance in a static field and in ActivitiesHolder, then
 * reads the default location, day list, selected day and token from the incoming extras, falling
 * back to the stored session for the token. onCreateContentView colors the indicator and attaches
 * a BookingViewPagerAdapter with those values the first time only. The Flurry session is started
 * in onStart and ended in onStop, and onDestroy releases held managers before clearing the static
 * reference.
 */
package com.zentetix.framework;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

public final class BookingViewPagerActivity extends ZenteTixActivity {

    /**
     * Holds the most recently created instance for getPagerActivity. Each onCreate replaces it,
     * and its onDestroy clears it.
     */
    private static BookingViewPagerActivity pagerActivity;
    private BookingViewPagerAdapter mAdapter;
    private ViewPager mPager;

    /**
     * Replaced by the session map when the incoming token is empty.
     */
    private HashMap<String, String> loginMap = new HashMap<String, String>(5);
    private TitlePageIndicator indicator;
    private ArrayList<String> days;
    private String default_location;
    private String token;
    /**
     * Index of the page shown first; 0 when the extra is absent.
     */
    private int selectedDay;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pageviewer_pagetitles_events,
                R.id.pageviewer_pagetitles_events);
        // The same fade is applied on back press.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Set before the ActivitiesHolder call, so the reference added there is this instance.
        pagerActivity = this;
        final String navTitle = IPConstants.app_settings
                .get("app_std_booking_day_selector_view_title");

        // Parsed even when no text title ends up shown.
        final int navTitleColor = ColorParser
                .parseColor(IPConstants.app_settings
                        .get("app_std_android_menu_tint_color"));
        // The text title is shown only when the setting exists and equals NO, ignoring case.
        if (IPConstants.app_settings.containsKey("app_navbar_uses_logo")) {
            if (IPConstants.app_settings.get("app_navbar_uses_logo")
                    .compareToIgnoreCase("NO") == 0) {
                // there is no logo, just text
                ableNavText(navTitle, navTitleColor);
            }

        }
        ActivitiesHolder.iActivities.add(pagerActivity);

        default_location = in.getStringExtra("default_location");
        days = in.getStringArrayListExtra("days");

        selectedDay = in.getIntExtra("selectedDay", 0);

        token = in.getStringExtra(UserData.KEY_TOKEN);

        // A token from the extras wins; the session is read only when it is empty, and its token
        // is used only if the map has more than one entry.
        if (Utils.isEmpty(token)) {
            loginMap = SessionProvider.sessionManager(this);
            if (loginMap.size() > 1) {
                token = loginMap.get(UserData.KEY_TOKEN);

            }
        }

        // Called last, because the adapter needs the days, location and token read above.
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        // Only a NumberFormatException is caught here.
        try {
            indicator = (TitlePageIndicator) findViewById(R.id.indicator);
            indicator.setBackgroundDrawable(new ColorDrawable(ColorParser
                    .parseColor(IPConstants.app_settings
                            .get("app_booking_tabs_color"))));
            indicator.setTextColor(ColorParser
                    .parseColor(IPConstants.app_settings
                            .get("app_std_title_booking_tabs_color")));
            indicator.setSelectedColor(ColorParser
                    .parseColor(IPConstants.app_settings
                            .get("app_std_title_booking_tabs_color")));
            indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
            indicator.setFooterIndicatorHeight(10);
            indicator.setFooterLineHeight(5);
            indicator.setFooterColor(ColorParser
                    .parseColor(IPConstants.app_settings
                            .get("app_std_title_booking_tabs_color")));

            // With no days, no adapter is attached and the pager stays empty.
            if (days != null && days.size() > 0) {

                mPager = (ViewPager) findViewById(R.id.pager);
                // The adapter is built once; later calls only notify it, so new days or a new
                // token do not reach the existing adapter.
                if (mPager.getAdapter() == null) {
                    mAdapter = new BookingViewPagerAdapter(
                            getSupportFragmentManager(), default_location, days,
                            token);
                    mPager.setAdapter(mAdapter);
                    // Binds the indicator and opens the pager at selectedDay.
                    indicator.setViewPager(mPager, selectedDay);
                } else {
                    mPager.getAdapter().notifyDataSetChanged();
                }
            }

        } catch (final NumberFormatException e) {
            e.printStackTrace();
        }

    }

    public static BookingViewPagerActivity getPagerActivity() {
        return pagerActivity;
    }

    @Override
    public void ableNavText(String text, final int resColor) {
        // Hides the header logo and shows the title text with the configured font and color.
        final TextView name = (TextView) header.findViewById(R.id.text_center);
        final ImageView icon = (ImageView) header
                .findViewById(R.id.logo_container);
        icon.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        name.setText(text);
        final Typeface font = FontManager.getInstance(mContext).getFont(
                IPConstants.app_settings.get("app_std_navbar_title_font"));
        name.setTypeface(font);
        name.setTextColor(resColor);
    }
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }
    @Override
    protected void onStart() {
      super.onStart();
      Utils.registerFlurryAgent(this);

    }
    
    @Override
    public void onDestroy() {

        // Managers are released before the superclass teardown runs.
        if (mManager != null) {
            mManager.release();

        }
        if (mAdView != null) {
            mAdView.release();

        }
        // Cleared only while it still points here, so a newer instance created before this one is
        // destroyed keeps its reference.
        if (pagerActivity == this)
            pagerActivity = null;

        super.onDestroy();
    }

}
