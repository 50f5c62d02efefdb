/*
 * Hosts one staff member's screens (summary, read-only details, editable details, schedule and
 * assigned services) in a flipper and switches between them through onViewStateChanged, which keys
 * everything off the viewState field. The fragment keeps currentStaff as its master copy and hands
 * each screen a clone, so edits stay in the screen until a save path (updateStaff,
 * updateStaffService, updateStaffSchedule) sends them to the staff provider. Provider results come
 * back through the listener callbacks, which are registered only between onResume and onPause and
 * which merge data into currentStaff, refresh views and pick the next screen. The camera and
 * appointment-rules screens run as separate activities whose results return through
 * onActivityResult.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.eldano.dal.MerchantProvider;
import com.eldano.dal.ServiceProvider;
import com.eldano.dal.StaffProvider;
import com.eldano.dal.StaffProviderEvents;
import com.eldano.merchant.camera.CameraStaffActivity;
import com.eldano.merchant.help.TipsDialog;
import com.eldano.merchant.staff.StaffEvents;
import com.eldano.merchant.staff.StaffView;
import com.eldano.merchant.staff.ViewDetailsRo;
import com.eldano.merchant.staff.ViewDetailsRw;
import com.eldano.merchant.staff.ViewSchedule;
import com.eldano.merchant.staff.ViewServices;
import com.eldano.merchant.staff.ViewSummary;
import com.eldano.model.AccountType;
import com.eldano.model.Profile;
import com.eldano.model.Schedule;
import com.eldano.model.ScheduleMode;
import com.eldano.model.Service;
import com.eldano.model.Staff;
import com.eldano.model.StaffParams;
import com.eldano.model.StaffResult;
import com.eldano.model.StaffSettings;
import com.eldano.model.StaffStatusInvite;
import com.eldano.model.WorkHourGroup;
import com.eldano.ui.EldanoFlipper;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * The host activity must be an EldanoActivity whose application is an EldanoApp, because onAttach
 * casts both; the four interfaces let staff providers report operation and schedule results and
 * let the sub-views report navigation and loading.
 */
