package com.eldano.merchant.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.eldano.dal.ServiceProvider;
import com.eldano.dal.ServiceProviderEvents;
import com.eldano.merchant.R;
import com.eldano.model.ServiceGroup;

/**
 * Edits a service group picture through the same ServiceProvider as services. On success the
 * caller receives the group under EXTRA_SERVICE_GROUP with RESULT_OK.
 */
public class CameraServiceGroupFragment extends CameraFragment implements ServiceProviderEvents.GroupCameraListener {
	// intent extras
	public static final String EXTRA_SERVICE_GROUP = "ServiceGroup";
	
	// members
	private ServiceProvider serviceProvider = null;
	private ServiceGroup serviceGroup = null;
	
	
	/**
	 * The caller must put a ServiceGroup under EXTRA_SERVICE_GROUP. eldanoApp is used only after
	 * super.onAttach returns.
	 */
	@Override
    public void onAttach(Activity activity) {
        // let parent go first
        super.onAttach(activity);
        
        // set the provider
        serviceProvider = eldanoApp.getDataProvider().getService();
        
        // grab the service group from the intent
        serviceGroup = (ServiceGroup)activity.getIntent().getExtras().getParcelable(EXTRA_SERVICE_GROUP);
    }
	
	/**
	 * On success the server's group goes back to the caller and the activity closes. On failure
	 * the user returns to EDITING with done and cancel.
	 */
	@Override
	public void onGroupImageUploaded(boolean connected, ServiceGroup serviceGroup) {
		if(connected == true) {
			// got the group from server
			Intent intentResult = new Intent();
			intentResult.putExtra(CameraServiceGroupFragment.EXTRA_SERVICE_GROUP, serviceGroup);
			
			// set the result and finish the activity
			activity.setResult(Activity.RESULT_OK, intentResult);
			activity.finish();
		}
		else {
			// show the error
			eldanoApp.toastFailure(getString(R.string.unable_to_save_picture), Toast.LENGTH_LONG);

			// put us back into editing
			setViewState(ViewState.EDITING);

			// show us back with done/cancel
			setMenuFromCurrentViewState();
		}
	}
	
	/**
	 * A null bitmap means the picture was removed, so the remote image is emptied instead of
	 * uploaded.
	 */
	@Override
	protected void actionDoneSuccessful(Bitmap bitmap) {
		// let parent handle first
		super.actionDoneSuccessful(bitmap);
		
		// deleting remote picture if is null
		if(bitmap == null)
			serviceProvider.emptyServiceGroupImage(serviceGroup, this);
		else
			serviceProvider.updateServiceGroupImage(serviceGroup, bitmap, this);
	}
	
	@Override
	protected void performActionEmptyOnData() {
		// pictureId -1 together with an empty URL marks the picture as cleared.
		serviceGroup.pictureId = -1;
		serviceGroup.imageRemoteUrl = "";
	}
	
	@Override
	protected String getDataRemoteUrl() {
		// url of the service group image
		return serviceGroup == null ? "" : serviceGroup.imageRemoteUrl;
	}
}
