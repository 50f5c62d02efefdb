package com.eldano.backend;

import android.util.Log;

import com.eldano.backend.rest.RESTRequest;
import com.eldano.backend.rest.RESTRequestListener;
import com.eldano.backend.rest.RESTRequestStatus;
import com.eldano.merchant.account.AccountModel;
import com.eldano.model.Profile;
import com.eldano.utils.FormatUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

/**
 * Account-related backend calls: registration, invitations, password recovery, blocking, and
 * lookups for segments, business matches and promo codes. Each operation pairs a public method
 * that fills and executes a request with a *Complete method that turns the response into a
 * EldanoAPIMethodResult for the caller's listener.
 */
public class AccountAPI {
	public static final String TAG = "AccountAPI";
	protected EldanoAPI eldanoAPI;
	
	/**
	 * There is one request object per operation, reused for every call of that operation. They
	 * stay null until init() runs, so any call made before init() throws a NullPointerException.
	 */
	protected RESTRequest getSegments;
	protected RESTRequest getMatches;
	protected RESTRequest validatePromo;
	protected RESTRequest blockAccount;
	protected RESTRequest confirmInvite;
	protected RESTRequest forgotPassword;
	protected RESTRequest recoverPassword; // TODO: Immediately after will have to login? or just logged in now (after validation).
	
	protected RESTRequest registerPro;
	protected RESTRequest registerBusiness;
	protected RESTRequest registerStaff;
	protected RESTRequest registerStaffVerifyInvite;
	protected RESTRequest resendAccountRegistration;
	
	protected AccountAPI(EldanoAPI eldanoAPI) {
		this.eldanoAPI = eldanoAPI;
	}
	
	/** Create the respective RESTRequests */
	protected void init() {
		// getSegments and validatePromo share an endpoint, as do several of the login.php and
		// wizNewAccount.php calls. Each still gets its own request object, so their parameters
		// never mix.
		getSegments = eldanoAPI.webBackend.createWebRequest("getSystem.php", RESTRequest.QueueMode.KeepLatestRequest);
		getMatches = eldanoAPI.webBackend.createWebRequest("wizNewAccount.php", RESTRequest.QueueMode.KeepLatestRequest);
		validatePromo = eldanoAPI.webBackend.createWebRequest("getSystem.php", RESTRequest.QueueMode.KeepLatestRequest);
		blockAccount = eldanoAPI.webBackend.createWebRequest("login.php", RESTRequest.QueueMode.KeepLatestRequest);
		confirmInvite = eldanoAPI.webBackend.createWebRequest("login.php", RESTRequest.QueueMode.KeepLatestRequest);
		forgotPassword = eldanoAPI.webBackend.createWebRequest("login.php", RESTRequest.QueueMode.KeepLatestRequest);
		recoverPassword = eldanoAPI.webBackend.createWebRequest("login.php", RESTRequest.QueueMode.KeepLatestRequest);
		
		registerPro = eldanoAPI.webBackend.createWebRequest("wizNewAccount.php", RESTRequest.QueueMode.KeepLatestRequest);
		registerBusiness = eldanoAPI.webBackend.createWebRequest("wizNewAccount.php", RESTRequest.QueueMode.KeepLatestRequest);
		registerStaff = eldanoAPI.webBackend.createWebRequest("login.php", RESTRequest.QueueMode.KeepLatestRequest);
		registerStaffVerifyInvite = eldanoAPI.webBackend.createWebRequest("login.php", RESTRequest.QueueMode.KeepLatestRequest);
		resendAccountRegistration = eldanoAPI.webBackend.createWebRequest("wizNewAccount.php", RESTRequest.QueueMode.KeepLatestRequest);
	}

