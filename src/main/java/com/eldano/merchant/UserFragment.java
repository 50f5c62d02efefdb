/*
 * Hosts the user account screen, a flipper that moves between a summary view, a bill list and a
 * change-password form, and keeps the ActionBar and options menu in step with the current
 * ViewState. onViewStateChanged is the single path that changes the state: it flips the view and
 * then invalidates the menu so onCreateOptionsMenu and onPrepareOptionsMenu read the new state.
 * While resumed, the fragment is subscribed to the user and bill providers; bill lists it receives
 * are copied into listBills and forwarded to the summary and bill list views. The state survives
 * recreation through the "intentState" key in the saved bundle.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.BillProvider;
import com.eldano.dal.BillProviderEvents;
import com.eldano.dal.UserProvider;
import com.eldano.dal.UserProviderEvents;
import com.eldano.merchant.billing.BillListAdapter;
import com.eldano.merchant.billing.BillListEvents;
import com.eldano.merchant.billing.ViewBillList;
import com.eldano.merchant.user.UserEvents;
import com.eldano.merchant.user.UserView;
import com.eldano.merchant.user.ViewChangePassword;
import com.eldano.merchant.user.ViewSummary;
import com.eldano.model.Bill;
import com.eldano.model.BillResult;
import com.eldano.model.UserResult;
import com.eldano.ui.EldanoFlipper;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Implements the view listener for state changes from the child views, plus both provider
 * listeners for bill lists and user operation results.
 */
public class UserFragment extends SherlockFragment implements UserEvents.ViewListener, UserProviderEvents.OperationListener, BillProviderEvents.OperationListener
{
    private static final String TAG = "UserFragment";

    // View related members
    private View           mainLayout;
    private EldanoFlipper flipperMain;

    private ActionBar actionBar;
    private MenuItem  menuItemOptions;

    private ViewSummary       viewSummary;
    private ViewChangePassword viewChangePassword;
    private ViewBillList      viewBillList;

    // Independent event listeners
    private BillListEvents.FragmentListener viewEventListener;
    /**
     * Handles clicks on bills in the bill list; it is created in onCreate and handed to the bill
     * list view in onCreateView.
     */
    private BillListListener                viewBillListener;

    /**
     * Names the three flipper pages; each carries an integer so it can be stored and turned back
     * into a constant.
     */
    public enum ViewState
    {
        Summary(0),
        Bill(1),
        ChangePassword(2);

        private int value;
        /**
         * Built once in the static block below from every constant, keyed by its integer, so
         * fromInteger can look the value up.
         */
        private static final SparseArray<ViewState> lookup = new SparseArray<ViewState>();

        static
        {
            for (ViewState state : EnumSet.allOf(ViewState.class))
                lookup.put(state.getValue(), state);
        }

        ViewState(int v) {value = v;}
        public int getValue() {return value;}
        /**
         * Returns null for any number outside 0 to 2; for example 1 gives Bill and 3 gives null.
         */
        public static ViewState fromInteger(int idx)
        {
            if (idx < Summary.getValue() || idx > ChangePassword.getValue())
                return null;
            return lookup.get(idx);
        }
    }

    /**
     * Drives which view is shown, which menu items are visible and how the ActionBar looks.
     */
    private ViewState viewState = ViewState.Summary;

    // Core members
    private EldanoActivity activity;
    private EldanoApp eldanoApp;
    private BillProvider billProvider;
    private UserProvider userProvider;

    // Bill list
    private BillListAdapter listAdapterBills;
    /**
     * Local copy of the latest bill list; onViewStateChanged refuses to open the Bill page while
     * it is empty.
     */
    private ArrayList<Bill> listBills;

    public UserFragment() {}

