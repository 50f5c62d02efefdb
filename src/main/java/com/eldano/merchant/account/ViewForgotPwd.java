/*
 * Runs a two-step password recovery screen on a ViewFlipper: an email step, which also serves
 * locked accounts and already-sent requests with different text, and a code plus new password
 * step. The constructors build the shared Recovery model and listener objects, and init must then
 * run on the inflated layout to look up the child views and attach those listeners.
 * onAttachedToFlipper resets the fields and calls update, which picks the flipper page, titles and
 * focus from the current ViewState. The send button and the keyboard Done action both run isValid,
 * which writes into recoveryData only when every field of the shown step passes. The send button
 * then hands that same object to the flow listener, and destroy drops all references.
 */
package com.eldano.merchant.account;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eldano.dal.HelpProvider;
import com.eldano.merchant.HelpActivity;
import com.eldano.merchant.R;
import com.eldano.utils.FormatUtils;

/**
 * Overrides onAttachedToFlipper and isValid from AccountView, so the surrounding flow can reset
 * and validate this page without knowing its fields.
 */
public class ViewForgotPwd extends AccountView {
	
	private static final String TAG = "ViewForgotPwd";
	
	
	// ****************************************************************************************
	// Data Types.
	// ****************************************************************************************

	public enum ViewState {
		/**
		 * These values double as flipper child indexes, but update only ever passes Forgot's and
		 * Recover's values. Locked and Requested therefore both display child 0.
		 */
		Forgot(0),  // Forgot Password; start password recovery.
		Recover(1), // Enter in code and new password.
		Locked(2),  // Same screen as Forgot but the text is different.
		Requested(3);

		private int value;
		private ViewState(int v) { value = v ; }
		public int getValue() { return value; }
	}

	// ****************************************************************************************
	// Private Data.
	// ****************************************************************************************

	private Context activityContext = null;
	/**
	 * Starts at Forgot, so attaching the view before any update call shows the email step with the
	 * forgot texts.
	 */
	private ViewState viewState = ViewState.Forgot;

	/**
	 * Each view reference stays null until init looks it up. onAttachedToFlipper and update
	 * dereference them, so init must run before either.
	 */
	private TextView lblForgotTitle;
	private TextView lblForgotMessage;
	private EditText txtEmail;

	private TextView lblRecoverTitle;
	private TextView lblRecoverMessage;
	private EditText txtCode;
	private EditText txtPassword;
	private EditText txtPasswordVerif;

	private ViewFlipper flipperMain;

	private ImageButton btnBack;
	private Button btnSendRequest;
	private Button btnHelp;

	/**
	 * Set through setUser and may stay null. When present, update copies its email into the email
	 * field, replacing the empty text that onAttachedToFlipper just set.
	 */
	private AccountModel.User userData;
	/**
	 * Created once and changed in place by the validators, and the same instance is passed to the
	 * flow listener on every send. A listener that keeps it will see later edits.
	 */
	private AccountModel.Recovery recoveryData;

	// Event Handlers.
	private ErrorHandler handlerError;
	private DoneEventHandler doneHandler;
	private BackEventHandler handlerBack;
	private RequestEventHandler handlerRequest;
	private HelpEventHandler handlerHelp;
	/**
	 * May stay null. Back and send then only validate and clear errors, with no navigation.
	 */
	private AccountEvents.FlowListener handlerFlow;

	// ****************************************************************************************
	// Constructor and Creator Methods.
	// ****************************************************************************************
	
	public ViewForgotPwd(Context context) {
		super(context);
		createLayout(context);
	}
	
	public ViewForgotPwd(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}
	
    public ViewForgotPwd(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	createLayout(context);
    }

    /**
     * Shared by all three constructors. It creates the model and listeners but looks up no views,
     * since the children are only found in init.
     */
    private void createLayout(Context context) {
    	// Used for system services, string lookups and launching help. Help only opens when this
    	// context is an Activity.
    	activityContext = context;
    	recoveryData = new AccountModel.Recovery();
    	handlerError = new ErrorHandler();
		doneHandler = new DoneEventHandler();
		handlerBack = new BackEventHandler();
		handlerRequest = new RequestEventHandler();
		handlerHelp = new HelpEventHandler();
    }

    // ****************************************************************************************
    // Initialization Methods.
    // ****************************************************************************************

