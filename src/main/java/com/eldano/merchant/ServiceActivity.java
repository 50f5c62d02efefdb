package com.eldano.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.dal.ServiceProvider;
import com.eldano.merchant.help.TipsDialog;
import com.eldano.model.Feedback;
import com.eldano.model.Profile;
import com.eldano.model.Service;

/* Activity responsible for viewing the details of the provided service.
 */
public class ServiceActivity extends EldanoActivity implements ServiceFragment.ServiceFragmentListener {
    /* Constants */
    private static final String   TAG          = "ServiceActivity" ;
    /**
     * Extras keys shared with callers that start this activity; a renamed key is simply read as
     * missing.
     */
    public  static final String   INTENT_ID      = "idService" ;

    public  static final String   INTENT_NEW     = "isNewService" ;
    public  static final String   INTENT_SERVICE = "service" ;
    public  static final String   INTENT_STATE   = "viewState" ;
    
    /**
     * Request codes must stay distinct so results can be told apart in onActivityResult.
     */
    public static final int       REQUEST_CAMERA_ACTIVITY = 100 ;
    public static final int       REQUEST_SETTINGS = 200 ;
    
    /* Fields */
    private TipsDialog            dialogTips ;
    private FeedbackDialog        dialogFeedback ;

    private boolean               isExecutionReady ;

    /* Fields */
    private Session               session     ;
    private ServiceProvider       serviceProvider ;
    private EldanoApp              eldanoApp    ;
    private Service               currentService ;
    
    /* Widgets */
    private String                 activityTitle ;
    private MenuItem               menuItemDelete ;
    
