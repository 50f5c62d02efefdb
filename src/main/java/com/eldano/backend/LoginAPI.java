/*
 * Sends login and logout requests through two reusable REST requests built in init(), which must
 * run before signIn or signOut. Each call clears and refills its request's parameters, takes the
 * listener weak reference held by eldanoAPI at send time, and routes the reply to a matching
 * completion method. That method lets eldanoAPI handle common request and server errors first,
 * then reports to the listener if it is still alive. Sign-in also keeps a per-email count of
 * refusals with reason 1 across calls.
 */
package com.eldano.backend;

import android.util.Log;

import com.eldano.backend.rest.RESTRequest;
import com.eldano.backend.rest.RESTRequestListener;
import com.eldano.backend.rest.RESTRequestStatus;
import com.eldano.merchant.account.AccountModel;
import com.eldano.model.Profile;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

public class LoginAPI {

    public static final String APPLICATION_TYPE = "BMA";
    public static final String TAG = "LoginAPI";
    /**
     * Number of reason-1 refusals for one email at which the result reports too_many_retries and
     * the count restarts.
     */
    private static final int MAX_TRIES = 3;

    protected EldanoAPI eldanoAPI;

    protected RESTRequest signIn;
    protected RESTRequest signOut;

    /**
     * Email of the most recent sign-in attempt; a call with a different email resets
     * signInTryCount to zero.
     */
    private String signInRetryAccount;
    private int signInTryCount;

    protected LoginAPI(EldanoAPI eldanoAPI) {
        this.eldanoAPI = eldanoAPI;
        signInRetryAccount = "";
        signInTryCount = 0;
    }

    protected void init() {
        signIn = eldanoAPI.webBackend.createWebRequest("login.php", RESTRequest.QueueMode.KeepLatestRequest);
        signOut = eldanoAPI.webBackend.createWebRequest("logout.php", RESTRequest.QueueMode.KeepLatestRequest);
    }

    /**
     * The request object is shared between calls, so parameters from the previous attempt are
     * cleared before credentials, app type and API version 2 are added.
     */
    public void signIn(int requestId, AccountModel.User data) {
        signIn.clearParams();
        signIn.setRequestId(requestId);
        eldanoAPI.addCommonRequestParameters(signIn);
        eldanoAPI.addCommonVersionParameters(signIn);
        signIn.addParams("what", "login");
        signIn.addParams("login", data.email);
        signIn.addParams("password", data.password);
        signIn.addParams("app_type", APPLICATION_TYPE);
        signIn.addParams("version_api", "2");

        // Counting is per email: two reason-1 refusals for one address followed by a first attempt
        // with another address start that address at zero.
        if (!signInRetryAccount.equals(data.email)) {
            signInTryCount = 0;
        }
        signInRetryAccount = data.email;

        // The reference is captured now, so the reply goes to the listener registered at send
        // time; if it has been collected by then, nothing is reported.
        final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
        signIn.execute(new RESTRequestListener() {
            @Override
            public void onCallComplete(int requestId, RESTRequestStatus status, JSONObjectEx response) {
                signInComplete(requestId, listenerRef, status, response);
            }
        });

    }

    protected void signInComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus status, JSONObjectEx response) {
        if (!eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, status, response)) {
            EldanoAPIMethodCallback listener = listenerRef.get();
            if (listener != null) {

                try {
                    EldanoAPIMethodResult results = new EldanoAPIMethodResult();
                    results.jsonData = response;

                    // Parse result
                    int refused_reason = results.jsonData.getJSONObject("data").optInt("refused_reason", -1);
                    if (refused_reason == 1) {
                        signInTryCount++;
                    }
                    boolean accepted = refused_reason == -1;
                    // Three reason-1 refusals in a row give counts 1, 2, 3; the third sets
                    // too_many_retries and resets the count, so a fourth attempt starts again at
                    // 1.
                    boolean too_many_retries = signInTryCount >= MAX_TRIES;
                    if (accepted || too_many_retries) {
                        signInTryCount = 0;
                    }

                    // Create result data
                    results.jsonData.put("accepted", accepted);
                    results.jsonData.put("too_many_retries", too_many_retries);

                    listener.onAPIMethodCompleted(requestId, results);
                } catch (JSONException e) {
                    Log.w(TAG, "Failed to parse JSON response", e);
                    listener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest);
                }

            }
        }
    }


    public void signOut(int requestId, Profile data) {
        signOut.clearParams();
        signOut.setRequestId(requestId);
        eldanoAPI.addCommonRequestParameters(signOut);

        final WeakReference<EldanoAPIMethodCallback> listenerRef = eldanoAPI.callListenerReference;
        signOut.execute(new RESTRequestListener() {
            @Override
            public void onCallComplete(int requestId, RESTRequestStatus status, JSONObjectEx response) {
                signOutComplete(requestId, listenerRef, status, response);
            }
        });

    }

    /**
     * The response is handed to the listener as is, with no fields checked.
     */
    protected void signOutComplete(int requestId, WeakReference<EldanoAPIMethodCallback> listenerRef, RESTRequestStatus status, JSONObjectEx response) {
        if (!eldanoAPI.handleCommonRequestAndServerErrors(requestId, listenerRef, status, response)) {
            EldanoAPIMethodCallback listener = listenerRef.get();
            if (listener != null) {

                try {
                    EldanoAPIMethodResult results = new EldanoAPIMethodResult();
                    results.jsonData = response;
                    listener.onAPIMethodCompleted(requestId, results);
                } catch (Exception e) {
                    listener.onAPIMethodFailed(requestId, EldanoAPIError.InvalidRequest);
                }

            }
        }
    }
}
