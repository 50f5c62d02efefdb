package com.eldano.merchant.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.ServiceGroupFragment;
import com.eldano.model.Profile;
import com.eldano.model.ServiceGroup;

/**
 *	The editable details UI for the service group.
 */
public class GroupViewDetailsRw extends GroupView
{
	/** Tag for logging. */
	private static final String TAG = "GroupViewDetailsRw";
	
	/** Reference to the application context. */
	private Context appContext;
	
	/** Reference to the service group associated to the view. */
	private ServiceGroup currentGroup;
	/** Reference to the activity holding the view. */
	private EldanoActivity parentActivity;
	/** Specific handler for the text change events. */
	private EditTextContentChanged textContentHandler;
	/** Indicates if we're tracking the text changes or not. */
	private boolean isTrackingTextChanges;
	
	/** Text box holding the name of the group. */
	private EditText txtName;
	/** Text box holding the description of the group. */
	private EditText txtDescription;
	
	/** Handler responsible to interpret the action mode. */
	private ActionModeHandler actionModeHandler;
	/** Reference to the current action mode, null if no action mode is requested. */
	private ActionMode actionMode;
	/** Indicates if the Action Mode has been canceled or not. */
	private boolean actionModeCancelled;
	
	
	/** Constructor of GroupView.
	 * @param context
	 * @see android.view.View#View(Context) 
	 */
	public GroupViewDetailsRw(Context context) {
		super(context);
		createLayout(context);
	}
	/** Constructor of GroupView.
	 * @param context
	 * @param attrs
	 * @see android.view.View#View(Context, AttributeSet)
	 */
	public GroupViewDetailsRw(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}
	/** Constructor of GroupView.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 * @see android.view.View#View(Context, AttributeSet, int)
	 */
	public GroupViewDetailsRw(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLayout(context);
	}
	
	/** Initializes the layout specific to the view. 
	 * @param context	Reference to the application context.
	 */
	@SuppressLint("NewApi")
	private void createLayout(Context context)
	{
		//Just save the application context, to display some text properly.
		appContext = context;
		// setLayerType only exists from API 11 (HONEYCOMB); earlier versions keep the default
		// rendering.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			//Render the view with a software layer.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		}
		// Created once per view, so init can attach the same watcher to both text boxes.
		textContentHandler = new EditTextContentChanged();
	}
	
	
	/** Initializes the view. Called just after creating or inflating the Ui.
	 * @param activity	The activity holding the view.
	 * @return	true if it could be properly initialized, false otherwise.
	 */
	@Override
	public boolean init(EldanoActivity activity) {
		boolean result = false;
		EldanoApp eldanoApp = (EldanoApp)activity.getApplication();
		Profile currentProfile = eldanoApp.getSession().getProfile();
		
		// On failure parentActivity, the text boxes and actionModeHandler stay null. Every other
		// method here assumes init returned true.
		if(currentProfile == null) {
			//Closes the session.
			eldanoApp.closeSession(activity, true);
		} else {
			parentActivity = activity;
			//Get references to the views defined in the XML file.
			isTrackingTextChanges = false;
			txtName = (EditText)findViewById(R.id.service_group_details_text_name);
			// Calling init again would add the watcher a second time. The actionMode null check in
			// triggerActionMode still allows only one mode.
			txtName.addTextChangedListener(textContentHandler);
			txtDescription = (EditText)findViewById(R.id.service_group_text_description);
			//Bind the text views to the change listener.
			txtDescription.addTextChangedListener(textContentHandler);
			txtName.requestFocus();
			
			actionModeHandler = new ActionModeHandler();
			
			result = true;
		}
		
		return result;
	}
	/** Called to recover the state.
	 */
	@Override
	public void onRestoreState(Bundle state) {
		if(state != null) {
			// Like setGroup, this refills the text boxes and switches on tracking.
			currentGroup = state.getParcelable("group");
			updateUiFromGroup();
		}
	}
	/** Called whenever the view is attached to the ViewFlipper.
	 */
	@Override
	public void onAttachedToFlipper() {
		// Clears the error marks a failed isValid left on the previous visit.
		txtName.setError(null);
		txtDescription.setError(null);
	}
	/** Updates the UI view from the group info.
	 */
	private void updateUiFromGroup()
	{
		if(currentGroup == null) {
			Log.e(TAG, "The group associated to the view is null; can't updated the Ui.");
		} else {
			//Makes sure we don't enable the action mode while the content is being set programmatically.
			isTrackingTextChanges = false;
			txtName.setText(currentGroup.name);
			txtDescription.setText(currentGroup.shortDesc);
			txtName.requestFocus();
			// Tracking is switched on only after both setText calls. Moving it earlier would open
			// the save mode every time a group is loaded.
			isTrackingTextChanges = true;
		}
	}
	/** Updates the group info from the UI.
	 */
	private void updateGroupFromUi()
	{
		if(currentGroup == null) {
			Log.e(TAG, "The service group associated to the view is null; can't updated the content.");
		} else {
			//Update the group content based on the user input.
			currentGroup.name = txtName.getText().toString().trim();
			// Both values are stored trimmed, e.g. "  Spa  " becomes "Spa".
			currentGroup.shortDesc = txtDescription.getText().toString().trim();
		}
	}
	/** Checks if the information entered by the user is valid to update the service group.
	 * @return	true if everything is properly entered, false otherwise.
	 */
	public boolean isValid() {
		boolean isValid = true;
		// A name made only of spaces counts as empty, while the description may be empty. The
		// group is written only when the name passes, so a failed check leaves it untouched.
		if(txtName.getText().toString().trim().equals("")) {
			txtName.setError(appContext.getString(R.string.service_group_error_details_name_empty));
			isValid = false;
		} else {
			updateGroupFromUi();
		}
		
		return isValid;
	}
	/** Returns the reference to the service group associated with the view.
	 * @return	The group being edited.
	 */
	public ServiceGroup getGroup() {
		// This is the same object isValid writes into, so after a successful check it holds the
		// trimmed input.
		return currentGroup;
	}
	/** Sets the service to be displayed by the service group details view.
	 * @param group		The new service group associated with the view.
	 */
	@Override
	public void setGroup(ServiceGroup group) {
		currentGroup = group;
		updateUiFromGroup();
	}
	
