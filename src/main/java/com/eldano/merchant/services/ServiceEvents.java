package com.eldano.merchant.services;

import com.eldano.merchant.ServiceFragment;
import com.eldano.merchant.ServiceGroupFragment;

/**
 * Member interfaces are implicitly static, so LoadingListener behaves like the others. The two
 * view listeners differ only in which ViewState they report.
 */
public class ServiceEvents
{
	/** Interface defining the events fired by the loading layout to the receiving activity.
	 */
	public interface LoadingListener
	{
		/** Event indicating that we're entering or in the loading mode.
		 */
		public void onLoading(boolean isLoading);
	}
	
	
	
	/** Interface defining the events fired by the group views to the receiving activity.
	 */
	public static interface GroupViewListener
	{
		/** Indicates that the service group has been altered
		 */
		public void onApplyChanges();
		/** Indicates that the camera has been requested (avatar).
		 */
		public void onCameraRequested();
		/** Indicates that the view has changed.
		 */
		public void onViewStateChanged(ServiceGroupFragment.ViewState state);
	}
	
	/** Interface defining the events fired by the service views to the receiving activity.
	 */
	public static interface ViewListener
	{
		/** Indicates that the service has been altered
		 */
		public void onApplyChanges();
		/** Indicates that the camera has been requested (avatar).
		 */
		public void onCameraRequested();
		/** Indicates that the view has changed.
		 */
		public void onViewStateChanged(ServiceFragment.ViewState state);
	}
}
