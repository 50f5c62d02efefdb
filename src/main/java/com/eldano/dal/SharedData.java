package com.eldano.dal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.eldano.backend.Request;
import com.eldano.backend.PHPRequest;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.EldanoVersion;
import com.eldano.merchant.R;
import com.eldano.merchant.Session;
import com.eldano.model.ApplicationSetting;
import com.eldano.model.ApplicationVersionStatus;
import com.eldano.model.Appointment;
import com.eldano.model.AppointmentConfirmMode;
import com.eldano.model.AppointmentParams;
import com.eldano.model.AppointmentResult;
import com.eldano.model.AppointmentStatus;
import com.eldano.model.LocationType;
import com.eldano.model.Staff;
import com.eldano.model.TimeBlock;
import com.eldano.model.TimeBlockComparator;
import com.eldano.utils.DateUtils;
import com.eldano.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

/**
 * Holds the cached appointments, time blocks, settings and version state, and receives every
 * backend reply as a Handler message. Each operation has one lazily created PHPRequest that is
 * reused, so its tag and parameters always belong to the latest call. The implicit no-argument
 * Handler constructor binds this to the Looper of the constructing thread, so it must be built on
 * a thread with a Looper, and handleMessage runs there.
 */
public class SharedData extends Handler
{
	// ================================================================================
	// Constants
	// ================================================================================
	
	private static final int DATA_EXPIRED_TIMEOUT = 1;		// Data expiration timeout, in ms.
	private static final String TAG = "SharedData";	
	    
	// ================================================================================
	// Member Variables
	// ================================================================================

    // Context related variables
    private EldanoApp eldanoApp;
    private Session session;
    public long    tsLogSent = 0;
    public int     nSendLogOption = 0;
    
    // UI Restore
    public String[]	sSchedParams = new String[0];
    
    // Appointments
    ArrayList<Appointment> listAppointments;
    private Params appointmentParams;
    private PHPRequest requestAppointmentById;
    private PHPRequest requestAppointmentList;
    private PHPRequest requestApproveAppointment;
    private PHPRequest requestCancelAppointment;
    private PHPRequest requestInsertAppointment;
    private PHPRequest requestUpdateAppointment;
    private ArrayList<SharedDataEvents.AppointmentsListener> listAppointmentsListeners;
    
    // Time blocks
    ArrayList<TimeBlock> listTimeBlocks;
    private Params timeBlockParams;
    public ArrayList<HashMap<String, String>> listProfiles;
    private PHPRequest requestDeleteTimeBlock;
    public ApplicationSetting applicationSettings;
    private PHPRequest requestGetAppSettings;
    private ArrayList<SharedDataEvents.TimeBlockListener> listTimeBlockListeners;
    private PHPRequest requestInsertTimeBlock;
    private PHPRequest requestSetAppSettings;
    private PHPRequest requestTimeBlockList;
    private PHPRequest requestUpdateTimeBlock;
    
    // Version
    private PHPRequest requestGetAppVersion;
    private ArrayList<SharedDataEvents.VersionListener> listVersionListeners;
    
    private boolean bHasAssistantBeenDisplayed = false;
    
    // Preferences (as seen on the settings page)
    public String	sLanguage = "eng";
    public int		nSelColor = 0x9055FF55;
    public boolean	nEnableImageCache = true;
	public String	sUIPath = "";
    
	// Misc.
	private long tsCalendarList = 0;
	
	// ================================================================================
	// Classes
	// ================================================================================
	private class Params
	{
		/**
		 * Staff id and range of the last list request sent. A new request is skipped when all
		 * three match. The no-argument constructor leaves start and end null.
		 */
		int staffId;
		Date start;
		Date end;

		public Params()
		{
		}
		
		public Params(int id, Date s, Date e)
		{
			staffId = id;
			start = s;
			end = e;
		}

		@Override
		public boolean equals(Object o)
		{
			boolean matches = false;
			if (o instanceof Params)
			{
				Params p = (Params) o;
				if (this.staffId == p.staffId &&
						this.start.equals(p.start) &&
						this.end.equals(p.end))
					matches = true;
			}
			return matches;
		}
		
		
	}
	
	//
	// Placeholder class that will hold all the important information related to appointment update requests.
	private class AppointmentUpdateHolder
	{
		/**
		 * Tag for approve, cancel and update requests. When onlyHasId is true, appointment is null
		 * and appointmentId alone identifies the target.
		 */
		Appointment appointment;
		int appointmentId;
		boolean onlyHasId;
	}
	
	// Interface that is in charge of hooking future calls for application specific settings.
	public interface ApplicationSettingsListener
	{
		/**
		 * Receives null when the fetch failed or its reply could not be parsed.
		 */
		void onApplicationReceived(ApplicationSetting as);
	};
    
    // ================================================================================   
    // Constructor
    // ================================================================================
    
    public SharedData(EldanoApp app)
    {    	
    	// Context
    	this.eldanoApp = app;
    	// The session is read once here and passed to every request created later.
    	this.session = this.eldanoApp.getSession();
    	
    	// The lists and listener collections must exist before any request is sent or any listener
    	// registers.
    	initializeData();
    }
    
    private void initializeData()
    {
    	// Appointments
    	listAppointments = new ArrayList<Appointment>();
    	appointmentParams = new Params();
    	
    	// Time blocks
    	listTimeBlocks = new ArrayList<TimeBlock>();
    	timeBlockParams = new Params();
    	
    	// Listeners
    	listAppointmentsListeners = new ArrayList<SharedDataEvents.AppointmentsListener>();
    	listTimeBlockListeners = new ArrayList<SharedDataEvents.TimeBlockListener>();
    	
    	// Domain specific
    	listVersionListeners = new ArrayList<SharedDataEvents.VersionListener>();
    }
    
    
    // ================================================================================
    // Cached Data Management
    // ================================================================================
    
    public void getCachedData(int nWhat, String[] sParam, Handler h, boolean bForce)
    {
    }
    
    public void resetCachedData(int nWhat)
    {
    }
    
