package com.eldano.dal;

import com.eldano.model.Service;
import com.eldano.model.ServiceGroup;
import com.eldano.model.ServiceGroupResult;
import com.eldano.model.ServiceResult;

import java.util.ArrayList;

/**
 * Callback interfaces the service provider notifies. Each one covers a separate kind of change, so
 * a screen implements only what it needs.
 */
public class ServiceProviderEvents {

	// broadcast by the provider when an operation is complete that
	// involves modification of service information
	// (such as add group, add service image, add staff ...)
	// (or when a service is loaded)
	public interface OperationListener {
		public void onServiceOperationComplete(ServiceResult result);

		public void onServiceListChanged(
				ArrayList<Service> listService);

		public void onServiceGroupListChanged(
				ArrayList<ServiceGroup> listServiceGroup);

		/**
		 * Receives the service whose staff list changed, not the staff list itself.
		 */
		public void onServiceStaffListChanged(
				Service newService);
	}

	// broadcast by the provider when an operation is complete that
	// involves the camera image upload
	public interface CameraListener {
		public void onServiceImageUploaded(boolean success,
				Service s);
	}
	
	// broadcast by the provider when an operation is complete that
	// involves the camera image upload
	public interface GroupCameraListener {
		/**
		 * Same as CameraListener but for a service group's image; s is the group.
		 */
		public void onGroupImageUploaded(boolean success,
				ServiceGroup s);
	}

	// broadcast by the provider when an operation maniplate a service group
	public interface GroupOperationListener {
		public void onGroupOperationComplete(ServiceGroupResult result);
	}
}
