/*
 * Provides the sign-in screen: it collects an email, a password and two checkbox preferences,
 * checks them and passes the result to a flow listener. Construction only creates the user record
 * and the click handlers. init must run next, because it looks up the child views by id and
 * attaches those handlers; the attach and detach hooks then register and unregister this view for
 * version-status callbacks. Clicking the form or its fields clears inline errors, and sign-in runs
 * isValid before forwarding the filled user record. The version label opens a config-type picker
 * when debug rights allow, and version status changes show or hide an update banner that links to
 * the app store.
 */
package com.eldano.merchant.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldano.dal.HelpProvider;
import com.eldano.dal.SharedData;
import com.eldano.dal.SharedDataEvents;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.EldanoConfig;
import com.eldano.merchant.HelpActivity;
import com.eldano.merchant.R;
import com.eldano.model.ApplicationVersionStatus;
import com.eldano.model.ConfigType;
import com.eldano.utils.ActivityUtils;
import com.eldano.utils.FormatUtils;

public class ViewLogin extends AccountView implements ConfigTypeDialog.DialogListener, SharedDataEvents.VersionListener {
	
	private static final String TAG = "ViewLogin";
	
	/**
	 * States passed to update: Normal restores saved credentials into the form, Locked puts an
	 * error on the email field, and InvalidCredentials puts one on the password field.
	 */
	public enum ViewState {
		Normal,
		InvalidCredentials,
		Locked
	}

	private Context activityContext;
	private EditText txtEmail;
	private EditText txtPassword;
	private CheckBox checkboxRemember;
	private CheckBox checkboxKeepPassword;
	private TextView lblRemember;
	private TextView lblKeep;
	private ImageButton btnBack;
	private Button btnSignIn;
	private Button btnHelp;
	private LinearLayout layoutUpdateVersion;
	private TextView lblUpdateVersion;
	private ImageButton btnDismissVersion;

	/**
	 * Holds the credentials. setUser and a successful isValid fill it, update reads it, and
	 * sign-in hands this same object to the flow listener; getUser returns it as well.
	 */
	private AccountModel.User userData;
	private AccountEvents.FlowListener handlerFlow;

	private ConfigEventHandler configHandler;
	private ErrorHandler errorHandler;
	private SignInEventHandler signinHandler;
	private BackEventHandler backHandler;
	private HelpEventHandler helpHandler;
	private VersionDismissHandler dismissVersionHandler;
	private VersionUpdateHandler updateVersionHandler;

	private ConfigTypeDialog configDialog;
	private ViewState viewState;	
	private EldanoApp eldanoApp;
	private FragmentActivity parentActivity;

	public ViewLogin(Context context) {
		super(context);

		viewState = ViewState.Normal;
		createLayout(context);
	}

	public ViewLogin(Context context, AttributeSet attrs) {
		super(context, attrs);

		viewState = ViewState.Normal;
		createLayout(context);
	}

	public ViewLogin(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		viewState = ViewState.Normal;
		createLayout(context);
	}

	/**
	 * Shared by all three constructors. It creates the handlers up front so that init can attach
	 * them; no child view is looked up here.
	 */
	private void createLayout(Context context) {
		activityContext = context;		
		userData = new AccountModel.User();

		errorHandler = new ErrorHandler();
		backHandler = new BackEventHandler();
		signinHandler = new SignInEventHandler();
		helpHandler = new HelpEventHandler();
		configHandler = new ConfigEventHandler();
		dismissVersionHandler = new VersionDismissHandler();
		updateVersionHandler = new VersionUpdateHandler();
	}

