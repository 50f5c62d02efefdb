/*
 * Edits a StaffSettings object passed in the fragment arguments by routing it through the default
 * shared preferences. onCreate copies its fields into six preference keys and then inflates the
 * screen, so each preference shows the passed-in value. While the fragment is resumed, a change
 * listener writes each edited key back into that same object, which callers read through
 * getSettings. onDestroy removes the six keys again. Non-admins get three preferences disabled,
 * and a staff member whose invite is not accepted is limited to the first communication choice.
 */
package com.eldano.merchant;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.eldano.model.Staff;
import com.eldano.model.StaffSettings;
import com.eldano.model.StaffStatusInvite;

public class StaffSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String KEY_PREF_SHOW_AVAIL = "prefs_staff_show_availability";
	public static final String KEY_PREF_COMM_PREFERENCE = "prefs_staff_reception_mode";
	public static final String KEY_PREF_ACCEPT_CONCURRENT = "prefs_staff_accept_concurrent";
	public static final String KEY_PREF_ACCEPT_OVERTIME = "prefs_staff_accept_overtime";
	public static final String KEY_PREF_ENABLE_BOOKING = "prefs_staff_enable_booking";
	public static final String KEY_PREF_TIME_INTERVAL = "prefs_staff_time_interval";
	
	/**
	 * Mutated in place by onSharedPreferenceChanged; getSettings hands out this same reference, so
	 * a caller sees every edit made on screen.
	 */
	private StaffSettings settings;
	private String[] communicationPreferences;
	private Staff currentStaff;
	private boolean isAdmin;
	private String[] timeIntervalStrings;
	private String[] timeIntervalValues;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if(args == null)
			throw new IllegalArgumentException("Can't view a setting activity without the data.");
		
		// Both objects come from the "intentStaff" and "intentRules" argument keys; only the
		// settings are checked for null below.
		currentStaff = (Staff)args.get("intentStaff");
		settings = (StaffSettings)args.get("intentRules");
		isAdmin = args.getBoolean("isAdmin");
		timeIntervalStrings = getResources().getStringArray(R.array.staff_settings_time_interval_choices);
		timeIntervalValues =  getResources().getStringArray(R.array.staff_settings_time_interval_choices_values);
		
		if(settings == null)
			throw new IllegalArgumentException("Can't view a setting activity without the data.");
	
		// Set the current local settings.
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// commit writes synchronously, so the values are stored before addPreferencesFromResource
		// inflates the screen and the preferences read them.
		SharedPreferences.Editor prefsEditor = appPreferences.edit();
		
		prefsEditor.putBoolean(KEY_PREF_SHOW_AVAIL, settings.showAvailabilitiesOnline);
		// List preferences hold strings, so the integer choice is stored as text, for example 2
		// becomes "2", and is parsed back by the listener.
		prefsEditor.putString(KEY_PREF_COMM_PREFERENCE, String.valueOf(settings.communicationPreference));
		prefsEditor.putBoolean(KEY_PREF_ACCEPT_CONCURRENT, settings.acceptConcurrent);
		prefsEditor.putBoolean(KEY_PREF_ACCEPT_OVERTIME, settings.acceptOvertime);
		prefsEditor.putBoolean(KEY_PREF_ENABLE_BOOKING, settings.enableOnlineBooking);
		prefsEditor.putString(KEY_PREF_TIME_INTERVAL, Integer.toString(settings.timeInterval));
		prefsEditor.commit();
		
		// Load the preferences from an XML resource
        addPreferencesFromResource(R.layout.staff_preferences);
        
        ListPreference prefMode = (ListPreference)this.findPreference(KEY_PREF_COMM_PREFERENCE);
        communicationPreferences = getResources().getStringArray(R.array.staff_settings_comm_preferences_choices);
        // communicationPreference is used directly as an index into the choices array, so it must
        // lie between 0 and the array length minus one.
        prefMode.setSummary(communicationPreferences[settings.communicationPreference]);

        // A staff member whose invite is not accepted is offered only the first choice, stored as
        // value "0".
        if(currentStaff.inviteStatus != StaffStatusInvite.InviteAccepted) {
    		String[] uniqueChoice = { communicationPreferences[0] };
    		String[] uniqueValue = { "0" };
    		
    		prefMode.setEntries(uniqueChoice);
    		prefMode.setEntryValues(uniqueValue);
        }
        
        ListPreference tInterval = (ListPreference)this.findPreference(KEY_PREF_TIME_INTERVAL);
        
        // Linear search for the position of timeInterval in the values array. The two arrays are
        // read in parallel, so the summary comes from the label at the same position. If the
        // values were {"15","30"} and the interval 30, index ends at 1. When no value matches,
        // index equals the array length and the summary is left empty.
        int index = 0;
        for (String string : timeIntervalValues) {
			if(Integer.parseInt(string) == settings.timeInterval)
				break;
			index++;
		}
        if(index >= timeIntervalValues.length)
        	tInterval.setSummary("");
        else
        	tInterval.setSummary(timeIntervalStrings[index]);
        
        // Locks the admin-only settings.
        if(!isAdmin) {
        	// Only these three are locked; the concurrent, overtime and booking switches stay
        	// editable for everyone.
        	this.findPreference(KEY_PREF_SHOW_AVAIL).setEnabled(false);
        	this.findPreference(KEY_PREF_COMM_PREFERENCE).setEnabled(false);
        	this.findPreference(KEY_PREF_TIME_INTERVAL).setEnabled(false);
        }
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // The listener is attached only while the fragment is resumed, so the writes made in
	    // onCreate never reach it.
	    this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the six keys that onCreate wrote. The listener was already removed in onPause, so
		// these removals do not reach onSharedPreferenceChanged.
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor prefsEditor = appPreferences.edit();
		
		prefsEditor.remove(KEY_PREF_SHOW_AVAIL);
		prefsEditor.remove(KEY_PREF_COMM_PREFERENCE);
		prefsEditor.remove(KEY_PREF_ACCEPT_CONCURRENT);
		prefsEditor.remove(KEY_PREF_ACCEPT_OVERTIME);
		prefsEditor.remove(KEY_PREF_ENABLE_BOOKING);
		prefsEditor.remove(KEY_PREF_TIME_INTERVAL);
		prefsEditor.commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// The listener fires for any key in the file; keys not matched below are ignored. The
		// default values apply only when a key is absent.
		if(key.equals(KEY_PREF_SHOW_AVAIL))
			settings.showAvailabilitiesOnline = sharedPreferences.getBoolean(key, false);
		else if(key.equals(KEY_PREF_ENABLE_BOOKING))
			settings.enableOnlineBooking = sharedPreferences.getBoolean(key, true);
		else if(key.equals(KEY_PREF_COMM_PREFERENCE))
		{
			String valueString = sharedPreferences.getString(key, "0");
			settings.communicationPreference = Integer.valueOf(valueString);
			
			ListPreference prefComm = (ListPreference)this.findPreference(KEY_PREF_COMM_PREFERENCE);
			// The summary is set by hand, so it must be refreshed after each change.
			prefComm.setSummary(communicationPreferences[settings.communicationPreference]);
			
            // The single-choice restriction from onCreate is applied again here, this time guarded
            // against a null staff member.
            if(currentStaff != null &&
        	   currentStaff.inviteStatus != StaffStatusInvite.InviteAccepted) {
        		String[] uniqueChoice = { communicationPreferences[0] };
        		String[] uniqueValue = { "0" };
        		
        		prefComm.setEntries(uniqueChoice);
        		prefComm.setEntryValues(uniqueValue);
            }
		}
		else if(key.equals(KEY_PREF_ACCEPT_CONCURRENT))
			settings.acceptConcurrent = sharedPreferences.getBoolean(key, false);
		else if(key.equals(KEY_PREF_ACCEPT_OVERTIME))
			settings.acceptOvertime = sharedPreferences.getBoolean(key, false);
		else if(key.equals(KEY_PREF_TIME_INTERVAL)) {
			// The new value is matched as a string against the values array to find its label; for
			// example, "15" finds the label at the position of "15". A value not in the array
			// gives an empty summary.
			String valueString = sharedPreferences.getString(key, "15");
			settings.timeInterval = Integer.parseInt(valueString);
			
			ListPreference tInterval = (ListPreference)this.findPreference(KEY_PREF_TIME_INTERVAL);
			
	        int index = 0;
	        for (String string : timeIntervalValues) {
				if(string.equals(valueString))
					break;
				index++;
			}
	        if(index >= timeIntervalValues.length)
	        	tInterval.setSummary("");
	        else
	        	tInterval.setSummary(timeIntervalStrings[index]);
        }
	}
	
	/**
	 * Returns the live object with every change made while the listener was registered.
	 */
	public StaffSettings getSettings() {
		return settings;
	}
}
