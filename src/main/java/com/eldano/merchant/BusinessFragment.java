/*
 * Shows one merchant's business on a single flipper that holds four screens (summary, read-only
 * details, editable details and schedule), and picks among them by the ViewState field. onResume
 * registers with the merchant provider and, if the business or schedule is missing, requests the
 * business, the schedule and the settings. The answers come back through onBusinessRetrieved,
 * onMerchantSchedulesChanged and onBusinessOperationComplete. onViewStateChanged moves between
 * screens, hands each screen a clone of the business and refreshes the action bar. The camera and
 * the appointment rules open as separate activities for result. The static isUpdatingSettings flag
 * keeps the rules row disabled until a rules update that was sent has been answered.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.MerchantProvider;
import com.eldano.dal.MerchantProviderEvents;
import com.eldano.merchant.business.BusinessEvents;
import com.eldano.merchant.business.BusinessView;
import com.eldano.merchant.business.ViewDetailsRo;
import com.eldano.merchant.business.ViewDetailsRw;
import com.eldano.merchant.business.ViewSchedule;
import com.eldano.merchant.business.ViewSummary;
import com.eldano.merchant.camera.CameraBusinessActivity;
import com.eldano.merchant.camera.CameraFragment;
import com.eldano.merchant.help.TipsDialog;
import com.eldano.model.AccountStatus;
import com.eldano.model.Business;
import com.eldano.model.BusinessResult;
import com.eldano.model.BusinessSettings;
import com.eldano.model.Profile;
import com.eldano.model.WorkHour;
import com.eldano.model.WorkHourGroup;
import com.eldano.ui.EldanoFlipper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Listens both to the merchant provider (operation and schedule results) and to its own child
 * views (screen changes, apply, camera, loading).
 */