	/** Accept the staff invitation for the specified profile */
	public void confirmInvite(int requestId, Profile profile) {
		// The request object is reused, so the previous call's parameters are cleared before this
		// call's are added.
		confirmInvite.clearParams();
		confirmInvite.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(confirmInvite);
		confirmInvite.addParams("what", "accept_invite");
		confirmInvite.addParams("staff_id", String.valueOf(profile.staffId));
		
		// The listener is captured when the call is issued. The response goes to whoever was
		// listening then, even if eldanoAPI's listener changes before it arrives.
		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		confirmInvite.execute(new RESTRequestListener() {
			public void onCallComplete(int requestId, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
				confirmInviteComplete(requestId, listenerRef, requestStatus, jsonResult);
			}
		});
	}
	
	/** Internal method for processing a confirmInvite */
	protected void confirmInviteComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
		// Check if the backend reported an error
		if (eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, requestStatus, jsonResult) == true) {
			return;
		}
				
		// Extract the results from the JSON response
		EldanoAPIMethodCallback tempListener = listenerRef.get();
		// handleCommonRequestAndServerErrors also sees the response body, so server-reported
		// errors end the call above and everything past this point is treated as success. The
		// listener is only weakly held; if it has been collected, the response is dropped without
		// any notice.
		if (tempListener != null) {
			EldanoAPIMethodResult results = new EldanoAPIMethodResult();
			results.jsonData = jsonResult;
			// jsonData is the same object as jsonResult, so removing "result" changes the response
			// itself. The listener receives the response minus its status code.
			results.jsonData.remove("result");
			tempListener.onAPIMethodCompleted(requestId, results);
		}
	}
	
	/** Request a password reset for the given login using the requested recovery mode */
	public void forgotPassword(int requestId, AccountModel.Recovery recovery) {
		forgotPassword.clearParams();
		forgotPassword.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(forgotPassword);
		eldanoAPI.addCommonVersionParameters(forgotPassword);
		forgotPassword.addParams("what", "fpwd");
		forgotPassword.addParams("login", recovery.email);
		// The mode is sent as its decimal text, for example mode 2 becomes "2".
		forgotPassword.addParams("mode", "" + recovery.mode);
		
		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		// The mode is kept so the listener can tell which recovery mode this response answers. It
		// is echoed back as "requested_mode".
		final int requestedMode = recovery.mode;
		forgotPassword.execute(new RESTRequestListener() {
			public void onCallComplete(int requestId, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
				forgotPasswordComplete(requestId, listenerRef, requestStatus, jsonResult, requestedMode);
			}
		});
	}
	
	/** Internal method for processing a forgotPassword */
	protected void forgotPasswordComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus requestStatus, JSONObjectEx jsonResult, int requestedMode) {
		// Check if the backend reported an error
		if (eldanoAPI.handleCommonRequestErrors(requestId, listenerRef, requestStatus) == true) {
			return;
		}
		
		// Extract the results from the JSON response
		EldanoAPIMethodCallback tempListener = listenerRef.get();
		if (tempListener != null) {
			try {
				EldanoAPIMethodResult results = new EldanoAPIMethodResult();
				results.jsonData = jsonResult;
				// Only request-level errors are filtered above, not server results. A non-zero
				// "result" is not a failure here; it reaches the listener as accepted=false. A
				// response with no "result" throws and is reported as InvalidRequest.
				boolean requestSuccessful = (jsonResult.getInt("result") == 0) ? true : false;
				results.jsonData.put("accepted", requestSuccessful);
				results.jsonData.put("requested_mode", requestedMode);
				
				tempListener.onAPIMethodCompleted(requestId, results);
			} catch (JSONException e) {
				Log.w(TAG, "Failed to parse JSON response", e);
				tempListener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest); // TODO: Better error code?
				return;
			}
		}		
	}
	
	/** Confirm password recovery with the received code and the new password */
	public void recoverPassword(int requestId, AccountModel.Recovery recovery) {
		recoverPassword.clearParams();
		recoverPassword.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(recoverPassword);
		recoverPassword.addParams("what", "rpwd");
		recoverPassword.addParams("code", recovery.code);
		
		recoverPassword.addParams("pwd", recovery.password);
		recoverPassword.addParams("email", recovery.email);
		
		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		recoverPassword.execute(new RESTRequestListener() {
			public void onCallComplete(int requestId, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
				recoverPasswordComplete(requestId, listenerRef, requestStatus, jsonResult);
			}
		});
	}
	
	/** Internal method for processing a recoverPassword */
	protected void recoverPasswordComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
		// Check if the backend reported an error
		if (eldanoAPI.handleCommonRequestErrors(requestId, listenerRef, requestStatus) == true) {
			return;
		}
		
		// Extract the results from the JSON response
		EldanoAPIMethodCallback tempListener = listenerRef.get();
		if (tempListener != null) {
			try {
				EldanoAPIMethodResult results = new EldanoAPIMethodResult();
				// The response must contain a "data" object
				jsonResult.getJSONObject("data");
				boolean requestSuccessful = (jsonResult.getInt("result") == 0) ? true : false;

				// The listener gets a fresh object holding only "accepted"; nothing else from the
				// server response is forwarded.
				results.jsonData = new JSONObjectEx();
				results.jsonData.put("accepted", requestSuccessful);
				tempListener.onAPIMethodCompleted(requestId, results);
			} catch (JSONException e) {
				Log.w(TAG, "Failed to parse JSON response", e);
				tempListener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest); // TODO: Better error code?
				return;
			}
		}		
	}

	/** Block the account (email) from using eldano */
	public void blockAccount(int requestId, AccountModel.User user) {
		blockAccount.clearParams();
		blockAccount.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(blockAccount);
		blockAccount.addParams("what", "block");
		blockAccount.addParams("login", user.email);
		
		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		blockAccount.execute(new RESTRequestListener() {
			public void onCallComplete(int requestId, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
				blockAccountComplete(requestId, listenerRef, requestStatus, jsonResult);
			}
		});
	}
		
	/** Internal method for processing a blockAccount */
	protected void blockAccountComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
		// Check if the backend reported an error
		if (eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, requestStatus, jsonResult) == true) {
			return;
		}
				
		// Extract the results from the JSON response
		EldanoAPIMethodCallback tempListener = listenerRef.get();
		if (tempListener != null) {
			EldanoAPIMethodResult results = new EldanoAPIMethodResult();
			results.jsonData = jsonResult;
			results.jsonData.remove("result");
			tempListener.onAPIMethodCompleted(requestId, results);
		}
	}
	
	/** Register a new PRO account */
	public void registerPro(int requestId, AccountModel accountModel) {		
		registerPro.clearParams();
		registerPro.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(registerPro);
		eldanoAPI.addCommonVersionParameters(registerPro);
		registerPro.addParams("what", "c_account");
		
		JSONObjectEx jsonData;
		try {
			jsonData = new JSONObjectEx();
			jsonData.put("reg_type", 0);
			jsonData.put("account_type", 1); // 1 -> PRO, 0 -> CORP
			
			jsonData.put("firstname", accountModel.identity.firstName);
			jsonData.put("lastname", accountModel.identity.lastName);
			// The phone number is converted from the app's internal format before it is sent.
			jsonData.put("phone", FormatUtils.phoneNumberFromInternalFormat(accountModel.identity.phoneNumber));
			
			jsonData.put("seg_id", accountModel.business.segmentId);
			jsonData.put("segment", accountModel.business.segment);
			jsonData.put("biz_name", accountModel.business.name);
			jsonData.put("country", accountModel.business.country);
			jsonData.put("address", accountModel.business.address);
			jsonData.put("city", accountModel.business.city);
			jsonData.put("prov_state", accountModel.business.state);
			jsonData.put("pczip", accountModel.business.pcZip);
			jsonData.put("ypg_id", accountModel.business.yellowApiId);
			jsonData.put("gRef", accountModel.business.googlePlacesId);
			jsonData.put("longitude", accountModel.business.longitude);
			jsonData.put("latitude", accountModel.business.latitude);
			
			// Any account_mode other than 0 is sent as "existing_account".
			jsonData.put("account_mode", (accountModel.credentials.account_mode == 0) ? "create_account" : "existing_account");
			jsonData.put("email", accountModel.credentials.email);
			jsonData.put("password", accountModel.credentials.password);

			// Promo fields are optional. Without a promo the keys are left out entirely rather
			// than sent as null.
			if (accountModel.promo != null) {
				jsonData.put("package_id", accountModel.promo.packageId);
				jsonData.put("promocode_id", accountModel.promo.promoId);
			}
		} catch (JSONException e) {
			Log.w(TAG, "registerPro failed to create request");
			// A JSON build error aborts the call with an unchecked exception before anything is
			// sent, so the listener is never notified.
			throw new RuntimeException("Unexpected parameter creation failure");
		}
		// The whole registration payload travels as one JSON string in the "data" parameter.
		registerPro.addParams("data", jsonData.toString());

		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		registerPro.execute(new RESTRequestListener() {
			public void onCallComplete(int requestId, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
				registerProComplete(requestId, listenerRef, requestStatus, jsonResult);
			}
		});
	}
	
	/** Internal method for processing a registerPro */
	protected void registerProComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
		// Check if the backend reported an error
		if (eldanoAPI.handleCommonRequestErrors(requestId, listenerRef, requestStatus) == true) {
			return;
		}
		
		// Extract the results from the JSON response
		EldanoAPIMethodCallback tempListener = listenerRef.get();
		if (tempListener != null) {
			try {
				EldanoAPIMethodResult results = new EldanoAPIMethodResult();
				results.jsonData = jsonResult;
				int resultCode = jsonResult.getInt("result"); // TODO: Investigate normal resultCode=1
				// Both 0 and 1 count as success. For example, result -7 gives accepted=false and
				// duplicate=true, and any other code outside 0 and 1 gives accepted=false and
				// duplicate=false.
				boolean requestSuccessful = (resultCode == 0 || resultCode == 1) ? true : false;
				results.jsonData.put("accepted", requestSuccessful);
				results.jsonData.put("duplicate", (resultCode == -7) ? true : false); // duplicate account
				
				tempListener.onAPIMethodCompleted(requestId, results);
			} catch (JSONException e) {
				Log.w(TAG, "Failed to parse JSON response", e);
				tempListener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest); // TODO: Better error code?
				return;
			}
		}		
	}

	
	/** Register a new regular business */
	public void registerBusiness(int requestId, AccountModel accountModel) {		
		// The payload is the same as in registerPro except for account_type 0. A change to the
		// fields has to be made in both methods.
		registerBusiness.clearParams();
		registerBusiness.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(registerBusiness);
		eldanoAPI.addCommonVersionParameters(registerBusiness);
		registerBusiness.addParams("what", "c_account");
		
		JSONObjectEx jsonData;
		try {
			jsonData = new JSONObjectEx();
			jsonData.put("reg_type", 0);
			jsonData.put("account_type", 0); // 1 -> PRO, 0 -> CORP
						
			jsonData.put("firstname", accountModel.identity.firstName);
			jsonData.put("lastname", accountModel.identity.lastName);
			jsonData.put("phone", FormatUtils.phoneNumberFromInternalFormat(accountModel.identity.phoneNumber));
			
			jsonData.put("seg_id", accountModel.business.segmentId);
			jsonData.put("segment", accountModel.business.segment);
			jsonData.put("biz_name", accountModel.business.name);
			jsonData.put("country", accountModel.business.country);
			jsonData.put("address", accountModel.business.address);
			jsonData.put("city", accountModel.business.city);
			jsonData.put("prov_state", accountModel.business.state);
			jsonData.put("pczip", accountModel.business.pcZip);
			jsonData.put("ypg_id", accountModel.business.yellowApiId);
			jsonData.put("gRef", accountModel.business.googlePlacesId);
			jsonData.put("longitude", accountModel.business.longitude);
			jsonData.put("latitude", accountModel.business.latitude);
			
			jsonData.put("account_mode", (accountModel.credentials.account_mode == 0) ? "create_account" : "existing_account");
			jsonData.put("email", accountModel.credentials.email);
			jsonData.put("password", accountModel.credentials.password);

			if (accountModel.promo != null) {
				jsonData.put("package_id", accountModel.promo.packageId);
				jsonData.put("promocode_id", accountModel.promo.promoId);
			}
		} catch (JSONException e) {
			Log.w(TAG, "registerBusiness failed to create request");
			throw new RuntimeException("Unexpected parameter creation failure");
		}
		registerBusiness.addParams("data", jsonData.toString());

		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		registerBusiness.execute(new RESTRequestListener() {
			public void onCallComplete(int requestId, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
				registerBusinessComplete(requestId, listenerRef, requestStatus, jsonResult);
			}
		});
	}
	
	/** Internal method for processing a registerBusiness */
	protected void registerBusinessComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
		// Check if the backend reported an error
		if (eldanoAPI.handleCommonRequestErrors(requestId, listenerRef, requestStatus) == true) {
			return;
		}
		
		// Extract the results from the JSON response
		EldanoAPIMethodCallback tempListener = listenerRef.get();
		if (tempListener != null) {
			try {
				EldanoAPIMethodResult results = new EldanoAPIMethodResult();
				results.jsonData = jsonResult;
				int resultCode = jsonResult.getInt("result"); // TODO: Investigate normal resultCode=1
				// The result mapping matches registerProComplete: 0 or 1 means accepted, and -7
				// flags a duplicate account.
				boolean requestSuccessful = ((resultCode == 0) || (resultCode == 1)) ? true : false;
				results.jsonData.put("accepted", requestSuccessful);
				results.jsonData.put("duplicate", (resultCode == -7) ? true : false); // duplicate account
				
				tempListener.onAPIMethodCompleted(requestId, results);
			} catch (JSONException e) {
				Log.w(TAG, "Failed to parse JSON response", e);
				tempListener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest); // TODO: Better error code?
				return;
			}
		}		
	}

	/** Request verification of staff invitation based on code and email */
	public void registerStaffVerifyInvite(int requestId, AccountModel.Staff account) {
		registerStaffVerifyInvite.clearParams();
		registerStaffVerifyInvite.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(registerStaffVerifyInvite);
		eldanoAPI.addCommonVersionParameters(registerStaffVerifyInvite);
		
		registerStaffVerifyInvite.addParams("what", "proceed_verif_invite");
		registerStaffVerifyInvite.addParams("email", account.email);
		registerStaffVerifyInvite.addParams("code", account.code);
		
		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		registerStaffVerifyInvite.execute(new RESTRequestListener() {
			public void onCallComplete(int requestId, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
				registerStaffVerifyInviteComplete(requestId, listenerRef, requestStatus, jsonResult);
			}
		});
	}
	
	/** Internal method for processing a registerStaffVerifyInvite */
	protected void registerStaffVerifyInviteComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
		// Check if the backend reported an error
		if (eldanoAPI.handleCommonRequestErrors(requestId, listenerRef, requestStatus) == true) {
			return;
		}		
		
		// Extract the results from the JSON response
		EldanoAPIMethodCallback tempListener = listenerRef.get();
		if (tempListener != null) {
			try {
				EldanoAPIMethodResult results = new EldanoAPIMethodResult();
				results.jsonData = jsonResult;
				int resultCode = jsonResult.getInt("result"); // TODO: Investigate normal resultCode=1
				// Both 0 and 1 count as accepted. This call sets no duplicate flag.
				boolean requestSuccessful = (resultCode == 0 || resultCode == 1) ? true : false;
				results.jsonData.put("accepted", requestSuccessful);
				
				tempListener.onAPIMethodCompleted(requestId, results);
			} catch (JSONException e) {
				Log.w(TAG, "Failed to parse JSON response", e);
				tempListener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest); // TODO: Better error code?
				return;
			}
		}
	}

	/** Create a new staff account linked to the provided invite id, if create_account mode set then a new account is created using the provided email/password */
	public void registerStaff(int requestId, AccountModel.Staff staffModel) {
		registerStaff.clearParams();
		registerStaff.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(registerStaff);
		eldanoAPI.addCommonVersionParameters(registerStaff);
		
		registerStaff.addParams("what", "proceed_invite");
		registerStaff.addParams("email", staffModel.email);
		registerStaff.addParams("pwd", staffModel.password);
		// This mapping is the reverse of the business registration: any account_mode other than 1
		// is sent as "create_account". Only 0 and 1 are read the same way by both paths.
		registerStaff.addParams("account_mode", (staffModel.account_mode == 1) ? "existing_account" : "create_account");
		
		// The invite id is sent as decimal text.
		registerStaff.addParams("invite_id", Integer.toString(staffModel.invite_id));
		
		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		registerStaff.execute(new RESTRequestListener() {
			public void onCallComplete(int requestId, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
				registerStaffComplete(requestId, listenerRef, requestStatus, jsonResult);
			}
		});
	}
	
	/** Internal method for processing a registerStaff */
	protected void registerStaffComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
		// Check if the backend reported an error
		if (eldanoAPI.handleCommonRequestErrors(requestId, listenerRef, requestStatus) == true) {
			return;
		}
		
		// Extract the results from the JSON response
		EldanoAPIMethodCallback tempListener = listenerRef.get();
		if (tempListener != null) {
			try {
				EldanoAPIMethodResult results = new EldanoAPIMethodResult();
				results.jsonData = jsonResult;
				int resultCode = jsonResult.getInt("result"); // TODO: Investigate normal resultCode=1
				boolean requestSuccessful = (resultCode == 0 || resultCode == 1) ? true : false;
				results.jsonData.put("accepted", requestSuccessful);
				
				tempListener.onAPIMethodCompleted(requestId, results);
			} catch (JSONException e) {
				Log.w(TAG, "Failed to parse JSON response", e);
				tempListener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest); // TODO: Better error code?
				return;
			}
		}		
	}

	/** Get a list of potential matches for the business phone number */
	public void getBusinessMatches(int requestId, String businessPhone) {
		getMatches.clearParams();
		getMatches.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(getMatches);
		eldanoAPI.addCommonVersionParameters(getMatches);
		getMatches.addParams("what", "business");
		getMatches.addParams("country_code", "ca"); // TODO: Remove hardcoded country
		getMatches.addParams("phone", businessPhone);
		
		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		getMatches.execute(new RESTRequestListener() {
			public void onCallComplete(int requestId, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
				getBusinessMatchesComplete(requestId, listenerRef, requestStatus, jsonResult);
			}
		});
	}
	
	/** Internal method for processing a getBusinessMatches */
	protected void getBusinessMatchesComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
		// Check if the backend reported an error
		if (eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, requestStatus, jsonResult) == true) {
			return;
		}
		
		// Extract the results from the JSON response
		EldanoAPIMethodCallback tempListener = listenerRef.get();
		if (tempListener != null) {
			try {
				EldanoAPIMethodResult results = new EldanoAPIMethodResult();
				results.jsonData = jsonResult;
				results.jsonData.remove("result");
				// The response must contain a "data" array
				results.jsonData.getJSONArray("data");
				tempListener.onAPIMethodCompleted(requestId, results);
			} catch (JSONException e) {
				Log.w(TAG, "Failed to parse JSON response", e);
				tempListener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest); // TODO: Better error code?
				return;
			}
		}
	}

	/** Get a list of segments */
	public void getSegmentData(int requestId) {
		getSegments.clearParams();
		getSegments.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(getSegments);
		getSegments.addParams("what", "segments");
		
		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		getSegments.execute(new RESTRequestListener() {
			public void onCallComplete(int requestId, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
				getSegmentDataComplete(requestId, listenerRef, requestStatus, jsonResult);
			}
		});
	}
	
	/** Internal method for processing a getSegmentData */
	protected void getSegmentDataComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
		// Check if the backend reported an error
		if (eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, requestStatus, jsonResult) == true) {
			return;
		}
		
		// Extract the results from the JSON response
		EldanoAPIMethodCallback tempListener = listenerRef.get();
		if (tempListener != null) {
			try {
				EldanoAPIMethodResult results = new EldanoAPIMethodResult();
				results.jsonData = jsonResult;
				results.jsonData.remove("result");
				// The response must contain a "segments" array
				results.jsonData.getJSONArray("segments");
				tempListener.onAPIMethodCompleted(requestId, results);
			} catch (JSONException e) {
				Log.w(TAG, "Failed to parse JSON response", e);
				tempListener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest); // TODO: Better error code?
				return;
			}
		}
	}
	
	/** Resend the registration confirmation for the account with the given email */
	public void resendAccountRegistration(int requestId, String email) {
		resendAccountRegistration.clearParams();
		resendAccountRegistration.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(resendAccountRegistration);
		
		resendAccountRegistration.addParams("what", "r_account", "email", email);
		
		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		resendAccountRegistration.execute(new RESTRequestListener() {
			public void onCallComplete(int requestId, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
				resendAccountRegistrationComplete(requestId, listenerRef, requestStatus, jsonResult);
			}
		});
	}
	
	/** Internal method for processing a resendAccountRegistration */
	public void resendAccountRegistrationComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
		// Check if the backend reported an error
		if (eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, requestStatus, jsonResult) == true) {
			return;
		}
		
		// Extract the results from the JSON response
		EldanoAPIMethodCallback tempListener = listenerRef.get();
		if (tempListener != null) {
			try {
				EldanoAPIMethodResult results = new EldanoAPIMethodResult();
				results.jsonData = jsonResult;
				results.jsonData.remove("result");
				// The response must contain a "data" array
				results.jsonData.getJSONArray("data");
				tempListener.onAPIMethodCompleted(requestId, results);
			} catch (JSONException e) {
				Log.w(TAG, "Failed to parse JSON response", e);
				tempListener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest); // TODO: Better error code?
				return;
			}
		}
	}

	/** Validates the provided promo code against the eldano servers */
	public void validatePromo(int requestId, String promoCode) {
		validatePromo.clearParams();
		validatePromo.setRequestId(requestId);
		eldanoAPI.addCommonRequestParameters(validatePromo);
		eldanoAPI.addCommonVersionParameters(validatePromo);
		validatePromo.addParams("what", "packages");
		
		validatePromo.addParams("promocode", promoCode);
		
		final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
		validatePromo.execute(new RESTRequestListener() {
			public void onCallComplete(int requestId, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
				validatePromoComplete(requestId, listenerRef, requestStatus, jsonResult);
			}
		});
	}
	
	/** Internal method for processing a validatePromo */
	protected void validatePromoComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus requestStatus, JSONObjectEx jsonResult) {
		// Check if the backend reported an error
		if (eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, requestStatus, jsonResult) == true) {
			return;
		}
		
		// Extract the results from the JSON response
		EldanoAPIMethodCallback tempListener = listenerRef.get();
		if (tempListener != null) {
			try {
				EldanoAPIMethodResult results = new EldanoAPIMethodResult();
				// Unlike the other lookups, "result" is not removed here, so the listener sees it
				// alongside "data".
				results.jsonData = jsonResult;
				// The response must contain a "data" array
				results.jsonData.getJSONArray("data");
				tempListener.onAPIMethodCompleted(requestId, results);
			} catch (JSONException e) {
				Log.w(TAG, "Failed to parse JSON response", e);
				tempListener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest); // TODO: Better error code?
				return;
			}
		}
	}
}
