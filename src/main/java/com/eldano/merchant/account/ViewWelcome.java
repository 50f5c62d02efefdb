/*
 * Sends the user into one of the account flows from the welcome screen. Sign-in calls
 * FlowListener.onBegin, and the online register button opens a sign-up URL through a VIEW intent.
 * The in-app register button shows an AccountTypeDialog, and the type chosen there calls onBegin
 * on the business, professional or staff listener. The splash animation started in init calls
 * onFrameChanged each time its frame changes, and each call moves the marketing flipper on by one
 * page. Listeners are set from outside through the setters, and destroy stops the animation and
 * clears all references.
 */
package com.eldano.merchant.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.AccountType;
import com.eldano.ui.AnimSplashProgress;

/**
 * First account screen: sign-in, a link to online sign-up, the in-app registration, and a
 * marketing flipper that the splash animation advances.
 */
public class ViewWelcome extends AccountView
	implements AnimSplashProgress.OnFrameChangeListener, AccountTypeDialog.DialogListener {
	//###########################################################
	// Private Constants
	//###########################################################
	private static final String TAG = "ViewWelcome";

	//###########################################################
	// Private Members
	//###########################################################
	// Application Object
	private EldanoApp eldanoApp;

	// The dialog and layouts
	private AccountTypeDialog selectionDialog;

	// Marketting flipper and animation
	private ViewFlipper flipperMarketting;
	/**
	 * destroy calls stop on this without a null check, so init must have run before destroy.
	 */
	private AnimSplashProgress progressAnim;

	private Button btnSignIn;
	private Button btnRegister;	

	// Handlers
	private SignInEventHandler signinHandler;
	private RegisterEventHandler registerHandler;	

	// Used for handling events
	private AccountEvents.FlowListener flowListener;
	private AccountEvents.ProListener proListener;
	/**
	 * onAccountTypeSelected calls these three listeners without a null check, so each setter must
	 * be called before a type is picked in the dialog.
	 */
	private AccountEvents.BusinessListener businessListener;
	private AccountEvents.StaffListener staffListener;

	//###########################################################
	// Constructors
	//###########################################################
	public ViewWelcome(Context context) {
		super(context);
		createLayout();
	}

	public ViewWelcome(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout();
	}

	public ViewWelcome(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLayout();
	}

	//###########################################################
	// Implementation Method(s)
	//###########################################################
	private void createLayout() {
		// Create internal event handlers
		this.signinHandler = new SignInEventHandler();
		this.registerHandler = new RegisterEventHandler();
	}

	/**
	 * Must run before onAttachedToFlipper, which reads eldanoApp and the buttons. The activity's
	 * Application must be a EldanoApp, or the cast throws.
	 */
	public boolean init(FragmentActivity activity) {
		// Retrieve the application object
		this.eldanoApp = (EldanoApp)activity.getApplication();

		// Retrieve the welcome icon with animation activated
		this.progressAnim = (AnimSplashProgress)this.findViewById(R.id.splash_loading_anim);
		this.progressAnim.init();
		// Each frame change moves the flipper through onFrameChanged, so this delay also sets how
		// long each marketing page stays on screen.
		this.progressAnim.setFrameDelay(6000);
		this.progressAnim.setFrameChangeListener(this);
		// The animation starts before the flipper is assigned further down, which is why
		// onFrameChanged checks the flipper for null.
		this.progressAnim.start();

		// Retrieve the buttons widgets
		this.btnSignIn = (Button)this.findViewById(R.id.welcome_button_signin);
		this.btnSignIn.setOnClickListener(this.signinHandler);
		this.btnRegister = (Button)this.findViewById(R.id.welcome_button_register);
		this.btnRegister.setOnClickListener(this.registerHandler);

		// Animation for the marketting view flipper 
		Context context = this.eldanoApp.getApplicationContext();
		this.flipperMarketting = (ViewFlipper)this.findViewById(R.id.marketting_flipper);
		this.flipperMarketting.setInAnimation(context, R.anim.slide_left_in);
		this.flipperMarketting.setOutAnimation(context, R.anim.slide_left_out);

		// Also, create the account selection dialog
		this.selectionDialog = new AccountTypeDialog();
		this.selectionDialog.setDialogListener(this);
		// The in-app registration: the type chosen in the dialog starts its flow.
		this.findViewById(R.id.welcome_button_register_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown under the tag "accountType", and the choice comes back to
				// onAccountTypeSelected through the listener set just above.
				selectionDialog.show(activity.getSupportFragmentManager(), "accountType");
			}
		});

		return true;
	}

	@Override
	public void onAttachedToFlipper() {
		super.onAttachedToFlipper();

		// Set the button texts
		Context context = this.eldanoApp.getApplicationContext();
		this.btnSignIn.setText(context.getString(R.string.account_welcome_signin));
		this.btnRegister.setText(context.getString(R.string.account_welcome_register));
	}
	
	@Override
	public void onDetachedFromFlipper() {
	}
	
	@Override
	public void onAccountTypeSelected(AccountType type) {
		// The dialog is dismissed before any flow begins. A type with no matching case only closes
		// the dialog.
		this.selectionDialog.dismiss();
		switch (type) {
			case Business : this.businessListener.onBegin(); break;
			case Professional : this.proListener.onBegin(); break;
			case Staff : this.staffListener.onBegin(); break;
			default :  
				break;
		}
	}

	//###########################################################
	// Public Method(s)
	//###########################################################
	public void setOnFlowEventListener(AccountEvents.FlowListener listener) {
		this.flowListener = listener;
	}
	public void setOnProEventListener(AccountEvents.ProListener listener) {
		this.proListener = listener;
	}
	public void setOnBusinessEventListener(AccountEvents.BusinessListener listener) {
		this.businessListener = listener;
	}
	public void setOnStaffEventListener(AccountEvents.StaffListener listener) {
		this.staffListener = listener;
	}

	//###########################################################
	// Interface OnFrameChangeListener
	//###########################################################
	@Override
	public void onStarted() {
	}
	
	@Override
	public void onFrameChanged(int newFrameIndex) {
		// The flipper is null before init assigns it and after destroy clears it, which happens
		// before the animation is stopped. This check skips any frames that arrive in those
		// windows.
		if (this.flipperMarketting != null)
			this.flipperMarketting.showNext();
	}

	@Override
	public void onEnded() {
	}

	//###########################################################
	// Public Method(s)
	//###########################################################
	public void destroy() {
		this.eldanoApp = null;

		this.flipperMarketting = null;
		this.progressAnim.stop();
		this.progressAnim = null;
		this.btnSignIn = null;
		this.btnRegister = null;

		this.selectionDialog = null;

		this.signinHandler = null;
		this.registerHandler = null;

		this.flowListener = null;
		this.proListener = null;
		this.businessListener = null;
		this.staffListener = null;
	}

	//###########################################################
	// Internal Class(es)
	//###########################################################
	class SignInEventHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Sign-in does nothing until setOnFlowEventListener has been called.
			if (flowListener != null)
				flowListener.onBegin();
		}
	}

	class RegisterEventHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Open the online sign-up page
			String url = getResources().getString(R.string.account_url_signUp_online);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
		    v.getContext().startActivity(i);
		}
	}

	class StaffEventHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Starts the staff flow directly, or does nothing while no staff listener is set.
			if (staffListener != null)
				staffListener.onBegin();
		}
	}

	class BusinessEventHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Starts the business flow directly, or does nothing while no business listener is
			// set.
			if (businessListener != null)
				businessListener.onBegin();
		}
	}
}
