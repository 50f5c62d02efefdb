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
import com.eldano.merchant.camera.CameraServiceGroupActivity;
import com.eldano.merchant.services.GroupView;
import com.eldano.merchant.services.GroupViewDetailsRo;
import com.eldano.merchant.services.GroupViewDetailsRw;
import com.eldano.merchant.services.GroupViewSummary;
import com.eldano.merchant.services.ServiceEvents;
import com.eldano.model.Profile;
import com.eldano.model.ServiceGroup;
import com.eldano.model.ServiceGroupResult;
import com.eldano.ui.EldanoFlipper;

import java.util.EnumSet;

/**
 * Hosts three group views in one flipper and switches them by viewState. It also receives the
 * results of service group operations, but only between onResume and onPause.
 */
public class ServiceGroupFragment extends SherlockFragment implements ServiceEvents.GroupViewListener, ServiceProviderEvents.GroupOperationListener
{
	private static final String TAG = "ServiceGroupFragment";

	/**
	 * The current state of the Fragment.
	 */
	public enum ViewState {
		Summary(0),
		DetailsRo(1),
		DetailsRw(2),
		Camera(3);

		private int value;
		ViewState(int v) {
			this.value = v;
		}

		private static final SparseArray<ViewState> lookup = new SparseArray<ViewState>();

		public static ViewState fromInteger(int state) {
			// Values outside 0..3 return null before the lookup, so fromInteger(4) gives null and
			// fromInteger(2) gives DetailsRw.
			if ((state < Summary.getValue()) || (state > Camera.getValue()))
				return null;

			return lookup.get(state);
		}

		public int getValue() {
			return this.value;
		}
		
		static {
			// Runs after the constants and the lookup field exist and fills lookup keyed by value.
			// A new constant needs a distinct value, and the range check in fromInteger must grow
			// with it.
			for(ViewState e : EnumSet.allOf(ViewState.class))
				lookup.put(e.getValue(), e);
		}
	}

	public interface GroupFragmentListener
	{
		public void onServiceGroupFragmentRequestFinish();
	}

	// These are stored/retrieved in the Bundle object most probably to be able to restore them asked by the system.
	private ViewState viewState = ViewState.Summary;
	private boolean isNewGroup;
	private ServiceGroup currentGroup;

	// Remember the current logged session effectively logged in.
	private Profile currentProfile;

	// Needed for showing some Toast messages and other side jobs like obtaining the data providers, etc.
	private EldanoActivity activity;
	private EldanoApp eldanoApp;
	private ServiceProvider serviceProvider;

	// The actionbar is needed to restore some default datas when the current view state change.
	private ActionBar _actionBar;

	// Quite simple, we don't want to send the intent twice.
	private boolean canRequestCamera;

	// Menu items handled by this Fragment/Activity.
	private MenuItem _menuItemEdit;
	private MenuItem _menuItemOptions;
	private MenuItem _menuItemDelete;

	// The main flipper of the view, and its dependant views
	private View mainLayout;
	private EldanoFlipper flipperMain;
	private GroupViewSummary viewSummary;
	private GroupViewDetailsRo viewDetailsRo;
	private GroupViewDetailsRw viewDetailsRw;
	
	// Interface with the Activity which instantiated this Fragment
	private GroupFragmentListener fragmentListener;