	/**
	 * Must be called once the layout's children exist and before onAttachedToFlipper, which
	 * dereferences eldanoApp, parentActivity and the field references set here. It casts the
	 * application to EldanoApp and always returns true.
	 */
	public boolean init(FragmentActivity activity) {
		eldanoApp = (EldanoApp) activity.getApplication();
		parentActivity = activity;
		
		TextView versionTextView = (TextView) findViewById(R.id.version_name);
		String versionName = ActivityUtils.getDisplayVersionNumber(activity);
		// Appends the config type to the displayed version. For example, a display version of 2.1
		// under Demo becomes "2.1 - Demo"; any other type leaves the bare version. The same block
		// is repeated on attach and after a config change.
		switch (eldanoApp.getConfig().getConfigType()) {
		case Live:
			versionName += " - " + "Live";
			break;
		case Demo:
			versionName += " - " + "Demo";
			break;
		case Test:
			versionName += " - " + "Test";
			break;		
		}
		versionTextView.setText(versionName);
		versionTextView.setOnClickListener(configHandler);
		// Clicking the view's own background also clears field errors.
		setOnClickListener(errorHandler);
		
		layoutUpdateVersion = (LinearLayout) findViewById(R.id.account_login_update_version);
		layoutUpdateVersion.setOnClickListener(updateVersionHandler);
		// The banner starts hidden and only becomes visible when onVersionChanged reports UPDATE
		// or DEPRECATED.
		layoutUpdateVersion.setVisibility(GONE);
		lblUpdateVersion = (TextView) findViewById(R.id.account_login_update_messageid);
		btnDismissVersion = (ImageButton) findViewById(R.id.account_login_update_dismiss);
		btnDismissVersion.setOnClickListener(dismissVersionHandler);

		txtEmail = (EditText) findViewById(R.id.login_text_email);
		txtEmail.setOnClickListener(errorHandler);
		txtPassword = (EditText)findViewById(R.id.login_text_password);
		txtPassword.setOnClickListener(errorHandler);

		checkboxRemember = (CheckBox)findViewById(R.id.login_checkbox_remember);
		// The checkboxes take userData's values as they are at init time; later calls to update
		// set them again from the record.
		checkboxRemember.setChecked(userData.rememberPassword);
		checkboxRemember.setOnClickListener(errorHandler);
		lblRemember = (TextView)findViewById(R.id.login_label_remember);
		
		checkboxKeepPassword = (CheckBox)findViewById(R.id.login_checkbox_keep_password);
		checkboxKeepPassword.setChecked(userData.keepPassword);
		checkboxKeepPassword.setOnClickListener(errorHandler);
		lblKeep = (TextView)findViewById(R.id.login_label_keep);

		btnBack = (ImageButton) findViewById(R.id.account_login_button_back);
		btnBack.setOnClickListener(backHandler);

		btnSignIn = (Button) findViewById(R.id.account_login_button_signin);
		btnSignIn.setOnClickListener(signinHandler);

		btnHelp = (Button) findViewById(R.id.account_login_button_help);
		btnHelp.setOnClickListener(helpHandler);

		findViewById(R.id.login_button_forgot_password).setOnClickListener(new ForgotPasswordHandler());

		// The dialog is created once per init and reports the chosen type back through
		// onConfigTypeSelected.
		configDialog = new ConfigTypeDialog();
		configDialog.setDialogListener(this);

		return true;
	}

	@Override
	public void onAttachedToFlipper() {	
		super.onAttachedToFlipper();

        SharedData sharedData = eldanoApp.getSharedData();
        // Registering before validateVersion means any status reported during validation already
        // reaches onVersionChanged.
        sharedData.registerVersionListener(this);
        sharedData.validateVersion();
		
		// Hints, labels and button text are set again on every attach, and any errors left from a
		// previous visit are cleared.
		txtEmail.setHint(R.string.account_credentials_hint_email);
		txtEmail.setError(null);
		txtPassword.setHint(R.string.account_credentials_hint_password);
		txtPassword.setError(null);	
		lblRemember.setText(R.string.account_login_remember);
		lblKeep.setText(R.string.account_login_keep);
		btnSignIn.setText(R.string.account_welcome_signin);
		
		EldanoApp app = (EldanoApp) parentActivity.getApplication();
		TextView versionTextView = (TextView) findViewById(R.id.version_name);
		String versionName = ActivityUtils.getDisplayVersionNumber(parentActivity);
		switch (app.getConfig().getConfigType()) {
		case Live:
			versionName += " - " + "Live";
			break;
		case Demo:
			versionName += " - " + "Demo";
			break;
		case Test:
			versionName += " - " + "Test";
			break;		
		}
		versionTextView.setText(versionName);
	}
	
	@Override
	public void onDetachedFromFlipper() {
		super.onDetachedFromFlipper();
		
		// Pairs with the registration in onAttachedToFlipper, so the shared data stops calling a
		// view that is no longer shown.
		eldanoApp.getSharedData().unregisterVersionListener(this);		
	}
	
