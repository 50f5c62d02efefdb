/*
 * Stores two log settings in a preference file through Persistence's typed getters and setters:
 * the time the log was last sent, as epoch milliseconds, and whether logging is enabled.
 */
package com.eldano.merchant;

import android.content.Context;

public class LogPersistence extends Persistence {

	// --------------------------------------
	// Private members
	// --------------------------------------
	private static String FILENAME = "com.eldano.merchant.log_prefs";
	
	/**
	 * A time in milliseconds. getTimeStamp returns 0 when it has never been set.
	 */
	private static String LOG_SENT = "logSent";     // long 
	private static String LOG_ENABLED = "logEnabled";
	
	// --------------------------------------
	// Constructor
	// --------------------------------------
	public LogPersistence(Context ctx) {
		super(ctx, FILENAME);
	}
	
	// --------------------------------------
	// Other methods
	// --------------------------------------
	public void setTimeStamp(long timestampMillis) {
		// Set value
		putLong(LOG_SENT, timestampMillis);
	}
	
	public long getTimeStamp() {
		return getLong(LOG_SENT, 0L);
	}
	
	public void setEnabled(boolean enabled) {
		putBoolean(LOG_ENABLED, enabled);
	}
	
	public boolean isEnabled() {
		// Logging counts as disabled until setEnabled(true) is stored.
		return getBoolean(LOG_ENABLED, false);
	}
}
