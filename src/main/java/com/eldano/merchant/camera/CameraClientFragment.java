package com.eldano.merchant.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.eldano.dal.ClientProvider;
import com.eldano.dal.ClientProviderEvents;
import com.eldano.merchant.R;
import com.eldano.model.Client;

/**
 * Edits a client picture. On success the caller receives the client under EXTRA_CLIENT with
 * RESULT_OK.
 */
public class CameraClientFragment extends CameraFragment implements ClientProviderEvents.CameraListener {
	// intent extras
	public static final String EXTRA_CLIENT = "Client";
	
	// members
	private ClientProvider clientProvider = null;
	private Client client = null;
	
	
	/**
	 * The caller must put a Client under EXTRA_CLIENT. eldanoApp is used only after super.onAttach
	 * returns.
	 */
	@Override
    public void onAttach(Activity activity) {
        // let parent go first
        super.onAttach(activity);
        
        // set the provider
        clientProvider = eldanoApp.getDataProvider().getClient();
        
        // grab the client from the intent
        client = (Client)activity.getIntent().getExtras().getParcelable(EXTRA_CLIENT);
    }
	
	/**
	 * On success the server's client goes back to the caller and the activity closes. On failure
	 * the user returns to EDITING with done and cancel.
	 */
	@Override
	public void onClientImageUploaded(boolean connected, Client client) {
		if(connected == true) {
			// got the client from server
			Intent intentResult = new Intent();
			intentResult.putExtra(CameraClientFragment.EXTRA_CLIENT, client);
			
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
			clientProvider.emptyClientImage(client, this);
		else
			clientProvider.updateClientImage(client, bitmap, this);
	}
	
	@Override
	protected void performActionEmptyOnData() {
		// pictureId -1 together with an empty URL marks the picture as cleared.
		client.pictureId = -1;
		client.imageRemoteUrl = "";
	}
	
	@Override
	protected String getDataRemoteUrl() {
		// url of the client image
		return client == null ? "" : client.imageRemoteUrl;
	}
}
