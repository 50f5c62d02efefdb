package com.eldano.merchant.staff;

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
import com.eldano.merchant.StaffFragment;
import com.eldano.model.Profile;
import com.eldano.model.Staff;
import com.eldano.utils.FormatUtils;
import com.eldano.utils.PhoneNumberFormatter;

/**
 * Editable staff details. Any user edit opens a Save action mode; finishing it validates and
 * applies the edit, and cancelling restores the fields from currentStaff.
 */
public class ViewDetailsRw extends StaffView {

	private static final String TAG = "ViewDetails";
	private Staff currentStaff;	
	private Context appContext = null;
	private ActionMode actionMode;
	private boolean actionModeCancelled;
    private ActionModeHandler actionModeHandler;
    private EldanoActivity parentActivity;
    private boolean isTrackingContentChanges;
    private EditText txtFirstName;
    private EditText txtLastName;
    private EditText txtPosition;
    private EditText txtPhoneMobile;
    private EditText txtPhoneWork;
    private EditText txtEmailWork;
    private EditText txtBio;
    private EditTextContentChanged textContentHandler;
	
	public ViewDetailsRw(Context context) {
		super(context);
		createLayout(context);
	}
	
	public ViewDetailsRw(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}
	
	public ViewDetailsRw(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLayout(context);
	}
	
	@SuppressLint("NewApi") private void createLayout(Context context) {
		appContext = context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setLayerType exists from API 11, so older devices skip this call.
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

        // Set up the views to trigger an edit when the text is altered.
        textContentHandler = new EditTextContentChanged();
	}		
	
	@Override public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
            // Prevent the state changes from "forcing" the view to switch to Edit mode.
            isTrackingContentChanges = false;

			// A bundle without "staff" gives null here. setStaff then leaves the fields as they
			// were, and the line below re-enables tracking.
			Staff staffCopy = savedInstanceState.getParcelable("staff");
			setStaff(staffCopy);

