/*
 * Hosts a ClientFragment that shows or edits one client, and handles the action bar menu, back
 * navigation, feedback and deletion, which only admins may do. initializeData reuses a fragment
 * found by tag or creates a new one. It decides from the intent extras whether the fragment opens
 * in the Summary or the DetailsRw state, writes that state into the extras, and passes the extras
 * as the fragment's arguments only if the fragment is not yet added. Back key releases go to the
 * fragment unless it is in Summary. The fragment closes the activity through
 * onClientFragmentRequestFinish, and the closing animation depends on whether the client is new.
 */
package com.eldano.merchant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.eldano.dal.ClientProvider;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.model.Client;
import com.eldano.model.Feedback;
import com.eldano.model.Profile;

/**
 * Activity that relies on {@link ClientFragment} to display client information.
 */
public class ClientActivity extends EldanoActivity implements ClientFragment.ClientFragmentListener {
	private static final String TAG = "ClientActivity";

	public static final String INTENT_CLIENT = "client";
	public static final String INTENT_ID = "idClient";
	public static final String INTENT_NEW = "isNewClient";
	/**
	 * This key is written by this activity into the extras before they become the fragment
	 * arguments, and holds a ClientFragment.ViewState.
	 */
	public static final String INTENT_STATE = "viewState";

	public static final int REQUEST_CAMERA_ACTIVITY = 100;

	private EldanoApp eldanoApp;
	private Session session;
	private ClientProvider clientProvider;
	private FeedbackDialog dialogFeedback;

	private Client currentClient;
	private MenuItem menuItemDelete;

	private String activityTitle;
	/**
	 * Becomes true only when the launch intent carried extras.
	 */
	private boolean isExecutionReady;

	private ClientFragment contentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this call comes
		// before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_activity);