    private ServiceFragment        contentFragment ;
    
    
    /* Methods */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Request the window feature before calling super.onCreate.
        this.requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS); // display the progress icon in the title bar

        super.onCreate(savedInstanceState);

        // Instantiate the user interface
        setContentView(R.layout.service_activity) ;
        
        // Must run before initializeUi, which reads the title chosen here.
        this.initializeData(savedInstanceState) ;
      
        this.initializeUi(savedInstanceState) ;
    }

    /**
     * Initializes the data : retrieves them from the application and the intent. 
     *
     * @param savedInstanceState the bundle containing the data.
     */
    private void initializeData(Bundle savedInstanceState) {
        // Retrieve the global objects
        this.eldanoApp = (EldanoApp) getApplication() ;
        this.session = this.eldanoApp.getSession() ;        
        this.serviceProvider = this.eldanoApp.getDataProvider().getService() ;
            
        // Retrieve and set the Content Fragment
        this.contentFragment = (ServiceFragment) this.getSupportFragmentManager().findFragmentByTag("frameContent") ;
        // A fragment restored under this tag after recreation is reused, so its state is kept.
        if (this.contentFragment == null) this.contentFragment = new ServiceFragment() ;
        this.contentFragment.setHasOptionsMenu(true) ;
        this.contentFragment.setFragmentListener(this) ;
        
        // Configure the bundle for the content fragment
        this.isExecutionReady = false ;
        
        Bundle extras = getIntent().getExtras() ;
        // Without extras the fragment gets no arguments, and isExecutionReady stays false.
        if (extras == null) {
            this.activityTitle = getString(R.string.service_title_new) ;
            Log.w(ServiceActivity.TAG, "initializeData: Intent data should be provided to the activity...") ;
        }
        else {
            // A missing flag reads as false, so the edit path is taken. There, currentService is
            // null if no service was put in the extras.
            boolean isNew = extras.getBoolean(ServiceActivity.INTENT_NEW) ;
            this.isExecutionReady = true ;
            
            // Case where we edit an existing service, service provided through the intent.
            if (!isNew) {
                // Retrieve the displayed service from the intent.
                this.currentService = extras.getParcelable(ServiceActivity.INTENT_SERVICE) ;
                
                // Define and display the title of the activity.
                this.activityTitle = getString(R.string.service_title_edit) ;
                
                // Read only mode.
                extras.putSerializable(ServiceActivity.INTENT_STATE, ServiceFragment.ViewState.Summary) ;
            }
            else { // Case where we add a new service, a preset service may be provided through the intent.
                this.activityTitle =  getString(R.string.service_title_new)  ;
                
                this.currentService = extras.getParcelable(ServiceActivity.INTENT_SERVICE) ;
                if (this.currentService == null) this.currentService = new Service() ;
                
                // Edition mode always activated when creating new service.
                extras.putSerializable(ServiceActivity.INTENT_STATE, ServiceFragment.ViewState.DetailsRw) ;
            }    
            
            // Show the fragment if it has not been retrieved from the backStack.
            if (!this.contentFragment.isAdded()) {
                this.contentFragment.setArguments(extras) ;
            }
        }
        
        if (!this.contentFragment.isAdded()) {
            // Runs even without extras, so a fresh fragment is always shown.
            this.replaceContentView(this.contentFragment) ;
        }
    }
    
    /**
     * Initializes the UI. 
     *
     * @param savedInstanceState the bundle containing the data.
     */
    private void initializeUi(Bundle savedInstanceState) {
        // Prepare the action bar.
        ActionBar actionBar = getSupportActionBar() ;
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true) ;
        actionBar.setTitle(this.activityTitle) ;
        
        // Initiate the feedback dialog.
        dialogFeedback = new FeedbackDialog() ;

        // Initializes the tips dialog.
        this.dialogTips = new TipsDialog() ;
        this.dialogTips.setMode(TipsDialog.Mode.ServiceNew) ;
        this.dialogTips.setHtmlMain(getString(R.string.tips_dialog_path_service_new)) ;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = true ;

        switch (item.getItemId()) {
            case R.id.item_delete :
                this.deleteService() ;
                break ;
                
            case R.id.subitem_options_feedback :
                this.showFeedback() ;
                break;

            case R.id.item_help:
                showHelp() ;
                break ;
                
            default :
                eventConsumed = false ; // Not handled.
                break ;
        }

        return eventConsumed ;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getSupportMenuInflater().inflate(R.menu.service, menu) ;

        this.menuItemDelete = menu.findItem(R.id.item_delete) ;
        Profile profile = this.session.getProfile() ;
        
        // The menu is built once from the profile at creation; deleteService checks the admin flag
        // again.
        if (profile.isAdmin()) {
            this.menuItemDelete.setVisible(true) ;
        }
        else {
            this.menuItemDelete.setVisible(false) ;
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart() ;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Displays the new service tips if they have not been displayed yet.
        if (this.contentFragment.isNewService()) {
            // A dialog under the "tips" tag may already be restored after recreation; showing
            // another would duplicate it.
            Fragment dialog = this.getSupportFragmentManager().findFragmentByTag("tips") ;

            // Prevent multiple dialog in case of multiple activity.
            if (dialog == null) {
                Profile p = this.eldanoApp.getSession().getProfile() ;
                UserPersistence user = this.eldanoApp.getUserPersistence(p.userId) ;
                
                // The tips are skipped once the user has seen them, or while this dialog instance
                // is already added.
                if ((!user.getTipDisplayedServiceNew()) && (!this.dialogTips.isAdded())) { 
                    this.dialogTips.show(getSupportFragmentManager(), "tips");
                }
            }
        }
    }

    /*
     * To be called when the activity is no longer visible because another activity was resumed and is covering this one.
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause() ;
    }

    /*
     * To be called when the activity is no longer visible to the user, because another activity was resumed and is hiding the this activity.
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {        
        super.onStop() ;
    }

    /* 
     * To be called to perform final cleanup before the activity is destroyed.
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Fields are cleared only after the base class has finished its teardown.
        super.onDestroy() ;
        
        // Unreference the local objects to avoid memory leaks.
        this.eldanoApp           = null ;
        this.session            = null ;
        this.serviceProvider    = null ;
        this.currentService     = null ;
        this.menuItemDelete     = null ;
        this.contentFragment    = null ;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and results without data, are logged and not passed on to
        // super.onActivityResult.
        if (resultCode != Activity.RESULT_OK) {
            Log.e(ServiceActivity.TAG, "onActivityResult: The intent [" + requestCode + "] didn't succeed.") ;
            return ;
        }
        else if (data == null) {
            Log.e(ServiceActivity.TAG, "onActivityResult: The intent [" + requestCode + "] should have data.") ;
            return ;
        }
        else { // Result is OK and data not null.
            super.onActivityResult(requestCode, resultCode, data) ;
        }
    }

    /*
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // In the detail and staff states the fragment handles back itself and the activity stays
        // open.
        switch(this.contentFragment.getViewState()) {
            case DetailsRo  :
            case DetailsRw  :
            case Staff      :{
                this.contentFragment.processMenuEventHome() ;
                break ;
            } // End case
            
            default: {
                super.onBackPressed() ;
                // Must come right after the base class finishes the activity, for the close
                // animation to apply.
                this.overridePendingTransitionForService() ;
                break ;
            }        
        }
    }

    @Override
    public MenuState getMenuState() {
        // Keeps the Services entry highlighted in the menu while this activity is shown.
        return MenuState.Services ;
    }

    @Override
    public boolean isExecutionReady() {
        return this.isExecutionReady ;
    }

    /**
     * Deletes the service.
     */
    private void deleteService() {
        // Ensure that the current profile is an administrator
        if (!this.session.getProfile().isAdmin()) {
            Log.w(ServiceActivity.TAG, "deleteService: Can't delete the service as the currently logged user is not an administrator.") ;
        }
        // Ensure that there is at least one service remaining
        else if (1 == this.serviceProvider.getServices().size()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.service_cannot_delete_message_single) ;
            builder.setPositiveButton(R.string.common_button_ok, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel() ;
                    }
            });
            Dialog dialog = builder.create();
            dialog.show() ;
        }
        else { // Ask user confirmation.
            // Launch the dialog box that asks to confirm or cancel the deletion.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.service_confirmation_delete_title) ;
            // Display a message showing the name of the service to be deleted.
            String message = String.format(getString(R.string.service_confirmation_delete_message_one), currentService.name) ;
            builder.setMessage(message) ;
            
            DeleteConfirmationClickListener listener = new DeleteConfirmationClickListener() ;
            builder.setPositiveButton(R.string.common_button_yes, listener) ;
            builder.setNegativeButton(R.string.common_button_no, listener) ;
            
            Dialog dialog = builder.create();
            dialog.show() ;
        }
    }
    
    /**
     * Delete confirmation listener class.
     */
    class DeleteConfirmationClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // The fragment performs the deletion, then the activity closes with the matching
                // transition.
                case Dialog.BUTTON_POSITIVE: // => Delete the service
                    contentFragment.deleteService() ;
                    finish() ;
                    overridePendingTransitionForService() ;
                    break ;
          
                case Dialog.BUTTON_NEGATIVE: {// => Cancel the delete action.
                    Log.e(ServiceActivity.TAG, "The user decided to NOT go thru with the delete action.") ;
                    // Also reads currentService.name, so the service must still be set when No is
                    // pressed.
                    eldanoApp.toastWarning(String.format(getString(R.string.service_toast_delete_cancelled_one), currentService.name), Toast.LENGTH_LONG) ;
                    break ;
                }
                
                default:
                    break ;
            }
        }
    }

    /**
     * Displays the feedback dialog.
     */
    private void showFeedback() {
        this.dialogFeedback.setDialogListener(new FeedbackDialog.DialogListener() {
            @Override
            public void onFeedbackGathered(Feedback feedback) {
                // Complete feedback with the information from the UI
                feedback.uiPath   = "ServiceActivity/" + contentFragment.toString() ;
                feedback.viewState = contentFragment.getViewState().name() ;
                
                // Send the feedback.
                EldanoApp app = (EldanoApp) getApplicationContext() ;
                FeedbackProvider dataProvider = app.getDataProvider().getFeedback() ;
                dataProvider.sendFeedback(feedback) ;
            }
        }) ;
        // The listener is replaced on every call, so only the latest one sends feedback.
        this.dialogFeedback.show(this.getSupportFragmentManager(), "feedback");
    }
    
    /**
     * Displays the services settings
     */
    private void showServiceSettings() {
        if (this.currentService == null) {
            Log.e(ServiceActivity.TAG, "showServiceSettings: The current service is null, can't show the settings") ;
        }
        else if (this.currentService.settings == null) {
            Log.e(ServiceActivity.TAG, "showServiceSettings: The service settings are null, can't show them.") ;
        }
        else { // We can display the service settings.
            Intent intent = new Intent(this.getApplicationContext(), SettingsActivity.class) ;
            intent.putExtra(SettingsActivity.INTENT_MODE, SettingsActivity.MODE_SERVICE) ;
            intent.putExtra("intentService", this.currentService.settings) ;
            intent.putExtra("isAdmin", this.eldanoApp.getSession().profile.isAdmin()) ;
            startActivityForResult(intent, REQUEST_SETTINGS);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
    }
        
    /**
     * Starts the helper activity.
     */
    private void showHelp() {
        HelpActivity.startContextualHelpActivity(this, HelpProvider.ContextualHelp.Service) ;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = true ;

        // React uniquely when the user releases the back key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // The back release reaches the base class only in Summary. In other states it goes to
            // the fragment and is reported as consumed.
            if (this.contentFragment.getViewState() == ServiceFragment.ViewState.Summary) { // Active case
                consumed = super.dispatchKeyEvent(event) ;
            }
            else {
                this.contentFragment.onBackPressed() ;
            }
        } 
        else {
            consumed = super.dispatchKeyEvent(event) ;
        }
        return consumed ;
    }

    /**
     * Call back invoked when the displayed fragment has finished its operations.
     */
    @Override
    public void onServiceFragmentRequestFinish() {
        // The transition has to be set right after finish() for Android to use it.
        this.finish() ;
        this.overridePendingTransitionForService() ;
    }
    
    /**
     * Executes the overridePendingTransition.
     */
    public void overridePendingTransitionForService() {
        // The close transition is different for a new service than when simply navigating thru other activities.
        if (this.contentFragment.isNewService()) {
            overridePendingTransition(R.anim.model_close_in, R.anim.model_close_out);
        }
        else {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }        
    }
}
