/*
 * Sends a staff status update to putStaff.php and passes the parsed reply to the callback that is
 * registered on the owning EldanoAPI. init must run before updateStatus, because it creates the
 * single request object that every call reuses. updateStatus sets the flags, resets and refills
 * that request, then executes it. The reply goes first through the API's common error handling and
 * then is reduced to three values for the listener. Unlike ServiceAPI, no merch_id is added to the
 * details.
 */
package com.eldano.backend;

import android.util.Log;

import com.eldano.backend.rest.RESTRequest;
import com.eldano.backend.rest.RESTRequestListener;
import com.eldano.backend.rest.RESTRequestStatus;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

public class StaffAPI {
	/** Useful constant for logging */
	public static final String TAG = "AccountAPI";
	protected EldanoAPI				eldanoAPI;
	
	/**
	 * Created by init and reused for every update, so it is null until init has run.
	 */
	protected RESTRequest			updateStatus;

	protected StaffAPI(EldanoAPI parent) {
		this.eldanoAPI = parent;		
	} 
		
	protected void init() {		
		// KeepLatestRequest is the queue mode for repeated calls while a request is running. The
		// one-argument factory would use IgnoreRequest instead.
		updateStatus = eldanoAPI.webBackend.createWebRequest("putStaff.php", RESTRequest.QueueMode.KeepLatestRequest);		
	}
	
		
		
	public void updateStatus(int requestId, JSONObjectEx requestDetails) {
		if (requestDetails == null)
			throw new IllegalArgumentException("requestDetails cannot be null");
		
		// enforce flags parameter
		try {
			// Writes into the caller's object, so any flags value the caller set is replaced.
			requestDetails.put("flags", 12);
		} catch (JSONException e) {
			Log.w(TAG, "updateStatus unexpectedly failed to set staff_id and flags into requestDetails");
			throw new RuntimeException("Unexpected parameter creation failure");
		}
		
		// The request object is shared between calls, so without this step the parameters from the
		// previous update would be sent again.
		updateStatus.clearParams();
		
		updateStatus.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(updateStatus);
		updateStatus.addParams("op", "update_status");
		updateStatus.addParams("what", "staff");
		updateStatus.addParams("data", requestDetails.toString());
		// Takes the listener reference as it is now, so if the API later changes its callback this
		// reply still goes to the caller who made the request.
		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		
		updateStatus.execute(new RESTRequestListener() {
			@Override
			public void onCallComplete(int requestId,
					RESTRequestStatus status, JSONObjectEx jsonResponse) {
				updateStatusComplete(requestId, listenerRef, status, jsonResponse);
			}
		});
	}

	/**
	 * Error handling matches ServiceAPI. Common failures are reported by eldanoAPI, and a missing
	 * field yields InvalidRequest.
	 */
	protected void updateStatusComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus status, JSONObjectEx jsonResponse) {
		// When this returns true, the common handler has already dealt with the reply, and nothing
		// more is parsed.
		if(eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, status, jsonResponse))
			return;
		
		// If the listener has been garbage-collected, the reply is dropped and no callback runs.
		EldanoAPIMethodCallback listener = listenerRef.get();
		if (listener != null) {
			try {
				EldanoAPIMethodResult results;
				results = new EldanoAPIMethodResult();
				int requestResult =		jsonResponse.getInt("result");
				// A nonzero result, such as -7, only makes "accepted" false; the "data" fields are
				// still read and passed on.
				boolean accepted =		requestResult == Request.RESULT_OK;
				
				JSONObjectEx o =		jsonResponse.getJSONObject("data");
				int statusResult =		o.getInt("status_result");
				boolean isOnline = 		o.getBoolean("online");
				
				results.jsonData = new JSONObjectEx();
				results.jsonData.put("accepted", accepted);
				results.jsonData.put("status_result", statusResult);
				results.jsonData.put("online", isOnline);
				
				
				listener.onAPIMethodCompleted(requestId, results);
			} catch (JSONException exception) {
				// an error occurred parsing the JSON response
				Log.w(TAG, "Failed to parse JSON response", exception);
				listener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest);
			}
		}	
	}
}
