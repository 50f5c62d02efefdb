package com.eldano.backend;

import android.util.Log;

import com.eldano.backend.rest.RESTBackend;
import com.eldano.backend.rest.RESTRequest;
import com.eldano.backend.rest.RESTRequestStatus;
import com.eldano.backend.rest.RESTSettings;
import com.eldano.dal.SharedData;
import com.eldano.merchant.EldanoApp;
import com.eldano.model.Profile;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

/**
 * Entry point that owns the REST backend, the per-area sub APIs, the default listener and the
 * sticky error flags.
 */
public class EldanoAPI {
	protected final String TAG = "EldanoAPI";
	
	protected RESTBackend webBackend;
	
	private EldanoApp eldanoApp;
	
	protected EldanoAPIMethodCallback callListener;
	protected WeakReference<EldanoAPIMethodCallback> callListenerReference;
	protected EnumSet<EldanoAPIError> errorFlags;
	
	public final LoginAPI    login;
	public final AccountAPI  account;
	public final MerchantAPI merchant;
	public final StaffAPI    staff;
	public final ServiceAPI  services;
	
	public EldanoAPI(EldanoApp app) {
		eldanoApp = app;
		
		login    = new LoginAPI(this);
		account  = new AccountAPI(this);
		merchant = new MerchantAPI(this);
		staff    = new StaffAPI(this);
		services = new ServiceAPI(this);
		
		// The backend is built from the app session here but is configured only by init.
		webBackend = new RESTBackend(eldanoApp.getSession());
		
		callListener         = null;
		callListenerReference= new WeakReference<EldanoAPIMethodCallback>(null);
		errorFlags            = EnumSet.noneOf(EldanoAPIError.class);
	}
	
	/**
	* Initialize the Eldano API.
	* 
	* The Backend API and all the sub category APIs are (re)initiated.
	* 
	* @param webSettings The settings for the  Backend.
	*/
	public void init(RESTSettings webSettings) {
		webBackend.init(webSettings);
		
		login.init();
		account.init();
		merchant.init();
		staff.init();
		services.init();
	}
	
	/**
	* Set the default callback listeners for this EldanoAPI. A weak reference is kept
	* to the listener thus no strong hard locks will take place
	* if the callback references for instance an activity that is not running anymore.
	* 
	* Use this method to automatically discard the listener when it is not strongly referenced anymore.
	* 
	* @param listener The callback functions receiving the results. May be NULL.
	*/
	public void setDefaultCallWeakRefListener(EldanoAPIMethodCallback listener) {
		// Dropping the hard reference lets the listener be collected once nothing else holds it.
		callListener          = null;
		callListenerReference = new WeakReference<EldanoAPIMethodCallback>(listener);
	}
	
	/**
	* Set the default callback listeners for this EldanoAPI. A hard reference is kept
	* to the listener thus creating possible locks. In other words, the EldanoAPI callback
	* is never released so the listener is never released
	* unless setDefaultCallWeakRefListener or setDefaultCallListener with NULL is called.
	* 
	* Use setDefaultCallWeakRefListener instead if this listener is a volatile callback such as from
	* a non static inner class as it may reference a backstack of a container.
	* 
	* @param listener  The callback functions listener receiving the results. May be NULL.
	*/
	public void setDefaultCallListener(EldanoAPIMethodCallback listener) {
		// The weak reference is set as well, so code reading callListenerReference sees the same
		// listener.
		callListener          = listener;
		callListenerReference = new WeakReference<EldanoAPIMethodCallback>(listener);
	}
	
	/**
	* Check if an error flag is set.
	* 
	* @param bkdError The error code.
	* @return True if the error code is in an error state, else false.
	*/
	public boolean hasErrorFlag(EldanoAPIError bkdError) {
		// Flags stay set until they are cleared, so a set flag may come from an earlier request.
		return errorFlags.contains(bkdError);
	}
	
	/**
	* Clear a single error flag
	* 
	* @param bkdError The error code.
	*/
	public void clearErrorFlag(EldanoAPIError bkdError) {
		errorFlags.remove(bkdError);
	}

	/**
	* Clear all error flags.
	* 
	* The use of this method is discouraged.
	*/
	public void clearAllErrorFlag() {
		errorFlags.clear();
	}
	
