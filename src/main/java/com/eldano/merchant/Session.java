package com.eldano.merchant;

import android.util.Log;

import com.eldano.backend.EldanoAPIError;
import com.eldano.merchant.account.AccountModel;
import com.eldano.model.AccountType;
import com.eldano.model.Profile;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds the session token and the signed-in profile, mirrors them in SessionPersistence and
 * notifies sign-in and sign-out listeners. Subclasses implement the actual sign-in and sign-out.
 */
public abstract class Session {
	// ==============================
	// Private Static Members
	// ==============================
	private static String TAG = "Session"; 
	
	// ==============================
	// Objects
	// ==============================
	public static class RefusedReason {
		// ==== Constants
		public static final int Invalid = -1;
		/**
		 * A new RefusedReason starts as Unknown. Invalid is the only negative code.
		 */
		public static final int Unknown 	= 0;
		public static final int BadCredentials 	= 1;
		public static final int AccountBlocked 	= 2;
		public static final int AccountDisabled = 3;
		public static final int AccountNotVerified = 4;
		
		// ==== Members
		/** Id of the refused reason (see constants). */
		public int id;
		/** Indicates wether the user provided too many invalid credentials. */
		public boolean tooManyRetries;
		
		// ==== Constructor
		public RefusedReason() {
			this.id = Unknown;
			this.tooManyRetries = false;
		}
	}
	
	// ==============================
	// Public Members
	// ==============================
	/** A token that is send back by the webservice to verify the user's credentials. */
	protected String sessionToken;
	/** The profile of the user that is currently logged in. */
	protected Profile profile;
	/** Survey interface for presenters (MVP pattern). */
	protected Adapter sessionAdapter;
	/** Reference to the application that is currently running and to which this
	 * session belongs to. */
	protected EldanoApp eldanoApp;
	
	// ==============================
	// Private Members
	// ==============================
	/** List of event listeners registered for sign in actions. */
	private ArrayList<SessionEvents.SignInListener> listSignInListeners;
	/** List of event listeners registered for sign out actions. */
	private ArrayList<SessionEvents.SignOutListener> listSignOutListeners;
	
	// ==============================
	// Constructor / Initialization
	// ==============================
	protected Session(EldanoApp app) {
		// Load previous session if any is stored in the persistence storage.
		this.eldanoApp = app;
		// Runs before the adapter and listener lists exist, so loading must not raise events.
		// eldanoApp has to be assigned first, because loading reads its persistence store.
		loadSessionFromPersitence();
		// The argument is ignored. The adapter reaches its session through the enclosing instance.
		this.sessionAdapter = new Adapter(this);
		this.listSignInListeners = new ArrayList<SessionEvents.SignInListener>();
		this.listSignOutListeners = new ArrayList<SessionEvents.SignOutListener>();
	}
	
	// ==============================
	// MVP Pattern
	// ==============================
	/**
	 * Adapter object, part of the MVP pattern. Allows a Presenter to survey
	 * a Session while hiding side-effects.
	 */
	public class Adapter {
		// ==== Constructor
		private Adapter(Session s) {
			
		}
		
		// ==== Presenter Interface
		/**
		 * Assign a Profile to the current session.
		 * @param p The profile to be attached to the session.
		 * @return True if the profile was successfully attached. 
		 */
		protected boolean attachProfile(Profile p) {
			// Assign profile and persist it in the preference store.
			profile = p;
			// Saving happens before listeners run, so they see persisted state. A null profile is
			// assigned first, and then the save throws IllegalArgumentException.
			saveSessionToPersistence();
			
			// Raise the profile loaded event.
			invokeSignInSuccessfulListeners(profile);
			// Returns true whenever no exception is thrown.
			return true;
		}
	}
	
	
	// ==============================
	// Getter / Setter
	// ==============================
	/**
	 * @return The token that is used to query the services for our specific user.
	 */
	public final String getToken() {
		return sessionToken;
	}
	
	/**
	 * Obtain a reference to the profile of the logged in user.
	 * @return The logged in user's profile.
	 */
	public Profile getProfile() {
		return profile;
	}
	
	/**
	 * @return A reference to the survey adapter.
	 */
	public Adapter getAdapter() {
		return sessionAdapter;
	}
	
