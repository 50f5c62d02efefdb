package com.eldano.merchant.account;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.ui.SpinnerStringAdapter;
import com.eldano.utils.FormatUtils;

/**
 * View of the staff account flow that captures the credentials (email, password, account mode and
 * license agreement) of the staff account.
 */
public class ViewCredentialsPro extends AccountView {

    /**
     * Tag for info/debugging output
     */
    private static final String TAG = "ViewCredentialsPro";

    /**
     * Handles the action of pressing any of the footer buttons
     */
    private FooterEventHandler footerHandler;

    /**
     * Handles the event of selecting the agreement text field
     */
    private ViewAgreementHandler agreementHandler;

    /**
     * Handles the click event from the different view controls.
     */
    private ErrorHandler errorHandler;

    /**
     * Handles the selection of an item from the staff register account mode spinner
     */
    private StaffRegisterAccountModeSelectedHandler staffRegisterAccountModeHandler;

    /**
     * Internal - keeps a reference to the flow event handler
     */
    private AccountEvents.FlowListener handlerFlow;

    /**
     * Internal - keeps a reference to the pro event handler
     */
    private AccountEvents.ProListener handlerPro;


    /**
     * Internal - keeps a reference to the activity we are running in
     */
    private Context activityContext = null;

    /**
     * Represents the credentials specified into this view
     */
    private AccountModel.Credentials credentialsData;

    /**
     * Represents the label which is displayed into the header of the view.
     */
    private TextView lblMessage;

    /** the label for the header of the view */
    private TextView lblMessageIn;

    /** the label for the header of the view */
    private TextView lblMessageInfo;

    /** the label for the header of the view */
    private TextView lblMessageDetails;

    /**
     * The spinner for selecting which kind of staff account the staff member wants to create
     */
    private Spinner spinnerStaffRegisterAccountMode;

    /**
     * The adapter for the spinner which lists the items to select from
     */
    private SpinnerStringAdapter staffRegisterAccountModeAdapter;

    /**
     * Internally represents the last selected mode for the spinner
     */
    private int currentMode;

    /** Represents the Text field in which the user enter the email for the account */
    private EditText txtEmail;

    /** Represents the Text field in which the user enter the password for the account */
    private EditText txtPassword;

    /** Represents the Text field in which the user confirms the password for the account */
    private EditText txtPasswordConfirm;

    /** Checkbox for the license */
    private CheckBox checkboxAgree;

    /** The label that displays the message associated with the checkbox */
    private TextView lblLicense;

    /** The button for Previous step in the flow */
    private ImageButton btnBack;

    /** The button for Next step in the flow */
    private ImageButton btnNext;

    /**
     * Creates a new view for this component
     * @param context
     *      The interaction context for the view
     */
    public ViewCredentialsPro(Context context) {
        super( context );
        createLayout( context );
    }

    /**
     * Used by the LayoutInflater to instance components
     * @param context
     *      The context for intereaction
     * @param attrs
     *      Some attributes set through the UI builder
     */
    public ViewCredentialsPro(Context context, AttributeSet attrs) {
        super( context, attrs );
        createLayout( context );
    }

    /**
     * Used by the LayoutInflater to instance components
     * @param context
     *      The context for intereaction
     * @param attrs
     *      Some attributes set through the UI builder
     * @param defStyle
     *      The default Style for this view
     */
    public ViewCredentialsPro(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
        createLayout( context );
    }

    /**
     * Creates the general layout for the control
     */
    private void createLayout(Context context) {

        activityContext = context;
        credentialsData = new AccountModel.Credentials();
        // Starts at 0 to match the spinner's initial selection in init, so a new staff account
        // that needs the confirmation field is the default.
        currentMode = 0;
        // The handlers are created here so that init can attach them. init must run once the child
        // views exist, and before anything that uses the cached fields.
        agreementHandler = new ViewAgreementHandler();
        errorHandler = new ErrorHandler();
        footerHandler = new FooterEventHandler();
        staffRegisterAccountModeHandler = new StaffRegisterAccountModeSelectedHandler();
    }