	// Android Lifecycle methods ==============================================

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a EldanoActivity, or this cast throws.
		this.activity = (EldanoActivity) activity;
		eldanoApp = ((EldanoApp) this.activity.getApplication());
		serviceProvider = eldanoApp.getDataProvider().getService();
		currentProfile = eldanoApp.getSession().getProfile();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached for onPrepareOptionsMenu and cleared again in onDestroyView.
		_actionBar = getSherlockActivity().getSupportActionBar();
	}
	
	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without the container, so the root's layout params do not come from it.
		mainLayout = inflater.inflate(R.layout.service_group_activity, null);

		flipperMain = (EldanoFlipper) mainLayout.findViewById(R.id.service_group_flipper_main);
		flipperMain.setInAnimation(activity.getApplicationContext(), R.anim.slide_right_in);
		flipperMain.setOutAnimation(activity.getApplicationContext(), R.anim.slide_right_out);

		viewSummary = (GroupViewSummary) mainLayout.findViewById(R.id.view_summary);
		viewSummary.init(this.activity);
		viewSummary.setViewListener(this);
		viewSummary.enableGAScreenTracking("Service Group - Summary");
		
		viewDetailsRo = (GroupViewDetailsRo) mainLayout.findViewById(R.id.view_details_disabled);
		viewDetailsRo.init(this.activity);
		viewDetailsRo.enableGAScreenTracking("Service Group - Details View");
		
		viewDetailsRw = (GroupViewDetailsRw) mainLayout.findViewById(R.id.view_details);
		viewDetailsRw.init(this.activity);
		viewDetailsRw.setViewListener(this);
		viewDetailsRw.enableGAScreenTracking("Service Group - Details Edit");
		
		return mainLayout;
	}
	
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		GroupView current = null;
		
		// A saved bundle takes precedence over the arguments. The keys read here must match those
		// written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			// Ok, this Fragment is restarting...
			isNewGroup = savedInstanceState.getBoolean("isNewService");
			// ...We won't create a new service
			
			viewState = (ViewState) savedInstanceState.getSerializable("viewState");
			// ...We got the stored viewState

			currentGroup = savedInstanceState.getParcelable("group");
			// ...We restored the previous service we edited.
			
			current = getViewFromState(viewState);
			// A restored Camera state maps to the summary view through getViewFromState.
			if (current != null)
			{
				current.init(this.activity);
				current.onRestoreState(savedInstanceState);
			}
		}
		else
		{
			// Bundle recovery.
			Bundle arguments = getArguments();
			// Without arguments the fragment treats the group as new and stays in Summary. current
			// stays null and is passed to initView as such.
			if (arguments == null)
			{
				isNewGroup = true;
			}
			else
			{
				isNewGroup = getArguments().getBoolean("isNewService");
				// getViewFromState switches on this value, so the arguments must carry a
				// viewState.
				viewState = (ViewState) getArguments().getSerializable("viewState");
				currentGroup = getArguments().getParcelable("group");
				
				// ServiceGroup recovery
				if (currentGroup == null)
					currentGroup = new ServiceGroup();
				
				current = getViewFromState(viewState);
				// The view gets currentGroup.clone() rather than currentGroup. updateServiceGroup
				// compares the view's group with currentGroup before replacing it.
				current.setGroup(currentGroup.clone());
			}
		}

		flipperMain.initView(current);
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			// Be sure to save the state if we have to come back to it.
			outState.putBoolean("isNewService", isNewGroup);
			outState.putSerializable("viewState", viewState);
			
			outState.putParcelable("group", currentGroup);
			
			GroupView view = getViewFromState(viewState);
			// Each view writes its own state into the same bundle and reads it back through
			// onRestoreState.
			view.onSaveInstanceState(outState);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Unhandled items return false so other handlers can take them.
		boolean itemSelected = true;
		
		hideKeyboard();

		switch (item.getItemId()) {
			case android.R.id.home: // action bar back 
				processMenuEventHome();
				break;
			case R.id.item_edit: // edition mode
				processMenuEventEdit();
				break;
			default:
				itemSelected = false;
				break;
		}

		return itemSelected;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// onPrepareOptionsMenu uses these items, so the menu must define item_edit,
		// item_more_options and item_delete.
		_menuItemEdit = menu.findItem(R.id.item_edit);
		_menuItemOptions = menu.findItem(R.id.item_more_options);
		_menuItemDelete = menu.findItem(R.id.item_delete);

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		_actionBar.setDisplayHomeAsUpEnabled(true);		
		_actionBar.setDisplayShowTitleEnabled(true);
		_actionBar.setIcon(R.drawable.ic_services);
		
		// Summary and Camera both take the default branch.
		switch (viewState)
		{
		case DetailsRo:
			_actionBar.setTitle(R.string.service_group_title_edit_details);
			// Only admin profiles see the edit item in read-only details.
			_menuItemEdit.setVisible(currentProfile.isAdmin());
			_menuItemOptions.setVisible(false);
			_menuItemDelete.setVisible(false);
			break;
		case DetailsRw:
			if (isNewGroup)
				_actionBar.setTitle(R.string.service_group_title_new);
			else
				_actionBar.setTitle(R.string.service_group_title_edit_details);
			_menuItemOptions.setVisible(false);
			_menuItemEdit.setVisible(false);
			_menuItemDelete.setVisible(false);
			break;
		default:
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
			_actionBar.setTitle(R.string.service_group_title_edit);
			_menuItemEdit.setVisible(false);
			_menuItemOptions.setVisible(true);
			_menuItemDelete.setVisible(true);
			break;
		}
	}
	
	
	public void onStart() {
		super.onStart();

		getViewFromState(viewState).sendGAScreenEvent();
	}
	
	public void onResume() {
		super.onResume();

		// In every case, we want to know the results of the group operations
		serviceProvider.registerServiceGroupOperationListener(this);

		if (isNewGroup)
			hideKeyboard();

		// Reset this "security"
		canRequestCamera = true;
	}
	
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		serviceProvider.unregisterServiceGroupOperationListener(this);
	}
	
	public void onStop() {
		super.onStop();
	}
	
	public void onDestroyView() {
		super.onDestroyView();

		mainLayout = null;
		flipperMain = null;
		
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
		
		_actionBar = null;
		_menuItemOptions = null;
		_menuItemEdit = null;
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		// Remove activity references
		activity = null;
		eldanoApp = null;
		serviceProvider = null;
		currentProfile = null;
		
		// Remove some data about the view and the current datas manipulated
		currentGroup = null;
		viewState = null;
	}
	
	public void onDetach() {
		super.onDetach();
		
		activity = null;
		eldanoApp = null;
		currentProfile = null;
		serviceProvider = null;
	}

	// Inherited Interface implementations ====================================

	/**
	 * Receives the result of the operations performed on the current group.
	 */
	@Override
	public void onGroupOperationComplete(ServiceGroupResult result) {
		// A result with no group, or one for another groupId, is dropped without a toast. The
		// progress indicator is not reset in that case.
		if (result.group == null)
		{
			Log.e(TAG, "onGroupOperationComplete: The result has an empty service, there is something wrong.");
			return;
		}
		else if (result.group.groupId != currentGroup.groupId)
		{
			Log.w(TAG, "onGroupOperationComplete: We've received data about another group, which is weird... but ok.");
			return;
		}

		// Every result type other than Success shows the failure toast.
		switch (result.resultType) {
		case Success:
			eldanoApp.toastSuccess(getString(R.string.service_toast_operation_success), Toast.LENGTH_LONG);
			break;
		default:
			eldanoApp.toastFailure(getString(R.string.service_toast_operation_failure), Toast.LENGTH_LONG);
			break;
		}

		// Process the type of operation result we have now.
		switch (result.operationType)
		{
		// This case is hit while creating a group.
		case Insert:
			// isNewGroup is still true at this point, so switching to DetailsRo asks the listener
			// to finish instead of flipping the view.
			if (result.resultType == ServiceGroupResult.ResultType.Success)
				onViewStateChanged(ViewState.DetailsRo);
			break;
		case Update:
			// updateServiceGroup already switches to DetailsRo after sending. This only flips
			// again if the result arrives while the edit view is shown.
			switch (viewState)
			{
				case DetailsRw:
					// We're currently edditing the main group details
					onViewStateChanged(ViewState.DetailsRo);
					break;
				default:
					break;
			}
		default:
			break;
		}

		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Handler for every intent fired by this Fragment/Activity. The called
	 * intent is referenced by the "requestCode" variable and the extra bundled
	 * values are stored in the "data" Bundle.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed results return here before the extras are read.
		if (resultCode != Activity.RESULT_OK)
		{
			Log.e(TAG, "onActivityResult: The intent ["+requestCode+"] didn't succeed.");
			return;
		}

		Bundle extras = null;
		if (data != null)
		{
			extras = data.getExtras();
		}

		switch(requestCode)
		{
		// 100 is the request code used in onCameraRequested.
		case ServiceGroupActivity.REQUEST_CAMERA_ACTIVITY: // Back from the camera
			processCameraResult(extras);
			break;
		default: break;
		}
	}
	
	/**
	 * Just fire the camera intent. Quite simple.
	 */
	@Override
	public void onCameraRequested() {
		// Blocks a second launch until onResume sets the flag again.
		if (!canRequestCamera)
			return;

		System.gc();

		Intent intent = new Intent(activity, CameraServiceGroupActivity.class);

		// The camera works on the current group
		intent.putExtra("ServiceGroup", currentGroup);
		startActivityForResult(intent, ServiceGroupActivity.REQUEST_CAMERA_ACTIVITY);
		getActivity().overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
		
		// While the camera runs, the state is Camera. getViewFromState maps it to the summary view
		// and logs an error.
		viewState = ViewState.Camera;
		
		canRequestCamera = false; // We don't want to send multiple times this intent
	}

	/**
	 * Change the current viewState. It'll refresh the UI to show the new one
	 * and be sure that we will share the correct structure over the view field.
	 */
	@Override
	public void onViewStateChanged(ViewState state) {
		// The previous state decides the flip direction for DetailsRo.
		ViewState previous = viewState;
		viewState = state;
		
		// Fires onPrepareOptionsMenu to redraw each menu item taking in account the new state.
		getSherlockActivity().supportInvalidateOptionsMenu();

		GroupView current;
		
		switch(state)
		{
		case DetailsRo:
			// For a new group, DetailsRo ends the fragment through the listener. viewState is
			// already DetailsRo, and the return skips setGroup and the progress reset.
			if (isNewGroup)
			{
				// Abort
				// TODO : Abort the creation
				if (fragmentListener != null)
					fragmentListener.onServiceGroupFragmentRequestFinish();
				return;
			}
			else if (previous == ViewState.DetailsRw)
			{
				// Returning from edit flips backward; arriving from the summary flips forward.
				current = getViewFromState(state);
				flipperMain.previousView(current);
			}
			else
			{
				current = getViewFromState(state);
				flipperMain.nextView(current);
			}
			break;
		case DetailsRw:
			current = getViewFromState(state);
			flipperMain.nextView(current);
			break;
		case Summary:
			current = getViewFromState(ViewState.Summary);
			flipperMain.previousView(current);
			break;
		default:
			current = getViewFromState(state);
			// Camera uses setView without a slide and shows the summary view.
			flipperMain.setView(current);
			break;
		}

		// Every switch hands the target view a fresh clone of currentGroup.
		current.setGroup(currentGroup.clone());
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	// Standard JEDI methods ===================================================

	/**
	 * Function called when the user pressed back in the ActionBar. Navigates
	 * through the Views or exit.
	 */
	public void processMenuEventHome() {
		// Home walks back from DetailsRw to DetailsRo to Summary, then asks the listener to
		// finish.
		switch (viewState) {
		case DetailsRo:
			onViewStateChanged(ViewState.Summary);
			break;
		case DetailsRw:
			onViewStateChanged(ViewState.DetailsRo);
			break;
		default:
			if (fragmentListener != null)
				fragmentListener.onServiceGroupFragmentRequestFinish();
			break;
		}
	}
	
	/**
	 * Return from the camera with the updated group.
	 */
	private void processCameraResult(Bundle extras)
	{
		// The camera activity returns the group under the same "ServiceGroup" key used to send it.
		// Only the summary view receives it here.
		currentGroup = (ServiceGroup)extras.get("ServiceGroup");
		viewSummary.setGroup(currentGroup);
	}

	/**
	 * Call the detailView edition mode
	 */
	private void processMenuEventEdit()
	{
		if (viewState != ViewState.DetailsRo)
		{
			Log.e(TAG, "processMenuEventEdit: Impossible event as this menu item (" + R.id.item_edit + ") should not be shown.");
			return;
		}

		onViewStateChanged(ViewState.DetailsRw);
	}

	/**
	 * The group is in detail edition mode. Trigger the save of the group.
	 */
	private void updateServiceGroup()
	{
		// Prevent any failure attempt
		if (!viewDetailsRw.isValid())
		{
			Log.e(TAG, "processMenuEventDetailsDone: The details view contains invalid data and can't be saved.");
			return;
		}
		
		// Send the currently created group profile to the server.
		hideKeyboard();

		// Reached only after the details view reports valid data.
		ServiceGroup detailsViewGroup = viewDetailsRw.getGroup();
		// When nothing changed, no request is sent. The view switches back with a warning.
		if (!currentGroup.contentIsEqual(detailsViewGroup)) // We update only if something has changed.
		{
			currentGroup = detailsViewGroup;
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);

			// A new group stays in DetailsRw until the Insert result arrives. An update switches
			// right away without waiting.
			if (isNewGroup)
				serviceProvider.insertServiceGroup(currentGroup);
			else
			{
				serviceProvider.updateServiceGroup(currentGroup);
				onViewStateChanged(ViewState.DetailsRo);
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
			}
		}
		else
		{
			onViewStateChanged(ViewState.DetailsRo);
			eldanoApp.toastWarning(getString(R.string.service_group_toast_operation_no_change), Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Custom function.
	 * We may need this behavior from outside activity for every UI manipulated by the device.
	 */
	public void onBackPressed() {
		switch (viewState)
		{
		case DetailsRo:
			processMenuEventHome();
			break;
		case DetailsRw:
			// In edit mode the details view handles back itself.
			viewDetailsRw.onBackPressed();
			break;
		default:
			getSherlockActivity().onBackPressed();
			break;
		}
	}

	// External Fragment delegation to prevent too many interface implementations publicly

	@Override
	public void onApplyChanges() {
		// Outside DetailsRw, applying acts as a back press.
		switch (viewState) {
		case DetailsRw:
			updateServiceGroup();
			break;
		default:
			getSherlockActivity().onBackPressed();
			break;
		}
	}

	// Getters and setters =====================================================

	public void setGroup(ServiceGroup group) {
		this.currentGroup = group;
	}

	public ServiceGroup getGroup() {
		return this.currentGroup;
	}
	
	public void setViewState(ViewState state) {
		this.viewState = state;
	}
	
	public ViewState getViewState()
	{
		return this.viewState;
	}

	private GroupView getViewFromState(ViewState state)
	{
		GroupView current;
		
		// The state must be non-null; a switch on a null enum throws NullPointerException, and
		// viewState is null after onDestroy.
		switch(state)
		{
		case DetailsRo:
			current = viewDetailsRo;
			break;
		case DetailsRw:
			current = viewDetailsRw;
			break;
		case Summary:
			current = viewSummary;
			break;
		default:
			Log.e(TAG, "getViewFromState: Unknown state... Falling back to ViewSummary.");
			current = viewSummary;
			break;
		}

		return current;
	}
	
	/**
	 * Hide the keyboard if currently shown.
	 */
	private void hideKeyboard() {
		// Needs an attached fragment, since getActivity returns null otherwise.
		Activity activity = getActivity();

		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = activity.getCurrentFocus();

		if (focusedView != null) {
			inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}

	public GroupFragmentListener getFragmentListener() {
		return fragmentListener;
	}

	/**
	 * The listener is optional; while it is null, finish requests are ignored.
	 */
	public void setFragmentListener(GroupFragmentListener fragmentListener) {
		this.fragmentListener = fragmentListener;
	}
}