	/** Frees all resources the view might have in use.
	 */
	public void destroy() {
		// The cancel flag is set before finish, so the destroy callback treats this as a cancel
		// rather than a save.
		if(actionMode != null) {
			actionModeCancelled = true;
			actionMode.finish();
			actionMode = null;
		}
		appContext = null;
		currentGroup = null;
		txtName = null;
		txtDescription = null;
		textContentHandler = null;
	}
	
	/** Retrieves the event fired whenever the Back button is pressed.
	 */
	public void onBackPressed()
	{
		if(actionMode == null) {
			// currentGroup must be set here. A groupId of -1 leaves the activity, and any other id
			// returns to the summary.
			if(currentGroup.groupId == -1) {
				//Finish the current activity.
				parentActivity.onBackPressed();
			} else {
				//Going back to the summary view.
				viewListener.onViewStateChanged(ServiceGroupFragment.ViewState.Summary);
			}
		} else {
			//First closes the action Mode before allowing to the activity to be closed.
			actionModeCancelled = true;
			if(actionMode != null) {
				actionMode.finish();
			}
			clearKeyboard();
		}
	}
	/** Hides the keyboard on smartphones or tablets.
	 */
	protected void clearKeyboard()
	{
		//Closes the virtual keyboard if it is displayed.
		View focusedView = parentActivity.getCurrentFocus();
		// Without a focused view there is no window token to hide the keyboard from.
		if(focusedView != null) {
			InputMethodManager imm = (InputMethodManager)parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}
	/** Triggers the Action mode to show the save option whenever data is updated and worth of update.
	 */
	private void triggerActionMode() {
		// Starts at most one mode at a time. It needs init to have set parentActivity and
		// actionModeHandler.
		if(isTrackingTextChanges && actionMode == null) {
			//Then start the proper action Mode
			actionMode = parentActivity.startActionMode(actionModeHandler);
			actionMode.setTitle(R.string.common_menu_save);
		}
	}
	
	/** Handles the action mode whenever it is required.
	 */
	public class ActionModeHandler implements ActionMode.Callback
	{
		/**
		 * Called when action mode is first created. The menu supplied will be used to generate action buttons for the action mode.
		 */
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.service_action_details, menu);
			return true; //Successfully created.
		}
		
		/**
		 * Called to refresh an action mode's action menu whenever it is invalidated.
		 */
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu was not changed on invalidation.
			return false;
		}
		
		/**
		 * Called to report a user click on an action button.
		 */
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean eventHandled = true;
			
			switch(item.getItemId()) {
				// Marks the mode cancelled before finishing, so onDestroyActionMode restores the
				// text instead of saving.
				case R.id.item_cancel_changes:
					actionModeCancelled = true;
					if(actionMode != null) {
						actionMode.finish();
					}
					break;
				
				default:
					// Any finish of the mode without the cancel flag is handled as a save in
					// onDestroyActionMode.
					eventHandled = false;
					break;
			}
			return eventHandled;
		}
		
		/**
		 * Called when an action mode is about to be exited and destroyed.
		 */
		public void onDestroyActionMode(ActionMode mode) {
			// A mode closed without the cancel flag is a save request: the input is validated and
			// then applied.
			if(actionModeCancelled == false) {
				//Apply the changes once the content is validated.
				if(isValid()) {
					viewListener.onApplyChanges();
				} else {
					//If the content entered isn't valid, we wait for a small time to reopen the action Mode.
					Runnable retryAction = new Runnable() {
						public void run() {
							triggerActionMode();
						}
					};
					// The retry runs from the message queue after this callback has set actionMode
					// to null, so triggerActionMode can open a new mode.
					GroupViewDetailsRw.this.postDelayed(retryAction, 100);
				}
			} else {
				clearKeyboard();
				// Refills the boxes from the unchanged group, discarding the edits. Tracking is
				// off during the refill, so no new mode opens.
				updateUiFromGroup();
			}
			
			// Reset here, so the next mode defaults to saving unless it is cancelled again.
			actionModeCancelled = false;
			actionMode = null;
		}
	}
	
	/** Handles the modification of the content of the EditText. Let's the action mode appear only when data has changed.
	 */
	class EditTextContentChanged implements TextWatcher
	{
		/** Do nothing. */
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		/** Do nothing. */
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
		/** Simply triggers the notification for the callback. */
		public void afterTextChanged(Editable s) {
			// Runs for user edits and for programmatic setText alike. The tracking flag in
			// triggerActionMode tells them apart.
			triggerActionMode();
		}
	}
}
