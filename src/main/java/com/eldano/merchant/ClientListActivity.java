/*
 * Hosts the client list screen. On create, it reuses or creates a ClientListFragment, registers
 * itself as that fragment's listener and installs it as content. The fragment reports back through
 * the listener: a click opens ClientActivity, and a change in checked clients, for admins only, is
 * copied into listSelectedClient and switches which menu items are visible. Delete asks for
 * confirmation and then sends each stored client to the client provider. On resume it may show a
 * tips dialog, depending on a per-user preference. The feedback dialog tags each report with the
 * fragment and the selection count.
 */
package com.eldano.merchant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.ClientProvider;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.merchant.clients.ClientListEvents;
import com.eldano.merchant.help.TipsDialog;
import com.eldano.model.Client;
import com.eldano.model.Feedback;
import com.eldano.model.Profile;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

/**
 * Implementing the fragment listener is how clicks and checked-set changes from the list reach
 * this activity.
 */
public class ClientListActivity extends EldanoActivity implements ClientListEvents.FragmentListener {

	private static final String TAG = "ClientListActivity";

	private ClientProvider clientProvider;

	/**
	 * Set to true at the end of initializeData and returned by isExecutionReady; no code here sets
	 * it back to false.
	 */
	private boolean isExecutionReady;

	private EldanoApp eldanoApp;

	private Session session;

	/**
	 * Copy of the checked clients, stored only for admins. It stays null until the first change,
	 * and deleteSelectedClient, the delete listener and the feedback count all read it.
	 */
	private ArrayList<Client> listSelectedClient;

	/**
	 * The four menu items are captured in onCreateOptionsMenu and stay null before then;
	 * onClientCheckedListChanged toggles their visibility.
	 */
	private MenuItem menuAddClient;

	private MenuItem menuDeleteClient;

	private MenuItem menuSelectAll;

	private MenuItem menuDeselectAll;

	private ClientListFragment contentFragment;

	private FeedbackDialog dialogFeedback;

	private TipsDialog dialogTips;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate and setContentView. It enables the header spinner that onResume and
		// onClientClicked toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.client_list_activity);

		initializeData(savedInstanceState);

