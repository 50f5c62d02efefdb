/*
 * Collects credentials for an invited staff member: email, password, an optional password
 * confirmation, a licence checkbox and an account-mode spinner. Business name, inviter name and
 * invite id are set by the caller. onAttachedToFlipper then puts the names into the message text.
 * The spinner sets currentMode, which shows or hides the confirmation field and decides whether
 * isValid checks it. isValid stops at the first failing field, marks it and focuses it. Only a
 * full pass copies the trimmed values into the shared staffData, which the register button then
 * hands to the staff listener. Taps on any field or the checkbox clear all errors.
 */
package com.eldano.merchant.account;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldano.dal.HelpProvider;
import com.eldano.merchant.HelpActivity;
import com.eldano.merchant.R;
import com.eldano.ui.SpinnerStringAdapter;
import com.eldano.utils.FormatUtils;

public class ViewStaff extends AccountView
{
    private final static String TAG="ViewStaff"; 

    /**
     * Stored from the constructor and used for error strings, the input method service and, only
     * when it is an Activity, launching help.
     */
    private Context activityContext = null;
    /**
     * One object for the view's lifetime: setInviteId fills its invite id, a successful isValid
     * fills email, password and mode, and getStaff returns this same instance.
     */
    private AccountModel.Staff staffData;
    private String business_name = ""; 
    private String inviter_name = ""; 
    /**
     * Spinner position: 0 makes isValid check the confirmation field, 1 hides that field.
     */
    private int currentMode = 0;

    private TextView lblTitle;
    private TextView lblMessage;
    private Spinner spinnerStaffRegisterAccountMode;
    private SpinnerStringAdapter staffRegisterAccountModeAdapter;
    private TextView lblLicense;
    private EditText txtEmail;
    private EditText txtPassword;
    private EditText txtPasswordVerif;
    private CheckBox checkboxAgree;
    private Button btnRegister;
    private Button btnHelp;
    private ImageButton btnBack;

    private ErrorHandler handlerError;
    private DoneEventHandler handlerDone;
    private BackEventHandler handlerBack;
    private RegisterEventHandler handlerRegister;
    private HelpEventHandler handlerHelp;
    private StaffRegisterAccountModeSelectedHandler staffRegisterAccountModeHandler;

    private AccountEvents.FlowListener handlerFlow;
    private AccountEvents.StaffListener handlerStaff;

    public ViewStaff (Context context)
    {
        super (context);
        createLayout (context);
    }

    public ViewStaff (Context context, AttributeSet attrs)
    {
        super (context, attrs);
        createLayout (context);
    }

    public ViewStaff (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
        createLayout (context);
    }

    /**
     * Creates the model and listener objects only; views and the spinner adapter are bound in
     * init, which must follow.
     */
    private void createLayout (Context context)
    {
        activityContext = context;
        staffData = new AccountModel.Staff ();
        handlerError = new ErrorHandler ();
        handlerDone = new DoneEventHandler ();
        handlerBack = new BackEventHandler ();
        handlerRegister = new RegisterEventHandler ();
        handlerHelp = new HelpEventHandler ();
        staffRegisterAccountModeHandler = new StaffRegisterAccountModeSelectedHandler ();
    }

    /**
     * The spinner adapter is built from a string-array resource with separate closed and dropdown
     * item layouts. The three text fields and the checkbox get the error-clearing click listener;
     * only the confirmation field also gets the Done action handler.
     */
    public boolean init (FragmentActivity activity)
    {
        lblTitle = (TextView)findViewById (R.id.staff_label_register_title);
        lblMessage = (TextView)findViewById (R.id.staff_label_register_message);
        spinnerStaffRegisterAccountMode = (Spinner)findViewById (R.id.spinner_staff_register_account_mode);
        staffRegisterAccountModeAdapter = new SpinnerStringAdapter (activityContext, R.array.staff_register_account_mode, 
                                                                    R.layout.control_spinner_item_light, R.layout.control_spinner_item_list_dark);
        spinnerStaffRegisterAccountMode.setAdapter (staffRegisterAccountModeAdapter);
        spinnerStaffRegisterAccountMode.setOnItemSelectedListener (staffRegisterAccountModeHandler);
        
        txtEmail = (EditText)findViewById (R.id.staff_text_register_email);
        txtEmail.setOnClickListener (handlerError);
        txtPassword = (EditText)findViewById (R.id.staff_text_register_password);
        txtPassword.setOnClickListener (handlerError);
        txtPasswordVerif = (EditText)findViewById (R.id.staff_text_register_password_verif);
        txtPasswordVerif.setOnEditorActionListener (handlerDone);
        txtPasswordVerif.setOnClickListener (handlerError);
        checkboxAgree = (CheckBox)findViewById (R.id.checkbox_agree_license);
        checkboxAgree.setOnClickListener (handlerError);
        lblLicense = (TextView)findViewById (R.id.label_agree_license);

        btnBack = (ImageButton)findViewById (R.id.staff_button_back);
        btnBack.setOnClickListener (handlerBack);
        btnRegister = (Button)findViewById (R.id.staff_button_register);
        btnRegister.setOnClickListener (handlerRegister);
        btnHelp = (Button)findViewById (R.id.staff_button_help);
        btnHelp.setOnClickListener (handlerHelp);

        return (true);
    }