	@Override
	public void onClearErrors() {
		txtEmail.setError(null);
		txtPassword.setError(null);
		checkboxRemember.setError(null);
		checkboxKeepPassword.setError(null);
	}

	@Override
	public boolean isValid() {
		boolean result = false;

		String tempStr = txtEmail.getText().toString().trim();
		if (tempStr.isEmpty() == true) {
			Log.d(TAG, "The email is empty..");  
			txtEmail.setError(activityContext.getString(R.string.account_error_credentials_email_empty));
			txtEmail.requestFocus();
		}
		else if (FormatUtils.isValidEmail(tempStr) == false) {
			Log.d(TAG, "txtEmail is not a valid email...");
			txtEmail.setError(activityContext.getString(R.string.account_error_credentials_email_invalid));
			txtEmail.requestFocus();
		}
		else {
			tempStr = txtPassword.getText().toString().trim();
			if (tempStr.isEmpty() == true) {
				Log.d(TAG, "The password is empty..");  
				txtPassword.setError(activityContext.getString(R.string.account_error_credentials_password_empty));
				txtPassword.requestFocus();
			}
			else if (tempStr.length() > 64) {
				Log.d(TAG, "txtPassword length is bigger than 64 char...");
				txtPassword.setError(activityContext.getString(R.string.account_error_text_toolong_64));
				txtPassword.requestFocus();
			}
			else {
				// The record is written only when every check passes; a failed check leaves the
				// previous values in place.
				userData.email = txtEmail.getText().toString().trim();
				userData.password = txtPassword.getText().toString().trim();
				userData.keepPassword = checkboxKeepPassword.isChecked();
				userData.rememberPassword = checkboxRemember.isChecked();

				result = true;
			}
		}

		return result;
	}

	public void setOnFlowEventListener(AccountEvents.FlowListener handler) {
		handlerFlow = handler;
	}

	/**
	 * Copies field by field into the existing record instead of replacing it, so a reference
	 * obtained from getUser stays current.
	 */
	public void setUser(AccountModel.User user) {
		userData.email = user.email;
		userData.password = user.password;
		userData.keepPassword = user.keepPassword;
		userData.rememberPassword = user.rememberPassword;
	}

	public AccountModel.User getUser() {
		return userData;
	}

	/**
	 * Locked and InvalidCredentials only set an error. Otherwise the remember box is synced, and
	 * when remembering is on, the saved email is written and focus is requested only if the field
	 * was empty beforehand. The password is handled the same way, but only when keepPassword is
	 * set. When remembering is off, the record's keepPassword is forced to false, while the keep
	 * checkbox itself is left unchanged.
	 */
	public void update(ViewState state) {
		viewState = state;
		switch (viewState) {
		case Locked:
			txtEmail.setError(activityContext.getString(R.string.account_error_credentials_blocked));
			txtEmail.requestFocus();
			break;
		case InvalidCredentials:
			txtPassword.setError(activityContext.getString(R.string.account_error_credentials_invalid));
			txtPassword.requestFocus();
			break;
		default:			
			checkboxRemember.setChecked(userData.rememberPassword);
			if (userData.rememberPassword) {
				checkboxKeepPassword.setChecked(userData.keepPassword);
				
				String text = txtEmail.getText().toString();
				txtEmail.setText(userData.email);
				if (text.isEmpty()) {
					txtEmail.requestFocus();
				}
				
				if (userData.keepPassword) {
					text = txtPassword.getText().toString();
					txtPassword.setText(userData.password);
					if (text.isEmpty()) {
						txtPassword.requestFocus();
					}
				}
			} else {
				userData.keepPassword = false;
			}
			break;
		}
	}

	/*
	 * Listeners definitions
	 */

	@Override
	public void onConfigTypeSelected(ConfigType type) {
		// Closes the picker, switches the app config, relabels the version with the new type and
		// confirms the change with a toast.
		configDialog.dismiss();		
		eldanoApp.getConfig().changeTo(type);
				
		TextView versionTextView = (TextView) findViewById(R.id.version_name);
		String versionName = ActivityUtils.getDisplayVersionNumber(parentActivity);
		switch (eldanoApp.getConfig().getConfigType()) {
		case Live:
			versionName += " - " + "Live";
			break;
		case Demo:
			versionName += " - " + "Demo";
			break;
		case Test:
			versionName += " - " + "Test";
			break;		
		}
		versionTextView.setText(versionName);
		
		String string = eldanoApp.getString(R.string.app_config_toast_processing_done);
		eldanoApp.toastSuccess(string, Toast.LENGTH_SHORT);		
	}

