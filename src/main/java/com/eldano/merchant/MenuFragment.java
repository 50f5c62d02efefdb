/*
 * Builds the side menu, keeps its alert counter up to date, and passes menu selections on to
 * registered MenuEventListeners. onCreateView reads the account type from the session profile and
 * the start state from UiManager. The UiManager is registered as a listener only between onResume
 * and onPause. The fragment handles a UserAccount event itself by opening a profile options
 * dialog. That dialog's choices are either sent to the listeners as menu states or close the
 * session.
 */
package com.eldano.merchant;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldano.dal.AlertProvider;
import com.eldano.dal.AlertProviderEvents;
import com.eldano.merchant.user.UserOptionDialog;
import com.eldano.model.AccountType;
import com.eldano.model.Alert;
import com.eldano.model.Profile;

import java.util.ArrayList;

public class MenuFragment extends Fragment implements MenuEventListener, AlertProviderEvents.DataListener, UserOptionDialog.DialogListener {

	// --------------------------------------
	// Constants
	// --------------------------------------
	private static String TAG = "MenuFragment";
	
	// --------------------------------------
	// Private members
	// --------------------------------------
	private EldanoApp eldanoApp;
	private UiManager uiManager;
	/**
	 * The alert list of this provider is the source of the counter, both at creation and on every
	 * change.
	 */
	private AlertProvider alertProvider;
	
	/**
	 * Read once in onAttach, and may be null when the session has no profile.
	 */
	private Profile profile;
	private MenuLayout menuLayout;
	private UserOptionDialog profileDialog;
	
	/**
	 * Handed to the layout in init; it handles only the account settings item.
	 */
	private MenuGearListener gearListener;
	
	// The list of registered event listeners.
	private ArrayList <MenuEventListener> listMenuEventListeners = new ArrayList<MenuEventListener>();
	
	// The current state of the menu.
	private MenuState menuState;
	
