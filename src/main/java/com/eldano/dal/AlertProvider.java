/*
 * Keeps an in-memory cache of alerts for the session's merchant and staff member, filled by one
 * backend request and patched by status-change requests. Both requests are PHPRequest objects
 * created lazily with this Handler as target, so each reply arrives in handleMessage, which tells
 * them apart by the code given at creation. A list reply replaces the cached contents and stamps
 * the load time, while a successful status reply updates the cached entry. Registered
 * DataListeners then get a snapshot of the list, and the per-call listener stored as the request's
 * tag is told the outcome.
 */
package com.eldano.dal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eldano.backend.PHPRequest;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.Session;
import com.eldano.model.Alert;
import com.eldano.model.AlertStatus;
import com.eldano.model.Profile;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

public class AlertProvider extends Handler {
	
	private static final String TAG = "AlertProvider";
	
	/**
	 * Compared with millisecond timestamps in isAlertListExpired.
	 */
	private static final int DATA_EXPIRED_TIMEOUT = 1;
	/**
	 * These codes are passed to the PHPRequest constructors and come back as msg.what in
	 * handleMessage, so they must stay distinct.
	 */
	private static final int REQUEST_ALERT_LIST = 1;
	private static final int REQUEST_ALERT_STATUS_CHANGE = 2;
	final int REQUEST_UPDATE_STATUS = 10;
	
	/**
	 * Final and public, so loadAlertList refills it in place and references held elsewhere see
	 * each new load.
	 */
	public final ArrayList<Alert> listAlerts;

	private PHPRequest requestAlertList;
	private PHPRequest requestAlertStatusChange;

	
	/**
	 * Milliseconds of the last successful parse; 0 means never loaded or invalidated.
	 */
	private long tsAlertList;

	private ArrayList<AlertProviderEvents.DataListener> listAlertsListeners;

	Context appContext;
	EldanoApp eldanoApp;
	Session session;
	
	/**
	 * Stored as the status request's tag so handleMessage can recover the alert, the new status
	 * and the caller once the reply arrives.
	 */
	static class AlertUpdateData {
		public Alert alert;
		public AlertStatus newStatus;
		public AlertProviderEvents.AlertStatusChangeListener listener;
	}
	
	public AlertProvider(EldanoApp app) {
		this.eldanoApp = app;
		this.appContext = app.getApplicationContext();
		session = app.getSession();
		
		tsAlertList = 0;
		listAlerts = new ArrayList<Alert>();
		
		listAlertsListeners = new ArrayList<AlertProviderEvents.DataListener>();
	}
	
	/**
	 * Resetting the timestamp makes the next getAlertList download again.
	 */
	public void clearCache() {
		if (listAlerts != null)
			listAlerts.clear();
		invalidateAlertList();
	}
	
	/**
	 * Throws for a null alert or listener before any request is built; a null newStatus is not
	 * checked and fails at getValue. If building the JSON fails, the error is only logged and
	 * whatever fields were already put are still sent.
	 */
	public void updateAlertStatus(Alert alert, AlertStatus newStatus, AlertProviderEvents.AlertStatusChangeListener listener) {
		
		if (alert == null)
			throw new IllegalArgumentException("Alert cannot be null.");
			
		if (listener == null)
			throw new IllegalArgumentException("Alert status change listener cannot be null.");
			
		if (requestAlertStatusChange == null)
			requestAlertStatusChange = new PHPRequest(appContext, session, this, REQUEST_ALERT_STATUS_CHANGE, "putAssistant.php", PHPRequest.QueueMode.KeepAllRequests);
		
		JSONObject obj = new JSONObject();
		try 
		{
			obj.put("alert_id", alert.alertId);
			obj.put("status", newStatus.getValue());
		}
		catch (JSONException e) {
			Log.e(TAG, "updateAlertStatus: An error occured while creating the JSON data.");
		}
		
		String data = obj.toString();
		
		requestAlertStatusChange.setParams(
				"what", "alert",
				"merch_id", String.valueOf(session.getProfile().merchId),
				"data", data
				);
		
		AlertUpdateData updateData = new AlertUpdateData();
		// handleMessage sets the new status on this copy and hands it to the listener, while the
		// cached alert is patched separately by id, and only when the server reports success.
		updateData.alert = alert.clone();								// Must clone!
		updateData.newStatus = newStatus;
		updateData.listener = listener;
		requestAlertStatusChange.setTag(updateData);
		
		requestAlertStatusChange.execute();

	}
	
