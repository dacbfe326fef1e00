package com.zentetix.framework;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The user's vouchers (controller "VouchersViewPagerActivity") as pages of VoucherListFragment,
 * one per voucher status: valid (0), redeemed (1), expired (2) and gifts (3), with a title
 * indicator above the pager as on BookingViewPagerActivity. The pages ask for the login
 * themselves (LoginViewActivity, root_activity this screen) and load once there is a session.
 */
public final class VouchersViewPagerActivity extends ZenteTixActivity {

	/** The title of each page, page i listing the vouchers of status i. */
	private static final int[] TITLES = { R.string.voucher_tab_name_valid, R.string.voucher_tab_name_redeemed,
			R.string.voucher_tab_name_expired, R.string.voucher_tab_name_gifts };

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

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new VouchersPagerAdapter(getSupportFragmentManager()));
		indicator.setViewPager(pager, 0);
		// the pages show their own progress
		dismissPBar();
	}

	/** One VoucherListFragment per status. */
	private class VouchersPagerAdapter extends FragmentStatePagerAdapter {

		VouchersPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			VoucherListFragment page = VoucherListFragment.newInstance(position);
			page.setMyPosition(position);
			return page;
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(TITLES[position]);
		}
	}
}