	public boolean init(FragmentActivity activity) {
		// Force keyboard.
		InputMethodManager imm = (InputMethodManager)activityContext.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Clear previous errors.
		setOnClickListener(handlerError); // click the body of the screen.

		// Flipper view.
		flipperMain = (ViewFlipper)findViewById(R.id.account_viewflipper);

		// 1st screen; email.
		lblForgotTitle = (TextView)findViewById(R.id.account_label_forgot_title);
		lblForgotMessage = (TextView)findViewById(R.id.account_label_forgot_message);
		txtEmail = (EditText)findViewById(R.id.account_text_forgot_email);
		txtEmail.setOnClickListener(handlerError);
		txtEmail.setOnEditorActionListener(doneHandler);

		// SHOW_IMPLICIT only asks the input method to show the keyboard, and the system may ignore
		// the request.
		imm.showSoftInput(txtEmail, InputMethodManager.SHOW_IMPLICIT);

		// 2nd screen; code and new password params.
		lblRecoverTitle = (TextView)findViewById(R.id.account_label_locked_title);
		lblRecoverMessage = (TextView)findViewById(R.id.account_label_recover_message);
		txtCode = (EditText)findViewById(R.id.account_text_code);
		imm.showSoftInput(txtCode, InputMethodManager.SHOW_IMPLICIT);
		txtPassword = (EditText)findViewById(R.id.account_text_password);
		txtPasswordVerif = (EditText)findViewById(R.id.account_text_password_verified);

		// Buttons.
		btnBack = (ImageButton)findViewById(R.id.account_button_back);
		btnBack.setOnClickListener(handlerBack);
		btnSendRequest = (Button)findViewById(R.id.password_button_forgotten);
		btnSendRequest.setOnClickListener(handlerRequest);
		btnHelp = (Button)findViewById(R.id.account_button_help);
		btnHelp.setOnClickListener(handlerHelp);

		// Notify the activity that initialization is successful.
		return true;
	}

	/**
	 * Clears the email text and all field errors and sets the state-specific labels. It then
	 * delegates to update, which sets the flipper page and may refill the email from userData.
	 */
	@Override
	public void onAttachedToFlipper() {
		super.onAttachedToFlipper();

		// Reset fields.
		txtEmail.setText("");
		txtEmail.setHint(R.string.account_credentials_hint_email);
		txtEmail.requestFocus();
		txtEmail.setError(null);

		// Reset texts.
		if (viewState == ViewState.Locked) {
			lblForgotTitle.setText(R.string.account_login_recover_title_locked);
			lblForgotMessage.setText(R.string.account_login_recover_security);
		} else {
			lblForgotTitle.setText(R.string.account_login_recover_title_forgot);
			lblForgotMessage.setText(R.string.account_login_recover_message);
		}

		// The Recover branch of update later replaces this title with the unlock title.
		lblRecoverTitle.setText(R.string.account_login_recover_title_locked);
		lblRecoverMessage.setText("");
		txtCode.setHint(R.string.account_login_recover_code);
		txtCode.setError(null);
		txtPassword.setHint(R.string.account_login_recover_password);
		txtPassword.setError(null);
		txtPasswordVerif.setHint(R.string.account_credentials_hint_password_conf);
		txtPasswordVerif.setError(null);
		
		btnSendRequest.setText(R.string.account_login_request_password);

		// Check the current state.
		update(viewState);
	}

    // ****************************************************************************************
    // Public Methods.
    // ****************************************************************************************
	
	private boolean isForgotValid() {
		// The empty check runs before the format check, so a blank field gets the "empty" message
		// rather than "invalid". On failure recoveryData keeps its previous values.
		boolean isValid = true;

		// Check email field.
		String testString = txtEmail.getText().toString().trim();
		if (testString.isEmpty()) {
			Log.d(TAG, "txtEmail is empty...");
			txtEmail.setError(activityContext.getString(R.string.account_error_credentials_email_empty));
			txtEmail.requestFocus();
			isValid = false;
		} else if(!FormatUtils.isValidEmail(testString)) {
			Log.d(TAG, "txtEmail is not a valid email...");
			txtEmail.setError(activityContext.getString(R.string.account_error_credentials_email_invalid));
			txtEmail.requestFocus();
			isValid = false;
		} else {
			// Save the email address.
			recoveryData.email = testString;
			// Reset to 0 on every valid email. setRecoveryMessage only distinguishes the value 1
			// from everything else.
			recoveryData.mode = 0;
		}

		return isValid;
	}
	
