package com.eldano.merchant.user;

import com.eldano.merchant.UserFragment;

/**
 * Groups the listener interfaces that UserView subclasses use to report view-state changes and
 * loading changes to their host.
 */
public class UserEvents {

	/**
	 * Interface responsible of the processing of the view state transitions occurring during the UI interaction.
	 */
	public interface ViewListener {
		/**
		 * This is fired when the view changes to another state. The states are defined in the UserFragment.ViewState enumeration.
		 * @param newViewState The next view state of the UserView.
		 */
		void onViewStateChanged(UserFragment.ViewState newViewState);
	}
	
	/**
	 * Receives requests to show or hide the progress bar. UserView ignores null, so once a
	 * listener is set it stays set.
	 */
	public interface LoadingListener {
		/**
		 * Fired when the UI needs to know whether the fragment must show the progress bar.
		 * This is useful when the UI is waiting for a long running process to finish.
		 * @param show Whether to show the progress bar or not.
		 */
		void onLoading(boolean show);
	}
}
