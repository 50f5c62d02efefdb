/*
 * Collects an email, a password, an optional confirmation and license agreement for sign-up,
 * validates them, and hands them to the business listener. init binds views and listeners and must
 * run before onAttachedToFlipper, which sets titles and hints and clears field errors. The spinner
 * position becomes the account mode: mode 1 hides the confirmation field, and other positions
 * require it to match. Next runs isValid, which either flags the first bad field or fills the
 * shared Credentials object. Back clears errors and returns to the previous step, and tapping the
 * license text opens the agreement.
 */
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
 * The form where users sign up (if they are new).
 */
public class ViewCredentials extends AccountView {
    private static final String TAG = "ViewCredentials";

    //Subviews generic
    private TextView lblMessage;
    private TextView lblMessageIn;
    private TextView lblMessageInfo;
    private TextView lblMessageDetails;
    private ImageButton btnBack;
    private ImageButton btnNext;


    private Spinner spinnerStaffRegisterAccountMode;
    private SpinnerStringAdapter staffRegisterAccountModeAdapter;

    //Subviews specific
    private EditText txtEmail;
    private EditText txtPassword;
    private EditText txtPasswordConfirm;
    private CheckBox checkboxAgree;
    private TextView lblLicense;

    //Local variables
    private AccountModel.Credentials credentialsData;
    /**
     * The constructor's context, used for error strings, the spinner adapter and the input method
     * service.
     */
    private Context activityContext = null;

    /**
     * Spinner position last selected: 0 requires a password confirmation and 1 hides that field.
     * It is copied into the credentials only when validation passes.
     */
    private int currentMode = 0;

    //Listeners
    private ViewAgreementHandler agreementHandler;
    private ErrorHandler errorHandler;
    private FooterEventHandler footerHandler;
    private StaffRegisterAccountModeSelectedHandler staffRegisterAccountModeHandler;
    private AccountEvents.FlowListener handlerFlow;
    private AccountEvents.BusinessListener handlerBusiness;



    /* Constructors... */

    public ViewCredentials(Context context) {
        super(context);
        createLayout(context);
    }

    public ViewCredentials(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLayout(context);
    }

    public ViewCredentials(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createLayout(context);
    }

    /* Helper methods... */

    private void createLayout(Context context) {
        activityContext = context;
        // One Credentials instance for the life of the view; isValid and clearContent overwrite
        // its fields, and getCredentials returns this same object.
        credentialsData = new AccountModel.Credentials();

        agreementHandler = new ViewAgreementHandler();
        errorHandler = new ErrorHandler();
        footerHandler = new FooterEventHandler();
        staffRegisterAccountModeHandler = new StaffRegisterAccountModeSelectedHandler();
    }


    public boolean init(FragmentActivity activity) {
        // Taps on the form background also clear field errors, not only taps on the fields.
        setOnClickListener(errorHandler);

        lblMessage = (TextView) findViewById(R.id.label_starting_title_sign);
        lblMessageIn = (TextView) findViewById(R.id.label_starting_title_in);
        lblMessageInfo = (TextView) findViewById(R.id.label_starting_title_information);
        lblMessageDetails = (TextView) findViewById(R.id.label_starting_title_details);

        spinnerStaffRegisterAccountMode = (Spinner) findViewById(R.id.spinner_credentials_register_account_mode);
        // The spinner entries come from the staff_register_account_mode array resource.
        staffRegisterAccountModeAdapter =
                new SpinnerStringAdapter(activityContext, R.array.staff_register_account_mode,
                R.layout.control_spinner_item_light, R.layout.control_spinner_item_list_dark);
        spinnerStaffRegisterAccountMode.setAdapter(staffRegisterAccountModeAdapter);
        spinnerStaffRegisterAccountMode.setOnItemSelectedListener(staffRegisterAccountModeHandler);
        // Starts at position 0, the mode that requires a confirmation.
        spinnerStaffRegisterAccountMode.setSelection(0);

        txtEmail = (EditText) findViewById(R.id.text_email);
        txtEmail.setOnClickListener(errorHandler);

        txtPassword = (EditText) findViewById(R.id.text_password);
        txtPassword.setOnClickListener(errorHandler);

        txtPasswordConfirm = (EditText) findViewById(R.id.text_password_confirmation);
        txtPasswordConfirm.setOnClickListener(errorHandler);

        checkboxAgree = (CheckBox) findViewById(R.id.checkbox_agree_license);
        checkboxAgree.setOnClickListener(errorHandler);

        lblLicense = (TextView) findViewById(R.id.label_agree_license);
        // Tapping the license label goes to ViewAgreementHandler, which asks the flow to show the
        // agreement.
        lblLicense.setOnClickListener(agreementHandler);

        btnBack = (ImageButton) findViewById(R.id.account_credentials_footer_button_back);
        btnBack.setOnClickListener(footerHandler);

        btnNext = (ImageButton) findViewById(R.id.account_credentials_footer_button_next);
        btnNext.setOnClickListener(footerHandler);

        return true;
    }