		initializeUi(savedInstanceState);
	}

	private void initializeData(Bundle savedInstanceState) {
		eldanoApp = (EldanoApp) getApplication();
		session = eldanoApp.getSession();
		clientProvider = eldanoApp.getDataProvider().getClient();

		// The fragment manager can already hold a fragment under this tag, for example after a
		// configuration change; if so, that fragment is reused instead of adding a second one.
		contentFragment = (ClientListFragment) getSupportFragmentManager()
				.findFragmentByTag("frameContent");

		if (contentFragment == null) {
			contentFragment = new ClientListFragment();
		}

		// Set before the fragment builds its view, so that onCreateView can pass this activity on
		// to the adapter it creates.
		contentFragment.setViewListener(this);

		replaceContentView(contentFragment);

		isExecutionReady = true;
	}

	private void initializeUi(Bundle savedInstanceState) {
		ActionBar actionBar = getSupportActionBar();

		actionBar.setHomeButtonEnabled(true);
		// Home stays clickable without the up arrow; taps are routed to toggle() in
		// onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle(R.string.client_list_title);

		dialogFeedback = new FeedbackDialog();

		dialogTips = new TipsDialog();
		// The tips dialog is configured once here and only shown from onResume.
		dialogTips.setMode(TipsDialog.Mode.Client);
		dialogTips.setHtmlMain(getString(R.string.tips_dialog_path_clients));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every listed id counts as handled; any other id falls through to false so the system
		// keeps dispatching it.
		boolean isItemConsumed = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				clearKeyboard();
				toggle();
				break;
			case R.id.subitem_options_feedback:
				showFeedback();
				break;
			case R.id.clientlist_item_add:
				createNewClient();
				break;
			case R.id.clientlist_item_select_all:
				contentFragment.selectAllClient();
				break;
			case R.id.clientlist_item_deselect_all:
				contentFragment.deselectAllClient();
				break;
			case R.id.clientlist_item_delete:
				deleteSelectedClient();
				break;
			case R.id.clientlist_item_help:
				showHelp();
				break;
			default:
				isItemConsumed = false;
				break;
		}

		return isItemConsumed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.client_list, menu);

		menuAddClient = menu.findItem(R.id.clientlist_item_add);
		menuDeleteClient = menu.findItem(R.id.clientlist_item_delete);
		menuSelectAll = menu.findItem(R.id.clientlist_item_select_all);
		menuDeselectAll = menu.findItem(R.id.clientlist_item_deselect_all);

		// Only admins start with select-all. Deselect-all and delete stay hidden until
		// onClientCheckedListChanged reports a non-empty selection.
		Profile profile = session.getProfile();

		// If the user is an admin, we do the initial default display for the options.
		if (profile.isAdmin()) {
			menuSelectAll.setVisible(true);
		} else {
			menuSelectAll.setVisible(false);
		}
		menuAddClient.setVisible(true);
		menuDeselectAll.setVisible(false);
		menuDeleteClient.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Hide the indeterminate progress animation in the header.
		setSupportProgressBarIndeterminateVisibility(false);

		// The tag lookup skips showing tips when the fragment manager already holds a dialog under
		// "tips", such as one restored after rotation; isAdded also guards the same instance
		// against a double show.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("tips");

		if (fragment == null) {
			EldanoApp app = (EldanoApp) getApplication();
			Session session = app.getSession();
			Profile user = session.getProfile();
			// The tip flag is read per user id, so each profile keeps its own choice.
			UserPersistence prefs = app.getUserPersistence(user.userId);

			// If the user hasn't decided to never see these tips again.
			if (prefs.getTipDisplayedClient() == false) {
				if (dialogTips.isAdded() == false) {
					dialogTips.show(getSupportFragmentManager(), "tips");
				}
			}
		}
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

		// Runs after super.onDestroy and drops the references this activity holds; the selection
		// copy is emptied before it is released.
		this.eldanoApp = null;
		this.session = null;
		this.clientProvider = null;

		if (listSelectedClient != null) {
			listSelectedClient.clear();
			listSelectedClient = null;
		}

		this.menuAddClient = null;
		this.menuDeleteClient = null;
		this.menuSelectAll = null;
		this.menuDeselectAll = null;
		this.contentFragment = null;
	}

	@Override
	public void onClientClicked(Client client) {
		// The spinner turns on before leaving; onResume turns it off when this screen comes back.
		setSupportProgressBarIndeterminateVisibility(true);

		Intent intent = new Intent(getApplicationContext(), ClientActivity.class);

		// Opens an existing client, passing the Client object as an extra, which putExtra accepts
		// only for Parcelable or Serializable values.
		intent.putExtra("isNewClient", false);
		intent.putExtra("client", client);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	@Override
	public void onClientLongClicked(Client client) {
	}

	@Override
	public void onClientCheckedListChanged(ArrayList<Client> checkedList) {
		Profile profile = session.getProfile();

		// Non-admins get no stored selection and no menu changes, so listSelectedClient stays null
		// for them.
		if (profile.isAdmin() == false) {
			Log.i(TAG, "onClientCheckedListChanged: The user doesn't have the rights to modify the selection.");
		} else {
			// A copy is kept, so later changes to the list passed in do not change what gets
			// deleted.
			this.listSelectedClient = new ArrayList<Client>(checkedList);

			// Example: checking 2 clients hides select-all and shows deselect-all and delete;
			// unchecking both restores the admin defaults set in onCreateOptionsMenu.
			if (checkedList.size() > 0) {
				menuSelectAll.setVisible(false);
				menuDeselectAll.setVisible(true);
				menuDeleteClient.setVisible(true);
			} else {
				menuSelectAll.setVisible(true);
				menuDeselectAll.setVisible(false);
				menuDeleteClient.setVisible(false);
			}
		}
	}

	@Override
	public MenuState getMenuState() {
		return MenuState.Clients;
	}

	@Override
	public boolean isExecutionReady() {
		return isExecutionReady;
	}

	private void createNewClient() {
		Intent intent = new Intent(getApplicationContext(), ClientActivity.class);

		// Unlike onClientClicked, no client extra is sent, isNewClient is true and a different
		// open animation is used.
		intent.putExtra("isNewClient", true);
		startActivity(intent);
		overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
	}

	private void deleteSelectedClient() {
		String message = "";
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.client_confirmation_delete_title);
		// With 3 selected, the plural message is formatted with the count 3; with exactly one, the
		// message uses that client's first name.
		if (listSelectedClient.size() > 1) {
			message = String.format(getString(R.string.client_confirmation_delete_message_all), listSelectedClient.size());
		} else {
			Client selectedClient = this.listSelectedClient.get(0);

			message = String.format(getString(R.string.client_confirmation_delete_message_one), selectedClient.firstName);
		}
		alert.setMessage(message);

		// One listener instance serves both buttons and branches on the button id.
		DeleteConfirmationClickListener confirmationListener = new DeleteConfirmationClickListener();
		alert.setPositiveButton(R.string.common_button_yes, confirmationListener);
		alert.setNegativeButton(R.string.common_button_no, confirmationListener);

		Dialog dialog = alert.create();
		dialog.show();
	}

	private void showFeedback() {
		dialogFeedback.setDialogListener(new FeedbackDialog.DialogListener() {
			@Override
			public void onFeedbackGathered(Feedback feedback) {
				// uiPath joins the activity name with the fragment's toString(). viewState records
				// how many clients were checked, or 0 when no selection was ever stored.
				feedback.uiPath = "ClientListActivity/" + contentFragment.toString();

				// Used to keep track of the state of what the user is seeing when the feedback is entered.
				if (listSelectedClient == null) {
					feedback.viewState = "Selected client count: 0";
				} else {
					feedback.viewState = "Selected client count: " + listSelectedClient.size();
				}

				EldanoApp app = (EldanoApp) getApplicationContext();
				FeedbackProvider feedbackProvider = app.getDataProvider().getFeedback();

				feedbackProvider.sendFeedback(feedback);
			}
		});
		// The anonymous listener reads its fields when Send is pressed, so the count reflects the
		// selection at that moment.
		dialogFeedback.show(getSupportFragmentManager(), "feedback");
	}

	private void showHelp() {
		HelpActivity.startContextualHelpActivity(this, HelpProvider.ContextualHelp.ClientList);
	}

	/**
	 * Handles both buttons of the delete confirmation and reads listSelectedClient at click time.
	 */
	class DeleteConfirmationClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int button) {
			switch (button) {
				// User chose to delete.
				case Dialog.BUTTON_POSITIVE:
					// The list is disabled while deletes run; the fragment re-enables it in
					// onClientOperationComplete when the provider reports back.
					contentFragment.enable(false);

					// Each client gets its own deleteClient call. A successful Delete result makes
					// the fragment uncheck everything, which resets the menu through
					// onClientCheckedListChanged's empty branch if the adapter reports it.
					for (Client client : listSelectedClient) {
						clientProvider.deleteClient(client);
					}
					break;

				// User did not chose to delete.
				case Dialog.BUTTON_NEGATIVE:
					Log.e(TAG, "The user decided to NOT go thru with the delete action.");

					String message = "";
					// The cancel toast mirrors the confirmation text: a plural message for several
					// clients, or the first name for one.
					if (listSelectedClient.size() > 1) {
						message = getString(R.string.client_toast_delete_cancelled_all);
					} else {
						Client selectedClient = listSelectedClient.get(0);

						message = String.format(getString(R.string.client_toast_delete_cancelled_one), selectedClient.firstName);
					}
					eldanoApp.toastWarning(message, Toast.LENGTH_LONG);
					break;

				default:
					break;
			}
		}
	}
}
