/*
 * Runs the merchant app's sign-in and account-registration screens inside one activity, where
 * every screen is a child of a single view flipper and the ViewState enum names each child by its
 * index. User actions on the screens reach four inner handler objects: flow, professional,
 * business and staff. Sign-in results from the session reach a fifth handler. The handlers send
 * backend requests tagged with request ids, and responses return through onAPIMethodCompleted or
 * onAPIMethodFailed, which route them by id to process methods that parse the JSON, fill a screen
 * and flip to the next one. All of these share the lifecycle state, the current ViewState, the
 * inFlow flag and accountType; these decide whether late callbacks are acted on and which screen
 * reappears on resume.
 */
package com.eldano.merchant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.eldano.backend.EldanoAPIError;
import com.eldano.backend.EldanoAPIMethodCallback;
import com.eldano.backend.EldanoAPIMethodResult;
import com.eldano.dal.AppointmentProvider;
import com.eldano.merchant.account.AccountEvents;
import com.eldano.merchant.account.AccountFlipper;
import com.eldano.merchant.account.AccountModel;
import com.eldano.merchant.account.AccountView;
import com.eldano.merchant.account.ViewAgreement;
import com.eldano.merchant.account.ViewBusiness;
import com.eldano.merchant.account.ViewBusinessPro;
import com.eldano.merchant.account.ViewCompletion;
import com.eldano.merchant.account.ViewConnecting;
import com.eldano.merchant.account.ViewCredentials;
import com.eldano.merchant.account.ViewCredentialsPro;
import com.eldano.merchant.account.ViewForgotPwd;
import com.eldano.merchant.account.ViewIdentity;
import com.eldano.merchant.account.ViewIdentityPro;
import com.eldano.merchant.account.ViewLogin;
import com.eldano.merchant.account.ViewProfiles;
import com.eldano.merchant.account.ViewPromo;
import com.eldano.merchant.account.ViewPromoFailed;
import com.eldano.merchant.account.ViewStaff;
import com.eldano.merchant.account.ViewStaffVerifyInvite;
import com.eldano.merchant.account.ViewWelcome;
import com.eldano.model.AccountType;
import com.eldano.model.Profile;
import com.eldano.model.Segment;

import java.util.ArrayList;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

/**
 * The activity implements the API callback itself, so it receives every response; each handler is
 * constructed with this activity as its callback and sets it as the API's default listener before
 * sending a request.
 */
public class AccountActivity extends SherlockFragmentActivity implements EldanoAPIMethodCallback {

	/* Logging constants */
	private static final String TAG = "LoginActivity";

	/**
	 * A coarse mirror of the lifecycle, updated in each lifecycle method; Zombie is the initial
	 * value and the value after onDestroy, and every API callback and error handler below does
	 * nothing while it holds.
	 */
	private static enum State {
		Zombie, Created, Started, Running
	}

	
	/* MAIN ELDANO CLASS INSTANCE */
	private EldanoApp eldanoApp;

	// View instance
	private AccountFlipper flipperMain;
	/**
	 * One reference per flipper screen, looked up in initializeUi and released in onDestroy;
	 * getViewFromState maps a ViewState back to the matching field.
	 */
	private ViewWelcome viewWelcome;
	private ViewLogin viewLogin;
	private ViewForgotPwd viewForgotPassword;
	private ViewProfiles viewProfiles;
	private ViewConnecting viewConnecting;
	private ViewIdentityPro viewIdentityPro;
	private ViewIdentity viewIdentity;
	private ViewPromo viewPromo;
	private ViewPromoFailed viewPromoFailed;
	private ViewBusiness viewBusiness;
	private ViewBusinessPro viewBusinessPro;
	private ViewCredentials viewCredentials;
	private ViewCredentialsPro viewCredentialsPro;
	private ViewAgreement viewAgreement;
	private ViewCompletion viewCompletion;
	private ViewStaff viewStaff;
	private ViewStaffVerifyInvite viewStaffVerifyInvite;

	// Progress UI
	private View viewProgress;
	/**
	 * Text shown inside the progress overlay; each show*Progress helper sets it before calling
	 * showProgress(true).
	 */
	private TextView viewProgressMessage;

	// Others
	private boolean hasViewBeenAttachedOnce;
	/**
	 * Handlers are created in initializeData and must exist before initializeUi attaches them as
	 * listeners to the screens.
	 */
	private LoginEventHandler handlerLogin;
	private AccountEventHandler handlerFlow;
	private BusinessAccountHandler handlerBusiness;
	private ProAccountHandler handlerPro;
	private StaffAccountHandler handlerStaff;
	/**
	 * Login values read from persistence at startup, used to prefill the login screen and, after a
	 * successful sign-in, as the baseline for deciding which login fields changed and must be
	 * saved.
	 */
	private AccountModel.User defaultUser;
	/**
	 * Read once from app persistence; when true, onResume opens the welcome screen instead of a
	 * prefilled login screen, and initializeUi leaves the login form empty.
	 */
	private boolean firstExecution;

	// Instance data
	private State activityState = State.Zombie;

	// Constants
	// Bundle state keys
	private static final String STATE_FLOW = "stateInFlow";
	/**
	 * Holds the integer value of the shown ViewState, converted back through ViewState.fromInteger
	 * on restore.
	 */
	private static final String STATE_VIEW = "stateView";

	// View types
	public static enum ViewState {
		/**
		 * Each value is the zero-based index of the matching child in the flipper layout.
		 * nextView, previousView and setView turn a child index back into a ViewState, so
		 * reordering the layout children or these numbers breaks navigation, back handling and
		 * state restore. For example, flipping to the login screen records Login only if that
		 * screen is the eleventh child, at index 10.
		 */
		Welcome(0), IdentityPro(1), IdentityBusiness(2), Promo(3), PromoFailed(
				4), InfoBusinessPro(5), InfoBusiness(6), CredentialsPro(7), CredentialsBusiness(
				8), Completion(9), Login(10), Login_Forgot_Password(11), Staff(
				12), StaffVerifyInvite(13), Profile(14), Agreement(15), Connecting(
				16);

		/**
		 * Reverse map from integer value to constant, filled once by the static block from every
		 * constant.
		 */
		private static final SparseArray<ViewState> lookup = new SparseArray<ViewState>();
		static {
			for (ViewState state : EnumSet.allOf(ViewState.class)) {
				lookup.put(state.getValue(), state);
			}
		}

		private int value;

		private ViewState(int v) {
			value = v;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Values outside 0 to 16 give null, for example fromInteger(-1) or fromInteger(17); values
		 * in range resolve through the lookup table.
		 */
		public static ViewState fromInteger(int idx) {
			if (idx < Welcome.getValue() || idx > Connecting.getValue())
				return null;
			return lookup.get(idx);
		}
	}

	/* Activity State */
	private ViewState viewState = ViewState.Welcome;

	/* Request ids */
	final int REQUEST_GET_SEGMENTS = 0;
	/**
	 * Request ids tag each API call and serve as the case labels in onAPIMethodCompleted and the
	 * test in onAPIMethodFailed, so every id must stay distinct from the others.
	 */
	final int REQUEST_GET_MATCHES = 1;
	final int REQUEST_VALIDATE_PROMO = 2;
	final int REQUEST_FORGOT_PWD = 11;
	final int REQUEST_RECOVER_PWD = 12;
	final int REQUEST_CONFIRM_INVITE = 13;
	final int REQUEST_BLOCK_ACCOUNT = 14;
	final int REQUEST_RESEND_CONFIRMATION = 15;
	final int REQUEST_REGISTRATION_PRO = 19;
	final int REQUEST_REGISTRATION_BUSINESS = 20;
	final int REQUEST_REGISTRATION_STAFF = 21;
	final int REQUEST_REGISTRATION_STAFF_VERIFY_INVITE = 22;
	
	/* Others */
	private boolean inFlow;
	/**
	 * Set by the professional and business handlers' onBegin. It chooses which screen's business
	 * and segment lists the API responses fill, and where Back from the agreement screen leads.
	 * Before either flow starts it is null, and any value other than Business selects the
	 * professional screens.
	 */
	private AccountType accountType;