    /**
     * Runs each time the view is shown, resetting hints and errors; the message is formatted with
     * the business and inviter names, so their setters must be called before this.
     */
    @Override
    public void onAttachedToFlipper ()
    {
        super.onAttachedToFlipper ();

        lblTitle.setText (R.string.account_staff_register_title);
        lblMessage.setText (getResources ().getString (R.string.account_staff_register_message_review_information, getBusinessName (), getInviterName ()));
        
        txtEmail.setHint (R.string.account_credentials_hint_email); txtEmail.setError (null);
        txtPassword.setHint (R.string.account_credentials_hint_password); txtPassword.setError (null);
        txtPasswordVerif.setHint (R.string.account_credentials_hint_password); txtPasswordVerif.setError (null);
        lblLicense.setText (R.string.account_credentials_agree_license_with_link);
        // LinkMovementMethod lets the links in the licence text respond to taps.
        lblLicense.setMovementMethod (LinkMovementMethod.getInstance ());

        btnRegister.setText (R.string.account_staff_register_button);
    }

    /**
     * Check order: email empty or malformed, password empty or over 64, then in mode 0 the
     * confirmation, then password under 6, then the checkbox. Values are trimmed first, so "
     * secret1 " is checked and stored as "secret1". Each failure leaves staffData untouched and
     * returns false.
     */
    @Override
    public boolean isValid ()
    {
        boolean valid = false;

        String email = txtEmail.getText ().toString ().trim ();
        if (email.isEmpty ())
        {
            Log.d (TAG, "The email is empty..");
            txtEmail.setError (activityContext.getString (R.string.account_error_credentials_email_empty));
            txtEmail.requestFocus ();
        }
        else if (!FormatUtils.isValidEmail (email))
        {
            Log.d (TAG, "txtEmail is not a valid email...");
            txtEmail.setError (activityContext.getString (R.string.account_error_credentials_email_invalid));
            txtEmail.requestFocus ();
        }
        else
        {
            String password = txtPassword.getText ().toString ().trim ();
            if (password.isEmpty ())
            {
                Log.d (TAG, "The password is empty..");
                txtPassword.setError (activityContext.getString (R.string.account_error_credentials_password_empty));
                txtPassword.requestFocus ();
            }
            else if (password.length () > 64)
            {
                Log.d (TAG, "txtPassword length is bigger than 64 char...");
                txtPassword.setError (activityContext.getString (R.string.account_error_text_toolong_64));
                txtPassword.requestFocus ();
            }
            else 
            {
                // In mode 0 the confirmation must be non-empty, at most 64 characters and equal to
                // the password; each of these failures returns at once.
                if (currentMode == 0)
                {
                    String passwordVerif = txtPasswordVerif.getText ().toString ().trim ();
                    if (passwordVerif.isEmpty ())
                    {
                        Log.d (TAG, "The password is empty..");
                        txtPasswordVerif.setError (activityContext.getString (R.string.account_error_credentials_password_empty));
                        txtPasswordVerif.requestFocus ();
                        return (valid);
                    }
                    else if (passwordVerif.length () > 64)
                    {
                        Log.d (TAG, "txtPasswordVerif length is bigger than 64 char...");
                        txtPasswordVerif.setError (activityContext.getString (R.string.account_error_text_toolong_64));
                        txtPasswordVerif.requestFocus ();
                        return (valid);
                    }

                    // The mismatch error is placed on the first password field, not on the
                    // confirmation.
                    if (!password.equals (passwordVerif))
                    {
                        Log.d (TAG, "The passwords don't match...");
                        txtPassword.setError (activityContext.getString (R.string.account_error_credentials_password_nomatch));
                        txtPassword.requestFocus ();
                        return (valid);
                    }
                }
                
                // Length is checked after the match, so a matching pair "abc"/"abc" fails here as
                // too short; lengths 6 to 64 pass.
                if (password.length () < 6)
                {
                    Log.d (TAG, "The passwords is too short...");
                    txtPassword.setError (activityContext.getString (R.string.account_error_credentials_password_tooshort));
                    txtPassword.requestFocus ();
                }
                else if (!checkboxAgree.isChecked ())
                {
                    Log.d (TAG, "The check box must be checked...");
                    // The checkbox gets an error mark but no focus request, unlike the text
                    // fields.
                    checkboxAgree.setError (activityContext.getString (R.string.account_error_credentials_agreement));
                }
                else
                {
                    // The only place staffData's credentials and mode are written.
                    staffData.email = email;
                    staffData.password = password;
                    staffData.account_mode = currentMode;
                    valid = true;
                }
            }
        }

        return (valid);
    }

    public void setOnFlowEventListener (AccountEvents.FlowListener listener)
    {
        this.handlerFlow = listener;
    }

    public void setOnStaffEventListener (AccountEvents.StaffListener listener)
    {
        this.handlerStaff = listener;
    }

