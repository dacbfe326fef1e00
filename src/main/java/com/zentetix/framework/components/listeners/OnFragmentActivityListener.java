package com.zentetix.framework.components.listeners;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Callbacks from a component container to the activity that hosts it.
 */
public interface OnFragmentActivityListener {

	void onReplaceFragment(Fragment fragment, boolean addToBackStack);
	void onStartActivity(Intent intent);
	void onBackButtonPressed();
}
