/*
 * Sends user feedback or problem reports to the backend's putSystem.php and shows a success or
 * failure toast when the reply arrives. sendFeedback builds a JSON payload from the Feedback, the
 * session profile and the installed package's name and version, then runs one reused request that
 * reports back to this handler, where handleMessage reads its outcome.
 */
package com.eldano.dal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.eldano.backend.PHPRequest;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.Session;
import com.eldano.model.Feedback;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackProvider extends Handler {

	private final static String TAG = "SystemProvider";

	/* request codes */
	private final static int REQUEST_SEND_FEEDBACK = 915;

	/* class members */
	EldanoApp eldanoApp;
	Context appContext;
	Session session;
	/**
	 * Created on the first send and reused afterwards, with its parameters reset on every send.
	 */
	private PHPRequest requestSendFeedback;

	public FeedbackProvider(EldanoApp eldanoApp) {
		this.eldanoApp = eldanoApp;
		appContext = eldanoApp.getApplicationContext();
		session = eldanoApp.getSession();
	}

	public void clearCache() {
		// do nothing
	}

	public void sendFeedback(Feedback f) {
		if (requestSendFeedback == null) {
			// no need to send multiple requests
			requestSendFeedback = new PHPRequest(appContext, session, this, REQUEST_SEND_FEEDBACK,
					"putSystem.php", PHPRequest.QueueMode.KeepLatestRequest);
		}

		// Drops the parameters of the previous send so that earlier values do not carry over.
		requestSendFeedback.clearParams();

		JSONObject obj = new JSONObject();
		try {
			// Anonymous feedback sends 0 for both ids, so the session profile is read only for
			// signed feedback.
			if (f.isAnonymous == true) {
				obj.put("merch_id", 0);
				obj.put("staff_id", 0);
			}else{
				obj.put("merch_id", session.getProfile().merchId);
				obj.put("staff_id", session.getProfile().staffId);
			}
			String appName;
			String appVersion;
			// If the package cannot be found, both fields fall back to "Undefined" and the send
			// still goes ahead.
			try {
				appName = eldanoApp.getPackageName();
				PackageInfo i = eldanoApp.getPackageManager().getPackageInfo( appName, 0);
				appVersion = i.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				appName = "Undefined";
				appVersion = "Undefined";
			}
			obj.put("app", appName);
			obj.put("version", appVersion);
			obj.put("text", f.text);
			// Joins the two fields with a slash, e.g. "Calendar" and "Day" give "Calendar/Day"; a
			// null uiPath becomes the text "null".
			obj.put("ui_path", String.valueOf(f.uiPath) + "/" + f.viewState);
		} catch (JSONException e1) {
			Log.e(TAG, "sendFeedback: Something went wrong while trying to send feedback.");
		}

		String jsonData = obj.toString();
		Log.i(TAG, "sendFeedback: Inviting with data: " + jsonData);
		if (f.isProblem == true) {
			requestSendFeedback.addParams("what", "problem");
		} else {
			requestSendFeedback.addParams("what", "feedback");
		}
		// The merchant id goes both inside the JSON data and as a separate parameter, with the
		// same anonymous rule.
		if (f.isAnonymous == true) {
			requestSendFeedback.addParams("merch_id", String.valueOf(0));
		} else {
			requestSendFeedback.addParams("merch_id", String.valueOf(session.getProfile().merchId));
		}
		requestSendFeedback.addParams("data", jsonData);
		requestSendFeedback.execute();
	}

	@Override
	public void handleMessage(Message msg) {

		Log.d(TAG, String.format("handleMessage(): msg = %s", msg));

		switch (msg.what) {

		case REQUEST_SEND_FEEDBACK: {

			if (!requestSendFeedback.hasSucceeded()) {
				Log.e(TAG, "The feedback couldn't be sent successfully. Error code = "
						+ requestSendFeedback.getJSONResult());

				eldanoApp.toastFailure(
						eldanoApp.getString(R.string.feedback_toast_failed), 
						Toast.LENGTH_SHORT);

			} else {
				Log.i(TAG, "The feedback has been sent successfully.");

				eldanoApp.toastSuccess(
						eldanoApp.getString(R.string.feedback_toast_success), 
						Toast.LENGTH_SHORT);
			}

			break;

		}
		}
	}
}
