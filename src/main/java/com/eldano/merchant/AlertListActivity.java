/*
 * Screen listing the user's alerts, shown through an AlertListFragment that reports clicks back
 * here. Clicking a New alert first asks the alert provider to mark it Read, then opens one of
 * three alert activities chosen by alert type, passing the alert under "alert". A tips dialog is
 * shown on resume until the user's persistence says the alert tips were displayed, and analytics
 * are told when the activity starts and stops.
 */
package com.eldano.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.AlertProvider;
import com.eldano.dal.AlertProviderEvents;
import com.eldano.merchant.alerts.AlertListEvents;
import com.eldano.merchant.help.TipsDialog;
import com.eldano.model.Alert;
import com.eldano.model.AlertStatus;
import com.eldano.model.AlertType;
import com.eldano.model.Profile;
import com.eldano.utils.DateUtils;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Listens for status results only so it can pass itself to updateAlertStatus; the callback does
 * nothing.
 */
public class AlertListActivity extends EldanoActivity implements AlertListEvents.FragmentListener, AlertProviderEvents.AlertStatusChangeListener {
	private static final String TAG = "AlertListActivity";
	
	// execution
	private boolean isExecutionReady;
	
	// data
	private AlertProvider alertProvider;
	
	// content
	private AlertListFragment contentFragment;
	
	// help
	private TipsDialog dialogTips;	

	/**
	 * The progress window feature is requested before super.onCreate and setContentView, because
	 * Android rejects window features once content has been set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// window initialization
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_list_activity);

		// initializations
		initializeData(savedInstanceState);
		// Runs after initializeData and creates dialogTips, which onResume needs.
		initializeUi(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A dialog restored under the "tips" tag (for example after recreation) is reused rather
		// than shown again.
		Fragment dialog = getSupportFragmentManager().findFragmentByTag("tips");
		
		// The profile's user id selects the per-user persistence that records whether the alert
		// tips were displayed.
		if (dialog == null) {
			EldanoApp app = (EldanoApp) getApplication();
			Profile p = app.getSession().getProfile();
			UserPersistence user = app.getUserPersistence(p.userId);
			
			// isAdded also stops a second show of the same dialog instance.
			if (!user.getTipDisplayedAlerts() &&
				!dialogTips.isAdded())
			{			
				dialogTips.show(getSupportFragmentManager(), "tips");
			}
		}
	}


	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	

	/**
	 * Creates the content fragment, makes this activity its listener, installs it, and only then
	 * marks execution ready.
	 */
	private void initializeData(Bundle savedInstanceState) {
		// data model and modules
		EldanoApp app = (EldanoApp) getApplication();
		alertProvider = app.getDataProvider().getAlert();
		
		// fragment for content view
		contentFragment = new AlertListFragment();
		// The fragment reports clicks through the FragmentListener methods below.
		contentFragment.setViewListener(this);
		
		// by default, show content view
		replaceContentView(contentFragment);
		
		// we can refresh all menus and action bar from now
		isExecutionReady = true;
	}
	
	/**
	 * Sets the action bar title and home button, and prepares the tips dialog in alert mode with
	 * its main page path.
	 */
	private void initializeUi(Bundle savedInstanceState) {
		// action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle(R.string.alert_list_title);
		
		// help dialog
		dialogTips = new TipsDialog();
		dialogTips.setMode(TipsDialog.Mode.Alert);
		dialogTips.setHtmlMain(getString(R.string.tips_dialog_path_alert));
	}
	
	/*
	 * Accessors
	 */
	@Override
	public MenuState getMenuState() {
		return MenuState.Alerts;
	}
	
	/**
	 * Reports false until initializeData has installed the content fragment.
	 */
	@Override
	public boolean isExecutionReady() {
		return isExecutionReady;
	}
	
	/*
	 * Menus and actionbar
	 */	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is consumed, and it calls toggle(); any other item returns false so
		// it is passed on.
		boolean eventConsumed = true;
		
		switch (item.getItemId()) 
		{
			case android.R.id.home: {
				toggle();
				break;
			}
			
			default:
				eventConsumed = false;
		}
		
		return eventConsumed;
	}
	

	/*
	 * AlertListEvents.FragmentListener
	 */	
	@Override
	public void onAlertClicked(Alert alert) {
		Intent i;
		
		if (alert.status == AlertStatus.New) {
			// notify the server that the alert was read
			alertProvider.updateAlertStatus(alert, AlertStatus.Read, this);
		}
		
		// open the alert if recognized as one of the supported ones
		switch (alert.type) {
		// Each supported type opens its own activity with the whole alert as a parcelable extra;
		// other types open nothing.
		case Appointment:
			i = new Intent(getApplicationContext(), AlertActivity.class);
			i.putExtra("alert", alert);
			startActivity(i);
			break;
			
		case OpenBooking:
			i = new Intent(getApplicationContext(), AlertOpenBookingActivity.class);
			i.putExtra("alert", alert);
			startActivity(i);
			break;
			
		case Dispatch:
			i = new Intent(getApplicationContext(), AlertDispatchActivity.class);
			i.putExtra("alert", alert);
			startActivity(i);
			break;
		}
		
		// Applied after every click, including types that opened nothing.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	@Override
	public void onAlertLongClicked(Alert alert) {
		// no op
	}
	
	@Override
	public void onRangeClicked(DateUtils.DateRange range) {
		// no op
	}


	/**
	 * Marking an alert as Read needs no follow-up here, so the result is ignored.
	 */
	@Override
	public void onAlertStatusUpdated(boolean success, Alert alert) {
		// no op
	}


	/**
	 * Drops the provider reference; initializeData sets it again when a new instance is created.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// clean up
		alertProvider = null;
	}	
}
