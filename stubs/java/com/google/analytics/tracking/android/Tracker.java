// Stand-in for Google Analytics v3's Tracker (com.google.analytics.tracking.android), which no
// package registry serves. Only the members the app calls; it sends nothing anywhere.
package com.google.analytics.tracking.android;

import java.util.Map;

/**
 * Sends hits to Google Analytics; here, nowhere.
 */
public class Tracker {
	Tracker() {
	}
	/**
	 * Sets a field for the hits that follow.
	 */
	public void set(String key, String value) {
	}
	/**
	 * Sends a hit built with {@link MapBuilder}.
	 */
	public void send(Map<String, String> params) {
	}
}
