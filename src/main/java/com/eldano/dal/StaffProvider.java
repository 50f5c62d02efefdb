package com.eldano.dal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.eldano.backend.Request;
import com.eldano.backend.EldanoAPIError;
import com.eldano.backend.EldanoAPIMethodCallback;
import com.eldano.backend.EldanoAPIMethodResult;
import com.eldano.backend.PHPRequest;
import com.eldano.backend.StaffAPI;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.Session;
import com.eldano.model.AccountStatus;
import com.eldano.model.Schedule;
import com.eldano.model.Service;
import com.eldano.model.Staff;
import com.eldano.model.StaffParams;
import com.eldano.model.StaffResult;
import com.eldano.model.StaffResult.OperationType;
import com.eldano.model.StaffResult.ResultType;
import com.eldano.model.StaffSettings;
import com.eldano.model.WorkHour;
import com.eldano.model.WorkHourGroup;
import com.eldano.utils.DateUtils;
import com.eldano.utils.FormatUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

/*
 * Provider for the staff related backend requests. Results are dispatched to
 * the registered operation and schedule listeners.
 * USAGE:
 *  - onResume(): call registerStaffOperationListener
 *  - onPause(): call unregisterStaffOperationListener
 */
public class StaffProvider extends Handler implements EldanoAPIMethodCallback
{
	// The constant that define all raw staff data timeout invalidation.
	private final static int DATA_EXPIRED_TIMEOUT = 1;

	// Current TAG to use with log calls.
	static final private String TAG = "StaffProvider";

	// Internal members

	// Constant for the staff update status.
	final int REQUEST_UPDATE_STATUS = 10;

	// Handle to the eldano application
	EldanoApp eldanoApp;

	// Application context
	Context appContext;

	// Session variables to get basic access infos
	Session session;

	// Handle to the all staff related services.
	StaffAPI staffApi;

	// The last requested list of staff.
	public final ArrayList<Staff> listStaff;

	// JSON request command and variables

	// JSON request used to retrieve the list of staff
	private PHPRequest requestStaffList;

	// JSON request used to retrieve the list of services for a given staff.
	private PHPRequest requestGetServices;

	// JSON request used to insert a staff to the DB.
	private PHPRequest requestInsertStaff;

	// JSON request used to update a staff to the DB.
	private PHPRequest requestUpdateStaff;

	// JSON request used to update the image of a given staff.
	private PHPRequest requestImageUpload = null;

	// JSON request used to empty the image of a given staff.
	private PHPRequest requestImageEmpty = null;

	// JSON request used to update the schedules of a given staff.
	private PHPRequest requestUpdateSchedules;

	// JSON request used to update the services of a given staff.
	private PHPRequest requestUpdateServices;

	// JSON request used to invite a given staff.
	private PHPRequest requestInviteStaff;

	// JSON request used to delete a given staff.
	private PHPRequest requestDeleteStaff;

	// JSON request used to set a given staff as admin.
	private PHPRequest requestSetAdmin;

	// JSON request used to get the settings of a given staff.
	private PHPRequest requestGetSettings;

	// JSON request used to update the settings of a given staff.
	private PHPRequest requestUpdateSettings;

	// JSON request used to block a given staff.
	private PHPRequest requestBlockStaff;

	// JSON request used to unblock a given staff.
	private PHPRequest requestUnblockStaff;

	// ID of the last work schedule we retrieved. Might be used to check if some
	// new
	// information needs to be downloaded.
	private int lastWorkScheduleStaffId = -1;

	// The time of the last time the work schedule has been requested. This is
	// used as a timeout indicator
	// to prevent updating the data too soon again. The timeout could be changed
	// to adjust the application behavior.
	private long tsWorkSchedule = 0;

	// JSON request used to retrieve the work schedules (business day and
	// working hours)
	private PHPRequest requestGetWorkSchedules;

	// ID of the last schedule we retrieved. Might be used to check if some new
	// information
	// needs to be downloaded.
	// See tsSchedule...
	private int lastCalendarScheduleStaffId = -1;

	// The time of the last time the schedule list has been requested. This is
	// used as a timeout indicator
	// to prevent updating the data too soon again. The timeout could be changed
	// to adjust the application behavior.
	private long tsCalendarSchedule = 0;

	// JSON request used to retrieve the list of schedules for a given staff
	private PHPRequest requestGetCalendarSchedule;

	// The currently selected staff for various operations
	public Staff currentStaff;

	// The time of the last time the staff list has been requested. Used as a
	// timeout indicator.
	private long tsStaffList;

	// One parameter class to use a key when checking if we have the data we
	// want.
	private class Params
	{
		int staffId;

		Date start;

		Date end;

		/**
		 * Leaves start and end null. equals dereferences both, so this instance may only be
		 * compared after a check that short-circuits before equals is reached.
		 */
		public Params()
		{
		}

		public Params(int id, Date startDate, Date endDate)
		{
			staffId = id;
			start = startDate;
			end = endDate;
		}

		/**
		 * Only equals is overridden, so instances are compared directly and not used as hash keys.
		 * Two keys match only when the staff id and both dates are equal to the millisecond.
		 */
		public boolean equals(Object o)
		{
			boolean ret = false;

			if (o instanceof Params)
			{
				Params p = (Params) o;

				// start and end of this instance must be non-null here. The no-argument
				// constructor leaves them null.
				if (this.staffId == p.staffId && this.start.equals(p.start)
						&& this.end.equals(p.end))
					ret = true;
			}

			return ret;
		}
	}

	// One parameter class to use when uploading images to the eldano web
	// service.
	static class ImageUploadData
	{
		// A copy of the staff taken when the request was prepared.
		public Staff staff;

		// The listener to notify when we are done with this operation.
		public StaffProviderEvents.CameraListener listener;
	}

	// The business day
	private WorkHourGroup currentBusinessHours;

	// The current staff work hours
	private WorkHourGroup currentWorkHours;

	// The last schedule calendar requested.
	private ArrayList<Schedule> listCalendarSchedules;

	// The current staff settings.
	public StaffSettings staffSettings;

	// The parameters used to request the schedule list from the current
	// staff.
	private Params scheduleParams;

	// The list of listeners to call when the staff list changed.
	private ArrayList<StaffProviderEvents.OperationListener> listOperationListeners;

	// The list of listeners to call when the schedule list changed.
	private ArrayList<StaffProviderEvents.ScheduleListener> listSchedulesListeners;

	// Cache for storing the staff images
	private SparseArray<Bitmap> listImages;

	// Contructors

	public StaffProvider(EldanoApp app)
	{
		// listStaff and the listener, schedule and image collections are created here and never
		// replaced. References to them held elsewhere stay valid for the provider's lifetime.
		eldanoApp = app;
		appContext = eldanoApp.getApplicationContext();
		session = eldanoApp.getSession();
		staffApi = eldanoApp.getApi().staff;

		listStaff = new ArrayList<Staff>();
		currentBusinessHours = new WorkHourGroup();
		currentWorkHours = new WorkHourGroup();
		listCalendarSchedules = new ArrayList<Schedule>();
		scheduleParams = new Params();

		listOperationListeners = new ArrayList<StaffProviderEvents.OperationListener>();

		listSchedulesListeners = new ArrayList<StaffProviderEvents.ScheduleListener>();

		listImages = new SparseArray<Bitmap>();
	}

	// Public API

