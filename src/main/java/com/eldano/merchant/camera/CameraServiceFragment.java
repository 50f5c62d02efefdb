package com.eldano.merchant.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.eldano.dal.ServiceProvider;
import com.eldano.dal.ServiceProviderEvents;
import com.eldano.merchant.R;
import com.eldano.model.Service;

/**
 * Edits a service picture. On success the caller receives the service under EXTRA_SERVICE with
 * RESULT_OK.
 */
public class CameraServiceFragment extends CameraFragment implements ServiceProviderEvents.CameraListener {
	// intent extras
	public static final String EXTRA_SERVICE = "Service";
	
	// members
	private ServiceProvider serviceProvider = null;
	private Service service = null;
	
	
	/**
	 * The caller must put a Service under EXTRA_SERVICE. eldanoApp is used only after
	 * super.onAttach returns.
	 */
	@Override
    public void onAttach(Activity activity) {
        // let parent go first
        super.onAttach(activity);
        
        // set the provider
        serviceProvider = eldanoApp.getDataProvider().getService();
        
        // grab the service from the intent
        service = (Service)activity.getIntent().getExtras().getParcelable(EXTRA_SERVICE);
    }
	
	/**
	 * On success the server's service goes back to the caller and the activity closes. On failure
	 * the user returns to EDITING with done and cancel.
	 */
	@Override
	public void onServiceImageUploaded(boolean connected, Service service) {
		if(connected == true) {
			// got the service from server
			Intent intentResult = new Intent();
			intentResult.putExtra(CameraServiceFragment.EXTRA_SERVICE, service);
			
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
			serviceProvider.emptyServiceImage(service, this);
		else
			serviceProvider.updateServiceImage(service, bitmap, this);
	}
	
	@Override
	protected void performActionEmptyOnData() {
		// pictureId -1 together with an empty URL marks the picture as cleared.
		service.pictureId = -1;
		service.imageRemoteUrl = "";
	}
	
	@Override
	protected String getDataRemoteUrl() {
		// url of the service image
		return service == null ? "" : service.imageRemoteUrl;
	}
}
