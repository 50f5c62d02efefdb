package com.eldano.merchant.staff;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ExpandableListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.ServiceProvider;
import com.eldano.dal.ServiceProviderEvents;
import com.eldano.dal.StaffProvider;
import com.eldano.dal.StaffProviderEvents;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.Session;
import com.eldano.merchant.StaffFragment;
import com.eldano.merchant.services.ServiceGroupListAdapter;
import com.eldano.merchant.services.ServiceListEvents;
import com.eldano.model.Profile;
import com.eldano.model.Service;
import com.eldano.model.ServiceGroup;
import com.eldano.model.ServiceResult;
import com.eldano.model.Staff;
import com.eldano.model.StaffResult;

import java.util.ArrayList;

/**
 * Service checklist for one staff member. Any check change opens a Save action mode; cancelling
 * restores listCheckedOriginal, and saving commits through onApplyChanges.
 */
public class ViewServices extends StaffView implements StaffProviderEvents.OperationListener, ServiceProviderEvents.OperationListener {

	private static final String TAG = "ViewServices";
	private static final String STATE_CHECKED_SERVICES = "checkedServices";
	private EldanoApp eldanoApp;
	private ActionMode actionMode;
	private boolean actionModeCancelled;
    private ActionModeHandler actionModeHandler;
    private EldanoActivity parentActivity;
    private ExpandableListView listViewService;
    private ServiceGroupListAdapter listAdapterService;
    private ServiceListListener viewEventListener;
	private StaffProvider staffProvider;
	private ServiceProvider serviceProvider;
    private Session session;
    private ArrayList<Service> listServices;
    private ArrayList<Service> listChecked;
    private ArrayList<Service> listCheckedOriginal;
    private ArrayList<ServiceGroup> listGroups;
	private Staff currentStaff;
	
	public ViewServices(Context context) {
		super(context);
		createLayout(context);
	}

    public ViewServices(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLayout(context);
    }

    public ViewServices(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createLayout(context);
    }

    /**
     * The lists are created here rather than in init so save, restore and provider callbacks find
     * them allocated.
     */
    private void createLayout(Context context) {
    	listServices = new ArrayList<Service>();
    	listChecked = new ArrayList<Service>();
    	listCheckedOriginal = new ArrayList<Service>();
    	listGroups = new ArrayList<ServiceGroup>();
    	viewEventListener = new ServiceListListener();
    }

    /**
     * The adapter starts with the provider's current groups and services; the refresh requested
     * below arrives later through onServiceListChanged and onServiceGroupListChanged.
     */
    public boolean init(EldanoActivity currentActivity) {
		boolean contentInitialized = false;
		
        eldanoApp = (EldanoApp)currentActivity.getApplication();
        Profile currentProfile = eldanoApp.getSession().getProfile();
        if (currentProfile == null) {
            eldanoApp.closeSession(currentActivity, true);

        } else {
			parentActivity = currentActivity;
            session = eldanoApp.getSession();
            
			actionMode = null;
			actionModeHandler = new ActionModeHandler();
            actionModeCancelled = false;
            staffProvider = eldanoApp.getDataProvider().getStaff();
            serviceProvider = eldanoApp.getDataProvider().getService();

            // Fill the group and service list here.
            listViewService = (ExpandableListView)findViewById(R.id.service_list);
        	listAdapterService = new ServiceGroupListAdapter(eldanoApp, currentActivity.getApplicationContext(), session.getProfile(), serviceProvider.getGroups(), serviceProvider.getServices());
            listAdapterService.setViewListener(viewEventListener);
            listViewService.setAdapter(listAdapterService);
            listViewService.expandGroup(0);
            serviceProvider.registerServiceOperationListener(this);
            serviceProvider.getServiceList(false);
            
            contentInitialized = true;
        }
        
        return contentInitialized;
    }

