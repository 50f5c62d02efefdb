package com.eldano.merchant.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.eldano.dal.MerchantProvider;
import com.eldano.dal.MerchantProviderEvents;
import com.eldano.merchant.R;
import com.eldano.model.Business;

/**
 * Edits either the business picture or its cover, chosen by cameraType. On success the caller
 * receives the business under EXTRA_BUSINESS with RESULT_OK.
 */
public class CameraBusinessFragment extends CameraFragment implements MerchantProviderEvents.CameraListener {
	// intent extras
	public static final String EXTRA_BUSINESS = "Business";
	
	// members
	private MerchantProvider merchantProvider = null;
	private Business business = null;
	
	
	/**
	 * The caller must put a Business under EXTRA_BUSINESS. eldanoApp is used only after
	 * super.onAttach returns.
	 */
	@Override
    public void onAttach(Activity activity) {
        // let parent go first
        super.onAttach(activity);
        
        // set the provider
        merchantProvider = eldanoApp.getDataProvider().getMerchant();
        
        // grab the business from the intent
        business = (Business)activity.getIntent().getExtras().getParcelable(EXTRA_BUSINESS);
    }
	
	/**
	 * On success the server's copy, not the local one, goes back to the caller and the activity
	 * closes. On failure the user stays in EDITING, so they can retry or cancel.
	 */
	@Override
	public void onBusinessImageUploaded(boolean connected, Business business) {
		if(connected == true) {
			// got the business from server
			Intent intentResult = new Intent();
			intentResult.putExtra(CameraBusinessFragment.EXTRA_BUSINESS, business);
			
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
	 * A null bitmap means the image was removed, so the remote image is emptied instead of
	 * uploaded. Any other cameraType sends nothing.
	 */
	@Override
	protected void actionDoneSuccessful(Bitmap bitmap) {
		// let parent handle first
		super.actionDoneSuccessful(bitmap);
		
		// call the correct provider saver
		if(cameraType == CameraType.PICTURE) {
			// deleting remote picture if is null
			if(bitmap == null)
				merchantProvider.emptyBusinessImage(business, this);
			else
				merchantProvider.updateBusinessImage(business, bitmap, this);
		}
		else if(cameraType == CameraType.COVER) {
			// deleting remote picture if is null
			if(bitmap == null)
				merchantProvider.emptyBusinessCover(business, this);
			else
				merchantProvider.updateBusinessCover(business, bitmap, this);
		}
	}
	
	/**
	 * pictureId -1 and an empty URL together mark the local picture as cleared.
	 */
	@Override
	protected void performActionEmptyOnData() {
		if(cameraType == CameraType.PICTURE) {
			business.pictureId = -1;
			business.imageRemoteUrl = "";
		}
		else if(cameraType == CameraType.COVER) {
			// The cover has no id here, so only its URL is cleared.
			business.pageConfig.imageCoverUrl = "";
		}
	}
	
	/**
	 * Returns an empty string when there is no business or the type is neither PICTURE nor COVER.
	 */
	@Override
	protected String getDataRemoteUrl() {
		// url of the image matching the camera type
		if(business == null)
			return "";
		else if(cameraType == CameraType.PICTURE)
			return business.imageRemoteUrl;
		else if(cameraType == CameraType.COVER)
			return business.pageConfig.imageCoverUrl;
		else
			return "";
	}
}
