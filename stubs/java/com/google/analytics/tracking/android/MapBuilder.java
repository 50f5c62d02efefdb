// Stand-in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android), which no
// package registry serves. Only the members the app calls.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the fields of a hit for {@link Tracker#send(Map)}.
 */
public class MapBuilder {
	/**
	 * The fields of the hit.
	 */
	private final Map<String, String> map = new HashMap<String, String>();

	private MapBuilder(String hitType) {
		this.map.put("&t", hitType);
	}
	/**
	 * A screen view hit.
	 */
	public static MapBuilder createAppView() {
		return new MapBuilder("appview");
	}
	/**
	 * An event hit; a null label or value is left out.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder("event");
		builder.map.put("&ec", category);
		builder.map.put("&ea", action);
		if (label != null) {
			builder.map.put("&el", label);
		}
		if (value != null) {
			builder.map.put("&ev", value.toString());
		}
		return builder;
	}
	public Map<String, String> build() {
		return new HashMap<String, String>(this.map);
	}
}
