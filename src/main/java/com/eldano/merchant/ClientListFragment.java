/*
 * Displays the filterable client list. onCreateView builds an adapter over the provider's clients
 * and a text watcher that filters it as the user types. onResume registers the fragment with the
 * client provider and requests the list, and onPause unregisters it. Each provider callback
 * refills listClient, reapplies the current filter text and switches between the list and an
 * empty-state label (loading, no match or no clients). A data-set observer on the adapter rechecks
 * that label whenever the displayed rows change, while the host activity drives selection and
 * enabling through the public methods.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.eldano.dal.ClientProvider;
import com.eldano.dal.ClientProviderEvents;
import com.eldano.merchant.clients.ClientListAdapter;
import com.eldano.merchant.clients.ClientListEvents;
import com.eldano.model.Client;
import com.eldano.model.ClientResult;
import com.eldano.model.Profile;

import java.util.ArrayList;

public class ClientListFragment extends SherlockFragment implements ClientProviderEvents.OperationListener {

	private static final String TAG = "ClientListFragment";

	/**
	 * Set in onAttach and used in onCreateView to reach the application and its context for the
	 * adapter.
	 */
	private Activity activity;

	private Profile profile;

	private ClientProvider clientProvider;

	// Full list of clients, before the adapter's filtering.
	private ArrayList<Client> listClient;

	private ClientListAdapter listAdapterClients;

	private ClientListDataObserver clientListDataObserver;

	/**
	 * Kept here as well as on the adapter, so a listener set before the view exists can still be
	 * handed to the adapter when it is created.
	 */
	private ClientListEvents.FragmentListener viewEventListener;

	private RelativeLayout mainLayout;

	private RelativeLayout emptyLayout;

	private TextView emptyList;

	private EditText txtClients;

	private ListView listViewClients;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;

		EldanoApp app = (EldanoApp) this.activity.getApplication();

		profile = app.getSession().getProfile();
		clientProvider = app.getDataProvider().getClient();
	}

	@Override
	// Before onCreateView().
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts empty, so onResume shows the empty layout until the first list arrives.
		listClient = new ArrayList<Client>();
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent; the returned view is attached by the fragment manager.
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.client_list_activity, null);

		emptyLayout = (RelativeLayout) mainLayout.findViewById(R.id.client_list_empty);
		emptyList = (TextView) mainLayout.findViewById(R.id.client_list_label_empty);

		txtClients = (EditText) mainLayout.findViewById(R.id.client_edit_find);
		txtClients.addTextChangedListener(new ClientFilterTextChanged());

		listViewClients = (ListView) mainLayout.findViewById(R.id.client_list);
		// The adapter starts from the provider's current clients, while listClient is only filled
		// later by onClientListChanged.
		listAdapterClients = new ClientListAdapter((EldanoApp) activity.getApplication(), activity.getApplicationContext(), clientProvider.getClients(),
				profile);
		listViewClients.setAdapter(listAdapterClients);

		// Render the list in a software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			listViewClients.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Covers the order used by ClientListActivity, where setViewListener runs before this view
		// is created.
		if (viewEventListener != null) {
			listAdapterClients.setViewListener(viewEventListener);
		}

		// Every adapter data change now triggers onClientDisplayedListChanged and so the
		// empty-state check.
		clientListDataObserver = new ClientListDataObserver();
		listAdapterClients.registerDataSetObserver(clientListDataObserver);

		return mainLayout;
	}

	@Override
	// After onCreateView().
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// With no cached clients the list is hidden and the empty layout is shown; its label is
		// set to the loading text just below.
		if ((listClient == null) || (listClient.size() == 0)) {
			listViewClients.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}

		// Paired with the unregister call in onPause, so provider callbacks only arrive while this
		// fragment is resumed.
		clientProvider.registerClientOperationListener(this);

		emptyList.setText(R.string.common_loading);

		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);

		// The result comes back through onClientListChanged, which also hides the spinner shown
		// just above.
		clientProvider.getClientList(false);
	}

	@Override
	public void onPause() {
		super.onPause();

		clientProvider.unregisterClientOperationListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mainLayout = null;
		emptyLayout = null;
		emptyList = null;
		txtClients = null;
		listViewClients = null;

		// The observer is detached before the adapter is destroyed, so that the adapter stops
		// calling into the views nulled above.
		listAdapterClients.unregisterDataSetObserver(clientListDataObserver);

		if (listAdapterClients != null) {
			listAdapterClients.destroy();
			listAdapterClients = null;
		}
		clientListDataObserver = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		activity = null;
		clientProvider = null;
		if (listClient != null) {
			listClient.clear();
			listClient = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		activity = null;
		clientProvider = null;
	}

	// We can handle the events like this because we register the fragment with the client provider using our
	// ClientOperationListener, and then we define event to react to from that single listener object when we interpret
	// the ClientResult resultType and operationType.
	@Override
	public void onClientListChanged(ArrayList<Client> list) {
		// Make sure we have the latest list before we change the filtering.
		listClient.clear();
		listClient.addAll(list);

		// Set the current dataset while preserving the current userfilter.
		listAdapterClients.updateDataSet(listClient);

		// Activate the filtering right through the listadapter's filter, without hitting the edittext's textchanged listener.
		listAdapterClients.getFilter().filter(txtClients.getText());

		// This will also handle the empty list messages.
		listAdapterClients.notifyDataSetChanged();

		// Refreshes the empty-state label right away, although the adapter observer also calls it
		// on data changes.
		updateEmptyClientListMessage();

		// Hides the spinner that onResume showed before requesting the list.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onClientAppointmentListChanged(Client client) {
		// Do nothing in the fragment; the listener in the activity will be registered to this interface to catch those events.
	}

	@Override
	public void onClientOperationComplete(ClientResult result) {
		// Any completed operation re-enables the list, undoing the disable that the activity
		// applies before deleting.
		enable(true);

		switch (result.operationType) {
			case Delete:
				// Reset the selection list.
				if (result.resultType == ClientResult.ResultType.Success) {
					deselectAllClient();
				}
				break;
			default:
				break;
		}
	}

	public void selectAllClient() {
		listAdapterClients.checkAll();
	}

	public void deselectAllClient() {
		listAdapterClients.uncheckAll();
	}

	/**
	 * Both the ListView and the adapter are switched, so they stay in the same enabled state.
	 */
	public void enable(boolean isEnabled) {
		listViewClients.setEnabled(isEnabled);
		listAdapterClients.setEnabled(isEnabled);
	}

	/**
	 * A null listener is logged and ignored, and any listener set earlier is kept.
	 */
	public void setViewListener(ClientListEvents.FragmentListener listener) {
		if (listener == null) {
			Log.w(TAG, "setViewListener: Attempting to set a null ViewListener to the client list fragment.");
		} else {
			viewEventListener = listener;

			if (listAdapterClients != null) {
				listAdapterClients.setViewListener(viewEventListener);
			}
		}
	}

	public ArrayList<Client> getSelectedClient() {
		return listAdapterClients.getCheckedList();
	}

	private void onClientDisplayedListChanged() {
		updateEmptyClientListMessage();
	}

	/**
	 * Nothing happens once the views or adapter are gone. The order of the checks matters: a
	 * non-empty filter with no matching rows shows the no-match text even if clients exist.
	 * Otherwise an empty full list shows the empty text, and otherwise the list is shown. Example:
	 * 5 clients with a filter matching none gives no-match; 0 clients with an empty filter gives
	 * the empty message.
	 */
	private void updateEmptyClientListMessage() {
		if ((emptyLayout != null) && (listAdapterClients != null)) {
			if ((listAdapterClients.getCount() == 0) && (txtClients.getText().length() != 0)) {
				emptyList.setText(R.string.client_list_no_match);
				listViewClients.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			} else if (listClient.size() == 0) {
				emptyList.setText(R.string.client_list_message_empty);
				listViewClients.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			} else {
				emptyLayout.setVisibility(View.GONE);
				listViewClients.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only onTextChanged acts; each keystroke refilters the adapter with the whole current text.
	 */
	class ClientFilterTextChanged implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			// Nothing to do.
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Nothing to do.
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
			// Request a filtering of the list, now.
			listAdapterClients.getFilter().filter(text);
		}
	}

	/**
	 * Bridges adapter data changes to the empty-state update.
	 */
	private class ClientListDataObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			onClientDisplayedListChanged();
		}
	}
}