	/**
	 * Loads the persisted login values and creates the handlers. The sign-in listener is
	 * registered with the session held by the application object, so onDestroy must unregister it.
	 */
	private void initializeData() {

		// Reset here, then possibly overwritten from the saved bundle in onCreate.
		inFlow = false;

		/* Create the View Model User information for Login */
		defaultUser = new AccountModel.User();
		AppPersistence appPrefs = eldanoApp.getAppPersistence();
		defaultUser.email = appPrefs.getLoginEmail();
		defaultUser.password = appPrefs.getLoginPassword();
		defaultUser.rememberPassword = appPrefs.getRememberPassword();
		defaultUser.keepPassword = appPrefs.getKeepPassword();
		firstExecution = appPrefs.getFirstExecution();

		// Instantiate event handlers
		handlerLogin = new LoginEventHandler(this);
		handlerFlow = new AccountEventHandler(this);
		handlerPro = new ProAccountHandler(this);
		handlerBusiness = new BusinessAccountHandler(this);
		handlerStaff = new StaffAccountHandler(this);

		/* Register for sign-in events */
		eldanoApp.getSession().registerSignInEventListener(handlerLogin);
	}

	/**
	 * Binds each screen to the flow handler plus the handler of every registration flow the screen
	 * belongs to, and gives each screen its analytics name. The welcome and completion screens
	 * serve several flows, so they receive several handlers.
	 */
	private void initializeUi() {

		// Initialize main content
		flipperMain = (AccountFlipper) findViewById(R.id.login_flipper_main);
		// Default forward animation; every later flip sets its own animations through nextView,
		// previousView or setView.
		flipperMain.setInAnimation(this, R.anim.slide_left_in); // TODO
																// Button
																// Release
																// animation
		flipperMain.setOutAnimation(this, R.anim.slide_left_out);

		// Used to determine when to send a GA for the specific screen
		hasViewBeenAttachedOnce = false;

		// Welcome screen
		viewWelcome = (ViewWelcome) findViewById(R.id.view_welcome);
		viewWelcome.init(this);
		viewWelcome.setOnFlowEventListener(handlerFlow);
		viewWelcome.setOnProEventListener(handlerPro);
		viewWelcome.setOnBusinessEventListener(handlerBusiness);
		viewWelcome.setOnStaffEventListener(handlerStaff);
		viewWelcome.enableGAScreenTracking("Welcome");

		// Login screen
		viewLogin = (ViewLogin) findViewById(R.id.view_login);
		viewLogin.init(this);
		viewLogin.setOnFlowEventListener(handlerFlow);
		viewLogin.enableGAScreenTracking("Login");
		// On a first run the login form stays empty; on later runs it is prefilled with the stored
		// email, password and remember/keep choices.
		if (!firstExecution) {
			viewLogin.setUser(defaultUser);
		}

		// Forgot password
		viewForgotPassword = (ViewForgotPwd) findViewById(R.id.view_forgot_pwd);
		viewForgotPassword.init(this);
		viewForgotPassword.setOnFlowEventListener(handlerFlow);
		viewForgotPassword.enableGAScreenTracking("Forgot Password");

		// User profiles - When an account is registered under multiple modes
		viewProfiles = (ViewProfiles) findViewById(R.id.view_profiles);
		viewProfiles.init(this);
		viewProfiles.setOnFlowEventListener(handlerFlow);
		viewProfiles.enableGAScreenTracking("Select Profiles");

		// Connection status
		viewConnecting = (ViewConnecting) findViewById(R.id.view_connecting);
		viewConnecting.init(this);
		viewConnecting.setOnFlowEventListener(handlerFlow);
		viewConnecting.enableGAScreenTracking("Connecting");
		
		// Professional Account - 0. Identity View
		viewIdentityPro = (ViewIdentityPro) findViewById(R.id.view_identity_pro);
		viewIdentityPro.init(this);
		viewIdentityPro.setOnFlowEventListener(handlerFlow);
		viewIdentityPro.setOnProEventListener(handlerPro);
		viewIdentityPro.enableGAScreenTracking("Register Pro - Identity");

		// Professional Account - 1. Business Details
		viewBusinessPro = (ViewBusinessPro) findViewById(R.id.view_business_pro);
		viewBusinessPro.init(this);
		viewBusinessPro.setOnFlowEventListener(handlerFlow);
		viewBusinessPro.setOnProEventListener(handlerPro);
		viewBusinessPro.enableGAScreenTracking("Register Pro - Business Details");

		// Professional Account - 2. Account Creation
		viewCredentialsPro = (ViewCredentialsPro) findViewById(R.id.view_credentials_pro);
		viewCredentialsPro.init(this);
		viewCredentialsPro.setOnFlowEventListener(handlerFlow);
		viewCredentialsPro.setOnProEventListener(handlerPro);
		viewCredentialsPro.enableGAScreenTracking("Register Pro - Account Creation");
		
		// Business Account - 0. Identity View
		viewIdentity = (ViewIdentity) findViewById(R.id.view_identity);
		viewIdentity.init(this);
		viewIdentity.setOnFlowEventListener(handlerFlow);
		viewIdentity.setOnBusinessEventListener(handlerBusiness); 
		viewIdentity.enableGAScreenTracking("Register Business - Identity");

		// Business Account - 1. Promo
		viewPromo = (ViewPromo) findViewById(R.id.view_promo);
		viewPromo.init(this);
		viewPromo.setOnFlowEventListener(handlerFlow);
		viewPromo.setOnBusinessEventListener(handlerBusiness);
		viewPromo.setOnProEventListener(handlerPro);
		viewPromo.enableGAScreenTracking("Register - Promo Code");
		
		// Business Account - 1. Promo Code Failed
		viewPromoFailed = (ViewPromoFailed) findViewById(R.id.view_promo_failed);
		viewPromoFailed.init(this);
		viewPromoFailed.setOnFlowEventListener(handlerFlow);
		viewPromoFailed.setOnBusinessEventListener(handlerBusiness);
		viewPromoFailed.setOnProEventListener(handlerPro);
		viewPromoFailed.enableGAScreenTracking("Register - Promo Code Failed");
		
		// Business Account - 2. Business Details
		viewBusiness = (ViewBusiness) findViewById(R.id.view_business);
		viewBusiness.init(this);
		viewBusiness.setOnFlowEventListener(handlerFlow);
		viewBusiness.setOnBusinessEventListener(handlerBusiness);
		viewBusiness.enableGAScreenTracking("Register Business - Business Details");

		// Business Account - 3. Account Creation
		viewCredentials = (ViewCredentials) findViewById(R.id.view_credentials);
		viewCredentials.init(this);
		viewCredentials.setOnFlowEventListener(handlerFlow);
		viewCredentials.setOnBusinessEventListener(handlerBusiness);
		viewCredentials.enableGAScreenTracking("Register Business - Account Creation");

		// Agreement viewer 
		viewAgreement = (ViewAgreement) findViewById(R.id.view_agreement);
		viewAgreement.init(this);
		viewAgreement.setOnFlowEventListener(handlerFlow);
		viewAgreement.enableGAScreenTracking("Register - View Agreement");
		
		// Completion - final step
		viewCompletion = (ViewCompletion) findViewById(R.id.view_completion);
		viewCompletion.init(this);
		viewCompletion.setOnFlowEventListener(handlerFlow);
		viewCompletion.setOnProEventListener(handlerPro);
		viewCompletion.setOnStaffEventListener(handlerStaff);
		viewCompletion.setOnBusinessEventListener(handlerBusiness);
		viewCompletion.enableGAScreenTracking("Register - Conclusion");

		// Staff 
		viewStaff = (ViewStaff) findViewById(R.id.view_staff);
		viewStaff.init(this);
		viewStaff.setOnFlowEventListener(handlerFlow);
		viewStaff.setOnStaffEventListener(handlerStaff);
		viewStaff.enableGAScreenTracking("Register Personnel - Create Account");
		
		// Staff - Verify Invite Code
		viewStaffVerifyInvite = (ViewStaffVerifyInvite) findViewById(R.id.view_staff_verify_invite);
		viewStaffVerifyInvite.init(this);
		viewStaffVerifyInvite.setOnFlowEventListener(handlerFlow);
		viewStaffVerifyInvite.setOnStaffEventListener(handlerStaff);
		viewStaffVerifyInvite.enableGAScreenTracking("Register Personnel - Verify Invite");

		// Progress UI elements
		viewProgress = findViewById(R.id.login_layout_status);
		viewProgressMessage = (TextView) findViewById(R.id.login_status_message);

	}

	// Life Cycle
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_activity);
		eldanoApp = (EldanoApp) getApplication();
		// initializeData must run before initializeUi, because the UI wiring reads the handlers,
		// defaultUser and firstExecution that it sets up.
		initializeData();
		initializeUi();

		// Read bundle values if any (form before)
		if (savedInstanceState != null) {
			// Restores which screen was showing; onResume uses viewState only when inFlow is true.
			inFlow = savedInstanceState.getBoolean(STATE_FLOW);
			int stateValue = savedInstanceState.getInt(STATE_VIEW);
			viewState = ViewState.fromInteger(stateValue);
		}

