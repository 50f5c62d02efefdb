package com.eldano.merchant.camera;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.FeedbackDialog;
import com.eldano.merchant.HelpActivity;
import com.eldano.merchant.MenuState;
import com.eldano.merchant.R;
import com.eldano.model.Feedback;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Hosts a single CameraFragment. Subclasses override createFragment to supply their own fragment
 * type, and everything else here works through the base CameraFragment.
 */
public class CameraActivity extends EldanoActivity {
	// members
	protected EldanoApp eldanoApp;
	protected CameraFragment contentFragment;
	private FeedbackDialog dialogFeedback;
	// tag
	private static final String TAG = "CameraActivity";
	
	
	/**
	 * requestWindowFeature has to run before any content is set, so it stays ahead of
	 * super.onCreate and setContentView.
	 */
	@Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// request the window feature
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		// let the parent do its work first
		super.onCreate(savedInstanceState);

		// set the view first
		setContentView(R.layout.activity_camera);

		// initialize data
		initializeData(savedInstanceState);

		// initialize ui
		initializeUi(savedInstanceState);
	}

	/**
	 * The fragment must exist before setHasOptionsMenu and the content swap. After a configuration
	 * change the fragment found by tag is already added, so it is not placed a second time.
	 */
	private void initializeData(Bundle savedInstanceState) {
		// set the members
		eldanoApp = (EldanoApp)getApplication();
		
		// find the frament
		createFragment();
		
		// enable options menu
		contentFragment.setHasOptionsMenu(true);

		// set the content view from the fragment
		if(contentFragment.isAdded() == false)
			replaceContentView(contentFragment);
	}

	private void initializeUi(Bundle savedInstanceState) {
		
		// set some settings.
		ActionBar supportActionBar = getSupportActionBar();

		// enable home button
		supportActionBar.setHomeButtonEnabled(true);

		// enable home as up
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		
		// create the feedback dialog
		dialogFeedback = new FeedbackDialog();
	}
	
	/**
	 * On recreation the fragment manager still holds the old fragment under "frameContent".
	 * Reusing it keeps its state. A new fragment is built only when nothing is found under that
	 * tag.
	 */
	protected void createFragment() {
		// find our camera fragment if config was changed
		contentFragment = (CameraFragment)getSupportFragmentManager().findFragmentByTag("frameContent");
		if(contentFragment == null) {		
			// create a camera fragment
			contentFragment = new CameraFragment();
		}
	}

	/**
	 * Unlisted ids return false, so normal menu processing goes on, including the fragment's own
	 * items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// assume handled
		boolean handled = true;

		// process the request
		switch(item.getItemId()) {
		case R.id.subitem_options_feedback:
			// show the feedback dialog
			showFeedback();
			break;

		case R.id.item_help:
			showHelp();
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the menu items from xml
		MenuInflater inflater = getSupportMenuInflater();
		// The parent's return value still decides whether the menu is shown.
		inflater.inflate(R.menu.camera, menu);

		// let parent handle
		return super.onCreateOptionsMenu(menu);
	}
	
	// override to track start
	@Override
	public void onStart() {
		// let parent first
		super.onStart();
		
		// google analytics
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onResume() {
		// let parent go first		
		super.onResume();
		
		// log resume
		Log.i(TAG, "onResume");
	}
	
	@Override
	public void onPause() {
		// let parent go first
		super.onPause();
		
		// log pause
		Log.i(TAG, "onPause");
	}
	
	@Override
	public void onStop() {
		// let parent first
		super.onStop();
		
		// google analytics
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	// override to log end
	@Override
	public void onDestroy() {
		// let parent go first
		super.onDestroy();
		
		// log destroy
		Log.i(TAG, "onDestroy");
		
		// reset the fragment
		contentFragment = null;
		
		// reset the eldano app
		eldanoApp = null;
	}
	
	/**
	 * Only the back key release gets special handling. While VIEWING it takes the normal path. In
	 * any other state the fragment unwinds its own state first, and the activity goes back only if
	 * the fragment declines. The back key press and all other keys go to the parent.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// assume handled
		boolean returnValue = true;
		
		// check to see the key was up and true
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// check the state of the camera fragment
			if(contentFragment.getViewState() == CameraFragment.ViewState.VIEWING) {
				// parent should handle
				returnValue = super.dispatchKeyEvent(event);
			}
			else {
				// let fragment handle back first, if not, this activity
				if(contentFragment.onBackPressed() == false)
					onBackPressed();
			}
		}
		else
		{
			// let parent handle
			returnValue = super.dispatchKeyEvent(event);
		}
		
		// Stays true when a back release outside VIEWING was handled here, so the event is
		// consumed.
		return returnValue;
	}
	
	@Override
	public MenuState getMenuState() {
		// we are the camera
		return MenuState.Camera;
	}
	
	@Override
	public boolean isExecutionReady() {
		return true;
	}
	
	/**
	 * The listener reads contentFragment when feedback is submitted, not when the dialog opens, so
	 * the reported view state is the one at submit time.
	 */
	protected void showFeedback() {
		// create the dialog listener events
		FeedbackDialog.DialogListener dialogListener = new FeedbackDialog.DialogListener() {
			@Override
			public void onFeedbackGathered(Feedback f) {
				// add ui path
				f.uiPath = "CameraActivity/" + contentFragment.toString();
				
				// add view state
				f.viewState = contentFragment.getViewState().name();
				
				// send the feedback
				EldanoApp app = (EldanoApp)getApplication();
				FeedbackProvider dataProvider = app.getDataProvider().getFeedback();
				dataProvider.sendFeedback(f);
			}
		};
		
		// setup and show it
		dialogFeedback.setDialogListener(dialogListener);
		// The dialog is shown under the fragment tag "feedback".
		dialogFeedback.show(getSupportFragmentManager(), "feedback");
	}
	
	protected void showHelp() {
		// show the contextual help for camera
		HelpActivity.startContextualHelpActivity(this, HelpProvider.ContextualHelp.Camera);
	}
	
	/**
	 * Touches not consumed by any view reach the fragment, and its result is returned as ours.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// pass to fragment
		return this.contentFragment.onTouchEvent(event);
	}
}
