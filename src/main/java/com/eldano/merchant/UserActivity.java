/*
 * Hosts the user-account screen: a single UserFragment in the content frame plus action bar
 * entries for help, feedback and settings. Bill clicks from the fragment open BillActivity with
 * the bill as an extra, and the progress spinner shown then is hidden again in onResume. Settings
 * are edited in SettingsActivity started for a result, and the returned ApplicationSetting
 * replaces the shared one only when it differs. Back presses while the fragment shows a bill or
 * the password form return it to its menu instead of leaving.
 */
package com.eldano.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.dal.SharedData;
import com.eldano.merchant.billing.BillListEvents;
import com.eldano.model.ApplicationSetting;
import com.eldano.model.Bill;
import com.eldano.model.Feedback;

import java.util.ArrayList;

public class UserActivity extends EldanoActivity implements BillListEvents.FragmentListener
{
	//
	// Constants
	//
	private static final String TAG = "UserActivity";
	public static final String INTENT_STATE = "intentState";
	public static final int REQUEST_SETTINGS = 200;
	
	//
	// Members
	//
	private UserFragment contentFragment;
	private ArrayList<Bill> listSelectedBill;
	private SharedData sharedData;
	private FeedbackDialog dialogFeedback;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features have to be requested before the content view is set, so this precedes
		// super.onCreate and setContentView.
		this.requestWindowFeature((long)Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_activity);
		
		initializeData(savedInstanceState);
		
		initializeUi(savedInstanceState);
	}
	
	@SuppressWarnings("unused")
	private void initializeData(Bundle savedInstanceState)
	{
		EldanoApp app = (EldanoApp)getApplication();
		
		sharedData = app.getSharedData();
		
		// Retain or create the fragment that'll render our content.
		FragmentManager manager = getSupportFragmentManager();
		
		// After recreation the existing fragment with this tag is reused, keeping its state; a new
		// one is made only when none is found.
		contentFragment = (UserFragment)manager.findFragmentByTag("frameContent");
		if(contentFragment == null)
			contentFragment = new UserFragment();
		
		// Lets the fragment contribute its own items to the options menu built in
		// onCreateOptionsMenu.
		contentFragment.setHasOptionsMenu(true);
		replaceContentView(contentFragment);
	}
	
	@SuppressWarnings("unused")
	private void initializeUi(Bundle savedInstanceState)
	{
		ActionBar ab = getSupportActionBar();
		
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.user_title_view_bill);
		
		// One dialog instance is reused for every feedback request; showFeedback replaces its
		// listener each time.
		dialogFeedback = new FeedbackDialog();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventConsumed = true;
		
		switch(item.getItemId())
		{
			case R.id.item_help:
			{
				showHelp();
				break;
			}
			case R.id.subitem_options_feedback:
			{
				showFeedback();
				break;
			}
			case R.id.subitem_options_settings:
			{
				showSettings();
				break;
			}
			default:
			{
				// Unhandled items return false so the framework can keep dispatching them.
				eventConsumed = false;
				break;
			}
		}
		
		return eventConsumed;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		com.actionbarsherlock.view.MenuInflater inflater = this.getSupportMenuInflater();
		
		inflater.inflate(R.menu.user, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed()
	{
		// Bill and ChangePassword are inner states of the fragment; Summary and any other state
		// leave the activity.
		switch(contentFragment.getViewState())
		{
			case Bill:
			case ChangePassword:
				// Internal state, return to menu.
				contentFragment.processMenuEventHome();
				break;
			case Summary:
			default:
				// Let Android handle this hardware event.
				super.onBackPressed();
				
				// Applied after the activity finishes so the closing animation replaces the
				// default one.
				overridePendingTransition(R.anim.model_close_in, R.anim.model_close_out);
				break;
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Hides the spinner turned on by onBillClicked once the user comes back to this screen.
		setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(listSelectedBill != null)
		{
			listSelectedBill.clear();
			listSelectedBill = null;
		}
		
		contentFragment = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Non-OK results, including a cancelled settings screen, are only logged, and the request
		// code is not dispatched further.
		if(resultCode != RESULT_OK)
			Log.e(TAG, "onActivityResult: The intent [" + requestCode + "] didn't succeed.");
		else
		{
			if(data == null)
				Log.e(TAG, "onActivityResult: The intent [" + requestCode + "] should have data.");
			else
			{
				Bundle intentData = data.getExtras();
				
				switch(requestCode)
				{
					case UserActivity.REQUEST_SETTINGS:
					{
						processSettingsResult(intentData);
						break;
					}
					default:
					{
						// Other request codes reach the base class only when the result is OK and
						// carries data.
						super.onActivityResult(requestCode, resultCode, data);
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void onBillClicked(Bill bill)
	{
		setSupportProgressBarIndeterminateVisibility(true);
		
		Intent intent = new Intent(getApplicationContext(), BillActivity.class);
		
		// Compiles only because Bill is Serializable or Parcelable, which putExtra requires;
		// BillActivity reads it back under the key "Bill".
		intent.putExtra("Bill", bill);
		
		startActivity(intent);
		
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	@Override
	public void onBillLongClicked(Bill bill)
	{
		;
	}
	
	@Override
	public MenuState getMenuState()
	{
		// This screen always reports the UserAccount menu state, whatever the fragment shows.
		return MenuState.UserAccount;
	}
	
	@Override
	public boolean isExecutionReady()
	{
		return true;
	}
	
	//
	// Helper Functions
	//
	private void processSettingsResult(Bundle intentData)
	{
		// Reads the same "intentApp" key that showSettings uses to send the current settings.
		ApplicationSetting settings = (ApplicationSetting)intentData.get("intentApp");
		if(settings == null)
			Log.e(TAG, "processSettingsResult: No settings were provided.");
		else
		{
			ApplicationSetting actualSettings = sharedData.applicationSettings;
			
			// Updates shared data only when ApplicationSetting.equals reports a change, so an
			// unchanged return costs nothing.
			if(!actualSettings.equals(settings))
			{
				sharedData.updateApplicationSettings(settings);
			}
		}
	}
	
	private void showSettings()
	{
		ApplicationSetting settings = sharedData.applicationSettings;
		if(settings == null)
			Log.e(TAG, "showSettings: The current application is null, can't show the settings");
		else
		{
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			// The intent asks SettingsActivity for its application-settings mode; the result
			// returns through REQUEST_SETTINGS.
			intent.putExtra(SettingsActivity.INTENT_MODE, SettingsActivity.MODE_APP);
			intent.putExtra("intentApp", settings);
			startActivityForResult(intent, UserActivity.REQUEST_SETTINGS);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}
	
	private void showFeedback()
	{
		dialogFeedback.setDialogListener(new FeedbackDialog.DialogListener()
		{
			@Override
			public void onFeedbackGathered(Feedback feedback)
			{
				
				// The path combines the screen name with the fragment's toString, since no finer
				// view state is reported here.
				feedback.uiPath = "UserActivity/" + contentFragment.toString();
				feedback.viewState = "Not available";
				
				// Relies on the application context being the EldanoApp instance.
				EldanoApp eldanoApp = (EldanoApp)getApplicationContext();
				FeedbackProvider provider = eldanoApp.getDataProvider().getFeedback();
				provider.sendFeedback(feedback);
			}
		});
		// Shown under the "feedback" tag in the support fragment manager; the listener above runs
		// once the user submits.
		dialogFeedback.show(getSupportFragmentManager(), "feedback");
	}
	
	@SuppressWarnings("unused")
	private void showHelp()
	{
		HelpActivity.startContextualHelpActivity(this, HelpProvider.ContextualHelp.UserAccount);
	}
}
