/*
 * Sends a signed-in user's password change, subscription and usage requests to the backend and
 * reports each outcome to registered listeners. Each public request method lazily creates its own
 * PHPRequest and reuses it, passing this provider as the callback. The request's JSON holds the
 * merchant and user ids from the session. When a message arrives, handleMessage matches msg.what
 * against the same Request codes, asks the matching request whether it succeeded, and sends one
 * UserResult to every listener. Failures reported through onAPIMethodFailed go to the app's
 * session-expired or service-unavailable handlers, or to a failure toast.
 */
package com.eldano.dal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.eldano.backend.Request;
import com.eldano.backend.EldanoAPIError;
import com.eldano.backend.EldanoAPIMethodCallback;
import com.eldano.backend.EldanoAPIMethodResult;
import com.eldano.backend.PHPRequest;
import com.eldano.dal.UserProviderEvents.OperationListener;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.Session;
import com.eldano.model.UserParams;
import com.eldano.model.UserResult;
import com.eldano.model.UserResult.OperationType;
import com.eldano.model.UserResult.ResultType;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProvider extends Handler implements EldanoAPIMethodCallback {

    private static final String TAG = "UserProvider";
    
    /**
     * Taken once from the app in the constructor and shared by every request this provider
     * creates.
     */
    Context appContext;
    EldanoApp eldanoApp;
    Session session;
    
    /**
     * Each field stays null until its method first runs, and is then reused on later calls;
     * handleMessage reads these same objects to decide success.
     */
    private PHPRequest requestChangePassword;
    private PHPRequest requestGetSubscription;
    private PHPRequest requestGetUsage;

    /**
     * Listeners are notified in registration order; registerUserListener keeps out nulls and
     * duplicates.
     */
    private ArrayList<OperationListener> listUserListeners;

    public UserProvider(EldanoApp eldanoApp) {
        super();
        
        this.eldanoApp = eldanoApp;
        this.appContext = eldanoApp.getApplicationContext();
        this.session = eldanoApp.getSession();
        
        this.listUserListeners = new ArrayList<OperationListener>();
    }

    /**
     * Only the listener list is emptied; the cached requests remain and are reused by later calls.
     */
    public void clearCache() {
        if (listUserListeners != null) {
            listUserListeners.clear();
        }
    }

    public void changePassword(UserParams userParams) {
        if (requestChangePassword == null) {
            requestChangePassword = new PHPRequest(appContext, session, this, Request.PHP_CHANGE_PASSWORD, "putSystem.php");
        }

        // Parameters from the previous call are dropped before this call's values are set.
        requestChangePassword.clearParams();

        // If a put throws JSONException, the error is only logged and the JSON built so far is
        // still sent.
        JSONObject json = new JSONObject();
        try {
            // Requires session.getProfile() to return a profile; the same fields are read by all
            // three request methods.
            json.put("merch_id", session.getProfile().merchId);
            json.put("user_id", session.getProfile().userId);
            json.put("old_pwd", userParams.old_password);
            json.put("new_pwd", userParams.new_password);
        } catch (JSONException e) {
            Log.e(TAG, "changePassword: A problem occured changing the password of the user.");
            e.printStackTrace();
        }
        String sData = json.toString();
        Log.i(TAG, "changePassword: Sending password change request.");

        requestChangePassword.setParams("what", "pwd_change");
        requestChangePassword.addParams("data", sData);        
        
        requestChangePassword.execute();
    }

    /**
     * Subscription and usage both target getSystem.php and differ only in the "what" value and the
     * Request code given to the constructor.
     */
    public void getSubscription() {
        if (requestGetSubscription == null) {
            requestGetSubscription = new PHPRequest(appContext, session, this, Request.PHP_GET_SUBSCRIPTION, "getSystem.php");
        }

        requestGetSubscription.clearParams();

        JSONObject json = new JSONObject();
        try {
            json.put("merch_id", session.getProfile().merchId);
            json.put("user_id", session.getProfile().userId);
        } catch (JSONException e) {
            Log.e(TAG, "getSubscription: A problem occured retrieving the subscription of the user.");
            e.printStackTrace();
        }
        String sData = json.toString();
        Log.i(TAG,"getSubscription: Using data: " + sData);

        requestGetSubscription.setParams("what", "subscription");
        requestGetSubscription.addParams("data", sData);        
        
        requestGetSubscription.execute();
    }

    public void getUsage() {
        if (requestGetUsage == null) {
            requestGetUsage = new PHPRequest(appContext, session, this, Request.PHP_GET_USAGE, "getSystem.php");
        }

        requestGetUsage.clearParams();

        JSONObject json = new JSONObject();
        try {
            json.put("merch_id", session.getProfile().merchId);
            json.put("user_id", session.getProfile().userId);
        } catch (JSONException e) {
            Log.e(TAG, "requestGetUsage: A problem occured retrieving the usage of the user.");
            e.printStackTrace();
        }
        String sData = json.toString();
        Log.i(TAG,"requestGetUsage: Using data: " + sData);

        requestGetUsage.setParams("what", "usage");
        requestGetUsage.addParams("data", sData);        
        
        requestGetUsage.execute();
    }

    /**
     * An unknown msg.what is ignored. For a known code, the matching request field must already
     * exist, so the method that creates it must have been called before its message is handled.
     */
    @Override
    public void handleMessage(final Message msg) {

        Log.d(TAG, String.format("handleMessage(): msg = %s", msg));
        UserResult result = null;

        switch (msg.what) {
        case Request.PHP_GET_USAGE:
            result = new UserResult();
            result.operationType = OperationType.GetUsage;
            if (!requestGetUsage.hasSucceeded()) {
                result.resultType = ResultType.Failure;
                Log.e(TAG, "The usage could NOT be retrieved. Error code = " + requestGetUsage.getJSONResult());
            } else {
                result.resultType = ResultType.Success;
            }
            // All listeners receive the same UserResult object. Registering or unregistering from
            // inside onUserOperationComplete would change the list while the for-each loop runs
            // over it and throw ConcurrentModificationException.
            for (OperationListener listener : listUserListeners) {
                listener.onUserOperationComplete(result);
            }
            
            break;
        case Request.PHP_GET_SUBSCRIPTION:
            result = new UserResult();
            result.operationType = OperationType.GetSubscription;
            if (!requestGetSubscription.hasSucceeded()) {
                result.resultType = ResultType.Failure;
                Log.e(TAG, "The subscription could NOT be retrieved. Error code = " + requestGetSubscription.getJSONResult());
            } else {
                result.resultType = ResultType.Success;
            }
            for (OperationListener listener : listUserListeners) {
                listener.onUserOperationComplete(result);
            }
            
            break;
        case Request.PHP_CHANGE_PASSWORD:
            result = new UserResult();
            result.operationType = OperationType.ChangePassword;
            if (!requestChangePassword.hasSucceeded()) {
                result.resultType = ResultType.Failure;
                Log.e(TAG, "The user password could not be changed. Error code = " + requestChangePassword.getJSONResult());
            } else {
                result.resultType = ResultType.Success;
            }
            for (OperationListener listener : listUserListeners) {
                listener.onUserOperationComplete(result);
            }
            
            break;
        default:
            break;
        }
        
    }

    /**
     * Any result delivered through this callback is treated as unexpected. It is logged and passed
     * to onActivityUnexpectedError with a null exception, which only logs a warning.
     */
    @Override
    public void onAPIMethodCompleted(int method, EldanoAPIMethodResult result) {
        Log.d(TAG, String.format("Unexpected request (%d) response : %s ", method, result.jsonData));
        onActivityUnexpectedError(null);
    }

    protected void onSessionExpiredError() {
        eldanoApp.handleSessionError();
    }

    protected void onServiceUnavailable() {
        eldanoApp.handleServiceUnavailable();
    }

    /**
     * Both flags are checked on their own, so both handlers can run in one call; neither flag is
     * cleared here.
     */
    protected void handlePendingAPIErrors() {
        if (eldanoApp.getApi().hasErrorFlag(EldanoAPIError.SessionExpired)) {
            onSessionExpiredError();
        }

        if (eldanoApp.getApi().hasErrorFlag(EldanoAPIError.ServiceUnavailable)) {
            onServiceUnavailable();
        }
    }

    protected void onActivityUnexpectedError(Exception e) {
        Log.w(TAG, "Unexpected error in the activity", e);
    }

    /**
     * Session expiry and service loss go to the app handlers. Any other error shows a long
     * communication-error toast. The error's flag is cleared on every path once handling is done.
     */
    @Override
    public void onAPIMethodFailed(int method, EldanoAPIError error) {
        Log.d("TEST CALL", String.format("Error for %d code %s", method, error.toString()));
        switch (error) {
        case ServiceUnavailable:
            onServiceUnavailable();
            break;
        case SessionExpired:
            onSessionExpiredError();
            break;
        default:
            eldanoApp.toastFailure(eldanoApp.getString(R.string.communication_error), Toast.LENGTH_LONG);
            Log.w(TAG, String.format("Request (%d) appears invalid. See previous logs for details", method));
        }

        eldanoApp.getApi().clearErrorFlag(error);
    }

    /**
     * A null listener throws IllegalArgumentException. A listener already present by equals is not
     * added again, so it gets each result only once.
     */
    public void registerUserListener(OperationListener userListener) {
        if (userListener == null) {
            throw new IllegalArgumentException("Can't provided a null user listener.");
        }

        if (!listUserListeners.contains(userListener)) {
            listUserListeners.add(userListener);
        }
    }

    /**
     * Removing a listener that was never registered leaves the list unchanged.
     */
    public void unregisterUserListener(OperationListener userListener) {
        if (userListener == null) {
            throw new IllegalArgumentException("Can't provided a null user listener.");
        }
        listUserListeners.remove(userListener);
    }

}
