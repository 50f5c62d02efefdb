/*
 * Keeps an in-memory list of bills for the session's merchant and sends payment records, both
 * through PHPRequest objects that are created on first use and then reused. getBillList only sends
 * a request; the result comes back as a Message whose what is PHP_GET_BILLS, and handleMessage
 * parses it into listBills, stamps tsBillList on success and then notifies every registered
 * OperationListener with a copy of the list. isBillListExpired compares that stamp with
 * DATA_EXPIRED_TIMEOUT, while clearCache and invalidateBillList reset it. API failures reported
 * through onAPIMethodFailed are passed to the app's session and service handlers.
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
import com.eldano.dal.BillProviderEvents.OperationListener;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.Session;
import com.eldano.model.Bill;
import com.eldano.model.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

public class BillProvider extends Handler implements EldanoAPIMethodCallback {
	private static final String TAG = "BillProvider";


	EldanoApp eldanoApp;
	Context appContext;


	Session session;
	private PHPRequest requestGetBills;
	private PHPRequest phpReqPutSystem;


	private ArrayList<OperationListener> listBillListeners;



	/**
	 * Final, so its contents are replaced in place; the read-only view from getBills therefore
	 * shows later reloads.
	 */
	private final ArrayList<Bill> listBills;


	/**
	 * Epoch milliseconds of the last successful load; 0 means never loaded or invalidated, which
	 * always makes isBillListExpired return true.
	 */
	private long tsBillList=0;

	public BillProvider(EldanoApp app) {
		this.eldanoApp = app;
		this.appContext = app.getApplicationContext();
		this.session = app.getSession();


		this.listBills = new ArrayList<Bill>();


		this.listBillListeners = new ArrayList<OperationListener>();
	

	}

	public void clearCache() {
		if (listBills != null)
			listBills.clear();
		this.invalidateBillList();
	}

	/**
	 * Sends the merchant id, caller staff id, the payment response as a string and the bill id as
	 * one JSON "data" parameter, with what=payment, to putSystem.php; any reply is not read here.
	 */
	public void storePayment(int bill_id,JSONObject  paypal_response) {
		if(phpReqPutSystem==null)
			this.phpReqPutSystem=new PHPRequest(this.eldanoApp.getApplicationContext(),this.session, this, Request.PHP_DATA_SAVED,"putSystem.php");
		
		JSONObject jBody=new JSONObject();

		String url=new String();
		Profile p = session.getProfile();
		try {
			jBody.put("merch_id",p.merchId);
			jBody.put("caller_id",p.staffId);
			jBody.put("paypal_response",paypal_response.toString());
			jBody.put("billing_id",bill_id);
		} catch (Exception e) {
		}

		// The request object is reused across calls, so earlier parameters must be cleared first.
		this.phpReqPutSystem.clearParams();
			this.phpReqPutSystem.addParams("what","payment");

			String req = jBody.toString();
			this.phpReqPutSystem.addParams("data", req);
			this.phpReqPutSystem.execute();
		}


	/**
	 * Returns true only when response_type is "payment", response.state is "pending" or
	 * "approved", intent is "sale", client.platform is "Android" and client.paypal_sdk_version is
	 * "2.0.0"; a null argument or a missing key throws and yields false.
	 */
	public Boolean verifyPayment(JSONObject paypal_response) {
		try {
			if(!paypal_response.getString("response_type").equals("payment"))
				return false;

			JSONObject payment_response=paypal_response.getJSONObject("response");
			if(!(payment_response.getString("state").equals("pending")
            	||(payment_response.getString("state").equals("approved"))) )
				return false;
			if(!(payment_response.getString("intent").equals("sale")))
			 	return false;
			JSONObject payment_client=paypal_response.getJSONObject("client");
			if(!(payment_client.getString("platform").equals("Android")))
				return false;
			if(!(payment_client.getString("paypal_sdk_version").equals("2.0.0")))
				return false;

		} catch (Exception e) {
			Log.w(TAG, "verifyPayment: The payment response could not be read.", e);
			return false;
		}
		return true;
	}


    /**
     * Read-only view backed by listBills, not a copy.
     */
    public List<Bill> getBills() {
		return Collections.unmodifiableList(this.listBills);
	}

    /**
     * Sends the merchant and user ids as JSON in "data", plus staff_id; the result is handled
     * asynchronously in handleMessage.
     */
    public void getBillList() {
		if (this.requestGetBills == null) {
			this.requestGetBills = new PHPRequest(this.appContext, this.session, this, Request.PHP_GET_BILLS, "getAssistant.php");
		}
		this.requestGetBills.clearParams();


		JSONObject obj = new JSONObject();
		try {
			obj.put("merch_id",this.session.getProfile().merchId);
			obj.put("user_id",this.session.getProfile().userId);
		}
		catch(JSONException exception){
			Log.e(TAG, "getBills: A problem occured when trying to get the bills for the user..");
			exception.printStackTrace();
		}
		String data = obj.toString();
		Log.i(TAG,"changePassword: Using data: "+data);

		this.requestGetBills.setParams("what", "payment");

		this.requestGetBills.addParams("staff_id", Integer.toString(session.getProfile().staffId));
		this.requestGetBills.addParams("data",data);

		this.requestGetBills.execute();
	}

    /**
	 * Loads the bill list from the current request
	 * 
	 * @return true if the list was successfuly loaded.
	 */
	private boolean loadBillList() {
		String response = this.requestGetBills.getResponse();
		try {
			// The list is replaced only once the whole response has parsed, so on a JSON error it
			// keeps its previous bills.
			ArrayList<Bill> loaded = new ArrayList<Bill>();


			// Expects an object holding a "bills" array; a Bill constructor that throws
			// JSONException also leaves the old list in place.
			JSONArrayEx jsonBills = (new JSONObjectEx(response)).getJSONArray("bills");


			for (int s = 0; s < jsonBills.length(); s++) {
				Bill bill = new Bill(jsonBills.getJSONObject(s));
				loaded.add(bill);
			}
			listBills.clear();
			listBills.addAll(loaded);
			return true;
		}
		catch (JSONException e) {
			Log.e(TAG, "An error occured while loading the bill list.", e);
		}
		return false;
	}

    /**
     * Example: with the stamp at 0, 0 + 1 < now, so the list is expired; a list loaded at time t
     * is expired from t + 2 ms onward.
     */
    public boolean isBillListExpired() {
		Date now = new Date(); // gets the current date
		if(tsBillList + DATA_EXPIRED_TIMEOUT < now.getTime())
			return true;
		return false;
	}

	public void invalidateBillList() {
		tsBillList = 0;
	}




	/**
	 * Linear search returning the first bill whose billId matches, or null when the list is empty
	 * or has no match.
	 */
	public Bill getBillFromId(int bill_id) {
		Bill c = null;
		if (listBills.size() == 0) {
			Log.w(TAG, "getBillById: The bill list is empty; that's weird.");
			return null;
		}

		Iterator<Bill> iter = listBills.iterator();
		while (iter.hasNext()) {
			c = iter.next();
			if (c.billId == bill_id)
				return c;
		}
		return null;
	}

	/**
	 * In milliseconds, since it is added to Date.getTime().
	 */
	private static final int DATA_EXPIRED_TIMEOUT = 1;



	private void invokeBillListListeners() {
		if (this.listBillListeners.isEmpty() == false) {
			// Notification:
			ArrayList<Bill> safeList = new ArrayList<Bill>(this.listBills);
			for (OperationListener l : this.listBillListeners) {
				l.onBillListChanged(safeList);
			}
		}
	}

	public void registerBillListener(OperationListener l) {
		if (l == null)
			throw new IllegalArgumentException("Can't provided a null service list listener.");

		// Duplicates are not checked, so a listener added twice is notified twice.
		this.listBillListeners.add(l);
	}

	public void unregisterBillListener(OperationListener l) {
		if (l == null)
			throw new IllegalArgumentException("Can't provided a null service list listener.");

		// Removes only one occurrence of the listener.
		this.listBillListeners.remove(l);
	}






	@Override
	public void handleMessage(Message msg) {
		// Captured on arrival, before parsing, and used as the load stamp.
		Date dNow = new Date( );
		Log.d(TAG, String.format("handleMessage(): msg = %s", msg));
		switch(msg.what){
			case Request.PHP_GET_BILLS:
				if (!this.requestGetBills.hasSucceeded()) {
					Log.e(TAG, "The bills cannot be retrieved. Error code = " + this.requestGetBills.getJSONResult());

				}

				else {
					// The stamp is set only when loadBillList succeeds.
					if (loadBillList())
						tsBillList = dNow.getTime();


				}

				// Runs on failure too, so listeners then receive the unchanged list.
				invokeBillListListeners();

				break;

		}
	}

	@Override
	public void onAPIMethodCompleted(int requestId, EldanoAPIMethodResult response) {
		// A completion arriving through this callback is treated as unexpected and only logged.
		Log.d(TAG, String.format("Unexpected request (%d) response : %s ", requestId, response.jsonData));
		this.onActivityUnexpectedError(null);
	}

	protected void onSessionExpiredError() {
		this.eldanoApp.handleSessionError();
	}

	protected void onServiceUnavailable() {
		this.eldanoApp.handleServiceUnavailable();
	}

	/**
	 * The two flags are checked independently, so both handlers can run.
	 */
	protected void handlePendingAPIErrors() {
		if (this.eldanoApp.getApi().hasErrorFlag(EldanoAPIError.SessionExpired))
			this.onSessionExpiredError();

		if (this.eldanoApp.getApi().hasErrorFlag(EldanoAPIError.ServiceUnavailable))
			this.onServiceUnavailable();
	}

	/***
	 * Gère l'erreur lorsqu'une complétion ne peut se faire proprement.
	 */
	protected void onActivityUnexpectedError(Exception e) {
		Log.w(TAG, "Unexpected error in the activity", e);
	}

	@Override
	public void onAPIMethodFailed(int requestId, EldanoAPIError code) {
		Log.d("TEST CALL", String.format("Error for %d code %s", requestId, code.toString()));

		// Session and service errors go to the app's handlers; any other code shows a
		// communication-error toast.
		switch (code) {
			case SessionExpired:
				this.onSessionExpiredError();
				break;
			case ServiceUnavailable:
				this.onServiceUnavailable();
				break;
			default:
				// Cas par défaut:
				this.eldanoApp.toastFailure(eldanoApp.getString(R.string.communication_error), Toast.LENGTH_LONG);
				Log.w(TAG, String.format("Request (%d) appears invalid. See previous logs for details", requestId));

		}
		// The flag is cleared after every branch, including the default one.
		this.eldanoApp.getApi().clearErrorFlag(code);
	}



}