	/**
	 * Only ids are stored. For example, checked services with ids 4 and 9 are saved as [4, 9] and
	 * mapped back to Service objects on restore.
	 */
	@Override public void onSaveInstanceState(Bundle bundle) {
        // Store a list of the currently checked services.
        int[] selectedServiceId = new int[listChecked.size()];
        for (int i = 0; i < selectedServiceId.length; i++) {
            selectedServiceId[i] = listChecked.get(i).serviceId;
        }

        bundle.putIntArray(STATE_CHECKED_SERVICES, selectedServiceId);
	}
    
	/**
	 * Saved ids that are not in the adapter's cache are dropped without notice. If the staff's
	 * services were not loaded yet, a later onStaffServiceListChanged replaces this restored
	 * selection.
	 */
	@Override public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Staff staffCopy = savedInstanceState.getParcelable("staff");
			setStaff(staffCopy);

            // Check the previously selected services.  Since we don't actually have a service object from the restore, we have to
            // map the id values back to the cached service list.
            //
            int[] selectedServiceId = savedInstanceState.getIntArray(STATE_CHECKED_SERVICES);
            Service foundService;

            listChecked.clear();
            for (int serviceId: selectedServiceId) {
                foundService = listAdapterService.getServiceWithId(serviceId);
                if (foundService != null) {
                    listChecked.add(foundService);
                }
            }

