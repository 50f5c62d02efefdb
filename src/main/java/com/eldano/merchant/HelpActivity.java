package com.eldano.merchant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.HelpProvider;
import com.eldano.model.HelpTopic;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Hosts help in one of two modes. In TopMenu mode, the topic list is shown first and the topic
 * view is pushed over it on the back stack. In ContextualHelp mode, a single topic view is shown
 * directly. The first fragment always goes into the content frame under the tag "frameContent".
 */
public class HelpActivity 
		extends EldanoActivity
		implements
			HelpListFragment.HelpListFragmentListener,
			FragmentManager.OnBackStackChangedListener {

	// --------------------------------------
	// Enumerations
	// --------------------------------------
	private enum StartingMode {
		/**
		 * Default mode, used when no valid contextual help extra was passed. Up pops back to the
		 * list or toggles the side menu.
		 */
		TopMenu,
		/**
		 * Mode used when the INTENT_CONTEXTUAL_HELP extra holds a HelpProvider.ContextualHelp. Up
		 * always finishes the activity.
		 */
		ContextualHelp
	}
	
	// --------------------------------------
	// Private members
	// --------------------------------------
	private static final int CONTENT_VIEW_ID = R.id.content_frame;
	
	/**
	 * The extra's value must be a HelpProvider.ContextualHelp. Any other value, or null, makes the
	 * activity start in TopMenu mode.
	 */
	public static final String INTENT_CONTEXTUAL_HELP = "contextualHelp";
	private static final String LOCAL_HELP_TAG = "localHelp";
	
	private static final String TAG = "HelpActivity";
	
	private EldanoApp eldanoApp;
	private boolean isExecutionReady;
	
	private HelpProvider helpProvider;
	private StartingMode startingMode;
	private HelpProvider.ContextualHelp contextualHelp;
	private HelpListFragment helpListFragment;
	private HelpViewFragment helpViewFragment;
	
	// --------------------------------------
	// Overriden methods
	// --------------------------------------
	@Override
	public void onBackPressed() {
		
		// Save our state
		boolean isTop = (getSupportFragmentManager().getBackStackEntryCount() == 0);
		
		// Call our superclass
		super.onBackPressed();
		
		// Apply out transition in case we left from the top level
		if (isTop) {
			// This runs after super so the close animation applies to the finishing activity. When
			// back only popped a fragment, the activity stays and no transition is set.
			overridePendingTransitionForHelp();
		}
	}
	
	/**
	 * In TopMenu mode, Up first pops a stacked topic view. Only when nothing is left to pop does
	 * it toggle the side menu.
	 */
	private void onUpPressed() {
		
		switch (startingMode) {
		case TopMenu:
			
			// popBackStackImmediate returns false when the back stack is empty, which means the
			// list is on top.
			if (!getSupportFragmentManager().popBackStackImmediate()) {
				
				// We are on top so just toggle our menu
				toggle();
			}			
			break;
		case ContextualHelp:
			
			// finish() comes before the transition override so the close animation replaces the
			// default exit animation.
			finish();
			overridePendingTransitionForHelp();
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The activity is being created.
		super.onCreate(savedInstanceState);
		
		// First things first: we always need a view
		setContentView(R.layout.help_activity);
		
		// Restore data
		this.initializeData(savedInstanceState);
		
		// Create UI
		this.initializeUi(savedInstanceState);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Helps identify activity for analytics
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Helps identify activity for analytics
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	private void initializeData(Bundle savedInstanceState) {
		
		// Resolve our activity data
		eldanoApp = (EldanoApp) getApplication();
    	helpProvider = eldanoApp.getDataProvider().getHelp();
    	// The mode stays TopMenu unless the extra below passes the type check.
    	startingMode = StartingMode.TopMenu;
    	Bundle extraData = this.getIntent().getExtras();
    	if (extraData != null) {
    		Object objectHelpTopic = extraData.get(INTENT_CONTEXTUAL_HELP);
    		
    		// Validate contextual help data
    		if (objectHelpTopic != null && (objectHelpTopic instanceof HelpProvider.ContextualHelp)) {
    			this.contextualHelp = (HelpProvider.ContextualHelp) objectHelpTopic;
    			startingMode = StartingMode.ContextualHelp;
    			Log.d(TAG, "Starting with " + contextualHelp);
    		}
    	}
    	
		// This stays null when the fragment manager restored a fragment tagged "frameContent"
		// after recreation. The transaction below is then skipped and the restored fragment is
		// kept.
		Fragment startingFragment = null;
    	
		// Start menu for handling help
		if (startingMode == StartingMode.TopMenu) {
			
			// Try to get stored fragments first
			this.helpListFragment = (HelpListFragment) getSupportFragmentManager().findFragmentByTag("frameContent");
	    	
	    	if (this.helpListFragment == null) {
	    		
	    		// Create our container frame
	    		this.helpListFragment = new HelpListFragment();
	    		startingFragment = this.helpListFragment;
	    	}
	    	
	    	// This is set on restored instances too, because the listener is a plain field that
	    	// HelpListFragment clears in onDetach.
	    	this.helpListFragment.setFragmentListener(this);
			
	    	// The topic view is found under LOCAL_HELP_TAG only if it was on the back stack.
	    	// Otherwise a fresh instance waits for onTopicSelected.
	    	this.helpViewFragment = (HelpViewFragment) getSupportFragmentManager().findFragmentByTag(LOCAL_HELP_TAG);
	    	
	    	if (this.helpViewFragment == null) {
	    		this.helpViewFragment = new HelpViewFragment();
	    	}
		}
		
    	// Host a fragment to autostart contextual help
    	if (startingMode == StartingMode.ContextualHelp) {
    		
    		// Try to get stored fragments first
			this.helpViewFragment = (HelpViewFragment) getSupportFragmentManager().findFragmentByTag("frameContent");
	    	
	    	// A restored topic view reloads its topic from its own saved state, so the context
	    	// lookup is skipped.
	    	if (this.helpViewFragment == null) {
	    		
	    		// Create our container frame
	    		this.helpViewFragment = new HelpViewFragment();
	    		startingFragment = this.helpViewFragment;
	    		
	    		// Set selected topic
		    	HelpTopic helpTopic = this.helpProvider.getHelpTopicByContext(this.contextualHelp);
		    	this.helpViewFragment.setStartingTopic(helpTopic);
	    	}
    	}
    	
    	// Replace the starting fragment into the UI frame
    	if (startingFragment != null) {
    		// The "frameContent" tag must match the lookups above, or recreation would add a
    		// second fragment.
    		this.getSupportFragmentManager().beginTransaction().replace(
    				CONTENT_VIEW_ID,
    				startingFragment,
    				"frameContent").commit();
    	}
    	
    	// Listen to changes in the back stack to redraw ABar
    	getSupportFragmentManager().addOnBackStackChangedListener(this);
    	
    	// Mark us as ready
		isExecutionReady = true;
	}
		
	private void initializeUi(Bundle savedInstanceState) {
		
		// The activity is configured, create UI elements 
		synchronizeActionBar();
	}
		
	@Override
	public MenuState getMenuState() {
		return MenuState.Help;
	}
	
	@Override
	public boolean isExecutionReady() {
		// This is only true once initializeData has finished.
		return isExecutionReady;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean isConsumed = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// Only the home (Up) item is consumed. Every other item reports false.
			this.onUpPressed();
			break;
		default:
			isConsumed = false;
		}
		
		return isConsumed;
	}

	// --------------------------------------
	// HelpListFragment.HelpListFragmentListener 
	// --------------------------------------
	@Override
	public void onTutorialSelected() {
		Intent startIntent = new Intent(HelpActivity.this, TutorialActivity.class);
		startActivity(startIntent);
		overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
	}
	
	@Override
	public void onTopicSelected(HelpTopic topic) {
		
		// Set starting topic and fire transaction
		this.helpViewFragment.setStartingTopic(topic);
		// The single helpViewFragment instance replaces the list and is added to the back stack,
		// so Back and Up return to the list. The pop animations slide the other way.
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
				.replace(CONTENT_VIEW_ID, this.helpViewFragment, LOCAL_HELP_TAG)
				.addToBackStack(null)
				.commit();

		// We are going into a different window
		this.synchronizeActionBar();
	}
	
	// --------------------------------------
	// Other methods
	// --------------------------------------
	private void overridePendingTransitionForHelp() {
		
		// Both modes currently use the same close animation.
		switch (startingMode) {
		case TopMenu:
			overridePendingTransition(R.anim.model_close_in, R.anim.model_close_out);
			break;
		case ContextualHelp:
			overridePendingTransition(R.anim.model_close_in, R.anim.model_close_out);
			break;
		}
	}
	
	@Override
	public void onBackStackChanged() {
		// commit() is asynchronous, so the back stack count is only reliable here. The sync in
		// onTopicSelected may still see the old count.
		this.synchronizeActionBar();
	}

	private void synchronizeActionBar() {
		
		// The Up arrow shows in contextual mode, or when a topic is stacked over the list. The
		// home button stays enabled even on the top list, so a tap can toggle the menu.
		boolean isHomeEnabled = (startingMode == StartingMode.ContextualHelp)
				|| (getSupportFragmentManager().getBackStackEntryCount() > 0);
		
		// Now set up the action bar.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(isHomeEnabled);
		actionBar.setTitle(R.string.title_help);
		if (isHomeEnabled) {
			actionBar.setIcon(R.drawable.ic_assistant);
		} else {
			actionBar.setIcon(R.drawable.ic_assistant_menu);
		}
	}
	
	// --------------------------------------
	// Static methods
	// --------------------------------------
	public static void startContextualHelpActivity(Activity callingActivity, HelpProvider.ContextualHelp context) {
		
		// Call activity
		Intent intent = new Intent(callingActivity, HelpActivity.class);
		intent.putExtra(INTENT_CONTEXTUAL_HELP, context);
		callingActivity.startActivity(intent);
		
		// add transition animation according to current configuration.
		overridePendingOpenTransition(callingActivity);
	}
	
	/**
	 * Starts the contextual help with the "noMenu" flag set in the intent.
	 */
	public static void startContextualHelpActivityWithoutSession(Activity callingActivity, HelpProvider.ContextualHelp context) {
		
		// Call activity
		Intent intent = new Intent(callingActivity, HelpActivity.class);
		intent.putExtra(INTENT_CONTEXTUAL_HELP, context);
		intent.putExtra("noMenu", true);
		callingActivity.startActivity(intent);
		
		// add transition animation according to current configuration.
		overridePendingOpenTransition(callingActivity);
	}
	
	public static void overridePendingOpenTransition(Activity callingActivity) {
		// Pairs with the model_close animations used when help closes.
		callingActivity.overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
	}
}
