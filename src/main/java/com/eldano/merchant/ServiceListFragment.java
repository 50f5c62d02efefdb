/*
 * Shows services grouped in an ExpandableListView through a ServiceGroupListAdapter fed by the
 * shared ServiceProvider. onAttach caches the session and provider, and onCreateView builds the
 * views and adapter from the provider's current groups and services. onResume registers this
 * fragment as the provider's operation listener, shows a loading state and requests the service
 * list; onPause removes the registration. Provider callbacks replace the adapter data, switch
 * between the list and the empty layout, and reapply each group's expanded or collapsed state.
 * That state comes from a per-user set of closed group ids, which the expand and collapse handlers
 * keep up to date.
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
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.eldano.dal.ServiceProvider;
import com.eldano.dal.ServiceProviderEvents;
import com.eldano.merchant.services.ServiceGroupListAdapter;
import com.eldano.merchant.services.ServiceListEvents;
import com.eldano.model.Service;
import com.eldano.model.ServiceGroup;
import com.eldano.model.ServiceResult;

import java.util.ArrayList;
import java.util.Set;

public class ServiceListFragment
	extends SherlockFragment
	implements ServiceProviderEvents.OperationListener
{
	private static final String				TAG					= "ServiceListFragment";

	/**
	 * Set in onAttach and cleared in onDetach and onDestroy; the group handlers and
	 * expandGroupSectionFromPersistance read the application through it.
	 */
	private Activity						activity;
	private Session							session;
	private ServiceProvider					serviceProvider;
	/**
	 * May arrive before or after the view exists, so both onCreateView and setViewListener hand it
	 * to the adapter.
	 */
	private ServiceListEvents.FragmentListener	viewEventListener;

	// views
	private ExpandableListView				listViewService;
	private ServiceGroupListAdapter			listAdapterService;
	private EditText						txtService;
	private TextView						emptyList;
	private RelativeLayout					emptyLayout;
	private RelativeLayout					mainLayout;

	/**
	 * Copies of the lists from the provider's latest callbacks; both stay null until the first
	 * callback arrives.
	 */
	private ArrayList<Service>				listService;
	private ArrayList<ServiceGroup>			listServiceGroup;

	@Override
	public void onAttach(Activity attachedActivity)
	{
		super.onAttach(attachedActivity);
		this.activity = attachedActivity;

		EldanoApp app = (EldanoApp) activity.getApplication();
		this.session = app.getSession();
		this.serviceProvider = app.getDataProvider().getService();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflating with a null root means the XML root's layout params are not resolved against a
		// container.
		this.mainLayout = (RelativeLayout) inflater.inflate(R.layout.service_list_activity, null);
		this.emptyLayout = (RelativeLayout) this.mainLayout.findViewById(R.id.service_list_empty);
		this.emptyList = (TextView) this.mainLayout.findViewById(R.id.service_list_label_empty);
		this.txtService = (EditText) this.mainLayout.findViewById(R.id.service_edit_find);
		this.txtService.addTextChangedListener(new ServiceFilterTextChanged());
		// The search field starts disabled, and its TextWatcher has empty methods.
		this.txtService.setEnabled(false);

		this.listViewService = (ExpandableListView) this.mainLayout.findViewById(R.id.service_list);
		this.listAdapterService = new ServiceGroupListAdapter((EldanoApp) activity.getApplication(), activity.getApplicationContext(), session.getProfile(),
			serviceProvider.getGroups(), serviceProvider.getServices());
		this.listViewService.setOnGroupExpandListener(new ServiceGroupExpandHandler());
		this.listViewService.setOnGroupCollapseListener(new ServiceGroupCollapseHandler());
		this.listViewService.setAdapter(this.listAdapterService);

		// On the first creation this does nothing, because listServiceGroup is still null. It
		// takes effect when the view is rebuilt after a group callback has arrived.
		expandGroupSectionFromPersistance();
		listViewService.smoothScrollToPosition(0);

		// setLayerType exists only from API 11, so the call is guarded and NewApi lint is
		// suppressed on this method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Render the layout through a software layer
			this.mainLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		if (null != this.viewEventListener)
		{
			this.listAdapterService.setViewListener(this.viewEventListener);
		}

		return mainLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedState)
	{
		super.onActivityCreated(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Clears any search text each time the fragment returns to the foreground.
		this.txtService.setText("");

		// On the first resume, or after an empty result, the empty layout is shown, and its label
		// is set to the loading text just below.
		if (null == this.listService || this.listService.size() == 0)
		{
			this.listViewService.setVisibility(View.GONE);
			this.emptyLayout.setVisibility(View.VISIBLE);
		}

		// The listener is registered before the request is made, so the reply delivered through it
		// reaches this fragment.
		this.serviceProvider.registerServiceOperationListener(this);

		this.emptyList.setText(R.string.common_loading);
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);

		this.serviceProvider.getServiceList(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		this.serviceProvider.unregisterServiceOperationListener(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Only the view references and the adapter are released here; data and listener fields
		// survive until onDestroy.
		mainLayout = null;
		emptyLayout = null;
		emptyList = null;
		txtService = null;
		listViewService = null;

		if (listAdapterService != null)
		{
			listAdapterService.destroy();
			listAdapterService = null;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		activity = null;
		session = null;
		serviceProvider = null;

		if (null != listService)
		{
			listService.clear();
			listService = null;
		}

		if (null != listServiceGroup)
		{
			listServiceGroup.clear();
			listServiceGroup = null;
		}

		viewEventListener = null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		this.activity = null;
		this.session = null;
		this.serviceProvider = null;
	}

	// ========[ BEGIN: Provider events ]==========================================================

	@Override
	public void onServiceListChanged(ArrayList<Service> list)
	{
		// An empty list replaces the loading text with the empty message and hides the list. A
		// non-empty list shows the list and reapplies the saved group states.
		this.listService = new ArrayList<Service>(list);
		this.listAdapterService.updateServiceDataSet(this.listService);
		this.listAdapterService.notifyDataSetChanged();

		if (this.listService.size() == 0)
		{
			emptyList.setText(R.string.servicelist_message_empty);
			listViewService.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			this.emptyLayout.setVisibility(View.GONE);
			this.listViewService.setVisibility(View.VISIBLE);
			expandGroupSectionFromPersistance();
		}

		// stop the progress bar
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onServiceGroupListChanged(ArrayList<ServiceGroup> list)
	{
		// Group states are reapplied by group id, because positions in the new group list can
		// differ from the old ones.
		this.listServiceGroup = new ArrayList<ServiceGroup>(list);
		this.listAdapterService.updateGroupDataSet(this.listServiceGroup);
		this.listAdapterService.notifyDataSetChanged();

		expandGroupSectionFromPersistance();

		// stop the progress bar
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onServiceStaffListChanged(Service service)
	{
	}

	@Override
	public void onServiceOperationComplete(ServiceResult result)
	{
		// Re-enables the list and adapter after a provider operation finishes, undoing the
		// enable(false) that the activity calls before deleting.
		enable(true);
	}

	// ========[ END: Provider events ]============================================================

	// ========[ BEGIN: Listener events ]==========================================================

	public void selectAllService()
	{
		this.listAdapterService.checkAll();
	}

	public void deselectAllService()
	{
		this.listAdapterService.uncheckAll();
	}

	// ========[ END: Listener events ]============================================================

	// ========[ BEGIN: Helper functions ]=========================================================

	public void enable(boolean enable)
	{
		// Both the list view and the adapter are toggled, so the rows and the adapter's own
		// handling change together.
		listViewService.setEnabled(enable);
		listAdapterService.setEnabled(enable);
	}

	public void setViewListener(ServiceListEvents.FragmentListener listener)
	{
		// A null listener is logged and ignored, so any previous listener stays in place.
		if (null == listener)
		{
			Log.w(TAG, "setViewListener: Attempting to set a null ViewListener to the service list fragment.");
		}
		else
		{
			this.viewEventListener = listener;

			if (null != this.listAdapterService)
			{
				this.listAdapterService.setViewListener(this.viewEventListener);
			}
		}
	}

	public ArrayList<Service> getSelectedService()
	{
		return this.listAdapterService.getCheckedList();
	}

	private void expandGroupSectionFromPersistance()
	{
		// Does nothing until both the view and a group list exist. For example, with closed =
		// {"4"} and groups with ids 4 and 7, the group with id 4 is collapsed and the group with
		// id 7 is expanded. These calls also fire the expand and collapse handlers, which save the
		// same state back.
		if (this.listViewService != null && this.listServiceGroup != null)
		{
			EldanoApp app = (EldanoApp) activity.getApplication();
			Set<String> closed = app.getActiveSessionUserPersistance().getSectionClosed();
			for (int i = 0; i < this.listAdapterService.getGroupCount(); i++)
			{
				ServiceGroup group = (ServiceGroup) this.listAdapterService.getGroup(i);
				if (closed.contains(Integer.toString(group.groupId)))
				{
					this.listViewService.collapseGroup(i);
				}
				else
				{
					this.listViewService.expandGroup(i);
				}
			}
		}
	}

	// TEXT FILTER
	// ===========
	class ServiceFilterTextChanged
		implements TextWatcher {

		@Override
		public void afterTextChanged(Editable editable)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}

	// GROUP HANDLERS
	// ==============

	class ServiceGroupEventHandler
		implements ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
		{
			return false;
		}
	}

	class ServiceGroupExpandHandler
		implements ExpandableListView.OnGroupExpandListener {
		/**
		 * Captured when the handler is constructed in onCreateView, while activity is still set.
		 */
		EldanoApp	app	= (EldanoApp) activity.getApplication();

		@Override
		public void onGroupExpand(int groupPosition)
		{
			ServiceGroup group = (ServiceGroup) listAdapterService.getGroup(groupPosition);
			Set<String> closed = app.getActiveSessionUserPersistance().getSectionClosed();
			// Removing the id marks the group open; the updated set is then saved back.
			closed.remove(Integer.toString(group.groupId));
			app.getActiveSessionUserPersistance().setSectionClosed(closed);
		}
	}

	class ServiceGroupCollapseHandler
		implements ExpandableListView.OnGroupCollapseListener {
		EldanoApp	app	= (EldanoApp) activity.getApplication();

		@Override
		public void onGroupCollapse(int groupPosition)
		{
			ServiceGroup group = (ServiceGroup) listAdapterService.getGroup(groupPosition);
			Set<String> closed = app.getActiveSessionUserPersistance().getSectionClosed();
			// Ids are stored as decimal strings, for example groupId 12 becomes "12", which
			// matches the lookup in expandGroupSectionFromPersistance.
			closed.add(Integer.toString(group.groupId));

			app.getActiveSessionUserPersistance().setSectionClosed(closed);
		}
	}

}
