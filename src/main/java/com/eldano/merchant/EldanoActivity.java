package com.eldano.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.eldano.dal.SharedData;
import com.eldano.dal.SharedDataEvents;
import com.eldano.dal.StaffProvider;
import com.eldano.model.AccountType;
import com.eldano.model.ApplicationVersionStatus;
import com.eldano.model.Profile;
import com.eldano.model.Staff;
import com.eldano.utils.ActivityUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.ref.WeakReference;

/**
 * @brief Base class for the activities of the application, providing the sliding menu
 *        and the content frame.
 */
public abstract class EldanoActivity extends SlidingFragmentActivity implements MenuEventListener, SharedDataEvents.VersionListener {
	//
	// Const
	//
	/**
	 * Log tag.
	 */
	private static final String TAG = "EldanoActivity";
	/**
	 * Disable menu intent entry.
	 */
	public static final String INTENT_DISABLE_MENU = "noMenu";
	/**
	 * Called from the menu intent entry.
	 */
	public static final String INTENT_FROM_TOP_MENU = "calledFromTopMenu";
	/**
	 * The transition of the menu animation is disabled intent entry.
	 * used in addition with {@link #INTENT_FROM_TOP_MENU}.
	 */
	public static final String INTENT_FROM_TOP_MENU_NO_ANIMATION = "calledFromTopMenuNoAnimation";
	/**
	 * Keeps the menu open after the activity is shown intent entry.
	 * used in addition with {@link #INTENT_FROM_TOP_MENU}.
	 */
	public static final String INTENT_FROM_TOP_MENU_KEEP_OPEN = "calledFromTopMenuKeepOnline";
	/**
	 * The interval time to check again if a new version of the application was released.
	 */
	private static final long DAY_IN_MILLI = 86400000; // 24h
	/**
	 * Layout of the content of menu.
	 */
	private final static int LAYOUTID_MENU = R.layout.menu_frame;
	/**
	 * The view id of the layout of the content menu.
	 */
	private final static int VIEWID_MENU = R.id.menu_frame;
	/**
	 * Layout of the content of the content.
	 */
	private final static int LAYOUTID_CONTENT = R.layout.content_frame;
	/**
	 * The view id of the layout of the content content.
	 */
	private final static int VIEWID_CONTENT = R.id.content_frame;
	/**
	 * The menu content tag used to identified the fragment from the {@link FragmentManager}.
	 */
	private final static String VIEWTAG_MENU = "frameMenu";
	/**
	 * The content content tag used to identified the fragment from the {@link FragmentManager}.
	 */
	public final static String VIEWTAG_CONTENT = "frameContent";
	//
	// Data
	//
	/**
	 * @brief Controls whether the menu of the activity can be slid open.
	 * 
	 *        Obtained from the intent ({@link #INTENT_DISABLE_MENU}).
	 */
	private boolean isMenuDisabled;
	/**
	 * Reference to the application.
	 */
	private EldanoApp eldanoApp;
	/**
	 * @brief True if the activity has a previous state saved and the fragments have a state.
	 */
	private boolean fragmentsAttached;
	/**
	 * The menu managing the top level actions available to the user.
	 */
	protected MenuFragment menu;
	/**
	 * The content managing the activity specific functions.
	 */
	protected Fragment content;
	/**
	 * Reference to the UI manager initialized in {@link #setContentView(int)}
	 */
	private UiManager uiManager;
	/**
	 * Reference to the staff provider.
	 */
	private StaffProvider staffProvider;
	/**
	 * Reference to the shared data.
	 */
	private SharedData sharedData;
	