public class BusinessFragment extends SherlockFragment implements
		MerchantProviderEvents.OperationListener, MerchantProviderEvents.ScheduleListener,
		BusinessEvents.ViewListener, BusinessEvents.LoadingListener {

	/**
	 * Request code for the settings activity; onActivityResult tells it apart from
	 * BusinessActivity.REQUEST_CAMERA_ACTIVITY.
	 */
	public static final int REQUEST_SETTINGS = 200;
	/**
	 * Static, so it is shared by every instance. Sending changed appointment rules raises it, and
	 * any onBusinessOperationComplete clears it. While it is raised, showAppointmentRules does
	 * nothing.
	 */
	public static boolean isUpdatingSettings;

	/**
	 * True once a business has come from onBusinessRetrieved, setBusiness, a restored state or a
	 * camera result. onViewStateChanged needs this and a loaded schedule for every state except
	 * Summary.
	 */
	public boolean isBusinessLoaded()
	{
		return currentBusiness != null;
	}
	
	public boolean isBusinessScheduleLoaded()
	{
		return currentBusinessSchedule != null;
	}
	
	/**
	 * Caches the host, the app, the provider and the profile for later callbacks. The casts throw
	 * if the host is not an EldanoActivity or its application is not an EldanoApp. onDetach and
	 * onDestroy clear these references.
	 */
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		activity = (EldanoActivity) a;
		eldanoApp = (EldanoApp) activity.getApplication();
		merchantProvider = eldanoApp.getDataProvider().getMerchant();
		currentProfile = eldanoApp.getSession().getProfile();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSherlockActivity().getSupportActionBar();

		// onActivityCreated reads the same key again, together with the business and the schedule.
		if (savedInstanceState != null) {
			viewState = (ViewState) savedInstanceState
					.getSerializable("viewState");
		}
	}

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent and returned as the fragment's view; getView() later finds the
		// appointment rules row inside it.
		mainLayout = inflater.inflate(R.layout.business_activity, null);

		// The flipper slides from the right; onViewStateChanged chooses forward or backward moves
		// through nextView and previousView.
		flipperMain = (EldanoFlipper) mainLayout
				.findViewById(R.id.business_flipper_main);
		flipperMain.setInAnimation(activity.getApplicationContext(),
				R.anim.slide_right_in);
		flipperMain.setOutAnimation(activity.getApplicationContext(),
				R.anim.slide_right_out);

		// Each screen is initialised with the host and a screen name for analytics. The read-only
		// details screen gets no view listener, so it raises no screen changes here.
		viewSummary = (ViewSummary) mainLayout.findViewById(R.id.view_summary);
		viewSummary.init(activity);
		viewSummary.setViewListener(this);
		viewSummary.enableGAScreenTracking("Business - Summary");

		viewDetailsRo = (ViewDetailsRo) mainLayout
				.findViewById(R.id.view_details_disabled);
		viewDetailsRo.init(activity);
		viewDetailsRo.enableGAScreenTracking("Business - Details View");

		viewDetailsRw = (ViewDetailsRw) mainLayout
				.findViewById(R.id.view_details);
		viewDetailsRw.init(activity);
		viewDetailsRw.setViewListener(this);
		viewDetailsRw.enableGAScreenTracking("Business - Details Edit");

		viewSchedule = (ViewSchedule) mainLayout
				.findViewById(R.id.view_schedule);
		viewSchedule.init(activity);
		viewSchedule.setViewListener(this);
		viewSchedule.setLoadingListener(this);
		viewSchedule.enableGAScreenTracking("Business - Schedule");

		// Recreated with every view; onViewStateChanged shows it the first time the schedule
		// screen opens, unless the user's persisted flag says it was already displayed.
		dialogTips = new TipsDialog();
		dialogTips.setMode(TipsDialog.Mode.BusinessSchedule);
		dialogTips.setHtmlMain(getString(R.string.tips_dialog_path_business_schedule));

		return mainLayout;
	}

	/**
	 * Chooses the screen to show first. Without a saved state, viewState keeps its field value:
	 * Summary by default, or whatever setViewState set before.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		BusinessView view;
		if (savedInstanceState != null) {
			viewState = (ViewState) savedInstanceState
					.getSerializable("viewState");
			currentBusiness = savedInstanceState
					.getParcelable("businessState");
			currentBusinessSchedule = savedInstanceState
					.getParcelable(STATE_SCHEDULE);

			view = getViewFromState(viewState);
			if (view != null) {
				view.init(activity);
				view.onRestoreState(savedInstanceState);

				// Only the summary and schedule screens take a schedule; the details screens
				// rebuild from their own saved state.
				if ((viewState == ViewState.Summary || viewState == ViewState.Schedules)
						&& currentBusinessSchedule != null) {
					view.setMerchantSchedule(currentBusinessSchedule);
				}
			}
		} else {
			view = getViewFromState(viewState);
		}

		flipperMain.initView(view);
	}

	/**
	 * The keys must match those read in onCreate and onActivityCreated. The visible screen then
	 * adds its own state to the same bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putSerializable("viewState", viewState);
			outState.putParcelable("businessState", currentBusiness);
			outState.putParcelable(STATE_SCHEDULE, currentBusinessSchedule);

			BusinessView view = getViewFromState(viewState);
			if (view != null) {
				view.onSaveInstanceState(outState);
			}
		}
	}

	/**
	 * Returns false for ids it does not handle, so other handlers can still see them.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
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
			result = false;
		}

		return result;
	}

	/**
	 * Only looks up the three items in the menu it is given and keeps references to them.
	 * onPrepareOptionsMenu then sets their visibility for each state.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		activity.clearKeyboard();

		menuItemAddBlock = menu.findItem(R.id.item_add_timeblock);
		if (!eldanoApp.getSession().getProfile().isAdmin())
			menuItemAddBlock.setVisible(false);

		menuItemOptions = menu.findItem(R.id.item_more_options);
		menuItemEdit = menu.findItem(R.id.item_edit);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Runs after onViewStateChanged calls supportInvalidateOptionsMenu, so the bar follows
	 * viewState. For example, DetailsRo shows the edit item only to admins, and Schedules shows
	 * add-block only to admins.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

		switch (viewState) {
		case DetailsRo:
			actionBar.setTitle(R.string.business_option_details_profile);
			actionBar.setIcon(R.drawable.ic_mybusiness);
			actionBar.setDisplayHomeAsUpEnabled(true);

			menuItemAddBlock.setVisible(false);
			menuItemOptions.setVisible(false);
			menuItemEdit.setVisible(currentProfile.isAdmin());
			break;

		case Schedules:
			actionBar.setTitle(R.string.calendar_schedule_title_menu);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.ic_mybusiness);

			if (!currentProfile.isAdmin())
				menuItemAddBlock.setVisible(false);
			else
				menuItemAddBlock.setVisible(true);
			menuItemOptions.setVisible(true);
			menuItemEdit.setVisible(false);
			break;

		case DetailsRw:
			actionBar.setTitle(R.string.business_title_edit);
			actionBar.setIcon(R.drawable.ic_mybusiness);
			actionBar.setDisplayHomeAsUpEnabled(true);

			menuItemAddBlock.setVisible(false);
			menuItemOptions.setVisible(false);
			menuItemEdit.setVisible(false);
			break;

		// Summary, Camera and AppointmentRules end up here. The add-block item keeps whatever
		// visibility it had before.
		default:
			actionBar.setTitle(R.string.title_biz);
			actionBar.setIcon(R.drawable.ic_mybusiness_menu);
			actionBar.setDisplayHomeAsUpEnabled(false);

			menuItemOptions.setVisible(true);
			menuItemEdit.setVisible(false);
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Camera has no screen of its own, so getViewFromState logs and falls back to the summary
		// for it.
		getViewFromState(viewState).sendGAScreenEvent();
	}

	@Override
	public void onResume() {
		super.onResume();
		merchantProvider.registerBusinessOperationListener(this);
		merchantProvider.registerBusinessScheduleListener(this);

		// onDestroyView clears the schedule, so a recreated view always fetches again. All three
		// requests go out together, even if only one of the two values is missing.
		if (currentBusiness == null || currentBusinessSchedule == null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
			merchantProvider.getMerchant();
			merchantProvider.getMerchantSchedule();
			merchantProvider.getBusinessSettings();
		}

		// Allows the camera again after returning from it; onCameraRequested clears this flag when
		// it launches.
		canRequestCamera = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes the two registrations made in onResume, so each resume–pause pair stays balanced.
		merchantProvider.unregisterBusinessScheduleListener(this);
		merchantProvider.unregisterBusinessOperationListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Destroys the screens and drops the view references. The schedule is dropped too, which makes
	 * onResume refetch it, while currentBusiness lasts until onDestroy.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (viewSummary != null) {
			viewSummary.destroy();
			viewSummary = null;
		}
		if (viewDetailsRw != null) {
			viewDetailsRw.destroy();
			viewDetailsRw = null;
		}
		if (viewDetailsRo != null) {
			viewDetailsRo.destroy();
			viewDetailsRo = null;
		}
		if (viewSchedule != null) {
			viewSchedule.destroy();
			viewSchedule = null;
		}
		actionBar = null;
		menuItemOptions = null;
		menuItemEdit = null;
		mainLayout = null;
		flipperMain = null;
		currentBusinessSchedule = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity = null;
		eldanoApp = null;
		merchantProvider = null;
		currentProfile = null;
		currentBusiness = null;
		viewState = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
		eldanoApp = null;
		currentProfile = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A failed or cancelled result is only logged. The row check below still runs for any
		// result code.
		if (resultCode != Activity.RESULT_OK) {
			Log.e(TAG, "onActivityResult: The intent [" + requestCode
					+ "] didn't succeed.");
		} else {
			Bundle extras = null;
			if (data != null)
				extras = data.getExtras();

			switch (requestCode) {
			case BusinessActivity.REQUEST_CAMERA_ACTIVITY:
				processCameraResult(extras);
				break;

			case REQUEST_SETTINGS:
				processAppointmentRulesResult(extras);
				break;
			}
		}

		// Back from the rules with no update sent (cancelled or unchanged): the row opens again.
		if ((requestCode == REQUEST_SETTINGS) && !isUpdatingSettings)
			setAppointmentRulesEnabled(true);
	}

	@Override
	public void onCameraRequested(CameraFragment.CameraType cameraType) {
		// canRequestCamera blocks a second launch until onResume sets it again. The business goes
		// out as a clone, and the edited copy comes back through processCameraResult.
		if (currentBusiness == null || !canRequestCamera)
			return;

		System.gc();

		Intent intent = new Intent(activity, CameraBusinessActivity.class);
		intent.putExtra("Business", currentBusiness.clone());
		intent.putExtra("Type", cameraType);
		startActivityForResult(intent, BusinessActivity.REQUEST_CAMERA_ACTIVITY);
        getActivity().overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);

		// Camera is not a screen state; getViewFromState maps it to the summary.
		viewState = ViewState.Camera;
		canRequestCamera = false;
	}

	/**
	 * Always switches to Summary, which is the one state allowed while the schedule may still be
	 * loading.
	 */
	@Override
	public void onBusinessRetrieved(Business business) {
		currentBusiness = business;
		onViewStateChanged(ViewState.Summary);
	}

	@Override
	public void onBusinessOperationComplete(BusinessResult result) {
		// Re-enables the row that showAppointmentRules disabled. This runs for every operation
		// result, whatever its type.
		RelativeLayout rlAppRules = (RelativeLayout) getView().findViewById(
				R.id.business_option_appointment_rules);
		rlAppRules.setEnabled(true);
		rlAppRules.setClickable(true);

		// We reset the static isUpdatingSettings flag as the settings were stored.
		isUpdatingSettings = false;

		// With no business in the result, the method only logs, and the progress indicator stays
		// on.
		if (result.business == null) {
			Log.e(TAG,
					"onBusinessOperationComplete: The result has an empty business, there is something wrong.");
		} else {
			// Status changes get their own toasts in processStatusChangedResponse, so the generic
			// success or failure toast is skipped for them.
			if (result.operationType != BusinessResult.OperationType.StatusChanged) {
				switch (result.resultType) {
				case Success:
					eldanoApp.toastSuccess(
							getString(R.string.business_toast_operation_success),
							Toast.LENGTH_LONG);
					break;

				default:
					eldanoApp.toastFailure(
							getString(R.string.business_toast_operation_failure),
							Toast.LENGTH_LONG);
				}
			}

			// An Update answer goes back one screen: editable details go to read-only details, and
			// the schedule goes to the summary. In any other state, no screen changes.
			switch (result.operationType) {
			case Update:
				switch (viewState) {
				case DetailsRw:
					onViewStateChanged(ViewState.DetailsRo);
					break;

				case Schedules:
					onViewStateChanged(ViewState.Summary);
					break;
				}
				break;

			case StatusChanged:
				processStatusChangedResponse(result);
				break;
			}

			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onMerchantSchedulesChanged(WorkHourGroup businessSchedule) {
		// A null schedule is ignored. The stored copy is a clone, while the two screens receive
		// the provider's object itself.
		if (businessSchedule != null) {
			currentBusinessSchedule = businessSchedule.clone();

			if (viewSummary != null)
				viewSummary.setMerchantSchedule(businessSchedule);

			if (viewSchedule != null)
				viewSchedule.setMerchantSchedule(businessSchedule);
		}
	}

	/**
	 * If a state other than Summary is asked for before both the business and the schedule are
	 * loaded, this shows a toast and leaves viewState unchanged. For example, asking for Schedules
	 * while the schedule is still null only warns.
	 */
	@Override
	public void onViewStateChanged(ViewState state) {
		if (state != ViewState.Summary
				&& (!isBusinessLoaded() || !isBusinessScheduleLoaded())) {
			eldanoApp.toastWarning(getString(R.string.common_loading), Toast.LENGTH_LONG);
		} else {
			final ViewState previousState = viewState;
			viewState = state;

			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
			getSherlockActivity().supportInvalidateOptionsMenu();

			BusinessView view = null;
			// Summary, and DetailsRo when coming back from editing, animate backwards; DetailsRw,
			// Schedules and the other DetailsRo entries animate forward. Camera falls to the
			// default branch and is set without animation.
			switch (state) {
			case Summary:
				view = getViewFromState(ViewState.Summary);
				flipperMain.previousView(view);
				break;

			case DetailsRo:
				if (previousState == ViewState.DetailsRw) {
					view = getViewFromState(state);
					flipperMain.previousView(view);
				} else {
					view = getViewFromState(state);
					flipperMain.nextView(view);
				}
				break;

			case DetailsRw:
				view = getViewFromState(state);
				flipperMain.nextView(view);
				break;

			case Schedules:
				view = getViewFromState(state);
				// To prevent any data update when getting an updated schedule while active
				// on the schedule screen, we clone the currentBusiness schedule.
				if (currentBusinessSchedule != null)
					((ViewSchedule) view)
							.setMerchantSchedule(currentBusinessSchedule.clone());
				flipperMain.nextView(view);

				final Fragment f = getActivity().getSupportFragmentManager()
						.findFragmentByTag("tips");
				// The tips dialog opens only when no fragment tagged "tips" exists, the user has
				// not been shown it yet, and this dialog is not already added.
				if (f == null) {
					Profile profile = eldanoApp.getSession().getProfile();
					UserPersistence up = eldanoApp
							.getUserPersistence(profile.userId);
					if (!up.getTipDisplayedBusinessSchedule()
							&& !dialogTips.isAdded())
						dialogTips.show(getActivity().getSupportFragmentManager(),
								"tips");
				}
				break;

			// AppointmentRules leaves view null and the flipper unchanged, because the rules open
			// in another activity; that is why the setBusiness call below skips this state.
			case AppointmentRules:
				showAppointmentRules();
				break;

			default:
				view = getViewFromState(state);
				flipperMain.setView(view);
			}

			// Screens get a clone, so editing in a screen does not change currentBusiness until
			// updateBusiness takes the edited copy.
			if (!state.equals(ViewState.AppointmentRules))
				view.setBusiness(currentBusiness.clone());

			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Does nothing; admin visibility is read again from the profile each time the menu is
	 * prepared.
	 */
	@Override
	public void onAdminChanged() {
	}

	/**
	 * Read-only details go to Summary; the edit and schedule screens handle back themselves; any
	 * other state passes back to the activity.
	 */
	public void onBackPressed() {
		switch (viewState) {
		case DetailsRo:
			processMenuEventHome();
			break;

		case DetailsRw:
			viewDetailsRw.onBackPressed();
			break;

		case Schedules:
			viewSchedule.onBackPressed();
			break;

		default:
			getSherlockActivity().onBackPressed();
			break;
		}
	}

	/**
	 * Sends edits from the two editable screens; in any other state it behaves like back.
	 */
	@Override
	public void onApplyChanges() {
		switch (viewState) {
		case DetailsRw:
			updateBusiness();
			break;

		case Schedules:
			updateBusinessSchedule();
			break;

		default:
			getSherlockActivity().onBackPressed();
			break;
		}
	}

	@Override
	public void onLoading(boolean isLoading) {
		// Do nothing by default.
	}

	/**
	 * Screen states, each with a fixed integer; the SparseArray maps each integer back to its
	 * state and is filled once when the class loads.
	 */
	public enum ViewState {
		Summary(0), DetailsRo(1), DetailsRw(2), Schedules(3), Camera(4), AppointmentRules(
				5);

		private int value;
		private static final SparseArray<ViewState> lookup = new SparseArray<ViewState>();

		static {
			for (ViewState vs : EnumSet.allOf(ViewState.class))
				lookup.put(vs.getValue(), vs);
		}

		private ViewState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Only integers from Summary's 0 to Camera's 4 are looked up; anything else, such as -1 or
		 * 5, gives null.
		 */
		public static ViewState fromInteger(int model) {
			if (model < Summary.getValue() || model > Camera.getValue())
				return null;
			else
				return lookup.get(model);
		}
	}

	/**
	 * Up from editable details goes to Summary when the profile's merchId equals the business's
	 * merchantId, and to read-only details otherwise. On the top screens it toggles the sliding
	 * menu, which needs the host to be a SlidingActivityBase.
	 */
	public void processMenuEventHome() {
		switch (viewState) {
		case DetailsRo:
			onViewStateChanged(ViewState.Summary);
			break;

		case Schedules:
			onViewStateChanged(ViewState.Summary);
			break;

		case DetailsRw:
			if (currentProfile.merchId == currentBusiness.merchantId)
				onViewStateChanged(ViewState.Summary);
			else
				onViewStateChanged(ViewState.DetailsRo);
			break;

		default:
			((SlidingActivityBase) getActivity()).toggle();
			break;
		}
	}

	/**
	 * Bundle key for the schedule, shared by onSaveInstanceState and onActivityCreated.
	 */
	private static final String STATE_SCHEDULE = "stateSchedule";
	private static final String TAG = "BusinessFragment";

	private EldanoActivity activity;
	private ActionBar actionBar;
	private View mainLayout;
	private ViewSummary viewSummary;
	private ViewDetailsRo viewDetailsRo;
	private ViewDetailsRw viewDetailsRw;
	private ViewSchedule viewSchedule;
	private EldanoFlipper flipperMain;
	/**
	 * Set to true in onResume and to false after the camera launches, so a single request opens
	 * only one camera activity.
	 */
	private boolean canRequestCamera;

	private EldanoApp eldanoApp;
	private MerchantProvider merchantProvider;
	private Profile currentProfile;
	private Business currentBusiness;
	private WorkHourGroup currentBusinessSchedule;
	/**
	 * Defaults to Summary; it controls the menus, back, apply, and which screen is saved and
	 * restored.
	 */
	private ViewState viewState = ViewState.Summary;
	private MenuItem menuItemOptions;
	private MenuItem menuItemEdit;
	private MenuItem menuItemAddBlock;

	private TipsDialog dialogTips;

	/**
	 * Replaces currentBusiness with the copy the camera activity returned; of the four screens,
	 * only the summary is refreshed.
	 */
	private void processCameraResult(Bundle extras) {
		currentBusiness = (Business) extras.get("Business");
		viewSummary.setBusiness(currentBusiness);
	}

	private void processMenuEventEdit() {
		// The edit menu item is shown when in DetailsRo.
		if (viewState != ViewState.DetailsRo)
			Log.e(TAG,
					"processMenuEventEdit: Impossible event as this menu item ("
							+ R.id.item_edit + ") should not be shown.");
		else
			onViewStateChanged(ViewState.DetailsRw);
	}

	private void processMenuAddTimeBlock() {
		// If the add time block has been clicked, we have to be in the Schedules
		// screen.
		// As viewSchedule is private, we invoke it and let it add itself a new time
		// block.
		if (viewState != ViewState.Schedules)
			Log.e(TAG,
					"processMenuAddTimeBlock: Impossible event as this menu item ("
							+ R.id.item_add_timeblock + ") should not be shown.");
		else
			viewSchedule.addNewWorkHour();
	}

	/**
	 * Invalid data is only logged, and the screen stays on editing. Valid data is sent only when
	 * contentIsEqual reports a change; either way the screen moves to read-only details.
	 */
	private void updateBusiness() {
		if (!viewDetailsRw.isValid())
			Log.e(TAG,
					"processMenuEventDetailsDone: The details view contains invalid data and can't be saved.");
		else {
			hideKeyboard();

			final Business newBusiness = viewDetailsRw.getBusiness();
			if (!currentBusiness.contentIsEqual(newBusiness)) {
				currentBusiness = newBusiness;
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
				merchantProvider.updateBusiness(currentBusiness);
			} else
				eldanoApp.toastWarning(
						getString(R.string.business_toast_operation_no_change),
						Toast.LENGTH_LONG);

			onViewStateChanged(ViewState.DetailsRo);
			// The indicator stays on while a sent update is answered.
			if (currentBusiness == newBusiness)
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	/**
	 * Only stores the business; the screens see it on the next onViewStateChanged.
	 */
	public void setBusiness(Business business) {
		currentBusiness = business;
	}

	/**
	 * Only sets the field; with no saved state, onActivityCreated uses it to choose the first
	 * screen.
	 */
	public void setViewState(ViewState viewState) {
		this.viewState = viewState;
	}

	public ViewState getViewState() {
		return viewState;
	}

	/**
	 * AppointmentRules maps to the summary, because the rules open over it in another activity.
	 * Camera reaches the default branch, which logs and also returns the summary.
	 */
	private BusinessView getViewFromState(ViewState viewState) {
		BusinessView view;
		switch (viewState) {
		case Summary:
		case AppointmentRules:
			view = viewSummary;
			break;

		case DetailsRo:
			view = viewDetailsRo;
			break;

		case DetailsRw:
			view = viewDetailsRw;
			break;

		case Schedules:
			view = viewSchedule;
			break;

		default:
			Log.e(TAG,
					"getViewFromState: Unknown state... Falling back to ViewSummary.");
			view = viewSummary;
		}

		return view;
	}

	/**
	 * Sends the current business together with the work hours read from the schedule screen. When
	 * the answer is an Update, onBusinessOperationComplete returns from Schedules to Summary.
	 */
	protected void updateBusinessSchedule() {
		ArrayList<WorkHour> businessSchedule = viewSchedule.getSchedule();
		merchantProvider.updateBusinessSchedule(currentBusiness, businessSchedule);
	}

	/**
	 * Copies only the status from the result into the business and refreshes the summary with a
	 * clone. It then records an analytics event and shows a toast chosen by resultDetails. For
	 * example, -4 gives the label "failed" and the incomplete-hours message as a failure toast.
	 */
	private void processStatusChangedResponse(BusinessResult result) {
		// There was a change on the status, either because it was changed by the
		// server
		// for consistency or because it was requested by the user.
		currentBusiness.status = result.business.status;
		viewSummary.setBusiness(currentBusiness.clone());

		// If resultDetails == 0, it means there was no error. So we consider it a
		// success.
		String action = "toggle_online_status";
		String label;
		if (result.resultDetails == 0)
			label = "ok";
		else
			label = "failed";

		Tracker tracker = EasyTracker.getInstance(getActivity());
		tracker.set("&cd", "Business - Summary");
		tracker.send(MapBuilder.createEvent("merchant", action, label,
				(long) result.resultDetails).build());

		String toastMessage = "";
		// Zero is a success, whose message depends on the new status. The known negative codes
		// name the missing part, and any other code gets the generic failure message.
		switch (result.resultDetails) {
		case 0:
			if (currentBusiness.status == AccountStatus.Online)
				toastMessage = getString(R.string.business_status_online_success);
			else
				toastMessage = getString(R.string.business_status_offline_success);
			break;

		case -5:
			toastMessage = getString(R.string.business_status_online_fail_incomplete_picture);
			break;

		case -4:
			toastMessage = getString(R.string.business_status_online_fail_incomplete_hours);
			break;

		case -3:
			toastMessage = getString(R.string.business_status_online_fail_incomplete_services);
			break;

		case -2:
			toastMessage = getString(R.string.business_status_online_fail_incomplete_details);
			break;

		default:
			toastMessage = getString(R.string.business_status_online_fail_unknown);
		}

		if (!toastMessage.isEmpty()) {
			if (result.resultDetails == 0)
				eldanoApp.toastSuccess(toastMessage, Toast.LENGTH_LONG);
			else
				eldanoApp.toastFailure(toastMessage, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Positive saves the schedule from the schedule screen; negative keeps nothing and only shows
	 * a toast.
	 */
	class DiscardConfirmationClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				Log.e(TAG, "The user decided to keep the changes.");
				updateBusinessSchedule();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				Log.e(TAG, "The user decided to discard the changes.");
				eldanoApp.toastWarning(eldanoApp
						.getString(R.string.calendar_toast_schedule_changes_discarded),
						Toast.LENGTH_LONG);
				break;
			}
		}
	}

	/**
	 * Hides the soft keyboard using the focused view's window token; nothing happens when no view
	 * has focus.
	 */
	private void hideKeyboard() {
		Activity activity = getActivity();
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view != null)
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Does nothing while a rules update is still being answered. Otherwise it opens the settings
	 * activity with the provider's cached settings and the admin flag, and the result comes back
	 * under REQUEST_SETTINGS.
	 */
	private void showAppointmentRules() {
		// When the settings have not been loaded yet, this only logs and the row stays enabled.
		if (!isUpdatingSettings) {
			BusinessSettings appRules = merchantProvider.businessSettings;

			if (appRules == null)
				Log.e(TAG,
						"showSettings: The current application is null, can't show the settings");
			else {
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				intent.putExtra(SettingsActivity.INTENT_MODE, SettingsActivity.MODE_MERCHANT);
				intent.putExtra("intentBusiness", appRules);
				intent.putExtra("isAdmin",
						eldanoApp.getSession().profile.isAdmin());
				startActivityForResult(intent, REQUEST_SETTINGS);
                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				// Disabled until the rules come back and any update of them is stored.
				setAppointmentRulesEnabled(false);
			}
		}
	}

	/**
	 * Sends the update only when cached settings exist and differ from the returned ones by
	 * equals. Raising the flag stops onActivityResult from re-enabling the row;
	 * onBusinessOperationComplete enables it again. If nothing changed, nothing is sent, the flag
	 * stays false, and the row opens again.
	 */
	private void processAppointmentRulesResult(Bundle extras) {
		BusinessSettings newAppRules = (BusinessSettings) extras
				.get("intentBusiness");

		if (newAppRules == null)
			Log.e(TAG,
					"processSettingsResult: No settings were provided.");
		else {
			final BusinessSettings currentAppRules = merchantProvider.businessSettings;
			if ((currentAppRules != null) && (!currentAppRules.equals(newAppRules))) {
				merchantProvider.updateBusinessSettings(newAppRules, false);
				isUpdatingSettings = true;
			}
		}
	}

	/**
	 * Enabled and clickable always change together, so the row never looks active without
	 * responding to taps.
	 */
	private void setAppointmentRulesEnabled(boolean enabled) {
		View rlAppRules = getView().findViewById(R.id.business_option_appointment_rules);
		rlAppRules.setEnabled(enabled);
		rlAppRules.setClickable(enabled);
	}
}
