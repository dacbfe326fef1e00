package com.zentetix.framework;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Open activities that are finished together.
 */
public class ActivitiesHolder {

	/** Popup activities. */
	public static List<Activity> iPops = new CopyOnWriteArrayList<Activity>();

	/** Booking view pagers. */
	public static List<Activity> iActivities = new CopyOnWriteArrayList<Activity>();
}