	public void getAlertList(boolean forceDownload)
	{
		getAlertList(forceDownload, null);
	}
	
	/**
	 * When the cache is still fresh no request is made: only registered DataListeners are
	 * notified, and the listener passed here is not called.
	 */
	public void getAlertList(boolean forceDownload, AlertProviderEvents.AlertListListener listener)
	{
		Context appContext = eldanoApp.getApplicationContext();
		
		if (isAlertListExpired() || forceDownload)
		{
			if (requestAlertList == null)
				requestAlertList = new PHPRequest(appContext, session, this, REQUEST_ALERT_LIST, "getAssistant.php", PHPRequest.QueueMode.KeepLatestRequest);

			Profile profile = session.getProfile();			
			
			requestAlertList.addParams(
					"what", "alerts,schedulealerts,dispatchalerts",
					"staff_id", String.valueOf(profile.staffId),
					"merch_id", String.valueOf(profile.merchId)
					);
			
			// A null listener is allowed, since handleMessage checks for it before calling back.
			requestAlertList.setTag(listener);
			requestAlertList.execute();
		}
		else
			invokeAlertListListeners();
	}
	
	/**
	 * Linear search returning the first cached alert with that id, or null when none matches.
	 */
	public Alert getAlertById(int alertId) {
		Alert alert = null;
		for (Alert a : listAlerts) {
			if (a.alertId == alertId)
			{
				alert = a;
				break;
			}
		}
		return alert;
	}
	
	/**
	 * Expired once more than DATA_EXPIRED_TIMEOUT milliseconds have passed since the load; with
	 * tsAlertList at 0 this holds for any clock past 1, e.g. 0 + 1 < 5000.
	 */
	public boolean isAlertListExpired() {
        Date now = new Date();
        return tsAlertList + DATA_EXPIRED_TIMEOUT < now.getTime();
	}
	
	public void invalidateAlertList() {
		tsAlertList = 0;
	}
	
	public void registerAlertListener(AlertProviderEvents.DataListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("Can't provided a null alert list listener.");
		
		// Duplicates by equals are ignored, so a listener is called at most once per notification.
		if (!listAlertsListeners.contains(listener))
			listAlertsListeners.add(listener);
	}

	public void unregisterAlertListener(AlertProviderEvents.DataListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("Can't provided a null alert list listener.");
		// Removing a listener that was never registered does nothing.
		listAlertsListeners.remove(listener);
	}
	
	/**
	 * All listeners share one snapshot, so later changes to listAlerts don't alter the list they
	 * received, though the Alert objects inside are the same.
	 */
	private void invokeAlertListListeners() {
		if (!listAlertsListeners.isEmpty()) {
			// Send a copy of the alert list to each listener.
			ArrayList<Alert> safeList = new ArrayList<Alert>(listAlerts);
			for (AlertProviderEvents.DataListener listener : listAlertsListeners)
				listener.onAlertListChanged(safeList);
		}
	}
	
