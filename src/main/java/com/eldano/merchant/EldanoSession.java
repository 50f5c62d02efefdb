/*
 * Signs a user in and out through the backend API and turns the sign-in reply into a session token
 * and a chosen profile. Each request first makes this object the API's default weak-reference
 * callback, so the reply comes back through onAPIMethodCompleted or onAPIMethodFailed, which
 * dispatch on the request id. An accepted sign-in stores the token and then branches on the
 * profile count: none is reported as an error, one is attached at once, and several go to
 * listeners so one can be picked. Failures show a toast and clear the API error flag, and only
 * sign-in failures reach the error listeners.
 */
package com.eldano.merchant;

import android.util.Log;
import android.widget.Toast;

import com.eldano.backend.EldanoAPI;
import com.eldano.backend.EldanoAPIError;
import com.eldano.backend.EldanoAPIMethodCallback;
import com.eldano.backend.EldanoAPIMethodResult;
import com.eldano.merchant.account.AccountModel;
import com.eldano.model.Profile;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

public class EldanoSession extends Session implements EldanoAPIMethodCallback {
    private final String TAG = "EldanoSession";

    private final static int REQUEST_SIGNIN = 1;
    private final static int REQUEST_SIGNOUT = 2;

    public EldanoSession(EldanoApp eldanoApp) {
        super(eldanoApp);
        if (eldanoApp == null) {
            throw new IllegalArgumentException("The EldanoApp provided cannot be null.");
        }
    }

    @Override
    public void signIn(AccountModel.User user) {
        eldanoApp.getApi().setDefaultCallWeakRefListener(this);
        eldanoApp.getApi().login.signIn(REQUEST_SIGNIN, user);
    }

    @Override
    public void signOut() {
        // Sign-out does nothing unless the session is active; once active, the local session is
        // cleared even when no API object is available.
        if (isActive()) {
            // Sign out of the current profile
            EldanoAPI eldanoApi = eldanoApp.getApi();

            if (eldanoApi != null) {
                eldanoApi.setDefaultCallWeakRefListener(this);
                eldanoApi.login.signOut(REQUEST_SIGNOUT, profile);
            }
            // The request is sent before clear(), so it is built from the profile still held at
            // that moment, and the local session ends without waiting for the server's reply.
            clear();
        }
    }

    private void processSignIn(JSONObjectEx jsonResult) {
        try {
            // Authentication succeeded ?
            boolean isAccepted = jsonResult.getBoolean("accepted");
            if (isAccepted) {
                // The authentication has retrieved the expected information
                JSONObjectEx jsonData = jsonResult.getJSONObject("data");

                // Keep the Session Token
                sessionToken = jsonData.getString("session_token");

                // Pre-process the number of profiles and profiles descriptions
                int nbProfiles = jsonData.getInt("number_profile");
                // The profiles array is read before branching, so a reply without it goes to the
                // JSONException path even when the count is zero.
                JSONArrayEx jsonDescriptions = jsonData.getJSONArray("profiles");

                // Process the different situations based on the number of
                // available profiles
                if (nbProfiles == 0) {
                    // This version does not support the situation where a User
                    // doesn't have any profile right now
                    Log.e(TAG, "This account is no longer attached to any business or professional.");
                    eldanoApp.toastFailure(eldanoApp.getResources().getString(R.string.account_error_no_profile), Toast.LENGTH_LONG);
                    invokeSignInErrorListeners(EldanoAPIError.InvalidRequest, null);
                } else if (nbProfiles == 1) {
                    // There is only one profile description available,
                    // automatically select the first and unique one
                    JSONObjectEx jsonDescription = jsonDescriptions.getJSONObject(0);
                    // With a single profile the user isn't asked to choose; the profile is
                    // attached through the session adapter, and only this path marks first
                    // execution as done.
                    Profile profile = new Profile(jsonDescription);

                    // Attach this profile
                    Session.Adapter adapter = eldanoApp.getSession().getAdapter();
                    adapter.attachProfile(profile);
                    eldanoApp.getAppPersistence().setFirstExecution(false);
                } else {
                    // Several profiles are available, one has to be selected
                    ArrayList<Profile> profiles = new ArrayList<Profile>();
                    // The loop follows the array length rather than number_profile, so a count of
                    // 2 with three descriptions yields three profiles.
                    for (int index = 0; index < jsonDescriptions.length(); index++) {
                        JSONObjectEx jsonDescription = jsonDescriptions.getJSONObject(index);
                        Profile profile = new Profile(jsonDescription);
                        profiles.add(profile);
                    }

                    // invoke listeners for the case where a profile has to be
                    // selected
                    invokeSignInSelectProfileListeners(profiles);
                }
            } else {
                // Handle the refuse reason
                JSONObjectEx jsonData = jsonResult.getJSONObject("data");
                RefusedReason refuseReason = new RefusedReason();
                refuseReason.id = jsonData.getInt("refused_reason");
                // Unlike refused_reason, which is read from the nested data object,
                // too_many_retries is read from the top-level reply.
                refuseReason.tooManyRetries = jsonResult.getBoolean("too_many_retries");

                invokeSignInErrorListeners(null, refuseReason);
            }
        } catch (JSONException e) {
            // Any missing key or wrong type ends here; sessionToken may already have been set by
            // then.
            Log.e(TAG, "Parsing error while logging", e);
            eldanoApp.toastFailure(eldanoApp.getResources().getString(R.string.account_error_invalid_request), Toast.LENGTH_LONG);
            invokeSignInErrorListeners(EldanoAPIError.InvalidRequest, null);
        }
    }

    private void processSignOut(JSONObjectEx jsonResult) {
    }

    @Override
    public void onAPIMethodCompleted(int requestID, EldanoAPIMethodResult result) {
        // Any request id other than REQUEST_SIGNIN is handled as a sign-out reply.
        switch (requestID) {
            case REQUEST_SIGNIN:
                processSignIn(result.jsonData);
                break;
            default:
                processSignOut(result.jsonData);
                break;
        }
    }

    @Override
    public void onAPIMethodFailed(int requestID, EldanoAPIError errorCode) {
        String msg = null;
        Log.d(TAG, "onAPIMethodFailed - " + String.format("Error for %d code %s", requestID, errorCode.toString()));
        switch (errorCode) {
            case InvalidRequest:
                Log.e(TAG, "onAPIMethodFailed - InvalidRequest");
                msg = eldanoApp.getResources().getString(R.string.account_error_invalid_request);
                break;

            case ServiceUnavailable:
                Log.e(TAG, "onAPIMethodFailed - ServiceUnavailable");
                msg = eldanoApp.getResources().getString(R.string.account_error_service_unavailable);
                break;

            // Every other error code is logged under the same message and shows no toast.
            default:
                Log.e(TAG, "onAPIMethodFailed - SessionExpired");
                break;
        }

        if (msg != null) {
            eldanoApp.toastFailure(msg, Toast.LENGTH_LONG);
        }

        EldanoAPI eldanoApi = eldanoApp.getApi();
        // The error flag is cleared for every failure, whether or not it was a sign-in request.
        eldanoApi.clearErrorFlag(errorCode);

        switch (requestID) {
            case REQUEST_SIGNIN:
                invokeSignInErrorListeners(errorCode, null);
        }
    }
}
