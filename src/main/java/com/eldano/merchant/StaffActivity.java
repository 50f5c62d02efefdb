/*
 * Shows one staff member's screen in a StaffFragment, used both to create a staff (when the extras
 * say it is new) and to edit one. Intent extras are read once in onCreate: they set the title and
 * the fragment's starting view state, which is passed in as fragment arguments. The action bar
 * menu offers feedback, help, delete and change of admin; delete and admin are shown only to admin
 * profiles. Deleting goes through guard checks and a yes/no dialog before the fragment is told to
 * delete. Back presses and back-key releases are routed by the fragment's current view state.
 */
package com.eldano.merchant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.dal.MerchantProvider;
import com.eldano.merchant.help.TipsDialog;
import com.eldano.merchant.staff.StaffSelectionDialog;
import com.eldano.model.AccountType;
import com.eldano.model.Feedback;
import com.eldano.model.Profile;
import com.eldano.model.Staff;

import java.util.HashMap;

/**
 * Implements StaffFragmentListener so the fragment can ask this activity to close through
 * onStaffFragmentRequestFinish.
 */
public class StaffActivity extends EldanoActivity
								implements StaffFragment.StaffFragmentListener{

    /* Request codes for Startactivity result */
	public static final int REQUEST_SETTINGS = 200;		// Modify the selected staff
	public static final int REQUEST_CAMERA_ACTIVITY = 100;

	/* Keys for the Intent expected to be launching this Activity */
	public static final String INTENT_STATE = "viewState";
    public static final String INTENT_ID = "idStaff";
    /**
     * Read with getBoolean, so a missing key counts as false and the screen opens in edit mode.
     */
    public static final String INTENT_NEW = "isNewStaff";
    public static final String INTENT_STAFF = "staff";

	private static final String TAG = "StaffActivity";
	private EldanoApp eldanoApp;
	private Session session;
	private StaffFragment contentFragment;
	private Staff currentStaff;

	private TipsDialog dialogTips;
	private FeedbackDialog dialogFeedback;

	private StaffSelectionDialog dialogStaffs;
	private StaffDialogListener listenerStaffDialog;
	private MerchantProvider merchantProvider;
	/**
	 * Holds -1 until onStaffSelected stores the picked staff's id; the admin-change confirmation
	 * reads it when the user answers.
	 */
	private int newAdminId = -1;

	private MenuItem menuItemAdmin;
	private MenuItem menuItemDelete;
	private String activityTitle;					// Title of this activity.

	/**
	 * True only when the launching intent carried extras; stays false when the activity opens with
	 * no data.
	 */
	private boolean isExecutionReady;				// Flag that indicate if the context is ready for execution.

	/**
	 * Window features must be requested before content is set, so requestWindowFeature comes
	 * before super.onCreate and setContentView. initializeData runs before initializeUi because
	 * the action bar title it uses is chosen there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		/* This is how to display the progress indicator in the title bar... */
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.staff_activity);
		initializeData(savedInstanceState);
		initializeUi(savedInstanceState);
	}

	/**
	 * Fetch the local data.
	 */
	private void initializeData(Bundle savedInstanceState) {
		/* Store the data provider */
		eldanoApp = (EldanoApp) getApplication();
		session = eldanoApp.getSession();
		merchantProvider = eldanoApp.getDataProvider().getMerchant();

		// Reuse the existing fragment or create a new one
		contentFragment = (StaffFragment) getSupportFragmentManager().findFragmentByTag("frameContent");
		// After a configuration change the fragment manager has already restored the fragment
		// under this tag, so that instance is reused. The listener is set again in every case
		// because the restored fragment still points at the old activity.
		if(contentFragment == null) {
			contentFragment = new StaffFragment();
		}
		contentFragment.setFragmentListener(this);

		isExecutionReady = false;				// This will tell the fragment that it is safe to run.

		// Decide what we are doing here ...
		Bundle myExtras = getIntent().getExtras();
		// With no extras the fragment gets no arguments and currentStaff stays null, while the
		// title still reads as a new staff.
		if (myExtras == null) {
			activityTitle = getString(R.string.staff_title_new);
			Log.w(TAG, "initializeData: Intent data should be provided to the activity...");
		} else {
			boolean isNewStaff = myExtras.getBoolean(INTENT_NEW);
			isExecutionReady = true;

			if(!isNewStaff) {
				activityTitle = getString(R.string.staff_title_edit);
				// In edit mode no default is made, so currentStaff is null if the caller sent no
				// staff.
				currentStaff = myExtras.getParcelable(INTENT_STAFF);
				// Writes into the intent's own extras bundle under the same key as INTENT_STATE,
				// overwriting any state the caller sent. An existing staff opens on Summary and a
				// new one on the editable DetailsRw view.
				myExtras.putSerializable("viewState", StaffFragment.ViewState.Summary);
			}
			else {
				activityTitle = getString(R.string.staff_title_new);
				currentStaff = myExtras.getParcelable(INTENT_STAFF);
				if(currentStaff == null)
					currentStaff = new Staff();
				myExtras.putSerializable("viewState", StaffFragment.ViewState.DetailsRw);
			}

			// A restored fragment keeps the arguments it already had; only a fresh instance
			// receives this bundle.
			if(!contentFragment.isAdded()) {
				contentFragment.setArguments(myExtras);
			}
		}

		// Placing the fragment only when it isn't already attached keeps a restored fragment from
		// being added a second time.
		if(!contentFragment.isAdded()) {
			replaceContentView(contentFragment);
		}
	}

	/**
	 * Dialogs are rebuilt on every creation, and the one StaffDialogListener serves as the
	 * selection dialog's listener.
	 */
	private void initializeUi(Bundle savedInstanceState) {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(activityTitle);

		/* Setup the feedback dialog */
		dialogFeedback = new FeedbackDialog();

		/* Setup the tips dialog */
		dialogTips = new TipsDialog();
		dialogTips.setMode(TipsDialog.Mode.StaffNew);
		dialogTips.setHtmlMain(getString(R.string.tips_dialog_path_staff_new));

		/* Setup the staff selection dialog */
		listenerStaffDialog = new StaffDialogListener();
		dialogStaffs = new StaffSelectionDialog();
		dialogStaffs.setTitleStringId(R.string.staff_select_admin_dialog_title);
		dialogStaffs.setDialogListener(listenerStaffDialog);
	}


	/**
	 * Ids not listed return false without calling super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed = true;

		switch(item.getItemId()) {
			case R.id.subitem_options_feedback: {
				showFeedback();
				break;
			}

			case R.id.item_help: {
				showHelp();
				break;
			}

			case R.id.item_delete: {
				deleteStaff();
				break;
			}

			case R.id.item_admin: {
				changeAdmin();
				break;
			}

			default: {
				eventConsumed = false;
				break;
			}
		}

		return eventConsumed;
	}

	/**
	 * The delete and admin items are kept for later, and their visibility is set from the session
	 * profile's admin flag each time the menu is built; the profile must not be null here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.staff, menu);

		/* Save for later ... */
		menuItemAdmin = menu.findItem(R.id.item_admin);
		menuItemDelete = menu.findItem(R.id.item_delete);

		Profile p = session.getProfile();

		if(p.isAdmin()){
			menuItemAdmin.setVisible(true);
			menuItemDelete.setVisible(true);
		}
		else{
			menuItemAdmin.setVisible(false);
			menuItemDelete.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	/**
	 * The tips dialog opens only for a new staff, only when no "tips" fragment already exists (one
	 * may survive a rotation), and only when the user's stored preferences say the tip hasn't been
	 * shown and the dialog isn't already added.
	 */
	@Override
	public void onResume() {
		super.onResume();

		/* Did this staff account just been created ? */
		if(contentFragment.isNewStaff()) {
			Fragment dialog = getSupportFragmentManager().findFragmentByTag("tips");
			if (dialog == null) {

				/* Obtain the profile of the connected user */
				Profile p = eldanoApp.getSession().getProfile();

				/* Obtain the persisted preferences of the connected user. */
				UserPersistence user = eldanoApp.getUserPersistence(p.userId);
				
				boolean tips = user.getTipDisplayedStaffNew();
				if((tips == false) && (dialogTips.isAdded() == false) ) {
					dialogTips.show(getSupportFragmentManager(), "tips");
				}
			}
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the references held by this instance once it is destroyed.
		eldanoApp = null;
		session = null;
		merchantProvider = null;
		currentStaff = null;
		menuItemAdmin = null;
		menuItemDelete = null;
		contentFragment = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Failed or cancelled results stop here without calling super, so nothing else sees them.
		if(resultCode != RESULT_OK) {
			Log.e(TAG, "onActivityResult: The intent ["+requestCode+"] didn't succeed.");
			return;
		}

		// A successful result with null data is only logged; only results with data are forwarded
		// to super.
		if(data == null) {
			Log.e(TAG, "onActivityResult: The intent ["+requestCode+"] should have data.");
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// The detail and rules views hand back to the fragment's own home handling. Schedules and
		// Services drop unsaved edits by going back to Summary and warning with a toast. Any other
		// state, Summary included, leaves the activity with the staff transition.
		switch (contentFragment.getViewState()) {
			case DetailsRo:
			case DetailsRw:
			case AppointmentRules:
			{
				contentFragment.processMenuEventHome();
				break;
			}

			case Schedules:{
				// Cancel all changes ...
				contentFragment.onViewStateChanged(StaffFragment.ViewState.Summary);

				eldanoApp.toastWarning(eldanoApp.getString(R.string.calendar_toast_schedule_changes_discarded), Toast.LENGTH_LONG);
				break;
			}

			case Services:{
				// Cancel all changes ...
				contentFragment.onViewStateChanged(StaffFragment.ViewState.Summary);

				eldanoApp.toastWarning(eldanoApp.getString(R.string.common_toast_changed_discarded), Toast.LENGTH_LONG);
				break;
			}

			default:
			{
				super.onBackPressed();
				overridePendingTransitionForStaff();
				break;
			}
		}
	}

	@Override
	public MenuState getMenuState() {
		return MenuState.Personnel;
	}

	@Override
	public boolean isExecutionReady() {
		return isExecutionReady;
	}

	/**
	 * Tells if the given user can become an admin, which is
	 * only the case if all his data are valid.
	 *
	 * @param user
	 */
	public boolean canUserBecomeAdmin(HashMap<String, String> user ){

		String email = user.get("accnt_email");
		String status = user.get("account_status");
		String hasPassword = user.get("has_password");

		return (email != null) && (status != null) && (hasPassword != null)
				&& (!email.isEmpty()) && status.equals("1") && hasPassword.equals("1");

	}


	/**
	 * Open the dialog that allows the selection of a new admin
	 */
	private void changeAdmin() {

		// Repeats the admin check that already hides the menu item, so a non-admin only gets a log
		// entry.
		if(session.getProfile().isAdmin() == false) {
			Log.w(TAG, "changeAdmin: Can't change the admin as the currently logged user is not an administrator.");
		}
		else {
			// An activity starts the dialog
			dialogStaffs.show(getSupportFragmentManager(),"staffSelect");
		}
	}

	/**
	 * Shows an OK-only alert and returns false when the staff is the merchant's admin or the
	 * logged-in account itself. The admin test comes first, so when both match, the admin message
	 * is shown. currentStaff must be non-null.
	 */
	private boolean isSelectionReadyForDeletion() {
		boolean ready = false;

		Profile p = session.getProfile();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNeutralButton(R.string.common_button_ok, null);

		/* Notify the user that the admin or the logged account can't be deleted ... */
		if(currentStaff.staffId == p.adminId) {
			String message = String.format(getString(R.string.staff_error_cannot_delete_admin), currentStaff.firstName);
			builder.setMessage(message);
			builder.show();
		}

		else if(currentStaff.staffId == p.staffId) {
			String message = getString(R.string.staff_error_cannot_delete_active);
			builder.setMessage(message);
			builder.show();
		}
		else {
			ready = true;
		}

		return ready;
	}

	/**
	 * Runs in order: admin check, then the selection check (which may show its own alert), then a
	 * confirmation whose buttons share one listener.
	 */
	private void deleteStaff() {
		// The fragment's staff is the one shown, with the id an insert gave it.
		currentStaff = contentFragment.getStaff();

		if(session.getProfile().isAdmin() == false) {
			Log.w(TAG, "deleteStaff: Can't delete the staff as the currently logged user is not an administrator.");
		}
		else if(isSelectionReadyForDeletion() == false) {
			Log.e(TAG, "The staff selection is invalid.");
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.staff_confirmation_delete_title);

			String message = String.format(this.getString(R.string.staff_confirmation_delete_message_one), currentStaff.firstName);
			builder.setMessage(message);

			DeleteConfirmationClickListener listener = new DeleteConfirmationClickListener(); 
			builder.setPositiveButton(R.string.common_button_yes, listener);
			builder.setNegativeButton(R.string.common_button_no, listener);


			Dialog dialog = builder.create();
	 		dialog.show();		
		}
	}

	/**
	 * Display a dialog for the user to recommend feedback.
	 */
	private void showFeedback() {
		// The listener is replaced on each call. It stamps the feedback with the fragment's
		// toString and the name of its current view state before sending it through the feedback
		// provider.
		dialogFeedback.setDialogListener(new FeedbackDialog.DialogListener() {
			@Override
			public void onFeedbackGathered(Feedback feedback) {
				/* This is the right time to add information about the view state. */
				feedback.uiPath = "StaffActivity/" + contentFragment.toString();
				feedback.viewState = contentFragment.getViewState().name();

				EldanoApp app = (EldanoApp)getApplicationContext();
				FeedbackProvider dataProvider = app.getDataProvider().getFeedback();
				dataProvider.sendFeedback(feedback);
			}

		});
		dialogFeedback.show(getSupportFragmentManager(), "feedback");
	}

	/**
	 * Show staff settings
	 */
	private void showStaffSettings() {

		/* Is this staff valid ? */
		if (currentStaff == null) {
			Log.e(TAG, "showStaffSettings: The current staff is null, can't show the settings");
		}
		else if (currentStaff.settings == null) {
			Log.e(TAG, "showStaffSettings: The staff settings are null, can't show them.");
		}
		else {
			Intent intent = new Intent(getApplicationContext(),
					SettingsActivity.class);
			intent.putExtra(SettingsActivity.INTENT_MODE,
					SettingsActivity.MODE_STAFF);
			intent.putExtra("intentStaff",
					currentStaff.settings);
			intent.putExtra("isAdmin",
					eldanoApp.getSession().profile.isAdmin());

			startActivityForResult(intent, REQUEST_SETTINGS);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	/**
	 * Opens the help page 
	 */
	private void showHelp() {
		HelpActivity.startContextualHelpActivity(this, HelpProvider.ContextualHelp.Staff);
	}

	@Override
	public void onStaffFragmentRequestFinish() {
		Profile p = eldanoApp.getSession().getProfile();

		if (p.merchantAccountType == AccountType.Professional){
			this.toggle();
		}
		else{
			this.finish();
			overridePendingTransitionForStaff();
		}
	}


	/**
	 * The slide-right animation is used only when an existing staff is shown on a non-Professional
	 * account. New staff, and every Professional account, get the close animations.
	 */
	public void overridePendingTransitionForStaff(){
		Profile p = eldanoApp.getSession().getProfile();

		if(!contentFragment.isNewStaff() && (p.merchantAccountType != AccountType.Professional)) {
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		} else {
			overridePendingTransition(R.anim.model_close_in, R.anim.model_close_out);
		}
	}


	/************************************************************************************************
	 * Shows a yes/no confirmation dialog; the given listener handles the "yes" answer.
	 */ 

	public void popConfirmation(String msg,
								DialogInterface.OnClickListener cl) {

		// No just cancels the dialog; the caller's listener alone decides what Yes does.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(msg);
		alert.setNegativeButton(R.string.common_button_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alert.setPositiveButton(R.string.common_button_yes, cl);

		alert.show();
	}


	/**
	 * Changes the behavior of the device back button
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the release of the back key is intercepted. In Summary it goes through normal
		// dispatch; in any other state the fragment's onBackPressed handles it and the event
		// counts as consumed.
		boolean handled = true;

		boolean backReleased = (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_UP);

		if (backReleased) {

			switch (contentFragment.getViewState()) {

				case Summary: {
					handled = super.dispatchKeyEvent(event);
					break;
				}
				default: {
					contentFragment.onBackPressed();
					break;
				}
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}

		return handled;
	}

	/**
	 * Yes makes the fragment delete the staff and then finishes without the staff transition. No
	 * shows a warning toast naming the staff that was kept.
	 */
	class DeleteConfirmationClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
				case Dialog.BUTTON_POSITIVE: {
					contentFragment.deleteStaff();
					finish();
					break;
				}
				case Dialog.BUTTON_NEGATIVE: {
					Log.e(TAG, "The user decided to NOT go thru with the delete action.");
					String message = String.format(getString(R.string.staff_toast_delete_cancelled_one), currentStaff.firstName);
					eldanoApp.toastWarning(message, Toast.LENGTH_LONG);
					break;
				}
			}
		}
	}

	/**************************************************************************************************
	 * Handles the selection of a staff in the staff selection dialog.
	 */
	class StaffDialogListener implements View.OnClickListener, StaffSelectionDialog.DialogListener  {

		@Override
		public void onClick(View v) {
			// An activity starts the dialog
			dialogStaffs.show(getSupportFragmentManager(), "staffSelect");
		}

		@Override
		public void onStaffSelected(Staff staff) {
			newAdminId = staff.staffId;

			// Show a confirm dialog
			StaffActivity.this.popConfirmation(getString(R.string.conf_admin),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {

							// Guards against the -1 placeholder before the provider is asked to
							// change the admin.
							if (newAdminId == -1) {
								Log.e(TAG, "No staff selected.");
							} else {
								merchantProvider.changeAdmin(newAdminId);
							}

						}
					});				
		}

	}


}
