/*
 * Reads and writes merchant data on the backend through one get request and one shared put request
 * built in init(), which must run before any call. Each write adds the current session's merch_id
 * to its JSON payload, clears and refills the put request with an op, a what, API version 2 and
 * the payload as a string, then routes the reply to a matching completion method. The completions
 * let eldanoAPI handle common errors, then build an EldanoAPIMethodResult for the listener
 * captured at send time, reporting InvalidRequest when expected fields are missing.
 */
package com.eldano.backend;

import android.util.Log;

import com.eldano.backend.rest.RESTRequest;
import com.eldano.backend.rest.RESTRequestListener;
import com.eldano.backend.rest.RESTRequestStatus;
import com.eldano.merchant.Session;
import com.eldano.merchant.business.BusinessModel;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

public class MerchantAPI {

    public static final String TAG = "MerchantAPI";
    /**
     * Same names as the "merchant" and "user" sections that getMerchantDetailsComplete keeps or
     * removes.
     */
    public static final String MERCHANT_DATA_DETAIL_FIELD = "merchant";
    public static final String MERCHANT_DATA_USER_FIELD = "user";
    protected EldanoAPI eldanoAPI;

    protected RESTRequest merchantGetRequest;
    protected RESTRequest merchantPutRequest;
    /**
     * Fetched once at construction; the profile's merchId is read again on every write.
     */
    private Session session;

    protected MerchantAPI(EldanoAPI eldanoAPI) {
        this.eldanoAPI = eldanoAPI;
        session = eldanoAPI.getApplication().getSession();
    }

    protected void init() {
        merchantGetRequest = eldanoAPI.webBackend.createWebRequest("getMerchant.php", RESTRequest.QueueMode.KeepAllRequests);
        merchantPutRequest = eldanoAPI.webBackend.createWebRequest("putMerchant.php", RESTRequest.QueueMode.KeepLatestRequest);
    }

    /**
     * Builds a payload of merch_id, the given status and flags 8; a JSON failure here is rethrown
     * unchecked instead of being reported to the listener.
     */
    public void updateMerchantStatus(int requestId, int status) {
        JSONObjectEx jsonData;

        // Construct data content
        try {
            jsonData = new JSONObjectEx();
            jsonData.put("merch_id", session.getProfile().merchId);
            jsonData.put("status", status);
            jsonData.put("flags", 8);

        } catch (JSONException e) {
            Log.w(TAG, "updateMerchantStatus failed to create request");
            throw new RuntimeException("Unexpected parameter creation failure");
        }

        merchantPutRequest.clearParams();
        merchantPutRequest.setRequestId(requestId);
        eldanoAPI.addCommonRequestParameters(merchantPutRequest);

        // addParams accepts several key/value pairs in one call, here op, what and version_api.
        merchantPutRequest.addParams("op", "update_status", "what", "merchant", "version_api", "2");
        merchantPutRequest.addParams("data", jsonData.toString());

        final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
        merchantPutRequest.execute(new RESTRequestListener() {
            @Override
            public void onCallComplete(int requestId, RESTRequestStatus status, JSONObjectEx response) {
                updateMerchantStatusComplete(requestId, listenerRef, status, response);
            }
        });

    }