	/**
	 * Checks run in order, and the password fields are only examined once the code passes, so at
	 * most one error is shown. For example, the code "abc123" has 6 characters and fails the
	 * 8-character minimum, leaving the passwords untouched. A code of 8 to 64 characters inclusive
	 * is accepted.
	 */
	private boolean isRecoverValid() {
		boolean isValid = true;

		// Check code field.
		String testString = txtCode.getText().toString().trim();
		if(testString.isEmpty()) {
			Log.d(TAG, "The code is empty..");
			txtCode.setError(activityContext.getString(R.string.account_error_identity_code_empty));
			txtCode.requestFocus();
			isValid = false;
		} else if (testString.length() < 8) {
			Log.d(TAG, "txtCode length is too short; must be at least 8 characters...");
			txtCode.setError(activityContext.getString(R.string.account_error_code_tooshort_8));
			txtCode.requestFocus();
			isValid = false;
		} else if (testString.length() > 64)
		{
			Log.d(TAG, "txtCode length is bigger than 64 char...");
			txtCode.setError(activityContext.getString(R.string.account_error_text_toolong_64));
			txtCode.requestFocus();
			isValid = false;
		} else {
			// Keep the code until the whole form is valid.
			String code = testString;

			// Check the password field.
			testString = txtPassword.getText().toString().trim();
			if(testString.isEmpty()) {
				Log.d(TAG, "The password is empty..");
				txtPassword.setError(activityContext.getString(R.string.account_error_credentials_password_empty));
				txtPassword.requestFocus();
				isValid = false;
			} else {
				// Check the password confirmation.
				String testPasswordVerif = txtPasswordVerif.getText().toString().trim();
				if(testPasswordVerif.isEmpty()) {
					Log.d(TAG, "The password confirmation is empty..");
					txtPasswordVerif.setError(activityContext.getString(R.string.account_error_credentials_password_empty));
					txtPasswordVerif.requestFocus();
					isValid = false;
				} else if (!testString.equals(testPasswordVerif)) {
					Log.d(TAG, "The passwords don't match...");
					txtPassword.setError(activityContext.getString(R.string.account_error_credentials_password_nomatch));
					txtPassword.requestFocus();
					isValid = false;
				} else if (testString.length() < 6) {
					Log.d(TAG, "The passwords is too short...");
					txtPassword.setError(activityContext.getString(R.string.account_error_credentials_password_tooshort));
					txtPassword.requestFocus();
					isValid = false;
				} else {
					// Code and password are only written after every check passes. Both values are
					// trimmed, so "  secret1 " is stored as "secret1".
					recoveryData.code = code;
					recoveryData.password = testString;
				}
			}
		}

		return isValid;
	}

	@Override
	public boolean isValid() {
		// Every state except Recover (Forgot, Locked and Requested) validates the email step.
		return viewState == ViewState.Recover ? isRecoverValid() : isForgotValid();
	}

	public void setOnFlowEventListener(AccountEvents.FlowListener listener) {
		handlerFlow = listener;
	}

	/**
	 * Stores the state first, so isValid and the listeners follow it from then on.
	 */
	public void update(ViewState state) {
		viewState = state;
		if (userData != null) {
			txtEmail.setText(userData.email);
		}

		switch (viewState) {
		case Forgot:
			lblForgotTitle.setText(R.string.account_login_recover_title_forgot);
			lblForgotMessage.setText(R.string.account_login_recover_message);
			txtEmail.requestFocus();
			btnSendRequest.setText(R.string.account_login_request_password);
			flipperMain.setDisplayedChild(ViewState.Forgot.getValue());
			break;
		case Locked:
			lblForgotTitle.setText(R.string.account_login_recover_title_locked);
			lblForgotMessage.setText(R.string.account_login_recover_security);
			txtEmail.requestFocus();
			btnSendRequest.setText(R.string.account_login_request_password);
			flipperMain.setDisplayedChild(ViewState.Forgot.getValue());
			break;
		case Requested:
			lblForgotTitle.setText(R.string.account_login_recover_title_forgot);
			lblForgotMessage.setText(R.string.account_login_recover_message);
			txtEmail.requestFocus();
			btnSendRequest.setText(R.string.account_login_request_password);
			flipperMain.setDisplayedChild(ViewState.Forgot.getValue());
			break;
		// Clears the code and both password fields each time Recover is entered, so switching back
		// into it discards anything typed.
		default: // Recover.
			txtCode.setText("");
			txtPassword.setText("");
			txtPasswordVerif.setText("");
			lblRecoverTitle.setText(R.string.account_login_recover_title_unlock);
			txtCode.requestFocus();
			btnSendRequest.setText(R.string.account_login_recover_forgot);
			flipperMain.setDisplayedChild(ViewState.Recover.getValue());
			break;
		}
	}