	// --------------------------------------
	// Overriden methods
	// --------------------------------------
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Resolve application services
		eldanoApp = (EldanoApp) activity.getApplication();
		uiManager = eldanoApp.getUiManager();
		// Read in onAttach, so a profile that changes later reaches the menu only when the
		// fragment is attached again.
		profile = eldanoApp.getSession().getProfile();
		alertProvider = eldanoApp.getDataProvider().getAlert();
	}
  
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		this.gearListener = new MenuGearListener();
		
        // Create menu layout
		this.menuLayout = (MenuLayout) inflater.inflate(R.layout.menu_main, container, false);
		this.menuLayout.setEventListener(this);
		// With no profile, the menu falls back to the Business account type.
		if (this.profile != null) {
			this.menuLayout.setAccountType(this.profile.merchantAccountType);
		} else {
			this.menuLayout.setAccountType(AccountType.Business);
		}
		// The account type is set before init.
		this.menuLayout.init(this.gearListener);
		// The highlighted entry starts from the state kept by UiManager, so a rebuilt menu matches
		// the current screen.
		this.menuLayout.setState(uiManager.getMenuState());
    	
    	// Create main ui components
    	profileDialog = new UserOptionDialog();
    	profileDialog.setDialogListener(this);
    	
    	// Initialize our counters
    	menuLayout.setAlertCounter(alertProvider.listAlerts.size());
    	// Paired with the unregister in onDestroyView, so alerts update the counter only while the
    	// view exists.
    	alertProvider.registerAlertListener(this);

        return menuLayout;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The UiManager gets menu events only while the fragment is resumed. onPause removes it
		// again.
		this.registerEventListener(uiManager);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		this.unregisterEventListener(uiManager);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		alertProvider.unregisterAlertListener(this);
		menuLayout = null;
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		
		uiManager = null;
		this.menuState = null;
		
		// Removes any listeners still registered when the fragment is destroyed.
		if (listMenuEventListeners != null) {
			this.listMenuEventListeners.clear();
			this.listMenuEventListeners = null;
		}
		
		this.gearListener = null;
    }
	
	@Override
    public void onDetach() {
		super.onDetach();
		
		uiManager = null;
    }
	
	// --------------------------------------
	// MenuFragment.OnEventListener management
	// --------------------------------------
    /**
     * Registers a MenuFragment.OnEventListener, adding it to the list of listeners, 
     * so it starts to get notified by menu events.
     *
     * @param eventListener The MenuFragment.OnEventListener to register.
     * @throws IllegalArgumentException if eventListener is null.
     */
    public void registerEventListener(MenuEventListener eventListener) {
        if (eventListener == null) {
            // A null listener is rejected at once, so the loops in notifyEventListeners and
            // onOptionSelected never meet null.
            throw new IllegalArgumentException("Can't register a null MenuFragment.OnEventListener.");
        }
        
        // A duplicate is ignored with a warning, so a listener that registers twice is still
        // notified once per event.
        if (listMenuEventListeners.contains(eventListener)) {
            Log.w(TAG, "registerEventListener: Can't register a listener that's already included in the list.");
            return;
        }
        
        // Add event to list and save it.
        listMenuEventListeners.add(eventListener);
    }

    /**
     * Unregisters a MenuFragment.OnEventListener currently registered, removing it from the list of listeners.
     *
     * @param eventListener The MenuFragment.OnEventListener to unregister.
     * @throws IllegalArgumentException if eventListener is null.
     */
    public void unregisterEventListener(MenuEventListener eventListener) {
        if (eventListener == null) {
            throw new IllegalArgumentException("Can't unregister a null MenuFragment.OnEventListener.");
        }
        
        // Removing a listener that is not registered only logs a warning, so an extra unregister
        // call does nothing.
        if (!listMenuEventListeners.contains(eventListener)) {
            Log.w(TAG, "unregisterEventListener: Can't unregister a listener that's not already included in the list.");
            return;
        }
        
        // Remove event from the list.
        listMenuEventListeners.remove(eventListener);
    }

    /**
     * Notifies all listeners that an event occurred in the menu.
     */
    private void notifyEventListeners() {
    	
    	// Listeners get the layout's current state rather than the event type that arrived, and
    	// the field keeps it for setMenuState.
    	this.menuState = this.menuLayout.getState();
    	
    	for (MenuEventListener eventListener : listMenuEventListeners) {
    		eventListener.onMenuEventPressed(menuState);
        }
    }

    // --------------------------------------
    // MenuFragment.MenuEventListener implementation
    // --------------------------------------
    @Override
    public void onMenuEventPressed(MenuState eventType) {
    	
    	// Handle event type
    	if (eventType == MenuState.UserAccount) {
    		
    		// Show menu
    		if (profileDialog != null && !profileDialog.isAdded()) {
    			// The isAdded check keeps a second tap from showing the dialog again while it is
    			// already open.
    			profileDialog.show(getActivity().getSupportFragmentManager(), "profileOptions");
    		}
    	} else {
    	
    		// Notify event listeners, since the event wasn't consumed by this menu.
    		this.notifyEventListeners();
    	}
    }
    
    // --------------------------------------
    // Other methods
    // --------------------------------------
    protected void setMenuState(MenuState state) {
    	// Sets the highlight from outside without notifying any listener.
    	menuState = state;
    	menuLayout.setState(menuState);
    }
    
    // --------------------------------------
	// AlertProvider.DataListener implementation
	// --------------------------------------
	@Override
	public void onAlertListChanged(ArrayList<Alert> list) {
		// Alert changes that arrive after onDestroyView has dropped the layout are ignored.
		if (this.menuLayout != null) {
			// The count is read from the provider's list, not from the list passed in.
			this.menuLayout.setAlertCounter(alertProvider.listAlerts.size());
		}
	}
	
	// --------------------------------------
	// UserOptionDialog.DialogListener implementation
	// --------------------------------------
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onOptionSelected(UserOptionDialog.OptionType option) {
		
		// The dialog is dismissed first, whichever option was chosen.
		this.profileDialog.dismiss();
		
		switch (option) {
		case Profile:
			// "Profile" is sent to the listeners as the CurrentPersonnel menu state.
			this.menuState = MenuState.CurrentPersonnel;
			
			for (MenuEventListener eventListener : listMenuEventListeners) {
	    		eventListener.onMenuEventPressed(menuState);
	        }
			break;
		case AccountDetails:
			// The listeners are called directly rather than through onMenuEventPressed, which
			// would handle UserAccount by opening this dialog again.
			this.menuState = MenuState.UserAccount;
			
			// Notify current list of listeners
			for (MenuEventListener eventListener : listMenuEventListeners) {
	    		eventListener.onMenuEventPressed(menuState);
	        }
			break;
		// Every other option closes the session.
		default:
			
			// Log out of the session
			eldanoApp.closeSession(getActivity(), true);
			break;
		}
	}
	
	// --------------------------------------
	// Inner classes
	// --------------------------------------
	private class MenuGearListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			// Redirect to the activity
			switch (v.getId()) {
			// The account settings item goes through the host activity's onMenuEventPressed as a
			// UserAccount event.
			case R.id.item_account_settings:
				((EldanoActivity) getActivity()).onMenuEventPressed(MenuState.UserAccount);
				break;
			}			
		}
	}
}
