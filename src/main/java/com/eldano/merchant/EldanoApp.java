/*
 * Builds the app's shared services once at process start and hands them out through getters to the
 * rest of the app. onCreate runs the initializers in a fixed order because later ones read earlier
 * results: network reads config and log persistence, locale reads session persistence, and
 * analytics reads the session. Backend failures reported through PHPRequest (expired session,
 * service unavailable) are routed into one sign-out path. That path clears local state, shows a
 * red toast and sends the foreground activity, held in activeActivity, back to the account screen.
 */
package com.eldano.merchant;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.widget.TextView;
import android.widget.Toast;

import com.eldano.analytics.AnalyticsEventFactory;
import com.eldano.analytics.ContainerHolderSingleton;
import com.eldano.analytics.ContainerLoadedCallback;
import com.eldano.backend.EldanoAPI;
import com.eldano.backend.EldanoAPIError;
import com.eldano.backend.PHPRequest;
import com.eldano.backend.rest.RESTSettings;
import com.eldano.dal.SharedData;
import com.eldano.model.ApplicationSetting;
import com.eldano.utils.FormatUtils;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class EldanoApp extends Application {

	/**
	 * Weak reference to the foreground activity, read by the error handlers to decide where to
	 * navigate; either the field or its referent may be null, and both cases skip navigation.
	 */
	public static WeakReference<Activity> activeActivity;
	private static final String TAG = "EldanoApp";

	@Override
	public void onCreate() {
		
		// The crash handler is installed only on Honeycomb (API 11) and later; on older devices
		// crashHandler stays null and the default handler is left in place.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// install the application-wide uncaught exception handler
			crashHandler = new CrashHandler(this);
			Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		}
		
		// various parts of the application must initialize in order:
		initializeConfig();
		// Must run before initializeLocale and initializeNetwork, which read the
		// sessionPersistence and logPersistence built here.
		initializePreferences();
		initializeLocale();
		initializeSession();
		// Needs config from initializeConfig for the backend hostname, and logPersistence for the
		// analytics opt-out below.
		initializeNetwork();
		// Runs after initializeSession so the analytics factory is handed the session that now
		// exists.
		initializeAnalytics();
		initializeSharedData();
		initializeAlerts();
		initializeUi();

	}

	private void initializeConfig() {
		// EldanoConfig.changeTo later calls getApi, so it can only be used once initializeNetwork
		// has created the API.
		config = new EldanoConfig(this);
		version = new EldanoVersion(this);
	}

	private void initializeNetwork() {
		api = new EldanoAPI(this);

		// A fresh RESTSettings keeps its own default timeouts and retry count; only the hostname
		// comes from the active config.
		RESTSettings webSettings = new RESTSettings();
		webSettings.setServerHostname(config.getBackendUrl());
		api.init(webSettings);
		// These are static fields copied once. EldanoConfig.changeTo re-inits the API but leaves
		// them at these values.
		PHPRequest.timeoutConnection = webSettings.getConnectionTimeout();
		PHPRequest.timeoutSocket = webSettings.getSocketTimeout();
		PHPRequest.requestRetryCount = webSettings.getRequestRetryCount();

		this.connectManager = new ConnectManager(this.getApplicationContext());

		this.connectionStateReceiver = new ConnectReceiver(this.connectManager);
		this.registerReceiver(this.connectionStateReceiver, ConnectReceiver.INTENT_FILTER);

		// setup global phprequest error handler
		PHPRequest.errorListener = new PHPRequest.ErrorListener() {
			public void onPHPRequestSessionExpired() {
				handleSessionError();
			}

			public void onPHPRequestServiceUnavailable()
			{
				handleServiceUnavailable();
			}
		};

		// The analytics opt-out mirrors the logging preference: logging enabled means not opted
		// out. onApplicationSettingsUpdated repeats this whenever the setting changes.
		GoogleAnalytics.getInstance(this)
				.setAppOptOut(!this.logPersistence.isEnabled());
	}

	// Load the Google Tag Manager container
	private void initializeAnalytics() {

		this.analytics = AnalyticsEventFactory.get();
		// The factory pushes events into the Tag Manager data layer and attaches the current
		// session to them.
		this.analytics.setDataLayer(TagManager.getInstance(this.getApplicationContext()).getDataLayer());
		this.analytics.setSession(this.session);
														
		TagManager tagManager = TagManager.getInstance(this);
		tagManager.setVerboseLoggingEnabled(true);

		// Prefers a saved or network container over the bundled R.raw default; the string is the
		// container id, passed as is.
		PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault(
				"GTM-XXXXXX", 
				R.raw.gtm_default_container);
		// The onResult method will be called as soon as one of the following
		// happens:
		// 1. a saved container is loaded
		// 2. if there is no saved container, a network container is loaded
		// 3. the loading times out after the number of unit specified
		// The call below uses a two-second timeout.
		ResultCallback<ContainerHolder> callback = new ResultCallback<ContainerHolder>() {
			@Override
			public void onResult(ContainerHolder containerHolder) {
											
				// The holder is stored before the status check, so the singleton holds it even
				// when loading failed and the method returns early.
				ContainerHolderSingleton.setContainerHolder(containerHolder);
				Container container = containerHolder.getContainer();

				if (!containerHolder.getStatus().isSuccess()) {

					Log.e("boox Merchant", "Failure to load the Tag Manager container.");
					return;

				}
				ContainerHolderSingleton.setContainerHolder(containerHolder);
				// Register a ContainerLoadedCallback to get the callbacks
				// contained within GTM
				ContainerLoadedCallback.registerCallbacksForContainer(container);

				// If a newly loaded container becomes available,
				// the ContainerAvailableListener will be called with it.
				containerHolder.setContainerAvailableListener(new ContainerLoadedCallback());
			}
		};
		// If nothing loads within two seconds the callback still runs, and the status check above
		// decides whether callbacks are registered.
		pending.setResultCallback(callback, 2, TimeUnit.SECONDS);
	}

	private void initializePreferences() {
		Context context = getApplicationContext();
		this.appPersistence = new AppPersistence(context);
		this.logPersistence = new LogPersistence(context);
		this.alertPersistence = new AlertPersistence(context);
		this.sessionPersistence = new SessionPersistence(context);

		// Starts empty; getUserPersistence looks entries up in it by user id.
		this.userPersistence = new SparseArray<UserPersistence>();
	}

	private void initializeLocale() {

		// This retrieves the user's selected locale
		FormatUtils.setDisplayLocale( this.getResources().getConfiguration().locale );

		// Set the currency symbol
		String businessCountry = this.sessionPersistence.getMerchantCountry();
		// Currency formatting is left at its current setting when the stored merchant country is
		// the literal "Unavailable".
		if( !businessCountry.equals( "Unavailable" ) )
			FormatUtils.setCurrencyFormatByCountryString( businessCountry );

	}

	private void initializeSession() {
		this.session = new EldanoSession(this);
	}

	private void initializeAlerts() {
		this.alertManager = new AlertsManager(this);
	}

	private void initializeSharedData()
	{
		this.dal = new EldanoDataProvider(this);
		this.sharedData = new SharedData(this);
		// The log-sending timestamp and option are reset to zero on every process start.
		this.sharedData.tsLogSent = 0;
		this.sharedData.nSendLogOption = 0;
		Locale locale = this.getResources().getConfiguration().locale;
		// ISO 639-2 has two three-letter codes for French, "fre" and "fra", so both are checked;
		// every other language falls back to "eng".
		boolean isFrench = locale.getISO3Language().equals("fre") || locale.getISO3Language().equals("fra");
		if(isFrench)
			this.sharedData.sLanguage = "fre";
		else
			this.sharedData.sLanguage = "eng";
	}

	private void initializeUi() {
		this.uiManager = new UiManager(this);
	}

	@Override
	public void onTerminate() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the data provider is told about configuration changes here.
		this.getDataProvider().onConfigurationChanged( newConfig );
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e(TAG, "onLowMemory: The device is running dangerously low in memory; do something about it.");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Log.e(TAG, "onTrimMemory: It's time to trim some of our memory.");

		switch (level) {

		case TRIM_MEMORY_COMPLETE:
			// it's time to trim as much memory as possible!

			break;
		case TRIM_MEMORY_MODERATE:
			// The device is running low on memory; try to free all you can.

			break;
		case TRIM_MEMORY_BACKGROUND:
			// The user just put us in the background; the data we have kept
			// around is
			// not that important anymore.

			break;
		case TRIM_MEMORY_UI_HIDDEN:
			// The user may have just navigated away from our UI.

			break;
		case TRIM_MEMORY_RUNNING_LOW:
			// The device is running low on memory.

			break;
		case TRIM_MEMORY_RUNNING_MODERATE:
			// The device is running low on memory.
			// More priority should be given to other running apps.

			break;
		case TRIM_MEMORY_RUNNING_CRITICAL:
			// The device is running low on memory, and will kill very soon.

		}
	}

	public boolean isDebug() {
		// Tests the FLAG_DEBUGGABLE bit of the installed package, which is independent of
		// EldanoConfig's debug rights.
		return (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	public EldanoConfig getConfig() {
		return this.config;
	}

	public EldanoVersion getVersion() {
		return this.version;
	}

	public EldanoAPI getApi() {
		return this.api;
	}

	public ConnectManager getConnectManager() {
		return this.connectManager;
	}

	public AppPersistence getAppPersistence() {
		return this.appPersistence;
	}

	public LogPersistence getLogPersistence() {
		return this.logPersistence;
	}

	public AlertPersistence getAlertPersistence() {
		return this.alertPersistence;
	}

	public SessionPersistence getSessionPersistence() {
		return this.sessionPersistence;
	}

	public UserPersistence getUserPersistence( int iUser ) {
		// SparseArray.get returns its second argument when iUser has no entry, so a new
		// UserPersistence is built on every call and is the result whenever the array holds
		// nothing for that id.
		return this.userPersistence.get( iUser, new UserPersistence( this, iUser ));
	}

	public UserPersistence getActiveSessionUserPersistance() {

		// Returns null when there is no session or it is inactive; otherwise the persistence for
		// the profile's userId.
		return ( this.getSession() != null && this.getSession().isActive() ) ? this.getUserPersistence( this.getSession().getProfile().userId ) : null;

	}

	public Session getSession() {
		return this.session;
	}

	public AnalyticsEventFactory getAnalytics() {
		return this.analytics;
	}

	public AlertsManager getAlertManager() {
		return this.alertManager;
	}

	public SharedData getSharedData() { return this.sharedData; }

	private EldanoDataProvider dal;
	public final EldanoDataProvider getDataProvider() { return this.dal; }

	public UiManager getUiManager() {
		return this.uiManager;
	}

	public static Intent getIntentToTopLevel(Context context) {
		Intent intent = new Intent(context, TopLevelActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing TopLevelActivity
		// instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Starts the top-level activity first, then each given intent in order on top of it; with no
	 * intents it just returns to the top level.
	 */
	public static void navigateFromTopTo(Context context, Intent... navigationIntents) {
		Intent intent = getIntentToTopLevel(context);
		context.startActivity(intent);
		for (Intent nextIntent : navigationIntents) {
			context.startActivity(nextIntent);
		}
	}

	public void handleSessionError() {
		// The SessionExpired flag is cleared whatever the session state; sign-out cleanup, toast
		// and navigation run only while the session is active.
		this.getApi().clearErrorFlag(EldanoAPIError.SessionExpired);

		if (this.getSession().isActive()) {
			this.onSessionLost();
			this.toastFailure(this.getString(R.string.authentication_error),
					Toast.LENGTH_LONG);

			if (EldanoApp.activeActivity != null) {
				Activity activeActivity = EldanoApp.activeActivity.get();
				if(activeActivity != null)
				{
					navigateFromTopTo(activeActivity, new Intent(activeActivity, AccountActivity.class));
					activeActivity.overridePendingTransition(R.anim.model_close_in,	R.anim.model_close_out);
				}
			}
		}
	}

	public void handleServiceUnavailable() {
		this.getApi().clearErrorFlag(EldanoAPIError.ServiceUnavailable);
		// TODO add min alert interval to avoid multiple-firing

		if (EldanoApp.activeActivity != null) {
			Activity activeActivity = EldanoApp.activeActivity.get();
			// Acts only if the foreground activity still exists, has window focus and the session
			// is active; otherwise clearing the ServiceUnavailable flag is all that happens.
			if(activeActivity != null && activeActivity.hasWindowFocus() && this.getSession().isActive())
			{
				this.onSessionLost();
				this.toastFailure(getString(R.string.service_unvailable_error),Toast.LENGTH_LONG);

				if (EldanoApp.activeActivity != null) {
					// The reference is read again after cleanup and the toast, and navigation is
					// skipped if it is now null.
					activeActivity = EldanoApp.activeActivity.get();
					if(activeActivity != null)
					{
						navigateFromTopTo(activeActivity, new Intent(activeActivity, AccountActivity.class));
						activeActivity.overridePendingTransition(R.anim.model_close_in,	R.anim.model_close_out);
					}
				}
			}
		}
	}

	public void closeSession( Activity activity, boolean isLogout ) {
		// Signs out before the local cleanup; navigation to AccountActivity happens only for a
		// logout with a non-null activity, so other callers only clear state.
		this.session.signOut();
		this.onSessionLost();
		if( activity != null && isLogout ) {
			EldanoApp.navigateFromTopTo( activity, new Intent( activity, AccountActivity.class ));
			activity.overridePendingTransition( R.anim.model_close_in, R.anim.model_close_out );
		}
	}

	private void onSessionLost() {
		// Shared cleanup for both handlers and closeSession: stops the alert monitor, clears the
		// session, aborts any data preload and empties the local cache.
		this.alertManager.stopAlertMonitor();
		this.session.clear();
		dal.abortPreloader();
		dal.clearLocalCache();
	}

	public void onApplicationSettingsUpdated(
			ApplicationSetting applicationSettings) {
		// alertUpdateFrequency is treated as minutes and stored as milliseconds, e.g. 5 becomes 5
		// * 1000 * 60 = 300000.
		this.alertPersistence.setInterval(applicationSettings.alertUpdateFrequency * 1000 * 60);
		this.alertPersistence.setUseSound(applicationSettings.isSoundEnabled);
		this.alertPersistence.setUseVibration(applicationSettings.isVibrationEnabled);

		this.logPersistence.setEnabled(applicationSettings.isAutoLogging);
		GoogleAnalytics.getInstance(this)
		.setAppOptOut(!this.logPersistence.isEnabled());

		// Called last so the alert manager sees the interval, sound and vibration values stored
		// just above.
		this.alertManager.onAlertSettingsChanged();
	}

	public enum ViewState {
		;
	}

	public void toastSuccess(String sMessage, int iDuration) {
		Toast success = Toast.makeText(getApplicationContext(), sMessage,iDuration);
		success.show();
	}

	public void toastWarning(String sMessage, int iDuration) {
		Toast warning = Toast.makeText(getApplicationContext(), sMessage,iDuration);
		// A host that gives the toast no view of its own shows the text uncoloured.
		if (warning.getView() != null)
			((TextView) warning.getView().findViewById(android.R.id.message)).setTextColor(Color.parseColor("#FFFF00"));
		warning.show();
	}

	public void toastFailure(String sMessage, int iDuration) {
		Toast failure = Toast.makeText(getApplicationContext(), sMessage,iDuration);
		// A host that gives the toast no view of its own shows the text uncoloured.
		if (failure.getView() != null)
			((TextView) failure.getView().findViewById(android.R.id.message)).setTextColor(Color.parseColor("#EB1E1E"));
		failure.show();
	}

	public String getType() { return APP_TYPE; }

	private static String APP_TYPE = "BMA";

	private AppPersistence appPersistence;
	private LogPersistence logPersistence;
	private AlertPersistence alertPersistence;
	private SessionPersistence sessionPersistence;
	private SparseArray<UserPersistence> userPersistence;

	private EldanoConfig config;
	private EldanoVersion version;


	private EldanoAPI api;
	private ConnectManager connectManager;
	private ConnectReceiver connectionStateReceiver;

	private Session session;
	private AnalyticsEventFactory analytics;

	private AlertsManager alertManager;

	private SharedData sharedData;
	private UiManager uiManager;

	private CrashHandler crashHandler;
}