    @Override
    public void onAttach(Activity hostActivity)
    {
        super.onAttach(hostActivity);
        activity = (EldanoActivity) hostActivity;
        eldanoApp = (EldanoApp) activity.getApplication();

        // Each attach starts on Summary; a saved state, if any, replaces it later in
        // onActivityCreated.
        viewState = ViewState.Summary;

        billProvider = eldanoApp.getDataProvider().getBill();
        userProvider = eldanoApp.getDataProvider().getUser();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created here so onBillListChanged always has a list to copy into once the fragment
        // exists.
        listBills = new ArrayList<Bill>();

        // Reuses the host activity's ActionBar; onPrepareOptionsMenu rewrites its title, icon and
        // Up arrow for each state.
        actionBar = getSherlockActivity().getSupportActionBar();

        viewBillListener = new BillListListener();
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainLayout = inflater.inflate(R.layout.user_activity, container, false);

        flipperMain = (EldanoFlipper) mainLayout.findViewById(R.id.user_flipper_main);
        // Slide-right animations are the ones installed on the flipper here; onViewStateChanged
        // picks previousView or nextView for the direction.
        flipperMain.setInAnimation(activity.getApplicationContext(), R.anim.slide_right_in);
        flipperMain.setOutAnimation(activity.getApplicationContext(), R.anim.slide_right_out);

        // Initialize the Summary view
        viewSummary = (ViewSummary) mainLayout.findViewById(R.id.view_summary);
        viewSummary.init(activity);
        viewSummary.setViewListener(this);
        viewSummary.enableGAScreenTracking("User Account - Summary");

        // Initialize the Change Password view
        viewChangePassword = (ViewChangePassword) mainLayout.findViewById(R.id.view_change_password);
        viewChangePassword.init(activity);
        viewChangePassword.setViewListener(this);
        viewChangePassword.enableGAScreenTracking("User Account - Change Password");

        // Initialize the Bill list view
        viewBillList = (ViewBillList) mainLayout.findViewById(R.id.view_bill_list);
        // The bill list view gets its listener before init, unlike the other two views, which are
        // initialized first.
        viewBillList.setViewBillListener(viewBillListener);
        viewBillList.init(activity);

        return mainLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Ensure the views have been properly restored in case of state installation
        if (savedInstanceState != null)
        {
            // Reads back the value stored under the same key in onSaveInstanceState; both keys
            // must stay identical.
            viewState = (ViewState) savedInstanceState.getSerializable("intentState");

            if (viewSummary != null)
                viewSummary.onRestoreState(savedInstanceState);

            if (viewChangePassword != null)
                viewChangePassword.onRestoreState(savedInstanceState);
        }

        // Determine which flipper view to start with
        UserView startingView = getViewFromState(viewState);
        // Relies on onCreateView having run, because flipperMain and the child views are created
        // there.
        flipperMain.initView(startingView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // ViewState is an enum and therefore Serializable, which lets it be stored directly in the
        // bundle.
        outState.putSerializable("intentState", viewState);

        if (viewSummary != null)
            viewSummary.onSaveInstanceState(outState);

        if (viewChangePassword != null)
            viewChangePassword.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the Home (Up) item is handled here; other items return false so other handlers in
        // the activity can process them.
        boolean consumeEvent = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                processMenuEventHome();
                break;

            default:
                consumeEvent = false;
        }

        return consumeEvent;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Kept so onPrepareOptionsMenu can change its visibility; Android creates the menu before
        // preparing it.
        menuItemOptions = menu.findItem(R.id.item_more_options);

        // Rule: Do not display the settings from the sub views
        switch (viewState)
        {
            case Bill:
            case ChangePassword:
                menu.findItem(R.id.subitem_options_settings).setVisible(false);
                break;

            default:
                menu.findItem(R.id.subitem_options_settings).setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Standard navigation, no Up arrow and the personnel icon are reset on every pass, so the
        // state-specific changes below never carry over from an earlier state.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.ic_personnel);

        switch (viewState)
        {
            case Bill:
                actionBar.setTitle(R.string.user_title_view_bills);
                // The Up arrow appears only on the two sub views; pressing it reaches
                // processMenuEventHome, which returns to Summary.
                actionBar.setDisplayHomeAsUpEnabled(true);
                menuItemOptions.setVisible(true);
                break;

            case ChangePassword:
                actionBar.setTitle(R.string.user_title_edit_credentials);
                actionBar.setDisplayHomeAsUpEnabled(true);
                menuItemOptions.setVisible(true);
                break;

            default:
                actionBar.setTitle(R.string.user_option_details);
                // Summary replaces the icon set above with the account menu icon.
                actionBar.setIcon(R.drawable.ic_myaccount_menu);
                menuItemOptions.setVisible(true);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Generate the GA screen event for the appropriate view
        getViewFromState(viewState).sendGAScreenEvent();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both listeners are registered before the bill list is requested, and onPause removes
        // them, so the fragment is subscribed only while it is resumed.
        userProvider.registerUserListener(this);
        billProvider.registerBillListener(this);
        billProvider.getBillList();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        userProvider.unregisterUserListener(this);
        billProvider.unregisterBillListener(this);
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

        // Releases the view references when the view hierarchy is torn down; onCreateView rebuilds
        // them if the fragment returns.
        mainLayout = null;
        flipperMain = null;

        if (viewSummary != null)
        {
            viewSummary.destroy();
            viewSummary = null;
        }

        if (viewChangePassword != null)
        {
            viewChangePassword.destroy();
            viewChangePassword = null;
        }

        actionBar = null;
        menuItemOptions = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        viewState = null;

        eldanoApp = null;
        activity = null;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        activity = null;
    }

    @Override
    public void onViewStateChanged(ViewState newState)
    {
        // The state is stored first because the menu refresh at the end reads it. When there are
        // no bills, the early return restores the previous state and skips both the flip and the
        // menu refresh.
        ViewState previousState = viewState;
        viewState = newState;

        switch (newState)
        {
            case Summary:
                UserView summaryView = getViewFromState(ViewState.Summary);
                // Summary is reached with previousView and the sub views with nextView, which
                // plays the flipper animation in the opposite direction.
                flipperMain.previousView(summaryView);
                break;

            case Bill:
                if (listBills == null || listBills.size() <= 0)
                {
                    eldanoApp.toastWarning(eldanoApp.getString(R.string.user_toast_bills_none_available), Toast.LENGTH_LONG);
                    viewState = previousState;
                    return;
                }

                UserView newView = getViewFromState(ViewState.Bill);
                flipperMain.nextView(newView);
                break;

            case ChangePassword:
                newView = getViewFromState(ViewState.ChangePassword);
                flipperMain.nextView(newView);
                break;

            default:
                eldanoApp.toastFailure("Still being implemented...", Toast.LENGTH_SHORT);
                break;
        }

        // Refresh the ActionBar for the new state
        getSherlockActivity().supportInvalidateOptionsMenu();
    }

    /**
     * In a sub view, Home goes back to Summary; on Summary, it opens or closes the sliding menu,
     * which requires the host activity to implement SlidingActivityBase.
     */
    public void processMenuEventHome()
    {
        switch (viewState)
        {
            case Bill:
            case ChangePassword:
                onViewStateChanged(ViewState.Summary);
                break;

            default:
                ((SlidingActivityBase) getActivity()).toggle();
        }
    }

    public ViewState getViewState() {return viewState;}

    /**
     * Maps a state to its child view; any state not matched falls back to the summary view and
     * logs an error.
     */
    private UserView getViewFromState(ViewState state)
    {
        UserView view;

        switch (state)
        {
            case Summary:
                view = viewSummary;
                break;

            case Bill:
                view = viewBillList;
                break;

            case ChangePassword:
                view = viewChangePassword;
                break;

            default:
                Log.e(TAG, "getViewFromState: Unknown state... Falling back to ViewSummary.");
                view = viewSummary;
        }

        return view;
    }

    // Event subscription to receive data change notifications
    @Override public void onBillListChanged(ArrayList<Bill> list)
    {
        // Copy the data to be internally available
        if (listBills != null)
        {
            listBills.clear();
            listBills.addAll(list);
        }

        if (viewSummary != null)
            viewSummary.updateDataSet(list);

        // For example, an empty list leaves listBills empty, so a later request for the Bill page
        // shows the no-bills warning and stays on the current page.
        if (viewBillList != null)
            viewBillList.updateDataSet(list);
    }

    @Override public void onBillOperationComplete(BillResult result)
    {

    }

    @Override
    public void onUserOperationComplete(UserResult result)
    {
        // Either case ends the method with only a log entry. eldanoApp is null once onDestroy has
        // run.
        if (result == null)
        {
            Log.e(TAG, "onUserOperationComplete: Provided result is null; that's very bad...");
            return;
        }
        else if (eldanoApp == null)
        {
            Log.e(TAG, "onUserOperationComplete: eldanoApp is null; that's very bad...");
            return;
        }

        // Only password changes produce user feedback: a success toast when resultType is Success,
        // and a failure toast for any other result.
        switch (result.operationType)
        {
            case ChangePassword:
                if (result.resultType == UserResult.ResultType.Success)
                    eldanoApp.toastSuccess(eldanoApp.getString(R.string.user_toast_change_password_success), Toast.LENGTH_LONG);
                else
                    eldanoApp.toastFailure(eldanoApp.getString(R.string.user_toast_change_password_failed), Toast.LENGTH_LONG);
                break;

            // Other operations are ignored
            default:
                break;
        }
    }

    class BillListListener implements BillListEvents.FragmentListener
    {
        @Override public void onBillClicked(Bill bill)
        {
            // Opens the bill detail screen with the clicked bill passed under the extra key
            // "Bill".
            Intent intent = new Intent(getActivity().getApplicationContext(), BillActivity.class);
            intent.putExtra("Bill", bill);
            startActivity(intent);
            // Called right after startActivity so the new screen slides in from the left.
            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }

        /**
         * Long clicks are accepted but do nothing.
         */
        @Override public void onBillLongClicked(Bill bill) {}
    }
}
