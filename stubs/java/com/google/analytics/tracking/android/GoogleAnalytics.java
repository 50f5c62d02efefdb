// Stand-in for Google Analytics v3's GoogleAnalytics (com.google.analytics.tracking.android), which
// no package registry serves. Only the members the app calls; it sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * The application's Google Analytics settings.
 */
public class GoogleAnalytics {
	/**
	 * The single instance.
	 */
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}
	public static GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}
	/**
	 * When true, no hit is sent; the stand-in never sends one.
	 */
	public void setAppOptOut(boolean optOut) {
	}
}