	/**
	* Add common request parameters used in most backend API requests such as
	* the Staff ID and Merchant ID
	* 
	* @param request The request receiving the parameters.
	*/
	protected void addCommonRequestParameters(RESTRequest request) {		
		// With a null profile, no ids and no language are sent. Only fmt=JSON is always added.
		Profile profile = eldanoApp.getSession().getProfile();
		
		if(null != profile) {
			// A zero id means unset and is left out. For example, staffId 0 sends no caller_id.
			if(profile.staffId != 0)
				request.addParams("caller_id", String.valueOf(profile.staffId));
			if(profile.merchId != 0)
				request.addParams("merch_id", String.valueOf(profile.merchId));
			if(profile.userId != 0)
				request.addParams("user_id", String.valueOf(profile.userId));
			
			SharedData sharedData = eldanoApp.getSharedData();
			if(!sharedData.sLanguage.equals(""))
				request.addParams("lang", sharedData.sLanguage);
		}
		
		request.addParams("fmt", "JSON");
	}
	
	/**
	* Add common version parameters used by the backend API to allow feature detection
	* 
	* @param request The request receiving the parameters.
	*/
	protected void addCommonVersionParameters(RESTRequest request) {
		request.addParams("client_type",    eldanoApp.getType());
		request.addParams("client_version", eldanoApp.getVersion().getCurrent());
	}
	
	/**
	 * The flag is recorded even when no listener reference is given or the listener has been
	 * collected. A null reference logs nothing.
	 */
	protected void raiseErrorCode(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, EldanoAPIError errorCode) {
		// Set the error flag
		errorFlags.add(errorCode);
		
		// If a listener reference was given
		if(listenerRef != null) {
			EldanoAPIMethodCallback listener = listenerRef.get();
			
			if(listener == null) {
				Log.w("Model", "No error listener was set on error");
			} else{
				//If the object exists, call the object's callback
				listener.onAPIMethodFailed(requestId,errorCode);
			}
		}
	}
	
	/**
	 * Returns true only for statuses it turned into an error. All other statuses, including
	 * success, return false.
	 */
	protected boolean handleCommonRequestErrors(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus status) {
		boolean bHandled = true;
		
		switch(status) {
			case InvalidRequest:
				raiseErrorCode(requestId, listenerRef, EldanoAPIError.InvalidRequest);
			break;

			case ConnectionError:
			// Connection failures and server failures both reach the caller as ServiceUnavailable.
			case ServerError:
				raiseErrorCode(requestId, listenerRef, EldanoAPIError.ServiceUnavailable);	
			break;
			
			default: // Nothing to handle
				bHandled = false;
			break;
		}
		
		return bHandled;
	}
	
	/**
	 * Maps the backend's negative result codes to API errors. Any unlisted code, including 0 and
	 * positive values, gives null, which means no common error.
	 */
	protected EldanoAPIError convertRESTBackendErrorToEldanoAPIError(int backendError) {
		EldanoAPIError bkdError = null;
		
		switch(backendError) {
			case RESTBackendErrorCode.INVALID_PARAM:
			case RESTBackendErrorCode.INVALID_FCT_PARAM:
			case RESTBackendErrorCode.DUPLICATE:
			case RESTBackendErrorCode.INVALID_ACTION:
			case RESTBackendErrorCode.API_PARAMS:
			case RESTBackendErrorCode.API_OUTPUT_FORMAT:	
				bkdError = EldanoAPIError.InvalidRequest;
			break;
			
			
			case RESTBackendErrorCode.SQL_ERROR:
			case RESTBackendErrorCode.SQL_CONNECT_FAILED:
			case RESTBackendErrorCode.FILEUPLOAD_FAILED:
			case RESTBackendErrorCode.CONF:
			case RESTBackendErrorCode.EXT_API:
				bkdError = EldanoAPIError.ServiceUnavailable;
			break;
			
			case RESTBackendErrorCode.BAD_AUTHENTICATION:
				bkdError = EldanoAPIError.SessionExpired;
			break;				

			case RESTBackendErrorCode.INCOMPATIBLE_VERSION:
				bkdError = EldanoAPIError.UnsupportedVersion;
			break;
			
			default:
				bkdError = null;
			break;
		}
		
		return bkdError;
	}
	
	protected boolean handleCommonServerErrors(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, JSONObjectEx response) {
		boolean bHandled = false;
		
		if(response != null) {
			try {
				// A missing or non-integer "result" is ignored and counts as no error.
				int iResult = response.getInt("result");
				
				// If result contains an error code
				EldanoAPIError bkdError = convertRESTBackendErrorToEldanoAPIError(iResult);
				if(null != bkdError) {
					raiseErrorCode(requestId, listenerRef, bkdError);
					bHandled = true;
				}
			} catch(JSONException jsonerror) {
			}
		}
		
		return bHandled;
	}
	
	protected boolean handleCommonRequestAndServerErrors(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus status, JSONObjectEx response) {
		// Short-circuits: once the status is handled, the response is not inspected, so at most
		// one error is raised per call.
		return handleCommonRequestErrors(requestId, listenerRef, status) || handleCommonServerErrors(requestId, listenerRef, response);
	}
	
	protected EldanoApp getApplication() {
		return eldanoApp;
	}
}
