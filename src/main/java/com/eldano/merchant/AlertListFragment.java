/*
 * Shows the current alerts in an expandable list, or a panel with a loading or empty message when
 * there are none. On each resume it puts a copy of the provider's cached alerts into the adapter
 * and shows the progress spinner. It then registers as a data listener and asks the provider for
 * the list. onAlertListChanged later replaces the adapter data, stops the spinner and switches
 * between the list and the empty panel. The listener is removed in onPause, so updates reach the
 * fragment only while it is resumed. A view listener passed to setViewListener is kept so it can
 * be handed to any adapter that onCreateView creates later.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.eldano.dal.AlertProvider;
import com.eldano.dal.AlertProviderEvents;
import com.eldano.merchant.alerts.AlertListAdapter;
import com.eldano.merchant.alerts.AlertListEvents;
import com.eldano.model.Alert;

import java.util.ArrayList;

/**
 * Main fragment to show the currently available list of alerts to the users.
 */
public class AlertListFragment extends SherlockFragment implements AlertProviderEvents.DataListener {
	private static final String TAG = "AlertListFragment";
	
	private Activity activity;
	private Session session;
	private AlertProvider alertProvider;
	/**
	 * Fragment-owned copy of the alerts, rebuilt on every resume and every change, so the adapter
	 * is given a separate list rather than the provider's own list object.
	 */
	private ArrayList<Alert> listAlerts;

	private RelativeLayout mainLayout;
	private RelativeLayout emptyLayout;
	private TextView emptyMessageTextView;
	private ExpandableListView listViewAlerts;
	private AlertListAdapter listAdapterAlert;

	/**
	 * Kept so a listener set before onCreateView still reaches the adapter built there, and
	 * survives the adapter being destroyed and rebuilt with the view.
	 */
	private AlertListEvents.FragmentListener viewEventListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
		EldanoApp eldanoApp = (EldanoApp) activity.getApplication();
		this.session = eldanoApp.getSession();
		this.alertProvider = eldanoApp.getDataProvider().getAlert();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent, so the root gets no layout params from the
		// container; this is why InflateParams is suppressed.
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.alert_list_activity, null);

		emptyLayout = (RelativeLayout) mainLayout.findViewById(R.id.alert_list_empty);
		emptyMessageTextView = (TextView) emptyLayout.findViewById(R.id.alert_list_label_empty);

		listViewAlerts = (ExpandableListView) mainLayout.findViewById(R.id.alert_list);
		// The adapter starts with the provider's own list; onResume swaps in a copy before the
		// fragment is shown.
		listAdapterAlert = new AlertListAdapter(activity.getApplicationContext(), alertProvider.listAlerts, session.getProfile());
		listViewAlerts.setOnGroupExpandListener(new AlertGroupExpandHandler());
		listViewAlerts.setOnGroupCollapseListener(new AlertGroupCollapseHandler());
		listViewAlerts.setAdapter(listAdapterAlert);
		for (int i=0; i < listAdapterAlert.getGroupCount(); i++)	//By default expand all alert groups.
			listViewAlerts.expandGroup(i);

		// Update the view listener used by the adapter.
		if (viewEventListener != null)
			listAdapterAlert.setViewListener(viewEventListener);
		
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

		// Shows the cached data at once while a fresh list is requested below.
		listAlerts = new ArrayList<Alert>(alertProvider.listAlerts);
		listAdapterAlert.updateDataSet(listAlerts);
		listAdapterAlert.notifyDataSetChanged();

		// The list is only hidden here, never re-shown; when the list is not empty, the list and
		// empty panel keep their current visibility until onAlertListChanged sets them.
		if (listAlerts.size() == 0) {
			listViewAlerts.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		// The loading text is set even when the list has items; it only shows while the empty
		// panel is visible, and it becomes the empty message once the provider replies.
		emptyMessageTextView.setText(R.string.alert_list_message_loading);
		
		// Registering before the request lets a result delivered for this request reach
		// onAlertListChanged.
		alertProvider.registerAlertListener(this);
		alertProvider.getAlertList(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistering here means onAlertListChanged never runs after the views are released in
		// onDestroyView.
		alertProvider.unregisterAlertListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The view fields are dropped and the adapter is destroyed; onCreateView builds new ones
		// if the view is created again.
		mainLayout = null;
		emptyLayout = null;
		listViewAlerts = null;
		if (listAdapterAlert != null) {
			listAdapterAlert.destroy();
			listAdapterAlert = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		activity = null;
		session = null;
		alertProvider = null;
		listAlerts = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		activity = null;
		session = null;
		alertProvider = null;
	}

	@Override
	public void onAlertListChanged(ArrayList<Alert> listAlerts) {
		// The reply ends the loading state that onResume started.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		
		//Update the list adapter and the list UI
		this.listAlerts = new ArrayList<Alert>(listAlerts);
		listAdapterAlert.updateDataSet(this.listAlerts);
		listAdapterAlert.notifyDataSetChanged();

		// An empty reply replaces the loading text with the empty message; a non-empty one
		// restores the list that onResume may have hidden.
		if (this.listAlerts.size() == 0) {
			emptyMessageTextView.setText(R.string.alert_list_message_empty);
			listViewAlerts.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			listViewAlerts.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * A null listener is logged and ignored, so the previously set listener stays in place.
	 */
	public void setViewListener(AlertListEvents.FragmentListener l) {
		if (l == null)
			Log.w(TAG, "setViewListener: Attempting to set a null ViewListener to the alert list fragment.");
		else {
			this.viewEventListener = l;
			if (listAdapterAlert != null) {
				listAdapterAlert.setViewListener(viewEventListener);
			}
		}
	}
	
	//Event Listeners
	class AlertGroupExpandHandler implements ExpandableListView.OnGroupExpandListener {
		@Override
		public void onGroupExpand(int groupPosition) {	/* do nothing */	}
	}
	/**
	 * Like the expand handler, this only receives the event and does nothing with it.
	 */
	class AlertGroupCollapseHandler implements ExpandableListView.OnGroupCollapseListener {
		@Override
		public void onGroupCollapse(int groupPosition) {	/* do nothing */	}			
	}
}