            // Apply the check states to the controls in the ServiceGroupListAdapter.
            if (listAdapterService != null) {
                listAdapterService.checkAll(listChecked);
            }
		}
	}

    @Override public void onServiceListChanged(ArrayList<Service> serviceList) {
		listServices.clear();
		listServices.addAll(serviceList);
		listAdapterService.updateServiceDataSet(serviceList);
		listAdapterService.notifyDataSetChanged();
	}

    @Override public void onServiceGroupListChanged(ArrayList<ServiceGroup> groupList) {
		listGroups.clear();
		listGroups.addAll(groupList);
		listAdapterService.updateGroupDataSet(listGroups);
		listAdapterService.notifyDataSetChanged();
	}

    @Override public void onServiceOperationComplete(ServiceResult result) {
		// Nothing of interest to do here.
	}	
	
	/**
	 * A null staff is logged and ignored, so the previous staff stays current. Unloaded services
	 * are requested here and checked later in onStaffServiceListChanged.
	 */
	@Override public void setStaff(Staff staff) {
        if (staff == null) {
            Log.e(TAG, "setStaff: Attempting to set a null staff.");

        } else {
            currentStaff = staff;
            staffProvider.registerStaffOperationListener(this);

            if (!currentStaff.hasLoadedServices()) {
                staffProvider.getStaffServices(currentStaff);

            } else {

                // Check all services linked to the staff member.
                listChecked.clear();
                listChecked.addAll(currentStaff.getServices());

                // Update our cache in case the user cancels changes.
                listCheckedOriginal.clear();
                // Both lists take the staff's services so a cancel returns to this state.
                listCheckedOriginal.addAll(currentStaff.getServices());

                // Apply the check states to the controls in the ServiceGroupListAdapter.
                if (listAdapterService != null) {
                    listAdapterService.checkAll(listChecked);
                }
            }
        }
	}

    @Override public void onStaffListChanged(ArrayList<Staff> staffList) {
		// Nothing of interest happening here.
	}

    /**
     * Results for any staff other than the one currently shown are ignored.
     */
    @Override public void onStaffServiceListChanged(Staff staff, ArrayList<Service> serviceList) {
		// If the staff object is the currently loaded one, check off the associated services.
		if (staff.staffId == currentStaff.staffId) {
            // Check all services linked to the staff member.
            listChecked.clear();
            listChecked.addAll(serviceList);

            // Update our cache in case the user cancels changes.
            listCheckedOriginal.clear();
            listCheckedOriginal.addAll(serviceList);

            // Apply the check states to the controls in the ServiceGroupListAdapter.
            if (listAdapterService != null) {
                listAdapterService.checkAll(listChecked);
            }
		}
	}

    @Override public void onServiceStaffListChanged(Service service) {
		// Nothing of interest happening here.
	}

    @Override public void onStaffOperationComplete(StaffResult result) {
		// Nothing of interest happening here.
	}

    /**
     * Returns the live list rather than a copy, so a later cancel, restore or adapter change
     * alters what the caller holds.
     */
    public ArrayList<Service> getSelectedServices() {
        return listChecked;
    }

    public boolean hasSelectedServices() {
        return listChecked.size() > 0;
    }
    
    /**
     * Cancelling here reverts the checks through onDestroyActionMode.
     */
    public void onBackPressed() {
        if (actionMode == null) {
            viewListener.onViewStateChanged(StaffFragment.ViewState.Summary);

        } else {
            // Flag the exit of the action mode as cancelled, then clear it from the display.
            actionModeCancelled = true;
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * The cancel flag is set before finish() so the pending selection is reverted, not applied.
     */
    public void destroy() {
		if (actionMode != null) {
            actionModeCancelled = true;
			actionMode.finish();
			actionMode = null;
		}
		
		staffProvider.unregisterStaffOperationListener(this);
		serviceProvider.unregisterServiceOperationListener(this);
		eldanoApp = null;
        session = null;
		currentStaff = null;
		listViewService = null;
		staffProvider = null;
		serviceProvider = null;

		if (listServices != null) {
			listServices.clear();
			listServices = null;
		}

		if (listChecked != null) {
            listChecked.clear();
			listChecked = null;
		}

		if (listGroups != null) {
			listGroups.clear();
			listGroups = null;
		}

		listViewService = null;
		
		if (listAdapterService != null) {
			listAdapterService.destroy();
			listAdapterService = null;
		}

        viewEventListener = null;
	}
	
	class ServiceListListener implements ServiceListEvents.FragmentListener {

		@Override public void onServiceClicked(Service service) {
			// Nothing of interest happening here.
		}

        @Override public void onServiceLongClicked(Service service) {
            // Nothing of interest happening here.
        }

        /**
         * Contents are copied instead of keeping the adapter's list, so listChecked stays the same
         * object that getSelectedServices returns.
         */
        @Override public void onServiceCheckedListChanged(ArrayList<Service> checkedList) {
            // Ensure checkedList isn't null, as it should never be.
            if (checkedList == null) {
                Log.e(TAG, "onServiceCheckedListChanged: The provided list is null; something's very wrong.");

            } else {
                // Replace the checked collection with the provided one.
                listChecked.clear();
                listChecked.addAll(checkedList);

                // Start the action mode if nothing else is active.
                if (actionMode == null) {
                    actionMode = parentActivity.startActionMode(actionModeHandler);
                    actionMode.setTitle(R.string.common_menu_save);
                }
            }
        }

        @Override public void onGroupClicked(ServiceGroup group) {
            // Nothing of interest happening here.
        }
	}

    public class ActionModeHandler implements ActionMode.Callback {

        @Override public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Load our menu actions.
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.staff_action_services, menu);

            return true;
        }

        @Override public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean eventHandled = true;

            switch (menuItem.getItemId()) {
                case R.id.item_cancel_changes:
                    // Flag the exit of the action mode as cancelled, then clear it from the display.
                    actionModeCancelled = true;
                    if (ViewServices.this.actionMode != null) {
                        ViewServices.this.actionMode.finish();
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
         * After a save, the snapshot becomes the saved selection, so a later cancel returns to it
         * and not to the selection that was first loaded.
         */
        @Override public void onDestroyActionMode(ActionMode actionMode) {
            if (!actionModeCancelled) {
                // No validation - they can check off 0 services.
                viewListener.onApplyChanges();

                // Keep track of the original configuration for the services.
                listCheckedOriginal.clear();
                listCheckedOriginal.addAll(listChecked);

            } else {

                listChecked.clear();
                listChecked.addAll(listCheckedOriginal);

                // Apply the check states to the controls in the ServiceGroupListAdapter.
                if (listAdapterService != null) {
                    listAdapterService.checkAll(listChecked);
                }
            }

            // Drop the instance and reset for what's next.
            actionModeCancelled = false;
            ViewServices.this.actionMode = null;
        }
    }
}