    @Override
    public void onAttachedToFlipper() {
        super.onAttachedToFlipper();

        lblMessage.setText(R.string.account_credentials_title_sign);
        lblMessageIn.setText(R.string.account_credentials_title_in);
        lblMessageInfo.setText(R.string.account_credentials_title_information);
        lblMessageDetails.setText(R.string.account_credentials_title_details);

        txtEmail.setHint(R.string.account_credentials_hint_email);
        txtEmail.setError(null);

        txtPassword.setHint(R.string.account_credentials_hint_password);
        txtPassword.setError(null);

        txtPasswordConfirm.setHint(R.string.account_credentials_hint_password_conf);
        txtPasswordConfirm.setError(null);

        lblLicense.setText(R.string.account_credentials_agree_license);
    }

    /**
     * Checks run in this order: email, password, confirmation, agreement. The first failure sets
     * an error on that control, focuses it if it is a text field, and returns false without
     * touching credentialsData. Only a full pass copies the trimmed email, the trimmed password
     * and currentMode into credentialsData.
     */
    @Override
    public boolean isValid() {
        // By default, data is not valid until proven otherwise.
        boolean isValid = false;

        // Perform basic email validation.
        final String txtEmail = (this.txtEmail.getText().toString().trim());
        // The local txtEmail shadows the field, so this.txtEmail is the EditText and txtEmail is
        // the trimmed text; input made only of spaces counts as empty.
        if (txtEmail.isEmpty()) {
            Log.d(TAG, "The email is empty..");
            this.txtEmail.setError(activityContext.getString(R.string.account_error_credentials_email_empty));
            this.txtEmail.requestFocus();
            return false;
        } else if (!FormatUtils.isValidEmail(txtEmail)) {
            Log.d(TAG, "txtEmail is not a valid email...");
            this.txtEmail.setError(activityContext.getString(R.string.account_error_credentials_email_invalid));
            this.txtEmail.requestFocus();
            return false;
        }

        // Perform basic password comparison.
        final String password = txtPassword.getText().toString().trim();
        // The password is trimmed before the checks, so leading and trailing spaces neither count
        // toward the length nor get stored.
        if (password.isEmpty()) {
            Log.d(TAG, "The password is empty..");
            txtPassword.setError(activityContext.getString(R.string.account_error_credentials_password_empty));
            txtPassword.requestFocus();
            return false;
        } else if (password.length() < 6){
            Log.d(TAG, "The passwords is too short...");
            txtPassword.setError(activityContext.getString(R.string.account_error_credentials_password_tooshort));
            txtPassword.requestFocus();
            return false;
        }else {
            // Only mode 0 checks the confirmation; in mode 1 the hidden field is ignored even if
            // it holds text.
            if (currentMode == 0) {
                final String password_conf = txtPasswordConfirm.getText().toString().trim();
                if (password_conf.isEmpty()) {
                    Log.d(TAG, "The password confirmation is empty..");
                    txtPasswordConfirm.setError(activityContext.getString(R.string.account_error_credentials_password_empty));
                    txtPasswordConfirm.requestFocus();
                    return false;
                } else if (!password.equals(password_conf)) {
                    Log.d(TAG, "The passwords don't match...");
                    // A mismatch is reported on the password field, not on the confirmation field.
                    txtPassword.setError(activityContext.getString(R.string.account_error_credentials_password_nomatch));
                    txtPassword.requestFocus();
                    return false;
                }
            }
        }

        // Does the user agree to the terms and conditions?
        if (!checkboxAgree.isChecked()) {
            Log.d(TAG, "The check box must be checked...");
            // The checkbox error is set without requesting focus.
            checkboxAgree.setError(activityContext.getString(R.string.account_error_credentials_agreement));
            return false;
        }

        credentialsData.email = txtEmail;
        credentialsData.password = password;
        credentialsData.account_mode = currentMode;

        // Form contains valid data.
        isValid = true;

        return isValid;
    }