	//
	// Inner class
	//
	/**
	 * Handles button event clicks from the alert dialog asking
	 * the user to download a new version of the application.
	 */
	private class VersionChoiceHandler implements DialogInterface.OnClickListener
	{
		//
		// Methods
		//
		/*
		 * (non-Javadoc)
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
		 */
		public void onClick(DialogInterface dialog, int item) {
			switch (item) {
				case DialogInterface.BUTTON_POSITIVE: {
					Context context = getApplicationContext();
					String packageName = context.getPackageName();
					
					try {
						// When no app handles the market scheme, startActivity throws and the web
						// store page is opened instead.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
						startActivity(intent);
					} catch (Exception e) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
						startActivity(intent);
					}
				} break;
				case DialogInterface.BUTTON_NEGATIVE: {
					dialog.dismiss();
				} break;
			}
		}
	}
	
	//
	// Methods
	//
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run first: the fragment manager restores the saved fragments during super.onCreate,
		// and setContentView relies on finding them.
		super.onCreate(savedInstanceState);
		
		// Setup data
		eldanoApp = (EldanoApp) getApplication();
		staffProvider = eldanoApp.getDataProvider().getStaff();
		sharedData = eldanoApp.getSharedData();
		// A non-null bundle means the fragments were restored by the system. setContentView then
		// looks them up by tag instead of adding a second copy.
		fragmentsAttached = (savedInstanceState != null);
		
		// Notify
		startMonitoringActivity();
		
		// Controls the sliding of the menu
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			isMenuDisabled = bundle.getBoolean(INTENT_DISABLE_MENU, false);
		}
	}
	/**
	 * False when the intent has no extras.
	 */
	public boolean isTopMenuActivity() {
		Bundle bundle = getIntent().getExtras();
		return bundle != null ? bundle.getBoolean(INTENT_FROM_TOP_MENU, false) : false;
	}
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPostCreate(android.os.Bundle)
	 */
	@Override
	public void onPostCreate (Bundle savedInstanceState) {
		// Only on a fresh start. On re-creation the saved bundle already holds the menu state and
		// is passed to super unchanged.
		if (savedInstanceState == null) {
			Bundle bundle = getIntent().getExtras();
			
			if (bundle != null && !isMenuDisabled) {
				if (bundle.getBoolean(INTENT_FROM_TOP_MENU, false)) {
					if (savedInstanceState == null) {
						savedInstanceState = new Bundle();
					}
					
					// The bundle is used further in 'super' as it is the re-creation bundle.
					// Thus the menu is shown open first and then closed with an animation
					if (!bundle.getBoolean(INTENT_FROM_TOP_MENU_NO_ANIMATION, false)) {
						// This key goes into the bundle handed to super, so the menu is built in
						// its open state. The posted showContent then slides it closed, which
						// gives the closing animation.
						savedInstanceState.putBoolean("SlidingActivityHelper.open", true);
						
						if (!bundle.getBoolean(INTENT_FROM_TOP_MENU_KEEP_OPEN, false)) {
							// Posted so that showContent runs after super.onPostCreate has applied
							// the open state.
							getSlidingMenu().post(new Runnable() {
								public void run() {
									getSlidingMenu().showContent();
								}
							});
						}
					}
				}
			}
		}
		super.onPostCreate(savedInstanceState);
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		
		// The back key is acted on here and super is skipped, so a single press is not handled
		// twice.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			isHandled = true;
		}
		
		if (!isHandled) {
			isHandled = super.onKeyUp(keyCode, event);
		}
		
		return isHandled;
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		if (!isTopMenuActivity()) {
			super.onBackPressed();
		} else {
			// With entries left in the fragment back stack, the normal back pops a fragment.
			boolean isBackStackEmpty = (getSupportFragmentManager().getBackStackEntryCount() != 0) ? false : true;
			
			if (!isBackStackEmpty) {
				 // There are some fragments being shown before
				super.onBackPressed();
			} else {
				// On a top menu screen with nothing to pop, the first back opens the menu. Only a
				// back while the menu is open, or disabled, asks to exit.
				if (!isMenuDisabled && !getSlidingMenu().isMenuShowing()) {
					// Not showing the menu as expected, make visible.
					toggle();
				} else {					
					// Ask the user to confirm the exit of the application
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
					builder.setMessage(R.string.conf_back_exit);
					builder.setPositiveButton(R.string.common_button_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Yes -> Exit application
							EldanoActivity.super.onBackPressed();
							EldanoActivity.this.overridePendingTransition(R.anim.model_close_in, R.anim.model_close_out);
						}
					});
					builder.setNegativeButton(R.string.common_button_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// No -> Cancel the event
							dialog.cancel();
						}
					});
					Dialog dialog = builder.create();
					dialog.show();
				}
			}
		}
	}
	/**
	 * Replaces the default method to be able to properly set the main content fragment 
	 * of the activity plus the menu.
	 * 
	 * @param layoutResID Activity layout.
	 */
	public void setContentView(int layoutResID) {
		// Verify if the layout is part of the supported ones
		uiManager = eldanoApp.getUiManager();
		
		// Only the argument is checked. The layout actually inflated is always LAYOUTID_CONTENT,
		// with the menu placed behind it.
		if (!uiManager.isContentLayout(layoutResID)) {
			throw new IllegalArgumentException("The provided layout cannot be a content view.");
		}
		
		// Check the current activity state (after screen rotation)
		if (fragmentsAttached) {
			// Reuse the old state
			super.setBehindContentView(LAYOUTID_MENU);
			menu = (MenuFragment) getSupportFragmentManager().findFragmentByTag(VIEWTAG_MENU);
			
			super.setContentView(LAYOUTID_CONTENT);
			// In the fresh branch content stays null until a subclass replaces the content
			// fragment.
			content = getSupportFragmentManager().findFragmentByTag(VIEWTAG_CONTENT);
		} else {
			// Create a fresh new layout
			super.setBehindContentView(LAYOUTID_MENU);
			
			// Subclasses must call this from onCreate. onResume and onPause use menu without a
			// null check.
			menu = new MenuFragment();
			getSupportFragmentManager().beginTransaction().replace(VIEWID_MENU, menu, VIEWTAG_MENU).commit();
			
			super.setContentView(LAYOUTID_CONTENT);
		}
		
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.menu_shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// Margin mode: only a swipe from the screen edge drags the menu, so gestures inside the
		// content stay with the content.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sm.setMode(SlidingMenu.LEFT);
		sm.setBehindScrollScale(0.0f);
		sm.setFadeDegree(0.0f);
		setSlidingActionBarEnabled(true);
		// Applied last so that an intent with INTENT_DISABLE_MENU overrides the setup above.
		sm.setSlidingEnabled(!isMenuDisabled);
	}
	/**
	 * Clears the presence of the keyboard if in front.
	 */
	protected void clearKeyboard() {
		View currentView = getCurrentFocus();
		
		if (currentView != null) {
			// Nothing to hide when no view has focus.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
		}
	}
	/**
	 * Replace the content fragment of the activity after verifying the layout is a supported content layout.
	 * 
	 * @param layoutId Layout of the new fragment.
	 * @param f New fragment instance to activity in the content.
	 */
	protected void replaceContentView(int layoutId, Fragment f) {
		// Verify if the layout is part of the supported ones
		if (!uiManager.isContentLayout(layoutId)) {
			// uiManager is set only in setContentView, which must therefore run before this.
			throw new IllegalArgumentException("The provided layout cannot be a content view.");
		}
		replaceContentView(f);
	}
	/**
	 * Replace the content fragment of the activity.
	 * 
	 * @param f New fragment instance to activity in the content.
	 */
	protected void replaceContentView(Fragment f) {
		ActivityUtils.activityReplaceContent(this, f, VIEWID_CONTENT, VIEWTAG_CONTENT);
	}
	/*
	 * (non-Javadoc)
	 * @see com.eldano.merchant.MenuEventListener#getMenuState()
	 */
	public abstract MenuState getMenuState();
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// finish() comes before the redirect, so back from the account activity does not return to
		// this one.
		if (!isExecutionReady()) {
			// The activity cannot run; close it so there is no back flow and go to the account activity
			finish();
			
			Intent intent = new Intent(this, AccountActivity.class);
			startActivity(intent);
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override public void onResume() {
		// Registered again on every resume, so the tracked activity is always the one most
		// recently brought to front.
		super.onResume();
		
		// Register as the active activity
		startMonitoringActivity();
		
		// Notify others that the menu is changing
		menu.setMenuState(getMenuState());
		menu.registerEventListener(this);
		
		// Verify version
		sharedData.registerVersionListener(this);
		
		// 60m * 60s * 24h = 86400000ms
		long now = System.currentTimeMillis();
		long last = eldanoApp.getAppPersistence().getLastVersionCheck();
		long next = last + DAY_IN_MILLI;
		
		// A stored 0 means no check has been done yet. Example: last = 1000 gives next = 86401000,
		// so nothing is requested until 24h have passed.
		if (last == 0 || now >= next) {
			// Check at most once a day whether a new version was released
			sharedData.validateVersion();
			// The time is stored when the check is requested, not when the result comes back. The
			// next request waits 24h whatever the outcome.
			eldanoApp.getAppPersistence().setLastVersionCheck(now);
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override public void onPause () {
		super.onPause();
		
		// Notify others that the menu isn't monitoring anymore
		menu.unregisterEventListener(this);
		// Paired with the registrations in onResume, so version dialogs are only shown by the
		// activity in front.
		sharedData.unregisterVersionListener(this);
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		
		stopMonitoringActivity();
		
		eldanoApp = null;
		uiManager = null;
		staffProvider = null;
		
		// Additional release
		menu = null;
		content = null;
	}
	/*
	 * (non-Javadoc)
	 * @see com.eldano.merchant.MenuEventListener#onMenuEventPressed(com.eldano.merchant.MenuState)
	 */
	public void onMenuEventPressed(MenuState state) {
		// Only toggle if the current activity state is the same as the one from the click button
		if (getMenuState() == state) {
			// Selecting the screen already shown only opens or closes the menu and starts nothing.
			getSlidingMenu().toggle();
		} else {
			UserPersistence userPersistence = eldanoApp.getActiveSessionUserPersistance();
			
			if (userPersistence == null) {
				Log.w(TAG, "onMenuEventPressed: The user persistance of the active session returns null. Event is skipped.");
				return;
			}
			
			// The intents to start, the last one being the activity shown
			Intent[] intents;
			
			// Any state without a case throws before the selection is persisted.
			switch (state) {
				case Alerts: {
					intents = new Intent[] { new Intent(this, AlertListActivity.class) };
				} break;
				case Business: {
					intents = new Intent[] { new Intent(this, BusinessActivity.class) };
				} break;
				case Calendar: {
					intents = new Intent[] { new Intent(this, CalendarActivity.class) };
				} break;
				case Clients: {
					intents = new Intent[] { new Intent(this, ClientListActivity.class) };
				} break;
				case CurrentPersonnel: {
					int staffId = eldanoApp.getSession().getProfile().staffId;
					Staff staff = staffProvider.getStaffById(staffId);
					Profile profile = eldanoApp.getSession().getProfile();
					
					// For a professional the staff screen is the only one started. For a business
					// the staff list sits under it, so back from the staff screen lands on the
					// list.
					if (profile.merchantAccountType == AccountType.Professional) {
						// When the merchant is a professional, the activity shown is the one of the staff.
						intents = new Intent[] { new Intent(this, StaffActivity.class) };
						intents[0].putExtra("isNewStaff", false);
						intents[0].putExtra("staff", staff);
					} else {
						// The merchant is a business, in this case we redirect to the staff list followed with the activity of the current user.
						intents = new Intent[] { new Intent(this, StaffListActivity.class), new Intent(this, StaffActivity.class) };
						intents[1].putExtra("isNewStaff", false);
						intents[1].putExtra("staff", staff);
					}
				} break;
				case Help: {
					intents = new Intent[] { new Intent(this, HelpActivity.class) };
				} break;
				case Personnel: {
					intents = new Intent[] { new Intent(this, StaffListActivity.class) };
				} break;
				case Services: {
					intents = new Intent[] { new Intent(this, ServiceListActivity.class) };
				} break;
				case UserAccount: {
					intents = new Intent[] { new Intent(this, UserActivity.class) };
				} break;
				default: {
					throw new IllegalArgumentException("Unknown is an invalid activity type.");
				}
			}
			
			// Save the last selected page
			userPersistence.setLastSelectedMenu(state);
			
			// Only the last intent, the one shown, gets the flag. This gives it the menu animation
			// and the top-level back behavior; screens below it behave normally.
			intents[intents.length - 1].putExtra(EldanoActivity.INTENT_FROM_TOP_MENU, true);
			EldanoApp.navigateFromTopTo(this, intents);
			// Disables the window transition because the sliding menu supplies the visible
			// animation.
			overridePendingTransition(0, 0);
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onLowMemory()
	 */
	public void onLowMemory() {
		super.onLowMemory();
		Log.w(TAG, "onLowMemory: The system is running critically low in memory.");
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onTrimMemory(int)
	 */
	public void onTrimMemory(int level){
		super.onTrimMemory(level);
		Log.w(TAG, "onTrimMemory: The system is requesting the activity to trim some of its memory.");
        String idLevel;
		
        // The level is mapped to a name for the log only; no memory is released here.
        switch (level) {
			case TRIM_MEMORY_BACKGROUND: {
				idLevel = "TRIM_MEMORY_BACKGROUND";
			} break;
			case TRIM_MEMORY_COMPLETE: {
				idLevel = "TRIM_MEMORY_COMPLETE";
			} break;
			case TRIM_MEMORY_MODERATE: {
				idLevel = "TRIM_MEMORY_MODERATE";
			} break;
			case TRIM_MEMORY_RUNNING_CRITICAL: {
				idLevel = "TRIM_MEMORY_RUNNING_CRITICAL";
			} break;
			case TRIM_MEMORY_RUNNING_LOW: {
				idLevel = "TRIM_MEMORY_RUNNING_LOW";
			} break;
			case TRIM_MEMORY_RUNNING_MODERATE : {
				idLevel = "TRIM_MEMORY_RUNNING_MODERATE";
			} break;
			case TRIM_MEMORY_UI_HIDDEN: {
				idLevel = "TRIM_MEMORY_UI_HIDDEN";
			} break;
			default : {
				idLevel = "No level specified.";
			}
		}

		Log.w(TAG, "onTrimMemory: Level -> " + idLevel);
    }
	/**
	 * Register to the application that this activity has started. This allows to know the current activity on top. 
	 */
	private void startMonitoringActivity() {
		// A weak reference, so the static field does not keep a destroyed activity alive.
		EldanoApp.activeActivity = new WeakReference<Activity>(this);
	}
	/**
	 * @brief Remove the registration if the current activity being destroyed was registered.
	 */
	private void stopMonitoringActivity() {
		if (EldanoApp.activeActivity != null) {
			Activity previousActivity = EldanoApp.activeActivity.get();
			
			// Cleared only if this activity is still the registered one. An older activity
			// destroyed after a newer one has resumed leaves the newer registration intact.
			if (previousActivity == this) {
				EldanoApp.activeActivity = null;
			}
		}
	}
	/* (non-Javadoc)
	 * @see com.eldano.dal.SharedDataEvents.VersionListener#onVersionChanged()
	 */
	@Override
	public void onVersionChanged() {
		EldanoVersion eldanoVersion = eldanoApp.getVersion();
		
		// An OK status shows nothing. UPDATE lets the user postpone, while DEPRECATED and any
		// other status offer only the update button.
		if (eldanoVersion.getStatus() != ApplicationVersionStatus.OK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String dialogMessage;
			VersionChoiceHandler handlerChoice = new VersionChoiceHandler();
			
			switch (eldanoVersion.getStatus()) {
				case UPDATE: {
					// Reminder to update
					dialogMessage = getString(R.string.app_version_update_recommended, eldanoVersion.getRecommended());
					builder.setPositiveButton(R.string.common_button_update_now, handlerChoice);
					builder.setNegativeButton(R.string.common_button_remind_later, handlerChoice);
				} break;
				case DEPRECATED: {
					// Update required
					dialogMessage = getString(R.string.app_version_deprecated);
					builder.setPositiveButton(R.string.common_button_update_now, handlerChoice);
				} break;
				default: {
					dialogMessage = getString(R.string.app_version_deprecated);
					builder.setPositiveButton(R.string.common_button_update_now, handlerChoice);
				}
			}
			builder.setMessage(dialogMessage);
			
			Dialog dialog = builder.create();
			dialog.show();
		}
	}
	/**
	 * Check whenever the activity can execute.
	 * 
	 * @return True if the activity is safe otherwise false, a redirection is done to the account activity.
	 */
	public abstract boolean isExecutionReady();
}
