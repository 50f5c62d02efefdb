/*
 * Shows a form that takes an email and an invite code, checks them, and sends the result to a
 * staff listener. The constructors call createLayout, which makes the click handlers and one Staff
 * object. Then init must find the widgets in the inflated layout and attach those handlers, and
 * only after that can onAttachedToFlipper set the texts. A tap on register runs isValid, which
 * copies the trimmed inputs into staffData only when every check passes. That same object then
 * goes to onVerifyInvite through getStaff. Back clears the field errors and asks the flow listener
 * for the previous step.
 */
package com.eldano.merchant.account;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eldano.dal.HelpProvider;
import com.eldano.merchant.HelpActivity;
import com.eldano.merchant.R;
import com.eldano.utils.FormatUtils;

public class ViewStaffVerifyInvite extends AccountView {
	//###########################################################
	// Private Constants
	//###########################################################
	private static final String TAG = "ViewStaffVerifyInvite";
	
	//###########################################################
	// Private Members
	//###########################################################
	private Context activityContext = null;
	
	/**
	 * Only one Staff object exists, created in createLayout and reused. Each successful isValid
	 * overwrites its email and code, and getStaff returns this same instance, so a listener that
	 * keeps it will see later edits.
	 */
	private AccountModel.Staff staffData;
	
	// GUI Members
	private TextView lblTitle;
	private TextView lblMessage;
private EditText txtEmail;
	private EditText txtCode;
	private ImageButton btnBack;
	private Button btnRegister;
	private Button btnHelp;

	// Handlers
	private ErrorHandler handlerError;
	private BackEventHandler handlerBack;
	private RegisterEventHandler handlerRegister;
	private HelpEventHandler handlerHelp;

	// Used for handling events
	private AccountEvents.FlowListener handlerFlow;
	/**
	 * Either listener may still be null when a click arrives, because each handler checks for null
	 * before calling it.
	 */
	private AccountEvents.StaffListener handlerStaff;

	//###########################################################
	// Constructors
	//###########################################################
	public ViewStaffVerifyInvite(Context context) {
		super(context);
		createLayout(context);
	}

	public ViewStaffVerifyInvite(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}

	public ViewStaffVerifyInvite(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLayout(context);
	}

	//###########################################################
	// Implementation Method(s)
	//###########################################################
	private void createLayout(Context context) {
		// isValid loads its error strings through this context, and HelpEventHandler opens help
		// only if this context is an Activity.
		this.activityContext = context;
		
		this.staffData = new AccountModel.Staff();
		
		// Create event handlers
		this.handlerError = new ErrorHandler();
		this.handlerBack = new BackEventHandler();
		this.handlerRegister = new RegisterEventHandler();
		this.handlerHelp = new HelpEventHandler();
	}

	/**
	 * The widgets can be found only once the layout is inflated under this view, so this must run
	 * before onAttachedToFlipper, isValid, clearContent or any click. The activity argument is not
	 * used, and the result is always true.
	 */
	public boolean init(FragmentActivity activity) {
		// Retrieve the text labels widgets
		this.lblTitle = (TextView)this.findViewById(R.id.staff_label_register_title);
		this.lblMessage = (TextView)this.findViewById(R.id.staff_label_register_message);

		// Retrieve the editbox widgets
		this.txtEmail = (EditText)this.findViewById(R.id.staff_text_register_email);
		// Tapping either edit box calls clearErrors, which removes the errors on both fields, not
		// only the one tapped.
		this.txtEmail.setOnClickListener(this.handlerError);
		this.txtCode = (EditText)this.findViewById(R.id.staff_text_register_code);
		this.txtCode.setOnClickListener(this.handlerError);

		// Retrieve buttons widgets
		this.btnBack = (ImageButton)this.findViewById(R.id.staff_button_back);
		this.btnBack.setOnClickListener(this.handlerBack);
		this.btnRegister = (Button)this.findViewById(R.id.staff_button_register_verify_invite);
		this.btnRegister.setOnClickListener(this.handlerRegister);
		this.btnHelp = (Button)this.findViewById(R.id.staff_button_help);
		this.btnHelp.setOnClickListener(this.handlerHelp);

		return true;
	}

	@Override
	public void onAttachedToFlipper() {
		// Call base class
		super.onAttachedToFlipper();
		
		// Set the texts and hints
		this.lblTitle.setText(R.string.account_staff_register_title);
		this.lblMessage.setText(R.string.account_staff_register_message);
		this.txtEmail.setHint(R.string.account_credentials_hint_email);
		// Clearing the errors here drops any message left over from an earlier visit to this step.
		this.txtEmail.setError(null);
		this.txtCode.setHint(R.string.account_login_recover_code);
		this.txtCode.setError(null);
		this.btnRegister.setText(R.string.account_staff_register_button);
	}