    /**
     * Initializes the view for the current activity
     */
    public boolean init(FragmentActivity activity) {

        // Clicks on the view's own background also clear any error tips shown on the fields.
        super.setOnClickListener( errorHandler );

        // Look for all child views and cache them while specifying the listeners
        this.lblMessage = (TextView) findViewById(R.id.label_starting_title_sign);
        // These four labels make up the header; onAttachedToFlipper sets their text each time the
        // view is shown again, so the layout text is replaced.
        this.lblMessageIn = (TextView) findViewById(R.id.label_starting_title_in);
        this.lblMessageInfo = (TextView) findViewById(R.id.label_starting_title_information);
        this.lblMessageDetails = (TextView) findViewById(R.id.label_starting_title_details);

        //Initialize the spinner for the register mode and bind it to this activity
        spinnerStaffRegisterAccountMode = (Spinner)findViewById(R.id.spinner_credentials_pro_register_account_mode);
        // The spinner positions are the account modes: currentMode is taken straight from the
        // selected position, so the order of R.array.staff_register_account_mode decides which
        // entry is mode 0 and which is mode 1.
        staffRegisterAccountModeAdapter = new SpinnerStringAdapter( activityContext,R.array.staff_register_account_mode,
                R.layout.control_spinner_item_light,R.layout.control_spinner_item_list_dark);

        // attach the adapter to the spinner
        spinnerStaffRegisterAccountMode.setAdapter(staffRegisterAccountModeAdapter);
        // The listener is attached before setSelection(0), so the selection of the first mode
        // reaches the handler and it sets up the confirmation field and the password IME action.
        // This matches currentMode starting at 0.
        spinnerStaffRegisterAccountMode.setOnItemSelectedListener(staffRegisterAccountModeHandler);
        spinnerStaffRegisterAccountMode.setSelection(0);

        this.txtEmail = (EditText)findViewById( R.id.text_email );
        this.txtEmail.setOnClickListener( this.errorHandler );

        this.txtPassword = (EditText)findViewById( R.id.text_password );
        this.txtPassword.setOnClickListener( this.errorHandler );

        this.txtPasswordConfirm = (EditText)findViewById( R.id.text_password_confirmation );
        this.txtPasswordConfirm.setOnClickListener( this.errorHandler );

        this.checkboxAgree = (CheckBox) findViewById(R.id.checkbox_agree_license);
        this.checkboxAgree.setOnClickListener(this.errorHandler);

        this.lblLicense = (TextView) findViewById( R.id.label_agree_license );
        this.lblLicense.setOnClickListener( this.agreementHandler );

        this.btnBack = (ImageButton)findViewById( R.id.account_credentials_footer_button_back );
        this.btnBack.setOnClickListener( this.footerHandler );

        this.btnNext = (ImageButton)findViewById( R.id.account_credentials_footer_button_next );
        this.btnNext.setOnClickListener( this.footerHandler );

        return true;
    }

    /**
     * Invoked automatically when this control is re-attached to the Flipper as a new child
     */
    @Override
    public void onAttachedToFlipper() {
        super.onAttachedToFlipper();

        this.lblMessage.setText( R.string.account_credentials_title_sign );
        this.lblMessageIn.setText( R.string.account_credentials_title_in );
        this.lblMessageInfo.setText( R.string.account_credentials_title_information );
        this.lblMessageDetails.setText( R.string.account_credentials_title_details );

        this.txtEmail.setHint(R.string.account_credentials_hint_email);
        this.txtEmail.setError(null);

        this.txtPassword.setHint( R.string.account_credentials_hint_password );
        this.txtPassword.setError( null );
        this.txtPasswordConfirm.setHint( R.string.account_credentials_hint_password_conf );
        this.txtPasswordConfirm.setError( null );

        this.lblLicense.setText(R.string.account_credentials_agree_license);
    }