	/**
	 * Returns false and leaves the cache untouched if reading the response or any of the three
	 * arrays throws; single entries that fail to parse are skipped. Entries are appended in the
	 * order alerts, schedulealerts, dispatchalerts.
	 */
	private boolean loadAlertList() {
		
		String response = requestAlertList.getResponse();
		JSONArrayEx jsonAppointments;
		JSONArrayEx jsonOpenBookings;
		JSONArrayEx jsonDispatchs;
		try {
			JSONObjectEx jsonResponse = new JSONObjectEx(response);
			jsonAppointments = jsonResponse.getJSONArray("alerts");
			jsonOpenBookings = jsonResponse.getJSONArray("schedulealerts");
			jsonDispatchs = jsonResponse.getJSONArray("dispatchalerts");
		}
		catch (JSONException e) {
			Log.e(TAG, "An error occured while loading the alert list.");
			return false;
		}
		
		Alert alert;
		int i;
		ArrayList<Alert> newAlertList = new ArrayList<Alert>();
		
		// Appointments
		for (i = 0; i < jsonAppointments.length(); i++) {
			try {
				JSONObjectEx jsonAlert = jsonAppointments.getJSONObject(i);
				alert = new Alert(jsonAlert);
				newAlertList.add(alert);
			}
			catch (JSONException e) {
				Log.w(TAG, "Parsing error while loading one of the alerts, skipping it.");
			}
		}
		
		// Open bookings
		for (i = 0; i < jsonOpenBookings.length(); i++) {
			try {
				JSONObjectEx jsonAlert = jsonOpenBookings.getJSONObject(i);
				alert = new Alert(jsonAlert);
				newAlertList.add(alert);
			}
			catch (JSONException e) {
				Log.w(TAG, "Parsing error while loading one of the alerts, skipping it.");
			}
		}
		
		// Dispatchs
		for (i = 0; i < jsonDispatchs.length(); i++) {
			try {
				JSONObjectEx jsonAlert = jsonDispatchs.getJSONObject(i);
				alert = new Alert(jsonAlert);
				newAlertList.add(alert);
			}
			catch (JSONException e) {
				Log.w(TAG, "Parsing error while loading one of the alerts, skipping it.");
			}
		}
		
		// Swapped in only after all arrays were read, so a failed parse never leaves a half-filled
		// cache.
		listAlerts.clear();
		listAlerts.addAll(newAlertList);
		
		return true;
	}
	
    @Override
    public void handleMessage(Message msg)
    {
        // Taken before parsing, so the stored load time is when the reply was handled.
        Date dNow = new Date();

        Log.d(TAG, String.format("handleMessage(): msg = %s", msg));

		switch (msg.what) {
		
		case REQUEST_ALERT_LIST:
		{
			AlertProviderEvents.AlertListListener listener = (AlertProviderEvents.AlertListListener) requestAlertList.getTag();
			boolean success = requestAlertList.hasSucceeded();
			if (success)
			{
				// The timestamp moves only when parsing succeeds; a failed load keeps the previous
				// one.
				success = loadAlertList();
				if (success)
					tsAlertList = dNow.getTime();
			}
			else
			{
				Log.e(TAG, "The alert list couldn't be retrieved. Error code = " + 
						requestAlertList.getJSONResult());
			}
			
			// Notify the listener calling the onAlertListUpdated and invokeAlertListListeners methods
			if (listener != null)
				listener.onAlertListUpdated(success);
			// Runs on failure too, so registered listeners receive the unchanged cache.
			invokeAlertListListeners();
			break;
		}
		
		case REQUEST_ALERT_STATUS_CHANGE:
		{
			AlertUpdateData updateData = (AlertUpdateData) requestAlertStatusChange.getTag();
			if (requestAlertStatusChange.hasSucceeded()) {
				
				// Update the status in the local cache
				Alert existingAlert = getAlertById(updateData.alert.alertId);
				// The alert may no longer be cached, e.g. after clearCache or a newer load, in
				// which case only the copy is updated.
				if (existingAlert != null) {
					existingAlert.status = updateData.newStatus;
				}
				updateData.alert.status = updateData.newStatus;
				// Registered listeners are notified only when the change succeeded, and before the
				// caller, which may clear the cache.
				invokeAlertListListeners();
				updateData.listener.onAlertStatusUpdated(true, updateData.alert);
			}
			else {
				// On failure the cache and registered listeners are left alone, and the caller
				// gets false with the unchanged copy.
				Log.e(TAG, "The alert status could not be changed. Error code = " +
						requestAlertStatusChange.getJSONResult());
				updateData.listener.onAlertStatusUpdated(false, updateData.alert);
			}
			break;
		}
		
		}
    }
}
