/*
 * Declares two callback interfaces: one for view actions (applying changes, camera, view state and
 * schedule mode), one for loading-indicator visibility.
 */
package com.eldano.merchant.staff;

import com.eldano.merchant.StaffFragment;
import com.eldano.model.ScheduleMode;

public class StaffEvents {

	public interface ViewListener {
		void onApplyChanges();
		void onCameraRequested();
		void onViewStateChanged(StaffFragment.ViewState newState);
		void onScheduleViewChanged(ScheduleMode newView);
	}

	public interface LoadingListener {
		void onLoading(boolean isVisible);
	}
}
