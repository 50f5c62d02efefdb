package com.eldano.merchant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.dal.ServiceProvider;
import com.eldano.model.Feedback;
import com.eldano.model.Profile;
import com.eldano.model.ServiceGroup;

public class ServiceGroupActivity
        extends
            EldanoActivity
        implements
            ServiceGroupFragment.GroupFragmentListener {

    /* Public constants */
    public static final String INTENT_STATE = "viewState";
    public static final String INTENT_GROUP = "group";
    public static final String INTENT_ID = "idService";

    // If the data should be used to enter a new service, keys used to retrieve info from the Bundle
    public static final String INTENT_NEW = "isNewService";

    /* Private constants*/
    private static final String TAG = "ServiceGroupActivity";

    /* Fragments */
    private ServiceGroupFragment contentFragment;

    /* Service related */
    private ServiceGroup currentGroup;

    /* ActionBar & menu items */
    private MenuItem menuItemDelete;
    private String activityTitle;

    /* Dialogs */
    private FeedbackDialog dialogFeedback;

    /* Backend providers */
    private Session session;
    private ServiceProvider serviceProvider;
    private EldanoApp eldanoApp;

    /* Misc */
    private boolean isNew;
    private boolean isExecutionReady;

    /* Constants */
    public static final int REQUEST_CAMERA_ACTIVITY = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set. Calling this after
        // setContentView makes the platform throw.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_group_activity);

        // initializeData must run first, because it sets activityTitle, which initializeUi applies
        // to the action bar.
        initializeData(savedInstanceState);
        initializeUi(savedInstanceState);
    }

    private void initializeData(Bundle savedInstanceState) {

        /* If needed, get the application reference */
        eldanoApp = (EldanoApp) getApplication();

        // Get the session object & service provider for further needs
        session = eldanoApp.getSession();
        serviceProvider = eldanoApp.getDataProvider().getService();

        /* Create the fragments in use by the activity */
        contentFragment = (ServiceGroupFragment) getSupportFragmentManager().findFragmentByTag("frameContent");
        // When the activity is recreated, the fragment manager has already restored the fragment
        // under this tag. Reusing it avoids stacking a second instance.
        if (contentFragment == null) {
            contentFragment = new ServiceGroupFragment();
        }

        contentFragment.setHasOptionsMenu(true);
        // The listener is set on every create, on both fresh and restored fragments, so callbacks
        // reach the current activity instance.
        contentFragment.setFragmentListener(this);

        /* Initialize starter objects to indicate they have not received any meaningful info yet */
        isNew = false;
        isExecutionReady = false;

        // Decide what to show by looking at the data provided when the activity was created.
        Bundle extras = getIntent().getExtras();
        // Without extras, isExecutionReady stays false, the fragment gets no arguments and
        // currentGroup stays null. The fragment is still shown.
        if (extras == null) {
            // This event should not happen, unless we change the method we use to fire intents
            activityTitle = getString(R.string.service_group_title_new);
            Log.w(TAG, "initializeData: Intent data should be provided to the activity...");

        } else {
            isNew = extras.getBoolean(INTENT_NEW);
            isExecutionReady = true;

            if (isNew == false) {
                // We are editing or looking at a service group

                currentGroup = extras.getParcelable(INTENT_GROUP);
                // A non-new request that carries no group is handled like a creation. The view
                // opens in DetailsRw, but isNew stays false, so closing uses the slide animation.
                if (currentGroup == null) {
                    // Let the fragment know we are creating a new service
                    currentGroup    = new ServiceGroup();

                    activityTitle   = getString(R.string.service_group_title_new);

                    // The view state is written into the same bundle that becomes the fragment's
                    // arguments. This key is how the fragment learns its starting state.
                    extras.putSerializable(INTENT_STATE, ServiceGroupFragment.ViewState.DetailsRw);

                } else {
                    activityTitle   = getString(R.string.service_group_title_edit);
                    extras.putSerializable(INTENT_STATE, ServiceGroupFragment.ViewState.Summary);
                }

            } else {
                // We are entering a new service

                extras.putSerializable(INTENT_STATE, ServiceGroupFragment.ViewState.DetailsRw);

                activityTitle = getString(R.string.service_group_title_new);
                currentGroup    = extras.getParcelable(INTENT_GROUP);
                if (currentGroup == null) {
                    // Let the fragment know we are creating a new service
                    currentGroup    = new ServiceGroup();
                }
            }

            // An already added (restored) fragment keeps the arguments it had. Only a fresh
            // instance receives this bundle.
            if (contentFragment.isAdded() == false) {
                // Assign initial data to the fragment
                contentFragment.setArguments(extras);
            }
        }

        // The fragment is attached only once, so a restored fragment is not replaced again.
        if (contentFragment.isAdded() == false) {
            replaceContentView(contentFragment);
        }
    }

    private void initializeUi(Bundle savedInstanceState) {

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        // Enable the home button as up navigation
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(activityTitle);

        /* Do any UI configuration here */
        dialogFeedback = new FeedbackDialog();
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        boolean eventConsumed = true;
        switch (item.getItemId()) {
            case R.id.subitem_options_feedback:
                showFeedback();
                break;
            
            case R.id.item_help:
                showHelp();
                break;

            case R.id.item_delete:
                deleteGroup();
                break;

            default:
                eventConsumed = false;
                break;
        }
        // Returning false leaves the item to other handlers, such as the fragment that registered
        // menu items at line 94.
        return eventConsumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.service_group, menu);

        menuItemDelete = menu.findItem(R.id.item_delete);

        // Clean up things depending on the level of the user (admin /user)
        Profile profile = session.getProfile();
        // This only hides the item for non-admins. deleteGroup repeats the admin check.
        if (profile.isAdmin()) {
            menuItemDelete.setVisible(true);

        } else {
            menuItemDelete.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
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
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        /* Destroy objects we have spawned here */
        eldanoApp        = null;
        session         = null;
        serviceProvider = null;
        currentGroup    = null;

        /* Dispose widget objects */
        menuItemDelete  = null;

        /* Dispose fragments */
        contentFragment = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // In both details states, back goes to the fragment's home handling instead of closing the
        // activity.
        switch (contentFragment.getViewState()) {

            case DetailsRo:
            case DetailsRw:
                contentFragment.processMenuEventHome();
                break;

            default:
                super.onBackPressed();
                overridePendingTransitionForService();
                break;
        }
    }
    @Override
    public MenuState getMenuState() {
        return MenuState.Services;
    }

    @Override
    public boolean isExecutionReady() {
        return isExecutionReady;
    }

    private void deleteGroup() {
        // The fragment's group is the one shown, as it was last saved.
        currentGroup = contentFragment.getGroup();
        // This guards against the item being invoked even though it is hidden for non-admins.
        if (session.getProfile().isAdmin() == false) {
            Log.w(TAG, "deleteGroup: Can't delete the service group as the currently logged user is not an administrator.");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.service_group_confirmation_delete_title);

        String message = String.format(
                getString(R.string.service_group_confirmation_delete_message_one), currentGroup.name
                );
        builder.setMessage(message);

        DeleteConfirmationClickListener listener = new DeleteConfirmationClickListener();

        builder.setPositiveButton(R.string.common_button_yes, listener);
        builder.setNegativeButton(R.string.common_button_no,  listener);

        Dialog dialog = builder.create();
        dialog.show();

        // Perform the delete if the user decides so
    }

    /**
     * Dismissing the dialog without pressing a button reaches neither case, so no toast is shown.
     */
    class DeleteConfirmationClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:

                    // The activity finishes right after this call and does not wait on its
                    // outcome.
                    serviceProvider.deleteGroup(currentGroup);

                    // Go back to the list automatically
                    ServiceGroupActivity.this.finish();
                    ServiceGroupActivity.this.overridePendingTransitionForService();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    Log.e(TAG, "The user decided to NOT go thru with the delete action.");

                    String message = String.format(
                            getString(R.string.service_group_toast_delete_cancelled_one), currentGroup.name
                            );
                    eldanoApp.toastWarning(message, Toast.LENGTH_LONG );
                    break;
            }
        }
    }

    /* FEEDBACK DIALOG HANDLING */
    private void showFeedback() {

        // The single dialog instance gets a new listener on each show, bound to the current
        // fragment state.
        dialogFeedback.setDialogListener(new FeedbackDialog.DialogListener() {

            @Override
            public void onFeedbackGathered(Feedback feedback) {

                /* Complete the feedback object */
                feedback.uiPath   = TAG + "/" + contentFragment.toString();
                feedback.viewState = contentFragment.getViewState().name();

                /* Send the feedback using the provider */
                FeedbackProvider dataProvider = eldanoApp.getDataProvider().getFeedback();
                dataProvider.sendFeedback(feedback);
            }
        });
        dialogFeedback.show(getSupportFragmentManager(), "feedback");
    }

    /* CONTEXTUAL HELP HANDLING */
    private void showHelp() {
        HelpActivity.startContextualHelpActivity(this, HelpProvider.ContextualHelp.ServiceGroup);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;

        // This code detect the Back key pressed at the Android OS level.
        if ( (event.getKeyCode() == KeyEvent.KEYCODE_BACK ) && (event.getAction() == KeyEvent.ACTION_UP) )
        {
            // Allows to called before* manage the Back nav from the fragments
            switch (contentFragment.getViewState()) {

                // In Summary, the default dispatch runs and reaches onBackPressed, which closes
                // with the transition.
                case Summary:
                    handled = super.dispatchKeyEvent(event);
                    break;

                // In any other state, handled stays true, so the event is consumed here and
                // onBackPressed is never reached.
                default:
                    // Allows to manage the Back nav before* calling the Activity.
                    contentFragment.onBackPressed();
                    break;
            }

        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return (handled);
    }

    @Override
    public void onServiceGroupFragmentRequestFinish() {
        finish();
        overridePendingTransitionForService();
    }

    /**
     * isNew comes only from the intent flag, so a group created via a missing parcel still slides
     * out.
     */
    public void overridePendingTransitionForService() {
        // The custom animation is different for new entities compared to existing ones.
        if (isNew) {
            overridePendingTransition(R.anim.model_close_in, R.anim.model_close_out);
        } else {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }
}