    /**
     * Empties the three text fields and their errors, resets credentialsData, and puts focus on
     * the email field. The spinner, currentMode and the checkbox keep their current state.
     */
    public void clearContent() {
        txtEmail.setText("");
        txtEmail.requestFocus();
        txtEmail.setError(null);

        txtPassword.setText("");
        txtPassword.setError(null);

        txtPasswordConfirm.setText("");
        txtPasswordConfirm.setError(null);

        credentialsData.account_mode = 1;
        credentialsData.email = "";
        credentialsData.password = "";
    }

    /**
     * Returns the live object, so a later successful isValid or clearContent changes what the
     * caller holds.
     */
    public AccountModel.Credentials getCredentials() {
        return credentialsData;
    }

    public void setOnFlowEventListener(AccountEvents.FlowListener h) {
        handlerFlow = h;
    }

    public void setOnBusinessEventListener(AccountEvents.BusinessListener h) {
        handlerBusiness = h;
    }

    /**
     * Runs for every tap handled by ErrorHandler, on back, and on a next press that passes
     * validation.
     */
    private void clearErrors() {
        txtEmail.setError(null);
        txtPassword.setError(null);
        txtPasswordConfirm.setError(null);
        checkboxAgree.setError(null);
    }

    /**
     * Calls destroy on the spinner adapter, so init must have run first. After this, every other
     * method here would use null fields.
     */
    public void destroy(){
        activityContext = null;
        credentialsData = null;

        lblMessage = null;
        lblMessageIn = null;
        lblMessageInfo = null;
        lblMessageDetails = null;

        spinnerStaffRegisterAccountMode = null;
        staffRegisterAccountModeAdapter.destroy();
        staffRegisterAccountModeAdapter = null;

        txtEmail = null;
        txtPassword = null;
        txtPasswordConfirm = null;
        checkboxAgree = null;
        lblLicense = null;
        btnBack = null;
        btnNext = null;

        agreementHandler = null;
        errorHandler = null;
        footerHandler = null;
        staffRegisterAccountModeHandler = null;
        handlerFlow = null;
        handlerBusiness = null;
    }

    // When the user taps on the form or one of its fields, clear any error.
    class ErrorHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            clearErrors();
        }
    }

    class FooterEventHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == btnBack) {
                clearErrors();
                if (null != handlerFlow) {
                    handlerFlow.onPrevious();
                }
            } else if (v == btnNext) {
                // On failure, isValid has already marked the field, so this branch only adds a log
                // line.
                if (!isValid()) {
                    Log.d(TAG, "FooterEventHandler:onClick - Invalid data into form...");
                } else {
                    // Clears errors before the business listener receives the credentials that
                    // isValid has just filled.
                    clearErrors();
                    if (null != handlerBusiness) {
                        handlerBusiness.onCredentials(getCredentials());
                    }
                }
            }
        }
    }

    class ViewAgreementHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Hides the soft keyboard for each of the three text fields before the flow switches
            // to the agreement view.
            InputMethodManager imm = (InputMethodManager) activityContext.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(txtPasswordConfirm.getWindowToken(), 0);

            if (null != handlerFlow) {
                handlerFlow.onViewAgreement();
            }
        }
    }

    private class StaffRegisterAccountModeSelectedHandler implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The position itself becomes the mode: position 1 hides the confirmation, and any
            // other position shows it.
            currentMode = parent.getSelectedItemPosition();

            if (currentMode == 1){
                txtPasswordConfirm.setVisibility(View.INVISIBLE);
                // With the confirmation hidden, the password field's keyboard action becomes Done
                // instead of Next.
                txtPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            else {
                txtPasswordConfirm.setVisibility(View.VISIBLE);
                txtPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }
}
