package com.eldano.merchant.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.eldano.dal.StaffProvider;
import com.eldano.dal.StaffProviderEvents;
import com.eldano.merchant.R;
import com.eldano.model.Staff;

/**
 * Edits a staff picture. On success the caller receives the staff under EXTRA_STAFF with
 * RESULT_OK.
 */
public class CameraStaffFragment extends CameraFragment implements StaffProviderEvents.CameraListener {
	// intent extras
	public static final String EXTRA_STAFF = "Staff";
	
	// members
	private StaffProvider staffProvider = null;
	private Staff staff = null;
	
	
	/**
	 * The caller must put a Staff under EXTRA_STAFF. eldanoApp is used only after super.onAttach
	 * returns.
	 */
	@Override
    public void onAttach(Activity activity) {
        // let parent go first
        super.onAttach(activity);
        
        // set the provider
        staffProvider = eldanoApp.getDataProvider().getStaff();
        
        // grab the staff from the intent
        staff = (Staff)activity.getIntent().getExtras().getParcelable(EXTRA_STAFF);
    }
	
	/**
	 * On success the server's staff goes back to the caller and the activity closes. On failure
	 * the user returns to EDITING with done and cancel.
	 */
	@Override
	public void onStaffImageUploaded(boolean connected, Staff staff) {
		if(connected == true) {
			// got the staff from server
			Intent intentResult = new Intent();
			intentResult.putExtra(CameraStaffFragment.EXTRA_STAFF, staff);
			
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
			staffProvider.emptyStaffImage(staff, this);
		else
			staffProvider.updateStaffImage(staff, bitmap, this);
	}
	
	@Override
	protected void performActionEmptyOnData() {
		// pictureId -1 together with an empty URL marks the picture as cleared.
		staff.pictureId = -1;
		staff.imageRemoteUrl = "";
	}
	
	@Override
	protected String getDataRemoteUrl() {
		// url of the staff image
		return staff == null ? "" : staff.imageRemoteUrl;
	}
}
