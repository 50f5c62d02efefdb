/*
 * Edits an ApplicationSetting passed in the fragment arguments under "intentApp". Its four alert
 * fields are copied into the default shared preferences so a preference screen can edit them. Each
 * change is then copied back into the same object, which getSettings returns. Values are written
 * before the layout is inflated, the change listener is active only between onResume and onPause,
 * and onDestroy deletes the four keys again.
 */
package com.eldano.merchant;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.eldano.model.ApplicationSetting;
import com.eldano.ui.DurationPreferenceDialog;

public class AppSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	/**
	 * These keys connect the preference screen, the temporary entries and the branches in
	 * onSharedPreferenceChanged.
	 */
	public static final String KEY_PREF_ALERT_SOUND = "prefs_alerts_sound";
	public static final String KEY_PREF_ALERT_VIBRATE = "prefs_alerts_vibration";
	public static final String KEY_PREF_UPDATE_FREQ = "prefs_alerts_update_frequency";
	public static final String KEY_PREF_AUTO_LOG = "prefs_alerts_auto_log";
	
	private ApplicationSetting settings;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
    	// Retrieve the setting object that is carried to the dialog box
    	Bundle b = getArguments();
        if (b == null) 
        {
			throw new IllegalArgumentException("Can't view a setting activity without the data.");
		}
		settings = (ApplicationSetting)b.get("intentApp");
		if (settings == null)
		{
			throw new IllegalArgumentException("Can't view a setting activity without the data.");
		}
        
		 // Since we do not want to pass the object back and forth, we fill it into the preferences
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor prefsEditor = appPreferences.edit();
		prefsEditor.putInt(KEY_PREF_UPDATE_FREQ, settings.alertUpdateFrequency);
		prefsEditor.putBoolean(KEY_PREF_AUTO_LOG, settings.isAutoLogging);
		prefsEditor.putBoolean(KEY_PREF_ALERT_SOUND, settings.isSoundEnabled);
		prefsEditor.putBoolean(KEY_PREF_ALERT_VIBRATE, settings.isVibrationEnabled);
		// commit writes synchronously, so the values are stored before addPreferencesFromResource
		// builds preferences that read them.
		prefsEditor.commit();
		
        addPreferencesFromResource(R.layout.app_preferences);
        
        // The cast requires the update-frequency entry in the layout to be a
        // DurationPreferenceDialog; minutes is its only unit.
        DurationPreferenceDialog pref = (DurationPreferenceDialog)findPreference(KEY_PREF_UPDATE_FREQ);
        pref.setDurationUnits(new String [] {getString(R.string.common_metrics_minutes)});
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
			// Edits are copied into settings only while the fragment is resumed.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();	
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// To make things clean, we remove the preferences from the global app settings
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor prefsEditor = appPreferences.edit();
		// Removing the keys means the next onCreate always starts from the passed object, and no
		// value remains in the default preferences.
		prefsEditor.remove(KEY_PREF_UPDATE_FREQ);
		prefsEditor.remove(KEY_PREF_AUTO_LOG);
		prefsEditor.remove(KEY_PREF_ALERT_SOUND);
		prefsEditor.remove(KEY_PREF_ALERT_VIBRATE);
		prefsEditor.commit();      
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		if (key.equals(KEY_PREF_UPDATE_FREQ)) 
        {
            // The defaults 0 and true apply only if the key is absent when read.
            settings.alertUpdateFrequency = sharedPreferences.getInt(key, 0);
        }
        else if (key.equals(KEY_PREF_AUTO_LOG))
        {
        	settings.isAutoLogging = sharedPreferences.getBoolean(key, true);
        }
        else if (key.equals(KEY_PREF_ALERT_SOUND))
        {
        	settings.isSoundEnabled = sharedPreferences.getBoolean(key, true);
        }
        else if (key.equals(KEY_PREF_ALERT_VIBRATE))
        {
        	settings.isVibrationEnabled = sharedPreferences.getBoolean(key, true);
        }
		
	}
	
	public ApplicationSetting getSettings()
	{
		// Returns the argument object itself, so it reflects every change made on the screen.
		return settings;
	}
}
