/*
 * Hosts a TimeBlockFragment for creating or editing one TimeBlock. initializeData takes the block
 * from saved state, then from the intent extras, and otherwise builds a new one from an initial
 * date. It then requests the staff list from the provider. The Done item saves through SharedData
 * only when the fragment validates, and then closes. isNew chooses insert or update, the title and
 * the closing animation.
 */
package com.eldano.merchant;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.SharedData;
import com.eldano.dal.StaffProvider;
import com.eldano.model.Staff;
import com.eldano.model.TimeBlock;
import com.eldano.utils.DateUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;
import java.util.Date;

public class TimeBlockActivity extends EldanoActivity {

	private static final String TAG = "TimeBlockActivity";
	
	// Intents
	public static final String INTENT_DATE = "initDate";
	public static final String INTENT_ID = "idTimeBlock";
	public static final String INTENT_BLOCK = "timeBlock";
	public static final String INTENT_NEW = "isNewTimeBlock";
	
	// UI
	public static final int LAYOUT_ID = R.layout.timeblock_activity;
	
	// State
	private static final String STATE_IS_NEW = "isNew";
	/**
	 * This key has the same string as INTENT_BLOCK, "timeBlock".
	 */
	private static final String STATE_CURRENT_TIME_BLOCK = INTENT_BLOCK;
	
	// UI
	private TimeBlockFragment contentFragment;
	
	// Operation state
	private boolean isNew;
	private TimeBlock currentTimeBlock;
	private SharedData sharedData;
	private StaffProvider staffProvider;
	private boolean isExecutionReady;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(LAYOUT_ID);
		initializeData(savedInstanceState);
		initializeUi(savedInstanceState);
	}
	
	private void initializeData(Bundle savedInstanceState) {
		// Get the data provider and shared data.
		EldanoApp app = (EldanoApp) getApplication();
		staffProvider = app.getDataProvider().getStaff();
		sharedData = app.getSharedData();
		
		// Get an existing TimeBlock or create a new one base on this Activity initialization context.
		isNew = false;
		isExecutionReady = false;
		
		if(savedInstanceState != null) {
			// Restore the state after a configuration changes.
			isNew = savedInstanceState.getBoolean(STATE_IS_NEW);
			currentTimeBlock = (TimeBlock)savedInstanceState.getSerializable(STATE_CURRENT_TIME_BLOCK);
			// After a configuration change the fragment manager has already restored the fragment,
			// so it is found by tag rather than created and replaced.
			contentFragment = (TimeBlockFragment) getSupportFragmentManager().findFragmentByTag("frameContent");
			isExecutionReady = true;
		}
		else
		{
			Bundle extras = getIntent().getExtras();
			Date initialDate = null;
			
			// Check the initial parameters passed with the intent.
			if(extras == null) {
				// Without extras the activity always creates a new block.
				isNew = true;
				currentTimeBlock = null;
			}
			else {
				// Find the TimeBlock requested by intent.
				isNew = extras.getBoolean(INTENT_NEW, true);
				
				// A new block looks for an initial date for the open action.
				initialDate = (Date)extras.getSerializable(INTENT_DATE);
				
				// An existing block looks for another time block.
				currentTimeBlock = (TimeBlock)extras.getSerializable(INTENT_BLOCK);
			}			
			
			// Verify an existing block.
			if(!isNew && currentTimeBlock == null) {
				// An edit request without a block falls back to creating a new one rather than
				// failing.
				Log.w(TAG, "Requested time block edit without any time block, creating a new one instead.");
				isNew = true;
			}
		
			if(isNew) {
				currentTimeBlock = new TimeBlock();
				
				// With no date supplied, the block starts from the current time.
				if(initialDate == null)
					initialDate = Calendar.getInstance().getTime();
				
				// Initialize some default more useful timeblock. 
				DateUtils.DateRange defaultRange = DateUtils.getHourRange(DateUtils.getTimeRoundedUpToMinuteMultiple(initialDate, 15));
				currentTimeBlock.start = defaultRange.start;
				currentTimeBlock.end = defaultRange.end;
			}
			
			// Set-up the time block editor fragment.
			contentFragment = new TimeBlockFragment();
			contentFragment.setTimeBlock(currentTimeBlock);
			
			replaceContentView(contentFragment);
			isExecutionReady = true;
		}
		
		// Request an updated list of staff.
		staffProvider.getStaffList(false);
	}
	
	private void initializeUi(Bundle savedInstanceState) {	
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		updateActivityTitleFromState();
	}
	
	private void updateActivityTitleFromState() {
		String newTitle = null;
		
		if(isNew)
			newTitle = getString(R.string.timeblock_title_new);
		else
			newTitle = getString(R.string.timeblock_title_edit);
		
		ActionBar actionBar = getSupportActionBar();
		// The action bar may be null, so the title is set only when one exists.
		if(actionBar != null)
			actionBar.setTitle(newTitle);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(STATE_IS_NEW, isNew);
		// Both values are saved so that the restore branch of initializeData can skip the intent
		// extras.
		outState.putSerializable(STATE_CURRENT_TIME_BLOCK, currentTimeBlock);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	boolean handled = false;

    	switch (item.getItemId()) {
    		case R.id.item_done: {
    			handled = true;
    			
    			// Save the edited or new Timeblock.
    			if(contentFragment.isValid()) {
    				// Perform the save operation.
    				Staff staff = contentFragment.getStaff();
    				TimeBlock timeBlockEdit = contentFragment.getTimeBlock();
    				
    				if(isNew)
    					sharedData.insertTimeBlock(staff, timeBlockEdit);
    				else
    					sharedData.updateTimeBlock(staff, timeBlockEdit);
    				
    				// Close the activity.
    				this.finish();
    				// Called right after finish so that the exit animation matches how the block
    				// was opened.
    				overridePendingTransitionForTimeBlock();
    			}
    		}
    		break;
    		case android.R.id.home: {
    			handled = true;
    			
    			// Close the activity.
				this.finish();
				overridePendingTransitionForTimeBlock();
    		}
    		break;
    	}

        // Items other than Done and Home return false without calling super.
        return handled;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.timeblock, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed () {
		super.onBackPressed();
		
		// The exit animation is applied after the default back handling has finished the activity.
		overridePendingTransitionForTimeBlock();
	}
	
	@Override
	public void onStart() {
		super.onStart();

	    EasyTracker easyTracker = EasyTracker.getInstance(this);

	    // Analytics tracking starts here and is paired with activityStop in onStop.
	    easyTracker.activityStart(this);
	}
	
	// Override activity states.
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStop(this);
	}
	
	@Override
	public void onDestroy() {
		// References are cleared before super.onDestroy; nothing after this point may use them.
		sharedData = null;
		staffProvider = null;
		currentTimeBlock = null;
		contentFragment = null;

		super.onDestroy();
	}
	
	@Override
	public MenuState getMenuState() {
		return MenuState.Calendar;
	}

	@Override
	public boolean isExecutionReady() {
		return isExecutionReady;
	}
	
	/**
	 * A new block closes with the model_close animations and an existing one closes with the
	 * slide_right animations.
	 */
	public void overridePendingTransitionForTimeBlock() {
		if(isNew)
			overridePendingTransition(R.anim.model_close_in, R.anim.model_close_out);
		else
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
}