		// initializeData must run first because initializeUi reads the activityTitle it sets.
		initializeData(savedInstanceState);
		initializeUi(savedInstanceState);
	}

	private void initializeData(Bundle savedInstanceState) {
		// Load the session and the data provider
		eldanoApp = (EldanoApp) getApplication();
		session = eldanoApp.getSession();
		clientProvider = eldanoApp.getDataProvider().getClient();

		// Provide the fragment to this activity
		contentFragment = (ClientFragment) getSupportFragmentManager().findFragmentByTag("frameContent");
		// A new fragment is created only when none is found under the tag "frameContent".
		if (contentFragment == null) {
			contentFragment = new ClientFragment();
		}

		contentFragment.setHasOptionsMenu(true);
		contentFragment.setFragmentListener(this);
		isExecutionReady = false;

		// Grabbed the extra info
		Bundle b = this.getIntent().getExtras();

		// Without extras the fragment gets no arguments and isExecutionReady stays false.
		if (b == null) {
			activityTitle = getString(R.string.client_title_new);
			Log.w(TAG, "initializeData: Intent data should be provided to the activity...");
		} else {
			boolean isNew = b.getBoolean(INTENT_NEW);
			isExecutionReady = true; // Must ensure this is made before we call contentFragment.setArguments

			// An existing client opens in Summary. A new client opens in the editable DetailsRw
			// state and gets an empty Client when none was passed.
			if (!isNew) {
				currentClient = (Client) b.getParcelable(INTENT_CLIENT);
				activityTitle = getString(R.string.client_title_edit);
				b.putSerializable(INTENT_STATE, ClientFragment.ViewState.Summary);
			} else {
				activityTitle = getString(R.string.client_title_new);
				currentClient = b.getParcelable(INTENT_CLIENT);
				if (currentClient == null) {
					currentClient = new Client();
				}
				b.putSerializable(INTENT_STATE, ClientFragment.ViewState.DetailsRw);
			}

			// Arguments can only be set on a fragment that is not yet added, so a reused fragment
			// keeps the arguments it already has.
			if (!contentFragment.isAdded()) {
				contentFragment.setArguments(b);
			}
		}

		if (!contentFragment.isAdded()) {
			replaceContentView(contentFragment);
		}
	}

	private void initializeUi(Bundle savedInstanceState) {
		// Initialize the actionBar
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(activityTitle);

		dialogFeedback = new FeedbackDialog();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu ids not handled here return false, which leaves the item unconsumed for other
		// handlers.
		boolean eventConsumed = true; // Defaults to consuming the event

		switch (item.getItemId()) {
		case R.id.subitem_options_feedback:
			showFeedback();
			break;

		case R.id.item_help:
			showHelp();
			break;

		case R.id.item_delete:
			deleteClient();
			break;
		default:
			eventConsumed = false;
			break;
		}

		return eventConsumed;
	}

	/**
	 * Initializes the {@link ActionBar} menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.client, menu);

		menuItemDelete = menu.findItem(R.id.item_delete);

		Profile p = session.getProfile();
		// The delete item is shown only to admins, and deleteClient checks the admin flag again
		// before acting.
		if (p.isAdmin()) {
			menuItemDelete.setVisible(true);
		} else {
			menuItemDelete.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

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
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// All references are dropped so that nothing keeps the destroyed activity's objects
		// reachable.
		eldanoApp = null;
		session = null;
		clientProvider = null;
		currentClient = null;
		menuItemDelete = null;
		contentFragment = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}	

	@Override
	public void onBackPressed() {
		// In DetailsRo, DetailsRw and History, back is handed to the fragment's home handling. In
		// any other state the activity closes with the client transition.
		switch (contentFragment.getViewState()) {
		case DetailsRo:
		case DetailsRw:
		case History:
	    	contentFragment.processMenuEventHome();
	        break;
		default:
			super.onBackPressed();
			overridePendingTransitionForClient();
			break;
		}
	}

	@Override
	public MenuState getMenuState() {
		return MenuState.Clients;
	}

	/**
	 * Indicates if this activity is ready for business or not.
	 */
	@Override
	public boolean isExecutionReady() {
		return isExecutionReady;
	}

	/**
	 * Display a message asking the user to confirm the delete request.
	 */
	private void deleteClient() {
		Profile p = session.getProfile();
		// The fragment's client is the one shown, with the id an insert gave it.
		currentClient = contentFragment.getClient();

		if (!p.isAdmin()) {
			Log.w(TAG, "deleteClient: Can't delete the client as the currently logged user is not an administrator.");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.client_confirmation_delete_title);

			String stringEntry = getString(R.string.client_confirmation_delete_message_one);
			// The confirmation message inserts the client's first and last name, separated by a
			// space, into the string resource.
			String message = String.format(stringEntry, currentClient.firstName + " " + currentClient.lastName);
			builder.setMessage(message);

			DeleteConfirmationClickListener listener = new DeleteConfirmationClickListener();
			builder.setPositiveButton(R.string.common_button_yes, listener);
			builder.setNegativeButton(R.string.common_button_no, listener);

			Dialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Shows the feedback dialog and submits the gathered feedback to the API.
	 */
	private void showFeedback() {
		dialogFeedback.setDialogListener(new FeedbackDialog.DialogListener() {
			@Override
			public void onFeedbackGathered(Feedback f) {
				// The feedback is tagged with the fragment's toString and its current view state
				// name before it is sent through the feedback provider.
				f.uiPath = "ClientActivity/" + contentFragment.toString();
				f.viewState = contentFragment.getViewState().name();

				EldanoApp app = (EldanoApp) getApplicationContext();
				FeedbackProvider dataProvider = app.getDataProvider().getFeedback();
				dataProvider.sendFeedback(f);
			}
		});

		dialogFeedback.show(this.getSupportFragmentManager(), "feedback");
	}

	/**
	 * Displays the help screen for this activity.
	 */
	private void showHelp() {
		HelpActivity.startContextualHelpActivity(this, HelpProvider.ContextualHelp.Client);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;

		// Only the release of the back key is intercepted, and the press goes through normal
		// dispatch. Outside Summary the release is passed to the fragment and reported as
		// consumed.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
			if (contentFragment.getViewState() == ClientFragment.ViewState.Summary) {
				result = super.dispatchKeyEvent(event);
			} else {
				contentFragment.onBackPressed();
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	@Override
	public void onClientFragmentRequestFinish() {
		finish();
		overridePendingTransitionForClient();
	}

	public void overridePendingTransitionForClient() {
		// A new client closes with the model close animation, and an existing client slides out to
		// the right.
		if (contentFragment.isNewClient()) {
			overridePendingTransition(R.anim.model_close_in, R.anim.model_close_out);
		} else {
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}

	/**
	 * Internal class representing the action to execute based on what the user
	 * chose in the delete confirmation message dialog box.
	 */
	class DeleteConfirmationClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// This deletes the client that deleteClient took from the fragment, then closes
				// the activity.
				clientProvider.deleteClient(currentClient);
				finish();
				overridePendingTransitionForClient();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				Log.e(TAG, "The user decided to NOT go thru with the delete action.");
				String stringEntry = getString(R.string.client_toast_delete_cancelled_one);
				String message = String.format(stringEntry, currentClient.firstName + " " + currentClient.lastName);
				// Cancelling keeps the activity open and shows a long warning toast naming the
				// client.
				eldanoApp.toastWarning(message, Toast.LENGTH_LONG);
				break;
			}
		}
	}
}
