package com.eldano.merchant;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.eldano.model.ServiceSettings;

/**
 * Edits a ServiceSettings object through the default shared preferences. Its values are copied
 * into the store when the fragment is created and removed again when it is destroyed. While
 * resumed, every change is copied back into the settings object.
 */
public class ServiceSettingsFragment 
	extends PreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	// ==============================
	// Private Static Constants
	// ==============================
	private static final int MINUTES = 0;
	/**
	 * Unit codes read by convertValueToMinutes. Any code other than MINUTES or HOURS counts as
	 * days.
	 */
	private static final int HOURS = 1;
	private static final int DAYS = 2;
	
	// ==============================
	// Public Static Constants
	// ==============================
	public static final String KEY_PREF_SHOW_AVAIL = "prefs_service_show_availability";
	public static final String KEY_PREF_ENABLE_BOOKING = "prefs_service_enable_booking";
	public static final String KEY_PREF_MIN_LIMIT = "prefs_min_booking_limit";
	public static final String KEY_PREF_MIN_VALUE = "prefs_min_booking_value";
	public static final String KEY_PREF_MAX_LIMIT = "prefs_max_booking_limit";
	public static final String KEY_PREF_MAX_VALUE = "prefs_max_booking_value";
	public static final String KEY_PREF_MUST_DISPATCH = "prefs_service_must_dispatch";
	
	// ==============================
	// Private Members
	// ==============================
	private ServiceSettings settings;
	private boolean isAdmin;
	
	// ==============================
	// Constructor / Initialization
	// ==============================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// We'll read the data passed in from the Intent and then
		// set the proper status of the preferences.
		Bundle b = getArguments();
		// The arguments are the intent extras handed over by SettingsActivity, so this fails only
		// if the fragment is created some other way.
		if( b == null ) {
			throw new IllegalArgumentException(
					"Can't view a setting activity without the data."
			);
		}
		
		// Throws ClassCastException if the extra under INTENT_SERVICE is some other type.
		settings = (ServiceSettings) b.get(SettingsActivity.INTENT_SERVICE);
		// A missing flag reads as false, so the screen is read-only unless the caller explicitly
		// grants admin rights.
		isAdmin = b.getBoolean(SettingsActivity.INTENT_ADMIN);
		if( settings == null ) {
			throw new IllegalArgumentException(
					"Can't view a setting activity without the data."
			);
		}
		
		// Before adding our preferences, we write their current values to the
		// shared preferences so the preference views show them.
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// These values must be written before addPreferencesFromResource, or the views would show
		// whatever an earlier screen left in the shared store.
		SharedPreferences.Editor prefsEditor = appPreferences.edit();
		
		// Write all of our preferences.
		prefsEditor.putBoolean(KEY_PREF_SHOW_AVAIL, settings.showAvailabilitiesOnline);
		prefsEditor.putBoolean(KEY_PREF_ENABLE_BOOKING, settings.enableOnlineBooking);
		prefsEditor.putBoolean(KEY_PREF_MIN_LIMIT, settings.minBookingEnabled);
		prefsEditor.putInt(KEY_PREF_MIN_VALUE, settings.minBookingLimit);
		prefsEditor.putBoolean(KEY_PREF_MAX_LIMIT, settings.maxBookingEnabled);
		prefsEditor.putInt(KEY_PREF_MAX_VALUE, settings.maxBookingLimit);
		prefsEditor.putBoolean(KEY_PREF_MUST_DISPATCH, settings.enableMustDispatch);
		// commit is synchronous, so the values are in place before the preference views read them.
		prefsEditor.commit();
		
		// Setup our preferences store and resource reference.
		addPreferencesFromResource(R.layout.service_preferences);
		
		// If the current user is not an admin, we will prevent him from changing
		// the settings.
		if( !this.isAdmin) {
			// findPreference returns null for a key absent from the layout, so every key here must
			// exist in service_preferences.
			findPreference(KEY_PREF_SHOW_AVAIL).setEnabled(false);
			findPreference(KEY_PREF_ENABLE_BOOKING).setEnabled(false);
			findPreference(KEY_PREF_MIN_LIMIT).setEnabled(false);
			findPreference(KEY_PREF_MIN_VALUE).setEnabled(false);
			findPreference(KEY_PREF_MAX_LIMIT).setEnabled(false);
			findPreference(KEY_PREF_MAX_VALUE).setEnabled(false);
			findPreference(KEY_PREF_MUST_DISPATCH).setEnabled(false);
		}
	}
	
	// ==============================
	// State Management Handling
	// ==============================
	@Override
	public void onResume() {
		// The listener is active only between onResume and onPause. Changes made outside that
		// window never reach the settings object.
		super.onResume();
		// Listen for preference changes.
		getPreferenceScreen()
			.getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Stop listening for preference changes.
		getPreferenceScreen()
			.getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDestroy() {
		// The keys are removed so later screens do not see this service's values. onCreate
		// rewrites all of them anyway.
		super.onDestroy();
		
		// Obtain some references.
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor prefsEditor = appPreferences.edit();
		
		// Delete our preferences.
		prefsEditor.remove(KEY_PREF_SHOW_AVAIL);
		prefsEditor.remove(KEY_PREF_ENABLE_BOOKING);
		prefsEditor.remove(KEY_PREF_MIN_LIMIT);
		prefsEditor.remove(KEY_PREF_MIN_VALUE);
		prefsEditor.remove(KEY_PREF_MAX_LIMIT);
		prefsEditor.remove(KEY_PREF_MAX_VALUE);
		prefsEditor.remove(KEY_PREF_MUST_DISPATCH);
		prefsEditor.commit();
	}
	
	// ==============================
	// Preferences Event Handling
	// ==============================
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The defaults apply only when a key has been removed. Note that online booking defaults
		// to true while every other flag defaults to false. Keys not listed here are ignored.
		if( key.equals(KEY_PREF_SHOW_AVAIL)) {
			settings.showAvailabilitiesOnline = sharedPreferences.getBoolean(key, false);
		}
		else if( key.equals(KEY_PREF_ENABLE_BOOKING)) {
			settings.enableOnlineBooking = sharedPreferences.getBoolean(key, true);
		}
		else if( key.equals(KEY_PREF_MIN_LIMIT)) {
			settings.minBookingEnabled = sharedPreferences.getBoolean(key, false);
		}
		else if( key.equals(KEY_PREF_MIN_VALUE)) {
			// The preference is stored as an int.
			settings.minBookingLimit = sharedPreferences.getInt(key, 0);
		}
		else if( key.equals(KEY_PREF_MAX_LIMIT)) {
			settings.maxBookingEnabled = sharedPreferences.getBoolean(key, false);
		}
		else if( key.equals(KEY_PREF_MAX_VALUE)) {
			// The preference is stored as an int.
			settings.maxBookingLimit = sharedPreferences.getInt(key, 0);
		}
		else if( key.equals(KEY_PREF_MUST_DISPATCH)) {
			settings.enableMustDispatch = sharedPreferences.getBoolean(key, false);
		}
	}
	
	// ==============================
	// View Management
	// ==============================
	private int convertValueToMinutes(int value, int timeUnit) {
		// Converts a duration to minutes. For example, 2 hours gives 120 and 3 days gives 4320.
		// Large values overflow the int range without any check.
		int minuteValue;
		
		switch(timeUnit) {
		case MINUTES:
			minuteValue = value;
			break;
		case HOURS:
			minuteValue = value * 60;
			break;
		default:
			// Any other unit is treated as days.
			minuteValue = value * 24 * 60;
			break;
		}
		
		return minuteValue;
	}
	
	// ==============================
	// Getter / Setter
	// ==============================
	public ServiceSettings getSettings() {
		// Overwrites both limits, in minutes, with the duration and unit stored in each
		// preference's extras. This replaces any value set in onSharedPreferenceChanged. If an
		// extras bundle lacks "durationValue", that limit becomes 0.
		Preference prefs;
		
		// Get the extras from the minimum bound preference.
		prefs = findPreference(KEY_PREF_MIN_VALUE);
		Bundle bMin = prefs.getExtras();
		if( bMin != null ) {
			// Fetch the duration and its unit.
			int minValue = bMin.getInt("durationValue", 0);
			int minUnit = bMin.getInt("unitValue", 0);
				
			// Set the information.
			this.settings.minBookingLimit = convertValueToMinutes(minValue, minUnit);
		}
		
		// Get the extras from the maximum bound preference.
		prefs = findPreference(KEY_PREF_MAX_VALUE);
		Bundle bMax = prefs.getExtras();
		if( bMax != null ) {
			// Fetch the duration and its unit.
			int maxValue = bMax.getInt("durationValue", 0);
			int maxUnit = bMax.getInt("unitValue", 0);
					
			// Set the information.
			this.settings.maxBookingLimit = convertValueToMinutes(maxValue, maxUnit);
		}
		
		// Returns the fragment's own instance, so later preference changes keep mutating the
		// returned object.
		return this.settings;
	}
}