    /**
     * Flags whether the data entered in the cred screen is valid or not.
     * Specifies an error in the correct field if it's not the case
     * @returns
     *      true if everything went ok, false otherwise.
     */
    @Override
    public boolean isValid() {

        boolean bRet = false;
        // check that all the correct data has been specified

        String cred = this.txtEmail.getText().toString().trim();
        // The checks run in order and stop at the first failure, so only one field shows an error
        // and takes focus at a time.
        if( cred.isEmpty() ) {
            Log.d( TAG, "The email is empty.." );
            this.txtEmail.setError(activityContext.getString(R.string.account_error_credentials_email_empty));
            this.txtEmail.requestFocus();
        }
        else if( !FormatUtils.isValidEmail( cred ) ) {
            Log.d(TAG, "txtEmail is not a valid email...");
            this.txtEmail.setError(activityContext.getString(R.string.account_error_credentials_email_invalid));
            this.txtEmail.requestFocus();
        }
        else {

            // validate password now
            String password = this.txtPassword.getText().toString().trim();
            // The password is trimmed before it is checked and saved. For example, "  abcde "
            // counts as 5 characters, so it is too short; "  abcdef " passes and is stored as
            // "abcdef".
            if( password.isEmpty() ) {
                Log.d( TAG, "The password is empty.." );
                this.txtPassword.setError(activityContext.getString(R.string.account_error_credentials_password_empty));
                this.txtPassword.requestFocus();
            }
            else if( password.length() < 6 ) {
            Log.d( TAG, "The passwords is too short..." );
            this.txtPassword.setError( activityContext.getString(R.string.account_error_credentials_password_tooshort) );
            this.txtPassword.requestFocus();
            }
            else {
                // Check if we need to display the validation for password if we want to create a new staff account
                if( this.currentMode == 0 ) {
                    // it's a new staff creation, check the confirmation
                    String v = this.txtPasswordConfirm.getText().toString().trim();
                    // The confirmation is checked only in mode 0. An empty confirmation reuses the
                    // empty-password message.
                    if( v.isEmpty() ) {
                        Log.d( TAG, "The password confirmation is empty.." );
                        this.txtPasswordConfirm.setError(activityContext.getString(R.string.account_error_credentials_password_empty));
                        this.txtPasswordConfirm.requestFocus();
                        // The early returns skip the agreement check, so the checkbox error is not
                        // shown while the confirmation fails.
                        return bRet;
                    }
                    else if( !password.equals( v ) ) {
                        Log.d( TAG, "The passwords don't match..." );
                        // A mismatch is shown on the first password field, not on the confirmation
                        // field.
                        this.txtPassword.setError( activityContext.getString(R.string.account_error_credentials_password_nomatch) );
                        this.txtPassword.requestFocus();
                        return bRet;
                    }
                }

                // if still here password should be valid
                // finally check if the agreement is checked
                if( !this.checkboxAgree.isChecked() ) {
                    Log.d( TAG, "The check box must be checked..." );
                    // Unlike the text fields, the checkbox does not request focus here.
                    this.checkboxAgree.setError( activityContext.getString(R.string.account_error_credentials_agreement) );
                }
                else {
                    // save the data to the model
                    credentialsData.email = cred;
                    credentialsData.password = password;
                    // This overwrites whatever account_mode clearContent left, so the saved mode
                    // always follows the spinner at the time of validation.
                    credentialsData.account_mode = currentMode;
                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * Will clear the content of the control so that it's ready for the next step in the account creation
     */
    public void clearContent() {

        this.txtEmail.setText( "" );
        this.txtEmail.requestFocus();
        this.txtEmail.setError( null );
        this.txtPassword.setText( "" );
        this.txtPassword.setError( null );
        this.txtPasswordConfirm.setText( "" );
        this.txtPasswordConfirm.setError( null );
        // Only the model's mode is reset here. The spinner and currentMode keep their value, and
        // the checkbox is left as it is.
        this.credentialsData.account_mode = 1;
        this.credentialsData.email = "";
        this.credentialsData.password = "";
    }

    /**
     * Returns the credentials data so that any other view can access it
     */
    public AccountModel.Credentials getCredentials() {
        // Returns the held instance, so whoever receives it sees later changes made by isValid or
        // clearContent.
        return this.credentialsData;
    }

    /**
     * Sets the flow event listener which will be called when the flow is changing. Passing listener class
     */
    public void setOnFlowEventListener( AccountEvents.FlowListener listener ) {
        this.handlerFlow = listener;
    }

    /**
     * Sets the Pro event listener which will be called when the flow is changing. Passing listener class
     */
    public void setOnProEventListener( AccountEvents.ProListener listener ) {
        this.handlerPro = listener;
    }

    /**
     * Clears all the possible errors displayed in the current view. Is used as a shorthand of clearing all the
     * error tips when the previous/next button are pushed as well as when event any of the view's controls are selected
     */
    private void clearErrors() {

        this.txtEmail.setError( null );
        this.txtPassword.setError( null );
        this.txtPasswordConfirm.setError( null );
        this.checkboxAgree.setError( null );
    }

    /**
     * Clean up and frees resources
     */
    public void destroy() {

        activityContext = null;
        this.credentialsData = null;

        this.lblMessage = null;
        this.lblMessageIn = null;
        this.lblMessageInfo = null;
        this.lblMessageDetails = null;
        this.spinnerStaffRegisterAccountMode = null;
        // The adapter is destroyed through its own method before the reference is dropped. This
        // assumes init has run; otherwise the adapter is null.
        this.staffRegisterAccountModeAdapter.destroy();
        this.staffRegisterAccountModeAdapter = null;
        this.txtEmail = null;
        this.txtPassword = null;
        this.txtPasswordConfirm = null;
        this.checkboxAgree=null;
        this.lblLicense=null;
        this.btnBack=null;
        this.btnNext=null;

        this.agreementHandler = null;
        this.errorHandler = null;
        this.footerHandler = null;
        this.staffRegisterAccountModeHandler = null;
        this.handlerFlow = null;
        this.handlerPro = null;
   }

    /**
     * implements the listener for all the controls which will broadcast a clear error event
     * on click
     */
    class ErrorHandler implements View.OnClickListener {

        /**
         * Upon user click events, it will send the error handler a clear event
         */
        @Override
        public void onClick(View v) {

            // Any click on a field, on the checkbox or on the view clears all error tips,
            // including ones on other fields.
            clearErrors();
        }
    }

    /**
     * Handles click events from the different logical screens into the view
     */
    class FooterEventHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if( v == btnBack ){
                // dispatch back event to the host flow listener
                clearErrors();
                // Back does not validate. It only clears the tips, and the step change is dropped
                // when no flow listener is set.
                if( handlerFlow != null )
                    handlerFlow.onPrevious();
            }
            else if( v == btnNext){

                // isValid has already set the error and focus on the failing field, so nothing
                // else is done on failure.
                if( !isValid() ) {
                    Log.d( TAG, "FooterEventHandler:onClick - Invalid data into form..." );
                }
                else {
                    // clear error
                    clearErrors();
                    // succesfull, everything went ok in this view, send next to the listener
                    if( handlerPro != null )
                        handlerPro.onCredentials( getCredentials() );

                }
            }
        }
    }

    /**
     * Provides a listener that will listen to the different changes into the spinner that reflects
     * the account mode for the activity
     */
    private class StaffRegisterAccountModeSelectedHandler implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            // Keep the current value
            currentMode = parent.getSelectedItemPosition();

            // Mode 1 doesn't ask for the password confirmation, so the second field is hidden;
            // the IME options for the edit controls are also updated accordingly
            if( currentMode == 1 ) {
                // INVISIBLE keeps the field's space in the layout, so the rows below do not move
                // when the mode changes.
                txtPasswordConfirm.setVisibility( INVISIBLE );
                // With the confirmation hidden, the password is the last field, so the keyboard
                // shows Done instead of Next.
                txtPassword.setImeOptions( EditorInfo.IME_ACTION_DONE );
            }
            else {
                txtPasswordConfirm.setVisibility( VISIBLE );
                txtPassword.setImeOptions( EditorInfo.IME_ACTION_NEXT );
            }

        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Handler class for selecting to view the edition agreements
     */
    class ViewAgreementHandler implements View.OnClickListener {

        public void onClick( View v ) {

            // Before anything, hide the soft input
            InputMethodManager imm = (InputMethodManager) activityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden for each text field before the agreement is requested. This
            // uses activityContext, which destroy sets to null.
            imm.hideSoftInputFromWindow( txtEmail.getWindowToken(), 0 );
            imm.hideSoftInputFromWindow( txtPassword.getWindowToken(), 0 );
            imm.hideSoftInputFromWindow(txtPasswordConfirm.getWindowToken(), 0);

            // Dispatch the event to the flow listener so that it can display the agreement
            if( handlerFlow != null )
                handlerFlow.onViewAgreement();

        }
    }
}