	/*
	 * Cleanup all the data stored by the service
	 */
	public void clearCache()
	{
		// This also drops every registered listener, so screens must register again afterwards.
		// The invalidate calls reset the timestamps to 0, so the next get call downloads.
		if (listStaff != null)
			listStaff.clear();

		if (listCalendarSchedules != null)
			listCalendarSchedules.clear();

		if (listOperationListeners != null)
			listOperationListeners.clear();

		if (listSchedulesListeners != null)
			listSchedulesListeners.clear();

		if (listImages != null)
			listImages.clear();

		invalidateStaffList();
		invalidateScheduleList();
		invalidateWorkSchedule();
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void getStaffList(boolean forceDownload)
	{
		Context appContext = this.eldanoApp.getApplicationContext();

		// Check if we have the needed data
		if (!isStaffListExpired() && !forceDownload)
		{
			// Cached data is replayed synchronously through onStaffListChanged only. No
			// onStaffOperationComplete is sent on this path.
			invokeStaffListeners();
		}
		else
		{
			if (this.requestStaffList == null)
			{
				// The request is created once and then reused for every later call. Its id, 950,
				// is the msg.what that handleMessage matches to route this result.
				this.requestStaffList = new PHPRequest(appContext, session,
						this, Request.PHP_STAFFLIST_RECEIVED, "getStaffList.php");
			}

			this.requestStaffList.execute();
		}
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void getStaffServices(Staff s)
	{
		if (s == null)
			Log.e(TAG,
					"getStaffServices: The staff provided is null; impossible to get the associated services.");
		else
		{
			if (this.requestGetServices == null)
			{
				this.requestGetServices = new PHPRequest(appContext, session,
						this, Request.PHP_SERVICELIST_RECEIVED, "getStaff.php");
			}

			this.requestGetServices.clearParams();

			// Creation of the JSON data.
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("merch_id", this.session.getProfile().merchId);
			}
			catch (JSONException e)
			{
				Log.e(TAG,
						"getStaffServices: A problem occured requesting the staff services.");
				e.printStackTrace();
			}

			String data = obj.toString();
			Log.i(TAG, "getStaffServices: Using data: " + data);

			this.requestGetServices.setParams("what", "services",
					"staff_id", String.valueOf(s.staffId));
			this.requestGetServices.addParams("data", data);
			this.requestGetServices.execute();
			// currentStaff is read again when the result reaches handleMessage. If another call
			// replaces it before then, the result is applied to that other staff.
			this.currentStaff = s;
		}
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void insertStaff(StaffParams params)
	{
		if (params == null)
			Log.e(TAG,
					"insertStaff: The staff parameters are null; impossible to insert the staff.");
		else if (params.staff == null)
			Log.e(TAG,
					"insertStaff: The staff provided is null; impossible to insert the staff.");
		else
		{
			if (this.requestInsertStaff == null)
			{
				this.requestInsertStaff = new PHPRequest(appContext, session,
						this, Request.PHP_STAFF_INSERTED, "putStaff.php");
			}

			this.requestInsertStaff.clearParams();

			// Creation of the JSON data.
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("merch_id", this.session.getProfile().merchId);
				// By default, we specify the status as offline.
				obj.put("status", AccountStatus.Offline.getValue());
				obj.put("send_invite", params.inviteStaff);

				obj.put("firstname", params.staff.firstName);
				obj.put("lastname", params.staff.lastName);
				obj.put("position", params.staff.position);
				obj.put("phone",
						FormatUtils
								.phoneNumberToInternalFormat(params.staff.phone));
				obj.put("mobile",
						FormatUtils
								.phoneNumberToInternalFormat(params.staff.mobile));
				obj.put("email", params.staff.email);
				obj.put("bio", params.staff.bio);
			}
			catch (JSONException e)
			{
				Log.e(TAG,
						"insertStaff: A problem occured inserting a staff.");
				e.printStackTrace();
			}

			String data = obj.toString();
			Log.i(TAG, "insertStaff: Using data: " + data);

			this.requestInsertStaff.setParams("op", "insert",
					"what", "staff");
			this.requestInsertStaff.addParams("data", data);
			this.requestInsertStaff.execute();
			// The caller's object itself becomes currentStaff. On success, case 949 writes the new
			// id into it and adds that same object to listStaff.
			this.currentStaff = params.staff;
		}
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void updateStaff(Staff s)
	{
		if (s == null)
			Log.e(TAG,
					"updateStaff: The staff is null; impossible to update the staff data.");
		else
		{
			if (this.requestUpdateStaff == null)
			{
				this.requestUpdateStaff = new PHPRequest(appContext, session,
						this, Request.PHP_STAFF_UPDATED, "putStaff.php");
			}

			this.requestUpdateStaff.clearParams();

			// Creation of the JSON data.
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("staff_id", s.staffId);
				obj.put("merch_id", this.session.getProfile().merchId);
				obj.put("status", s.status.getValue());

				obj.put("firstname", s.firstName);
				obj.put("lastname", s.lastName);
				obj.put("position", s.position);
				obj.put("phone",
						FormatUtils.phoneNumberToInternalFormat(s.phone));
				obj.put("mobile",
						FormatUtils.phoneNumberToInternalFormat(s.mobile));
				obj.put("email", s.email);
				obj.put("bio", s.bio);
			}
			catch (JSONException e)
			{
				Log.e(TAG,
						"updateStaff: A problem occured inserting a staff.");
				e.printStackTrace();
			}

			String data = obj.toString();
			Log.i(TAG, "updateStaff: Using data: " + data);

			this.requestUpdateStaff.setParams("op", "update",
					"what", "staff");
			this.requestUpdateStaff.addParams("data", data);
			this.requestUpdateStaff.execute();
			this.currentStaff = s;
		}
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void updateStaffImage(Staff staff, Bitmap bmp,
			StaffProviderEvents.CameraListener l)
	{
		if (staff == null)
			Log.e(TAG,
					"updateStaffImage: The staff is null; impossible to update the staff image.");
		else
		{
			if (this.requestImageUpload == null)
			{
				this.requestImageUpload = new PHPRequest(appContext, session,
						this, Request.PHP_IMAGE_SENT, "putPicture.php");
			}

			// A pictureId of 0 or below is treated as no picture yet, so an insert is requested.
			// Otherwise the existing picture_id is sent for an update.
			if (staff.pictureId <= 0)
				this.requestImageUpload.setParams("what", "picture", "op",
						"insert", "staff_id", String.valueOf(staff.staffId));
			else
			{
				this.requestImageUpload.setParams("what", "picture", "op",
						"update", "staff_id", String.valueOf(staff.staffId));
				this.requestImageUpload.addParams("picture_id",
						String.valueOf(staff.pictureId));
			}

			ImageUploadData uploadData = new ImageUploadData();
			// The snapshot in the tag is what case 990 uses to find the staff and as its fallback
			// link and picture id. Later edits to the caller's staff do not affect the result.
			uploadData.staff = staff.clone();
			uploadData.listener = l;
			this.requestImageUpload.setTag(uploadData);

			this.requestImageUpload.setUploadImage(bmp);
			this.requestImageUpload.execute();
		}
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void emptyStaffImage(Staff s, StaffProviderEvents.CameraListener l)
	{
		// s is dereferenced without a null check, so callers must pass a staff.
		if (this.requestImageEmpty == null)
		{
			this.requestImageEmpty = new PHPRequest(appContext, session, this,
					Request.PHP_IMAGE_EMPTY, "putStaff.php");
		}

		this.requestImageEmpty.clearParams();
		this.requestImageEmpty.setParams("what", "staff", "op", "update",
				"staff_id", String.valueOf(s.staffId));

		// Creation of the JSON data.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("staff_id", s.staffId);
			obj.put("picprofile_id", s.pictureId);
		}
		catch (JSONException e)
		{
			Log.e(TAG,
					"emptyStaffImage: A problem occured updating a staff image.");
			e.printStackTrace();
		}

		String data = obj.toString();
		Log.i(TAG, "emptyStaffImage: Using data: " + data);

		this.requestImageEmpty.addParams("data", data);

		// Case 991 reports this snapshot as it is and leaves listStaff unchanged.
		ImageUploadData uploadData = new ImageUploadData();
		uploadData.staff = s.clone();
		uploadData.listener = l;
		this.requestImageEmpty.setTag(uploadData);
		this.requestImageEmpty.execute();
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void updateStaffServices(Staff staff)
	{
		if (staff == null)
			Log.e(TAG,
					"updateStaffServices: The staff is null; impossible to update the staff services.");
		else
		{
			if (this.requestUpdateServices == null)
			{
				this.requestUpdateServices = new PHPRequest(appContext,
						session, this, Request.PHP_STAFF_UPDATED_SERVICES,
						"putStaff.php");
			}

			this.requestUpdateServices.clearParams();

			// Creation of the JSON data.
			JSONObject obj = new JSONObject();
			JSONArray newServiceList = new JSONArray();

			try
			{
				obj.put("staff_id", staff.staffId);
				obj.put("merch_id", this.session.getProfile().merchId);

				// The full set of service ids is sent each time. A staff with no services sends an
				// empty service_list.
				for (Service s : staff.getServices())
				{
					newServiceList.put(s.serviceId);
				}

				obj.put("service_list", newServiceList);
			}
			catch (JSONException e)
			{
				Log.e(TAG,
						"updateStaffServices: A problem occured updating the staff services.");
				e.printStackTrace();
			}

			String data = obj.toString();
			Log.i(TAG, "updateStaffServices: Using data: " + data);

			this.requestUpdateServices.setParams("op", "update",
					"what", "services");
			this.requestUpdateServices.addParams("data", data);
			this.requestUpdateServices.execute();
			this.currentStaff = staff;
		}
	}

	/*
	 * Not implemented.
	 */
	public void updateWorkHours(Staff s, WorkHour wh)
	{
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void updateWorkSchedule(Staff staff, WorkHourGroup workHours)
	{
		if (staff == null)
			Log.e(TAG,
					"updateWorkSchedule: The staff is null; impossible to update the work schedule.");
		else if (workHours == null)
		{
			Log.e(TAG,
					"The provided work hour is null. It's possible we didn't get the response from the server.");
		}
		else
		{
			if (this.requestUpdateSchedules == null)
			{
				this.requestUpdateSchedules = new PHPRequest(appContext,
						session, this, Request.PHP_STAFF_UPDATED_SCHEDULES,
						"putStaff.php");
			}

			this.requestUpdateSchedules.clearParams();

			// Creation of the JSON data.
			JSONObjectEx obj = new JSONObjectEx();
			try
			{
				obj.put("wh_group_id", workHours.groupId);

				JSONArrayEx schedules = new JSONArrayEx();
				for (WorkHour wh : workHours.listWorkHours)
				{
					schedules.put(wh.toJSON());
				}

				obj.put("workhours", schedules);
			}
			catch (JSONException e)
			{
				Log.e(TAG,
						"updateStaffServices: A problem occured updating the staff services.");
				e.printStackTrace();
			}

			this.requestUpdateSchedules.addParams("staff_id",
					String.valueOf(staff.staffId));
			this.requestUpdateSchedules.addParams("merch_id",
					String.valueOf(this.session.getProfile().merchId));
			this.requestUpdateSchedules.addParams("avail_cal",
					String.valueOf(staff.scheduleMode.getValue()));
			this.requestUpdateSchedules.addParams("what", "schedule");

			// The schedule range goes from now to one year ahead.
			Calendar calendar = Calendar.getInstance();
			Date start = calendar.getTime();
			calendar.add(Calendar.YEAR, 1);
			Date end = calendar.getTime();
			DateFormat f = FormatUtils.getDateFormatSQL();
			this.requestUpdateSchedules.addParams("sched_start_ts",
					f.format(start));
			this.requestUpdateSchedules.addParams("sched_end_ts",
					f.format(end));

			// isExisting chooses insert or update. After an insert, case 944 takes the new group
			// id from the first element of the response's data array.
			if (!workHours.isExisting())
				this.requestUpdateSchedules.addParams("op", "insert");
			else
				this.requestUpdateSchedules.addParams("op", "update");

			String data = obj.toString();
			Log.i(TAG, "updateWorkSchedules: Using data: " + data);

			this.requestUpdateSchedules.addParams("data", data);
			this.requestUpdateSchedules.execute();
			this.currentStaff = staff;
			// Held by reference so that case 944 can write the returned group id into the caller's
			// WorkHourGroup.
			this.currentWorkHours = workHours;
		}
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void updateWorkScheduleMode(Staff s)
	{
		if (s == null)
			Log.e(TAG,
					"updateWorkScheduleMode: The staff is null; impossible to update the work schedule mode.");
		else
		{
			// This shares requestUpdateSchedules and id 944 with updateWorkSchedule. Its result
			// therefore goes through the schedule-update case, which also notifies schedule
			// listeners with currentWorkHours.
			if (this.requestUpdateSchedules == null)
			{
				this.requestUpdateSchedules = new PHPRequest(appContext,
						session, this, Request.PHP_STAFF_UPDATED_SCHEDULES,
						"putStaff.php");
			}

			this.requestUpdateSchedules.clearParams();

			JSONObjectEx obj = new JSONObjectEx();
			try
			{
				obj.put("avail_cal", s.scheduleMode.getValue());
			}
			catch (JSONException e)
			{
				Log.e(TAG,
						"updateStaffServices: A problem occured updating the staff services.");
				e.printStackTrace();
			}

			this.requestUpdateSchedules.setParams("op", "update",
					"what", "staff");
			this.requestUpdateSchedules.addParams("staff_id",
					String.valueOf(s.staffId));
			this.requestUpdateSchedules.addParams("merch_id",
					String.valueOf(this.session.getProfile().merchId));

			String data = obj.toString();
			Log.i(TAG, "updateWorkScheduleMode: Using data: " + data);
			this.requestUpdateSchedules.addParams("data", obj.toString());
			this.requestUpdateSchedules.execute();
			this.currentStaff = s;
		}
	}

	/*
	 * Prepare the current request to get the staff settings.
	 */
	public void getStaffSettings(Staff s)
	{
		// s is dereferenced without a null check, so callers must pass a staff.
		if (this.requestGetSettings == null)
		{
			this.requestGetSettings = new PHPRequest(appContext, session, this,
					Request.PHP_STAFF_GET_SETTINGS, "getStaff.php");
		}

		this.requestGetSettings.clearParams();

		JSONObject obj = new JSONObject();
		try
		{
			obj.put("staff_id", s.staffId);
		}
		catch (JSONException e)
		{
			Log.e(TAG,
					"getStaffSettings: A problem occured requesting the staff settings.");
			e.printStackTrace();
		}

		String data = obj.toString();
		Log.i(TAG, "getStaffSettings: Using data: " + data);

		this.requestGetSettings.setParams("what", "settings",
				"staff_id", String.valueOf(s.staffId));
		this.requestGetSettings.addParams("data", data);
		this.requestGetSettings.execute();
		this.currentStaff = s;
	}

	/**
	 * Generate the proper JSONData and request to change the staff settings on
	 * the web service
	 * 
	 * @param s
	 *            The Staff profile. The new settings must be in the
	 *            [s.settings] property.
	 * @param reset
	 *            If false, the [s.settings] object will be used as the new
	 *            settings. If true, the settings will be sent empty.
	 */
	public void updateStaffSettings(Staff s, boolean reset)
	{
		if (this.requestUpdateSettings == null)
		{
			this.requestUpdateSettings = new PHPRequest(appContext, session,
					this, Request.PHP_STAFF_UPDATED_SETTINGS, "putStaff.php");
		}

		this.requestUpdateSettings.clearParams();

		JSONObjectEx obj = new JSONObjectEx();

		try
		{
			obj.put("staff_id", s.staffId);
			// With reset, settings_json is an empty string instead of the serialized settings.
			if (reset == true)
				obj.put("settings_json", "");
			else
				obj.put("settings_json", s.settings.toJSON().toString());
		}
		catch (JSONException e)
		{
			Log.e(TAG,
					"requestUpdateSettings: A problem occured updating the staff settings.");
			e.printStackTrace();
		}

		String data = obj.toString();
		Log.i(TAG, "requestUpdateSettings: Using data: " + data);

		this.requestUpdateSettings.setParams("op", "update", "what",
				"staff", "staff_id", String.valueOf(s.staffId));
		this.requestUpdateSettings.addParams("data", data);
		// Case 942 reads this clone, so the settings applied locally are those captured at send
		// time and do not depend on currentStaff.
		this.requestUpdateSettings.setTag(s.clone());
		this.requestUpdateSettings.execute();
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void deleteStaff(Staff s)
	{
		if (s == null)
			Log.e(TAG,
					"deleteStaff: The staff is null; impossible to delete the given staff.");
		else
		{
			if (this.requestDeleteStaff == null)
			{
				// Created with KeepAllRequests, while the schedule and calendar fetches use
				// KeepLatestRequest.
				this.requestDeleteStaff = new PHPRequest(appContext, session,
						this, Request.PHP_STAFF_DELETED, "putStaff.php",
						PHPRequest.QueueMode.KeepAllRequests);
			}

			this.requestDeleteStaff.clearParams();

			// Creation of the JSON data.
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("staff_id", s.staffId);
				obj.put("merch_id", this.session.getProfile().merchId);
			}
			catch (JSONException e)
			{
				Log.e(TAG,
						"deleteStaff: A problem occured deleting the staff.");
				e.printStackTrace();
			}

			String data = obj.toString();
			Log.i(TAG, "deleteStaff: Deleting data: " + data);

			this.requestDeleteStaff.setParams("op", "delete", "what",
					"staff", "data", data);
			// Tagged with a copy because case 947 removes the staff by the snapshot's id and uses
			// its first name in the toast.
			this.requestDeleteStaff.setTag(s.clone());
			this.requestDeleteStaff.execute();
		}
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void inviteStaff(Staff s)
	{
		if (s == null)
			Log.e(TAG,
					"inviteStaff: The staff is null; impossible to invite the given staff.");
		else
		{
			if (this.requestInviteStaff == null)
			{
				this.requestInviteStaff = new PHPRequest(appContext, session,
						this, Request.PHP_STAFF_INVITE, "putStaff.php");
			}

			this.requestInviteStaff.clearParams();

			// Creation of the JSON data.
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("staff_id", s.staffId);
				obj.put("merch_id", this.session.getProfile().merchId);
			}
			catch (JSONException e)
			{
				Log.e(TAG,
						"inviteStaff: A problem occured inviting the staff.");
				e.printStackTrace();
			}

			String data = obj.toString();
			Log.i(TAG, "inviteStaff: Inviting with data: " + data);

			this.requestInviteStaff.setParams("op", "update", "what",
					"invite", "data", data);
			this.requestInviteStaff.execute();
			this.currentStaff = s;
		}
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void blockStaff(Staff s)
	{
		if (s == null)
			Log.e(TAG,
					"blockStaff: The staff is null; impossible to block the given staff.");
		else
		{
			if (this.requestBlockStaff == null)
			{
				this.requestBlockStaff = new PHPRequest(appContext, session,
						this, Request.PHP_STAFF_BLOCK, "putStaff.php");
			}

			this.requestBlockStaff.clearParams();

			// Creation of the JSON data.
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("staff_id", s.staffId);
				obj.put("merch_id", this.session.getProfile().merchId);
			}
			catch (JSONException e)
			{
				Log.e(TAG,
						"blockStaff: A problem occured blocking the staff.");
				e.printStackTrace();
			}

			String data = obj.toString();
			Log.i(TAG, "blockStaff: Blocking with data: " + data);

			this.requestBlockStaff.setParams("op", "update", "what",
					"block", "data", data);
			this.requestBlockStaff.execute();
			this.currentStaff = s;
		}
	}

	/*
	 * Prepare the PHP request to pass the packet to the backend.
	 */
	public void unblockStaff(Staff s)
	{
		if (s == null)
			Log.e(TAG,
					"unblockStaff: The staff is null; impossible to unblock the given staff.");
		else
		{
			if (this.requestUnblockStaff == null)
			{
				this.requestUnblockStaff = new PHPRequest(appContext, session,
						this, Request.PHP_STAFF_UNBLOCK, "putStaff.php");
			}

			this.requestUnblockStaff.clearParams();

			// Creation of the JSON data.
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("staff_id", s.staffId);
				obj.put("merch_id", this.session.getProfile().merchId);
			}
			catch (JSONException e)
			{
				Log.e(TAG,
						"unblockStaff: A problem occured unblocking the staff.");
				e.printStackTrace();
			}

			String data = obj.toString();
			Log.i(TAG, "unblockStaff: Unblocking with data: " + data);

			this.requestUnblockStaff.setParams("op", "update", "what",
					"unblock", "data", data);
			this.requestUnblockStaff.execute();
			this.currentStaff = s;
		}
	}

	/*
	 * Prepare the request to set the given staff as admin. The request is not
	 * sent.
	 */
	public void setStaffAsAdmin(Staff s)
	{
		if (s == null)
			Log.e(TAG,
					"setStaffAsAdmin: The staff is null; impossible to set the given staff as admin.");
		else
		{
			if (this.requestSetAdmin == null)
			{
				this.requestSetAdmin = new PHPRequest(appContext, session, this,
						Request.PHP_STAFF_UPDATED_ADMIN, "putStaff.php");
			}

			// No execute follows and handleMessage has no case for 943, so this only clears the
			// parameters and sets currentStaff.
			this.requestSetAdmin.clearParams();
			this.currentStaff = s;
		}
	}

	/*
	 * Update the status of the staff.
	 */
	public void updateStatus(Staff s, AccountStatus newStatus)
	{
		if (s == null)
			Log.e(TAG,
					"updateStatus: The staff is null; impossible to update the status.");
		else
		{
			JSONObjectEx json = new JSONObjectEx();

			try
			{
				json.put("staff_id", s.staffId);
				// A null newStatus throws here. The catch logs it and the call below still sends
				// the partial JSON.
				json.put("status", newStatus.getValue());
			}
			catch (Exception e)
			{
				Log.e(TAG,
						"updateStatus: An error occured while creating the JSON data.");
			}

			// The result comes back through onAPIMethodCompleted or onAPIMethodFailed with
			// REQUEST_UPDATE_STATUS, not through handleMessage.
			this.eldanoApp.getApi().setDefaultCallWeakRefListener(this);
			this.staffApi.updateStatus(REQUEST_UPDATE_STATUS, json);
			this.currentStaff = s;
		}
	}

	/**
	 * Linear scan. Returns null for an empty list or an unknown id, and the first match when ids
	 * repeat.
	 */
	public Staff getStaffById(int staffId)
	{
		if (listStaff.size() == 0)
		{
			Log.w(TAG,
					"getStaffById: The staff list is empty; that's weird.");
			return null;
		}
		else
		{
			for (Staff s : listStaff)
			{
				if (s.staffId == staffId)
					return s;
			}
		}

		return null;
	}

	/*
	 * Get the current working schedule of the staff.
	 */
	public void getWorkSchedule(Staff s, boolean forceDownload)
	{
		if (s == null)
			Log.e(TAG,
					"getWorkSchedule: The staff is null; impossible to get the work schedule.");
		else
		{
			Context appContext = this.eldanoApp.getApplicationContext();

			// Check if we have the needed data
			if (!isWorkScheduleExpired(s.staffId) && !forceDownload)
			{
				invokeWorkSchedulesListeners();
			}
			else
			{
				if (this.requestGetWorkSchedules == null)
				{
					this.requestGetWorkSchedules = new PHPRequest(appContext,
							session, this, Request.PHP_WORK_SCHEDULE_RECEIVED,
							"getStaff.php", PHPRequest.QueueMode.KeepLatestRequest);
				}

				this.requestGetWorkSchedules.clearParams();

				this.requestGetWorkSchedules.addParams("what", "schedules");
				this.requestGetWorkSchedules.addParams("level", "long");
				this.requestGetWorkSchedules.addParams("staff_id",
						String.valueOf(s.staffId));
				this.requestGetWorkSchedules.addParams("merch_id",
						String.valueOf(this.session.getProfile().merchId));
				// The staff id is stored as a boxed Integer. Case 940 records it as
				// lastWorkScheduleStaffId, so the cache key is the staff that was requested even
				// if currentStaff has changed since.
				this.requestGetWorkSchedules.setTag(s.staffId);

				this.requestGetWorkSchedules.execute();
				this.currentStaff = s;
			}
		}
	}

	// Private API

	/*
	 * Parse the latest work schedules information from the HTTP response
	 */
	private boolean loadWorkSchedules()
	{
		boolean loaded = false;
		String response = this.requestGetWorkSchedules.getResponse();

		try
		{
			JSONObjectEx jResponse = new JSONObjectEx(response);
			JSONArrayEx jSchedules = jResponse.getJSONArray("schedules");

			// Exactly three schedules are expected. Index 0 becomes the business hours and index 1
			// the staff hours; the third is not read. On any other count, or on a JSON error, the
			// previous groups stay and false is returned.
			if (jSchedules.length() != 3)
			{
				Log.e(TAG,
						"loadWorkSchedules: Did not receive the proper schedules. "
								+ "The schedules might not be properly displayed.");
			}
			else
			{
				JSONObjectEx jbWorkSchedule = (JSONObjectEx) jSchedules
						.get(0);
				this.currentBusinessHours = new WorkHourGroup(
						jbWorkSchedule);

				JSONObjectEx jMyWorkSchedule = (JSONObjectEx) jSchedules
						.get(1);
				this.currentWorkHours = new WorkHourGroup(jMyWorkSchedule);

				loaded = true;
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG,
					"An error occured while loading the work list.");
			// Unable to parse the json file.
		}

		return loaded;
	}

	/*
	 * Check the cache for the given staff to know if the staff has changed or
	 * if the data is expired.
	 */
	public boolean isWorkScheduleExpired(int staffId)
	{
		Date now = new Date();

		// -1 is the no-data marker, so it never equals a real staff id. Times are in milliseconds:
		// with tsWorkSchedule 5000 and now 5002, 5001 < 5002, so the data counts as expired.
		return staffId != lastWorkScheduleStaffId
				|| tsWorkSchedule + DATA_EXPIRED_TIMEOUT < now.getTime();
	}

	/*
	 * Invalidate the current data stored in this staff list.
	 */
	public void invalidateWorkSchedule()
	{
		lastWorkScheduleStaffId = -1;
		tsWorkSchedule = 0;
	}

	/*
	 * Get the list of calendar schedules for the given staff.
	 */
	public void getCalendarSchedule(Staff s, DateUtils.DateRange r, boolean forceDownload)
	{
		if (s == null)
			Log.e(TAG,
					"getCalendarSchedule: The staff is null; impossible to get the calendar schedule.");
		else if (r == null)
			Log.e(TAG,
					"getCalendarSchedule: The date range is null; impossible to get the calendar schedule.");
		else
		{
			Context appContext = this.eldanoApp.getApplicationContext();
			// The key is staff id plus the exact range. Any other range for the same staff forces
			// a download.
			Params newParams = new Params(s.staffId, r.start, r.end);

			// Check if we have the needed data
			if (isCalendarScheduleExpired(s.staffId) || forceDownload
					|| !this.scheduleParams.equals(newParams))
			{
				if (this.requestGetCalendarSchedule == null)
				{
					this.requestGetCalendarSchedule = new PHPRequest(appContext,
							session, this,
							Request.PHP_SCHEDULE_CALENDAR_RECEIVED,
							"getCalendar.php", PHPRequest.QueueMode.KeepLatestRequest);
				}

				String startDate = FormatUtils.getDateFormatSQL().format(
						r.start);
				String endDate = FormatUtils.getDateFormatSQL().format(r.end);

				this.requestGetCalendarSchedule.setParams("staff_id",
						String.valueOf(s.staffId), "what", "schedule_inv",
						"dstart", startDate, "dend", endDate);
				this.requestGetCalendarSchedule.setTag(s.staffId);

				this.requestGetCalendarSchedule.execute();
				// scheduleParams is updated when the request is sent, not when it succeeds.
				this.scheduleParams = newParams;
			}
			else
			{
				invokeCalendarSchedulesListeners();
			}
		}
	}

	/*
	 * Parse the latest calendar schedule information from the HTTP response
	 */
	private boolean loadCalendarSchedules()
	{
		String response = this.requestGetCalendarSchedule.getResponse();

		try
		{
			// The list is cleared before parsing. A JSON error leaves it empty or holding only the
			// entries parsed before the error.
			this.listCalendarSchedules.clear();
			JSONObject JData = new JSONObject(response);
			JSONArray schedules = JData.getJSONArray("data");

			for (int i = 0; i < schedules.length(); i++)
			{
				Schedule schedule = new Schedule(schedules.getJSONObject(i));

				// Skip illogical data received from the web service (like an
				// appointment that ends before it starts).
				if (schedule.end.before(schedule.start))
				{
					Log.e(TAG,
							"Corrupted data on the backend.");
					Log.e(TAG,
							"The loaded schedule (idx:" + i
									+ ") appointment can't end before it starts. ");
				}
				else
					this.listCalendarSchedules.add(schedule);
			}

			return true;
		}
		catch (JSONException e)
		{
			Log.e(TAG,
					"An error occured while loading the schedule list.");
			// Unable to parse the json file.
		}

		return false;
	}

	/*
	 * Parse the latest staff service list information from the HTTP response
	 */
	private boolean loadStaffServiceList()
	{
		String response = this.requestGetServices.getResponse();
		ArrayList<Service> list = this.currentStaff.getServices();

		// Cleared before parsing, so a parse error leaves currentStaff's service list empty and
		// listStaff untouched.
		list.clear();

		try
		{
			JSONObjectEx jResponse = new JSONObjectEx(response);
			JSONArrayEx jServices = jResponse.getJSONArray("services");

			for (int i = 0; i < jServices.length(); i++)
			{
				Service service = new Service(jServices.getJSONObject(i));
				list.add(service);
			}
		}
		catch (JSONException e)
		{
			Log.e(
					TAG,
					"An error occured while loading the schedule list. (" + e.toString() + ")");
			// Unable to parse the json file.
			return false;
		}

		// Update the internal staff list.
		for (Staff s : listStaff)
		{
			// Every listStaff entry with the same id receives the loaded list.
			if (s.staffId == this.currentStaff.staffId)
			{
				ArrayList<Service> serviceList = s.getServices();
				serviceList.clear();
				serviceList.addAll(list);
			}
		}

		return true;
	}

	/*
	 * Check the cache for the given staff to know if the calendar schedule
	 * must be downloaded again.
	 */
	public boolean isCalendarScheduleExpired(int staffId)
	{
		Date now = new Date();

		// True when the id equals the last loaded calendar id. Otherwise only the timestamp
		// decides, with the same millisecond arithmetic as the work schedule.
		return staffId == lastCalendarScheduleStaffId
				|| tsCalendarSchedule + DATA_EXPIRED_TIMEOUT < now.getTime();
	}

	/*
	 * Invalidate the current data stored in this staff list.
	 */
	public void invalidateScheduleList()
	{
		lastCalendarScheduleStaffId = -1;
		tsCalendarSchedule = 0;
	}

	// Accessors

	/*
	 * Check if our staff list still canbe considered valid.
	 */
	public boolean isStaffListExpired()
	{
		Date now = new Date();

		// Times are in milliseconds with a timeout of 1. A list loaded at 1000 is expired at 1002,
		// because 1001 < 1002.
		return tsStaffList + DATA_EXPIRED_TIMEOUT < now.getTime();
	}

	/*
	 * Invalidate the staff list data.
	 */
	public void invalidateStaffList()
	{
		this.tsStaffList = 0;
	}

	/*
	 * Register/unregister staff list listeners. The top-most activity should
	 * process the list and update the UI accordingly
	 */
	public void registerStaffOperationListener(
			StaffProviderEvents.OperationListener l)
	{
		if (l == null)
			throw new IllegalArgumentException(
					"Can't provided a null staff list listener.");

		// Duplicate registrations are ignored, using the listener's equals.
		if (!this.listOperationListeners.contains(l))
			this.listOperationListeners.add(l);
	}

	public void unregisterStaffOperationListener(
			StaffProviderEvents.OperationListener l)
	{
		if (l == null)
			throw new IllegalArgumentException(
					"Can't provided a null staff list listener.");

		// Removing a listener that was never registered does nothing.
		this.listOperationListeners.remove(l);
	}

	// Internal events
	private void invokeStaffListeners()
	{
		if (!this.listOperationListeners.isEmpty())
		{
			// Listeners get a copy of the list, but the Staff objects inside are the live entries.
			// Callbacks must not register or unregister listeners, because the loop walks the live
			// listener list and an ArrayList for-each throws ConcurrentModificationException on
			// change.
			ArrayList<Staff> safeList = new ArrayList<Staff>(this.listStaff);

			for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
				l.onStaffListChanged(safeList);
		}
	}

	/*
	 * Register/unregister staff schedule listeners. The top-most activity
	 * should process the list and update the UI accordingly
	 */
	public void registerStaffSchedulesListener(
			StaffProviderEvents.ScheduleListener l)
	{
		if (l == null)
			throw new IllegalArgumentException(
					"Can't provided a null schedule list listener.");

		if (!this.listSchedulesListeners.contains(l))
			this.listSchedulesListeners.add(l);
	}

	public void unregisterStaffSchedulesListener(
			StaffProviderEvents.ScheduleListener l)
	{
		if (l == null)
			throw new IllegalArgumentException(
					"Can't provided a null schedule list listener.");

		this.listSchedulesListeners.remove(l);
	}

	/*
	 * Invoke the calendar schedule listeners
	 */
	private void invokeCalendarSchedulesListeners()
	{
		if (!this.listSchedulesListeners.isEmpty())
		{
			ArrayList<Schedule> safeList = new ArrayList<Schedule>(
					this.listCalendarSchedules);

			for (StaffProviderEvents.ScheduleListener l : this.listSchedulesListeners)
				l.onCalendarSchedulesChanged(safeList);

			// The copy is emptied after all listeners return, so a listener that keeps the list
			// must copy it.
			safeList.clear();
		}
	}

	/*
	 * Invoke the work schedule listeners
	 */
	private void invokeWorkSchedulesListeners()
	{
		if (!this.listSchedulesListeners.isEmpty())
		{
			// Cloned once, so every listener receives the same copies, not the provider's own
			// groups.
			WorkHourGroup safeBusinessHours = this.currentBusinessHours
					.clone();
			WorkHourGroup safeWorkHours = this.currentWorkHours.clone();

			for (StaffProviderEvents.ScheduleListener l : this.listSchedulesListeners)
			{
				l.onBusinessSchedulesChanged(safeBusinessHours);
				l.onWorkSchedulesChanged(safeWorkHours);
			}
		}
	}

	/*
	 * Parse the latest staff list information from the HTTP response
	 * 
	 * @return {@code true} if the request has been handled properly, {@code
	 * false} otherwise
	 */
	private boolean loadStaffList()
	{
		String response = this.requestStaffList.getResponse();
		ArrayList<Staff> newStaffList = new ArrayList<Staff>();

		try
		{
			// Clear the whole list
			newStaffList.clear();

			JSONObjectEx jResponse = new JSONObjectEx(response);
			JSONArrayEx jStaffs = jResponse.getJSONArray("staff");

			for (int i = 0; i < jStaffs.length(); i++)
			{
				Staff staff = new Staff(jStaffs.getJSONObject(i));
				newStaffList.add(staff);
			}

			// The merge runs only after the whole array has parsed, so a parse error leaves
			// listStaff unchanged.
			mergeStaffList(newStaffList);
			return true;
		}
		catch (JSONException e)
		{
			Log.e(TAG, "An error occured while loading the staff list.");
			// Unable to parse the json file.
		}

		return false;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// Taken once before any parsing. The cache timestamps record when the response was
		// handled.
		Date dNow = new Date();

		// Handler runs this on its Looper thread, so every listener callback below happens on that
		// thread.
		Log.d(TAG, String.format("handleMessage(): msg = %s", msg));

		switch (msg.what)
		{
			case Request.PHP_STAFFLIST_RECEIVED: // staff list
			{
				// A list operation concerns no single staff, so staff stays null.
				StaffResult result = new StaffResult();
				result.staff = null;
				result.operationType = OperationType.GetList;

				if (!this.requestStaffList.hasSucceeded())
				{
					result.resultType = ResultType.Failure;
					Log.e(TAG,
							"The staff list couldn't be retrieved. "
									+ "Error code = "
									+ this.requestStaffList.getJSONResult());
				}
				else
				{
					// Success is reported and the timestamp is set only when parsing succeeded.
					if (loadStaffList())
					{
						invokeStaffListeners();
						result.resultType = ResultType.Success;
						this.tsStaffList = dNow.getTime();
					}
					else
						result.resultType = ResultType.Failure;
				}

				for (StaffProviderEvents.OperationListener l : new ArrayList<StaffProviderEvents.OperationListener>(this.listOperationListeners))
					l.onStaffOperationComplete(result);

				break;
			}
			case Request.PHP_STAFF_INSERTED: // staff insert
			{
				StaffResult result = new StaffResult();
				result.staff = this.currentStaff;
				result.operationType = OperationType.Insert;

				if (!this.requestInsertStaff.hasSucceeded())
				{
					Log.e(TAG,
							"The staff couldn't be inserted. "
									+ "Error code = "
									+ this.requestInsertStaff.getJSONResult());
					result.resultType = ResultType.Failure;
				}
				else
				{
					result.resultType = ResultType.Success;
					String response = this.requestInsertStaff.getResponse();

					try
					{
						JSONObjectEx jResponse = new JSONObjectEx(response);
						JSONObjectEx jData = jResponse
								.getJSONObject("data");

						// Writes the new id into the object passed to insertStaff. That object is
						// also the one added to listStaff.
						int newStaffId = jData.getInt("staff_id");
						this.currentStaff.staffId = newStaffId;
						this.listStaff.add(this.currentStaff);
					}
					catch (Exception e)
					{
						// A response without data.staff_id leaves the staff out of listStaff and
						// turns the result into Failure.
						Log.e(TAG,
								"handleMessage: An error occured retrieving the new staff id.");
						result.resultType = ResultType.Failure;
					}
				}

				// The copy is taken after the add, so listeners see the inserted staff.
				ArrayList<Staff> safeList = new ArrayList<Staff>(this.listStaff);
				for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
				{
					l.onStaffOperationComplete(result);

					if (result.resultType == ResultType.Success)
						l.onStaffListChanged(safeList);
				}

				break;
			}
			case Request.PHP_STAFF_UPDATED: // staff update
			{
				StaffResult result = new StaffResult();
				result.staff = this.currentStaff;
				result.operationType = OperationType.Update;

				if (!this.requestUpdateStaff.hasSucceeded())
				{
					Log.e(TAG,
							"The staff couldn't be updated. "
									+ "Error code = "
									+ this.requestUpdateStaff.getJSONResult());
					result.resultType = ResultType.Failure;
				}
				else
				{
					result.resultType = ResultType.Success;
					Staff s = getStaffById(this.currentStaff.staffId);
					s.merge(this.currentStaff);
				}

				for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
					l.onStaffOperationComplete(result);

				break;
			}
			case Request.PHP_IMAGE_SENT: // image upload
			{
				ImageUploadData uploadData = (ImageUploadData) this.requestImageUpload
						.getTag();

				if (this.requestImageUpload.hasSucceeded())
				{
					Staff initalStaff = uploadData.staff;
					Staff s = getStaffById(initalStaff.staffId);

					if (s == null)
					{
						Log.e(TAG,
								"Request.PHP_IMAGE_SENT: Can't seem to find the staff ("
										+ this.currentStaff.staffId
										+ "); which is weird at this stage.");
					}
					else
					{
						// Start from the snapshot's values. If the response does not yield link
						// and picture_id, these are kept.
						String newRemoteUrl = initalStaff.imageRemoteUrl;
						int newPictureId = initalStaff.pictureId;

						try
						{
							// We are creating a new image.
							JSONObjectEx jResponse = new JSONObjectEx(
									this.requestImageUpload.getResponse());
							// The data field holds JSON as a string, so it is parsed a second
							// time.
							JSONObjectEx jData = new JSONObjectEx(
									jResponse.getString("data"));

							newRemoteUrl = jData.getString("link");
							newPictureId = jData.getInt("picture_id");
						}
						catch (JSONException e)
						{
							// The user has updated an existing image.
							Log.e(TAG,
									"The user has updated an existing image. Let's move on..");
						}

						// Updates the live list entry; the listener receives a clone.
						s.pictureId = newPictureId;
						s.imageRemoteUrl = newRemoteUrl;
						Staff safeStaff = s.clone();

						uploadData.listener.onStaffImageUploaded(true,
								safeStaff);
					}
				}
				else
				{
					Log.e(TAG,
							"The staff image couldn't be uploaded to the eldano cloud. Error code = "
									+ this.requestImageUpload.getJSONResult());
					uploadData.listener.onStaffImageUploaded(false, null);
				}
				break;
			}
			case Request.PHP_IMAGE_EMPTY: // image empty
			{
				ImageUploadData uploadData = (ImageUploadData) this.requestImageEmpty
						.getTag();

				if (this.requestImageEmpty.hasSucceeded())
				{
					Staff s = uploadData.staff;

					if (s == null)
					{
						Log.e(TAG,
								"Request.PHP_IMAGE_EMPTY: Can't seem to find the client ("
										+ this.currentStaff.staffId
										+ "); which is weird at this stage.");
					}
					else
					{
						Staff safeStaff = s.clone();
						uploadData.listener.onStaffImageUploaded(true,
								safeStaff);
					}
				}
				else
				{
					Log.e(TAG,
							"The staff image couldn't be set empty. Error code = "
									+ this.requestImageEmpty.getJSONResult());
					uploadData.listener.onStaffImageUploaded(false, null);
				}
				break;
			}
			case Request.PHP_STAFF_UPDATED_SCHEDULES: // schedule update
			{
				StaffResult result = new StaffResult();
				result.staff = this.currentStaff;
				result.operationType = OperationType.UpdateSchedule;

				if (!this.requestUpdateSchedules.hasSucceeded())
				{
					Log.e(TAG,
							"The schedule list couldn't be updated. Error code = "
									+ this.requestUpdateSchedules.getJSONResult());
					result.resultType = ResultType.Failure;
				}
				else
				{
					result.resultType = ResultType.Success;
					String response = this.requestUpdateSchedules.getResponse();
					// Defaults to the id that was sent. It is replaced only when the response's
					// data array is non-empty.
					int groupId = this.currentWorkHours.groupId;

					try
					{
						JSONObjectEx jResponse = new JSONObjectEx(response);
						JSONArrayEx jData = jResponse.getJSONArray("data");

						if (jData.length() > 0)
						{
							groupId = jData.getJSONObject(0).getInt(
									"wh_group_id");
						}
					}
					catch (JSONException e)
					{
						Log.e(TAG,
								"Unexpected parsing update staff schedule", e);
					}

					this.currentWorkHours.groupId = groupId;

					if (this.currentStaff != null)
					{
						Staff s = getStaffById(this.currentStaff.staffId);
						s.merge(this.currentStaff);
					}
				}

				{
					// Operation and schedule listeners are notified on failure too. Schedule
					// listeners always receive a clone of currentWorkHours.
					ArrayList<Staff> safeList = new ArrayList<Staff>(this.listStaff);
					for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
					{
						l.onStaffOperationComplete(result);

						if (result.resultType == ResultType.Success)
							l.onStaffListChanged(safeList);
					}

					WorkHourGroup safeHours = this.currentWorkHours
							.clone();

					for (StaffProviderEvents.ScheduleListener l : this.listSchedulesListeners)
					{
						l.onWorkSchedulesChanged(safeHours);
					}
				}

				break;
			}
			case Request.PHP_STAFF_UPDATED_SERVICES: // services update
			{
				if (!this.requestUpdateServices.hasSucceeded())
				{
					Log.e(TAG,
							"The service list couldn't be updated. Error code = "
									+ this.requestUpdateServices
											.getJSONResult());
				}
				else
				{
					Staff s = getStaffById(this.currentStaff.staffId);
					s.merge(this.currentStaff);

					for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
					{
						l.onStaffServiceListChanged(s.clone(),
								s.getServices());
					}
				}
				break;
			}
			case Request.PHP_STAFF_INVITE: // invite
			{
				StaffResult result = new StaffResult();
				result.staff = this.currentStaff;
				result.operationType = OperationType.Invite;

				if (!this.requestInviteStaff.hasSucceeded())
				{
					Log.e(TAG,
							"The staff couldn't be invited. Error code = "
									+ this.requestInviteStaff.getJSONResult());
					result.resultType = ResultType.Failure;
				}
				else
				{
					result.resultType = ResultType.Success;
					Staff s = getStaffById(this.currentStaff.staffId);
					s.merge(this.currentStaff);
				}

				for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
					l.onStaffOperationComplete(result);

				break;
			}
			case Request.PHP_STAFF_DELETED: // delete
			{
				StaffResult result = new StaffResult();
				// Reads the snapshot tagged in deleteStaff rather than currentStaff.
				result.staff = (Staff) this.requestDeleteStaff.getTag();
				result.operationType = OperationType.Delete;

				if (!this.requestDeleteStaff.hasSucceeded())
				{
					Log.e(TAG,
							"The staff couldn't be deleted. Error code = "
									+ this.requestDeleteStaff.getJSONResult());
					result.resultType = ResultType.Failure;
				}
				else
				{
					result.resultType = ResultType.Success;
					// Removes by the snapshot's id and drops the cached image for that id.
					removeStaffById(result.staff.staffId);
					this.listImages.remove(result.staff.staffId);
					String message = String.format(this.eldanoApp
							.getString(R.string.staff_toast_delete_done_one),
							result.staff.firstName);
					this.eldanoApp.toastSuccess(message, Toast.LENGTH_LONG);
				}
				{
					ArrayList<Staff> safeList = new ArrayList<Staff>(this.listStaff);
					for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
					{
						l.onStaffOperationComplete(result);

						if (result.resultType == ResultType.Success)
							l.onStaffListChanged(safeList);
					}
				}

				break;
			}
			case Request.PHP_SERVICELIST_RECEIVED: // staff services
			{
				if (!this.requestGetServices.hasSucceeded())
				{
					Log.e(TAG,
							"The service list couldn't be retrieved. Error code = "
									+ this.requestGetServices.getJSONResult());
				}
				else
				{
					loadStaffServiceList();

					for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
					{
						// Listeners get a clone and a fresh list, so they cannot change the
						// provider's staff.
						l.onStaffServiceListChanged(this.currentStaff.clone(),
								new ArrayList<Service>(this.currentStaff.getServices()));
					}
				}
				break;
			}
			case Request.PHP_WORK_SCHEDULE_RECEIVED: // work schedules
			{
				if (!this.requestGetWorkSchedules.hasSucceeded())
				{
					Log.e(TAG,
							"The work schedule list couldn't be retrieved. "
									+ "Error code = "
									+ this.requestGetWorkSchedules.getJSONResult());
				}
				else
				{
					loadWorkSchedules();
					invokeWorkSchedulesListeners();
					// Unboxes the Integer tagged in getWorkSchedule.
					this.lastWorkScheduleStaffId = (Integer) this.requestGetWorkSchedules
							.getTag();

					this.tsWorkSchedule = dNow.getTime();
				}
				break;
			}
			case Request.PHP_SCHEDULE_CALENDAR_RECEIVED: // calendar schedules
			{
				if (!this.requestGetCalendarSchedule.hasSucceeded())
				{
					Log.e(TAG,
							"The schedule list couldn't be retrieved. "
									+ "Error code = "
									+ this.requestGetCalendarSchedule
											.getJSONResult());
				}
				else
				{
					// The parse result is ignored.
					loadCalendarSchedules();
					invokeCalendarSchedulesListeners();
					this.lastCalendarScheduleStaffId = (Integer) this.requestGetCalendarSchedule
							.getTag();

					this.tsCalendarSchedule = dNow.getTime();
				}
				break;
			}
			case Request.PHP_STAFF_GET_SETTINGS: // get settings
			{
				StaffResult result = new StaffResult();
				result.staff = this.currentStaff;
				result.operationType = OperationType.GetSettings;

				if (!this.requestGetSettings.hasSucceeded())
				{
					Log.e(TAG,
							"The settings couldn't be retrieved. Error code = "
									+ this.requestGetSettings.getJSONResult());
					result.resultType = ResultType.Failure;
					// On failure this breaks before the listener loop, so no
					// onStaffOperationComplete is sent.
					break;
				}
				else
				{
					result.resultType = ResultType.Success;

					Staff s = getStaffById(this.currentStaff.staffId);

					if (s == null)
					{
						Log.e(TAG,
								"Request.PHP_STAFF_GET_SETTINGS: Can't seem to find the staff ("
										+ this.currentStaff.staffId
										+ "); which is weird at this stage.");
						// An unknown staff also breaks before the listener loop, so listeners hear
						// nothing.
						break;
					}
					else
					{
						String response = this.requestGetSettings.getResponse();

						try
						{
							JSONObjectEx jResponse = new JSONObjectEx(response);

							// Stored in staffSettings and copied into both currentStaff and the
							// list entry, which may be different objects.
							this.staffSettings = new StaffSettings(jResponse);
							this.currentStaff.settings.set(this.staffSettings);
							s.settings.set(this.staffSettings);
						}
						catch (JSONException e)
						{
							Log.e(TAG,
									"An error occured while getting the staff settings.");
							// Unable to parse the json file.
						}
					}
				}

				for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
					l.onStaffOperationComplete(result);

				break;
			}
			case Request.PHP_STAFF_UPDATED_SETTINGS: // update settings
			{
				StaffResult result = new StaffResult();
				result.staff = (Staff) this.requestUpdateSettings.getTag();
				result.operationType = OperationType.UpdateSettings;

				if (!this.requestUpdateSettings.hasSucceeded())
				{
					Log.e(TAG,
							"The settings couldn't be saved. Error code = "
									+ this.requestUpdateSettings.getJSONResult());
					result.resultType = ResultType.Failure;
				}
				else
				{
					result.resultType = ResultType.Success;
					Staff s = getStaffById(result.staff.staffId);

					if (s == null)
					{
						Log.e(TAG,
								"Request.PHP_STAFF_UPDATED_SETTINGS: Can't seem to find the staff ("
										+ this.currentStaff.staffId
										+ "); which is weird at this stage.");
						// Breaks before the listener loop, so listeners are not told about the
						// update.
						break;
					}
					else
					{
						// Applies the settings from the snapshot taken at send time.
						s.settings.set(result.staff.settings);
					}
				}

				for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
					l.onStaffOperationComplete(result);

				break;
			}
			case Request.PHP_STAFF_BLOCK: // block
			{
				StaffResult result = new StaffResult();
				result.staff = this.currentStaff;
				result.operationType = OperationType.Block;

				if (!this.requestBlockStaff.hasSucceeded())
				{
					Log.e(TAG,
							"The staff couldn't be blocked. Error code = "
									+ this.requestBlockStaff.getJSONResult());
					result.resultType = ResultType.Failure;
				}
				else
				{
					result.resultType = ResultType.Success;
					this.currentStaff.status = AccountStatus.Blocked;
					Staff s = getStaffById(this.currentStaff.staffId);
					s.merge(this.currentStaff);
				}

				for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
					l.onStaffOperationComplete(result);

				break;
			}
			case Request.PHP_STAFF_UNBLOCK: // unblock
			{
				StaffResult result = new StaffResult();
				result.staff = this.currentStaff;
				result.operationType = OperationType.Unblock;

				if (!this.requestUnblockStaff.hasSucceeded())
				{
					Log.e(TAG,
							"The staff couldn't be unblocked. Error code = "
									+ this.requestUnblockStaff.getJSONResult());
					result.resultType = ResultType.Failure;
				}
				else
				{
					result.resultType = ResultType.Success;
					this.currentStaff.status = AccountStatus.Offline;
					Staff s = getStaffById(this.currentStaff.staffId);
					s.merge(this.currentStaff);
				}

				for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
					l.onStaffOperationComplete(result);

				break;
			}
		}
	}

	/*
	 * Update the internal staff list with the given list. Make sure to keep
	 * current reference for the current list.
	 */
	private void mergeStaffList(ArrayList<Staff> list)
	{
		// Existing entries are merged in place so outside references stay valid. New staff are
		// added as clones. Entries missing from the downloaded list are kept.
		for (Staff newData : list)
		{
			Staff s = getStaffById(newData.staffId);

			if (s == null)
				this.listStaff.add(newData.clone());
			else
				s.merge(newData);
		}
	}

	/*
	 * Remove the staff with the given id from the list.
	 */
	private boolean removeStaffById(int staffId)
	{
		// Removing inside the for-each is allowed only because the method returns at once. Only
		// the first match is removed.
		for (Staff s : this.listStaff)
		{

			if (s.staffId == staffId)
			{
				this.listStaff.remove(s);
				return true;
			}
		}

		return false;
	}

	/*
	 * Process the result of a status update on the current staff. The status
	 * is set by hand from the "online" flag of the response.
	 */
	private void processUpdateStatus(JSONObjectEx jsonData)
	{
		StaffResult staffResult = new StaffResult();
		staffResult.operationType = OperationType.StatusChanged;
		staffResult.staff = this.currentStaff;
		staffResult.resultType = ResultType.Failure;

		try
		{
			boolean operationAccepted = jsonData.getBoolean("accepted");
			boolean isOnline = jsonData.getBoolean("online");
			final int statusResult = jsonData.getInt("status_result");
			String message;

			// The status is set from "online" before accepted or status_result are checked, so it
			// changes even when the operation fails.
			this.currentStaff.status = isOnline ? AccountStatus.Online
					: AccountStatus.Offline;

			// The analytics event is labelled "ok" only for 0 and carries the raw status_result as
			// its value.
			String resultReadable = (statusResult == 0 ? "ok" : "failed");

			// Google Analytics
			Tracker easyTracker = EasyTracker.getInstance(eldanoApp);

			// set the custom dimension for the staff summary
			easyTracker.set("&cd", "Personnel - Summary");

			// Send the status toggle event.
			easyTracker.send(MapBuilder
					.createEvent(
							"personnel",
							"toggle_online_status",
							resultReadable, (long) statusResult).build());

			// Toasts are shown only for accepted operations. Listeners are notified either way.
			if (operationAccepted)
			{
				// 0 is success; -2 to -5 select specific failure messages; any other code shows
				// the generic failure message.
				switch (statusResult)
				{
					case 0:
						if (isOnline)
							message = this.eldanoApp
									.getString(R.string.staff_status_online_success);
						else
							message = this.eldanoApp
									.getString(R.string.staff_status_offline_success);

						staffResult.resultType = ResultType.Success;
						Staff s = getStaffById(this.currentStaff.staffId);
						s.merge(this.currentStaff);
						break;
					case -2:
						message = this.eldanoApp
								.getString(R.string.staff_status_online_fail_incomplete_perso);
						staffResult.resultType = ResultType.Failure;
						break;
					case -3:
						message = this.eldanoApp
								.getString(R.string.staff_status_online_fail_incomplete_services);
						staffResult.resultType = ResultType.Failure;
						break;
					case -4:
						message = this.eldanoApp
								.getString(R.string.staff_status_online_fail_incomplete_hours);
						staffResult.resultType = ResultType.Failure;
						break;
					case -5:
						message = this.eldanoApp
								.getString(R.string.staff_status_online_fail_incomplete_picture);
						staffResult.resultType = ResultType.Failure;
						break;
					default:
						message = this.eldanoApp
								.getString(R.string.staff_status_online_fail_unknown);
						staffResult.resultType = ResultType.Failure;
						break;
				}

				if (staffResult.resultType == ResultType.Failure)
					this.eldanoApp.toastFailure(message, Toast.LENGTH_LONG);
				else
					this.eldanoApp.toastSuccess(message, Toast.LENGTH_LONG);
			}

			// The copy is taken after the merge, so listeners see the new status.
			ArrayList<Staff> safeList = new ArrayList<Staff>(this.listStaff);
			for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
			{
				l.onStaffOperationComplete(staffResult);

				if (staffResult.resultType == ResultType.Success)
					l.onStaffListChanged(safeList);
			}

		}
		catch (JSONException e)
		{
			// A missing field reports Failure to the listeners before the error is logged.
			staffResult.resultType = ResultType.Failure;
			for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
				l.onStaffOperationComplete(staffResult);

			onActivityUnexpectedError(e);
		}
	}

	@Override
	public void onAPIMethodCompleted(int requestId, EldanoAPIMethodResult response)
	{
		switch (requestId)
		{
			// The value is 10, kept apart from the PHPRequest ids handled in handleMessage.
			case REQUEST_UPDATE_STATUS:
				processUpdateStatus(response.jsonData);
				break;
			default:
				Log.d(TAG,
						String.format(
								"Unexpected request (%d) response : %s ",
								requestId, response.jsonData));
				onActivityUnexpectedError(null);
				break;
		}
	}

	// API errors
	protected void onSessionExpiredError()
	{
		eldanoApp.handleSessionError();
	}

	protected void onServiceUnavailable()
	{
		eldanoApp.handleServiceUnavailable();
	}

	protected void handlePendingAPIErrors()
	{
		// Both checks run, so both handlers fire when both flags are set.
		if (eldanoApp.getApi().hasErrorFlag(EldanoAPIError.SessionExpired))
			onSessionExpiredError();

		if (eldanoApp.getApi().hasErrorFlag(EldanoAPIError.ServiceUnavailable))
			onServiceUnavailable();
	}

	// generic errors
	protected void onActivityUnexpectedError(Exception e)
	{
		Log.w(TAG, "Unexpected error in the activity", e);
	}

	@Override
	public void onAPIMethodFailed(int requestId, EldanoAPIError code)
	{
		Log.d("TEST CALL", String.format("Error for %d code %s", requestId, code.toString()));
		// Add any special case if required
		if (requestId == REQUEST_UPDATE_STATUS)
		{
			// Status failures reach the operation listeners before the generic handling below.
			StaffResult result = new StaffResult();
			result.operationType = OperationType.StatusChanged;
			result.staff = this.currentStaff;
			result.resultType = ResultType.Failure;

			for (StaffProviderEvents.OperationListener l : this.listOperationListeners)
				l.onStaffOperationComplete(result);
		}

		// handling of common errors
		switch (code)
		{
			case SessionExpired:
				onSessionExpiredError();
				break;
			case ServiceUnavailable:
				onServiceUnavailable();
				break;
			default:
				eldanoApp.toastFailure(
						eldanoApp.getString(R.string.communication_error),
						1);
				Log.w(TAG, String.format(
						"Request (%d) appears invalid. See previous logs for details",
						requestId));
		}

		// Cleared after handling, so handlePendingAPIErrors does not report the same error again.
		eldanoApp.getApi().clearErrorFlag(code);
	}
}
