package com.eldano.merchant.business;

import com.eldano.merchant.BusinessFragment;
import com.eldano.merchant.camera.CameraFragment;

/**
 * The BusinessEvents class groups the listener interfaces used to notify
 * the object that owns a business view.
 */
public class BusinessEvents {

	/**
	 * Provides an interface for the notification of data loading start and stop.
	 */
	public interface LoadingListener {
		/**
		 * Notifies of a data loading, or termination of, for which the
		 * application or person should wait for a request to be serviced.
		 * @param state The current state: 'true' is loading, 'false' is done.
		 */
		void onLoading(boolean state);
	}

	/**
	 * Provides an interface for the ViewListener
	 */
	public interface ViewListener {
		/**
		 * Notifies of a need to apply the changes.
		 */
		void onApplyChanges();
		
		/**
		 * Notifies of a request for the camera.
		 */
		void onCameraRequested(CameraFragment.CameraType controlType);

		/**
		 * Notifies of a ViewState change.
		 * @param currentState The view state after the request completion.
		 */
		void onViewStateChanged(BusinessFragment.ViewState currentState);
	}
}