	/**
	 * The checks run in a fixed order and stop at the first failure, which gets the error message
	 * and the focus. Because the email checks come first, a bad email hides any problem with the
	 * code. Trimmed text is both checked and stored, so the input "  abcd1234 " becomes the
	 * 8-character code "abcd1234" and passes.
	 */
	@Override
	public boolean isValid() {
		boolean ok = false;

		// Check the email
		String email = this.txtEmail.getText().toString().trim();
		if (email.isEmpty()) {
			Log.d(TAG, "The email is empty..");

			// Provide the error message
			this.txtEmail.setError(this.activityContext.getString(R.string.account_error_credentials_email_empty));
			this.txtEmail.requestFocus();
		}

		else if (!FormatUtils.isValidEmail(email)) {
			Log.d(TAG, "txtEmail is not a valid email...");

			// Provide the error message
			this.txtEmail.setError(this.activityContext.getString(R.string.account_error_credentials_email_invalid));
			this.txtEmail.requestFocus();
		}
		else {
			// Check the staff code
			String code = this.txtCode.getText().toString().trim();
			if (code.isEmpty()) {
				Log.d(TAG, "The code is empty..");

				// Provide the error message
				this.txtCode.setError(this.activityContext.getString(R.string.account_error_identity_code_empty));
				this.txtCode.requestFocus();
			}

			else if (code.length() < 8) {
				Log.d(TAG, "txtCode length is too short; must be at least 8 characters...");

				// Provide the error message
				this.txtCode.setError(this.activityContext.getString(R.string.account_error_code_tooshort_8));
				this.txtCode.requestFocus();
			}

			else if (code.length() > 64) {
				Log.d(TAG, "txtCode length is bigger than 64 char...");

				// Provide the error message
				this.txtCode.setError(this.activityContext.getString(R.string.account_error_text_toolong_64));
				this.txtCode.requestFocus();
			}

			else {
				// Update the staff object from the user inputs
				this.staffData.email = email;
				this.staffData.code = code;

				ok = true;
			}
		}

		// Return the result
		return ok;
	}

	//###########################################################
	// Public Method(s)
	//###########################################################
	public void setOnFlowEventListener(AccountEvents.FlowListener listener) {
		this.handlerFlow = listener;
	}
	public void setOnStaffEventListener(AccountEvents.StaffListener listener) {
		this.handlerStaff = listener;
	}

	public AccountModel.Staff getStaff() {
		return this.staffData;
	}

	//###########################################################
	// Private Method(s)
	//###########################################################
	private void clearErrors() {
		this.txtEmail.setError(null);
		this.txtCode.setError(null);
	}

	//###########################################################
	// Public Method(s)
	//###########################################################
	public void destroy() {
		this.activityContext = null;
		this.staffData = null;

		// Controls
		this.lblTitle = null;
		this.lblMessage = null;
		this.txtEmail = null;
		this.txtCode = null;
		this.btnBack = null;
		this.btnRegister = null;
		this.btnHelp = null;

		// Event handlers
		this.handlerError = null;
		this.handlerBack = null;
		this.handlerRegister = null;
		this.handlerHelp = null;
		this.handlerFlow = null;
		this.handlerStaff = null;
	}

	/**
	 * Empties both fields, removes their errors and puts the focus back on the email. staffData is
	 * left as it was.
	 */
	public void clearContent() {
		this.txtEmail.setText("");
		this.txtEmail.requestFocus();
		this.txtEmail.setError(null);
		this.txtCode.setText("");
		this.txtCode.setError(null);
	}

	//###########################################################
	// Internal Class(es)
	//###########################################################
	class ErrorHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			clearErrors();
		}
	}

	class BackEventHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			clearErrors();
			// With no flow listener set, the back button only clears the errors.
			if (handlerFlow != null)
				handlerFlow.onPrevious();
		}
	}

	class RegisterEventHandler implements View.OnClickListener {
		/**
		 * When validation fails, the error that isValid placed on the field stays visible. Only on
		 * success are the errors cleared and the filled Staff passed to onVerifyInvite.
		 */
		@Override
		public void onClick(View v) {
			// Validates all the inputs
			if (!isValid()) {
				Log.d(TAG, "RegisterEventHandler:onClick - Invalid data in form...");
			}

			else {
				// Clear the user interface
				clearErrors();

				// Raise the event with the appropriate data
				if (handlerStaff != null)
					handlerStaff.onVerifyInvite(getStaff());
			}
		}
	}

	class HelpEventHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// When the stored context is not an Activity, the help button does nothing.
			if (activityContext instanceof Activity) {
				HelpActivity.startContextualHelpActivityWithoutSession((Activity)activityContext, HelpProvider.ContextualHelp.RegisterStaff);
			}
		}
	}
}
