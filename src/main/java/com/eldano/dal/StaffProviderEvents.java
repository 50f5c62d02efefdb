package com.eldano.dal;

import com.eldano.model.Schedule;
import com.eldano.model.Service;
import com.eldano.model.Staff;
import com.eldano.model.StaffResult;
import com.eldano.model.WorkHourGroup;

import java.util.ArrayList;

/**
 * Callback interfaces the staff provider notifies for staff, image and schedule changes.
 */
public class StaffProviderEvents {

	// broadcast by the provider when an operation is complete that
	// involves modification of staff information
	// (such as add staff, remove staff ...)
	// (or when a staff is loaded)
	public interface OperationListener {
		public void onStaffOperationComplete(StaffResult result);

		public void onStaffListChanged(
				ArrayList<Staff> staffList);

		/**
		 * Gives the staff member together with its new service list.
		 */
		public void onStaffServiceListChanged(
				Staff staff,
				ArrayList<Service> serviceList);
	}

	// broadcast by the provider when an operation is complete that
	// involves the camera image upload
	public interface CameraListener {
		public void onStaffImageUploaded(boolean success,
				Staff c);
	}

	// broadcast by the provider when the staff/service working schedules
	// are retrieved
	public interface ScheduleListener {
		public void onBusinessSchedulesChanged(WorkHourGroup b);
		public void onWorkSchedulesChanged(WorkHourGroup b);
		/**
		 * Calendar schedules arrive as a list of Schedule rather than a WorkHourGroup.
		 */
		public void onCalendarSchedulesChanged(ArrayList<Schedule> listSched);
	}
}
