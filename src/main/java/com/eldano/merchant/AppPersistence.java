/*
 * Persists app-wide flags and saved login details in a named preference file through the
 * Persistence base class. Each key has a typed setter and a getter that returns a fixed default
 * when the key has never been written.
 */
package com.eldano.merchant;

import android.content.Context;

public class AppPersistence extends Persistence
{
	@SuppressWarnings("unused")
	private static final String TAG = "UserPreferences";
	
	/**
	 * Name of the preference file these keys live in.
	 */
	private static String FILENAME = "com.eldano.merchant.app_prefs";
	
	// Startup/main page state
	private static String FIRST_EXECUTION = "firstExecution";
	
	// Login
	private static String LOGIN_EMAIL = "loginEmail";
	private static String LOGIN_PASSWORD = "loginPassword";
	private static String LOGIN_REMEMBER = "loginRememberPassword";
	private static String LOGIN_KEEP = "loginKeepPassword";
	private static String LAST_VERSION_CHECK = "lastVersionCheck";

	public AppPersistence(Context ctx) 
	{
		super(ctx, FILENAME);
	}

	/* 
	 * ===================================
	 * Persistent accessor objects 
	 * =================================== */

	// Start/main page information
    public void setFirstExecution(boolean isFirst) { putBoolean(FIRST_EXECUTION, isFirst); }
    /**
     * Reads true until setFirstExecution(false) has been stored.
     */
    public boolean getFirstExecution() { return getBoolean(FIRST_EXECUTION, true); }

    public void setLoginEmail(String email) { putString(LOGIN_EMAIL, email); }
    /**
     * Unset email and password both read as an empty string rather than null.
     */
    public String getLoginEmail() { return getString(LOGIN_EMAIL, ""); }

    public void setLoginPassword(String password) { putString(LOGIN_PASSWORD, password); }
    public String getLoginPassword() { return getString(LOGIN_PASSWORD, ""); }

    public void setRememberPassword(boolean remember) { putBoolean(LOGIN_REMEMBER, remember); }
    /**
     * Remember and keep flags both default to true when never stored.
     */
    public boolean getRememberPassword() { return getBoolean(LOGIN_REMEMBER, true); }

    public void setKeepPassword(boolean keep) { putBoolean(LOGIN_KEEP, keep); }
    public boolean getKeepPassword() { return getBoolean(LOGIN_KEEP, true); }

    public void setLastVersionCheck(long t) { putLong(LAST_VERSION_CHECK, t); }
    /**
     * 0 means no version check has been recorded.
     */
    public long getLastVersionCheck() { return getLong(LAST_VERSION_CHECK, 0); }

}
