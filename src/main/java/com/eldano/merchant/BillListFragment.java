/*
 * Shows a searchable, checkable list of clients. onAttach takes the session profile and the client
 * provider from the application, onCreateView builds the list and its adapter, and onResume
 * registers for provider callbacks and requests the list. Each list callback copies the clients
 * into a local list, gives it to the adapter, reapplies the search text as a filter, and switches
 * between the list and an empty placeholder. Registration lasts from onResume to onPause, and the
 * host selects clients through the public check helpers.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.eldano.dal.ClientProvider;
import com.eldano.dal.ClientProviderEvents;
import com.eldano.merchant.clients.ClientListAdapter;
import com.eldano.merchant.clients.ClientListEvents;
import com.eldano.model.Client;
import com.eldano.model.ClientResult;
import com.eldano.model.Profile;

import java.util.ArrayList;

public class BillListFragment extends SherlockFragment implements ClientProviderEvents.OperationListener{
	
	
	private static final String TAG = "ClientListFragment";
	
	private Activity activity;
	private RelativeLayout mainLayout;
	private RelativeLayout emptyLayout;
	private ListView listViewClients;
	private EditText txtClients;
	/**
	 * Kept so a listener set before the adapter exists can still be applied in onCreateView.
	 */
	private ClientListEvents.FragmentListener viewEventListener;
	private ClientListAdapter listAdapterClients;
	private Profile profile;
	private ArrayList<Client> listClient;
	private ClientProvider clientProvider;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		EldanoApp eldanoApp = (EldanoApp) this.activity.getApplication();
		profile = eldanoApp.getSession().getProfile();
		clientProvider = eldanoApp.getDataProvider().getClient();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here rather than with the view, so it outlives view recreation and is reused by
		// onClientListChanged until onDestroy.
		listClient = new ArrayList<Client>();
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = (RelativeLayout)inflater.inflate(R.layout.client_list_activity, null);
		emptyLayout = (RelativeLayout)mainLayout.findViewById(R.id.client_list_empty);
		txtClients = (EditText)mainLayout.findViewById(R.id.client_edit_find);
		txtClients.addTextChangedListener(new ClientFilterTextChanged());
		listViewClients = (ListView)mainLayout.findViewById(R.id.client_list);
		// The adapter starts with whatever the provider already holds; fresh data arrives later
		// through onClientListChanged.
		listAdapterClients = new ClientListAdapter((EldanoApp)activity.getApplication(), activity.getApplicationContext(), clientProvider.getClients(), profile);
		listViewClients.setAdapter(listAdapterClients);
		// setLayerType exists only from API 11, hence the version check and the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			listViewClients.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
		}
		// A listener that arrived before the view existed is attached here; setViewListener
		// handles the case where the adapter already exists.
		if( viewEventListener != null ){
			listAdapterClients.setViewListener(viewEventListener);
		}
		return mainLayout;
	}
	
	@Override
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
		// Clears any previous search so a returning user starts from the unfiltered list.
		txtClients.setText("");
		// Shows the placeholder until the first list callback says there are clients.
		if( listClient == null || listClient.size() == 0 ){
			listViewClients.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
		
		clientProvider.registerClientOperationListener(this);
		// The result is delivered to onClientListChanged while this fragment is registered.
		clientProvider.getClientList(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Matches the registration in onResume, so the provider stops calling a paused fragment.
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
		txtClients = null;
		listViewClients = null;
		// A new adapter is built in the next onCreateView, so this one is destroyed with its
		// views.
		if( listAdapterClients != null ){
			listAdapterClients.destroy();
			listAdapterClients = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		activity = null;
		clientProvider = null;
		if( listClient != null ){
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
	
	@Override
	public void onClientListChanged(ArrayList<Client> clientList) {
		// Keeps the fragment's own copy rather than holding on to the provider's list.
		listClient.clear();
		listClient.addAll(clientList);
		listAdapterClients.updateDataSet(listClient);
		// Keeps the current search in effect: with "an" typed, a new list of 10 clients is
		// narrowed again to the matching ones.
		listAdapterClients.getFilter().filter(txtClients.getText());
		listAdapterClients.notifyDataSetChanged();
		// Uses the unfiltered count, so a search that matches nothing still shows the list, not
		// the placeholder.
		if( listClient.size() == 0 ){
			listViewClients.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}else{
			emptyLayout.setVisibility(View.GONE);
			listViewClients.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClientAppointmentListChanged(Client client) {
	}
	
	@Override
	public void onClientOperationComplete(ClientResult result) {
		switch( result.operationType ){
			case Delete:
			{
				// Only a successful delete acts, clearing all checks so removed clients do not
				// stay selected.
				if( result.resultType == ClientResult.ResultType.Success )
					deselectAllClient();
				break;
			}
			case GetList:
			case Insert:
			case Update:
			default:break;
		}		
	}
	
	/**
	 * The check helpers only work between onCreateView and onDestroyView, since the adapter is
	 * null outside that span.
	 */
	public void selectAllClient(){
		listAdapterClients.checkAll();
	}
	
	public void deselectAllClient(){
		listAdapterClients.uncheckAll();
	}
	
	public void setViewListener(ClientListEvents.FragmentListener listener) {
		// A null listener is ignored and the previous one stays in place.
		if( listener == null ){
			Log.w(TAG, "setViewListener: Attempting to set a null ViewListener to the client list fragment.");
		}else{
			viewEventListener = listener;
			if( listAdapterClients != null ){				
				listAdapterClients.setViewListener(viewEventListener);
			}				
		}		
	}
	
	public ArrayList<Client> getSelectedClient(){
		return listAdapterClients.getCheckedList();
	}
	
	class ClientFilterTextChanged implements TextWatcher{
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each edit refilters the adapter with the full current text.
			listAdapterClients.getFilter().filter(s);								
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	}
}
