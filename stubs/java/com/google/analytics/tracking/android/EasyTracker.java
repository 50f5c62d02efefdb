// Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android), which no
// package registry serves. Only the members the app calls; it sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * The application's tracker, which also tracks activities.
 */
public class EasyTracker extends Tracker {
	/**
	 * The single instance.
	 */
	private static EasyTracker instance;

	private EasyTracker() {
	}
	public static EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}
	/**
	 * Called from an activity's onStart.
	 */
	public void activityStart(Activity activity) {
	}
	/**
	 * Called from an activity's onStop.
	 */
	public void activityStop(Activity activity) {
	}
}
