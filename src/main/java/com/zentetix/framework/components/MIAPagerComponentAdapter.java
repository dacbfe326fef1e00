/*
 * Gives a ViewPager fragments that were built beforehand, by index, with the page count taken from
 * the list's size.
 */
package com.zentetix.framework.components;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of an MIAPagerComponent: one component container per controller of its sequence.
 */
public class MIAPagerComponentAdapter extends FragmentPagerAdapter {

	/**
	 * The list is kept by reference, not copied.
	 */
	private ArrayList<MIABaseComponentContainer> pages;

	public MIAPagerComponentAdapter(FragmentManager fm, ArrayList<MIABaseComponentContainer> pages) {
		super(fm);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the stored instance itself; an index outside 0 to size minus one throws from
		// ArrayList.get.
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}