    public AccountModel.Staff getStaff ()
    {
        return (staffData);
    }

    public void setBusinessName (String business_name)
    {
        this.business_name = business_name;
    }

    public String getBusinessName ()
    {
        return (business_name);
    }

    public void setInviterName (String inviter_name)
    {
        this.inviter_name = inviter_name;
    }

    public String getInviterName ()
    {
        return (inviter_name);
    }

    /**
     * Integer.parseInt throws NumberFormatException on null or non-numeric text; "42" stores 42.
     */
    public void setInviteId (String invite_id)
    {
        this.staffData.invite_id = Integer.parseInt (invite_id);
    }

    /**
     * Clears all four error marks; called on any field tap, on back, and before registering.
     */
    private void clearErrors ()
    {
        txtEmail.setError (null);
        txtPassword.setError (null);
        txtPasswordVerif.setError (null);
        checkboxAgree.setError (null);
    }

    /**
     * The adapter's destroy is called before its reference is dropped; after this, callbacks from
     * the handlers would meet null fields.
     */
    public void destroy ()
    {
        activityContext = null;
        staffData = null;

        lblTitle = null;
        lblMessage = null;
        spinnerStaffRegisterAccountMode = null;
        staffRegisterAccountModeAdapter.destroy ();
        staffRegisterAccountModeAdapter = null;
        txtEmail = null;
        txtPassword = null;
        txtPasswordVerif = null;
        checkboxAgree = null;
        lblLicense = null;
        btnBack = null;
        btnRegister = null;
        btnHelp = null;
        handlerError = null;
        handlerDone = null;
        handlerBack = null;
        handlerRegister = null;
        handlerHelp = null;
        staffRegisterAccountModeHandler = null;
        handlerFlow = null;
        handlerStaff = null;
    }

    /**
     * Empties the three text fields and focuses email; the checkbox, spinner mode and staffData
     * keep their values.
     */
    public void clearContent ()
    {
        txtEmail.setText ("");
        txtEmail.requestFocus ();
        txtEmail.setError (null);

        txtPassword.setText ("");
        txtPassword.setError (null);

        txtPasswordVerif.setText ("");
        txtPasswordVerif.setError (null);
    }

    /**
     * Only IME_ACTION_DONE is acted on, and it validates without registering; every action,
     * handled or not, returns true and is consumed.
     */
    class DoneEventHandler implements TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
        {
            switch (actionId)
            {
                case EditorInfo.IME_ACTION_DONE: 
                {
                    boolean valid = isValid ();
                    if (!valid)
                        Log.d (TAG, "The form has some invalid values...");
                    else
                    {
                        // Hide soft keyboard
                        InputMethodManager imm = (InputMethodManager)activityContext.getSystemService (Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden only after a valid form, using the confirmation
                        // field's window token.
                        imm.hideSoftInputFromWindow (txtPasswordVerif.getWindowToken (), 0); 
                    }

                    break;
                }
            }

            return (true);
        }
    }

    /**
     * Clears errors first so they are not still showing if the user comes back to this view.
     */
    class BackEventHandler implements View.OnClickListener
    {
        @Override
        public void onClick (View v)
        {
            clearErrors ();
            if (handlerFlow != null)
                handlerFlow.onPrevious ();
        }
    }

    class ErrorHandler implements View.OnClickListener
    {
        @Override
        public void onClick (View v)
        {
            clearErrors ();
        }
    }

    /**
     * isValid refreshes staffData just before it is sent, and the listener receives that same
     * shared instance.
     */
    class RegisterEventHandler implements View.OnClickListener
    {
        @Override
        public void onClick (View v)
        {
            boolean valid = isValid ();
            if (!valid)
                Log.d (TAG, "RegisterEventHandler:onClick - Invalid data in form...");
            else
            {
                clearErrors ();
                if (handlerStaff != null)
                    handlerStaff.onRegister (getStaff ());
            }
        }
    }

    class HelpEventHandler implements View.OnClickListener
    {
        @Override
        public void onClick (View v)
        {
            // Does nothing when the stored context is not an Activity.
            if (activityContext instanceof Activity)
                HelpActivity.startContextualHelpActivityWithoutSession ((Activity)activityContext, HelpProvider.ContextualHelp.RegisterStaff);
        }
    }

    private class StaffRegisterAccountModeSelectedHandler implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected (AdapterView<?> parent, View view, int pos, long id)
        {
            // Mode 1 makes the confirmation INVISIBLE, keeping its space in the layout, and gives
            // the password field a Done action; otherwise the password field's Next moves on to
            // the visible confirmation field.
            currentMode = parent.getSelectedItemPosition ();
            if (currentMode == 1)
            {
                txtPasswordVerif.setVisibility (View.INVISIBLE);
                txtPassword.setImeOptions (EditorInfo.IME_ACTION_DONE);
            }
            else
            {
                txtPassword.setImeOptions (EditorInfo.IME_ACTION_NEXT);
                txtPasswordVerif.setVisibility (View.VISIBLE);
            }
        }

        @Override
        public void onNothingSelected (AdapterView<?> parent)
        {
        }
    }
}
