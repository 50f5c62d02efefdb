package com.eldano.dal;

import com.eldano.model.Business;
import com.eldano.model.BusinessResult;
import com.eldano.model.WorkHourGroup;

/**
 * Callback interfaces the merchant provider notifies. The class holds no state.
 */
public class MerchantProviderEvents {

	// broadcast by the provider when an operation is complete that
	// involves modification of business information
	// (such as add alert, add business image, remove staff ...)
	// (or when a business is loaded)

	public interface OperationListener {
		public void onBusinessOperationComplete(BusinessResult result);
		public void onBusinessRetrieved(Business business);
		public void onAdminChanged();
	}
	
	// broadcast by the provider when an operation is complete that
	// involves the camera image upload
	public interface CameraListener {
		/**
		 * success reports the upload outcome; b is the business the image belongs to.
		 */
		public void onBusinessImageUploaded(boolean success, Business b);
	}

	// broadcast by the provider when the staff/service working schedules
	// are retrieved
	public interface ScheduleListener {
		public void onMerchantSchedulesChanged(WorkHourGroup b);
	}
}