            // Re-enable content tracking, which was turned off above.
            isTrackingContentChanges = true;
		}
	}
	
	/**
	 * Returns false and looks up no fields when the session has no profile. Methods that touch the
	 * text fields need a successful init.
	 */
	public boolean init(EldanoActivity currentActivity) {
		boolean contentInitialized = false;
		
        EldanoApp application = (EldanoApp)currentActivity.getApplication();
        Profile currentProfile = application.getSession().getProfile();
        if (currentProfile == null) {
            // Something isn't quite right if we have no current profile here.  Just close the session, which will force the app to
            // make the user select a profile and log in all over again.
            //
            application.closeSession(currentActivity, true);

        } else {
            parentActivity = currentActivity;

			actionMode = null;
			actionModeHandler = new ActionModeHandler();
            actionModeCancelled = false;
            // Tracking stays off until updateUiFromStaff fills the fields, so no action mode can
            // start before a non-null staff has been set.
            isTrackingContentChanges = false;

            txtFirstName = (EditText)findViewById(R.id.staff_details_text_firstname);
            txtFirstName.addTextChangedListener(textContentHandler);
            txtLastName = (EditText)findViewById(R.id.staff_details_text_lastname);
            txtLastName.addTextChangedListener(textContentHandler);
            txtPosition = (EditText)findViewById(R.id.staff_details_text_position);
            txtPosition.addTextChangedListener(textContentHandler);
            txtPhoneWork = (EditText)findViewById(R.id.staff_details_text_phone_work);
            // The formatter is registered before the content handler on both phone fields.
            txtPhoneWork.addTextChangedListener(new PhoneNumberFormatter(txtPhoneWork));
            txtPhoneWork.addTextChangedListener(textContentHandler);
            txtPhoneMobile = (EditText)findViewById(R.id.staff_details_text_phone_mobile);
            txtPhoneMobile.addTextChangedListener(new PhoneNumberFormatter(txtPhoneMobile));
            txtPhoneMobile.addTextChangedListener(textContentHandler);
            txtEmailWork = (EditText)findViewById(R.id.staff_details_text_email);
            txtEmailWork.addTextChangedListener(textContentHandler);
            txtBio = (EditText)findViewById(R.id.staff_details_text_bio);
            txtBio.addTextChangedListener(textContentHandler);

            // Mark our initialization as successful.
            contentInitialized = true;
        }

		return contentInitialized;
	}

    private void updateUiFromStaff() {
        if (currentStaff == null) {
            Log.e(TAG, "The staff associated to the view is null; can't updated the Ui.");

        } else {
            // Prevent the control changes below from triggering an Edit mode (via the content handler, straight from here).
            isTrackingContentChanges = false;

            txtFirstName.setText(currentStaff.firstName);
            txtLastName.setText(currentStaff.lastName);
            txtPosition.setText(currentStaff.position);
            txtPhoneWork.setText(currentStaff.phone);
            txtPhoneMobile.setText(currentStaff.mobile);
            txtEmailWork.setText(currentStaff.email);
            txtBio.setText(currentStaff.bio);

            // Revert back to initial tracking state.
            isTrackingContentChanges = true;
        }
    }

    /**
     * Writes into the same Staff instance given to setStaff and returned by getStaff, rather than
     * a copy.
     */
    private void updateStaffFromUi() {
        if (currentStaff == null) {
            Log.e(TAG, "The staff associated to the view is null; can't updated the content.");

        } else {
            // Ensure correct value format.
            currentStaff.firstName = txtFirstName.getText().toString().trim();
            currentStaff.lastName = txtLastName.getText().toString().trim();
            currentStaff.position = txtPosition.getText().toString().trim();
            currentStaff.phone = txtPhoneWork.getText().toString().trim();
            currentStaff.mobile = txtPhoneMobile.getText().toString().trim();
            currentStaff.email = txtEmailWork.getText().toString().trim();
            currentStaff.bio = txtBio.getText().toString().trim();
        }
    }

    public void clearErrorMessages() {
        txtFirstName.setError(null);
        txtLastName.setError(null);
        txtPosition.setError(null);
        txtPhoneWork.setError(null);
        txtPhoneMobile.setError(null);
        txtEmailWork.setError(null);
    }

    /**
     * Checks stop at the first failure, so at most one field is marked per call. Whitespace-only
     * text counts as empty. Phone numbers are optional, but the email is required.
     */
    public boolean isValid() {
        clearErrorMessages();
		
        // Perform validation here prior to checking out.
        boolean isValid = true;
        if (txtFirstName.getText().toString().trim().equals("")) {
            txtFirstName.setError(appContext.getString(R.string.staff_error_details_firstname_empty));
            isValid = false;

        } else if (txtLastName.getText().toString().trim().equals("")) {
            txtLastName.setError(appContext.getString(R.string.staff_error_details_lastname_empty));
            isValid = false;

        } else if (!txtPhoneWork.getText().toString().trim().equals("") &&
                   !FormatUtils.validatePhoneNumberField(txtPhoneWork, true)) {
            isValid = false;

        } else if (!txtPhoneMobile.getText().toString().trim().equals("") &&
                   !FormatUtils.validatePhoneNumberField(txtPhoneMobile, true)) {
            isValid = false;

        } else if (txtEmailWork.getText().toString().trim().equals("")) {
            txtEmailWork.setError(appContext.getString(R.string.staff_error_details_email_empty));
            isValid = false;

        } else if (!FormatUtils.validateEmailField(txtEmailWork, true)) {
            isValid = false;

        } else {
            // Copy back the details out of the UI controls into staff business object.
            updateStaffFromUi();
        }

        return isValid;
    }

    public Staff getStaff() {
        return currentStaff;
    }
	
	/**
	 * currentStaff is replaced even by null, but the fields are only refilled for a non-null
	 * staff.
	 */
	public void setStaff(Staff staff) {
        currentStaff = staff;
		
		// Make sure the UI has been updated with the staff details.
		updateUiFromStaff();
	}

    @Override public void onAttachedToFlipper() {
        super.onAttachedToFlipper();

        // Ensure that all previous validation is cleared when entering details mode.
        clearErrorMessages();
    }

	/**
	 * The cancel flag must be set before finish() so the destroy callback takes the revert path
	 * instead of validating and calling onApplyChanges.
	 */
	public void destroy() {
		if (actionMode != null) {
            actionModeCancelled = true;
			actionMode.finish();
			actionMode = null;
		}
		
		appContext = null;
		currentStaff = null;
        txtFirstName = null;
        txtLastName = null;
        txtPosition = null;
        txtPhoneWork = null;
        txtPhoneMobile = null;
        txtEmailWork = null;
        txtBio = null;
        textContentHandler = null;
	}

    /**
     * Without an action mode, back leaves the view. While editing, back discards the edits and
     * reloads the fields from currentStaff.
     */
    public void onBackPressed() {
        if (actionMode == null) {
            // Go back to the summary when viewing our own profile, otherwise to the read-only details.
            EldanoApp application = (EldanoApp)parentActivity.getApplication();
            Profile profile = application.getSession().getProfile();
            if (profile.staffId == currentStaff.staffId) {
                viewListener.onViewStateChanged(StaffFragment.ViewState.Summary);

            } else {

                viewListener.onViewStateChanged(StaffFragment.ViewState.DetailsRo);
            }

        } else {
            // Flag the exit of the action mode as cancelled, then clear it from the display.
            actionModeCancelled = true;
            if (actionMode != null) {
                actionMode.finish();
            }

            // Clear the soft keyboard from view.
            clearKeyboard();
        }
    }

    /**
     * Does nothing when no view in the activity holds focus.
     */
    protected void clearKeyboard() {
        // Clear the keyboard out of the UI, because we're done editing the fields.
        View inputControl = parentActivity.getCurrentFocus();
        if (inputControl != null) {
            InputMethodManager imm = (InputMethodManager)parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputControl.getWindowToken(), 0);
        }
    }

    /**
     * Every keystroke in any field calls this; the null check keeps it to one action mode per edit
     * session, and the tracking flag ignores text set by code.
     */
    private void triggerActionMode() {
        if (isTrackingContentChanges && (actionMode == null)) {
            actionMode = parentActivity.startActionMode(actionModeHandler);
            actionMode.setTitle(R.string.common_menu_save);
        }
    }

    public class ActionModeHandler implements ActionMode.Callback {

        @Override public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Load our menu actions.
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.staff_action_details, menu);

            return true;
        }

        /**
         * Returning false means the menu inflated at creation is never changed afterwards.
         */
        @Override public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        /**
         * Only the cancel item is handled here. Any other way of finishing the mode reaches
         * onDestroyActionMode with the flag clear and is treated as a save.
         */
        @Override public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean eventHandled = true;

            switch (menuItem.getItemId()) {
                case R.id.item_cancel_changes:
                    // Flag the exit of the action mode as cancelled, then clear it from the display.
                    actionModeCancelled = true;
                    if (ViewDetailsRw.this.actionMode != null) {
                        ViewDetailsRw.this.actionMode.finish();
                    }
                    break;

                default:
                    // We didn't do anything here.
                    eventHandled = false;
                    break;
            }

            return eventHandled;
        }

        /**
         * A failed validation is restarted from a posted runnable rather than directly because the
         * actionMode field is only cleared at the end of this method, and triggerActionMode does
         * nothing while it is still set.
         */
        @Override public void onDestroyActionMode(ActionMode actionMode) {
            if (!actionModeCancelled) {
                // Validate the data before going back to the host with it.
                if (isValid()) {
                    viewListener.onApplyChanges();

                } else {
                    // Restart the action mode shortly so the user can correct the errors.
                    Runnable restartActionMode = new Runnable() {
                        @Override public void run() {
                            triggerActionMode();
                        }
                    };
                    // The 100 ms delay lets this callback finish and reset actionMode to null
                    // before the new mode is requested.
                    postDelayed(restartActionMode, 100);
                }

            } else {
                // The changes were cancelled - hide the keyboard and reset the view contents.
                clearKeyboard();
                // currentStaff still holds the last saved values, because isValid only copies the
                // fields into it on success.
                updateUiFromStaff();
            }

            // Drop the instance and reset for what's next.
            actionModeCancelled = false;
            ViewDetailsRw.this.actionMode = null;
        }
    }

    class EditTextContentChanged implements TextWatcher {

        @Override public void beforeTextChanged(CharSequence changedText, int charOffset, int numCharReplaced, int numCharChanged) {
            // We don't care about this event.
        }

        @Override public void onTextChanged(CharSequence changedText, int charOffset, int numCharReplaced, int numCharChanged) {
            // We don't care about this event.
        }

        @Override public void afterTextChanged(Editable changedText) {
            triggerActionMode();
        }
    }
}
