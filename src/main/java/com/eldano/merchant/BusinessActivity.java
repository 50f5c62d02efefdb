package com.eldano.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.merchant.help.TipsDialog;
import com.eldano.model.Feedback;
import com.eldano.model.Profile;

/**
 * The class {@code BusinessActivity} hosts the {@link BusinessFragment}
 * displaying the business information.
 *
 */
public class BusinessActivity extends EldanoActivity {
    private final static String TAG = "BusinessActivity";

    // Constants required for the intents
    public static final int REQUEST_CAMERA_ACTIVITY = 100;
    public final static String INTENT_ID = "idMerchant";
    public final static String INTENT_STATE = "viewState";
    public final static String INTENT_BUSINESS = "businessState";
    public final static int REQUEST_SETTINGS = 200;

    private BusinessFragment contentFragment;

    // Dialog
    private FeedbackDialog dialogFeedback;
    private TipsDialog dialogTips;

    /**
     * The progress feature is requested before super.onCreate and setContentView, because window
     * features must be requested before any content is added.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // always enable the Indeterminate progress
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // set the UI layout
        setContentView(R.layout.business_activity);

        // initialize data (1st part)
        initializeData(savedInstanceState);

        // initialize UI
        initializeUi(savedInstanceState);
    }

    /**
     * Initialize data for the current activity (JSON, services, ...)
     */
    private void initializeData(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation, the fragment manager restores the fragment under this tag. Reusing it
        // avoids adding a second copy.
        contentFragment = (BusinessFragment) fragmentManager.findFragmentByTag("frameContent");

        if (contentFragment == null) {
            contentFragment = (BusinessFragment) new BusinessFragment();
        }

        contentFragment.setHasOptionsMenu(true);

        // A restored fragment is already attached, so only a new one is placed in the content
        // view.
        if (!contentFragment.isAdded()) {
            replaceContentView(contentFragment);
        }
    }

    /**
     * Performs data initialization and binding tasks. All data must be
     * available here so all tasks that don't require access to UI functions can
     * be executed now. The reason is that some more UI manipulation can be
     * executed quicker if data is readily available.
     *
     * @param savedInstanceState
     *            If the activity is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently
     *            supplied in {@link #onSaveInstanceState}. Note: Otherwise it is
     *            null.
     */
    private void initializeUi(Bundle savedInstanceState) {
        // Fragments must already be initialized at this point
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Init the dialogs
        dialogFeedback = new FeedbackDialog();
        // A new tips dialog is created for each activity instance. onResume shows it only when no
        // "tips" fragment survived recreation.
        dialogTips = new TipsDialog();
        dialogTips.setMode(TipsDialog.Mode.Business);
        dialogTips.setHtmlMain(getString(R.string.tips_dialog_path_business));
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.subitem_options_feedback:
                showFeedback();
                break;

            case R.id.item_help:
                showHelp();
                break;

            default:
                // Returning false lets other handlers, such as the hosted fragment, process the
                // item.
                handled = false;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.business, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        Fragment fragment;
        FragmentManager fm = getSupportFragmentManager();

        // A tips dialog restored after recreation is found by this tag, so a second one is not
        // shown.
        fragment = fm.findFragmentByTag("tips");
        if(fragment == null) {
            // Get User and associated settings
            EldanoApp application = (EldanoApp)this.getApplication();

            // A profile must be attached to the session by the time this activity resumes, because
            // its user id is used without a null check.
            Profile profile = application.getSession().getProfile();
            UserPersistence userPersistence;
            userPersistence = application.getUserPersistence(profile.userId);



            // The dialog is shown only while the user's business tips flag is unset, and only if
            // this dialog instance is not already added.
            if(!userPersistence.getTipDisplayedBusiness()){
                // Show tips dialog
                if(!dialogTips.isAdded()) {
                    dialogTips.show(fm, "tips");
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // clear data references
        contentFragment = null;
    }

    /**
     * Cancelled results are logged and passed to super, successful ones only when they carry
     * data; successful results without data are logged and dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if an issue was encountered with the activity execution
        if (resultCode != RESULT_OK) {
            // record the error so that it can be analyzed
            Log.e(TAG, "onActivityResult: The intent [" + requestCode + "] didn't succeed.");
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // make sure data is available if required for the request code
            if (data == null) {
                // record the error so that it can be analyzed
                Log.e(TAG, "onActivityResult: The intent [" + requestCode + "] should have data.");
            } else {
                // handle the result
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean handled = true;

        // Back is acted on only at key release, and the down event still goes to super. From the
        // Summary view the default handling applies; any other view lets the fragment step back
        // instead.
        if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
            Object fragmentClosing = contentFragment.getViewState();
            if (fragmentClosing == BusinessFragment.ViewState.Summary)
                handled = super.dispatchKeyEvent(keyEvent);
            else
                contentFragment.onBackPressed();
        } else
            handled = super.dispatchKeyEvent(keyEvent);

        return handled;
    }

    /**
     * Returns the MenuState of this activity.
     *
     * @return the Business menu state.
     */
    @Override
    public MenuState getMenuState() {
        return MenuState.Business;
    }

    /**
     * This activity doesn't require checking the Session and handle errors, so
     * this method simply returns a value which allows it to be executed right
     * away.
     *
     * @return {@code true} in all cases.
     */
    @Override
    public boolean isExecutionReady() {
        // This activity runs without waiting for session checks.
        return true;
    }

    // Dialogs management
    private void showFeedback() {
        // Define the listener for the feedback dialog
        dialogFeedback.setDialogListener(new FeedbackDialog.DialogListener() {
            @Override
            public void onFeedbackGathered(Feedback feedback) {

                // Set extra information
                feedback.uiPath = "BusinessActivity/" + contentFragment.toString();
                feedback.viewState = contentFragment.getViewState().name();

                EldanoApp application = (EldanoApp)getApplication();

                // Call transmission
                FeedbackProvider dataProvider = application.getDataProvider().getFeedback();
                dataProvider.sendFeedback(feedback);
            }
        });

        dialogFeedback.show(getSupportFragmentManager(), "feedback");
    }

    private void showHelp() {
        HelpActivity.startContextualHelpActivity(this, HelpProvider.ContextualHelp.Business);
    }
}