	/**
	 * @return The application to which this session belongs.
	 */
	public EldanoApp getApplication() {
		return this.eldanoApp;
	}
	
	/**
	 * @return Indicates wether an user is currently logged in.
	 */
	public boolean isActive() {
		// A session counts as active only with both a non-empty token and a profile. A null token
		// would throw here, but the persisted default and clear() both use "".
		return !this.sessionToken.equals("") && this.profile != null;
	}
	
	/**
	 * Clear all the data associated to the current session.
	 */
	public void clear() {
		// Clean the session persistence data.
		SessionPersistence p = this.eldanoApp.getSessionPersistence();
		// Only the stored token is reset. The other profile fields stay in storage, so a reload
		// may restore a profile while isActive stays false.
		if( p != null) {
			p.setActiveSession("");
		}
		// Reset context.
		sessionToken = "";
		profile = null;
	}
	
	// ==============================
	// Event Handling
	// ==============================
	/**
	 * Register the specified SignInListener to be invoked on sign in events.
	 * @param l SignInListener to register.
	 * @return True if the specified listener was effectively registered. 
	 */
	public boolean registerSignInEventListener(SessionEvents.SignInListener l) {
		// Duplicates are allowed. A listener added twice is called twice, and each unregister
		// removes one occurrence.
		if( l == null ) {
			throw new IllegalArgumentException("The provided SignInListener cannot be null.");
		}
		return this.listSignInListeners.add(l);
	}
	
	/**
	 * Unregisters the specified SignInListener. No operation is performed if the listener
	 * was not registered beforehand.
	 * @param l SignInListener to unregister.
	 * @return True if the specified listener was effectively unregistered. 
	 */
	public boolean unregisterSignInEventListener(SessionEvents.SignInListener l) {
		if( l == null ) {
			throw new IllegalArgumentException("The provided SignInListener cannot be null.");
		}
		return this.listSignInListeners.remove(l);
	}
	
	/**
	 * Raise all the listeners when an error is encountered during the sign in operation.
	 * @param apiError An object containing some possible information about the error 
	 * originator. If non specified, the parameters are set to null. 
	 * @param r The reason for the error.
	 */
	protected void invokeSignInErrorListeners(EldanoAPIError apiError, RefusedReason r) {
		// Each listener's exception is logged and swallowed, so one failing listener does not stop
		// the rest. The same pattern applies to all invoke methods below.
		Iterator<SessionEvents.SignInListener> it = this.listSignInListeners.iterator();
		while( it.hasNext() ) {
			try {
				it.next().onSignInError(apiError, r);
			}
			catch( Exception e ) {
				Log.e(TAG, "Session:invokeSignInErrorListeners - Unsuccessful method call");
				Log.e(TAG, e.toString());
			}
		}
	}
	/**
	 * Raise all the listeners when a profile must be selected during the sign in operation.
	 * @param availProfiles List of all the available profiles for the credentials
	 * used to authenticate against the web service.
	 */
	protected void invokeSignInSelectProfileListeners(ArrayList<Profile> availProfiles) {
		Iterator<SessionEvents.SignInListener> it = this.listSignInListeners.iterator();
		while( it.hasNext() ) {
			try {
				it.next().onSignInSelectProfile(availProfiles);
			}
			catch( Exception e ) {
				Log.e(TAG, "Session:invokeSignInSelectProfileListeners - Unsuccessful method call");
				Log.e(TAG, e.toString());
			}
		}
	}
	
	/**
	 * Raise all the listeners after a successful sign in operation.
	 * @param p The loaded profile.
	 */
	protected void invokeSignInSuccessfulListeners(Profile p) {
		Iterator<SessionEvents.SignInListener> it = this.listSignInListeners.iterator();
		while( it.hasNext() ) {
			try {
				it.next().onSignInSuccessful(p);
			}
			catch( Exception e ) {
				Log.e(TAG, "Session:invokeSignInSuccessful - Unsuccessful method call");
				Log.e(TAG, e.toString());
			}
		}
	}	
	
	/**
	 * Register the specified handler to be invoked when the user signs out.
	 * @param l Handler to register.
	 * @return True if the listener was successfully registered. False otherwise.
	 */
	public boolean registerSignOutEventListener(SessionEvents.SignOutListener l) {
		if( l == null ) {
			throw new IllegalArgumentException("The provided SignOutListener cannot be null.");
		}
		return this.listSignOutListeners.add(l);
	}
	