    /**
     * Builds a new result holding only accepted, status_result and online, where accepted is true
     * only when result equals SUCCESS; if result, data, status_result or online is missing or
     * mistyped, the listener gets InvalidRequest.
     */
    protected void updateMerchantStatusComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus status, JSONObjectEx response) {
        if (!eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, status, response)) {
            EldanoAPIMethodCallback listener = listenerRef.get();
            if (listener != null) {
                try {

                    EldanoAPIMethodResult results = new EldanoAPIMethodResult();

                    // Parse result
                    int backendResult = response.getInt("result");
                    boolean accepted = backendResult == RESTBackendErrorCode.SUCCESS;
                    JSONObjectEx jsonData = response.getJSONObject("data");
                    int status_result = jsonData.getInt("status_result");
                    boolean isOnline = jsonData.getBoolean("online");

                    // Create result data
                    results.jsonData = new JSONObjectEx();
                    results.jsonData.put("accepted", accepted);
                    results.jsonData.put("status_result", status_result);
                    results.jsonData.put("online", isOnline);

                    listener.onAPIMethodCompleted(requestId, results);

                } catch (JSONException e) {
                    Log.w(TAG, "Failed to parse JSON response", e);
                    listener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest);
                }

            }
        }
    }

    /**
     * A null argument is rejected before the shared request is touched; otherwise the caller's
     * object gains merch_id, replacing any value it already held.
     */
    public void saveMerchantDetails(int requestId, JSONObjectEx merchantDetails) {
        if (merchantDetails == null) {
            throw new IllegalArgumentException("merchantDetails cannot be null");
        }

        try {
            merchantDetails.put("merch_id", session.getProfile().merchId);
        } catch (JSONException e) {
            Log.w(TAG, "saveMerchantDetails unexpectedly failed to insert merch_id");
            throw new RuntimeException("Unexpected parameter creation failure");
        }

        merchantPutRequest.clearParams();
        merchantPutRequest.setRequestId(requestId);
        eldanoAPI.addCommonRequestParameters(merchantPutRequest);

        merchantPutRequest.addParams("op", "update", "what", "merchant", "version_api", "2");
        merchantPutRequest.addParams("data", merchantDetails.toString());

        final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
        merchantPutRequest.execute(new RESTRequestListener() {
            @Override
            public void onCallComplete(int requestId, RESTRequestStatus status, JSONObjectEx response) {
                saveMerchantDetailsComplete(requestId, listenerRef, status, response);
            }
        });

    }

    /**
     * Only the response's data object is passed on; a missing one is reported as InvalidRequest.
     */
    protected void saveMerchantDetailsComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus status, JSONObjectEx response) {
        if (!eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, status, response)) {
            EldanoAPIMethodCallback listener = listenerRef.get();
            if (listener != null) {
                try {
                    EldanoAPIMethodResult results = new EldanoAPIMethodResult();
                    results.jsonData = response.getJSONObject("data");

                    listener.onAPIMethodCompleted(requestId, results);

                } catch (JSONException e) {
                    Log.w(TAG, "Failed to parse JSON response", e);
                    listener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest);
                }

            }
        }
    }

    /**
     * Sends the caller's object, with merch_id added, as an update of the user section.
     */
    public void saveMerchantAdminUser(int requestId, JSONObjectEx userData) {
        try {
            userData.put("merch_id", session.getProfile().merchId);
        } catch (JSONException e) {
            Log.w(TAG, "saveMerchantAdminUser unexpectedly failed to insert merch_id");
            throw new RuntimeException("Unexpected parameter creation failure");
        }

        merchantPutRequest.clearParams();
        merchantPutRequest.setRequestId(requestId);
        eldanoAPI.addCommonRequestParameters(merchantPutRequest);

        merchantPutRequest.addParams("op", "update", "what", "user", "version_api", "2");
        merchantPutRequest.addParams("data", userData.toString());

        final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
        merchantPutRequest.execute(new RESTRequestListener() {
            @Override
            public void onCallComplete(int requestId, RESTRequestStatus status, JSONObjectEx response) {
                saveMerchantAdminUserComplete(requestId, listenerRef, status, response);
            }
        });

    }

    /**
     * Only common request errors are handled centrally, so backend result codes are sorted here:
     * SUCCESS is accepted, -5 is a refusal reported as a normal completion, and any other code is
     * converted and raised as an error. For example result -5 with reason 2 yields {accepted:
     * false, reason: 2}.
     */
    protected void saveMerchantAdminUserComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus status, JSONObjectEx response) {
        if (!eldanoAPI.handleCommonRequestErrors(requestId, listenerRef, status)) {
            boolean accepted = true;

            // Catch valid for refusal error codes
            try {
                int backendResult = response.getInt("result");
                accepted = backendResult == RESTBackendErrorCode.SUCCESS;
                if (!accepted && (backendResult != -5)) {
                    eldanoAPI.raiseErrorCode(requestId, listenerRef, eldanoAPI.convertRESTBackendErrorToEldanoAPIError(backendResult));
                    return;
                }

            } catch (JSONException e) {
                // Without a result code the refusal can't be told from a failure, so
                // InvalidRequest goes straight to the listener if it is still alive.
                Log.w(TAG, "Server response is missing it's result code", e);
                EldanoAPIMethodCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest);
                }
                return;
            }

            // Parse a successful result or a refusal
            EldanoAPIMethodCallback listener = listenerRef.get();
            if (listener != null) {
                try {
                    EldanoAPIMethodResult results = new EldanoAPIMethodResult();

                    // Create result
                    results.jsonData = new JSONObjectEx();
                    results.jsonData.put("accepted", accepted);
                    // reason is read for successes too; a response without it is reported as
                    // InvalidRequest.
                    results.jsonData.put("reason", response.getInt("reason"));

                    listener.onAPIMethodCompleted(requestId, results);

                } catch (JSONException e) {
                    Log.w(TAG, "Failed to parse JSON response", e);
                    listener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest);
                }
            }
        }
    }

    /**
     * Insert or update is chosen from the payload: one with wh_group_id updates that group, one
     * without it inserts a new one.
     */
    public void saveMerchantSchedule(int requestId, JSONObjectEx scheduleData) {
        boolean isInsert = true;

        // Determine if it's an update or an insert
        try {
            // getInt serves only as a probe; any JSONException, including for a value that isn't
            // an int, leaves isInsert true.
            scheduleData.getInt("wh_group_id");
            // Key found => update
            isInsert = false;
        } catch (JSONException e) {
            // Key not found => insert
        }

        try {
            // merch_id is added after the probe so it plays no part in choosing insert or update.
            scheduleData.put("merch_id", session.getProfile().merchId);
        } catch (JSONException e) {
            Log.w(TAG, "saveMerchantSchedule unexpectedly failed to insert merch_id");
            throw new RuntimeException("Unexpected parameter creation failure");
        }

        merchantPutRequest.clearParams();
        merchantPutRequest.setRequestId(requestId);
        eldanoAPI.addCommonRequestParameters(merchantPutRequest);

        if (isInsert) {
            merchantPutRequest.addParams("op", "insert");
        } else {
            merchantPutRequest.addParams("op", "update");
        }

        merchantPutRequest.addParams("version_api", "2");
        merchantPutRequest.addParams("what", "schedule",
                "data", scheduleData.toString());

        final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
        merchantPutRequest.execute(new RESTRequestListener() {
            @Override
            public void onCallComplete(int requestId, RESTRequestStatus status, JSONObjectEx response) {
                saveMerchantScheduleComplete(requestId, listenerRef, status, response);
            }
        });

    }

    /**
     * The result's jsonData is null, so listeners get only the fact that the save completed.
     */
    protected void saveMerchantScheduleComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus status, JSONObjectEx response) {
        if (!eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, status, response)) {
            EldanoAPIMethodCallback listener = listenerRef.get();
            if (listener != null) {
                EldanoAPIMethodResult results = new EldanoAPIMethodResult();
                results.jsonData = null;
                listener.onAPIMethodCompleted(requestId, results);
            }
        }
    }

    /**
     * An empty set raises InvalidRequest to the current listener at once and sends nothing.
     */
    public void getMerchantData(final int requestId, final EnumSet<BusinessModel.DataWhat> merchantWhat) {
        if (merchantWhat.isEmpty()) {
            Log.w(TAG, "getMerchantDetails called without 'merchantWhat'");
            eldanoAPI.raiseErrorCode(requestId, eldanoAPI.callListenerReference, EldanoAPIError.InvalidRequest);
        } else {
            merchantGetRequest.clearParams();
            merchantGetRequest.setRequestId(requestId);
            eldanoAPI.addCommonRequestParameters(merchantGetRequest);

            // Initialize what value
            StringBuilder whatBuilder = new StringBuilder(64);
            if (merchantWhat.contains(BusinessModel.DataWhat.Details)) {
                whatBuilder.append(',').append("merchant");
            }
            if (merchantWhat.contains(BusinessModel.DataWhat.Settings)) {
                whatBuilder.append(',').append("settings");
                // Settings and Picture throw after the shared request's parameters were cleared
                // but before anything is executed.
                throw new UnsupportedOperationException("Not implemented yet");
            }
            if (merchantWhat.contains(BusinessModel.DataWhat.AdminUser)) {
                whatBuilder.append(',').append("user");
            }
            if (merchantWhat.contains(BusinessModel.DataWhat.Schedule)) {
                whatBuilder.append(',').append("schedules");
            }
            if (merchantWhat.contains(BusinessModel.DataWhat.Picture)) {
                whatBuilder.append(',').append("pictures");
                throw new UnsupportedOperationException("Not implemented yet");
            }
            String whatString = whatBuilder.substring(1);

            // Add Parameters
            merchantGetRequest.addParams("what", whatString, "level", "long", "version_api", "2");

            final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
            merchantGetRequest.execute(new RESTRequestListener() {
                @Override
                public void onCallComplete(int requestId, RESTRequestStatus status, JSONObjectEx response) {
                    // The requested set travels to the completion so it can tell which sections to
                    // keep.
                    getMerchantDetailsComplete(requestId, merchantWhat, listenerRef, status, response);
                }
            });
        }
    }

    /**
     * Passes the response itself on with result removed. For each requested section the getter
     * only checks that it is present with the right type, an array for schedules and an object for
     * the rest, so a missing one becomes InvalidRequest; sections not requested are removed.
     */
    protected void getMerchantDetailsComplete(int requestId, EnumSet<BusinessModel.DataWhat> merchantWhat, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus status, JSONObjectEx response) {
        if (!eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, status, response)) {
            EldanoAPIMethodCallback listener = listenerRef.get();
            if (listener != null) {
                try {
                    EldanoAPIMethodResult results = new EldanoAPIMethodResult();
                    results.jsonData = response;

                    // Remove non-requested fields
                    results.jsonData.remove("result");

                    if (merchantWhat.contains(BusinessModel.DataWhat.Details)) {
                        results.jsonData.getJSONObject("merchant");
                    } else {
                        results.jsonData.remove("merchant");
                    }
                    if (merchantWhat.contains(BusinessModel.DataWhat.AdminUser)) {
                        results.jsonData.getJSONObject("user");
                    } else {
                        results.jsonData.remove("user");
                    }
                    if (merchantWhat.contains(BusinessModel.DataWhat.Picture)) {
                        results.jsonData.getJSONObject("pictures");
                    } else {
                        results.jsonData.remove("pictures");
                    }
                    if (merchantWhat.contains(BusinessModel.DataWhat.Schedule)) {
                        results.jsonData.getJSONArray("schedules");
                    } else {
                        results.jsonData.remove("schedules");
                    }
                    if (merchantWhat.contains(BusinessModel.DataWhat.Settings)) {
                        results.jsonData.getJSONObject("settings");
                    } else {
                        results.jsonData.remove("settings");
                    }

                    listener.onAPIMethodCompleted(requestId, results);

                } catch (JSONException e) {
                    Log.w(TAG, "Failed to parse JSON response", e);
                    listener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest);
                }

            }
        }
    }

}