public class StaffFragment extends SherlockFragment implements StaffProviderEvents.OperationListener,
															  StaffProviderEvents.ScheduleListener,
															  StaffEvents.ViewListener,
															  StaffEvents.LoadingListener
{
	private static final String TAG = "StaffFragment";

	/**
	 * Request code for the camera activity; onActivityResult routes on it, so it must differ from
	 * REQUEST_SETTINGS.
	 */
	private static final int REQUEST_CAMERA = 100;
	/**
	 * Request code for the settings activity opened by showAppointmentRules; its result is handled
	 * by processAppointmentRulesResult.
	 */
	public static final int REQUEST_SETTINGS = 200;

	/**
	 * Lets the host close this fragment; it is called when home is pressed on the summary, or when
	 * DetailsRo is requested for a staff that has not been inserted yet.
	 */
	public interface StaffFragmentListener
	{
		public void onStaffFragmentRequestFinish();
	}

	/**
	 * Values run from 0 to 6 with no gaps, which the range check in fromInteger relies on; as an
	 * enum the state is Serializable and can be written to a Bundle in onSaveInstanceState.
	 */
	public enum ViewState
	{
		Summary(0),
		DetailsRo(1),
		DetailsRw(2),
		Schedules(3),
		Services(4),
		AppointmentRules(5),
		Camera(6);

		/**
		 * Filled once in the static block below, keyed by each constant's integer value.
		 */
		private static final SparseArray<ViewState> lookup = new SparseArray<ViewState>();

        private int value;

		static
		{
			for (ViewState e : EnumSet.allOf(ViewState.class))
			{
				lookup.put(e.getValue(), e);
			}
		}

		private ViewState(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

        /**
         * Example: 3 gives Schedules, while 7 or -1 fail the range check and give null before the
         * lookup is consulted.
         */
        public static ViewState fromInteger(int x)
        {
        	// The bounds come from Summary and Camera, so they hold only while those two keep the
        	// lowest and highest values.
        	if (x < ViewState.Summary.getValue() || x > ViewState.Camera.getValue())
        		return null;

            return lookup.get(x);
        }
	}

	private EldanoFlipper flipperMain;
	private EldanoActivity activity;
	private EldanoApp eldanoApp;
	private View mainLayout;
	private StaffProvider staffProvider;
	private ServiceProvider serviceProvider;
	private MerchantProvider merchantProvider;
	private Profile currentProfile;
	/**
	 * Master copy of the staff being shown; views get clones, so changes made inside a view reach
	 * this object only through updateStaff, the provider callbacks or the camera result.
	 */
	private Staff currentStaff;
	/**
	 * Current screen; it drives the options menu, back handling, onApplyChanges, saving state and
	 * screen tracking.
	 */
	private ViewState viewState = ViewState.Summary;
	private ActionBar actionBar;
	private MenuItem menuItemOptions;
	private MenuItem menuItemAddBlock;
	private MenuItem menuItemDelete;
	private MenuItem menuItemEdit;
	private MenuItem menuItemAdmin;
	private ViewSummary viewSummary;
	private ViewDetailsRw viewDetailsRw;
	private ViewDetailsRo viewDetailsRo;
	private ViewServices viewServices;
	private ViewSchedule viewSchedule;
	private StaffFragmentListener fragmentListener;
	/**
	 * True while the staff has not been inserted; onResume skips all provider loads for it, and a
	 * successful Insert result clears it.
	 */
	private boolean isNewStaff;
	/**
	 * Blocks a second camera launch: onCameraRequested clears it and onResume sets it again once
	 * the fragment is back in front.
	 */
	private boolean canRequestCamera;
	/**
	 * Null until the schedule view reports a mode; updateStaffSchedule copies it into currentStaff
	 * before saving.
	 */
	private ScheduleMode currentScheduleMode;
	/**
	 * Cached clone of the last work schedule from the provider, cloned again for the schedule view
	 * each time Schedules is entered.
	 */
	private WorkHourGroup currentWorkSchedule;
	/**
	 * True by default so the first resume loads settings; processAppointmentRulesResult clears it
	 * so the resume that follows the settings screen does not reload them.
	 */
	private boolean mustUpdateSettingOnResume;
	private TipsDialog dialogTips;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Throws ClassCastException if the host is not an EldanoActivity.
		this.activity = (EldanoActivity) activity;
		eldanoApp = (EldanoApp) this.activity.getApplication();
		// Providers are fetched once here and reused for listener registration and every request.
		staffProvider = eldanoApp.getDataProvider().getStaff();
		merchantProvider = eldanoApp.getDataProvider().getMerchant();
		serviceProvider = eldanoApp.getDataProvider().getService();

		// Profile of the signed-in user, used for the admin and own-staff checks throughout.
		currentProfile = eldanoApp.getSession().getProfile();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept for onPrepareOptionsMenu and onScheduleViewChanged, which both change the bar
		// directly.
		actionBar = getSherlockActivity().getSupportActionBar();

		mustUpdateSettingOnResume = true;
	}

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with no parent; the fragment manager attaches the returned view.
		mainLayout = inflater.inflate(R.layout.staff_activity, null);

		// Initialize the flipper and its animations.
		flipperMain = (EldanoFlipper) mainLayout.findViewById(R.id.staff_flipper_main);
		flipperMain.setInAnimation(activity.getApplicationContext(), R.anim.slide_right_in);
		flipperMain.setOutAnimation(activity.getApplicationContext(), R.anim.slide_right_out);

		// Each sub-view gets init, its listener and a screen-tracking label; the read-only details
		// view at the next step gets no view listener.
		viewSummary = (ViewSummary) mainLayout.findViewById(R.id.view_summary);
		viewSummary.init(activity);
		viewSummary.setViewListener(this);
		viewSummary.enableGAScreenTracking("Personnel - Summary");

		viewDetailsRo = (ViewDetailsRo) mainLayout.findViewById(R.id.view_details_disabled);
		viewDetailsRo.init(activity);
		viewDetailsRo.enableGAScreenTracking("Personnel - Details Read");

		viewDetailsRw = (ViewDetailsRw) mainLayout.findViewById(R.id.view_details);
		viewDetailsRw.init(activity);
		viewDetailsRw.setViewListener(this);
		viewDetailsRw.enableGAScreenTracking("Personnel - Details Edit");

		viewServices = (ViewServices) mainLayout.findViewById(R.id.view_services);
		viewServices.init(activity);
		viewServices.setViewListener(this);
		viewServices.enableGAScreenTracking("Personnel - Assigned Services");

		viewSchedule = (ViewSchedule) mainLayout.findViewById(R.id.view_schedule);
		viewSchedule.init(activity);
		viewSchedule.setViewListener(this);
		// Only the schedule view reports loading, and onLoading ignores it.
		viewSchedule.setLoadingListener(this);
		viewSchedule.enableGAScreenTracking("Personnel - Schedule");

		// Static strings created only here to take advantage of Resource API.
		dialogTips = new TipsDialog();
		dialogTips.setMode(TipsDialog.Mode.StaffSchedule);
		dialogTips.setTextMain(getString(R.string.tips_dialog_path_staff_schedule));
		dialogTips.setTextFirstChoice(getString(R.string.tips_dialog_path_staff_schedule_01));
		dialogTips.setTextSecondChoice(getString(R.string.tips_dialog_path_staff_schedule_02));
		dialogTips.setTextThirdChoice(getString(R.string.tips_dialog_path_staff_schedule_03));

		return mainLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The first screen comes from the saved bundle on recreation, or from the fragment
		// arguments on first creation.
		StaffView initView = null;

		// The keys read here are the ones onSaveInstanceState writes; the restored view loads its
		// own state from the same bundle instead of receiving a staff clone.
		if (savedInstanceState != null)
		{
			isNewStaff = savedInstanceState.getBoolean("isNewStaff");
			viewState = (ViewState) savedInstanceState.getSerializable("viewState");
			currentStaff = savedInstanceState.getParcelable("staff");
			// A saved state of Camera or AppointmentRules resolves to the summary view through
			// getViewFromState.
			initView = getViewFromState(viewState);
			if (initView != null)
			{
				initView.init(activity);
				initView.onRestoreInstanceState(savedInstanceState);
			}
		}
		else
		{
			// Requires a non-null arguments bundle; the "viewState" argument must also be present,
			// because getViewFromState switches on it and a null enum in a switch throws
			// NullPointerException.
			isNewStaff = this.getArguments().getBoolean("isNewStaff");
			viewState = (ViewState) this.getArguments().getSerializable("viewState");

			currentStaff = this.getArguments().getParcelable("staff");

			// Sanitize
			if (currentStaff == null)
				currentStaff = new Staff();

			// A missing "staff" argument has already been replaced by an empty Staff, so the clone
			// below always has a source.
			initView = getViewFromState(viewState);
			// Insure the component doesn't change data inside the initial staff.
			initView.setStaff(currentStaff.clone());
		}

		// Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never called for
		// this fragment.
		setHasOptionsMenu(true);

		// The flipper starts on the chosen view rather than on a fixed one, so a recreated
		// fragment reopens on the screen it left.
		flipperMain.initView(initView);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The active sub-view writes its own keys into the same bundle next to the fragment's
		// three keys.
		if (outState != null)
		{
			outState.putBoolean("isNewStaff", isNewStaff);
			outState.putSerializable("viewState", viewState);
			outState.putParcelable("staff", currentStaff);
			// With viewState Camera, which is set while the camera activity is open, this saves
			// the summary view's state.
			StaffView currentView = getViewFromState(viewState);
			currentView.onSaveInstanceState(outState);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only ids not matched below return false, so other handlers may still process them.
		boolean handled = true;

		// Close the keyboard before handling the menu event.
		activity.clearKeyboard();

		switch (item.getItemId())
		{
			case android.R.id.home:
				processMenuEventHome();
				break;
			case R.id.item_add_timeblock:
				processMenuAddTimeBlock();
				break;
			case R.id.item_edit:
				processMenuEventEdit();
				break;
			default:
				handled = false;
				break;
		}

		return handled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Items are only looked up here, so the menu built before this call must contain these
		// ids; onPrepareOptionsMenu calls setVisible on each.
		menuItemOptions = menu.findItem(R.id.item_more_options);
		menuItemAddBlock = menu.findItem(R.id.item_add_timeblock);
		menuItemEdit = menu.findItem(R.id.item_edit);
		menuItemAdmin = menu.findItem(R.id.item_admin);
		menuItemDelete = menu.findItem(R.id.item_delete);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The bar is reset to standard navigation on every prepare; only the Schedules case hands
		// it to the schedule view, and onScheduleViewChanged selects a navigation item by mode.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setIcon(R.drawable.ic_personnel);
		switch (viewState)
		{
			case DetailsRo:
				{
					actionBar.setTitle(R.string.staff_title_edit_details);
					menuItemOptions.setVisible(true);
					menuItemAddBlock.setVisible(false);

					// Only admins may switch from read-only details to editing through
					// processMenuEventEdit.
					menuItemEdit.setVisible(currentProfile.isAdmin());
					menuItemAdmin.setVisible(false);
					menuItemDelete.setVisible(false);
					break;
				}
			case DetailsRw:
				{
					if (isNewStaff)
						actionBar.setTitle(R.string.staff_title_new);
					else
						actionBar.setTitle(R.string.staff_title_edit);
					
					menuItemOptions.setVisible(true);
					menuItemAddBlock.setVisible(false);
					menuItemEdit.setVisible(false);
					menuItemAdmin.setVisible(false);
					menuItemDelete.setVisible(false);
					break;
				}
			case Schedules:
				{
					// The schedule view sets up the bar for its own screen, so no title is set in
					// this case.
					viewSchedule.prepareView(actionBar);

					menuItemOptions.setVisible(true);
					// Uses the mode stored on the staff; onScheduleViewChanged later refines this
					// with the admin and own-staff check.
					if (currentStaff.scheduleMode == ScheduleMode.Schedule)
						menuItemAddBlock.setVisible(true);
					else
						menuItemAddBlock.setVisible(false);

					menuItemEdit.setVisible(false);
					menuItemAdmin.setVisible(false);
					menuItemDelete.setVisible(false);
					viewSchedule.setScheduleMode(currentStaff.scheduleMode);
					break;
				}
			case Services:
				{
					actionBar.setTitle(R.string.staff_title_edit_services);

					menuItemOptions.setVisible(true);
					menuItemAddBlock.setVisible(false);
					menuItemEdit.setVisible(false);
					menuItemAdmin.setVisible(false);
					menuItemDelete.setVisible(false);
					break;
				}
			// Covers Summary and also AppointmentRules and Camera, which have no screen of their
			// own here.
			default:
				{
					actionBar.setTitle(R.string.staff_title_edit_summary);

					// -> Set up navigation mode for PRO Account on "myaccount" screen.
					Profile p = eldanoApp.getSession().getProfile();
					// For Professional accounts the summary is a top-level screen, so the up arrow
					// is hidden and the menu icon is shown.
					if (p.merchantAccountType == AccountType.Professional)
					{
						actionBar.setDisplayHomeAsUpEnabled(false);
						actionBar.setIcon(R.drawable.ic_myaccount_menu);
					}

					// The following buttons are for every one.
					menuItemOptions.setVisible(true);
					menuItemAddBlock.setVisible(false);
					menuItemEdit.setVisible(false);

					// The following buttons require certain permissions.
					if (p.isAdmin())
					{
						// Non-admins leave these two items as they were; every other case hides
						// both, so once hidden they stay hidden for a non-admin.
						menuItemAdmin.setVisible(true);
						menuItemDelete.setVisible(true);
					}
					break;
				}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// In the Camera or AppointmentRules state, the event is sent for the summary view.
		getViewFromState(viewState).sendGAScreenEvent();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Register to the providers events.
		staffProvider.registerStaffOperationListener(this);
		// Callbacks are received only while resumed; results that arrive while paused do not reach
		// this fragment.
		staffProvider.registerStaffSchedulesListener(this);

		// Gather the required information.
		if (!isNewStaff)
		{
			// Runs only for a saved staff, since a new one has no id yet; the Insert success path
			// repeats these loads after insertion.
			staffProvider.getStaffServices(currentStaff);
			staffProvider.getWorkSchedule(currentStaff, true);

			// Reload the settings unless they were just returned by the settings screen.
			if (mustUpdateSettingOnResume)
				staffProvider.getStaffSettings(currentStaff);

			// Grab what's needed for the panel to share business hours.
			merchantProvider.getMerchantSchedule();
			serviceProvider.getServiceList(false);
		}

		// Allows the camera again once the camera activity has returned or the fragment is
		// otherwise resumed.
		canRequestCamera = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Unregister from the providers events.
		staffProvider.unregisterStaffOperationListener(this);
		staffProvider.unregisterStaffSchedulesListener(this);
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

		// Each view is destroyed and then released; the null checks skip any view that is already
		// null.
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
		if (viewServices != null)
		{
			viewServices.destroy();
			viewServices = null;
		}
		if (viewSchedule != null)
		{
			viewSchedule.destroy();
			viewSchedule = null;
		}
		// The next onCreateView reassigns these references.
		actionBar = null;
		menuItemOptions = null;
		menuItemAddBlock = null;
		menuItemEdit = null;
		mainLayout = null;
		flipperMain = null;
		currentWorkSchedule = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clears the references onAttach and onActivityCreated set; onDetach clears several of
		// them again.
		activity = null;
		eldanoApp = null;
		staffProvider = null;
		currentProfile = null;
		currentStaff = null;
		viewState = null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		activity = null;
		eldanoApp = null;
		currentProfile = null;
		staffProvider = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any non-OK result, including a cancelled camera or settings screen, is logged and
		// dropped.
		if (resultCode != Activity.RESULT_OK)
		{
			Log.e(TAG, "onActivityResult: The intent [" + requestCode + "] didn't succeed.");
			return;
		}

		Bundle extras = null;
		if (data != null)
			extras = data.getExtras();

		// REQUEST_CAMERA and REQUEST_SETTINGS are the only codes handled; any other is ignored.
		switch (requestCode)
		{
			case REQUEST_CAMERA:
				processCameraResult(extras);
				break;
			case REQUEST_SETTINGS:
				processAppointmentRulesResult(extras);
				break;
			default:
				break;
		}

	}

	//
	// ViewListener
	//

	@Override
	public void onCameraRequested()
	{
		// A second tap before onResume runs again returns here without launching another activity.
		if (!canRequestCamera)
			return;

		System.gc();
		Intent cameraIntent = new Intent(activity, CameraStaffActivity.class);
		// The camera activity gets the master staff under "Staff", and processCameraResult reads a
		// staff back under the same key.
		cameraIntent.putExtra("Staff", currentStaff);
		startActivityForResult(cameraIntent, REQUEST_CAMERA);
		getActivity().overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);

		// Camera has no view of its own; getViewFromState and onPrepareOptionsMenu treat it like
		// the summary.
		viewState = ViewState.Camera;
		canRequestCamera = false;
	}

	@Override
	public void onStaffServiceListChanged(Staff staff, ArrayList<Service> serviceList)
	{
		// Results for other staff are ignored; for this staff the data is merged into the master
		// and the summary gets a clone.
		if (staff.staffId == currentStaff.staffId)
		{
			currentStaff.merge(staff);
			viewSummary.setStaffServiceList(currentStaff.clone());

			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	//
	// Business logic
	//	

	@Override
	public void onStaffOperationComplete(StaffResult result)
	{
		// A result without a staff is dropped before any id comparison, which would otherwise
		// dereference null.
		if (result.staff == null)
		{
			Log.e(TAG, "onStaffOperationComplete: The result has an empty staff, there is something wrong.");
			return;
		}

		// Returns before the progress indicator is hidden or a toast is shown.
		if (result.staff.staffId != currentStaff.staffId)
		{
			Log.w(TAG, "onStaffOperationComplete: We've received data about another staff, which is weird... but ok.");
			return;
		}

		// Cleared by the silent operations (GetSettings, StatusChanged); every other operation
		// shows a success or failure toast.
		boolean display = true;
		String toast = "";

		// The default text depends only on the result type; the UpdateSettings case may replace it
		// on success.
		switch (result.resultType)
		{
			case Success:
				toast = getString(R.string.staff_toast_operation_success);
				break;
			default:
				toast = getString(R.string.staff_toast_operation_failure);
				break;
		}

		switch (result.operationType)
		{
			case Insert:
			{
				// On success the master takes the new id and loses its new flag; the loads
				// onResume skipped for an unsaved staff run now, and the screen returns to the
				// summary.
				if (result.resultType == StaffResult.ResultType.Success)
				{
					isNewStaff = false;
					currentStaff.staffId = result.staff.staffId;

					// Gather the required information (again) for the new staff.
					staffProvider.getStaffServices(currentStaff);
					staffProvider.getWorkSchedule(currentStaff, true);

					// Grab what's needed for the panel to share business hours.
					merchantProvider.getMerchantSchedule();
					serviceProvider.getServiceList(false);

					onViewStateChanged(ViewState.Summary);
				}
				break;
			}
			case Update:
			{
				// Navigation happens on success and failure alike and depends on the screen shown
				// when the result arrives; for example, Services goes back to Summary.
				switch (viewState)
				{
					case DetailsRw:
						onViewStateChanged(ViewState.DetailsRo);
					break;
					case Schedules:
						onViewStateChanged(ViewState.Summary);
					break;
					case Services:
						onViewStateChanged(ViewState.Summary);
					break;
					default:
					break;
				}
				break;
			}
			case UpdateSettings:
			{
				if (result.resultType == StaffResult.ResultType.Success)
				{
					// The master takes the new settings only on success, and they are then
					// reloaded from the provider.
					currentStaff.settings.set(result.staff.settings);
					toast = getString(R.string.common_message_appointment_rules_updated);
					staffProvider.getStaffSettings(currentStaff);
				}

				// Set on every UpdateSettings result, so the next resume reloads settings.
				mustUpdateSettingOnResume = true;
				break;
			}
			case GetSettings:
			{
				// Settings loads update nothing here and show no toast.
				display = false;
				break;
			}
			case StatusChanged:
			{
				display = false;
				// Status changes refresh the summary with a clone and stay silent.
				currentStaff.status = result.staff.status;
				viewSummary.setStaff(currentStaff.clone());
				break;
			}
			case Block:
			case Unblock:
			{
				// Unlike StatusChanged, block results hand the whole result to the summary and
				// show a toast.
				currentStaff.status = result.staff.status;
				viewSummary.onBlockStatusChanged(result);
				break;
			}
			default:
				break;
		}

		// Reached for every result that passed both checks above, whatever its operation type.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

		if (display)
		{
			if (result.resultType == StaffResult.ResultType.Success)
				eldanoApp.toastSuccess(toast, Toast.LENGTH_LONG);
			else
				eldanoApp.toastFailure(toast, Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onBusinessSchedulesChanged(WorkHourGroup businessSchedule)
	{
		// Ignored after onDestroyView has released the schedule view, or when there is no
		// schedule.
		if (businessSchedule != null && viewSchedule != null)
		{
			viewSchedule.setMerchantSchedule(businessSchedule);
		}
	}

	@Override
	public void onWorkSchedulesChanged(WorkHourGroup schedule)
	{
		if (schedule != null)
		{
			// The cached clone is kept apart from the object handed to the view, so edits in the
			// view do not change it.
			currentWorkSchedule = schedule.clone();
			if (viewSchedule != null)
			{
				// The view receives the provider's object itself, not a clone.
				viewSchedule.setWorkSchedule(schedule);
			}
		}
	}

	@Override
	public void onCalendarSchedulesChanged(ArrayList<Schedule> schedules)
	{
		// Do nothing.
	}

	@Override
	public void onStaffListChanged(ArrayList<Staff> staffList)
	{
		// This event is not supported.
	}

	@Override
	public void onViewStateChanged(ViewState newState)
	{
		// The previous state decides the DetailsRo direction below: leaving the editor goes back,
		// arriving from elsewhere goes forward.
		ViewState oldViewState = viewState;
		viewState = newState;

		// Shown for the transition and hidden at the end; the new-staff DetailsRo branch returns
		// before the end.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);

		StaffView nextView = null;
		switch (newState)
		{
			case Summary:
				{
					nextView = getViewFromState(ViewState.Summary);
					// Summary uses previousView while every other screen uses nextView, so the
					// summary is always entered backward.
					flipperMain.previousView(nextView);
					break;
				}
			case DetailsRw:
				{
					nextView = getViewFromState(newState);
					flipperMain.nextView(nextView);
					break;
				}
			case DetailsRo:
				{
					// An unsaved staff has no read-only screen, so the host is asked to finish;
					// the return also skips the menu refresh and setStaff.
					if (isNewStaff)
					{
						if (fragmentListener != null)
							fragmentListener.onStaffFragmentRequestFinish();
						return;
					}

					// Leaving the editor: a user editing their own staff goes straight to the
					// summary, anyone else to the read-only details. Example: profile staffId 7
					// editing staff 7 gives Summary, and editing staff 9 gives DetailsRo.
					if (oldViewState == ViewState.DetailsRw)
					{
						// Allow the staff to edit only it's own info.
						if (currentStaff.staffId == currentProfile.staffId)
							newState = ViewState.Summary;
						viewState = newState;
						nextView = getViewFromState(newState);
						flipperMain.previousView(nextView);
					}
					else
					{
						// Allow the staff to edit only it's own info.
						if (currentStaff.staffId == currentProfile.staffId)
							newState = ViewState.DetailsRw;
						// viewState is rewritten because newState may have been redirected just
						// above.
						viewState = newState;
						nextView = getViewFromState(newState);
						flipperMain.nextView(nextView);
					}
					break;
				}
			case Schedules:
				{
					nextView = getViewFromState(newState);
					// Cloned again so edits in the view leave the cache untouched for the next
					// visit.
					if (currentWorkSchedule != null)
						((ViewSchedule) nextView).setWorkSchedule(currentWorkSchedule.clone());
					flipperMain.nextView(nextView);

					// The tips dialog is shown only when no "tips" fragment exists, the user's
					// persistence says the tip has not been shown, and the dialog is not already
					// added.
					Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("tips");
					if (prev == null)
					{
						Profile p = eldanoApp.getSession().getProfile();
						UserPersistence persistence = eldanoApp.getUserPersistence(p.userId);
						if (persistence.getTipDisplayedStaffSchedule() == false)
						{
							if (!dialogTips.isAdded())
								dialogTips.show(getActivity().getSupportFragmentManager(), "tips");
						}
					}

					break;
				}
			case Services:
				{
					nextView = getViewFromState(newState);
					flipperMain.nextView(nextView);
					break;
				}
			case AppointmentRules:
				{
					// No view is flipped for this state, so nextView stays null and viewState
					// remains AppointmentRules, which maps to the summary.
					showAppointmentRules();
					break;
				}
			default:
			{
				nextView = getViewFromState(newState);
				flipperMain.nextView(nextView);
				break;
			}
		}

		// Makes onPrepareOptionsMenu run again for the new state.
		getSherlockActivity().supportInvalidateOptionsMenu();

		// nextView is null only for AppointmentRules, so this check keeps setStaff from being
		// called on null.
		if (!newState.equals(ViewState.AppointmentRules))
		{
			// Insure the component doesn't change data inside the initial staff.
			nextView.setStaff(currentStaff.clone());
		}

		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onScheduleViewChanged(ScheduleMode mode)
	{
		// The navigation item index is the mode's integer value.
		actionBar.setSelectedNavigationItem(mode.getValue());

		// Saved for updateStaffSchedule, which applies it when changes are saved.
		currentScheduleMode = mode;

		switch (mode)
		{
			case Business:
				menuItemAddBlock.setVisible(false);
			break;
			case Schedule:
			{

				// Adding work-hour blocks is allowed to admins and to a staff viewing their own
				// schedule.
				if (currentProfile.isAdmin()
					|| currentProfile.staffId == currentStaff.staffId)
				{
					menuItemAddBlock.setVisible(true);
				}
				else
				{
					menuItemAddBlock.setVisible(false);
				}
			}
			break;
			default:
				menuItemAddBlock.setVisible(false);
			break;
		}
	}

	/**
	 * Loading reports from the schedule view are received but have no effect.
	 */
	@Override
	public void onLoading(boolean isLoading)
	{
	}

	//
	// AUXILIARY.
	//

	public void processMenuEventHome()
	{
		// Home moves up one level: details and sub-screens return to the summary, the editor
		// returns to read-only details for another staff, and the summary asks the host to finish.
		switch (viewState)
		{
			case DetailsRo:
				onViewStateChanged(ViewState.Summary);
				break;
			case DetailsRw:
			{
				if (currentProfile.staffId == currentStaff.staffId)
					onViewStateChanged(ViewState.Summary);
				else
					onViewStateChanged(ViewState.DetailsRo);
				break;
			}
			case Schedules:
				onViewStateChanged(ViewState.Summary);
				break;
			case Services:
				onViewStateChanged(ViewState.Summary);
				break;
			default:
			{
				if (fragmentListener != null)
					fragmentListener.onStaffFragmentRequestFinish();
				break;
			}
		}
	}

	private void processCameraResult(Bundle extras)
	{
		// The master is replaced by the staff the camera returned, and the summary receives it
		// directly rather than a clone; viewState is not changed here.
		currentStaff = (Staff) extras.get("Staff");
		viewSummary.setStaff(currentStaff);
	}

	private void processMenuAddTimeBlock()
	{
		// The add-block item is shown only on the schedule screen, so any other state returns
		// here.
		if (viewState != ViewState.Schedules)
		{
			Log.e(TAG, "processMenuAddTimeBlock: Impossible event as this menu item (" + R.id.item_add_timeblock +") should not be shown.");
			return;
		}
		
		viewSchedule.addNewWorkHour();
	}

	private void processMenuEventEdit()
	{
		if (viewState != ViewState.DetailsRo)
		{
			Log.e(TAG, "processMenuEventEdit: Impossible event as this menu item (" + R.id.item_edit +") should not be shown.");
			return;
		}

		onViewStateChanged(ViewState.DetailsRw);
	}

	private void updateStaff()
	{
		// Invalid data keeps the editor open with nothing saved.
		if (!viewDetailsRw.isValid())
		{
			Log.e(TAG, "processMenuEventDetailsDone: The details view contains invalid data and can't be saved.");
			return;
		}

		hideKeyboard();
		Staff viewDetailsRwStaff = viewDetailsRw.getStaff();
		// With no changes the editor closes to read-only details and a warning toast is shown; for
		// an unsaved staff DetailsRo finishes the fragment instead.
		if (currentStaff.contentIsEqual(viewDetailsRwStaff))
		{
			onViewStateChanged(ViewState.DetailsRo);
			eldanoApp.toastWarning(getString(R.string.staff_toast_operation_no_change), Toast.LENGTH_LONG);
		}
		else
		{
			// The edited copy becomes the master before the provider confirms; a new staff is
			// inserted only after the invitation dialog, an existing one is updated right away.
			currentStaff = viewDetailsRwStaff;
			if (isNewStaff)
			{
				askUserAboutInvitation();
			}
			else
			{
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
				staffProvider.updateStaff(currentStaff);
				onViewStateChanged(ViewState.DetailsRo);
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
			}
		}
	}

	private void updateStaffService()
	{
		// The master's service list is replaced in place with the selection before the provider is
		// asked to save it.
		ArrayList<Service> selectedServices = viewServices.getSelectedServices();
		ArrayList<Service> currentServices = currentStaff.getServices();
		currentServices.clear();
		currentServices.addAll(selectedServices);

		staffProvider.updateStaffServices(currentStaff);
	}

	public void deleteStaff()
	{
		// Only sends the delete request; no screen change is made here.
		if (currentStaff == null)
		{
			Log.e(TAG, "Can't delete a null staff.");
			return;
		}

		staffProvider.deleteStaff(currentStaff);
	}

	/**
	 * Requires the schedule view, so it only works between onCreateView and onDestroyView.
	 */
	public void setStaff(Staff staff)
	{
		currentStaff = staff;
		viewSchedule.setScheduleMode(currentStaff.scheduleMode);
	}

	public Staff getStaff()
	{
		return currentStaff;
	}

	/**
	 * Only sets the field; it neither flips the view nor refreshes the menu.
	 */
	public void setViewState(ViewState viewState)
	{
		this.viewState = viewState;
	}

	public ViewState getViewState()
	{
		return viewState;
	}

	/**
	 * Performs a basic mapping of state => view.
	 * @param viewState the state to use as key for the view.
	 * @return the corresponding view, or the summary view if there is no match.
	 */
	private StaffView getViewFromState(ViewState viewState) 
	{
		// Camera reaches the default branch and gets the summary; a null state throws in the
		// switch.
		StaffView v = null;

		switch (viewState)
		{
			case Summary:
				v = viewSummary;
				break;
			case DetailsRo:
				v = viewDetailsRo;
				break;
			case DetailsRw:
				v = viewDetailsRw;
				break;
			case Schedules:
				v = viewSchedule;
				break;
			case Services:
				v = viewServices;
				break;
			case AppointmentRules:
				v = viewSummary;
				break;
			default:
				Log.e(TAG, "getViewFromState: Unknown state... Falling back to ViewSummary.");
				v = viewSummary;
				break;
		}

		return v;
	}

	/**
	 * Persists the changes that were made to the Staff schedules.
	 */
	private void updateStaffSchedule()
	{
		// A mode chosen in the schedule view overrides the staff's stored mode before saving.
		if (currentScheduleMode != null)
			currentStaff.scheduleMode = currentScheduleMode;

		// Only Schedule mode sends the view's work hours; every other mode sends the mode alone.
		switch (currentStaff.scheduleMode)
		{
			case Business:
				staffProvider.updateWorkScheduleMode(currentStaff);
				break;

			case Schedule:
			{
				WorkHourGroup wh = viewSchedule.getWorkSchedule();
				staffProvider.updateWorkSchedule(currentStaff, wh);
				break;
			}
			default:
				staffProvider.updateWorkScheduleMode(currentStaff);
				break;
		}
	}

	/**
	 * Asks the user if he wants to keep the schedule he made or not.
	 */
	@SuppressWarnings("unused")
	private void showScheduleDiscardDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.calendar_dialog_schedule_discard_title));
		builder.setMessage(getString(R.string.calendar_dialog_schedule_discard_message));

		DiscardConfirmationClickListener listener = new DiscardConfirmationClickListener();
		builder.setPositiveButton(R.string.common_button_keep, listener);
		builder.setNegativeButton(R.string.common_button_discard, listener);

		builder.show();
	}

	/**
	 * Asks the user if he wants to invite the staff to join.
	 */
	private void askUserAboutInvitation()
	{
		// Both buttons use the same listener; cancelling the dialog calls neither button, so no
		// insert is sent.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.staff_new_invite_title));
		// The message format receives the staff's first name.
		String message = String.format(getString(R.string.staff_new_invite_message), currentStaff.firstName);
		builder.setMessage(message);

		InviteConfirmationClickListener listener = new InviteConfirmationClickListener();
		builder.setPositiveButton(R.string.common_button_yes, listener);
		builder.setNegativeButton(R.string.common_button_no, listener);

		builder.show();
	}

	private void hideKeyboard()
	{
		// The keyboard is hidden only when a view in the activity has focus.
		Activity context = getActivity();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View v = context.getCurrentFocus();
		if (v != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public StaffFragmentListener getFragmentListener()
	{
		return fragmentListener;
	}

	public void setFragmentListener(StaffFragmentListener fragmentListener)
	{
		this.fragmentListener = fragmentListener;
	}

	class DiscardConfirmationClickListener implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Log.e(TAG, "The user decided to keep the changes.");
					updateStaffSchedule();
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				{
					Log.e(TAG, "The user decided to discard the changes.");
					StaffFragment.this.eldanoApp.toastWarning(eldanoApp.getString(R.string.calendar_toast_schedule_changes_discarded),
							Toast.LENGTH_LONG);
					break;
				}
			}
		}
	}

	/**
	 * Either button inserts the staff; they differ only in the invite flag, the invite status and
	 * the toast.
	 */
	class InviteConfirmationClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Filled by one of the two button cases before the insert below.
			StaffParams params = new StaffParams();
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Log.e(TAG, "The user decided to invite the new staff.");

					// The staff is marked invited and the toast is shown before the insert result
					// arrives.
					currentStaff.inviteStatus = StaffStatusInvite.Invited;
					params.staff = currentStaff;
					params.inviteStaff = true;
					String message = String.format(StaffFragment.this.getString(R.string.staff_toast_user_invited), currentStaff.firstName);
					StaffFragment.this.eldanoApp.toastSuccess(message, Toast.LENGTH_SHORT);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				{
					Log.e(TAG, "The user decided to NOT invite the new staff.");
					params.staff = currentStaff;
					params.inviteStaff = false;
					break;
				}
			}

			// The result comes back in onStaffOperationComplete as an Insert, where a success
			// clears the new-staff flag.
			staffProvider.insertStaff(params);
		}
	}

	public boolean isNewStaff()
	{
		return isNewStaff;
	}

	/**
	 * Screens that hold edits hand back handling to their view; read-only details go up a level,
	 * and the summary lets the activity handle back.
	 */
	public void onBackPressed()
	{
		switch (viewState)
		{
			case DetailsRo:
				processMenuEventHome();
				break;
			case DetailsRw:
				viewDetailsRw.onBackPressed();
				break;
			case Schedules:
				viewSchedule.onBackPressed();
			break;
			case Services:
				viewServices.onBackPressed();
				break;
			default:
				getSherlockActivity().onBackPressed();
				break;
		}
	}

	/**
	 * Saves the changes of the current editing screen; on any other screen it acts as back on the
	 * activity.
	 */
	@Override
	public void onApplyChanges()
	{
		switch (viewState)
		{
			case DetailsRw:
				updateStaff();
				break;
			case Schedules:
				updateStaffSchedule();
				break;
			case Services:
				updateStaffService();
				break;
			default:
				getSherlockActivity().onBackPressed();
				break;
		}
	}

	private void showAppointmentRules()
	{
		// The rules come from the provider's currentStaff field, while the staff extra is this
		// fragment's master copy.
		Staff staff = staffProvider.currentStaff;
		if (staff == null)
		{
			Log.e(TAG, "showAppointmentRules: The current staff is null, can't show the settings.");
			return;
		}

		// Nothing opens if either the staff or its settings is null.
		StaffSettings rules = staff.settings;
		if (rules == null)
		{
			Log.e(TAG, "showAppointmentRules: The current staff settings are null, can't show the settings");
			return;
		}

		// Present the Settings activity.
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		// The mode, rules, staff and admin flag are passed as extras to the settings activity.
		intent.putExtra(SettingsActivity.INTENT_MODE, SettingsActivity.MODE_STAFF);
		intent.putExtra("intentRules", rules);
		intent.putExtra("intentStaff", currentStaff);
		intent.putExtra("isAdmin", eldanoApp.getSession().profile.isAdmin());

		startActivityForResult(intent, REQUEST_SETTINGS);
		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	private void processAppointmentRulesResult(Bundle bundle)
	{
		// The returned settings are read from the "intentStaff" extra; without them the flag below
		// is not cleared.
		StaffSettings rules = (StaffSettings)bundle.get("intentStaff");
		if (rules == null)
		{
			Log.e(TAG, "processSettingsResult: No settings were provided.");
			return;
		}

		// Work on a copy so the current staff keeps its settings until the update is confirmed.
		if (currentStaff.settings != null && !currentStaff.settings.equals(rules))
		{
			// Reached only when the current settings exist and differ from the returned ones;
			// otherwise nothing is sent, but the resume flag is still cleared.
			Staff attemptChange = currentStaff.clone();
			attemptChange.settings.set(rules);
			staffProvider.updateStaffSettings(attemptChange, false);
		}

		// The settings were just returned, no need to reload them on resume.
		mustUpdateSettingOnResume = false;
	}
}