		// Created is set only after the views and handlers exist, so callbacks before this point
		// still see Zombie.
		activityState = State.Created;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the internal flow state and the displayed View
		savedInstanceState.putBoolean(STATE_FLOW, inFlow);
		// Stores the integer form, which makes the round trip through ViewState.fromInteger on
		// restore.
		savedInstanceState.putInt(STATE_VIEW, viewState.getValue());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Repeats the restore done in onCreate; Android calls this after onStart, so the values
		// are in place before onResume chooses the screen.
		inFlow = savedInstanceState.getBoolean(STATE_FLOW);
		int stateValue = savedInstanceState.getInt(STATE_VIEW);
		viewState = ViewState.fromInteger(stateValue);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// hasViewBeenAttachedOnce becomes true at the end of the first onResume, so only restarts
		// re-send the analytics screen event, and they send it for the screen that is currently
		// shown.
		if (hasViewBeenAttachedOnce) {
			// Resend the GA screen event for the view being displayed again
			getViewFromState(viewState).sendGAScreenEvent();
		}

		activityState = State.Started;
	}

	@Override
	protected void onResume() {

		super.onResume();

		/* Register to listen for default API callbacks */
		eldanoApp.getApi().setDefaultCallWeakRefListener(this);
		// Errors flagged by the API while this activity was not listening are handled now that it
		// has re-registered. The state is Started here, not Zombie, so the handlers act, but any
		// screen change they make is replaced by the screen choice just below.
		handlePendingAPIErrors();

		/* Check for any previous sessions */
		if (eldanoApp.getSession().isActive()) {

			/* An active session exists, proceed to booked appointments */
			EldanoApp.navigateFromTopTo(this, new Intent(this, CalendarActivity.class));
			// With an active session the activity skips sign-in entirely and opens the calendar.
			overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);

		} else {

			/* No active session, prompt user for sign-in. */
			AccountView view;
			// inFlow is true on every resume after the first, because it is set below, or when
			// restored from a bundle, so the last shown screen reappears. Otherwise the first-run
			// flag chooses between the welcome screen and a login screen refilled with the stored
			// user and reset to its Normal state.
			if (inFlow) {
				view = getViewFromState(viewState);
			} else {
				if (firstExecution) {
					view = viewWelcome;					
				} else {
					viewLogin.setUser(defaultUser);
					viewLogin.update(ViewLogin.ViewState.Normal);
					view = viewLogin;
				}
			}
			nextView(view);
		}
		hasViewBeenAttachedOnce = true;
		// Setting inFlow here means the screen is chosen from persisted values only on the first
		// resume of each activity instance.
		inFlow = true;

		activityState = State.Running;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Steps the state back to Started, so callbacks during a pause are still processed.
		activityState = State.Started;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Steps back to Created, which is still not Zombie, so responses arriving while stopped
		// are still applied to the screens.
		activityState = State.Created;
	}

	@Override
	protected void onDestroy() {
		// Unregisters from the session, tears down every screen and drops references. Zombie is
		// set last, so API callbacks that arrive afterwards fail the activityState checks.
		super.onDestroy();
		defaultUser = null;
		// The session holds handlerLogin, an inner class that refers back to this activity, so the
		// handler is removed from the session before the reference is dropped.
		if (handlerLogin != null) {
			eldanoApp.getSession().unregisterSignInEventListener(handlerLogin);
			handlerLogin = null;
		}
		handlerFlow = null;
		handlerPro = null;
		handlerBusiness = null;
		handlerStaff = null;
		eldanoApp = null;
		flipperMain = null;
		if (viewWelcome != null) {
			viewWelcome.destroy();
			viewWelcome = null;
		}
		if (viewLogin != null) {
			viewLogin.destroy();
			viewLogin = null;
		}
		if (viewForgotPassword != null) {
			viewForgotPassword.destroy();
			viewForgotPassword = null;
		}
		if (viewProfiles != null) {
			viewProfiles.destroy();
			viewProfiles = null;
		}
		if (viewConnecting != null) {
			viewConnecting.destroy();
			viewConnecting = null;
		}
		if (viewPromo != null) {
			viewPromo.destroy();
			viewPromo = null;
		}
		if (viewPromoFailed != null) {
			viewPromoFailed.destroy();
			viewPromoFailed = null;
		}
		 
		if (viewIdentityPro != null) {
			viewIdentityPro.destroy();
			viewIdentityPro = null;
		}
		if (viewCredentialsPro != null) {
			viewCredentialsPro.destroy();
			viewCredentialsPro = null;
		}
		if (viewIdentity != null) {
			viewIdentity.destroy();
			viewIdentity = null;
		}
		if (viewBusiness != null) {
			viewBusiness.destroy();
			viewBusiness = null;
		}
		if (viewBusinessPro != null) {
			viewBusinessPro.destroy();
			viewBusinessPro = null;
		}
		if (viewCredentials != null) {
			viewCredentials.destroy();
			viewCredentials = null;
		}
		if (viewAgreement != null) {
			viewAgreement.destroy();
			viewAgreement = null;
		}
		if (viewCompletion != null) {
			viewCompletion.destroy();
			viewCompletion = null;
		}
		if (viewStaff != null) {
			viewStaff.destroy();
			viewStaff = null;
		}
		if (viewStaffVerifyInvite != null) {
			viewStaffVerifyInvite.destroy();
			viewStaffVerifyInvite = null;
		}
		viewProgress = null;
		viewProgressMessage = null;
		activityState = State.Zombie;
		System.gc();
	}

	// Callback/Event handlers
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed() {
		// Hides any progress overlay first, whatever screen is shown. On the welcome screen the
		// default Back behaviour runs and finishes the activity; everywhere else the flow steps
		// back one screen.
		showProgress(false);
		if (viewState != ViewState.Welcome)
			processBackEvent();
		else
			super.onBackPressed();
	}

	// Private methods
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	private AccountView getViewFromState(ViewState state) {
		// Maps a ViewState to its screen field. Welcome and any other value without a case fall to
		// the default branch and give the welcome screen. Used on restart and resume to find the
		// restored screen again.
		AccountView view;
		switch (state) {
		case IdentityPro:
			view = viewIdentityPro;
			break;
		case IdentityBusiness:
			view = viewIdentity;
			break;
		case Promo:
			view = viewPromo;
			break;
		case PromoFailed:
			view = viewPromoFailed;
			break;
		case InfoBusinessPro:
			view = viewBusinessPro;
			break;
		case InfoBusiness:
			view = viewBusiness;
			break;
		case CredentialsPro:
			view = viewCredentialsPro;
			break;
		case CredentialsBusiness:
			view = viewCredentials;
			break;
		case Completion:
			view = viewCompletion;
			break;
		case Login:
			view = viewLogin;
			break;
		case Login_Forgot_Password:
			view = viewForgotPassword;
			break;
		case Staff:
			view = viewStaff;
			break;
		case StaffVerifyInvite:
			view = viewStaffVerifyInvite;
			break;
		case Profile:
			view = viewProfiles;
			break;
		case Agreement:
			view = viewAgreement;
			break;
		case Connecting:
			view = viewConnecting;
			break;
		default:
			view = viewWelcome;
			break;
		}
		return view;
	}

	/**
	 * Picks the screen that comes before the current one in each flow and flips back to it. Shared
	 * by the Back key, by the screens' onPrevious events and, through onBackPressed, by a failed
	 * connection.
	 */
	private void processBackEvent() {

		AccountView view;

		switch (viewState) {
			// From the IDENTITY pages, return to Welcome screen
			case IdentityPro:
			case IdentityBusiness: {
				view = viewWelcome;
				break;
			}
			// From the PROMO, return to IDENTITY page
			case Promo: {
				// The promo screens serve both registration flows, so the account type recorded on
				// each of them decides which identity screen comes before it.
				view = (viewPromo.getAccountType() == AccountType.Business) ? viewIdentity : viewIdentityPro;
				break;
			}
			case PromoFailed: {
				view = (viewPromoFailed.getAccountType() == AccountType.Business) ? viewIdentity : viewIdentityPro;
				break;
			}
			// From the BUSINESS INFO PRO page, return to IDENTITY PRO page
			case InfoBusinessPro: {
				view = viewIdentityPro;
				break;
			}
			// From the BUSINESS INFO page, return to IDENTITY page
			case InfoBusiness: {
				view = viewIdentity;
				break;
			}
			// From the ACCOUNT CREATION PRO page, return to BUSINESS INFO PRO page
			case CredentialsPro: {
				view = viewBusinessPro;
				break;
			}
			// From the ACCOUNT CREATION page, return to BUSINESS INFO page
			case CredentialsBusiness: {
				view = viewBusiness;
				break;
			}

			// Completion page
			case Completion: {
				// Completion serves all three registration flows; its view state, set when the
				// registration was sent, picks the credentials or staff screen to return to. Any
				// state other than Professional or Staff returns to the business credentials
				// screen.
				switch (viewCompletion.getViewState()) {
					case Professional:
						view = viewCredentialsPro;
						break;
					case Staff:
						view = viewStaff;
						break;
					default:
						view = viewCredentials;
						break;
				}
				break;
			}
			// From login, return to main view
			case Login: {
				view = viewWelcome;
				break;
			}
			// From the LOGIN - FORGOT PWD, return to LOGIN dialog
			case Login_Forgot_Password: {
				view = viewLogin;
				break;
			}
			// From the STAFF, return to VERIFY INVITE code page
			case Staff: {
				view = viewStaffVerifyInvite;
				break;
			}
			// From the STAFF VERIFY INVITE, return to Welcome code page
			case StaffVerifyInvite: {
				view = viewWelcome;
				break;
			}
			// From the PROFILE, return to Login code page
			case Profile: {
				view = viewLogin;
				break;
			}
			// From the LEGAL AGREEMENT, return to the CREDENTIALS page of the account type
			case Agreement: {
				// Uses the activity-wide accountType; any value other than Business, including
				// null before any flow started, returns to the professional credentials screen.
				view = (accountType == AccountType.Business) ? viewCredentials : viewCredentialsPro;
				break;
			}
			// From the CONNECTING, return to LOGIN page
			case Connecting: {
				view = viewLogin;
				break;
			}
			// Welcome, the only constant without a case here, reaches this branch only through
			// onPrevious, because onBackPressed never calls this method on Welcome.
			default: {
				Log.d(TAG, "AccountEventHandler:onPrevious - Unsupported event...");
				view = viewWelcome;
				break;
			}
		}
		// Close the session opened during sign-in
		if (viewState == ViewState.Profile || viewState == ViewState.Connecting)
			eldanoApp.closeSession(AccountActivity.this, false);
		
		// Profile selection and connecting come after sign-in has opened a session, so the session
		// is closed above before returning to login. Leaving the connecting screen jumps to login
		// without animation, and every other back step slides to the right.
		if (viewState == ViewState.Connecting) {
			setView(view);
		} else {
			previousView(view);
		}
	}

	/**
	 * Turns a numeric reason from a staff response into a message the user can read, using the
	 * shared provider helper.
	 */
	private String translateStaffRegistrationReasonCode(int reasonCode) {
		return AppointmentProvider.translateReasonErrorCode(this, reasonCode);
	}

	/**
	 * Handles the forgot-password response. An accepted request switches the forgot screen to its
	 * Recover state, with a message built from the requested delivery mode, the mode actually used
	 * and the recipient. A refused request shows an invalid-user toast and shows the forgot screen
	 * again. The progress overlay is hidden in every outcome, a JSON error included.
	 */
	private void processPasswordRequested(JSONObjectEx jsonData) {
		try {
			boolean operationAccepted = jsonData.getBoolean("accepted");
			if (operationAccepted) {
				int requestedMode = jsonData.getInt("requested_mode");
				int actualMode = jsonData.getInt("used_mode");
				String recipient = jsonData.getString("recipient");
				viewForgotPassword.update(ViewForgotPwd.ViewState.Recover);
				viewForgotPassword.setRecoveryMessage(requestedMode, actualMode, recipient);
			} else {
				eldanoApp.toastFailure(getResources().getString(R.string.account_error_credentials_user_invalid), Toast.LENGTH_LONG);
				nextView(viewForgotPassword);
			}
		} catch (JSONException ex) {
			onActivityUnexpectedError(ex);
		}
		showProgress(false);
	}

	private void processBlockedAccount(JSONObjectEx jsonData) {
	}

	/**
	 * On acceptance, the email and password are blanked on the user object returned by
	 * viewLogin.getUser(), the login screen is reset to Normal and then shown. On refusal only a
	 * failure toast appears, and the current screen stays.
	 */
	private void processPasswordRecovered(JSONObjectEx jsonData) {
		try {
			boolean operationAccepted = jsonData.getBoolean("accepted");
			if (operationAccepted) {
				eldanoApp.toastSuccess(getResources().getString(R.string.account_login_recover_success), Toast.LENGTH_LONG);
				AccountModel.User user = viewLogin.getUser();
				user.email = "";
				user.password = "";
				viewLogin.update(ViewLogin.ViewState.Normal);
				
				nextView(viewLogin);
			} else {
				eldanoApp.toastFailure(getResources().getString(R.string.account_login_recover_failed), Toast.LENGTH_LONG);
			}
		} catch (JSONException ex) {
			onActivityUnexpectedError(ex);
		}
		showProgress(false);
	}

	private void processConfirmInvite(JSONObjectEx jsonData) {
	}

	/**
	 * The completion screen was already shown when the request was sent (see onCredentials); this
	 * fills it with the accepted flag, result and reason. All three keys are read before any
	 * update, so a missing key skips the update and only logs.
	 */
	private void processRegistrationPro(JSONObjectEx jsonData) {
		try {
			boolean operationAccepted = jsonData.getBoolean("accepted");
			int result = jsonData.getInt("result");
			int reason = jsonData.getInt("reason");
			
			viewCompletion.setViewState(ViewCompletion.ViewState.Professional);
			viewCompletion.update(operationAccepted, result, reason);
			
		} catch (JSONException ex) {
			onActivityUnexpectedError(ex);
		}
		showProgress(false);
	}

	/**
	 * Same steps as the professional case, except that the completion screen is marked Business.
	 */
	private void processRegistrationBusiness(JSONObjectEx jsonData) {
		try {
			boolean operationAccepted = jsonData.getBoolean("accepted");
			int result = jsonData.getInt("result");
			int reason = jsonData.getInt("reason");
			
			viewCompletion.setViewState(ViewCompletion.ViewState.Business);
			viewCompletion.update(operationAccepted, result, reason);
			
		} catch (JSONException ex) {
			onActivityUnexpectedError(ex);
		}
		showProgress(false);
	}

	/**
	 * A non-zero result adds a toast with the translated reason, and then the completion screen is
	 * updated with the same values.
	 */
	private void processRegistrationStaff(JSONObjectEx jsonData) {

		try {
			boolean operationAccepted = jsonData.getBoolean("accepted");
			int result = jsonData.getInt("result");
			if (result != 0)
				eldanoApp.toastFailure(translateStaffRegistrationReasonCode(jsonData.getInt("reason")),Toast.LENGTH_LONG);
				
			int reason = jsonData.getInt("reason");
			viewCompletion.setViewState(ViewCompletion.ViewState.Staff);
			viewCompletion.update(operationAccepted, result, reason);	
			
		} catch (JSONException ex) {
			onActivityUnexpectedError(ex);
		}
		showProgress(false);
	}

	/**
	 * Three result codes end this step with only a message: -3 shows the invite-code-not-found
	 * toast, -11 the translated reason and -15 the version-deprecated dialog. Any other result
	 * fills the staff screen with merchant, inviter and invite id, but only 0 moves to it. The
	 * completion screen is updated for every one of those results, so for result 5 the staff
	 * fields are set while the user stays on the verify screen.
	 */
	private void processRegistrationStaffVerifyInvite(JSONObjectEx jsonData) {

		try {
			boolean operationAccepted = jsonData.getBoolean("accepted");
			int result = jsonData.getInt("result");
			if (result == -3) {
				eldanoApp.toastFailure(getResources().getString(R.string.account_error_invite_code_not_found), Toast.LENGTH_LONG);
				showProgress(false);
				return;
			} else if (result == -11) {
				eldanoApp.toastFailure(translateStaffRegistrationReasonCode(jsonData.getInt("reason")),Toast.LENGTH_LONG);
				showProgress(false);
				return;
			} else if (result == -15) {
				showVersionDeprecatedMessage();
				showProgress(false);
				return;
			} else {
				viewStaff.setBusinessName(jsonData.getString("merchant"));
				viewStaff.setInviterName(jsonData.getString("inviter"));
				viewStaff.setInviteId(jsonData.getString("invite_id"));
				if (result == 0) {
					nextView(viewStaff);
				}
				
				int reason = jsonData.getInt("reason");
				viewCompletion.setViewState(ViewCompletion.ViewState.Staff);
				viewCompletion.update(operationAccepted, result, reason);
			} 
		
		} catch (JSONException | NumberFormatException ex) {
			// A NumberFormatException is caught along with JSON errors, so both reach the
			// unexpected-error log and the progress overlay is still hidden below.
			onActivityUnexpectedError(ex);
		}
		showProgress(false);
	}

	private void processResendConfirmation(JSONObjectEx jsonData) {
		// We don't check the response. If the API says "true" it's true, if "false" it's false
		eldanoApp.toastSuccess(getResources().getString(R.string.account_registration_sent), Toast.LENGTH_LONG);
	}

	/**
	 * Rebuilds the business-match list of the business-details screen for the current accountType.
	 * Only entries whose country appears in the locale_countries resource array are kept, and that
	 * screen is then refreshed. The list is cleared before the loop, so an empty data array leaves
	 * no matches. A JSON error inside the loop leaves the list partly filled and the screen not
	 * refreshed.
	 */
	private void processMatchesData(JSONObjectEx jsonData) {

		String[] listCountries = getResources().getStringArray(R.array.locale_countries);
		try {
			// The translated reason is only logged; it does not affect which businesses are kept.
			String message = AppointmentProvider.translateReasonErrorCode(getApplicationContext(), jsonData.getInt("reason"));
			Log.d(TAG, "Message : " + message);
			JSONArrayEx jsonBusinesses = jsonData.getJSONArray("data");
			ArrayList<AccountModel.Business> listBusinesses;
			if (accountType == AccountType.Business)
				listBusinesses = viewBusiness.getList();
			else
				listBusinesses = viewBusinessPro.getList();

			listBusinesses.clear();
			for (int i = 0; i < jsonBusinesses.length(); i++) {
				JSONObjectEx jsonBusiness = jsonBusinesses.getJSONObject(i);
				String currentCountry = jsonBusiness.getString("country");
				// Countries are compared exactly and case-sensitively with the resource array; a
				// business with an empty or unlisted country is dropped.
				if (isSupportedCountry(listCountries, currentCountry)) {
					AccountModel.Business businessData = new AccountModel.Business();
					businessData.country = currentCountry;
					businessData.name = jsonBusiness.getString("biz_name");
					businessData.address = jsonBusiness.getString("address");
					businessData.city = jsonBusiness.getString("city");
					businessData.state = jsonBusiness.getString("prov_state");
					// All whitespace is removed from the postal code, so A1B 2C3 becomes A1B2C3.
					businessData.pcZip = jsonBusiness.getString("pczip").replaceAll("\\s", "");
					businessData.yellowApiId = jsonBusiness.getString("ypg_id");
					businessData.googlePlacesId = jsonBusiness.getString("gRef");
					businessData.longitude = jsonBusiness.getString("longitude");
					businessData.latitude = jsonBusiness.getString("latitude");
					listBusinesses.add(businessData);
				}
			}

			if (accountType == AccountType.Business) {
				viewBusiness.update();
			} else {
				viewBusinessPro.update();
			}
		} catch (JSONException ex) {
			onActivityUnexpectedError(ex);
			return;
		}
	}

	/**
	 * Replaces the segment list of the business-details screen for the current account type with
	 * one Segment per JSON entry. This method neither refreshes a screen nor navigates.
	 */
	private void processSegmentData(JSONObjectEx jsonSegmentsData) {
		try {
			JSONArrayEx jsonSegments = jsonSegmentsData.getJSONArray("segments");
			ArrayList<Segment> listSegment;
			if (accountType == AccountType.Business)
				listSegment = viewBusiness.getSegmentList();
			else
				listSegment = viewBusinessPro.getSegmentList();
			listSegment.clear();
			for (int i = 0; i < jsonSegments.length(); i++) {
				listSegment.add(new Segment(jsonSegments.getJSONObject(i)));
			}

		} catch (JSONException ex) {
			onActivityUnexpectedError(ex);
			return;
		}
	}

	/**
	 * This response drives navigation after the identity step. The package details are always
	 * parsed into the promo screen; then result -3 leads to the promo-failed screen and any other
	 * result leads to the promo screen. The progress overlay shown by onIdentity is hidden here,
	 * not by the segment or match responses.
	 */
	private void processPromoData(JSONObjectEx jsonPromoData) {

		AccountModel.Promo promoData = new AccountModel.Promo();
		try {
			JSONObjectEx jsonPackage = jsonPromoData.getJSONObject("packages");
			// promoId keeps its default unless the package reports that a promo code exists.
			if (jsonPackage.getBoolean("promocode_exist")) 
				promoData.promoId = jsonPackage.getInt("promocode_id");						
			promoData.packageId = jsonPackage.getInt("package_id");
			promoData.name = jsonPackage.getString("package_name");
			promoData.description = jsonPackage.getString("package_description");
			// Price and setup fee arrive as doubles and are narrowed to float.
			promoData.price = (float)jsonPackage.getDouble("package_service_price");
			promoData.duration = jsonPackage.getInt("package_service_len");
			promoData.fees = (float)jsonPackage.getDouble("package_setup_fee");
			promoData.status = jsonPackage.getInt("package_status");
			promoData.terms = jsonPackage.getString("package_terms");

			viewPromo.setPromoData(promoData);
			viewPromo.update();
			
			if (jsonPromoData.getInt("result") == -3){
				showProgress(false);
				nextView(viewPromoFailed);
			}else{
				showProgress(false);
				nextView(viewPromo);
			}	
					
		} catch (JSONException ex) {
			onActivityUnexpectedError(ex);
			showProgress(false);
		}
	}

	// EldanoAPIMethodCallback implementations
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onAPIMethodCompleted(int requestId, EldanoAPIMethodResult response) {

		// Responses that arrive after onDestroy (Zombie) are dropped; otherwise the request id
		// chosen when the call was made selects the process method.
		if (activityState != State.Zombie) {
			switch (requestId) {

				case REQUEST_GET_SEGMENTS: {
					processSegmentData(response.jsonData);
					break;
				}
	
				case REQUEST_GET_MATCHES: {
					processMatchesData(response.jsonData);
					break;
				}

				case REQUEST_VALIDATE_PROMO: {
					processPromoData(response.jsonData);
					break;
				}

				case REQUEST_FORGOT_PWD: {
					processPasswordRequested(response.jsonData);
					break;
				}

				case REQUEST_RECOVER_PWD: {
					processPasswordRecovered(response.jsonData);
					break;
				}
	
				case REQUEST_CONFIRM_INVITE: {
					processConfirmInvite(response.jsonData);
					break;
				}

				case REQUEST_BLOCK_ACCOUNT: {
					processBlockedAccount(response.jsonData);
					break;
				}
				
				case REQUEST_RESEND_CONFIRMATION: {
					processResendConfirmation(response.jsonData);
					break;
				}
	
				case REQUEST_REGISTRATION_PRO: {
					processRegistrationPro(response.jsonData);
					break;
				}
	
				case REQUEST_REGISTRATION_BUSINESS: {
					processRegistrationBusiness(response.jsonData);
					break;
				}
	
				case REQUEST_REGISTRATION_STAFF: {
					processRegistrationStaff(response.jsonData);
					break;
				}
	
				case REQUEST_REGISTRATION_STAFF_VERIFY_INVITE: {
					processRegistrationStaffVerifyInvite(response.jsonData);
					break;
				}

				// An unknown id is logged with its payload and reported as an unexpected error
				// with no exception attached.
				default: {
					Log.d(TAG, String.format("Unexpected request (%d) response : %s ", requestId, response.jsonData));
					onActivityUnexpectedError(null);
					break;
				}
			}
		}
	}

	/**
	 * Session expiry is delegated to the application object; nothing happens once the activity is
	 * destroyed.
	 */
	protected void onSessionExpiredError() {
		if (activityState != State.Zombie) {
			// TODO Reset app to login screen.
			eldanoApp.handleSessionError();
		}
	}

	protected void onServiceUnavailable() {
		if (activityState != State.Zombie) {
			// Slides back to the welcome screen from wherever the flow had reached, then explains
			// why with a toast.
			previousView(viewWelcome);
			eldanoApp.toastFailure(getResources().getString(R.string.service_unvailable_error), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Both flags are checked, so both errors can be handled in one pass. Afterwards every flag is
	 * cleared, other kinds included, so nothing is handled again on the next resume.
	 */
	protected void handlePendingAPIErrors() {
		if (activityState != State.Zombie) {
			// Handle pending errors received prior to resuming the activity
			if (eldanoApp.getApi().hasErrorFlag(EldanoAPIError.SessionExpired))
				onSessionExpiredError();
			if (eldanoApp.getApi().hasErrorFlag(EldanoAPIError.ServiceUnavailable))
				onServiceUnavailable();
			eldanoApp.getApi().clearAllErrorFlag();
		}
	}

	protected void onActivityUnexpectedError(Exception ex) {
		// Only logs. The user sees nothing, so each caller hides the progress overlay itself where
		// that is needed.
		if (activityState != State.Zombie) {
			Log.w(TAG, "Unexpected error in the activity", ex);
		}
	}

	public void showVersionDeprecatedMessage() {
		// Builds a dialog with a single positive button, handled by VersionChoiceHandler, which
		// sends the user to the app's store page.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			VersionChoiceHandler handlerChoice = new VersionChoiceHandler();
			String dialogMessage = getString(R.string.app_version_deprecated);
			builder.setPositiveButton(R.string.common_button_update_now, handlerChoice);
			builder.setMessage(dialogMessage);
			Dialog dialog = builder.create();
			dialog.show();
	}

	@Override
	public void onAPIMethodFailed(int requestId, EldanoAPIError code) {
		Log.d("TEST CALL", String.format("Error for %d code %s", requestId, code.toString()));
		if (activityState != State.Zombie) {
			// A failed business-match lookup is not fatal: the matching screen just gets an empty
			// list. No toast, progress change or flag clearing happens, and the promo request sent
			// with it still decides navigation.
			if (requestId == REQUEST_GET_MATCHES) {
				if (accountType == AccountType.Business) {
					viewBusiness.getList().clear();
					viewBusiness.update();
				} else {
					viewBusinessPro.getList().clear();
					viewBusinessPro.update();
				}
			} else {
				switch (code) {
				case SessionExpired:
					onSessionExpiredError();
					break;
				case ServiceUnavailable:
					onServiceUnavailable();
					break;
				case UnsupportedVersion:
					showVersionDeprecatedMessage();
					break;
				default:
					eldanoApp.toastFailure(getResources().getString(R.string.communication_error), Toast.LENGTH_LONG);
					Log.w(TAG, String.format("Request (%d) appears invalid. See previous logs for details", requestId));
				}
				// Only this code's flag is cleared, and the progress overlay is hidden whichever
				// branch ran.
				eldanoApp.getApi().clearErrorFlag(code);
				showProgress(false);
			}
		}
	}

	// Progress UI
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private void showTextlessProgress() {
		// Clearing the text stops a message left by an earlier progress call from reappearing.
		viewProgressMessage.setText("");
		showProgress(true);
	}

	private void showSigningProgress() {
		viewProgressMessage.setText(R.string.account_login_progress);
		showProgress(true);
	}

	private void showCreationProgress() {
		viewProgressMessage.setText(R.string.account_register_progress);
		showProgress(true);
	}

	private void showRecoverCodeProgress() {
		viewProgressMessage.setText(R.string.account_recover_code_progress);
		showProgress(true);
	}

	private void showRecoverChangeProgress() {
		viewProgressMessage.setText(R.string.account_recover_change_progress);
		showProgress(true);
	}

	@TargetApi(13)
	// Shows or hides the progress UI.
	private void showProgress(final boolean show) {
		// The fade uses View.animate() and therefore runs only from API 13; older versions switch
		// visibility directly with no animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// The overlay is made visible before the fade so that a fade-in can be seen; when
			// hiding, it fades to 0 and the end listener then sets it to GONE.
			viewProgress.setVisibility(View.VISIBLE);
			viewProgress.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// onDestroy may null viewProgress before a running fade ends, which is why the
					// field is checked.
					if (viewProgress != null)
						viewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			viewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void showConfirmation(int messageId, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// A null cancel listener is replaced with one that cancels the dialog, so No always closes
		// it.
		if (cancelListener == null) {
			// NOTE: Use default event if none specified !!!
			cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(messageId));
		alert.setPositiveButton(R.string.common_button_yes, okListener);
		alert.setNegativeButton(R.string.common_button_no, cancelListener);
		alert.show();
	}

	/**
	 * Linear search. Returns false for a null list or for a null or empty country, and true at the
	 * first exact equals match; with a list of CA and US, US gives true and us gives false.
	 */
	private boolean isSupportedCountry(String[] listCountries, String country) {
		boolean supported = false;
		if (listCountries != null && (country != null && !country.isEmpty())) {
			for (int i = 0; i < listCountries.length; i++) {
				String currentCountry = listCountries[i];
				if (currentCountry.equals(country)) {
					supported = true;
					break;
				}
			}
		}
		return supported;
	}

	// View flipping methods
	private void previousView(AccountView view) {
		// Right-sliding animations mark a backward move. The new viewState comes from the child
		// index, which relies on ViewState values matching the child order. A null view is ignored
		// and the state stays unchanged.
		if (view != null) {
			flipperMain.setInAnimation(this, R.anim.slide_right_in);
			flipperMain.setOutAnimation(this, R.anim.slide_right_out);
			int idx = flipperMain.indexOfChild(view);
			flipperMain.setDisplayedChild(idx);
			viewState = ViewState.fromInteger(idx);
		}				
	}

	private void setView(AccountView view) {
		if (view != null) {
			// Clearing both animations makes the switch instant; this is used when entering and
			// leaving the connecting screen.
			flipperMain.setInAnimation(null);
			flipperMain.setOutAnimation(null);
			int idx = flipperMain.indexOfChild(view);
			flipperMain.setDisplayedChild(idx);
			viewState = ViewState.fromInteger(idx);
		}		
	}

	private void nextView(AccountView view) {
		if (view != null) {
			// Left-sliding animations mark a forward move; the state is derived from the child
			// index in the same way as in previousView.
			flipperMain.setInAnimation(this, R.anim.slide_left_in);
			flipperMain.setOutAnimation(this, R.anim.slide_left_out);
			int idx = flipperMain.indexOfChild(view);
			flipperMain.setDisplayedChild(idx);
			viewState = ViewState.fromInteger(idx);
		}		
	}

	// MARK: - Event handling classes
	// //////////////////////////////////////////////////////////////////////////////////////////////

	// Handles flow events triggered by the various views.
	class AccountEventHandler implements AccountEvents.FlowListener {

		private AccountModel.User user;
		private EldanoAPIMethodCallback callback;

		private AccountEventHandler(EldanoAPIMethodCallback apiCallback) {
			callback = apiCallback;
		}

		@Override
		public void onBegin() {
			// Each flow start checks connectivity first; when offline, the user gets a toast and
			// the screen does not change.
			if (!eldanoApp.getConnectManager().isConnected()){
				eldanoApp.toastFailure(getResources().getString(R.string.service_unvailable_error), Toast.LENGTH_LONG);
			}
			else{
				nextView(viewLogin);			
			}	
		}

		@Override
		public void onSignIn(AccountModel.User u) {		
			if (!eldanoApp.getConnectManager().isConnected()){
				eldanoApp.toastFailure(getResources().getString(R.string.service_unvailable_error), Toast.LENGTH_LONG);
			}
			else{
				// Shows sign-in progress and passes the user to the session; the result comes back
				// through LoginEventHandler, not through onAPIMethodCompleted.
				showSigningProgress();
				user = u;
				eldanoApp.getSession().signIn(user);
			}	
		}

		@Override
		public void onProfileSelected(Profile profile) {
			showSigningProgress();

			// attachProfile leads to onSignInSuccessful, which accepts a pending invite
			Session.Adapter adapter = eldanoApp.getSession().getAdapter();
			adapter.attachProfile(profile);
			// Clearing the app-wide first-run flag makes the next launch open the prefilled login
			// screen instead of the welcome screen.
			eldanoApp.getAppPersistence().setFirstExecution(false);
		}
		
		@Override
		public void onForgotPassword() {
			// Puts the forgot-password screen into its Requested state before showing it,
			// replacing any Forgot, Locked or Recover state left from earlier.
			viewForgotPassword.update(ViewForgotPwd.ViewState.Requested);
			nextView(viewForgotPassword);
		}

		@Override
		public void onPasswordRequested(AccountModel.Recovery recovery) {									
			showRecoverCodeProgress();
			// As before every request in this file, the activity is set as the API's default
			// listener, and the request id then routes the response to processPasswordRequested.
			eldanoApp.getApi().setDefaultCallWeakRefListener(callback);
			eldanoApp.getApi().account.forgotPassword(REQUEST_FORGOT_PWD, recovery);
		}

		@Override
		public void onPasswordRecovered(AccountModel.Recovery recovery) {
			showRecoverChangeProgress();
			eldanoApp.getApi().setDefaultCallWeakRefListener(callback);
			// The response is routed by REQUEST_RECOVER_PWD to processPasswordRecovered.
			eldanoApp.getApi().account.recoverPassword(REQUEST_RECOVER_PWD, recovery);
		}
		
		@Override
		public void onConnectionComplete(boolean succesful, boolean wasAborted) {
			// On failure with the connecting screen current, onBackPressed runs processBackEvent,
			// which closes the session and returns to login without animation. An aborted
			// connection skips the toast.
			if (!succesful) {
				// If the connection was aborted from the user cancelling the flow, no error to show
				if (!wasAborted) eldanoApp.toastFailure(getResources().getString(R.string.account_error_login_initial_data_load_failed), Toast.LENGTH_LONG);
				// The connection step was unsuccessful, go back to previous screen to retry
				onBackPressed();
			} else {
				Intent startingIntent;
				UserPersistence userPersistance = eldanoApp.getActiveSessionUserPersistance();

				// The per-user first-run flag is separate from the app-wide one and decides
				// whether the tutorial opens on top of the calendar. It is cleared first, so the
				// tutorial appears only once per user.
				if (userPersistance.getFirstExecution()) {
					userPersistance.setFirstExecution(false);
					startingIntent = new Intent(AccountActivity.this, CalendarActivity.class);
					startingIntent.putExtra("calledFromTopMenu", true);
					startingIntent.putExtra("calledFromTopMenuKeepOnline", true);
					Intent tutorialIntent = new Intent(AccountActivity.this, TutorialActivity.class);
					EldanoApp.navigateFromTopTo(AccountActivity.this, startingIntent, tutorialIntent);
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				} else {
					startingIntent = new Intent(AccountActivity.this, CalendarActivity.class);
					startingIntent.putExtra("calledFromTopMenu", true);
					startingIntent.putExtra("calledFromTopMenuNoAnimation", true);
					EldanoApp.navigateFromTopTo(AccountActivity.this, startingIntent);
					overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
				}
			}
		}

		@Override
		public void onViewAgreement() {
			// Offline users see the in-app agreement screen; online users get the agreement page
			// opened in an external viewer.
			if (!eldanoApp.getConnectManager().isConnected())
				nextView(viewAgreement);	
			else{
				Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.appvendor.example/eula_en.html"));
				startActivity(viewIntent);	
			}
		}
		
		@Override
		public void onPrevious() {
			processBackEvent();	
		}		
	}

	// Handles sign-in events triggered by the session
	// //////////////////////////////////////////////////////////////////////////////////////////////

	class LoginEventHandler implements SessionEvents.SignInListener {

		private EldanoAPIMethodCallback callback;

		private LoginEventHandler(EldanoAPIMethodCallback apiCallback) {
			callback = apiCallback;
		}

		@Override
		public void onSignInSuccessful(Profile profile) {
			// Writes back only the login fields that differ from the values loaded at startup. For
			// example, a user who typed a new email with the same password has only the email
			// saved.
			AccountModel.User user = viewLogin.getUser();
			if (!user.email.equals(defaultUser.email)) {
				eldanoApp.getAppPersistence().setLoginEmail(user.email);
			}
			if (!user.password.equals(defaultUser.password)) {
				eldanoApp.getAppPersistence().setLoginPassword(user.password);
			}
			if (user.rememberPassword != defaultUser.rememberPassword) {
				eldanoApp.getAppPersistence().setRememberPassword(user.rememberPassword);
			}
			if (user.keepPassword != defaultUser.keepPassword) {
				eldanoApp.getAppPersistence().setKeepPassword(user.keepPassword);
			}

			// An inviteStatus of 1 sends a confirm-invite request, routed by
			// REQUEST_CONFIRM_INVITE, before preloading begins.
			if (profile.inviteStatus == 1) {
				eldanoApp.getApi().setDefaultCallWeakRefListener(callback);
				eldanoApp.getApi().account.confirmInvite(REQUEST_CONFIRM_INVITE, profile);
			}

			showProgress(false);
			viewConnecting.startPreloading();
			// setView rather than nextView, so the connecting screen appears without animation
			// once preloading has started.
			setView(viewConnecting);
		}

		@Override
		public void onSignInSelectProfile(ArrayList<Profile> availProfiles) {
			showProgress(false);

			// The list returned by the profiles screen is cleared and refilled with every offered
			// profile, then the screen is refreshed and shown.
			ArrayList<Profile> listProfiles = viewProfiles.getList();
			listProfiles.clear();
			for (Profile profile : availProfiles)
				listProfiles.add(profile);

			viewProfiles.update();

			nextView(viewProfiles);
		}

		@Override
		public void onSignInError(EldanoAPIError apiError, Session.RefusedReason reason) {
			// An API error takes priority over the refusal reason. Unsupported version shows the
			// update dialog, any other API error only hides progress, and reason.id is read only
			// when the API error is null.
			if (apiError == EldanoAPIError.UnsupportedVersion) {
				showVersionDeprecatedMessage();
				showProgress(false);
			} else if (apiError != null) {
				showProgress(false);
			} else {
				switch (reason.id) {
					case 1:
						// For reason 1 the login screen normally shows invalid credentials. After
						// too many retries, the backend is asked to block the account, and the
						// forgot-password screen opens in its Forgot state with the user filled
						// in.
						if (!reason.tooManyRetries) {
							viewLogin.update(ViewLogin.ViewState.InvalidCredentials);
						} else {
							AccountModel.User user = viewLogin.getUser();
							eldanoApp.getApi().setDefaultCallWeakRefListener(callback);
							eldanoApp.getApi().account.blockAccount(REQUEST_BLOCK_ACCOUNT, user);
							viewForgotPassword.setUser(user);
							viewForgotPassword.update(ViewForgotPwd.ViewState.Forgot);
							nextView(viewForgotPassword);
						}
						break;
					case 2:
						// For reason 2 the forgot-password screen opens in its Locked state with
						// the current user.
						AccountModel.User user = viewLogin.getUser();
						viewForgotPassword.setUser(user);
						viewForgotPassword.update(ViewForgotPwd.ViewState.Locked);
						nextView(viewForgotPassword);
						break;
					case 3:
						eldanoApp.toastFailure(getString(R.string.account_error_login_disabled), Toast.LENGTH_LONG);
						break;
					case 4:
						// For reason 4 the user is offered a resend of the registration; the email
						// is captured now in a final local, so the Yes handler sends the value
						// that was entered at sign-in.
						final String email = viewLogin.getUser().email;
						DialogInterface.OnClickListener okClicklistener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								eldanoApp.getApi().setDefaultCallWeakRefListener(callback);
								eldanoApp.getApi().account.resendAccountRegistration(REQUEST_RESEND_CONFIRMATION, email);
							}
						};
						showConfirmation(R.string.account_resend_registration, okClicklistener, null);
						break;
				}
				// Reached for every reason, including ids outside 1 to 4, which otherwise do
				// nothing.
				showProgress(false);
			}
		}
	}

	// Handles internal events triggered by the various views.
	// //////////////////////////////////////////////////////////////////////////////////////////////

	// Professional Account - 0. Identity View
	class ProAccountHandler implements AccountEvents.ProListener {

		/**
		 * Collects identity, promo, business and credentials across the steps. It lives as long as
		 * the handler, so a second registration overwrites fields one step at a time.
		 */
		private AccountModel details;
		private EldanoAPIMethodCallback callback;

		private ProAccountHandler(EldanoAPIMethodCallback apiCallback) {
			details = new AccountModel();
			callback = apiCallback;
		}

		@Override
		public void onBegin() {
			if (!eldanoApp.getConnectManager().isConnected()){
				eldanoApp.toastFailure(getResources().getString(R.string.service_unvailable_error), Toast.LENGTH_LONG);
			}
			else{
				accountType = AccountType.Professional;
				nextView(viewIdentityPro);
			}	
		}
		
		@Override
		public void onIdentity(AccountModel.Identity validIdentity) {
			// Always override with latest identity object
			details.identity = validIdentity;
			// Retrieve segment and business matches, then prompt user for business
			eldanoApp.getApi().setDefaultCallWeakRefListener(callback);
			// Three requests go out together: business matches keyed by phone number, promo
			// validation and segment data. Only the promo response navigates and hides the
			// progress overlay; the other two only fill lists on the business-details screen.
			eldanoApp.getApi().account.getBusinessMatches(REQUEST_GET_MATCHES, details.identity.phoneNumber);			
			// The promo screens are given the account type before their response arrives, so Back
			// from them leads to the professional identity screen.
			viewPromo.setAccountType(AccountType.Professional);
			viewPromoFailed.setAccountType(AccountType.Professional);
			eldanoApp.getApi().account.validatePromo(REQUEST_VALIDATE_PROMO, details.identity.promoCode);
			eldanoApp.getApi().account.getSegmentData(REQUEST_GET_SEGMENTS);
			showCreationProgress();
		}
				
		@Override
		public void onPromo(AccountModel.Promo validPromo) {	
			if (validPromo == null)
				Log.i(TAG, "The user decided to go thru with the registration even if the promo failed.");
			
			details.promo = validPromo;
			// Called from either promo screen. From Promo it moves on to business details; from
			// PromoFailed it goes to the promo screen, so the user can continue with a null promo.
			if (viewState == ViewState.Promo)
				nextView(viewBusinessPro);
			else nextView(viewPromo);		
		}
		
		@Override
		public void onBusiness(AccountModel.Business validBusiness) {
			details.business = validBusiness;
			nextView(viewCredentialsPro);
		}
		
		@Override
		public void onCredentials(AccountModel.Credentials validCredentials) {
			// The completion screen is shown at once, marked Professional, and
			// processRegistrationPro fills it in when the response arrives.
			showTextlessProgress();
			details.credentials = validCredentials;
			eldanoApp.getApi().setDefaultCallWeakRefListener(callback);
			eldanoApp.getApi().account.registerPro(REQUEST_REGISTRATION_PRO, details);
			viewCompletion.setViewState(ViewCompletion.ViewState.Professional);
			nextView(viewCompletion);
		}

		@Override
		public void onComplete(boolean success) {	
			AccountView view;
			// On success the login screen is prefilled with the new account's mode, email and
			// password, and all three form screens are cleared. On failure the forms keep their
			// contents and the flow returns to the welcome screen.
			if (!success) {
				view = viewWelcome;
			} else {
				AccountModel.User user = new AccountModel.User();
				user.account_mode = details.credentials.account_mode;
				user.email = details.credentials.email;
				user.password = details.credentials.password;
				viewLogin.setUser(user);
				view = viewLogin;
				// Clear the form contents
				viewIdentityPro.clearContent();
				viewBusinessPro.clearContent();
				viewCredentialsPro.clearContent();		
			}
			
			nextView(view);
		}		
	}

	// Business Account - 0. Identity View
	class BusinessAccountHandler implements AccountEvents.BusinessListener {

		/**
		 * Collects the steps of a business registration in the same way as the professional
		 * handler does.
		 */
		private AccountModel details;
		private EldanoAPIMethodCallback callback;

		BusinessAccountHandler(EldanoAPIMethodCallback apiCallback) {
			details = new AccountModel();
			callback = apiCallback;
		}

		@Override
		public void onBegin() {		
			if (!eldanoApp.getConnectManager().isConnected())
				eldanoApp.toastFailure(getResources().getString(R.string.service_unvailable_error), Toast.LENGTH_LONG);
			else{
				accountType = AccountType.Business;
				nextView(viewIdentity);
			}	
		}
				
		@Override
		public void onIdentity(AccountModel.Identity validIdentity) {
			// Always override with latest identity object
			details.identity = validIdentity;
			// Retrieve segment and business matches, then prompt user for business
			eldanoApp.getApi().setDefaultCallWeakRefListener(callback);
			// Same three requests as the professional flow, with the promo screens marked Business
			// so that Back leads to the business identity screen.
			eldanoApp.getApi().account.getBusinessMatches(REQUEST_GET_MATCHES, details.identity.phoneNumber);
			viewPromo.setAccountType(AccountType.Business);
			viewPromoFailed.setAccountType(AccountType.Business);
			eldanoApp.getApi().account.validatePromo(REQUEST_VALIDATE_PROMO, details.identity.promoCode);
			eldanoApp.getApi().account.getSegmentData(REQUEST_GET_SEGMENTS);
			showCreationProgress();
		}
		
		@Override
		public void onPromo(AccountModel.Promo validPromo) {
			if (validPromo == null)
				Log.i(TAG, "The user decided to go thru with the registration even if the promo failed.");

			details.promo = validPromo;
			// From Promo it moves on to business details; from PromoFailed it goes back to the
			// promo screen.
			if (viewState == ViewState.Promo)
				nextView(viewBusiness);
			else nextView(viewPromo);
		}
		
		@Override
		public void onBusiness(AccountModel.Business validBusiness) {
			details.business = validBusiness;
			nextView(viewCredentials);
		}
		
		@Override
		public void onCredentials(AccountModel.Credentials validCredentials) {
			showTextlessProgress();
			details.credentials = validCredentials;
			eldanoApp.getApi().setDefaultCallWeakRefListener(callback);
			// Completion is shown before the response, marked Business;
			// processRegistrationBusiness fills it in later.
			eldanoApp.getApi().account.registerBusiness(REQUEST_REGISTRATION_BUSINESS, details);
			viewCompletion.setViewState(ViewCompletion.ViewState.Business);
			nextView(viewCompletion);
		}
				
		@Override
		public void onComplete(boolean success) {	
			AccountView view;
			// Success prefills login and clears the business forms; failure returns to the welcome
			// screen and leaves the forms as they were.
			if (!success) {
				view = viewWelcome;
			} else {
				AccountModel.User user = new AccountModel.User();
				user.account_mode = details.credentials.account_mode;
				user.email = details.credentials.email;
				user.password = details.credentials.password;
				viewLogin.setUser(user);
				view = viewLogin;
				// Clear the form contents
				viewIdentity.clearContent();
				viewBusiness.clearContent();
				viewCredentials.clearContent();		
			}	
			nextView(view);
		}
			
	}

	// Staff - Verify Invite Code
	class StaffAccountHandler implements AccountEvents.StaffListener {

		/**
		 * Set only by onRegister; onComplete reads its email and password to prefill the login
		 * screen.
		 */
		private AccountModel.Staff details;
		private EldanoAPIMethodCallback callback;

		private StaffAccountHandler(EldanoAPIMethodCallback apiCallback) {
			callback = apiCallback;
		}
		
		@Override
		public void onBegin() {
			if (!eldanoApp.getConnectManager().isConnected())
				eldanoApp.toastFailure(getResources().getString(R.string.service_unvailable_error), Toast.LENGTH_LONG);
			else
				nextView(viewStaffVerifyInvite);
		}
		
		@Override
		public void onVerifyInvite(AccountModel.Staff staff) {
			// The verification result returns through processRegistrationStaffVerifyInvite, which
			// decides whether the staff form is shown.
			showTextlessProgress();
			eldanoApp.getApi().setDefaultCallWeakRefListener(callback);
			eldanoApp.getApi().account.registerStaffVerifyInvite(REQUEST_REGISTRATION_STAFF_VERIFY_INVITE, staff);		
		}

		@Override
		public void onRegister(AccountModel.Staff s) {
			// As in the other flows, completion is shown before the response arrives, marked
			// Staff.
			showTextlessProgress();
			details = s;
			eldanoApp.getApi().setDefaultCallWeakRefListener(callback);
			eldanoApp.getApi().account.registerStaff(REQUEST_REGISTRATION_STAFF, details);
			viewCompletion.setViewState(ViewCompletion.ViewState.Staff);
			nextView(viewCompletion);			
		}
		
		@Override
		public void onComplete(boolean success) {	
			AccountView view;
			// Success prefills login from the registered staff details and clears both staff
			// screens; failure returns to the welcome screen.
			if (!success) {
				view = viewWelcome;
			} else {
				AccountModel.User user = new AccountModel.User();
				user.email = details.email;
				user.password = details.password;
				viewLogin.setUser(user);
				view = viewLogin;
				// Clear the form contents
				viewStaff.clearContent();
				viewStaffVerifyInvite.clearContent();		
			}	
			nextView(view);
		}
	
	}

	// Handle the event of a version X deprecated dialog response :
	private class VersionChoiceHandler implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				// Negative (No) button was clicked: close the dialog only
				dialog.dismiss();
				break;
			// Tries the store app's market URI first; if starting that activity throws, for
			// example when no app handles the scheme, it opens the store's web page for the same
			// package instead.
			case DialogInterface.BUTTON_POSITIVE:
				// Positive (Yes) button was clicked: Go to the google store
				Context appContext = getApplicationContext();
				String packageName = appContext.getPackageName();
				try {
					Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
					startActivity(viewIntent);
				} catch (Exception ex) {
					// Trying the direct link in case the market is not installed
					Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
					startActivity(viewIntent);
				}
				break;
			}
		}
	}
}