	/*
	 * Helpers
	 */

	private void clearErrors() {
		txtEmail.setError(null);
		txtPassword.setError(null);
		checkboxRemember.setError(null);
		checkboxKeepPassword.setError(null);
	}

	/**
	 * Must be the last call on this view: later clicks or calls to update would dereference the
	 * fields nulled here. The banner views, dialog and app references are not cleared.
	 */
	public void destroy() {
		activityContext = null;
		userData = null;
		txtEmail = null;
		txtPassword = null;
		checkboxRemember = null;
		lblRemember = null;
		checkboxKeepPassword = null;
		lblKeep = null;
		btnBack = null;
		btnSignIn = null;
		btnHelp = null;
		errorHandler = null;
		backHandler = null;
		signinHandler = null;
		helpHandler = null;
		handlerFlow = null;
	}

	/*
	 * Event Handlers
	 */
	class ErrorHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			clearErrors();
		}
	}

	class SignInEventHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			// isValid has already shown the field error and moved focus on failure. On success,
			// stale errors are cleared and the record is handed on; without a listener nothing
			// further happens.
			if (isValid() == false) {
				Log.d(TAG, "SignInEventHandler - Invalid data into form...");
			}
			else {
				clearErrors();

				if (handlerFlow != null) {
					handlerFlow.onSignIn(userData);
				}
			}
		}
	}

	class BackEventHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			clearErrors();

			if (handlerFlow != null) {
				handlerFlow.onPrevious();
			}
		}
	}

	class ForgotPasswordHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			clearErrors();
			
			if (handlerFlow != null) {
				handlerFlow.onForgotPassword();
			}
		}
	}	

	class HelpEventHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Help opens only when the context this view was built with is an Activity.
			if (activityContext instanceof Activity) {
	            HelpActivity.startContextualHelpActivityWithoutSession((Activity) activityContext, HelpProvider.ContextualHelp.SignIn);
			}
		}
	}
	
	class ConfigEventHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			EldanoConfig cfg = eldanoApp.getConfig();
			// Without debug rights, tapping the version label does nothing.
			if (cfg.hasDebugRights()) {
				configDialog.show(parentActivity.getSupportFragmentManager(), "configType");			
			}
		}		
	}
	
	class VersionUpdateHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Tries the store app's market URI first. If starting it throws, the web store page is
			// opened instead. FLAG_ACTIVITY_NEW_TASK is needed in both cases because the activity
			// is started from the application context rather than from an Activity.
			Context context = eldanoApp.getApplicationContext();
			String appPackageName = context.getPackageName(); 
			try {
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				eldanoApp.startActivity(intent);
			}
			catch (Exception e) {
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				eldanoApp.startActivity(intent);
			}
		}
	}
	
	class VersionDismissHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Hides the banner only until the next onVersionChanged call shows it again.
			layoutUpdateVersion.setVisibility(GONE);
		}
	}

	@Override
	public void onVersionChanged() {
		ApplicationVersionStatus appStatus = eldanoApp.getVersion().getStatus();
		switch (appStatus) {
		case UPDATE:
			// UPDATE shows the dismiss button and DEPRECATED hides it; both show the recommended
			// version. Every other status hides the banner.
			btnDismissVersion.setVisibility(View.VISIBLE);
			layoutUpdateVersion.setVisibility(View.VISIBLE);			
			// The message resource receives the recommended version as its format argument.
			String updateMessage = eldanoApp.getString(R.string.app_version_update_available, eldanoApp.getVersion().getRecommended());
			lblUpdateVersion.setText(updateMessage);			
			break;

		case DEPRECATED:
			btnDismissVersion.setVisibility(View.GONE);
			layoutUpdateVersion.setVisibility(View.VISIBLE);
			updateMessage = eldanoApp.getString(R.string.app_version_deprecated, eldanoApp.getVersion().getRecommended());
			lblUpdateVersion.setText(updateMessage);
			break;
			
		default:
			layoutUpdateVersion.setVisibility(View.GONE);
			break;	
		}
	}
}
