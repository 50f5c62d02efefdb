// Stand-in for Google Tag Manager's DataLayer (com.google.android.gms.tagmanager), which no package
// registry serves. Only the members the app calls; it sends nothing anywhere.
package com.google.android.gms.tagmanager;

import java.util.Map;

/**
 * Receives the events of the app, which fire the tags of the container.
 */
public class DataLayer {
	DataLayer() {
	}
	/**
	 * Pushes an event; the stand-in has no tags to fire.
	 */
	public void push(Map<String, Object> update) {
	}
}