	/**
	 * actualMode equal to 1 takes priority. Otherwise a requestedMode of 1 selects the fallback
	 * text, and anything else selects the plain email text. For example, requested 1 with actual 0
	 * gives the fallback message. The recipient is formatted into whichever string is chosen.
	 */
	public void setRecoveryMessage(int requestedMode, int actualMode, String recipient) {
		String recoveryMessage;
		if (actualMode == 1) {
			recoveryMessage = getResources().getString(R.string.account_login_recover_message_sent_sms, recipient);
		} else if (requestedMode == 1) {
			recoveryMessage = getResources().getString(R.string.account_login_recover_message_sent_email_fallback, recipient);
		} else {
			recoveryMessage = getResources().getString(R.string.account_login_recover_message_sent_email, recipient);
		}
		lblRecoverMessage.setText(recoveryMessage);
	}

	public void setUser(AccountModel.User user) { userData = user; }

	/**
	 * Only the email field's error is cleared here. Errors on the code and password fields stay
	 * until onAttachedToFlipper resets them.
	 */
	private void clearErrors() {
		// Clear previous errors.
		txtEmail.setError(null);
	}
	
	/**
	 * Nulls every reference, including viewState. Any later call to update, isValid or one of the
	 * listeners will dereference null and throw.
	 */
	public void destroy() {
		activityContext = null;
		viewState = null;
		userData = null;
		recoveryData = null;
		flipperMain = null;
		lblForgotTitle = null;
		lblForgotMessage = null;
		txtEmail = null;
		lblRecoverTitle = null;
		lblRecoverMessage = null;
		txtCode = null;
		txtPassword = null;
		txtPasswordVerif = null;
		btnBack = null;
		btnSendRequest = null;
		btnHelp = null;
		handlerError = null;
		doneHandler = null;
		handlerBack = null;
		handlerRequest = null;
		handlerHelp = null;
		handlerFlow = null;
	}
	
	// ****************************************************************************************
	// Event Handler Classes.
	// ****************************************************************************************

	class ErrorHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			clearErrors();
		}
	}

	class DoneEventHandler implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				if(isValid()) {
					InputMethodManager imm = (InputMethodManager)
							activityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (viewState == ViewState.Recover)
						imm.hideSoftInputFromWindow(txtCode.getWindowToken(), 0);
					else
						imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
				} else {
					Log.d(TAG, "The form has some invalid values...");
				}
				break;
			}
			return true;
		}
	}

	/**
	 * Clears the email error before asking the flow to move back, so the error is not still shown
	 * if the page is revisited.
	 */
	class BackEventHandler implements ImageButton.OnClickListener {
		@Override
		public void onClick(View v) {
			clearErrors();
			if (handlerFlow != null) handlerFlow.onPrevious();
		}
	}

	/**
	 * Does nothing when the stored context is not an Activity, because the help screen needs one
	 * to start from.
	 */
	class HelpEventHandler implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			if(activityContext instanceof Activity)
				HelpActivity.startContextualHelpActivityWithoutSession((Activity)activityContext, HelpProvider.ContextualHelp.ForgotPassword);
		}
	}

	/**
	 * On failure, isValid has already marked the offending field and focused it. On success the
	 * Recover state reports the new password, and every other state reports an email request with
	 * the same recoveryData.
	 */
	class RequestEventHandler implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!isValid()) {
				Log.d(TAG, "RequestEventHandler:onClick - Invalid data into form...");
			} else {
				clearErrors();
				if (handlerFlow != null) {
					if (viewState == ViewState.Recover)
						handlerFlow.onPasswordRecovered(recoveryData);
					else
						handlerFlow.onPasswordRequested(recoveryData);
				}
			}
		}
	}

	class SingleChoiceHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {

		}
	}
}
