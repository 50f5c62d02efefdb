package com.eldano.backend;

import android.util.Log;

import com.eldano.backend.rest.RESTRequest;
import com.eldano.backend.rest.RESTRequestListener;
import com.eldano.backend.rest.RESTRequestStatus;
import com.eldano.merchant.Session;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

/**
 * Service related calls of the Eldano Web Service API.
 */
public class ServiceAPI {
	/** Useful constant for logging */
	public static final String TAG = "ServiceAPI";
	
	private Session					session;
	protected EldanoAPI				eldanoAPI;	
	protected RESTRequest			updateStatus;
	

	/**
	 * Creates a new instance bound to the given Eldano API.
	 * @param parent The owning Eldano API
	 */
	protected ServiceAPI(EldanoAPI parent) {
		this.eldanoAPI = parent;
		// The session is fixed at construction. The profile is read again on each updateStatus
		// call, so merch_id follows the current profile.
		this.session = parent.getApplication().getSession();
	} 
	
	protected void init() {		
		// init must run before updateStatus, because the request object stays null until then.
		updateStatus = eldanoAPI.webBackend.createWebRequest("putService.php", RESTRequest.QueueMode.KeepLatestRequest);		
	}
	
	
	/** 
	 * Sends a service status update.
	 * 
	 * @param requestId arbitrary request identifier that indicates the target request and will be passed to the callback function of the request
	 * @param requestDetails status data to send
	 */
	public void updateStatus(int requestId, JSONObjectEx requestDetails) {
		if (requestDetails == null)
			throw new IllegalArgumentException("requestDetails cannot be null");
		
		// enforce merch_id and flags parameters
		try {
			// This overwrites any merch_id or flags the caller set. It also changes the caller's
			// object in place.
			requestDetails.put("merch_id", session.getProfile().merchId);
			requestDetails.put("flags", 4);
		} catch (JSONException e) {
			Log.w(TAG, "updateStatus unexpectedly failed to insert merch_id");
			// A JSONException is turned into an unchecked exception, so callers need no checked
			// handling.
			throw new RuntimeException("Unexpected parameter creation failure");
		}
		
		// The same request object is reused for every call, so the previous parameters must be
		// cleared or they would be sent again.
		updateStatus.clearParams();
		
		updateStatus.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(updateStatus);
		updateStatus.addParams("op", "update_status");
		updateStatus.addParams("what", "service");
		updateStatus.addParams("data", requestDetails.toString());
		// The listener is captured at call time. A later listener change does not redirect this
		// response, and the callback is skipped if the listener has been collected.
		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		
		updateStatus.execute(new RESTRequestListener() {
			@Override
			public void onCallComplete(int requestId,
					RESTRequestStatus status, JSONObjectEx jsonResponse) {
				updateStatusComplete(requestId, listenerRef, status, jsonResponse);
			}
		});
	}

	protected void updateStatusComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus status, JSONObjectEx jsonResponse) {
		// Returns true when the failure was already reported, so nothing more is done.
		if(eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, status, jsonResponse))
			return;
		
		EldanoAPIMethodCallback listener = listenerRef.get();
		if (listener != null) {
			try {
				EldanoAPIMethodResult results;
				results = new EldanoAPIMethodResult();
				// A non-zero result is still delivered through onAPIMethodCompleted, with accepted
				// set to false.
				int requestResult =		jsonResponse.getInt("result");
				boolean accepted =		requestResult == Request.RESULT_OK;
				
				// If data, status_result or online is missing, a JSONException is raised and the
				// listener gets InvalidRequest.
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
