/*
 * Copies a BusinessSettings object from the fragment arguments into the default SharedPreferences
 * so the preference screen can edit it, then writes each edited value back into that same object.
 * onCreate clears the keys, writes the object's values and commits them, and only then inflates
 * the preference XML, so the screen starts from the object's values rather than leftovers. While
 * the fragment is resumed, onSharedPreferenceChanged routes each changed key to its field.
 * getSettings then replaces the four duration fields with values taken from each duration
 * preference's extras, converted to minutes, and returns the object. onDestroy removes the keys
 * again.
 */
package com.eldano.merchant;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.eldano.model.BusinessSettings;

/**
 * Fragment to display the settings of a business. The settings are expected
 * in the fragment arguments.
 */
public class BusinessSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	// Delay constants
	private static final int MINUTES = 0;
	/**
	 * Unit codes read from a duration preference's "unitValue" extra; getSettings treats a missing
	 * unit as 0, which is minutes.
	 */
	private static final int HOURS = 1;
	private static final int DAYS = 2;
	
	// Approval values
	private static final int APPROVAL_MODE_DELAY = 2;
	
	// Persistence keys
	public static final String KEY_PREF_REMINDER_TIME = "prefs_merch_set_reminder_time";
	/**
	 * Stored as a decimal string, unlike the other int values, and turned back into a number with
	 * Integer.valueOf when it changes.
	 */
	public static final String KEY_PREF_APPROVAL_MODE = "prefs_merch_set_approval_mode";
	public static final String KEY_PREF_APPROVAL_DELAY = "prefs_merch_set_approval_delay";
	public static final String KEY_PREF_MIN_LIMIT = "prefs_merch_min_booking_limit";
	public static final String KEY_PREF_MIN_VALUE = "prefs_merch_min_booking_value";
	public static final String KEY_PREF_MAX_LIMIT = "prefs_merch_max_booking_limit";
	public static final String KEY_PREF_MAX_VALUE = "prefs_merch_max_booking_value";
	public static final String KEY_PREF_SHOW_OPEN_HOURS = "prefs_merch_show_open_hours";
	public static final String KEY_PREF_ENABLE_BOOKING = "prefs_merch_enable_booking";

	// Internal values
	private BusinessSettings settings;
	private boolean isAdmin;
	/**
	 * Labels indexed by approval mode number, used as the summary of the approval mode preference.
	 */
	private String[] approvalModes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retrieve whatever data we have been given for later use
		Bundle b = this.getArguments();
		// Arguments must carry a BusinessSettings under "intentBusiness"; a missing "isAdmin"
		// reads as false, which makes every preference read-only.
		if (b==null) {
			throw new IllegalArgumentException("Can't view a setting activity without the data.");
		}
		
		settings = (BusinessSettings) b.get("intentBusiness");
		isAdmin = b.getBoolean("isAdmin");
		if (settings == null) {
			throw new IllegalArgumentException("Can't view a setting activity without the data.");
		}
		
		// Clear the preferences
		clearPreferences();
		
		// Initialize that based on data from our object store
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor prefsEditor = appPreferences.edit();

		prefsEditor.putInt(KEY_PREF_REMINDER_TIME, settings.reminderTime);
		prefsEditor.putString(KEY_PREF_APPROVAL_MODE, Integer.toString(settings.approvalMode));
		prefsEditor.putInt(KEY_PREF_APPROVAL_DELAY, settings.approvalDelay);
		prefsEditor.putBoolean(KEY_PREF_MIN_LIMIT, settings.minBookingEnabled);
		prefsEditor.putInt(KEY_PREF_MIN_VALUE, settings.minBookingLimit);
		prefsEditor.putBoolean(KEY_PREF_MAX_LIMIT, settings.maxBookingEnabled);
		prefsEditor.putInt(KEY_PREF_MAX_VALUE, settings.maxBookingLimit);
		prefsEditor.putBoolean(KEY_PREF_SHOW_OPEN_HOURS, settings.showOpenHours);
		prefsEditor.putBoolean(KEY_PREF_ENABLE_BOOKING, settings.bookingIsEnabled);
		
		// commit returns after the write, so the preferences inflated next read these values and
		// not stale ones.
		prefsEditor.commit();
		
		// Add the preferences from the XML file + Setup the summary to be displayed
		addPreferencesFromResource(R.layout.business_preferences);
		
		Preference prefMode = findPreference(KEY_PREF_APPROVAL_MODE);
		approvalModes = this.getResources().getStringArray(R.array.approval_modes);
		// The mode number indexes the labels directly, e.g. mode 2 shows approvalModes[2] as the
		// summary.
		prefMode.setSummary(approvalModes[settings.approvalMode]);
		
		Preference prefDelay = findPreference(KEY_PREF_APPROVAL_DELAY);
		// The delay can only be edited while the mode is 2; the same check runs again whenever the
		// mode changes.
		prefDelay.setEnabled(settings.approvalMode==APPROVAL_MODE_DELAY);
		
		// Non-admins see all nine values but cannot change any of them.
		if (!isAdmin) {
			findPreference(KEY_PREF_REMINDER_TIME).setEnabled(false);
			findPreference(KEY_PREF_APPROVAL_MODE).setEnabled(false);
			findPreference(KEY_PREF_APPROVAL_DELAY).setEnabled(false);
			findPreference(KEY_PREF_MIN_LIMIT).setEnabled(false);
			findPreference(KEY_PREF_MIN_VALUE).setEnabled(false);
			findPreference(KEY_PREF_MAX_LIMIT).setEnabled(false);
			findPreference(KEY_PREF_MAX_VALUE).setEnabled(false);
			findPreference(KEY_PREF_SHOW_OPEN_HOURS).setEnabled(false);
			findPreference(KEY_PREF_ENABLE_BOOKING).setEnabled(false);
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // The listener is registered only between onResume and onPause, so only changes made while
	    // the screen is in front reach the settings object.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the keys here keeps this business's values out of the app-wide default
		// preferences once the screen is gone.
		clearPreferences();
	}
	
	/**
	 * Utility method to encapsulate the clearing of preferences in a known place.
	 */
	private void clearPreferences() {
		// Uses the same default preferences file that onCreate fills, so removing these nine keys
		// leaves every other app setting untouched.
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor prefsEditor = appPreferences.edit();

		prefsEditor.remove(KEY_PREF_REMINDER_TIME);
		prefsEditor.remove(KEY_PREF_APPROVAL_MODE);
		prefsEditor.remove(KEY_PREF_APPROVAL_DELAY);
		prefsEditor.remove(KEY_PREF_MIN_LIMIT);
		prefsEditor.remove(KEY_PREF_MIN_VALUE);
		prefsEditor.remove(KEY_PREF_MAX_LIMIT);
		prefsEditor.remove(KEY_PREF_MAX_VALUE);
		prefsEditor.remove(KEY_PREF_SHOW_OPEN_HOURS);
		prefsEditor.remove(KEY_PREF_ENABLE_BOOKING);
		
		prefsEditor.commit();
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each known key updates exactly one field of settings, and other keys are ignored. The
		// fallback defaults apply only if the key has been removed.
		if (key.equals(KEY_PREF_REMINDER_TIME)) {
			settings.reminderTime = sharedPreferences.getInt(key, 0);
		} else if (key.equals(KEY_PREF_APPROVAL_MODE)) {
			String value = sharedPreferences.getString(key, "0");
			// For example, "2" becomes mode 2, which enables the delay preference and sets the
			// summary to approvalModes[2].
			settings.approvalMode = Integer.valueOf(value);
			
			Preference prefDelay = findPreference(KEY_PREF_APPROVAL_DELAY);
			prefDelay.setEnabled(settings.approvalMode==APPROVAL_MODE_DELAY);
			
			Preference prefMode = findPreference(KEY_PREF_APPROVAL_MODE);
			prefMode.setSummary(approvalModes[settings.approvalMode]);
		} else if (key.equals(KEY_PREF_APPROVAL_DELAY)) {
			settings.approvalDelay = sharedPreferences.getInt(key, 0);
		} else if (key.equals(KEY_PREF_MIN_LIMIT)) {
			settings.minBookingEnabled = sharedPreferences.getBoolean(key, false);
		} else if (key.equals(KEY_PREF_MIN_VALUE)) {
			settings.minBookingLimit = sharedPreferences.getInt(key, 0);
		} else if (key.equals(KEY_PREF_MAX_LIMIT)) {
			settings.maxBookingEnabled = sharedPreferences.getBoolean(key, false);
		} else if (key.equals(KEY_PREF_MAX_VALUE)) {
			settings.maxBookingLimit = sharedPreferences.getInt(key, 0);
		} else if (key.equals(KEY_PREF_SHOW_OPEN_HOURS)) {
			settings.showOpenHours = sharedPreferences.getBoolean(key, false);
		} else if (key.equals(KEY_PREF_ENABLE_BOOKING)) {
			settings.bookingIsEnabled = sharedPreferences.getBoolean(key, false);
		}
	}
	
	/**
	 * Converts a value in a given unit to an equivalent time in minutes.
	 * 
	 * @param value			Value that must be converted.
	 * @param timeUnit		Time unit in which the value is expressed.
	 * @return				Equivalent time in minutes.
	 */
	private int convertValueToMinutes(int value, int timeUnit) {
		int minuteValue;
		
		// For example, 3 with HOURS gives 180 and 2 with DAYS gives 2880. Any unit code other than
		// 0, 1 or 2 is also counted as days.
		switch (timeUnit) {
			case MINUTES:
				minuteValue = value;
				break;
			case HOURS:
				minuteValue = value * 60;
				break;
			case DAYS:
				minuteValue = value * 1440; // Number of minutes in a day.
				break;
			default:
				minuteValue = value * 1440; // Number of minutes in a day.
				break;
		}
		
		return minuteValue;
	}
	
	/**
	 * Returns the business settings as configured by the user.
	 */
	public BusinessSettings getSettings() {
		// Each duration preference keeps the chosen amount and unit in its extras bundle. When the
		// bundle is present, those values replace the field and override what
		// onSharedPreferenceChanged stored; a missing amount or unit reads as 0. The enable flags
		// are left as they are.
		Preference prefs = findPreference(KEY_PREF_REMINDER_TIME);

		// Reset the reminder time value
		Bundle bReminder = prefs.getExtras();
		if (bReminder!=null) {
			int minValue = bReminder.getInt("durationValue", 0);
			int minUnit = bReminder.getInt("unitValue", 0);
			settings.reminderTime = convertValueToMinutes(minValue,minUnit);
		}
		
		// Reset the approval delay value
		Bundle bDelay = findPreference(KEY_PREF_APPROVAL_DELAY).getExtras();
		if (bDelay!=null) {
			int minValue = bDelay.getInt("durationValue", 0);
			int minUnit = bDelay.getInt("unitValue", 0);
			settings.approvalDelay = convertValueToMinutes(minValue,minUnit);
		}

		// Reset the minimum time before booking value
		Bundle bMin = findPreference(KEY_PREF_MIN_VALUE).getExtras();
		if (bMin!=null) {
			int minValue = bMin.getInt("durationValue", 0);
			int minUnit = bMin.getInt("unitValue", 0);
			settings.minBookingLimit = convertValueToMinutes(minValue,minUnit);
		}
		
		// Reset the maximum time before booking value
		Bundle bMax = findPreference(KEY_PREF_MAX_VALUE).getExtras();
		if (bMax!=null) {
			int maxValue = bMax.getInt("durationValue", 0);
			int maxUnit = bMax.getInt("unitValue", 0);
			settings.maxBookingLimit = convertValueToMinutes(maxValue,maxUnit);
		}
		
		// The returned object is the one taken from the arguments, including the changes made by
		// the listener and the conversions above.
		return settings;
	}
}