    // ================================================================================
    // Message Handler
    // ================================================================================    
	@Override
    public void handleMessage(Message msg)
    {
    	// Taken once on entry, so each time-block case stamps tsCalendarList with the time the
    	// reply was handled, not the time the request was sent.
    	Date dNow = new Date();
    	Log.d(TAG, String.format("Handler.handleMessage(): msg=%s", msg));
    	// Each case value is the code given to the matching PHPRequest when it is created: 897
    	// version check, 899 and 898 get and put settings, 977 approve, 976 cancel, 980 insert and
    	// 979 update appointment, 984 appointment list, 1984 appointment by id, 983, 982 and 981
    	// insert, update and delete time block, and 995 time-block list. A code must be changed in
    	// both places together, and a new request needs a code not in this list.
    	switch (msg.what)
    	{
    		///////////////////////////////////////////////////////////////////////////////////
            // Application Setup
            ///////////////////////////////////////////////////////////////////////////////////
    		case Request.PHP_APP_GET_VERSION:
    			// On failure no listener is called; only a log line records it.
    			if (!requestGetAppVersion.hasSucceeded())
    			{
    				Log.e(TAG, "The supported version number could not be retrieved. Error code = " + requestGetAppVersion.getJSONResult());
    			}
    			else
    			{
    				// Let's proceed with the loading of the version.
    				EldanoVersion bv = eldanoApp.getVersion();
    				JSONObjectEx json;
    				try
    				{
    					String response = requestGetAppVersion.getResponse();
    					json = new JSONObjectEx(response);	
    					JSONObjectEx jsonValidate = json.getJSONObject("validateVersion");
    					
    					// Parse the version status that was requested.  
    					String status = jsonValidate.getString("status");
    					bv.setStatus(status);
    					
    					// If the status is different than OK, the recommended version will be accessible through the validation
    					// object.
    					if (bv.getStatus() != ApplicationVersionStatus.OK)
    					{
    						// recommended_version is required for any status other than OK; if it
    						// is missing, getString throws and the catch skips the listeners.
    						// notes is optional and defaults to an empty string.
    						String recommendedVersion = jsonValidate.getString("recommended_version");
    						bv.setRecommended(recommendedVersion);
    						
    						String recommendedNotes = jsonValidate.optString("notes", "");
    						bv.setNotes(recommendedNotes);
    					}
    					    					
    					// We're done with the version management, let's warn the interested listeners.
    					invokeVersionListeners();
    				}
    				catch (JSONException ex)
    				{
    					Log.e(TAG, "An exception was caught while parsing the version retrieval response.", ex);
    				}
    			}
    			break;
            ///////////////////////////////////////////////////////////////////////////////////
            // Application Settings Management
            ///////////////////////////////////////////////////////////////////////////////////
            case Request.PHP_APP_GET_SETTINGS:
            	// This is whatever tag the most recent getApplicationSettings call set, since one
            	// request object is reused and each call overwrites it. It is null when the
            	// no-argument overload was used.
            	ApplicationSettingsListener listener = (ApplicationSettingsListener) requestGetAppSettings.getTag();
            	if (!requestGetAppSettings.hasSucceeded())
            	{
            		Log.e(TAG, "The settings couldn't be retrieved. Error code = " + requestGetAppSettings.getJSONResult());
            		if (listener != null)
            		    listener.onApplicationReceived(null);
            	}
            	else
            	{
            		String jsonStr = requestGetAppSettings.getResponse();
            		try
            		{
						JSONObjectEx jsonResponse = new JSONObjectEx(jsonStr);
						
						// Let's inflate the application settings structure.
						this.applicationSettings = new ApplicationSetting(jsonResponse);
	
						// The app is told before the listener, so app-wide state already reflects
						// the new settings when the listener runs.
						eldanoApp.onApplicationSettingsUpdated(this.applicationSettings);
						
						// We're done with the settings, let's advise any listeners that the process has terminated.
						if (listener != null)
							listener.onApplicationReceived(this.applicationSettings);
					}
            		catch (JSONException e)
            		{
            			Log.e(TAG, "An error occured while loading the application settings list.");
            			if (listener != null)
            				listener.onApplicationReceived(null);
						// Returning here skips the super.handleMessage call at the end of this
						// method, unlike every other path.
						return;
					}
            	            		
            	}
            	break;
            case Request.PHP_APP_SET_SETTINGS:
            	// On failure the cached settings stay as they were; only a log line and a toast
            	// report it.
            	if (!requestSetAppSettings.hasSucceeded())
            	{
            		Log.e(TAG, "The settings couldn't be saved. Error code = " + requestSetAppSettings.getJSONResult());
            		eldanoApp.toastFailure(eldanoApp.getString(R.string.business_toast_operation_failure), Toast.LENGTH_LONG);
            	}
            	else
            	{
            		ApplicationSetting as = (ApplicationSetting) requestSetAppSettings.getTag();
					// applicationSettings must already be set, which this class does on a
					// successful 899 reply. The tag is a clone taken when the update was sent, so
					// later edits by the caller are not applied.
					this.applicationSettings.set(as);
					
					eldanoApp.onApplicationSettingsUpdated(this.applicationSettings);
            	}
            	break;
            ///////////////////////////////////////////////////////////////////////////////////
            // Appointments Management
            ///////////////////////////////////////////////////////////////////////////////////
            case Request.PHP_APPOINTMENT_APPROVED:
            	AppointmentUpdateHolder approveHolder = (AppointmentUpdateHolder) requestApproveAppointment.getTag();            	
            	AppointmentResult approveResult = new AppointmentResult();
            	approveResult.operationType = AppointmentResult.OperationType.Update;
            	approveResult.appointment = approveHolder.appointment;
            	if (!requestApproveAppointment.hasSucceeded())
            	{
            		Log.e(TAG, "The appointment couldn't be approved. Error code = " + requestApproveAppointment.getJSONResult());
            		eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_appointment_update_fail), Toast.LENGTH_LONG);
            		approveResult.statusOp = AppointmentStatus.Error;
            		// Notify any appointment listeners about the operation status.
                	for (SharedDataEvents.AppointmentsListener l : listAppointmentsListeners)
                		l.onAppointmentOperationComplete(approveResult);
            	}
            	else
            	{
            		try
            		{
            			JSONObjectEx jsonResponse = new JSONObjectEx(requestApproveAppointment.getResponse());
            			// setStatus records whether the reply carried an integer "status". The
            			// optInt fallback of 0 still fills the result's status, but a cached
            			// appointment's status is overwritten only when the field was really
            			// present.
            			boolean setStatus = jsonResponse.hasInt("status");
            			int val = jsonResponse.optInt("status", 0);
            			int valOp = jsonResponse.optInt("status_op", 0);
            			approveResult.status = AppointmentStatus.fromInteger(val);
            			approveResult.statusOp = AppointmentStatus.fromInteger(valOp);
            			// reason and message are required fields. If either is missing, getInt or
            			// getString throws and the catch below reports a failure, even though the
            			// request itself succeeded.
            			approveResult.reason = jsonResponse.getInt("reason");
            			approveResult.message = jsonResponse.getString("message");
            			
            			// Local state changes only when the operation did not error and the slot
            			// is not NotAvailable. Listeners are still notified below whenever the
            			// reply parsed; statusOp and status tell them what happened.
            			if (approveResult.statusOp != AppointmentStatus.Error &&
            					approveResult.status != AppointmentStatus.NotAvailable)
            			{
            				// With only an id, the cached appointment, if loaded, just takes the
            				// new status. With a full appointment, the tagged clone is merged into
            				// the cached copy.
            				if (approveHolder.onlyHasId)
            				{
            					// We don't have any appointment attached, let's retrieve it from our Id, if found, and change the status.
            					Appointment a = getAppointmentFromId(approveHolder.appointmentId);
            					if (a != null && setStatus)
        							a.appointmentStatus = approveResult.status;
            				}
            				else
            				{
            					if (setStatus)
                					approveResult.appointment.appointmentStatus = approveResult.status;
                				
                				Appointment a = getAppointmentFromId(approveResult.appointment.appointmentId);
                				if (a != null)
                					a.merge(approveResult.appointment);
            				}
            			}
            			
            			// Notify any appointment listeners about the operation status.
                		ArrayList<Appointment> listAppointmentsSafe = new ArrayList<Appointment>(listAppointments);
                    	for (SharedDataEvents.AppointmentsListener l : listAppointmentsListeners)
                    	{                    		
                    		l.onAppointmentOperationComplete(approveResult);
                    		l.onAppointmentsListChanged(listAppointmentsSafe);
                    	}
                    	Log.i(TAG, "The appointment has been approved.");
                    	eldanoApp.toastSuccess(eldanoApp.getString(R.string.appointment_confirmation_approve_done), Toast.LENGTH_LONG);
            		}
            		catch (JSONException e)
    				{
            			Log.e(TAG, "An exception was caught while parsing the appointment approved response.", e);
            			eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_appointment_update_fail), Toast.LENGTH_LONG);
            			approveResult.statusOp = AppointmentStatus.Error;
            			// Notify any appointment listeners about the operation status.
                    	for (SharedDataEvents.AppointmentsListener l : listAppointmentsListeners)
                    		l.onAppointmentOperationComplete(approveResult);
    				}
            	}
            	break;
            case Request.PHP_APPOINTMENT_CANCELLED:
            	AppointmentUpdateHolder cancelHolder = (AppointmentUpdateHolder) requestCancelAppointment.getTag();
            	AppointmentResult cancelResult = new AppointmentResult();
            	cancelResult.operationType = AppointmentResult.OperationType.Update;
            	cancelResult.appointment = cancelHolder.appointment;
            	if (!requestCancelAppointment.hasSucceeded())
            	{
            		Log.e(TAG, "The appointment couldn't be cancelled. Error code = " + requestCancelAppointment.getJSONResult());
            		eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_appointment_update_fail), Toast.LENGTH_LONG);
            		cancelResult.statusOp = AppointmentStatus.Error;
            		// Notify any appointment listeners about the operation status.
                	for (SharedDataEvents.AppointmentsListener l : listAppointmentsListeners)
                		l.onAppointmentOperationComplete(cancelResult);
            	}
            	else
            	{
            		try
            		{
            			JSONObjectEx jsonResponse = new JSONObjectEx(requestCancelAppointment.getResponse());
            			boolean setStatus = jsonResponse.hasInt("status");
            			int val = jsonResponse.optInt("status", 0);
            			int valOp = jsonResponse.optInt("status_op", 0);                			
            			cancelResult.status = AppointmentStatus.fromInteger(val);
            			cancelResult.statusOp = AppointmentStatus.fromInteger(valOp);
            			cancelResult.reason = jsonResponse.getInt("reason");
            			cancelResult.message = jsonResponse.getString("message");                			
                			
            			if (cancelResult.statusOp != AppointmentStatus.Error &&
            					cancelResult.status != AppointmentStatus.NotAvailable)
            			{
	            			if (cancelHolder.onlyHasId)
	            			{
	            				// We don't have any appointment attached, let's retrieve it from our Id, if found, and change the status.
	        					Appointment a = getAppointmentFromId(cancelHolder.appointmentId);
	        					if (a != null && setStatus)
	    							a.appointmentStatus = cancelResult.status;
	            			}
	            			else
	            			{
	            				if (setStatus)
	            					cancelResult.appointment.appointmentStatus = cancelResult.status;
	            			
	            				Appointment a = getAppointmentFromId(cancelResult.appointment.appointmentId);
	            				if (a != null)
	            					a.merge(cancelResult.appointment);
	            			}
            			}
            			
            			// Notify any appointment listeners about the operation status.
	                	ArrayList<Appointment> listAppointmentsSafe = new ArrayList<Appointment>(listAppointments);
	                	for (SharedDataEvents.AppointmentsListener l : listAppointmentsListeners)
	                	{	                		
	                		l.onAppointmentOperationComplete(cancelResult);
	                		l.onAppointmentsListChanged(listAppointmentsSafe);
	                	}
	                	Log.i(TAG, "The appointment has been cancelled.");
	                	eldanoApp.toastSuccess(eldanoApp.getString(R.string.appointment_confirmation_cancel_done), Toast.LENGTH_LONG);
            		}
            		catch (JSONException e)
    				{
            			Log.e(TAG, "An exception was caught while parsing the appointment approved response.", e);
            			eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_appointment_update_fail), Toast.LENGTH_LONG);
            			cancelResult.statusOp = AppointmentStatus.Error;
            			// Notify any appointment listeners about the operation status.
                    	for (SharedDataEvents.AppointmentsListener l : listAppointmentsListeners)
                    		l.onAppointmentOperationComplete(cancelResult);
    				}
            	}
            	break;
            case Request.PHP_APPOINTMENT_INSERTED:
            	AppointmentResult insertResult = new AppointmentResult();
    			insertResult.operationType = AppointmentResult.OperationType.Insert;
            	insertResult.appointment = (Appointment) requestInsertAppointment.getTag();
            	if (!requestInsertAppointment.hasSucceeded())
            	{
            		Log.e(TAG, "The appointment couldn't be inserted. Error code = " + requestInsertAppointment.getJSONResult());
            		eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_appointment_insert_fail), Toast.LENGTH_LONG);
            		insertResult.statusOp = AppointmentStatus.Error;
            		// Notify any appointment listeners about the operation status.
                	for (SharedDataEvents.AppointmentsListener l : listAppointmentsListeners)
                		l.onAppointmentOperationComplete(insertResult);
            	}
            	else
            	{            		
            		try
            		{
            			JSONObjectEx jsonResponse = new JSONObjectEx(requestInsertAppointment.getResponse());
            			boolean setStatus = jsonResponse.hasInt("status");
            			// appt_id falls back to 0 when missing, and that 0 is then written onto
            			// the appointment as its id.
            			int appId = jsonResponse.optInt("appt_id", 0);
            			int val = jsonResponse.optInt("status", 0);
            			int valOp = jsonResponse.optInt("status_op", 0);
            			insertResult.status = AppointmentStatus.fromInteger(val);
            			insertResult.statusOp = AppointmentStatus.fromInteger(valOp);
            			insertResult.reason = jsonResponse.getInt("reason");
            			insertResult.message = jsonResponse.getString("message");

            			if (insertResult.statusOp != AppointmentStatus.Error &&
            					insertResult.status != AppointmentStatus.NotAvailable)
            			{
	            			insertResult.appointment.appointmentId = appId;
	            			if (setStatus)
	            				insertResult.appointment.appointmentStatus = insertResult.status;
	            			
	            			// A reply for an id that is already cached is merged into the existing
	            			// entry instead of adding a duplicate; otherwise the new appointment
	            			// is appended. The list is not re-sorted here, so an appended entry
	            			// may break the order set in loadAppointmentsList.
	            			Appointment a = getAppointmentFromId(insertResult.appointment.appointmentId);
	            			if (a == null)
	            				listAppointments.add(insertResult.appointment);
	            			else
	            				a.merge(insertResult.appointment);
            			}
            			
	            		// Notify any appointment listeners about the operation status.
	                	ArrayList<Appointment> listAppointmentsSafe = new ArrayList<Appointment>(listAppointments);
	                	for (SharedDataEvents.AppointmentsListener l : listAppointmentsListeners)
	                	{
	                		l.onAppointmentOperationComplete(insertResult);
	                		l.onAppointmentsListChanged(listAppointmentsSafe);
	                	}
            		}
            		catch (JSONException e)
    				{
            			Log.e(TAG, "The appointment couldn't be inserted as an exception was caught.", e);
            			eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_appointment_insert_fail), Toast.LENGTH_LONG);
            			insertResult.statusOp = AppointmentStatus.Error;
            			// Notify any appointment listeners about the operation status.
                    	for (SharedDataEvents.AppointmentsListener l : listAppointmentsListeners)
                    		l.onAppointmentOperationComplete(insertResult);
    				}
            	}
    			break;
            case Request.PHP_APPOINTMENT_UPDATED:
            	AppointmentUpdateHolder updateHolder = (AppointmentUpdateHolder) requestUpdateAppointment.getTag();                	            	
            	AppointmentResult updateResult = new AppointmentResult();
            	updateResult.operationType = AppointmentResult.OperationType.Update;
            	updateResult.appointment = updateHolder.appointment;
            	if (!requestUpdateAppointment.hasSucceeded())
            	{
            		Log.e(TAG, "The appointment couldn't be updated. Error code = " + requestUpdateAppointment.getJSONResult());
            		eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_appointment_update_fail), Toast.LENGTH_LONG);
            		updateResult.statusOp = AppointmentStatus.Error;
            		// Notify any appointment listeners about the operation status.
                	for (SharedDataEvents.AppointmentsListener l : listAppointmentsListeners)
                		l.onAppointmentOperationComplete(updateResult);
            	}
            	else
            	{            		
            		try
            		{
            			JSONObjectEx jsonResponse = new JSONObjectEx(requestUpdateAppointment.getResponse());            			
            			boolean setStatus = jsonResponse.hasInt("status");
            			int val = jsonResponse.optInt("status", 0);
            			int valOp = jsonResponse.optInt("status_op", 0);
            			updateResult.status = AppointmentStatus.fromInteger(val);
            			updateResult.statusOp = AppointmentStatus.fromInteger(valOp);
            			updateResult.reason = jsonResponse.getInt("reason");
            			updateResult.message = jsonResponse.getString("message");
            			
            			if (updateResult.statusOp != AppointmentStatus.Error &&
            					updateResult.status != AppointmentStatus.NotAvailable)
            			{
	            			if (setStatus)
	            				updateResult.appointment.appointmentStatus = updateResult.status;
	            			
	            			// Unlike insert, an update for an appointment that is not cached is
	            			// not added; only an existing entry is merged.
	            			Appointment a = getAppointmentFromId(updateResult.appointment.appointmentId);
	            			if (a != null)
	            				a.merge(updateResult.appointment);
            			}            			
            			
	            		// Notify any appointment listeners about the operation status.
	                	ArrayList<Appointment> listAppointmentsSafe = new ArrayList<Appointment>(listAppointments);
	                	for (SharedDataEvents.AppointmentsListener l : listAppointmentsListeners)
	                	{
	                		l.onAppointmentOperationComplete(updateResult);
	                		l.onAppointmentsListChanged(listAppointmentsSafe);	
	                	}            		
            		}
            		catch (JSONException e)
    				{
            			Log.e(TAG, "The appointment couldn't be updated as an exception was caught.", e);
            			eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_appointment_update_fail), Toast.LENGTH_LONG);
            			updateResult.statusOp = AppointmentStatus.Error;
            			// Notify any appointment listeners about the operation status.
                    	for (SharedDataEvents.AppointmentsListener l : listAppointmentsListeners)
                    		l.onAppointmentOperationComplete(updateResult);
    				}
            	}
            	break;
            case Request.PHP_APPOINTMENTSLIST_RECEIVED:
            	if (!requestAppointmentList.hasSucceeded())
            	{
            		Log.e(TAG, "The appointment list couldn't be retrieved. Error code = " + requestAppointmentList.getJSONResult());
            	}
            	else
            	{
	            	// Let's process the result.
	            	loadAppointmentsList();
	            	
	            	// Notify any interested part about the latest change in the list.
	            	invokeAppointmentsListeners();
            	}
            	break;
            case Request.PHP_APPOINTMENT_BY_ID:
            	// The listener cannot be null because loadAppointmentById(int, listener) rejects
            	// null. Like every shared request here, the tag belongs to the latest call.
            	SharedDataEvents.LoadAppointmentListener listenerApp = (SharedDataEvents.LoadAppointmentListener)requestAppointmentById.getTag();
            	
            	Appointment appointment = null;
            	if (requestAppointmentById.hasSucceeded())
            		appointment = loadAppointmentById();
            	
            	// The listener is called on failure too, with null, so it hears back whether the
            	// request failed, the reply did not parse, or an appointment was loaded.
            	listenerApp.onAppointmentLoaded(appointment);
            	break;
            ///////////////////////////////////////////////////////////////////////////////////
            // Time Block Management
            ///////////////////////////////////////////////////////////////////////////////////
            case Request.PHP_TIMEBLOCK_INSERTED:
            	if (!requestInsertTimeBlock.hasSucceeded())
            	{            		
            		Log.e(TAG, "The time block couldn't be inserted. Error code = " + requestInsertTimeBlock.getJSONResult());
            		eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_timeblock_insert_fail), Toast.LENGTH_LONG);
            	}
            	else
            	{
            		try
            		{
            			JSONObjectEx jsonResponse = new JSONObjectEx(requestInsertTimeBlock.getResponse());
	            		JSONArrayEx jsonTimeBlocks = jsonResponse.getJSONArray("data");	            		
	            		// Only the first entry of "data" is read. cal_id falls back to 0 if
	            		// absent.
	            		JSONObjectEx jsonTimeBlock = (JSONObjectEx) jsonTimeBlocks.get(0);
	            		int calId = jsonTimeBlock.optInt("cal_id", 0);
	            		
	            		// Let's build the object that was just inserted and insert it into our local cache.
	            		TimeBlock block = (TimeBlock) requestInsertTimeBlock.getTag();
	            		if (block != null)
	            		{
	            			// The server-assigned id goes onto the clone before the lookup, so a
	            			// block already cached under that id is merged rather than duplicated.
	            			block.calendarId = calId;
	            			
	            			TimeBlock local = getTimeBlockFromId(block.calendarId);
	            			if (local == null)
	            				listTimeBlocks.add(block);
	            			else
	            				local.merge(block);
	            		}
            		}
            		catch (JSONException e)
            		{
            			Log.e(TAG, "The time block couldn't be inserted as an exception was caught.");
            			Log.e(TAG, e.toString());
            			eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_timeblock_insert_fail), Toast.LENGTH_LONG);
            			break;
            		}
            		
            		// Mark the time block list as up to date.
	            	tsCalendarList = dNow.getTime();
            		eldanoApp.toastSuccess(eldanoApp.getString(R.string.calendar_toast_timeblock_insert_success), Toast.LENGTH_LONG);
            		// Invoke the time block listeners, it's time to refresh that calendar.
	            	invokeTimeBlockListeners();
            	}
            	break;
            case Request.PHP_TIMEBLOCK_UPDATED:
            	if (!requestUpdateTimeBlock.hasSucceeded())
            	{
            		Log.e(TAG, "The time block couldn't be updated. Error code = " + requestUpdateTimeBlock.getJSONResult());
            		eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_timeblock_update_fail), Toast.LENGTH_LONG);
            	}
            	else
            	{
            		// Retrieve the time block that was updated locally.
            		TimeBlock updateTimeBlock = (TimeBlock) requestUpdateTimeBlock.getTag();            		
            		if (updateTimeBlock != null)
            		{
            			// Find the corresponding time block in our local database and update the values.
            			TimeBlock local = getTimeBlockFromId(updateTimeBlock.calendarId);
            			if (local != null)
            				local.merge(updateTimeBlock);
            		}
            		
            		// Mark the time block list as up to date.
	            	tsCalendarList = dNow.getTime();
            		eldanoApp.toastSuccess(eldanoApp.getString(R.string.calendar_toast_timeblock_update_success), Toast.LENGTH_LONG);
            		// Invoke the time block listeners, it's time to refresh that calendar.
	            	invokeTimeBlockListeners();
            	}
            	break;
            case Request.PHP_TIMEBLOCK_DELETED:
            	if (!requestDeleteTimeBlock.hasSucceeded())
            	{
            		Log.e(TAG, "The time block couldn't be deleted. Error code = " + requestDeleteTimeBlock.getJSONResult());
            		eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_timeblock_delete_fail), Toast.LENGTH_LONG);
            	}
            	else
            	{
            		// Let's retrieve the time block whose event is currently handled.
            		TimeBlock b = (TimeBlock) requestDeleteTimeBlock.getTag();
            		if (b != null)
            		{
            			// Let's locate that time block in our local time block array and remove it.
            			TimeBlock o = getTimeBlockFromId(b.calendarId);
            			// ArrayList.remove(null) changes nothing unless the list holds a null, so
            			// a block that is no longer cached leaves the list as it is.
            			listTimeBlocks.remove(o);
            		}
            		
            		// Mark the time block list as up to date.
	            	tsCalendarList = dNow.getTime();
            		eldanoApp.toastSuccess(eldanoApp.getString(R.string.calendar_toast_timeblock_delete_success), Toast.LENGTH_LONG);
            		// Invoke the time block listeners, it's time to refresh that calendar.
	            	invokeTimeBlockListeners();
            	}
            	break;
            case Request.PHP_CAL_RECEIVED:
            	if (!requestTimeBlockList.hasSucceeded())
            		Log.e(TAG, "The calendar list couldn't be retrieved. Error code = " + requestTimeBlockList.getJSONResult());
            	else
            	{
            		// Load the time block list; a list that fails to parse is not reported as fresh.
                	if (loadTimeBlockList())
                	{
                		// Notify any listeners.
                		invokeTimeBlockListeners();
                	
                		// Indicate the time block list has been updated.
	            		tsCalendarList = dNow.getTime();
                	}
            	}
            	break;
            default:
            	break;
    	}
    	
    	// Let the base class handler process the message as well.
    	super.handleMessage(msg);
    }
    
    /** 
     * Called to detect if the assistant has been displayed once.
     */
    public boolean hasAssistantBeenDisplayed()
    {
    	return this.bHasAssistantBeenDisplayed;
    }
    
    /**
     * It's time to store the fact we've already seen the assistant.
     * @param bSet
     */
    public void setAssistantBeenDisplayed(boolean bSet)
    {
    	// The flag is persisted for the current session's user before the in-memory flag changes.
    	// The in-memory flag starts false in every new SharedData and is not loaded from
    	// persistence here.
    	int nUserId = eldanoApp.getSession().getProfile().userId;
    	eldanoApp.getUserPersistence(nUserId).setAssistantDisplayed(bSet);
    	this.bHasAssistantBeenDisplayed = bSet;
    }
    
    // ================================================================================
	// Appointment API
	// ================================================================================
    
    /**
     * Method that will allow to request an appointment as per its appointment Id. There isn't any list attached
     * to this request as this information could change quickly based on the appointment states, one could be pending and such.
     * @param appointmentId
     *            an int that represents the appointment Id.
     * @param l
     *            the listener that will be notified once the load request is complete.
     */
	public void loadAppointmentById(int appointmentId, SharedDataEvents.LoadAppointmentListener l)
	{
		// Rejected up front because the 1984 handler calls the tagged listener without a null
		// check.
		if (l == null)
			throw new IllegalArgumentException("LoadAppointmentListener cannot be null");

    	Context context = this.eldanoApp.getApplicationContext();

    	if (this.requestAppointmentById == null)
    		this.requestAppointmentById = new PHPRequest(context, this.session, this, Request.PHP_APPOINTMENT_BY_ID, "getCalendar.php");

    	this.requestAppointmentById.setTag(l);
    	this.requestAppointmentById.setParams("appt_id", String.valueOf(appointmentId), "what", "appointment");
    	this.requestAppointmentById.execute();
	}
	
	/**
     * Method that will retrieve the appointment list for the given range if the cached version isn't available. This
     * method will send the request to the backend and its listeners will be notified once the result is back. First, we'll
     * check to see if new parameters are involved. We don't care to verify if any changes have been detected remotely as the backend
     * should already have done that.
     * @param s
     *            a Staff object that represents the current staff whose schedule is requested.            
     * @param r
     *            a DateUtils.DateRange object that represents the range to request the appointment list for.
     */
	public void getAppointmentsList(Staff s, DateUtils.DateRange r)
	{
		// A null staff or range is silently ignored: no request is sent and no listener is called.
		if (s == null || r == null)
			return;
		
    	Context context = eldanoApp.getApplicationContext();
    	
    	// Create a new set of parameters that we'll hold.
    	Params newParams = new Params(s.staffId, r.start, r.end);
    	
    	// Let's see if there is any need to start this request.
    	if ((this.appointmentParams).equals(newParams))
    	{
    		// Notify any listeners for this change.
    		invokeAppointmentsListeners();
    	}
    	else
    	{
    		if (requestAppointmentList == null)
	    		requestAppointmentList = new PHPRequest(context, session, this, Request.PHP_APPOINTMENTSLIST_RECEIVED, "getCalendar.php", PHPRequest.QueueMode.KeepLatestRequest);

	    	// Prepare request parameters.
	    	String dStart = FormatUtils.getDateFormatSQL().format(r.start);
	    	String dEnd = FormatUtils.getDateFormatSQL().format(r.end);
	    	        			
	    	// Set request parameters and execute the request.
	    	requestAppointmentList.setParams("staff_id", String.valueOf(s.staffId), "what", "appointment", "dstart", dStart, "dend", dEnd);
	    	requestAppointmentList.execute();   
	    	
	    	// Assign the parameters to our current structure so that they will be available for the next
    		// operation, if any.
    		this.appointmentParams = newParams;
    	}
	}
	
	private Appointment loadAppointmentById()
	{
		String jsonStr = requestAppointmentById.getResponse();
    	Appointment appointment = null;
    	try
    	{
    		JSONObjectEx json = new JSONObjectEx(jsonStr);
    		JSONObjectEx jsonData = json.getJSONObject("data");
    		// Returns null on any parse error, including a reply without a "data" object.
    		appointment = new Appointment(jsonData);
    	}
    	catch (JSONException e)
    	{
    		Log.e(TAG, "An error occured while loading the result of loadAppointmentById.", e);
    	}
    	return appointment;
	}
	
	/**
	 * This method will load the appointment list once it has been successfully retrieved from the backend.
	 * @return true in case we are able to parse the whole JSON string with success.
	 */
	private boolean loadAppointmentsList()
	{
		boolean bReturn = false;
    	String sJSON = requestAppointmentList.getResponse();
    	try
    	{
    		// Clear the local cache.
    		this.listAppointments.clear();
    		
    		JSONObjectEx jsonObject = new JSONObjectEx(sJSON);
        	JSONArrayEx jsonArray = jsonObject.getJSONArray("data");

        	for (int i = 0; i < jsonArray.length(); i++)
            {            	
            	// Make sure we don't create a non appointment structure by mistake.
        		if (jsonArray.getJSONObject(i).optInt("appt_id", -1) == -1)
        			continue;
        		
                Appointment appointment = new Appointment(jsonArray.getJSONObject(i));
            	
            	// Make sure the appointment we've just created is a good one. The API can't return an appointment
            	// which ends before it starts. If it does, it's bad.
            	if (appointment.end.before(appointment.start))
            	{
            		Log.e(TAG, "Corrupted data on the backend.");
            		Log.e(TAG, "The loaded appointment (id: " + appointment.appointmentId + ") appointment can't end before it starts. ");
            		continue;
            	}

            	listAppointments.add(appointment);
            }
        	
        	// Make sure the list is properly sorted.
            Collections.sort(this.listAppointments, new TimeBlockComparator());
            bReturn = true;
        }
        catch (JSONException e)
        {
        	Log.e(TAG, "An error occured while loading the appointment list.", e);
        }
    	return bReturn;
    }
	
	/**
	 * This method is in charge of inserting a new appointment on the backend. It will call the dedicated API as well as create a local object
	 * once the latest insertion has been acknowledged.
	 * @param params
	 *            the AppointmentParams object that holds the appointment to insert and the insertion options.
	 */
	public void insertAppointment(AppointmentParams params)
	{
		Context appContext = eldanoApp.getApplicationContext();
		
		// Let's check if this request has already been instantiated.
		if (this.requestInsertAppointment == null)
			this.requestInsertAppointment  = new PHPRequest(appContext, this.session, this, Request.PHP_APPOINTMENT_INSERTED, "sndApptRequest.php");

		// Clear any request parameters that have been set on a previous request.
		this.requestInsertAppointment.clearParams();

    	// Prepare request parameters.
		JSONObject jsonObj = new JSONObject();
		// A failed put only logs an error. The request is still sent with whatever fields were put
		// before the failure.
		try
		{
			jsonObj.put("request_from", "staff");
			jsonObj.put("bypasscalrules", params.byPassConflicts);
			jsonObj.put("client_confirmation", params.confirmMode.getValue());
			jsonObj.put("merch_id", this.session.getProfile().merchId);			
			jsonObj.put("client_id", params.appointment.clientId);
			jsonObj.put("service_id", params.appointment.serviceId);
			jsonObj.put("staff_id", params.appointment.staffId);			
			jsonObj.put("client_firstname", params.appointment.clientFirstName);
			jsonObj.put("client_lastname", params.appointment.clientLastName);
			jsonObj.put("client_phone", FormatUtils.phoneNumberToInternalFormat(params.appointment.clientPhone));
			jsonObj.put("client_mobile", FormatUtils.phoneNumberToInternalFormat(params.appointment.clientMobile));
			jsonObj.put("client_email", params.appointment.clientEmail);
			jsonObj.put("client_reminder_sms", params.appointment.reminderBySms);
			jsonObj.put("client_reminder_email", params.appointment.reminderByEmail);
			jsonObj.put("location", params.appointment.serviceLocation.toString());
			// Address fields are sent only for home appointments. For other locations the JSON
			// carries none of these keys.
			if (params.appointment.serviceLocation.equals(LocationType.Home))
			{
				jsonObj.put("address", params.appointment.clientAddress);
				jsonObj.put("city", params.appointment.clientCity);
				jsonObj.put("prov_state", params.appointment.clientState);
				jsonObj.put("pczip", params.appointment.clientZipCode);
				jsonObj.put("country", params.appointment.clientCountry);
			}
			jsonObj.put("appt_status", params.appointment.appointmentStatus);
			// Only the start and the total duration are sent; no end time is included.
			jsonObj.put("dstart", FormatUtils.getDateFormatSQL().format(params.appointment.start));			
			jsonObj.put("tot_duration", params.appointment.durationTotal);
			jsonObj.put("price", params.appointment.price);
			jsonObj.put("cust_request", params.appointment.clientRequest);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "insertAppointment: A problem occured inserting the appointment.");
			e.printStackTrace();
		}
		
		// Add the appointment information to the request.
		String data = jsonObj.toString();
		Log.i(TAG, "insertAppointment: Inserting data: " + data);
		// clearParams above empties the shared request first, so only this call's data is sent.
		this.requestInsertAppointment.addParams("data", data);
		
		// Setup the request tag to be the passed in appointment so that we'll have it handy once the
		// request completes.
		//
		// Since we know none of the pending appointment information will be included in the request's response
		// if the insertion goes through, we simply clone the appointment and assign the confirmation if no confirmation will be required.
		if (params.confirmMode == AppointmentConfirmMode.NoConfirmation)
			params.appointment.appointmentStatus = AppointmentStatus.Approved;
		// A clone is tagged so that edits to the caller's object after this call do not change
		// what the 980 handler stores in the cache.
		this.requestInsertAppointment.setTag(params.appointment.clone());

		// Execute the backend request.
		this.requestInsertAppointment.execute();
	}
	
	/**
	 * This method will attempt to update the appointment that is provided as parameter on the backend.
	 * @param params
	 *            the AppointmentParams object that holds the appointment to update and the update options.
	 */
	public void updateAppointment(AppointmentParams params)
	{
		Context appContext = eldanoApp.getApplicationContext();
		
		// Let's check if this request has already been instantiated.
		if (this.requestUpdateAppointment == null)
			this.requestUpdateAppointment = new PHPRequest(appContext, this.session, this, Request.PHP_APPOINTMENT_UPDATED, "sndApptUpdate.php");

		// Clear any request parameters that have been set on a previous request.
		this.requestUpdateAppointment.clearParams();

    	// Prepare request parameters.
		JSONObjectEx jsonObj = new JSONObjectEx();
		try
		{
			jsonObj.put("request_from", "staff");
			jsonObj.put("bypasscalrules", params.byPassConflicts);
			jsonObj.put("client_confirmation", params.confirmMode.getValue());
			jsonObj.put("appt_id", params.appointment.appointmentId);
			jsonObj.put("merch_id", this.session.getProfile().merchId);
			jsonObj.put("client_id", params.appointment.clientId);
			jsonObj.put("service_id", params.appointment.serviceId);
			jsonObj.put("staff_id", params.appointment.staffId);
			jsonObj.put("client_firstname", params.appointment.clientFirstName);
			jsonObj.put("client_lastname", params.appointment.clientLastName);
			jsonObj.put("client_phone", FormatUtils.phoneNumberToInternalFormat(params.appointment.clientPhone));
			jsonObj.put("client_mobile", FormatUtils.phoneNumberToInternalFormat(params.appointment.clientMobile));
			jsonObj.put("client_email", params.appointment.clientEmail);
			jsonObj.put("client_reminder_sms", params.appointment.reminderBySms);
			jsonObj.put("client_reminder_email", params.appointment.reminderByEmail);
			jsonObj.put("location", params.appointment.serviceLocation.toString());
			if (params.appointment.serviceLocation.equals(LocationType.Home))
			{
				jsonObj.put("address", params.appointment.clientAddress);
				jsonObj.put("city", params.appointment.clientCity);
				jsonObj.put("prov_state", params.appointment.clientState);
				jsonObj.put("pczip", params.appointment.clientZipCode);
				jsonObj.put("country", params.appointment.clientCountry);
			}
			jsonObj.put("appt_status", params.appointment.appointmentStatus.getValue());
			jsonObj.put("dstart", FormatUtils.getDateFormatSQL().format(params.appointment.start));
			jsonObj.put("tot_duration", params.appointment.durationTotal);
			jsonObj.put("price", params.appointment.price);
			jsonObj.put("cust_request", params.appointment.clientRequest);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "insertAppointment: A problem occured inserting the appointment.");
			e.printStackTrace();
		}

		// Add the appointment information to the request.
		String data = jsonObj.toString();
		Log.i(TAG, "updateAppointment: Updating data: " + data);
		this.requestUpdateAppointment.addParams("data", data);

		// Setup the request tag to be the passed in appointment so that we'll have it handy once the
		// request completes.
		AppointmentUpdateHolder holder = new AppointmentUpdateHolder();
		holder.appointmentId = params.appointment.appointmentId;
		// The 979 handler merges this clone into the cache; the caller's object is left as it was
		// passed.
		holder.appointment = params.appointment.clone();
		holder.onlyHasId = false;
		this.requestUpdateAppointment.setTag(holder);

		// Execute the backend request.
		this.requestUpdateAppointment.execute();
	}
	
	/**
     * This method will attempt to approve the appointment provided as parameter.
     * @param a
     *            the Appointment object that can be approved.
     * @return true if the command was sent, false otherwise.
     */
	public boolean approveAppointment(Appointment a)
	{
		// The appointment's current status decides whether approval is allowed, so a non-null
		// appointment is required.
		return this.approveAppointment(a.appointmentId, a.appointmentStatus, a);
	}
	
	/**
     * This method will attempt to approve the appointment whose Id is provided as parameter. NOTE that this method will attempt to approve the
     * appointment assuming it's currently in the Requested state. If that's not the case, we can't guarantee the behavior. Use this
     * method only if the appointment in question is already in this state.
     * @param nApptId
     *            the Id of the appointment to approve.
     * @return true if the command was sent, false otherwise.
     */
	public boolean approveAppointment(int nApptId)
	{
		// This assumes Requested, so the state check always passes and the request is always sent.
		return this.approveAppointment(nApptId, AppointmentStatus.Requested, null);
	}
	
	/**
     * This method will attempt to approve the appointment whose Id and current status are provided as parameters. A failure toast
     * is shown if the appointment is in a state that can't be approved.
     * @param nApptId
     *            the Id of the appointment to approve.
     * @param eStatus
     *            the current status of the appointment.
     * @return true if the command was sent, false otherwise.
     */
	public boolean approveAppointment(int nApptId, AppointmentStatus eStatus)
	{
		return this.approveAppointment(nApptId, eStatus, null);
	}
	
	/**
     * This method will attempt to approve the appointment provided as parameter. A failure toast is shown if the appointment
     * is in a state that can't be approved.
     * @param nApptId
     *            the Id of the appointment to approve.
     * @param eStatus
     *            the current status of the appointment.
     * @param originalAppointment
     *            the Appointment object, or null if only the Id is known.
     * @return true if the command was sent, false otherwise.
     */
	private boolean approveAppointment(int nApptId, AppointmentStatus eStatus, Appointment originalAppointment)
	{
		// Approve, cancel and update all post to sndApptUpdate.php, but each has its own request
		// object and code (977, 976, 979). Their replies therefore reach different cases, and
		// their tags do not overwrite each other.
		boolean bReturn = false;
		
		// Only the states listed below can be approved.
		switch (eStatus)
		{
			// Only Requested, ClientPending, Rescheduled and Conflict can move to Approved. Any
			// other state shows a toast, sends nothing and returns false.
			case Requested:
			case ClientPending:
			case Rescheduled:
			case Conflict:
			{
				// Cool the appointment can be approved.
				Context appContext = eldanoApp.getApplicationContext();

				// Let's check if this request has already been instantiated.
				if (this.requestApproveAppointment == null)
					this.requestApproveAppointment = new PHPRequest(appContext, this.session, this, Request.PHP_APPOINTMENT_APPROVED, "sndApptUpdate.php");

				// Clear any request parameters that have been set on a previous request.
				this.requestApproveAppointment.clearParams();

				// Prepare the placeholder object we'll need when the request comes back.
		    	AppointmentUpdateHolder holder = new AppointmentUpdateHolder();
		    	holder.appointmentId = nApptId;
		    	// onlyHasId is true exactly when no appointment was passed. The reply handler then
		    	// looks the appointment up in the cache by id.
		    	holder.onlyHasId = (originalAppointment == null ? true : false);
		    	// The appointment is cloned so that later edits to the caller's object do not
		    	// change what the reply handler merges.
		    	holder.appointment = (holder.onlyHasId ? null : originalAppointment.clone());
		    	this.requestApproveAppointment.setTag(holder);

		    	// Prepare request parameters. 
		    	JSONObjectEx jsonClicked = new JSONObjectEx();
		    	try
		    	{
		    		jsonClicked.put("request_from", "staff");
		    		jsonClicked.put("appt_id", nApptId);
					jsonClicked.put("merch_id", this.session.getProfile().merchId);
					jsonClicked.put("appt_status", AppointmentStatus.Approved.getValue());
		    	}
				catch (JSONException e)
				{
					Log.e(TAG, "approveAppointment: A problem occured while approving the appointment.");
					e.printStackTrace();
				}
		    	
		    	// Add the appointment information to the request.
		    	String data = jsonClicked.toString();
		    	Log.i(TAG, "approveAppointment: Updating data: " + data);
		    	this.requestApproveAppointment.addParams("data", data);

				// Execute the backend request.
				this.requestApproveAppointment.execute();
				
				// The appointment could be approved, the request has been sent.
				bReturn = true;
				
				break;
			}
			default:
			{
				// This appointment is an invalid state and it can't possibly change with such event.
				eldanoApp.toastFailure(eldanoApp.getString(R.string.appointment_error_approval_invalid_state), Toast.LENGTH_LONG);
				break;
			}
		}
		
		// Return the status of this operation, indicating if the appointment could actually be approved or not.
		return bReturn;
	}
	
	/**
     * This method will attempt to cancel the appointment provided as parameter.
     * @param a
     *            the Appointment object that can be cancelled.
     * @return true if the command was sent, false otherwise.
     */
	public boolean cancelAppointment(Appointment a)
	{
		// The appointment's current status decides whether cancelling is allowed, so a non-null
		// appointment is required.
		return this.cancelAppointment(a.appointmentId, a.appointmentStatus, a);
	}
	
	/**
     * This method will attempt to cancel the appointment whose Id is provided as parameter. NOTE that this method will attempt to cancel the
     * appointment assuming it's currently in the Requested state. If that's not the case, we can't guarantee the behavior. Use this
     * method only if the appointment in question is already in this state.
     * @param nApptId
     *            the Id of the appointment to cancel.
     * @return true if the command was sent, false otherwise.
     */
	public boolean cancelAppointment(int nApptId)
	{
		// This assumes Requested, so the state check always passes and the request is always sent.
		return this.cancelAppointment(nApptId, AppointmentStatus.Requested, null);
	}
	
	/**
     * This method will attempt to cancel the appointment whose Id and current status are provided as parameters. A failure toast
     * is shown if the appointment is in a state that can't be cancelled.
     * @param nApptId
     *            the Id of the appointment to cancel.
     * @param eStatus
     *            the current status of the appointment.
     * @return true if the command was sent, false otherwise.
     */
	public boolean cancelAppointment(int nApptId, AppointmentStatus eStatus)
	{
		return this.cancelAppointment(nApptId, eStatus, null);
	}
	
	/**
     * This method will attempt to cancel the appointment provided as parameter. A failure toast is shown if the appointment
     * is in a state that can't be cancelled.
     * @param nApptId
     *            the Id of the appointment to cancel.
     * @param eStatus
     *            the current status of the appointment.
     * @param originalAppointment
     *            the Appointment object, or null if only the Id is known.
     * @return true if the command was sent, false otherwise.
     */
	private boolean cancelAppointment(int nApptId, AppointmentStatus eStatus, Appointment originalAppointment)
	{
		boolean bReturn = false;
		
		// Only the states listed below can be cancelled.
		switch (eStatus)
		{
			// Cancellable states include everything approvable plus Approved, OnGoing and NoShow.
			// Any other state shows a toast, sends nothing and returns false.
			case Requested:
			case ClientPending:
			case Approved:
			case OnGoing:
			case NoShow:
			case Rescheduled:
			case Conflict:
			{
				// Cool the appointment is cancellable.
				Context appContext = eldanoApp.getApplicationContext();

				// Let's check if this request has already been instantiated.
				if (this.requestCancelAppointment == null)
					this.requestCancelAppointment = new PHPRequest(appContext, this.session, this, Request.PHP_APPOINTMENT_CANCELLED, "sndApptUpdate.php");

				// Clear any request parameters that have been set on a previous request.
				this.requestCancelAppointment.clearParams();

				// Prepare the placeholder object we'll need when the request comes back.
		    	AppointmentUpdateHolder holder = new AppointmentUpdateHolder();
		    	holder.appointmentId = nApptId;
		    	holder.onlyHasId = (originalAppointment == null ? true : false);
		    	holder.appointment = (holder.onlyHasId ? null : originalAppointment.clone());
		    	this.requestCancelAppointment.setTag(holder);

		    	// Prepare request parameters. 
		    	JSONObjectEx jsonClicked = new JSONObjectEx();
		    	try
		    	{
		    		jsonClicked.put("request_from", "staff");
		    		jsonClicked.put("appt_id", nApptId);
					jsonClicked.put("merch_id", this.session.getProfile().merchId);
					jsonClicked.put("appt_status", AppointmentStatus.Cancelled.getValue());
		    	}
				catch (JSONException e)
				{
					Log.e(TAG, "cancelAppointment: A problem occured while cancelling the appointment.");
					e.printStackTrace();
				}
		    	
		    	// Add the appointment information to the request.
		    	String data = jsonClicked.toString();
		    	Log.i(TAG, "cancelAppointment: Updating data: " + data);
		    	this.requestCancelAppointment.addParams("data", data);

				// Execute the backend request.
				this.requestCancelAppointment.execute();
				
				// The appointment could be cancelled, the request has been sent.
				bReturn = true;
				
				break;
			}
			default:
			{
				// This appointment is an invalid state and it can't possibly change with such event.
				eldanoApp.toastFailure(eldanoApp.getString(R.string.appointment_error_cancel_invalid_state), Toast.LENGTH_LONG);
				break;
			}
		}
		
		// Return the status of this operation, indicating if the appointment could actually cancelled or not.
		return bReturn;
	}
	
	/**
	 * Method that will retrieve a specific appointment as per its unique identifier. This method will return null
	 * if the id isn't found in the list of currently loaded appointments.
	 * @param id
	 *            an int that represents the ID of the requested appointment.
	 * @return an Appointment object or null if nothing corresponds to that Id.
	 */
	public Appointment getAppointmentFromId(int id)
	{
		// A linear scan that returns the first match. A miss logs a warning and returns null,
		// which the reply handlers treat as "not cached".
		Iterator<Appointment> iterator = this.listAppointments.iterator();
		Appointment a;
		while (iterator.hasNext())
		{
			a = iterator.next();
			if (a.appointmentId == id)
				return a;
		}
		
		// We didn't find the appointment in the list, we will return null.
		Log.w(TAG, "getAppointmentFromId: Couldn't find the requested appointment (appointmentId:" + id + ")");
		return null;
	}
	
	/**
	 * Method that will retrieve a specific appointment as per its unique Calendar identifier. If the appointment is found
	 * then it's returned. Otherwise, null is returned.
	 * @param calId
	 *            an int that represents the Calendar ID of the requested appointment.
	 * @return an Appointment object or null if nothing corresponds to that Id.
	 */
	public Appointment getAppointmentFromTimeBlockId(int calId)
	{
		Iterator<Appointment> iterator = this.listAppointments.iterator();
		Appointment a;
		while (iterator.hasNext())
		{
			a = iterator.next();
			// This matches on calendarId rather than appointmentId, so an appointment can be found
			// from a calendar entry.
			if (a.calendarId == calId)
				return a;
		}
		
		// We didn't find the appointment in the list, we will return null.
		Log.w(TAG, "getAppointmentFromTimeBlockId: Couldn't find the requested appointment (calId:" + calId + ")");
		return null;
	}
	
	/**
     * Method that allows the application to register a listener of type AppointmentsListener. Once the list of
     * appointments have been refreshed, this listener will be notified. Note that the new list is provided
     * as a callback.
     * @param l
     *            an AppointmentListener which has to be notified when such event occurs.
     */
    public void registerAppointmentsListener(SharedDataEvents.AppointmentsListener l)
    {
    	if (l == null)
    		throw new IllegalArgumentException("Can't provided a null appointment list listener.");
    	
    	// A listener registered twice is kept once, so it is notified only once per event.
    	if (!this.listAppointmentsListeners.contains(l))
    		this.listAppointmentsListeners.add(l);
    }
    	
    /**
     * Method that allows the application to remove a listener of type AppointmentsListener.
     * @param l
     *            an AppointmentsListener which has to be removed from the list.
     */
    public void unregisterAppointmentsListener(SharedDataEvents.AppointmentsListener l)
    {
    	if (l == null)
    		throw new IllegalArgumentException("Can't provided a null appointment list listener.");
    	
    	// Removing a listener that was never registered does nothing.
    	this.listAppointmentsListeners.remove(l);
    }
    
    /**
     * Method that will notify all the appointment listeners that something has happened in the 
     * context of this listener.
     */
    private void invokeAppointmentsListeners()
    {
    	if (!this.listAppointmentsListeners.isEmpty())
    	{
    		// Create a copy of the list we currently have so that any children can't modify it by accident.
    		ArrayList<Appointment> list = new ArrayList<Appointment>(this.listAppointments);
    		
	    	for (SharedDataEvents.AppointmentsListener l : this.listAppointmentsListeners)
	    		l.onAppointmentsListChanged(list);
	    	
	    	// The snapshot is emptied once every listener has returned. A listener that wants to
	    	// keep the list must copy it during the callback, or it will later find it empty.
	    	list.clear();
    	}
    }

	// ================================================================================
	// Time Block API
	// ================================================================================
    
    /**
     * Method that will invalidate the time block list cached informed so that its expired and the next
     * poll will actually fetch the freshest information available.
     */
    public void invalidateTimeBlockList()
    {
    	// A stamp of 0 is always older than now, so the next getTimeBlockList fetches even for the
    	// same staff and range.
    	this.tsCalendarList = 0;
    }
    
    /**
     * Method that will retrieve the time block list for the given range if the cached version isn't available. This
     * method will send the request to the backend and its listeners will be notified once the result is back. First, we'll
     * check to see if new parameters are involved. We don't care to verify if any changes have been detected remotely as the backend
     * should already have done that.
     * @param s
     *            a Staff object that represents the current staff whose schedule is requested.            
     * @param r
     *            a DateUtils.DateRange object that represents the range to request the time block list for.
     * @param forceDownload
     *            a boolean that will specify if the current list held in our local variable should be cleared and
     *            a new one should be downloaded instead. If false, we'll try to keep the current list if possible.
     */
    public void getTimeBlockList(Staff s, DateUtils.DateRange r, boolean forceDownload)
    {
    	// s and r must not be null; both are dereferenced before any check.
    	Context context = eldanoApp.getApplicationContext();
    	
    	// Create a new set of parameters that we'll hold.
    	Params newParams = new Params(s.staffId, r.start, r.end);
    	
    	// Check if the caller might want to refresh the local time block list.
    	if (!isTimeBlockListExpired() && !forceDownload &&
    			(this.timeBlockParams).equals(newParams))
    	{
    		// Notify any listeners for this change.
    		invokeTimeBlockListeners();
    	}
    	else
    	{
	    	if (this.requestTimeBlockList == null)
	    		this.requestTimeBlockList = new PHPRequest(context, this.session, this, Request.PHP_CAL_RECEIVED, "getCalendar.php", PHPRequest.QueueMode.KeepLatestRequest);

	    	// Prepare request parameters.
	    	String dStart = FormatUtils.getDateFormatSQL().format(r.start);
	    	String dEnd = FormatUtils.getDateFormatSQL().format(r.end);
	    	        			
	    	// Set request parameters and execute the request.
	    	this.requestTimeBlockList.setParams("staff_id", String.valueOf(s.staffId), "what", "calendar", "dstart", dStart, "dend", dEnd);
	    	this.requestTimeBlockList.execute();
	    	
	    	// Assign the parameters to our current structure so that they will be available for the next
    		// operation, if any.
    		this.timeBlockParams = newParams;
    	}
    }
    
    /**
	 * This method will load the time block list once it has been successfully retrieved from the backend.
	 * @return true in case we are able to parse the whole JSON string with success.
	 */
	private boolean loadTimeBlockList()
	{
		boolean bReturn = false;
    	String sJSON = this.requestTimeBlockList.getResponse();
    	try
    	{
    		// Clear the local cache.
    		this.listTimeBlocks.clear();
    		
    		JSONObjectEx jsonObject = new JSONObjectEx(sJSON);
        	JSONArrayEx jsonArray = jsonObject.getJSONArray("data");

        	for (int i = 0; i < jsonArray.length(); i++)
            {            	
                TimeBlock block = new TimeBlock(jsonArray.getJSONObject(i));
                
                // Appointments are not kept in the time block list.
            	if (block.isAppointment())
            	{
            		Log.i(TAG, "loadTimeBlockList: Discarding time block #" + block.calendarId + " as it's an appointment.");
            		continue;
            	}

            	// Make sure the time block we've just created is a good one. The API can't return a time block which ends
            	// before it starts. If it does, it's bad.
            	if (block.end.before(block.start))
            	{
            		Log.e(TAG, "Corrupted data on the backend.");
            		Log.e(TAG, "The loaded time block (calId:" + block.calendarId + ") can't end before it starts. ");
            		continue;
            	}

            	this.listTimeBlocks.add(block);
            }
        	
            bReturn = true;
        }
        catch (JSONException e)
        {
        	Log.e(TAG, "An error occured while loading the time block list.");
        }
    	return bReturn;
	}
    
    /**
     * Method that will check if the cached time block list is still considered valid or not.
     * @return true if the list has expired, false otherwise.
     */
    public boolean isTimeBlockListExpired()
    {
    	Date dNow = new Date();
    	// The list counts as expired once more than DATA_EXPIRED_TIMEOUT ms have passed since it
    	// was stamped. With tsCalendarList at 5000, a call at 5001 gives 5001 < 5001, which is
    	// false, so the list is still fresh; at 5002 it is expired. A stamp of 0 always counts as
    	// expired.
    	return (this.tsCalendarList + SharedData.DATA_EXPIRED_TIMEOUT) < dNow.getTime();
    }
    
    /**
     * Method that will retrieve a specific time block as per its unique identifier. This method will return null
     * if the id isn't found in the list of currently loaded time blocks.
     * @param id
     *            an int that represents the ID of the requested time block.
     * @return a TimeBlock object or null if nothing corresponds to that Id.
     */
    public TimeBlock getTimeBlockFromId(int id)
    {
    	Iterator<TimeBlock> iterator = this.listTimeBlocks.iterator();
		TimeBlock t;
		while (iterator.hasNext())
		{
			t = iterator.next();
			// A linear scan by calendarId that returns the first match, or null with a warning
			// when the id is not cached.
			if (t.calendarId == id)
				return t;
		}
		
		// We didn't find the time block in the list, we will return null.
		Log.w(TAG, "getTimeBlockFromId: Couldn't find the requested time block (id:" + id + ")");
		return null;
    }
    
    /**
	 * This method is in charge of inserting a new time block on the backend. It will call the dedicated API as well as create a local object
	 * once the latest insertion has been acknowledged.
	 * @param s
	 *            a Staff object that represents the current staff whose schedule is requested.            
	 * @param t
	 *            a TimeBlock object that represents the time block that has to be inserted.
	 */
	public void insertTimeBlock(Staff s, TimeBlock t)
	{
		Context appContext = eldanoApp.getApplicationContext();
		
		// Let's check if this request has already been instantiated.
		if (this.requestInsertTimeBlock == null)
			this.requestInsertTimeBlock = new PHPRequest(appContext, this.session, this, Request.PHP_TIMEBLOCK_INSERTED, "putCalendar.php");

		// Clear any request parameters that have been set on a previous request.
		this.requestInsertTimeBlock.clearParams();

    	// Prepare request parameters.
		this.requestInsertTimeBlock.addParams("op", "insert", "what", "calendar");
		
		JSONObject timeBlockInsert = new JSONObject();
		try
		{
			timeBlockInsert.put("description", t.description);
			timeBlockInsert.put("merch_id", this.session.getProfile().merchId);
			timeBlockInsert.put("staff_id", String.valueOf(s.staffId));
			timeBlockInsert.put("dstart", FormatUtils.getDateFormatSQL().format(t.start));
			timeBlockInsert.put("dend", FormatUtils.getDateFormatSQL().format(t.end));
			timeBlockInsert.put("status", t.status.getValue());
		}
		catch (JSONException e)
		{
			Log.e(TAG, "insertTimeBlock: Something went wront attempting to insert a new time block.");
			e.printStackTrace();
		}
		
		// Add the time block information to the request.
		String data = timeBlockInsert.toString();
		Log.i(TAG, "insertTimeBlock: Inserting data: " + data);
		this.requestInsertTimeBlock.addParams("data", data);
		
		// Setup the request tag to be the passed in time block so that we'll have it handy once the
		// request completes.
		this.requestInsertTimeBlock.setTag(t.clone());

		// Execute the backend request.
		this.requestInsertTimeBlock.execute();
	}
	
	/**
	 * This method is in charge of updating an existing time block on the backend. It will call the dedicated API. The local
	 * time block is only updated once the request has succeeded.
	 * @param s
	 *            a Staff object that represents the current staff whose schedule is requested.            
	 * @param t
	 *            a TimeBlock object that represents the time block that has to be updated.
	 */
	public void updateTimeBlock(Staff s, TimeBlock t)
	{
		Context appContext = eldanoApp.getApplicationContext();
		
		// Let's check if this request has already been instantiated.
		if (this.requestUpdateTimeBlock == null)
			this.requestUpdateTimeBlock = new PHPRequest(appContext, this.session, this, Request.PHP_TIMEBLOCK_UPDATED, "putCalendar.php");

		// Clear any request parameters that have been set on a previous request.
		this.requestUpdateTimeBlock.clearParams();

    	// Prepare request parameters.
		this.requestUpdateTimeBlock.addParams("op", "update", "what", "calendar");
		
		JSONObject timeBlockInsert = new JSONObject();
		try
		{
			timeBlockInsert.put("description", t.description);
			timeBlockInsert.put("cal_id", String.valueOf(t.calendarId));
			timeBlockInsert.put("merch_id", this.session.getProfile().merchId);
			timeBlockInsert.put("staff_id", String.valueOf(s.staffId));
			timeBlockInsert.put("dstart", FormatUtils.getDateFormatSQL().format(t.start));
			timeBlockInsert.put("dend", FormatUtils.getDateFormatSQL().format(t.end));
			timeBlockInsert.put("status", t.status.getValue());
		}
		catch (JSONException e)
		{
			Log.e(TAG, "insertCalendar: Something went wront attempting to insert a new time block.");
			e.printStackTrace();
		}
		
		// Add the time block information to the request.
		String data = timeBlockInsert.toString();
		Log.i(TAG, "updateTimeBlock: Updating data: " + data);
		this.requestUpdateTimeBlock.addParams("data", data);
		
		// Setup the request tag to be the passed in time block so that we'll have it handy once the
		// request completes.
		this.requestUpdateTimeBlock.setTag(t.clone());

		// Execute the backend request.
		this.requestUpdateTimeBlock.execute();
	}
	
	/**
	 * This method is in charge of deleting a time block on the backend. It will call the dedicated API as well as remove the local object
	 * once the deletion has been acknowledged.
	 * @param b
	 *            a TimeBlock object that represents the time block that has to be deleted.
	 */
	public void deleteTimeBlock(TimeBlock b)
	{
		Context appContext = eldanoApp.getApplicationContext();
		
		// A null block throws before any request is created or changed.
		if (b == null)
			throw new IllegalArgumentException("Can't delete a null Time Block.");
		
		// Let's check if this request has already been instantiated.
		if (this.requestDeleteTimeBlock == null)
			this.requestDeleteTimeBlock = new PHPRequest(appContext, this.session, this, Request.PHP_TIMEBLOCK_DELETED, "putCalendar.php");

		// Clear any request parameters that have been set on a previous request.
		this.requestDeleteTimeBlock.clearParams();

    	// Prepare request parameters.
		this.requestDeleteTimeBlock.addParams("op", "delete", "what", "calendar");
		
		// Prepare the JSON object that we'll send to the backend to process the time block information to delete.
		JSONObject json = new JSONObject();
		try
		{
			json.put("merch_id", session.getProfile().merchId);
			json.put("cal_id", b.calendarId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// Add the JSON object information to the request.
		String data = json.toString();
		Log.i(TAG, "deleteTimeBlock: Deleting data: " + data);
		this.requestDeleteTimeBlock.addParams("data", data);
		
		// Setup the request tag to be the passed in time block so that we'll have it handy once the
		// request completes. Note that we clone the object in case it gets modified.
		this.requestDeleteTimeBlock.setTag(b.clone());

		// Execute the backend request.
		this.requestDeleteTimeBlock.execute();
	}
	
	/**
	 * Method that allows the application to register a listener of type TimeBlockListener. Such listener
	 * will be notified once the list of time blocks change for whatever reason. Such listener will also be notified once
	 * an update occurs inside that list. Note that we won't be able to identify which time block has changed and is now up to date. 
	 * @param l
	 *            a TimeBlockListener that will be notified on such occasion.
	 */
	public void registerTimeBlockListener(SharedDataEvents.TimeBlockListener l)
	{
		if (l == null)
    		throw new IllegalArgumentException("Can't provided a null time block list listener.");
    	
    	// A listener registered twice is kept once, so it is notified only once per event.
    	if (!this.listTimeBlockListeners.contains(l))
    		this.listTimeBlockListeners.add(l);
	}
	
	/**
	 * Method that allows the application to unregister a listener of type TimeBlockListener.
	 * @param l
	 *            a TimeBlockListener that has to be removed from the list.
	 */
	public void unregisterTimeBlockListener(SharedDataEvents.TimeBlockListener l)
	{
		if (l == null)
    		throw new IllegalArgumentException("Can't provided a null time block list listener.");
    	
    	this.listTimeBlockListeners.remove(l);
	}
	
	/**
     * Method that will notify all the time block listeners that something has happened in the 
     * context of this listener.
     */
    private void invokeTimeBlockListeners()
    {
    	if (!this.listTimeBlockListeners.isEmpty())
    	{
    		// Note that we won't be able to distinguish between update and inserted elements. We'll leave it up to
    		// the interested listeners to figure out the differences and how to handle them properly.
    		
    		// Create a copy of the list we currently have so that any children can't modify it by accident.
    		ArrayList<TimeBlock> list = new ArrayList<TimeBlock>(this.listTimeBlocks);
    		
	    	for (SharedDataEvents.TimeBlockListener l : this.listTimeBlockListeners)
	    		l.onTimeBlockListChanged(list);
	    	
	    	// As with appointments, the list handed to listeners is emptied after the loop. A
	    	// listener must copy it during the callback to keep its contents.
	    	list.clear();
    	}
    }

    // ================================================================================
	// Application Settings API
	// ================================================================================
    
    /**
     * Method that will retrieve the application-specific User settings without notifying any listener.
     */
    public void getApplicationSettings()
    {
    	// With null, the 899 reply still updates the settings and the app, but no callback is
    	// made.
    	getApplicationSettings(null);
    }
    
    /**
     * Method that will retrieve the application-specific User settings.
     * @param l
     *            a ApplicationSettingsListener that will be notified once the setting list is available or an error
     *            has occurred. It can be left to null if nothing has to be notified.
     */
    public void getApplicationSettings(ApplicationSettingsListener l)
    {
    	Context context = this.eldanoApp.getApplicationContext();

		// Prepare the Get Application Settings request.
    	if (this.requestGetAppSettings == null)
    		this.requestGetAppSettings = new PHPRequest(context, this.session, this, Request.PHP_APP_GET_SETTINGS, "getSystem.php");
		
    	this.requestGetAppSettings.clearParams();
		this.requestGetAppSettings.setParams("what", "settings", "type", Integer.toString(4));

		// A later call replaces this tag, and the 899 handler reads the tag current when the reply
		// arrives. Only the listener from the latest call is answered.
		this.requestGetAppSettings.setTag(l);
		this.requestGetAppSettings.execute();
    }
    
    /**
     * Method that will update the application-specific User settings on the backend. The local settings are
     * only updated once the backend has acknowledged the change.
     * @param a
     *            the Application Settings object that has to be updated.
     */
    public void updateApplicationSettings(ApplicationSetting a)
    {
    	Context context = this.eldanoApp.getApplicationContext();

    	// Prevent crashes.
    	if (a == null)
    	{
    		// A null argument is logged and ignored; nothing is sent and no toast is shown.
    		Log.e(TAG, "Can't update null application settings.");
    		return;
    	}
    	
    	// Prepare the data to send to the backend.
    	JSONObjectEx json = new JSONObjectEx();
    	try
    	{
    		json.put("user_id", String.valueOf(this.eldanoApp.getSession().getProfile().userId));
			// The settings go as a JSON string nested inside the outer JSON, not as a nested
			// object.
			json.put("settings_json", a.toJSON().toString());
		}
    	catch (JSONException e)
    	{
    		Log.e(TAG, "requestUpdateServiceSettings: A problem occured updating the service settings.");
			e.printStackTrace();
		}
    	String data = json.toString();
    	Log.i(TAG, "requestUpdateServiceSettings: Using data: " + data);

    	// Verify the Update Application Settings request wasn't instantiated in the past.
    	if (this.requestSetAppSettings == null)
    		this.requestSetAppSettings = new PHPRequest(context, this.session, this, Request.PHP_APP_SET_SETTINGS, "putSystem.php");
		
    	this.requestSetAppSettings.clearParams();
    	this.requestSetAppSettings.addParams("what", "user_settings");
		this.requestSetAppSettings.addParams("data", data);
		
		// The settings are cloned so that the values applied on success are those at send time.
		this.requestSetAppSettings.setTag(a.clone());
		this.requestSetAppSettings.execute();
    }
    
    // ================================================================================
  	// Version API
  	// ================================================================================
    
    /**
     * Method that will validate the current application version. This method will actually
     * trigger the request to the backend and the result will be notified through the version listeners.
     */
    public void validateVersion()
    {
    	Context context = eldanoApp.getApplicationContext();
    	
    	// Check if a version request hasn't been instantiated in the past. If not, lets
    	// create a request and trigger its execution once it has been instantiated.
		if (this.requestGetAppVersion == null)
			this.requestGetAppVersion = new PHPRequest(context, this.session, this, Request.PHP_APP_GET_VERSION, "getSystem.php");

		this.requestGetAppVersion.clearParams();
		this.requestGetAppVersion.addParams("what", "validateVersion");
		this.requestGetAppVersion.addParams("client_type", eldanoApp.getType());
		this.requestGetAppVersion.addParams("client_version", eldanoApp.getVersion().getCurrent());
		// No result is returned here. Listeners hear about the outcome through onVersionChanged
		// only when the reply parses; on failure nobody is notified.
		this.requestGetAppVersion.execute();
    }
    
    /**
     * Method that will allow the application to register a version listener. This listener will
     * be notified once the version has changed and retrieved from the backend.
     * @param l
     *            the VersionListener interface that will have to be notified once the
     *            version has been validated.
     */
    public void registerVersionListener(SharedDataEvents.VersionListener l)
    {
    	if (l == null)
    		throw new IllegalArgumentException("Can't provide a null version listener");
    	
    	// A listener registered twice is kept once, so it is notified only once per event.
    	if (!this.listVersionListeners.contains(l))
    		this.listVersionListeners.add(l);
    }
    
    /**
     * Method that will allow the application to unregister a version listener.
     * @param l
     *            the VersionListener interface that will have to be removed.
     */
    public void unregisterVersionListener(SharedDataEvents.VersionListener l)
    {
    	if (l == null)
    		throw new IllegalArgumentException("Can't provide a null version listener");
    	
    	this.listVersionListeners.remove(l);
    }
    
    /**
     * Method that will notify every version listener that the application version has
     * been updated and its status has been retrieved from the backend.
     */
    private void invokeVersionListeners()
    {
    	// Let's notify any UI listener about the new version rules that has been received.
	    if (!this.listVersionListeners.isEmpty())
	    {
	    	// Listeners are called in registration order with no arguments. The new status lives
	    	// on the EldanoVersion object returned by eldanoApp.getVersion().
	    	for (SharedDataEvents.VersionListener l : this.listVersionListeners)
	    		l.onVersionChanged();
	    }
    }
    
    // ================================================================================
	// Helper Functions
	// ================================================================================
    
    /**
     * Method that will clear all the content of the local cache.
     */
    public void clearLocalCache()
    {
    	this.listAppointments.clear();
    	this.listTimeBlocks.clear();
    	// Only the time-block timestamp is reset here. appointmentParams keeps the last staff and
    	// range, so getAppointmentsList with the same arguments replays the now empty list without
    	// fetching.
    	invalidateTimeBlockList();
    }
}
