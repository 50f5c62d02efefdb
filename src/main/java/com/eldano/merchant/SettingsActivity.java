package com.eldano.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceFragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.eldano.model.ApplicationSetting;
import com.eldano.model.BusinessSettings;
import com.eldano.model.ServiceSettings;
import com.eldano.model.StaffSettings;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * Generic activity for editing of any preferences.
 * 
 * In fact, this implementation takes a parameter in order to indicate which
 * type of settings it should be managing (staff, company, services, etc.).
 */
public class SettingsActivity extends SherlockActivity {
	// ======================================
	// Private Constants
	// ======================================
	// ===== Logging
	private static final String TAG = "SettingsActivity";
	
	// ===== Mode Selectors
	/** Manage application specific settings. */
	public static final int MODE_APP = 0;
	/** Manage staff specific settings. */
	public static final int MODE_STAFF = 1;
	/** Manage service specific settings. */
	public static final int MODE_SERVICE = 2;
	/** Manage merchant specific settings. */
	public static final int MODE_MERCHANT = 3;
	
	// ===== Intent Data Keys
	public static final String INTENT_ADMIN = "isAdmin";
	public static final String INTENT_MODE = "intentMode";
	public static final String INTENT_APP = "intentApp";
	public static final String INTENT_RULES = "intentRules";
	public static final String INTENT_STAFF = "intentStaff";
	public static final String INTENT_SERVICE = "intentService";
	public static final String INTENT_BUSINESS = "intentBusiness";
	
	// ======================================
	// Private Members
	// ======================================
	private PreferenceFragment contentFragment;
	private String activityTitle;
	
	private int mode;
	
	// ======================================
	// Constructor / Initialization
	// ======================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is added, so this call stays
		// first.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		super.onCreate(savedInstanceState);
		
		// Read the Intent Bundle in order to know which settings to display.
		Bundle b = this.getIntent().getExtras();
		
		if( b == null ) {
			throw new IllegalArgumentException("Can't make use of a setting activity without data.");
		}
		
		// A missing mode reads as 0, which selects MODE_APP.
		mode = b.getInt(INTENT_MODE);
		switch( mode ) {
			case MODE_APP: {
				// Basic Information
				activityTitle = this.getString( R.string.app_settings_title);
				contentFragment = new AppSettingsFragment();
				
				// Check the required data.
				ApplicationSetting settings = (ApplicationSetting) b.getParcelable(INTENT_APP);				
				// The extras are only validated here. The whole bundle is passed to the fragment,
				// which reads the same keys itself.
				if( settings == null ){
					throw new IllegalArgumentException("You must specify an application setting when trigerring the activity.");
				}
				break;
			}
			case MODE_STAFF: {
				// Basic Information
				activityTitle = this.getString( R.string.staff_settings_title);
				contentFragment = new StaffSettingsFragment();
				
				// Check the required data.
				StaffSettings settings = (StaffSettings) b.getParcelable(INTENT_RULES);				
				if( settings == null ){
					throw new IllegalArgumentException("You must specify a staff setting when triggering the activity.");
				}
				break;
			}
			case MODE_SERVICE: {
				// Basic Information
				activityTitle = this.getString( R.string.service_settings_title);
				contentFragment = new ServiceSettingsFragment();
				
				// Check the required data.
				ServiceSettings settings = (ServiceSettings) b.getParcelable(INTENT_SERVICE);
				if( settings == null ){
					throw new IllegalArgumentException("You must specify a service setting when triggering the activity.");
				}
				break;
			}
			case MODE_MERCHANT: {
				// Basic Information
				activityTitle = this.getString( R.string.business_settings_title);
				contentFragment = new BusinessSettingsFragment();
				
				// Check the required data.
				BusinessSettings settings = (BusinessSettings) b.getParcelable(INTENT_BUSINESS);
				if( settings == null ){
					throw new IllegalArgumentException("You must specify a business setting when triggering the activity.");
				}
				break;
			}
			default: {
				// Unknown modes stop the activity here, so onStart and processHomeEvent only ever
				// see the four listed modes.
				throw new IllegalArgumentException("The provided mode (" + mode + ") is not a supported mode for this activity.");
			}
		}

		// Create the action bar.
		final ActionBar actionBar = this.getSupportActionBar();
		// Enabling home lets android.R.id.home reach onOptionsItemSelected, which returns the
		// edited settings.
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(activityTitle);
		
		// Transmit to the fragment the data received by the Intent.
		contentFragment.setArguments(b);
		// Display the partial content in the android "content" view for this activity.
		getFragmentManager().beginTransaction().replace(android.R.id.content, contentFragment, "content").commit();
		
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Fallback name for a mode not listed below, although onCreate already rejects those.
		String screenName = "Settings - Undefined";
		Tracker easyTracker = EasyTracker.getInstance(this);
		switch( mode ) {
			case MODE_APP:
				screenName = "Settings - Application";
				break;
			case MODE_STAFF:
				screenName = "Settings - Personnel";
				break;
			case MODE_SERVICE:
				screenName = "Settings - Service";
				break;
			case MODE_MERCHANT:
				screenName = "Settings - Merchant";
				break;
			default:
				break;
		}
		// "&cd" sets the screen name sent with the app view hit.
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	// ======================================
	// Event Handling
	// ======================================
	/**
	 * Method invoked when an option of the menu is selected. Handles the
	 * standard behavior.
	 * 
	 * @param item
	 *            Information about the menu item that was selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is consumed. Other items return false so the default handling still
		// runs.
		boolean consumed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			processHomeEvent();
			break;
		default:
			consumed = false;
			break;
		}
		return consumed;
	}	
	
	// ======================================
	// Presentation view
	// ======================================	
	/**
	 * Method invoked when the home button is pressed. Returns the edited settings
	 * to the calling activity and closes this one.
	 */
	
	public void processHomeEvent() {
		// Only the home button returns data. Leaving with Back finishes without setResult, so the
		// caller receives RESULT_CANCELED.
		Intent i = new Intent();
		
		// Get the content fragment and extract the data.
		PreferenceFragment contentFragment;
		// Found by the "content" tag given in onCreate. The cast below must match the fragment
		// type created for this mode.
		contentFragment = (PreferenceFragment) getFragmentManager().findFragmentByTag("content");
		Parcelable p;
		switch( mode ) {
			case MODE_APP: {
				AppSettingsFragment f = (AppSettingsFragment) contentFragment;
				p = f.getSettings(); 					
				i.putExtra(INTENT_APP, p);
				break;
			}
			case MODE_STAFF: {
				StaffSettingsFragment f = (StaffSettingsFragment) contentFragment;
				p = f.getSettings(); 					
				i.putExtra(INTENT_STAFF, p);
				break;
			}
			case MODE_SERVICE: {
				ServiceSettingsFragment f = (ServiceSettingsFragment) contentFragment;
				p = f.getSettings();
				// getSettings also converts the duration extras into minutes before the object is
				// returned.
				i.putExtra(INTENT_SERVICE, p);
				break;
			}
			case MODE_MERCHANT: {
				BusinessSettingsFragment f = (BusinessSettingsFragment) contentFragment;
				p = f.getSettings(); 					
				i.putExtra(INTENT_BUSINESS, p);
				break;
			}
			default: {
				throw new IllegalArgumentException("The provided mode (" + mode + ") is not a supported mode for this activity.");
			}
		}

		// Set appropriate results.
		setResult(RESULT_OK, i );
		finish();
		// Called right after finish so the slide animation applies to this exit.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
}
