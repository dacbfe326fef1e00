package com.zentetix.framework;

import android.app.Activity;
import android.app.ActivityGroup;

/**
 * A tab that hosts its screens as child activities (started with the extra fromParent "yes"); a
 * hosted screen uses this group as its context for tasks, intents and adapters. Back goes to the
 * current child screen first.
 */
@SuppressWarnings("deprecation")
public class TabGroupActivity extends ActivityGroup {

	@Override
	public void onBackPressed() {
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (current != null)
			current.onBackPressed();
		else
			super.onBackPressed();
	}
}
