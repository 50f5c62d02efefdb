/*
 * Stores alert settings in a named preference file through the Persistence base class: the last
 * alert timestamp, the check interval and whether sound and vibration are used. Each getter
 * returns a default when no value is stored: 0, 300000, true and true.
 */
package com.eldano.merchant;

import android.content.Context;

/**
 * Local persistence store for handling alerts and notifications.
 */
public class AlertPersistence extends Persistence {
	private static String FILENAME = "com.eldano.merchant.alerts_prefs";
	private static String ALERT_SINCE = "alertSince";
	private static String ALERT_INTERVAL = "alertInterval";
	private static String ALERT_SOUND = "alertSound";
	private static String ALERT_VIBRATE = "alertVibrate";

	public AlertPersistence(Context ctx) {
		super(ctx, FILENAME);
	}
	
	public void setTimeStamp(long timestamp) {
		putLong(ALERT_SINCE, timestamp);
	}
	
	public long getTimeStamp() {
		// Returns 0 until a timestamp has been stored.
		return getLong(ALERT_SINCE, 0L);
	}

	public void setInterval(long interval) {
		putLong(ALERT_INTERVAL, interval);
	}
	
	public long getInterval() {
		// The default is 5 * 60 * 1000 = 300000.
		return getLong(ALERT_INTERVAL, 5 * 60 * 1000L);
	}

	public void setUseSound(boolean use) {
		putBoolean(ALERT_SOUND, use);
	}
	
	public boolean getUseSound() {
		return getBoolean(ALERT_SOUND, true);
	}

	public void setUseVibration(boolean use) {
		putBoolean(ALERT_VIBRATE, use);
	}
	
	public boolean getUseVibration() {
		return getBoolean(ALERT_VIBRATE, true);
	}
}
