package com.eldano.merchant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.eldano.model.AccountType;
import com.eldano.model.Profile;
import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen shown while loading, before the starting activity
 */
public class SplashActivity extends Activity implements
		EldanoDataProviderEvents.DataSetPreloadListener {

	// Intent tag
	public static final String INTENT_STARTING_MENU_STATE = "startingMenuState";

	// Handler message
	private final static int MESSAGE_LOAD_MIN = 0;
	private final static int MESSAGE_LOAD_FONT = 1;

	// Display duration
	private static final int MIN_LOADTIME = 1500;

	// Flag to ensure load on app create
	private static boolean isFirstCreate = true;

	// References
	private EldanoApp eldanoApp;

	// Flags
	private boolean hasActiveSession;
	private boolean isMinTimeComplete;
	private boolean isDataLoadComplete;
	private boolean isFontLoadComplete;

	// Loading handler
	private LoadingHandler loadingHandler;
	private Timer loadingTimer;
	private StatusTask statusTask;
	private LoadingTask loadingTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splash_activity);

		// Initialize references
		eldanoApp = (EldanoApp) this.getApplication();

		// Initialize data
		initializeData();

		// Initialize UI
		initializeUi();

		// Process starting intent
		processStartingIntent(getIntent());

		// Update data load completion status
		if (hasActiveSession)
			isDataLoadComplete = eldanoApp.getDataProvider()
					.hasPreloadedDataSet();
		else
			isDataLoadComplete = true;

		// If initial load not completed, continue
		if (!isDataLoadComplete)
			eldanoApp.getDataProvider().continuePreloadDataSet(this);

		// Schedule tasks
		if (isFirstCreate || !isDataLoadComplete) {
			// The status task fires once after MIN_LOADTIME (1500 ms), so the splash stays up at
			// least that long even when everything else finishes first.
			loadingTimer.schedule(statusTask, MIN_LOADTIME);
			// Scheduled for now, so the font step completes almost at once. Both tasks run on the
			// timer thread and report through loadingHandler, which sets the flags on the main
			// thread.
			loadingTimer.schedule(loadingTask, new Date());
		} else {
			nagivateToStartingActivity();
		}

		// This field is static, so it lasts for the whole process. A later create with data
		// already preloaded skips the timers and navigates at once.
		isFirstCreate = false;
	}

	@Override
	public void onNewIntent(final Intent intent) {
		processStartingIntent(intent);
	}

	private void processStartingIntent(final Intent intent) {

		// Get intent bundle
		final Bundle intentExtras = intent.getExtras();
		if (intentExtras != null) {

			// Only set last selected if an active session exists
			if (hasActiveSession) {

				// Get starting menu state, if any
				final MenuState startingMenu = (MenuState) intentExtras
						.get(INTENT_STARTING_MENU_STATE);

				if (startingMenu != null) {
					// Set last selected menu
					final UserPersistence userPersistance = this.eldanoApp
							.getActiveSessionUserPersistance();
					userPersistance.setLastSelectedMenu(startingMenu);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Release activity references to prevent memory leaks
		this.eldanoApp = null;

		this.loadingTimer.cancel();
		this.loadingTimer = null;
		this.statusTask = null;
		this.loadingTask = null;
		this.loadingHandler = null;

		// Trigger new garbage collection cycle
		System.gc();
	}

	/**
	 * Initialize data
	 */
	private void initializeData() {

		// Create handler
		loadingTimer = new Timer();
		loadingHandler = new LoadingHandler(this);
		statusTask = new StatusTask(loadingHandler);
		loadingTask = new LoadingTask(loadingHandler);

		// Get session's active status
		hasActiveSession = eldanoApp.getSession().isActive();

		// Initialize flags
		isMinTimeComplete = false;
		isDataLoadComplete = false;
		isFontLoadComplete = false;
	}

	/**
	 * Initialize UI
	 */
	private void initializeUi() {
	}

	/**
	 * Triggers process on above-set conditions
	 * 
	 */
	private void onLoadingStepCompleted() {

		// Check if ready to open starting activity
		if (isMinTimeComplete && isDataLoadComplete && isFontLoadComplete)

			nagivateToStartingActivity();

	}

	/**
	 * Navigate to default activity for a given logged status
	 * 
	 */
	private void nagivateToStartingActivity() {
		
		// Prepare intent for top navigation pop transition
		Intent activityIntent = getStartingIntent();
		// Extras read by the target activity to pick the top-menu transition without animation.
		activityIntent.putExtra("calledFromTopMenu", true);
		activityIntent.putExtra("calledFromTopMenuNoAnimation", true);
		
		// Navigate to intent transition
		EldanoApp.navigateFromTopTo(this, activityIntent);
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		// Finish this splash activity
		this.finish();

	}
	
	private Intent getStartingIntent() {
		
		Intent activityIntent;
		
		// Get last selected menu
		if (eldanoApp != null && hasActiveSession) {
			final UserPersistence userPersistance = this.eldanoApp
					.getActiveSessionUserPersistance();
			MenuState lastSelectedMenu = userPersistance
					.getLastSelectedMenu();

			// Navigate to starting activity
			switch (lastSelectedMenu) {

			case Business:
				activityIntent = new Intent(this, BusinessActivity.class);
				break;

			case Personnel:
			case CurrentPersonnel:

					// Check account type
					Profile profile = eldanoApp.getSession().getProfile();
					// Professional accounts open their own user screen; every other account type
					// opens the staff list.
					if (profile.merchantAccountType == AccountType.Professional)
						activityIntent = new Intent(this, UserActivity.class);
					else
						activityIntent = new Intent(this,
								StaffListActivity.class);

				break;

			case Alerts:
				activityIntent = new Intent(this, AlertListActivity.class);
				break;

			case Calendar:
				activityIntent = new Intent(this, CalendarActivity.class);
				break;

			case Clients:
				activityIntent = new Intent(this, ClientListActivity.class);
				break;

			case Services:
				activityIntent = new Intent(this, ServiceListActivity.class);
				break;

			case UserAccount:
				activityIntent = new Intent(this, UserActivity.class);
				break;

			case Help:
				activityIntent = new Intent(this, HelpActivity.class);
				break;

			default:
				activityIntent = new Intent(this, CalendarActivity.class);
				break;

			}
		} else {
			activityIntent = new Intent(this, AccountActivity.class);
		}
		
		return activityIntent;
		
	}

	/**
	 * Data set preloaded event triggered
	 * 
	 */
	@Override
	public void onDataSetPreloaded(boolean success, boolean aborted) {

		// Update completion status
		this.isDataLoadComplete = true;

		// Closing the session and clearing the flag sends the user to AccountActivity instead of
		// the last menu.
		if (!success) {

			// Close session
			this.eldanoApp.closeSession(this, false);
			this.hasActiveSession = false;

			// Display error, unless activity aborted
			if (!aborted)
				this.eldanoApp
						.toastFailure(
								getResources()
										.getString(
												R.string.account_error_login_initial_data_load_failed),
								Toast.LENGTH_LONG);

		}

		// Call for onLoadingStepCompleted
		this.onLoadingStepCompleted();

	}

	//
	// INTERNAL CLASSES
	//

	/**
	 * TimerTask class
	 * 
	 */
	static class LoadingTask extends TimerTask {

		private LoadingHandler loadingHandler;

		protected LoadingTask(LoadingHandler loadingHandler) {
			this.loadingHandler = loadingHandler;
		}

		@Override
		public void run() {
			// This only reports the font step as complete; no other work happens here.
			this.stop();
		}

		private void stop() {
			// Create message
			Message msg = new Message();
			msg.what = MESSAGE_LOAD_FONT;

			// Send message
			this.loadingHandler.sendMessage(msg);
		}
	}

	/**
	 * Handler class
	 * 
	 */
	public static class LoadingHandler extends Handler {

		/**
		 * A weak reference lets a finished activity be collected. Messages that arrive after that
		 * are ignored.
		 */
		private final WeakReference<SplashActivity> refSplash;

		public LoadingHandler(SplashActivity splash) {
			this.refSplash = new WeakReference<SplashActivity>(splash);
		}

		@Override
		public void handleMessage(Message msg) {

			// Get reference object
			final SplashActivity splash = this.refSplash.get();

			if (splash != null) {
				// Handle message
				switch (msg.what) {
				case MESSAGE_LOAD_MIN:
					splash.isMinTimeComplete = true;
					break;

				case MESSAGE_LOAD_FONT:
					splash.isFontLoadComplete = true;
					break;
				}

				// Call for onLoadingStepCompleted
				splash.onLoadingStepCompleted();
			}
		}
	}

	/**
	 * Reports that the minimum display time has passed.
	 */
	static class StatusTask extends TimerTask {

		private LoadingHandler loadingHandler;

		protected StatusTask(LoadingHandler loadingHandler) {
			this.loadingHandler = loadingHandler;
		}

		@Override
		public void run() {

			// Create message
			Message msg = new Message();
			msg.what = MESSAGE_LOAD_MIN;

			// Send message
			this.loadingHandler.sendMessage(msg);
		}
	}

}
