/*
 * Hosts the client list fragment as its main content and drives the action bar around it: the side
 * panel, feedback, help, adding clients and bulk selection and deletion. The fragment reports
 * clicks and checked-item changes through ClientListEvents callbacks. Clicks open ClientActivity,
 * and selection changes update the menu and a private copy of the selection, but only for admin
 * profiles. Deleting goes through a confirmation dialog whose shared listener either deletes each
 * selected client through the client provider or shows a cancellation toast. The onCreate order
 * matters: the window feature is requested before super.onCreate and setContentView, and data is
 * initialised before the UI.
 */
package com.eldano.merchant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.eldano.dal.ClientProvider;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.merchant.clients.ClientListEvents;
import com.eldano.model.Client;
import com.eldano.model.Feedback;
import com.eldano.model.Profile;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class BillListActivity extends EldanoActivity implements
		ClientListEvents.FragmentListener {
	private static final String TAG = "ClientListActivity";

	private EldanoApp eldanoApp;
	/**
	 * Supplies the profile whose admin flag decides whether selection menu items are shown and
	 * whether selection changes are accepted.
	 */
	private Session session;
	private ClientProvider clientProvider;
	private FeedbackDialog dialogFeedback;

	/**
	 * Copy of the latest checked clients reported by the fragment; it stays null until an admin
	 * changes the selection.
	 */
	private ArrayList<Client> listSelectedClient;

	private MenuItem menuAddClient;
	private MenuItem menuDeleteClient;
	private MenuItem menuSelectAll;
	private MenuItem menuDeselectAll;
	private ClientListFragment contentFragment;

	/**
	 * Set true at the end of initializeData and returned by isExecutionReady.
	 */
	private boolean isExecutionReady;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Enable the indeterminate progress bar
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.client_list_activity);

		// Initialize the class and UI
		this.initializeData(savedInstanceState);
		this.initializeUi(savedInstanceState);
	}

	/**
	 * Initialize the data
	 */
	private void initializeData(Bundle savedInstanceState) {
		// Get the Eldano app
		this.eldanoApp = (EldanoApp) this.getApplication();
		this.session = this.eldanoApp.getSession();
		this.clientProvider = this.eldanoApp.getDataProvider().getClient();

		this.contentFragment = new ClientListFragment();
		// The listener is attached before the fragment is placed, so callbacks from the fragment
		// reach this activity from the start.
		this.contentFragment.setViewListener(this);

		// Set the client list fragment as the main content view
		this.replaceContentView(this.contentFragment);

		this.isExecutionReady = true;
	}

	/**
	 * Initialize the UI elements
	 */
	private void initializeUi(Bundle savedInstanceState) {
		ActionBar ab = this.getSupportActionBar();
		// Home is enabled without the up arrow because here it opens or closes the side panel
		// rather than navigating up.
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setTitle(R.string.client_list_title);

		// A single feedback dialog instance is created here and reused by every showFeedback call.
		this.dialogFeedback = new FeedbackDialog();
	}

	/**
	 * The Action Bar event listener
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed = true;
		switch (item.getItemId()) {
		// Open or close the panel
		case android.R.id.home:
			// The keyboard is cleared before the panel toggles so it does not stay open over the
			// panel.
			this.clearKeyboard();
			this.toggle();
			break;
		case R.id.subitem_options_feedback:
			this.showFeedback();
			break;
		case R.id.item_help:
			this.showHelp();
			break;
		case R.id.clientlist_item_add:
			this.createNewClient();
			break;
		case R.id.clientlist_item_select_all:
			this.contentFragment.selectAllClient();
			break;
		case R.id.clientlist_item_deselect_all:
			this.contentFragment.deselectAllClient();
			break;
		case R.id.clientlist_item_delete:
			this.deleteSelectedClient();
			break;
		default:
			eventConsumed = false;
			break;
		}
		return eventConsumed;
	}

	/**
	 * The menu creation event listener
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.client_list, menu);

		this.menuAddClient = menu.findItem(R.id.clientlist_item_add);
		this.menuDeleteClient = menu.findItem(R.id.clientlist_item_delete);
		this.menuSelectAll = menu.findItem(R.id.clientlist_item_select_all);
		this.menuDeselectAll = menu.findItem(R.id.clientlist_item_deselect_all);

		// Select all is offered only to admins; deselect and delete stay hidden until
		// onClientCheckedListChanged reports a selection.
		final Profile p = this.session.getProfile();
		if (p.isAdmin()) {
			this.menuSelectAll.setVisible(true);
		} else {
			this.menuSelectAll.setVisible(false);
		}

		this.menuAddClient.setVisible(true);
		this.menuDeselectAll.setVisible(false);
		this.menuDeleteClient.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handle what happen when we press the back button
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The close transition is applied after super.onBackPressed, once the activity has started
		// finishing.
		overridePendingTransition(R.anim.model_close_in, R.anim.model_close_out);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start here is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Always make sure that the progress bar is turned off.
		this.setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.eldanoApp = null;
		this.session = null;
		this.clientProvider = null;

		if (this.listSelectedClient != null) {
			this.listSelectedClient.clear();
			this.listSelectedClient = null;
		}

		this.menuAddClient = null;
		this.menuDeleteClient = null;
		this.menuSelectAll = null;
		this.menuDeselectAll = null;

		this.contentFragment = null;
	}

	public void onClientClicked(Client selectedClient) {
		this.setSupportProgressBarIndeterminateVisibility(true);

		// Open the client view
		final Intent i = new Intent(this.getApplicationContext(),
				ClientActivity.class);
		// this is the client to load
		i.putExtra("isNewClient", false);
		// isNewClient false tells ClientActivity to load the passed client; createNewClient sends
		// true with no client extra.
		i.putExtra("client", selectedClient);
		this.startActivity(i);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	public void onClientLongClicked(Client selectedClient) {
		// Do nothing
	}

	public void onClientCheckedListChanged(ArrayList<Client> clientList) {
		Profile p = this.session.getProfile();
		if (!p.isAdmin()) {
			Log.i(TAG,
					"onClientCheckedListChanged: The user doesn't have the rights to modify the selection.");
			return;
		}

		// The copy keeps the stored selection independent of later changes to the list the
		// fragment passed in.
		this.listSelectedClient = new ArrayList<Client>(clientList);

		// For example two checked clients hide select all and show deselect all and delete, while
		// zero restores the initial menu.
		if (clientList.size() > 0) {
			// Some list are selected
			this.menuSelectAll.setVisible(false);
			this.menuDeselectAll.setVisible(true);
			this.menuDeleteClient.setVisible(true);
		} else {
			// No list are selected
			this.menuSelectAll.setVisible(true);
			this.menuDeselectAll.setVisible(false);
			this.menuDeleteClient.setVisible(false);
		}
	}

	public MenuState getMenuState() {
		return MenuState.Clients;
	}

	public boolean isExecutionReady() {
		return this.isExecutionReady;
	}

	private void createNewClient() {
		// Open the Client Activity
		final Intent i = new Intent(this.getApplicationContext(),
				ClientActivity.class);
		// This must be a new client... keep the client intent data null.
		i.putExtra("isNewClient", true);
		this.startActivity(i);
		overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
	}

	/**
	 * Show the confirmation dialog prior to deleting the selected client
	 */
	private void deleteSelectedClient() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.client_confirmation_delete_title);
		String message;
		// More than one selected client uses the generic message; exactly one formats its first
		// name into the message.
		if (this.listSelectedClient.size() > 1) {
			message = this
					.getString(R.string.client_confirmation_delete_message_all);
		} else {
			Client c = this.listSelectedClient.get(0);
			message = String.format(
					this.getString(R.string.client_confirmation_delete_message_one),
					c.firstName);
		}
		builder.setMessage(message);
		// Add the buttons
		DeleteConfirmationClickListener l = new DeleteConfirmationClickListener();
		builder.setPositiveButton(R.string.common_button_yes, l);
		builder.setNegativeButton(R.string.common_button_no, l);

		// Create the AlertDialog object and show it
		final Dialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Will show the feedback dialog
	 */
	private void showFeedback() {
		// The listener is replaced on every call, so the feedback reflects the selection at the
		// moment it is gathered.
		this.dialogFeedback
				.setDialogListener(new FeedbackDialog.DialogListener() {
					@Override
					public void onFeedbackGathered(Feedback f) {
						// Add the business information on this feedback.
						f.uiPath = "ClientListActivity/"
								+ BillListActivity.this.contentFragment
										.toString();
						// A null selection means nothing was ever selected, reported as a count of
						// 0.
						if (BillListActivity.this.listSelectedClient == null) {
							f.viewState = "Selected client count: 0";
						} else {
							f.viewState = "Selected client count: "
									+ BillListActivity.this.listSelectedClient
											.size();
						}
						final EldanoApp app = (EldanoApp) getApplicationContext();
						final FeedbackProvider dataProvider = app
								.getDataProvider().getFeedback();
						dataProvider.sendFeedback(f);
					}
				});
		this.dialogFeedback.show(this.getSupportFragmentManager(), "feedback");
	}

	/*
	 * Show the help screen
	 */
	private void showHelp() {
		// Opens the help entry for the client list context.
		HelpActivity.startContextualHelpActivity(this,
				HelpProvider.ContextualHelp.ClientList);
	}

	/**
	 * Manage the events related to the buttons inside the confirmation dialog
	 */
	class DeleteConfirmationClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				// If the user said yes, then call the client provider
				for (Client c : BillListActivity.this.listSelectedClient) {
					BillListActivity.this.clientProvider.deleteClient(c);
				}
				break;
			case Dialog.BUTTON_NEGATIVE:
				Log.e(TAG,
						"The user decided to NOT go thru with the delete action.");

				String message;
				// The cancellation toast follows the same rule as the dialog text: the generic
				// text for several clients, or the first name when there is one.
				if (BillListActivity.this.listSelectedClient.size() > 1) {
					message = BillListActivity.this
							.getString(R.string.client_toast_delete_cancelled_all);
				} else {
					Client c = BillListActivity.this.listSelectedClient
							.get(0);
					message = String
							.format(BillListActivity.this
									.getString(R.string.client_toast_delete_cancelled_one),
									c.firstName);
				}
				BillListActivity.this.eldanoApp.toastWarning(message,
						Toast.LENGTH_LONG);
				break;
			default:
				break;
			}
		}
	}
}
