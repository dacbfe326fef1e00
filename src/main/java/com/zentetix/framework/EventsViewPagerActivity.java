package com.zentetix.framework;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The events section (controller "EventsViewPagerActivity") as pages of EventsListFragment, one
 * per kind of event: upcoming, ongoing and past, each listing the events of its request_type, with
 * a title indicator above the pager as on BookingViewPagerActivity. The intent's category (extra
 * "category", as the list screens take it) applies to every page. A push's event (extras ctrl and
 * section_uniqueid) is left to the page shown first.
 */
public final class EventsViewPagerActivity extends ZenteTixActivity {

	/** The request_type of each page. */
	private static final String[] REQUEST_TYPES = { "future_events", "occurrent_events", "past_events" };
	/** The title of each page; the ongoing page's is the one its rows show an end date for. */
	private static final int[] TITLES = { R.string.app_events_tab_name_future, R.string.app_events_tab_name_ocurrent,
			R.string.app_events_tab_name_past };

	private ViewPager mPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pageviewer_pagetitles_events, R.id.pageviewer_pagetitles_events);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		indicator.setBookingTabsStyle();

		// a page drops the push extras when it first loads, so they are handed on from this copy
		final Bundle pushExtras = in.getExtras();
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new EventsPagerAdapter(getSupportFragmentManager(), in.getStringExtra("category")));
		indicator.setViewPager(mPager, 0);
		// the pages show their own progress
		dismissPBar();
		// runs once the pager has laid out its first pages
		mPager.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					if (pushExtras != null)
						in.putExtras(pushExtras);
					EventsListFragment page = (EventsListFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());
					page.startActivityByPush(EventDetailActivity.class.getName());
				}
			}
		});
	}

	/** One EventsListFragment per request type, all of the same category. */
	private class EventsPagerAdapter extends FragmentStatePagerAdapter {

		private final String mCategory;

		EventsPagerAdapter(FragmentManager fm, String category) {
			super(fm);
			mCategory = category;
		}

		@Override
		public Fragment getItem(int position) {
			ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();
			tabMap.put("request_type", REQUEST_TYPES[position]);
			return EventsListFragment.newInstance(tabMap, position, mCategory, getPageTitle(position), mCategory);
		}

		@Override
		public int getCount() {
			return REQUEST_TYPES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(TITLES[position]);
		}
	}
}