	public boolean unregisterSignOutEventListener(SessionEvents.SignOutListener l) {
		if( l == null ) {
			throw new IllegalArgumentException("The provided SignOutListener cannot be null.");
		}
		return this.listSignOutListeners.remove(l);
	}
	
	/**
	 * Raise all the listeners after the successful sign-out of the user.
	 */
	protected void invokeSignOutSuccessfulListeners() {
		Iterator<SessionEvents.SignOutListener> it = this.listSignOutListeners.iterator();
		while( it.hasNext() ) {
			try {
				it.next().onSignOutSuccessful();
			}
			catch( Exception e ) {
				Log.e(TAG, "Session:invokeSignOutSuccessfulListeners - Unsuccessful method call");
				Log.e(TAG, e.toString());
			}
		}
	}
	
	/**
	 * Raise all the listeners when it is detected that the user session has expired.
	 */
	protected void invokeSessionExpiredListeners() {
		Iterator<SessionEvents.SignOutListener> it = this.listSignOutListeners.iterator();
		while( it.hasNext() ) {
			try {
				it.next().onSessionExpired();
			}
			catch( Exception e ) {
				Log.e(TAG, "Session:invokeSessionExpiredListeners - Unsuccessful method call");
				Log.e(TAG, e.toString());
			}
		}
	}
	
	
	// ==============================
	// State Persistence
	// ==============================
	/**
	 * Load the previous available session from the preferences storage.
	 */
	protected void loadSessionFromPersitence() {
		// The profile is adopted only if it is valid. Otherwise the field keeps its previous
		// value, which is null during construction.
		Profile p = new Profile();
		int type;
		
		// Get our local persistence storage.
		SessionPersistence prefs = this.eldanoApp.getSessionPersistence();
		
		// == Read the Information...
		// ... VERY IMPORTANT: load the session.
		this.sessionToken = prefs.getActiveSession();
		
		// User Identification
		p.merchId = prefs.getMerchantId();
		p.userId = prefs.getUserId();
		p.staffId = prefs.getStaffId();
		p.adminId = prefs.getAdminId();
		p.inviteStatus = prefs.getInviteStatus();
		
		// Get the account type.
		type = prefs.getAccountType();
		// A stored type that was never written reads as 0 before conversion.
		p.merchantAccountType = AccountType.fromInteger(type);
		
		// Informational
		p.businesName 	= prefs.getBusinessName();
		p.firstName 	= prefs.getFirstName();
		p.lastName 		= prefs.getLastName();
		p.position		= prefs.getPosition();
		
		if( p.isValid() ) {
			this.profile = p;
		}
	}
	
	/**
	 * Save the current session and active profile to persistence, for later re-use.
	 */
	private void saveSessionToPersistence() {
		// A profile is required. The token is written as-is, even when it is empty.
		if( this.profile == null ) {
			throw new IllegalArgumentException("Can't save a null profile to preferences.");
		}
		
		// Get our local backend storage.
		SessionPersistence prefs = this.eldanoApp.getSessionPersistence();
				
		// == Write Locally...
		// User Identification
		prefs.setActiveSession(sessionToken);
		prefs.setMerchantId( this.profile.merchId );
		prefs.setUserId( this.profile.userId );
		prefs.setStaffId( this.profile.staffId );
		prefs.setAdminId( this.profile.adminId );
		// merchantAccountType must be non-null here.
		prefs.setAccountType( this.profile.merchantAccountType.getValue() );
		prefs.setInviteStatus( this.profile.inviteStatus );
		
				
		// Informational
		prefs.setBusinessName( this.profile.businesName );
		prefs.setFirstName( this.profile.firstName );
		prefs.setLastName( this.profile.lastName );
		prefs.setPosition(this.profile.position);
	}
	
	// ==============================
	// Abstract Methods
	// ==============================
	/** 
	 * Use the provided credentials in order to authenticate the user. 
	 * @param user User object containing all the credentials required to sign
	 * in to the web services in order to obtain a valid Session object for
	 * further usage.
	 */
	public abstract void signIn(AccountModel.User user);
	
	/** Logout the user and clear any prefetched data, memory caches, etc. */
	public abstract void signOut();
}
