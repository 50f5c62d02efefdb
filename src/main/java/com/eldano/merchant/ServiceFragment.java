/*
 * Hosts the screens for one service inside a flipper: a summary, read-only details, editable
 * details and staff assignment. Each screen is a ServiceView that reports user actions back
 * through ServiceEvents.ViewListener. onViewStateChanged is the central router: it records the new
 * state, flips to the matching view and hands that view a clone of currentService. Edits are sent
 * to the ServiceProvider, and its results come back through onServiceOperationComplete, which
 * updates currentService, may move to another state and shows a toast. The camera and
 * appointment-rules screens are separate activities whose results arrive in onActivityResult.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.ServiceProvider;
import com.eldano.dal.ServiceProviderEvents;
import com.eldano.merchant.camera.CameraServiceActivity;
import com.eldano.merchant.services.ServiceEvents;
import com.eldano.merchant.services.ServiceView;
import com.eldano.merchant.services.ViewDetailsRo;
import com.eldano.merchant.services.ViewDetailsRw;
import com.eldano.merchant.services.ViewStaff;
import com.eldano.merchant.services.ViewSummary;
import com.eldano.model.Profile;
import com.eldano.model.Service;
import com.eldano.model.ServiceGroup;
import com.eldano.model.ServiceResult;
import com.eldano.model.ServiceSettings;
import com.eldano.ui.EldanoFlipper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ServiceFragment extends SherlockFragment implements
		ServiceEvents.ViewListener, ServiceProviderEvents.OperationListener
{

	// -------------------------------------------------------------------------------------------
	public enum ViewState
	{
		/**
		 * Each constant carries an int code; the codes run 0 to 5 in declaration order.
		 */
		Summary(0),
		DetailsRo(1),
		DetailsRw(2),
		Staff(3),
		Camera(4),
		AppointmentRules(5);

		private int						value;
		/**
		 * Maps each code to its constant, filled once by the static block below.
		 */
		private static final SparseArray<ViewState>	lookup	= new SparseArray<ViewState>();

		static
		{
			for (ViewState e : EnumSet.allOf(ViewState.class))
			{
				lookup.put(e.getValue(), e);
			}
		}

		ViewState(int v)
		{
			value = v;
		}

		public int getValue()
		{
			return value;
		}

		public static ViewState fromInteger(int idx)
		{
			// Only codes 0 to 4 are accepted, so fromInteger(3) gives Staff while fromInteger(5)
			// and any code outside 0 to 4 give null.
			return (idx >= Summary.getValue() && idx <= Camera.getValue()) ? lookup.get(idx) : null;
		}
	}

	// -------------------------------------------------------------------------------------------
	private static final String			TAG						= "ServiceFragment";

	/**
	 * Request code for SettingsActivity, matched again in onActivityResult.
	 */
	public static final int				REQUEST_SETTINGS		= 200;

	private EldanoFlipper				flipperMain;

	private ViewSummary					viewSummary;
	private ViewDetailsRo				viewDetailsRo;
	private ViewDetailsRw				viewDetailsRw;
	private ViewStaff					viewStaff;

	/**
	 * When true, onResume also fetches the service settings. processAppointmentRulesResult clears
	 * it, and an UpdateSettings result sets it again.
	 */
	private boolean						mustUpdateSettingOnResume;

	private EldanoApp					eldanoApp;
	private ServiceProvider				serviceProvider;
	private Service						currentService;
	private Profile						currentProfile;
	/**
	 * True until an Insert succeeds; while true, onResume fetches nothing and returning to
	 * read-only details finishes the fragment.
	 */
	private boolean						isNewService;

	/**
	 * Allows a single camera launch; cleared on launch and set again in each onResume.
	 */
	private boolean						canRequestCamera;

	/**
	 * The start value is replaced in onActivityCreated by the arguments or the saved state.
	 */
	private ViewState					viewState				= ViewState.Summary;

	private View						mainLayout;

	/**
	 * May be null; every call site checks it before asking the host to finish this fragment.
	 */
	private ServiceFragmentListener		fragmentListener;

	private EldanoActivity				activity;
	private ActionBar					actionBar;

	private MenuItem					menuItemEdit;
	private MenuItem					menuItemOptions;
	private MenuItem					menuItemAddGroup;
	private MenuItem					menuItemDelete;

	public interface ServiceFragmentListener
	{
		void onServiceFragmentRequestFinish();
	}

	// -------------------------------------------------------------------------------------------
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The host must be an EldanoActivity, or this cast throws ClassCastException.
		this.activity = (EldanoActivity) activity;
		this.eldanoApp = (EldanoApp) this.activity.getApplication();
		this.serviceProvider = eldanoApp.getDataProvider().getService();
		// The profile drives every admin check in the menu code.
		this.currentProfile = eldanoApp.getSession().getProfile();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		actionBar = getSherlockActivity().getSupportActionBar();
		// Makes the first onResume fetch settings as well as staff.
		mustUpdateSettingOnResume = true;
	}

	@SuppressLint({"NewApi", "InflateParams"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mainLayout = inflater.inflate(R.layout.service_activity, null);

		flipperMain = (EldanoFlipper) mainLayout.findViewById(R.id.service_flipper_main);
		flipperMain.setInAnimation(activity.getApplicationContext(), R.anim.slide_right_in);
		flipperMain.setOutAnimation(activity.getApplicationContext(), R.anim.slide_right_out);

		// Each view is initialised with the activity; the read-only details view gets no listener,
		// so it reports no events here.
		viewSummary = (ViewSummary) mainLayout.findViewById(R.id.view_summary);
		viewSummary.init(activity);
		viewSummary.setViewListener(this);
		viewSummary.enableGAScreenTracking("Service - Summary");

		viewDetailsRo = (ViewDetailsRo) mainLayout.findViewById(R.id.view_details_disabled);
		viewDetailsRo.init(activity);
		viewDetailsRo.enableGAScreenTracking("Service - Details View");

		viewDetailsRw = (ViewDetailsRw) mainLayout.findViewById(R.id.view_details);
		viewDetailsRw.init(activity);
		viewDetailsRw.setViewListener(this);
		viewDetailsRw.enableGAScreenTracking("Service - Details Edit");

		viewStaff = (ViewStaff) mainLayout.findViewById(R.id.view_staff);
		viewStaff.init(activity);
		viewStaff.setViewListener(this);
		viewStaff.enableGAScreenTracking("Service - Assigned Personnels");

		return mainLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		ServiceView startingView;

		if (savedInstanceState != null)
		{
			// Restoring: state and service come from the saved bundle, and only the view for the
			// saved state restores its own contents.
			isNewService = savedInstanceState.getBoolean("isNewService");
			viewState = (ViewState) savedInstanceState.getSerializable("viewState");
			currentService = savedInstanceState.getParcelable("service");

			startingView = getViewFromState(viewState);
			if (startingView != null)
			{
				startingView.init(activity);
				startingView.onRestoreState(savedInstanceState);
			}
		} else
		{
			// First creation: the arguments supply the new-service flag, starting state and
			// service.
			isNewService = getArguments().getBoolean("isNewService");
			viewState = (ViewState) getArguments().getSerializable("viewState");
			currentService = getArguments().getParcelable("service");

			if (currentService == null)
			{
				// With no service passed in, a blank Service is edited.
				currentService = new Service();
			}

			startingView = getViewFromState(viewState);

			// The view gets a clone, so edits in the view leave currentService untouched until
			// they are applied.
			startingView.setService(currentService.clone());
		}

		flipperMain.initView(startingView);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (outState != null)
		{
			outState.putBoolean("isNewService", isNewService);
			outState.putSerializable("viewState", viewState);
			outState.putParcelable("service", currentService);

			// Only the view for the current state saves its contents, matching what
			// onActivityCreated restores.
			ServiceView view = getViewFromState(viewState);
			view.onSaveInstanceState(outState);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Unknown ids return false so other handlers can still process them.
		boolean processed = true;

		switch (item.getItemId())
		{
			case android.R.id.home:
				processMenuEventHome();
				break;
			case R.id.item_edit:
				processMenuEventEdit();
				break;
			case R.id.item_add_service_group:
				processMenuAddGroup();
				break;
			default:
				processed = false;
				break;
		}

		return processed;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		activity.clearKeyboard();

		menuItemEdit = menu.findItem(R.id.item_edit);
		menuItemOptions = menu.findItem(R.id.item_more_options);
		menuItemAddGroup = menu.findItem(R.id.item_add_service_group);
		menuItemDelete = menu.findItem(R.id.item_delete);

		// Non-admins never see delete or add-group, whatever the state.
		if (!currentProfile.isAdmin())
		{
			menuItemDelete.setVisible(false);
			menuItemAddGroup.setVisible(false);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Runs again after each supportInvalidateOptionsMenu, setting the title and item
		// visibility per state. Read-only details shows edit for admins only, editable details
		// hides all four items, staff shows only options, and the remaining states use the summary
		// setup with delete for admins.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setIcon(R.drawable.ic_services);

		switch (viewState)
		{
			case DetailsRo:
				actionBar.setTitle(R.string.service_title_edit_details);

				menuItemEdit.setVisible(currentProfile.isAdmin());
				menuItemOptions.setVisible(false);
				menuItemAddGroup.setVisible(false);
				menuItemDelete.setVisible(false);

				break;
			case DetailsRw:

				if (isNewService)
				{
					actionBar.setTitle(R.string.service_title_new);
				} else
				{
					actionBar.setTitle(R.string.service_title_edit);
				}

				menuItemOptions.setVisible(false);
				menuItemAddGroup.setVisible(false);
				menuItemEdit.setVisible(false);
				menuItemDelete.setVisible(false);
				break;
			case Staff:
				actionBar.setTitle(R.string.service_title_edit_services);

				menuItemEdit.setVisible(false);
				menuItemOptions.setVisible(true);
				menuItemAddGroup.setVisible(false);
				menuItemDelete.setVisible(false);
				break;
			case Summary:
			default:
				actionBar.setTitle(R.string.service_title_edit_summary);
				menuItemEdit.setVisible(false);
				menuItemOptions.setVisible(true);
				menuItemAddGroup.setVisible(false);

				if (!currentProfile.isAdmin())
				{
					menuItemDelete.setVisible(false);
				} else
				{
					menuItemDelete.setVisible(true);
				}
				break;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		ServiceView view = getViewFromState(viewState);
		// Sends the analytics screen event for the view currently shown each time the fragment
		// starts.
		view.sendGAScreenEvent();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Provider results reach this fragment only between this call and the matching unregister
		// in onPause.
		serviceProvider.registerServiceOperationListener(this);

		// A new service has nothing stored yet, so nothing is fetched. Otherwise the spinner is
		// shown until the staff or operation callbacks turn it off.
		if (isNewService)
		{
			hideKeyboard();
		} else
		{
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);

			serviceProvider.getServiceStaff(currentService);

			if (mustUpdateSettingOnResume)
			{
				serviceProvider.getServiceSettings(currentService);
			}
		}

		// Re-enables the camera once the fragment is back in front, including after returning from
		// the camera.
		canRequestCamera = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		serviceProvider.unregisterServiceOperationListener(this);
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

		// Each view is destroyed and its reference dropped, because the views belong to the
		// destroyed layout.
		if (viewSummary != null)
		{
			viewSummary.destroy();
			viewSummary = null;
		}

		if (viewDetailsRw != null)
		{
			viewDetailsRw.destroy();
			viewDetailsRw = null;
		}

		if (viewDetailsRo != null)
		{
			viewDetailsRo.destroy();
			viewDetailsRo = null;
		}

		if (viewStaff != null)
		{
			viewStaff.destroy();
			viewStaff = null;
		}

		actionBar = null;

		menuItemOptions = null;
		menuItemEdit = null;

		mainLayout = null;
		flipperMain = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Dropping these references releases the activity, app and service objects; onDetach
		// clears the same fields again.
		activity = null;
		eldanoApp = null;
		serviceProvider = null;
		currentProfile = null;
		currentService = null;

		viewState = null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		activity = null;
		eldanoApp = null;
		currentProfile = null;
		serviceProvider = null;
	}

	// -------------------------------------------------------------------------------------------
	// ServiceEvents.ViewListener implementation
	// -------------------------------------------------------------------------------------------
	@Override
	public void onCameraRequested()
	{
		if (canRequestCamera)
		{
			System.gc();

			Intent intent = new Intent(activity, CameraServiceActivity.class);
			// The clone goes out under the key "Service", and processCameraResult reads the result
			// back under that same key.
			intent.putExtra("Service", currentService.clone());

			startActivityForResult(intent, ServiceActivity.REQUEST_CAMERA_ACTIVITY);
			getActivity().overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
			// getViewFromState maps Camera to the summary view, so onStart and onSaveInstanceState
			// use the summary while the camera is open.
			viewState = ViewState.Camera;
			canRequestCamera = false;
		}
	}

	@Override
	public void onViewStateChanged(ViewState viewState)
	{
		// The previous state decides the flip direction for read-only details.
		ViewState previousState = this.viewState;
		this.viewState = viewState;

		// The menu is invalidated both before and after the flip, so the new state's title and
		// items show in either order.
		getSherlockActivity().supportInvalidateOptionsMenu();

		ServiceView newView = null;
		switch (viewState)
		{
			case Summary:
				newView = getViewFromState(ServiceFragment.ViewState.Summary);
				// Summary flips backwards, editable details and staff flip forwards, and Camera
				// and any other state switch with setView.
				flipperMain.previousView(newView);
				break;
			case DetailsRo:
			{
				// Leaving the editor of a never-inserted service asks the host to finish. It
				// returns early, skipping the second invalidate, the view fill and the spinner
				// reset, even though viewState is already DetailsRo.
				if (isNewService)
				{
					if (fragmentListener != null)
					{
						fragmentListener.onServiceFragmentRequestFinish();
					}

					return;
				} else
				{
					// Coming back from the editor flips backwards; arriving from the summary flips
					// forwards.
					if (previousState == ViewState.DetailsRw)
					{
						newView = getViewFromState(viewState);
						flipperMain.previousView(newView);
					} else
					{
						newView = getViewFromState(viewState);
						flipperMain.nextView(newView);
					}
				}
			}
				break;
			case DetailsRw:
			case Staff:
				newView = getViewFromState(viewState);
				flipperMain.nextView(newView);
				break;
			case AppointmentRules:
				// Launches SettingsActivity and leaves newView null.
				showAppointmentRules();
				break;
			case Camera:
			default:
				newView = getViewFromState(viewState);
				flipperMain.setView(newView);
				break;
		}

		getSherlockActivity().supportInvalidateOptionsMenu();

		// Fill the views after showing the one requested
		if (!viewState.equals(ViewState.AppointmentRules))
		{
			// Skipped for AppointmentRules, where newView stays null.
			newView.setService(currentService.clone());
		}

		// The spinner is turned off after every transition; updateService turns it back on right
		// after its own call here.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}

	// -------------------------------------------------------------------------------------------
	// ServiceProviderEvents.OperationListener implementation
	// -------------------------------------------------------------------------------------------
	@Override
	public void onServiceOperationComplete(ServiceResult serviceResult)
	{
		// Results with no service, or for a different service id, are only logged.
		if (serviceResult.service == null)
		{
			Log.e(TAG, "onServiceOperationComplete: The result has an empty service, there is something wrong.");
		} else if (serviceResult.service.serviceId != currentService.serviceId)
		{
			Log.w(TAG, "onServiceOperationComplete: We've received data about another service, which is weird... but ok.");
		} else
		{
			// The toast text is chosen from the result type first, and the operation cases below
			// can silence or replace it.
			boolean showToast = true;

			String toastText;
			switch (serviceResult.resultType)
			{
				case Success:
					toastText = getString(R.string.service_toast_operation_success);
					break;

				default:
					toastText = getString(R.string.service_toast_operation_failure);
					break;
			}

			switch (serviceResult.operationType)
			{
				// Settings fetches finish silently.
				case GetSettings:
					showToast = false;
					break;
				// On a successful insert the service takes its new id and stops being new, then
				// staff and settings are fetched and the summary is shown. A failed insert stays
				// on the editor with a failure toast.
				case Insert:
					if (serviceResult.resultType == ServiceResult.ResultType.Success)
					{
						isNewService = false;
						currentService.serviceId = serviceResult.service.serviceId;

						serviceProvider.getServiceStaff(currentService);
						serviceProvider.getServiceSettings(currentService);

						onViewStateChanged(ViewState.Summary);
					}
					break;
				// Status changes are silent: only the status is copied, and the summary is
				// refreshed with a clone.
				case StatusChanged:
					showToast = false;
					currentService.status = serviceResult.service.status;

					viewSummary.setService(currentService.clone());
					break;
				// Moves on whatever the result type: the editor goes to read-only details and
				// staff goes to the summary, while other states stay put.
				case Update:
					switch (viewState)
					{
						case DetailsRw:
							onViewStateChanged(ViewState.DetailsRo);
							break;
						case Staff:
							onViewStateChanged(ViewState.Summary);
							break;
					}
					break;
				// On success the returned settings are copied in, the toast text is replaced and
				// the settings are fetched again. The next resume refetches them either way.
				case UpdateSettings:
					if (serviceResult.resultType == ServiceResult.ResultType.Success)
					{
						currentService.settings.set(serviceResult.service.settings);

						toastText = getString(R.string.common_message_appointment_rules_updated);

						serviceProvider.getServiceSettings(currentService);
					}
					mustUpdateSettingOnResume = true;
					break;
				default:
					break;
			}

			// Hidden here for every result that passed the id check.
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

			if (showToast)
			{
				if (serviceResult.resultType == ServiceResult.ResultType.Success)
				{
					eldanoApp.toastSuccess(toastText, Toast.LENGTH_LONG);
				} else
				{
					eldanoApp.toastFailure(toastText, Toast.LENGTH_LONG);
				}
			}
		}
	}

	@Override
	public void onServiceListChanged(ArrayList<Service> services)
	{
		// Any service list change refreshes the summary from currentService.
		viewSummary.setService(currentService);
	}

	@Override
	public void onServiceStaffListChanged(Service service)
	{
		// Staff for another service is ignored; a match is merged into currentService, and the
		// summary is given a clone.
		if (service.serviceId == currentService.serviceId)
		{
			// If it's not the current service, we don't care.
			currentService.merge(service);

			viewSummary.setServiceStaffList(currentService.clone());
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onServiceGroupListChanged(ArrayList<ServiceGroup> serviceGroups)
	{
		// Do nothing, we are not using the service group at this point.
	}

	// -------------------------------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Cancelled results and results with no intent are logged and ignored.
		if (resultCode != Activity.RESULT_OK)
		{
			Log.e(TAG, "onActivityResult: The intent [" + requestCode + "] didn't succeed.");
		} else if (intent == null)
		{
			Log.e(TAG, "onActivityResult: The intent [" + requestCode + "] should have data.");
		} else
		{
			Bundle b = intent.getExtras();

			switch (requestCode)
			{
				case ServiceActivity.REQUEST_CAMERA_ACTIVITY:
					processCameraResult(b);
					break;

				case REQUEST_SETTINGS:
					processAppointmentRulesResult(b);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Steps back one screen: read-only details and staff go to the summary, the editor goes to
	 * read-only details, and the summary or any other state asks the host to finish.
	 */
	public void processMenuEventHome()
	{
		switch (viewState)
		{
			case Summary:
				if (fragmentListener != null)
				{
					fragmentListener.onServiceFragmentRequestFinish();
				}
				break;
			case DetailsRo:
				onViewStateChanged(ViewState.Summary);
				break;
			case DetailsRw:
				onViewStateChanged(ViewState.DetailsRo);
				break;
			case Staff:
				onViewStateChanged(ViewState.Summary);
				break;
			default:
				if (fragmentListener != null)
				{
					fragmentListener.onServiceFragmentRequestFinish();
				}
				break;
		}

	}

	private void processCameraResult(Bundle bundle)
	{
		// The camera's returned service replaces currentService, and the summary is given that
		// same object.
		currentService = (Service) bundle.get("Service");
		viewSummary.setService(currentService);
	}

	private void processMenuEventEdit()
	{
		// Editing can only start from read-only details, the only state where the edit item is
		// shown.
		if (viewState != ViewState.DetailsRo)
		{
			Log.e(TAG, "processMenuEventEdit: Impossible event as this menu item (" + R.id.item_edit + ") should not be shown.");
		} else
		{
			onViewStateChanged(ViewState.DetailsRw);
		}
	}

	private void updateService()
	{
		// Invalid data is only logged, so the editor stays open.
		if (!viewDetailsRw.isValid())
		{
			Log.e(TAG, "processMenuEventDetailsDone: The details view contains invalid data and can't be saved.");
		} else
		{
			hideKeyboard();

			Service viewDetailsRwService = viewDetailsRw.getService();

			// Unchanged content returns to read-only details without a provider call. A change
			// replaces currentService with the editor's copy; an insert waits for its result,
			// while an update switches state at once and re-shows the spinner.
			if (!currentService.contentIsEqual(viewDetailsRwService))
			{
				currentService = viewDetailsRwService;

				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);

				if (isNewService)
				{
					serviceProvider.insertService(currentService);
				} else
				{
					serviceProvider.updateService(currentService);

					onViewStateChanged(ViewState.DetailsRo);
					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
				}
			} else
			{
				onViewStateChanged(ViewState.DetailsRo);
			}
		}
	}

	public void deleteService()
	{
		if (currentService == null)
		{
			Log.e(TAG, "Can't delete a null service.");
		} else
		{
			// Sends the delete; no delete case is handled in onServiceOperationComplete, so a
			// result for it falls to the default case.
			serviceProvider.deleteService(currentService);
		}
	}

	private void updateServiceStaff()
	{
		// The service's staff list is replaced in place by the selection before sending; the
		// Update result then moves the screen to the summary.
		List<Integer> selectedStaff = viewStaff.getSelectedStaff();

		List<Integer> currentStaff = currentService.getStaff();
		currentStaff.clear();
		currentStaff.addAll(selectedStaff);

		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		serviceProvider.updateServiceStaff(currentService);
	}

	public void onBackPressed()
	{
		// The editor and staff views handle back themselves, read-only details steps back one
		// screen, and other states pass back to the activity.
		switch (viewState)
		{
			case DetailsRo:
				processMenuEventHome();
				break;
			case DetailsRw:
				viewDetailsRw.onBackPressed();
				break;
			case Staff:
				viewStaff.onBackPressed();
				break;
			default:
				getSherlockActivity().onBackPressed();
				break;
		}

	}

	@Override
	public void onApplyChanges()
	{
		// Saves the details from the editor or the staff from the staff view; other states act
		// like back.
		switch (viewState)
		{
			case Summary:
				getSherlockActivity().onBackPressed();
				break;
			case DetailsRo:
				getSherlockActivity().onBackPressed();
				break;
			case DetailsRw:
				updateService();
				break;
			case Staff:
				updateServiceStaff();
				break;
			default:
				getSherlockActivity().onBackPressed();
				break;
		}
	}

	private void processMenuAddGroup()
	{
		// Not implemented
	}

	/**
	 * Only sets the field; no view is updated, and onActivityCreated overwrites it from the
	 * arguments or the saved state.
	 */
	public void setService(Service service)
	{
		currentService = service;
	}

	public void setViewState(ViewState viewState)
	{
		this.viewState = viewState;
	}

	public ViewState getViewState()
	{
		return viewState;
	}

	// -------------------------------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------------------------------
	private ServiceView getViewFromState(ViewState state)
	{
		// AppointmentRules and Camera have no view of their own and map to the summary; Camera
		// also logs an error.
		ServiceView view = null;

		switch (state)
		{
			case Summary:
				view = viewSummary;
				break;
			case DetailsRo:
				view = viewDetailsRo;
				break;
			case DetailsRw:
				view = viewDetailsRw;
				break;
			case Staff:
				view = viewStaff;
				break;
			case AppointmentRules:
				view = viewSummary;
				break;
			case Camera:
			default:
				Log.e(TAG, "getViewFromState: Unknown state... Falling back to ViewSummary.");
				view = viewSummary;
				break;
		}

		return view;
	}

	private void hideKeyboard()
	{
		Activity activity = getActivity();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Without a focused view there is no window token, so the keyboard is left as it is.
		View view = activity.getCurrentFocus();
		if (view != null)
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public ServiceFragmentListener getFragmentListener()
	{
		return fragmentListener;
	}

	public void setFragmentListener(ServiceFragmentListener fragmentListener)
	{
		this.fragmentListener = fragmentListener;
	}

	public boolean isNewService()
	{
		return isNewService;
	}

	private void showAppointmentRules()
	{
		if (currentService == null)
		{
			Log.e(TAG, "showAppointmentRules: The current service is null, can't show the settings");
		} else if (currentService.settings == null)
		{
			Log.e(TAG, "showAppointmentRules: The service settings are null, can't show them.");
		} else
		{
			// Sends the settings and the admin flag; the result comes back with REQUEST_SETTINGS
			// under the same "intentService" key.
			Intent settings = new Intent(getActivity(), SettingsActivity.class);
			settings.putExtra(SettingsActivity.INTENT_MODE, SettingsActivity.MODE_SERVICE);
			settings.putExtra("intentService", currentService.settings);
			settings.putExtra("isAdmin", eldanoApp.getSession().profile.isAdmin());
			startActivityForResult(settings, REQUEST_SETTINGS);
			getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	private void processAppointmentRulesResult(Bundle bundle)
	{
		ServiceSettings newSettings = (ServiceSettings) bundle.get("intentService");

		if (newSettings == null)
		{
			Log.e(TAG, "processSettingsResult: No settings were provided.");
		} else
		{
			// The update is sent only when the settings differ, and it is built on a clone.
			// currentService changes only when a successful UpdateSettings result arrives.
			if (currentService.settings != null && !currentService.settings.equals(newSettings))
			{

				Service attemptChange = currentService.clone();
				attemptChange.settings.set(newSettings);

				serviceProvider.updateServiceSettings(attemptChange, false);
			}

			// This runs before onResume, so the resume that follows the settings screen does not
			// refetch settings, whether or not they changed.
			mustUpdateSettingOnResume = false;
		}
	}
}
