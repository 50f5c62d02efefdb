package com.eldano.merchant;

import com.eldano.backend.EldanoAPIError;
import com.eldano.model.Profile;

import java.util.ArrayList;

/**
 * Callbacks raised by Session. They run on the thread that triggers the event. Anything they throw
 * is logged by Session and never reaches the caller.
 */
public interface SessionEvents {

	// ================================
	// Nested Interfaces (Listeners)
	// ================================
	public interface SignInListener {
		/**
		 * Indicates that an anomaly occurred during the sign-in of the user.
		 * 
		 * @param apiError
		 *            An API error object.
		 * @param r
		 *            Possible reason for the account refusal.
		 */
		void onSignInError(EldanoAPIError apiError,
				com.eldano.merchant.Session.RefusedReason r);

		/**
		 * Indicates that the user has provided valid account credentials but
		 * does not have a single accessible profile. In this case, the upper
		 * layers must request the selection of a profile that is available to
		 * the user.
		 * 
		 * @param availableProfiles
		 *            List of available profiles.
		 */
		void onSignInSelectProfile(ArrayList<Profile> availableProfiles);

		/**
		 * Invoked when the session was successfully loaded with the specified
		 * profile.
		 * 
		 * @param p
		 *            The profile that was loaded.
		 */
		void onSignInSuccessful(Profile p);
	}

	/**
	 * Both sign-out and session expiry are delivered to the same registered list.
	 */
	public interface SignOutListener {
		/**
		 * Called when the sign out operation was terminated.
		 */
		void onSignOutSuccessful();

		/**
		 * Indicates that a user session was signed out because the response we
		 * received indicates that the backend session has expired.
		 */
		void onSessionExpired();
	}
}
