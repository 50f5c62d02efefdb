package com.eldano.dal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.eldano.backend.Request;
import com.eldano.backend.EldanoAPIError;
import com.eldano.backend.EldanoAPIMethodCallback;
import com.eldano.backend.EldanoAPIMethodResult;
import com.eldano.backend.PHPRequest;
import com.eldano.dal.MerchantProviderEvents.OperationListener;
import com.eldano.dal.MerchantProviderEvents.ScheduleListener;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.Session;
import com.eldano.merchant.business.BusinessModel.DataWhat;
import com.eldano.model.AccountStatus;
import com.eldano.model.Business;
import com.eldano.model.BusinessResult;
import com.eldano.model.BusinessResult.OperationType;
import com.eldano.model.BusinessResult.ResultType;
import com.eldano.model.BusinessSettings;
import com.eldano.model.WorkHour;
import com.eldano.model.WorkHourGroup;
import com.eldano.utils.FormatUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

/**
 * Provides a mean for the application to request merchant information 
 * (details, status), update merchant (details, status, pictures, schedules) and register
 * many listeners.
 */
public class MerchantProvider extends Handler implements EldanoAPIMethodCallback
{
    /** Log tag for this class. */
    private static final String TAG = "MerchantProvider";
    
    /**
     * Carried as the tag of a picture request so that handleMessage can find, on reply, the
     * business copy and the listener that belong to that request.
     */
    static class ImageUploadData {
        public Business business;
    	public MerchantProviderEvents.CameraListener listener;
    }

    /**
     * Request ids for the API wrapper, answered through onAPIMethodCompleted or onAPIMethodFailed.
     * The PHPRequest calls use a separate set of codes (900, 901, 953, 970, 971, 990, 991), which
     * come back through handleMessage as msg.what.
     */
    final int GET_MERCHANT_DATA = 0;
    final int GET_MERCHANT_SCHEDULES = 1;
    final int UPDATE_MERCHANT_STATUS = 10;
    final int SAVE_MERCHANT_DETAILS = 20;
    final int SAVE_SCHEDULE = 22;
    
    private EldanoApp eldanoApp;
    private Context appContext;
    private Session session;
    
    // Application Cache Members
    private Business currentBusiness;
    private ArrayList<WorkHourGroup> listWorkHourGroup;
    private ArrayList<MerchantProviderEvents.ScheduleListener> listSchedulesListeners;
    private ArrayList<MerchantProviderEvents.OperationListener> listOperationListeners;
    
    /* Temporary members */
    private Business updatedBusiness;
    
    /**
     * Each request is created on first use and then reused. A new call clears its params and
     * replaces its tag, so only the latest request of each kind is tracked when its reply is
     * handled.
     */
    private PHPRequest requestGetSettings = null;
    private PHPRequest requestUpdateSettings = null;
    private PHPRequest requestCoverUpload = null;
    private PHPRequest requestCoverEmpty = null;
    private PHPRequest requestImageUpload = null;
    private PHPRequest requestImageEmpty = null;
    private PHPRequest requestChangeAdmin = null;
    
    /**
     * Settings last sent by updateBusinessSettings. They are copied into businessSettings only
     * when the 901 reply succeeds.
     */
    private BusinessSettings currentSettings;
    
    /**
     * Indicates the latest business settings received from the eldano cloud.
     */
    public BusinessSettings businessSettings;
    
    /**
     * The listener lists are created here and are never set to null afterwards.
     */
    public MerchantProvider(EldanoApp app) {
        eldanoApp = app;
        appContext = app.getApplicationContext();
        session = app.getSession();
        currentBusiness = null;
        
        // Members
        listWorkHourGroup = new ArrayList<WorkHourGroup>();
        listSchedulesListeners = new ArrayList<MerchantProviderEvents.ScheduleListener>();
        listOperationListeners = new ArrayList<MerchantProviderEvents.OperationListener>();
    }
    
    /**
     * Clears all the merchants data.
     */
    public void clearCache() {
        if(listWorkHourGroup != null) {
            listWorkHourGroup.clear();
        }
        
        if(listSchedulesListeners != null) {
            listSchedulesListeners.clear();
        }
        
        if(listOperationListeners != null) {
            listOperationListeners.clear();
        }
    }
    
    /**
     * Retrieves the merchant data.
     */
    public void getMerchant() {
        // Set before every call so the reply is routed to onAPIMethodCompleted on this provider.
        eldanoApp.getApi().setDefaultCallWeakRefListener(this);

        // Schedules are fetched separately by getMerchantSchedule, under their own request id.
        EnumSet<DataWhat> whatData = EnumSet.of(DataWhat.Details, DataWhat.AdminUser);
        eldanoApp.getApi().merchant.getMerchantData(GET_MERCHANT_DATA, whatData);
    }
    
    /**
     * Retrieves the merchant schedule.
     */
    public void getMerchantSchedule() {
        eldanoApp.getApi().setDefaultCallWeakRefListener(this);

        eldanoApp.getApi().merchant.getMerchantData(GET_MERCHANT_SCHEDULES, EnumSet.of(DataWhat.Schedule));
    }
    
    /**
     * Updates the specified business in the eldano cloud. 
     * 
     * <p>The fields to send are all in the business details.</p> 
     * <p>Logo is not sent.</p> 
     * <p>Calendar is called in another function (see <i>updateBusinessSchedule</i>).</p>
     * 
     * @param b
     *            The business to save remotely.
     * 
     */
    public void updateBusiness(Business b) {
        // If a put fails, the error is only logged and the request is still sent with the fields
        // added so far.
        JSONObjectEx jsonData = new JSONObjectEx();
        
        try {
            jsonData.putString("biz_name", b.name);
            jsonData.put("seg_id", b.segmentId);
            jsonData.putString("segment", b.segmentName);
            jsonData.putString("contact_firstname", b.contactFirstName);
            jsonData.putString("contact_lastname", b.contactLastName);
            // The phone is converted to the internal format before sending.
            jsonData.putString("phone", FormatUtils.phoneNumberToInternalFormat(b.phone));
            jsonData.putString("short_desc", b.shortDescription);
            jsonData.putString("web_link", b.linkWeb);
            jsonData.putString("address", b.address);
            jsonData.putString("pczip", b.zipCode);
            jsonData.putString("prov_state", b.state);
            jsonData.putString("city", b.city);
            jsonData.putString("country", b.country);
            jsonData.putString("timezone", b.timeZone);
            // The page config is nested as a JSON string rather than as an object, and
            // b.pageConfig must not be null.
            jsonData.putString("pageconfig_json", b.pageConfig.toJSON().toString());
        } catch(JSONException e) {
            Log.e(TAG, "updateBusiness: A problem occured updating the business.");
            e.printStackTrace();
        }
        
        eldanoApp.getApi().merchant.saveMerchantDetails(SAVE_MERCHANT_DETAILS, jsonData);
        // Kept until the SAVE_MERCHANT_DETAILS reply, when processUpdateMerchant merges it into
        // currentBusiness. Only the latest call is kept.
        this.updatedBusiness = b;
    }
    
    /**
     * Updates the specified business status in the eldano cloud. 
     * 
     * <p>Only the account status is sent.</p> 
     * <p>Calendar is called in another function (see <i>updateBusinessSchedule</i>).</p>
     * 
     * @param b
     *            The business to save remotely.
     * @param status
     *            The new account status.
     */
    public void updateBusinessStatus(Business b, AccountStatus status) {
        // This is the caller's object, so the new status is written into it before the server
        // answers. processUpdateStatus later overwrites it with the status the server reports.
        updatedBusiness = b;
        updatedBusiness.status = status;
        
        eldanoApp.getApi().merchant.updateMerchantStatus(UPDATE_MERCHANT_STATUS, updatedBusiness.status.getValue());
    }
    
    /**
     * Updates the business schedule in the eldano cloud. 
     * 
     * <p>The schedule is applied to the first work hour group of the business.</p>
     * 
     * @param b
     *            The business to save remotely.
     * @param schedule
     *            The new business schedule to save remotely.
     */
    public void updateBusinessSchedule(Business b, ArrayList<WorkHour> schedule) {
        //We're ignoring the business and applying directly to the assistants work hour group.
        WorkHourGroup g = listWorkHourGroup.get(0);
        // The cached group is replaced before the request is sent, so the cache holds the new
        // schedule even if the save fails. This needs at least one group loaded by
        // getMerchantSchedule; on an empty list, get(0) throws IndexOutOfBoundsException.
        g.listWorkHours.clear();
        g.listWorkHours.addAll(schedule);
        
        JSONObjectEx jsonData = new JSONObjectEx();
        WorkHour wh;
        try {
            // A group that does not exist yet is sent without an id.
            if(g.isExisting()) {
                jsonData.put("wh_group_id", g.groupId);
            }

            JSONArrayEx schedules = new JSONArrayEx();
            Iterator<WorkHour> i = g.listWorkHours.iterator();
            
            while(i.hasNext()) {
                wh = i.next();
                schedules.put(wh.toJSON());
            }
            
            jsonData.put("workhours", schedules);
            jsonData.put("status", 1); //Always enable the workhour by default
            
            eldanoApp.getApi().merchant.saveMerchantSchedule(SAVE_SCHEDULE, jsonData);
            // Shown as soon as the request is issued. The server's answer only reaches
            // processScheduleUpdate.
            eldanoApp.toastSuccess(eldanoApp.getString(R.string.calendar_toast_schedule_changes_applied), Toast.LENGTH_SHORT);
        } catch(JSONException e) {
            Log.e(TAG, "updateBusinessSchedule: A problem occured updating the business schedule.");
            e.printStackTrace();
            eldanoApp.toastFailure(eldanoApp.getString(R.string.calendar_toast_schedule_changes_discarded), Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Gets the specified business settings in the eldano cloud. 
     * 
     */
    public void getBusinessSettings() {
        if(requestGetSettings == null) {
            // 900 is the msg.what that handleMessage matches to this request.
            requestGetSettings = new PHPRequest(appContext, session, this, Request.PHP_MERCHANT_GET_SETTINGS, "getMerchant.php");
        }
        requestGetSettings.clearParams();

        int merchantId = session.getProfile().merchId;
        
        JSONObject obj;
        String data;

        obj = new JSONObject();
        
        try {
            obj.put("merch_id", merchantId);
        } catch (JSONException e) {
            Log.e(TAG, "getServiceSettings: A problem occured requesting the service settings.");
            e.printStackTrace();
        }
        
        data = obj.toString();
        Log.i(TAG, "getBusinessSettings: Using data: " + data);

        // merch_id is sent both as a request param and inside the data JSON.
        requestGetSettings.setParams("what", "settings", "merch_id", String.valueOf(merchantId));
        requestGetSettings.addParams("data", data);
        requestGetSettings.execute();
    }
    
    /**
     * Updates the specified business in the eldano cloud. 
     * 
     * <p>Updates the business current settings.</p> 
     * 
     * @param s
     *            The settings to save remotely.
     * @param reset
     *            Sends empty settings instead of the specified ones.
     */
    public void updateBusinessSettings(BusinessSettings s, boolean reset) {
        if(requestUpdateSettings == null) {
            requestUpdateSettings = new PHPRequest(appContext, session, this, Request.PHP_MERCHANT_UPDATE_SETTINGS, "putMerchant.php");
        }
        requestUpdateSettings.clearParams();
        
        int merchantId = session.getProfile().merchId;
        JSONObjectEx obj;
        String data;

        obj = new JSONObjectEx();

        try {
            obj.put("merch_id", merchantId);
            
            // A reset sends an empty string, and s may then be null. It is still stored in
            // currentSettings, which case 901 handles on success.
            if(reset){
                obj.put("settings_json", "");
            } else {
                // Without reset, s must not be null.
                obj.put("settings_json", s.toJSON().toString());
            }
        } catch(JSONException e) {
            Log.e(TAG, "requestUpdateSettings: A problem occured updating the merchant settings.");
            e.printStackTrace();
        }
        
        data = obj.toString();
        Log.i(TAG, "requestUpdateSettings: Using data: " + data);

        requestUpdateSettings.setParams("op", "update", "what", "merchant", "merch_id", String.valueOf(merchantId));
        requestUpdateSettings.addParams("data", data);
        requestUpdateSettings.execute();
        
        currentSettings = s;
    }
    
    /**
     * Uploads the business cover (the background displayed on the book page)
     * to the eldano cloud. 
     * 
     * <p>The <i>CameraListener</i> is called after the server has completed 
     * (see <i>MerchantProviderEvents.CameraListener</i>).</p> 
     * 
     * @param b
     *            The business to save.
     * @param bmp
     *            The image to upload to the eldano cloud.
     * @param l
     *            The callback for handling the image upload completion.
     */
    public void updateBusinessCover(Business b, Bitmap bmp, MerchantProviderEvents.CameraListener l) {
        if(requestCoverUpload == null) {
            requestCoverUpload = new PHPRequest(appContext, session, this, Request.PHP_COVER_SENT, "putPicture.php");
        }
        requestCoverUpload.clearParams();
        // The empty-cover request below uses the same params, only without an image attached.
        requestCoverUpload.setParams("what", "picture_cover", "op", "insert", "merch_id", String.valueOf(b.merchantId));
        
        ImageUploadData uploadData = new ImageUploadData();
        // A clone, so the reply handler edits its own copy and not the caller's business.
        uploadData.business = b.clone();
        uploadData.listener = l;
        requestCoverUpload.setTag(uploadData);
        requestCoverUpload.setUploadImage(bmp);
        requestCoverUpload.execute();
       
    }
    
    /**
     * Resets the business cover (the background displayed on the book page).
     * 
     * <p>The <i>CameraListener</i> is called after the server has completed 
     * (see <i>MerchantProviderEvents.CameraListener</i>).</p> 
     * 
     * @param b
     *            The business to save.
     * @param l
     *            The callback for handling the image upload completion.
     */
    public void emptyBusinessCover(Business b, MerchantProviderEvents.CameraListener l) {
        if(requestCoverEmpty == null) {
            requestCoverEmpty = new PHPRequest(appContext, session, this, Request.PHP_COVER_EMPTY, "putPicture.php");
        }
        requestCoverEmpty.clearParams();
        requestCoverEmpty.setParams("what", "picture_cover", "op", "insert", "merch_id", String.valueOf(b.merchantId));
        
        ImageUploadData uploadData = new ImageUploadData();
        uploadData.business = b.clone();
        uploadData.listener = l;
        requestCoverEmpty.setTag(uploadData);
        requestCoverEmpty.execute();
    }
    
    /**
     * Uploads the merchant image to the eldano cloud. 
     * 
     * <p>The <i>CameraListener</i> is called after the server has completed 
     * (see <i>MerchantProviderEvents.CameraListener</i>).</p> 
     * 
     * @param b
     *            The merchant to save.
     * @param bmp
     *            The image to upload to the eldano cloud.
     * @param l
     *            The callback for handling the image upload completion.
     */
    public void updateBusinessImage(Business b, Bitmap bmp, MerchantProviderEvents.CameraListener l) {
        if(requestImageUpload == null) {
            requestImageUpload = new PHPRequest(appContext, session, this, Request.PHP_IMAGE_SENT, "putPicture.php");
        }
        requestImageUpload.clearParams();
        
        // A pictureId of zero or less means there is no picture yet, so it is inserted. Otherwise
        // the existing picture_id is updated.
        if(b.pictureId <= 0){
            requestImageUpload.setParams("what", "picture", "op", "insert", "merch_id", String.valueOf(b.merchantId));
        } else {
            requestImageUpload.setParams("what", "picture", "op", "update", "merch_id", String.valueOf(b.merchantId));
            requestImageUpload.addParams("picture_id", String.valueOf(b.pictureId));
        }
        
        ImageUploadData uploadData = new ImageUploadData();
        uploadData.business = b.clone();
        uploadData.listener = l;
        requestImageUpload.setTag(uploadData);
        requestImageUpload.setUploadImage(bmp);
        requestImageUpload.execute();
    }
    
    /**
     * Empties the specified merchant image. 
     * 
     * <p>The <i>CameraListener</i> is called after the server has completed 
     * (see <i>MerchantProviderEvents.CameraListener</i>).</p> 
     * 
     * @param b
     *            The merchant to save.
     * @param l
     *            The callback for handling the image upload completion.
     */
    public void emptyBusinessImage(Business b, MerchantProviderEvents.CameraListener l) {
        if(requestImageEmpty == null) {
            // Unlike the cover, emptying the image goes through putMerchant.php, sending
            // picprofile_id inside the data JSON.
            requestImageEmpty = new PHPRequest(appContext, session, this, Request.PHP_IMAGE_EMPTY, "putMerchant.php");
        }
        requestImageEmpty.clearParams();
        requestImageEmpty.setParams("what", "merchant", "op", "update", "merch_id", String.valueOf(b.merchantId));

        JSONObject obj;
        String data;

        obj = new JSONObject();
        
        try {
            obj.put("merch_id", b.merchantId);
            obj.put("picprofile_id", b.pictureId);
        } catch (JSONException e) {
            Log.e(TAG, "emptyBusinessImage: A problem occured updating a business image.");
            e.printStackTrace();
        }
        
        data = obj.toString();
        Log.i(TAG, "emptyBusinessImage: Using data: " + data);
        requestImageEmpty.addParams("data", data);
        
        ImageUploadData uploadData = new ImageUploadData();
        uploadData.business = b.clone();
        uploadData.listener = l;
        requestImageEmpty.setTag(uploadData);
        requestImageEmpty.execute();
    }
    
    /**
     * Parses the merchant, sets the currency format and the persisted country from its country,
     * then gives each operation listener the same clone. If the merchant cannot be parsed, the
     * cache is unchanged and no listener is called.
     */
    private void processMerchantData(JSONObjectEx merchantData) {
        Business b;
        
        try {
            JSONObjectEx jsonBusiness = merchantData.getJSONObject("merchant");
            b = new Business(jsonBusiness);
        } catch(JSONException e) {
            onActivityUnexpectedError(e);
            return;
        }
        
        currentBusiness = b;
        FormatUtils.setCurrencyFormatByCountryString(b.country);
        eldanoApp.getSessionPersistence().setMerchantCountry(b.country);
        Business safeBusiness = b.clone();
        
        for(OperationListener l : listOperationListeners) {
            l.onBusinessRetrieved(safeBusiness);
        }
    }
    
    /**
     * This needs currentBusiness to be loaded by getMerchant. The result is cloned after
     * updatedBusiness is merged, so listeners receive the details as this update left them.
     */
    private void processUpdateMerchant(JSONObjectEx merchantData) {
        BusinessResult result = new BusinessResult();
        
        // Update the full details here based on the previous cache.
        currentBusiness.merge(updatedBusiness);
        result.business = currentBusiness.clone();
        result.operationType = OperationType.Update;
        result.resultType = ResultType.Success;
        
        for(OperationListener l : listOperationListeners) {
            l.onBusinessOperationComplete(result);
        }
    }
    
    /**
     * The loaded groups replace the cached ones. Index 0 is the group used by
     * updateBusinessSchedule and the listeners.
     */
    private void processScheduleData(JSONObjectEx merchantData) {
        try {
            JSONArrayEx schedules = merchantData.getJSONArray("schedules");
            listWorkHourGroup.clear();
            
            for (int i = 0; i < schedules.length(); i++) {
                JSONObjectEx schedule = schedules.getJSONObject(i);
                
                WorkHourGroup whGroup = new WorkHourGroup(schedule);
                listWorkHourGroup.add(whGroup);
            }
            
            // Thrown to reach the generic catch below, so an empty schedule list logs an error and
            // skips the listeners.
            if(listWorkHourGroup.size() == 0) {
                throw new Exception("The business must have at least 1 work hour group.");
            }
            
            WorkHourGroup g = listWorkHourGroup.get(0);
            
            // Schedules may arrive before the merchant data; in that case only the list is cached.
            if(currentBusiness != null) {
                currentBusiness.workGroupId = g.groupId;
            }
        } catch(JSONException e) {
            Log.e(TAG, "processScheduleData: An error occured while parsing the response.");
            // On a parse error, groups added before the failure replace the cache and the
            // listeners are not called.
            return;
        } catch(Exception e) {
            Log.e(TAG, "processScheduleData: An error occured as no work groups are associated to this business.");
            return;
        }
        
        invokeScheduleListeners();
    }
    
    /**
     * Both a refused change ("accepted" false) and an accepted one take their status from the
     * server's "online" flag, not from the status that was requested. A refusal is a Failure whose
     * resultDetails is the server's negative status_result, or -1.
     */
    private void processUpdateStatus(JSONObjectEx jsonData) {
        BusinessResult result = new BusinessResult();
        
        result.operationType = OperationType.StatusChanged;
        
        try {
            boolean operationAccepted = jsonData.getBoolean("accepted");
            
            if(operationAccepted == false) {
                result.resultType = ResultType.Failure;
                updatedBusiness.status = jsonData.getBoolean("online") ? AccountStatus.Online : AccountStatus.Offline;
                result.resultDetails = Math.min(jsonData.getInt("status_result"), -1);
            } else {
                boolean isOnline = jsonData.getBoolean("online");
                
                if(isOnline) {
                    updatedBusiness.status = AccountStatus.Online;
                } else {
                    updatedBusiness.status = AccountStatus.Offline;
                }
                
                // On success, resultDetails carries the server's status_result code.
                result.resultDetails = jsonData.getInt("status_result");
                
                if(operationAccepted) {
                    result.resultType = ResultType.Success;
                } else {
                    result.resultType = ResultType.Failure;
                }
            }
            
            currentBusiness.merge(updatedBusiness);
            
            // Update the full details here based on the previous cache.
            result.business = currentBusiness.clone();
            
            for(OperationListener l : listOperationListeners) {
                l.onBusinessOperationComplete(result);
            }
        } catch(JSONException e) {
            // On a parse error, listeners get a Failure with resultDetails -1 and a clone of the
            // cache, and the error is then logged.
            result.resultType = ResultType.Failure;
            result.resultDetails = -1;
            result.business = currentBusiness.clone();
            
            for(OperationListener l : listOperationListeners) {
                l.onBusinessOperationComplete(result);
            }
            
            onActivityUnexpectedError(e);
        }
    }
    
    /**
     * The reply is not read. Listeners get the cached group, which updateBusinessSchedule already
     * replaced.
     */
    private void processScheduleUpdate(JSONObjectEx jsonData) {
        invokeScheduleListeners();
    }
    
    /**
     * Changes the administrator user of the current merchant to the one
     * referenced by the newAdminId.
     * 
     * @param newAdminId
     *            The user_id of the business administrator
     */
    public void changeAdmin(int newAdminId) {
        if(requestChangeAdmin == null) {
            // 953 is the code matched in handleMessage. On success there, the session is signed
            // out.
            requestChangeAdmin = new PHPRequest(appContext, session, this, Request.PHP_MERCHANT_CHANGE_ADMIN, "putStaff.php");
        }
        requestChangeAdmin.clearParams();
        
        int merchantId = session.getProfile().merchId;
        
        JSONObject obj;
        String data;

        obj = new JSONObject();
        try {
            obj.put("merch_id", merchantId);
            obj.put("staff_id", newAdminId);
        } catch(JSONException e) {
            Log.e(TAG, "changeAdmin: A problem occured requesting an administrator change.");
            e.printStackTrace();
        }
        
        data = obj.toString();
        Log.i(TAG, "changeAdmin: Using data: " + data);
        requestChangeAdmin.setParams("what", "merchant", "merch_id", String.valueOf(merchantId), "op", "update");
        requestChangeAdmin.addParams("data", data);
        requestChangeAdmin.execute();
    }
    
    /**
     * Registers the specified schedule listener for eldano calendar event.
     * 
     * @param l
     *            The listener to handle the callback.
     */
    public void registerBusinessScheduleListener(MerchantProviderEvents.ScheduleListener l) {
        // Null is rejected, and a listener already in the list (by equals) is not added twice.
        if(l == null) {
            throw new IllegalArgumentException("Can't provided a null merchant schedule list listener.");
        }
        
        if(!listSchedulesListeners.contains(l)) {
            listSchedulesListeners.add(l);
        }
    }
    
    /**
     * Unregisters the specified schedule listener for eldano calendar event.
     * 
     * @param l
     *            The listener to handle the callback.
     */
    public void unregisterBusinessScheduleListener(MerchantProviderEvents.ScheduleListener l) {
        if(l == null) {
            throw new IllegalArgumentException("Can't provided a null merchant schedule list listener.");
        }
        
        listSchedulesListeners.remove(l);
    }
    
    /**
     * Nothing is read from the group list when no one is registered. Otherwise every listener
     * receives the same clone of the first group.
     */
    private void invokeScheduleListeners() {
        if(!listSchedulesListeners.isEmpty()) {
            WorkHourGroup whGroup = listWorkHourGroup.get(0);
            WorkHourGroup safeGroup = whGroup.clone();
            
            for(ScheduleListener l : listSchedulesListeners) {
                l.onMerchantSchedulesChanged(safeGroup);
            }
        }
    }
    
    /**
     * Registers the specified operation listener for merchant operation events.
     * 
     * @param l
     *            The listener to handle the callback.
     */
    public void registerBusinessOperationListener(MerchantProviderEvents.OperationListener l) {
        if(l == null) {
            throw new IllegalArgumentException("Can't provided a null merchant operation listener.");
        }
        
        if(!listOperationListeners.contains(l)) {
            listOperationListeners.add(l);
        }
    }
    
    /**
     * Unregisters the specified operation listener for merchant operation events.
     * 
     * @param l
     *            The listener to handle the callback.
     */
    public void unregisterBusinessOperationListener(MerchantProviderEvents.OperationListener l) {
    	if(l == null) {
            throw new IllegalArgumentException("Can't provided a null merchant operation listener.");
        }
    	
        listOperationListeners.remove(l);
    }

	@Override
	public void onAPIMethodCompleted(int requestId,	EldanoAPIMethodResult response) {	
		// requestId is one of the constants passed to the API wrapper.
		switch (requestId) 
        {
            case GET_MERCHANT_DATA:
                processMerchantData(response.jsonData);
                break;
            case GET_MERCHANT_SCHEDULES:
                processScheduleData(response.jsonData);
                break;
            case UPDATE_MERCHANT_STATUS:
                processUpdateStatus(response.jsonData);
                break;
            case SAVE_MERCHANT_DETAILS:
                processUpdateMerchant(response.jsonData);
                break;
            case SAVE_SCHEDULE:
                processScheduleUpdate(response.jsonData);
                break;
            default:
                Log.d(TAG, String.format("Unexpected request (%d) response : %s ", requestId, response.jsonData));
        }
	}
    
    /**
     * Any reason other than the two mapped here gives an empty string, which is then shown as the
     * toast text.
     */
    private String translateChangeAdminReasonCode(int reason) {
        String string = "";
        
        switch(reason) {
        case -29:
            string = eldanoApp.getString(R.string.book_fail_not_active_user);
            break;
        case -30:
            string = eldanoApp.getString(R.string.book_fail_not_valid_user);
            break;
        }
        
        return string;
    }

    /**
     * Processes the server response of the request identified by the message.
     * 
     * @param msg
     *            The message whose <i>what</i> is the request code.
     */
    @Override
    public void handleMessage(Message msg) {
        // msg.what is the code passed to the PHPRequest constructor. Each case reads the result
        // and tag from the matching request field.
        Log.d(TAG, String.format("processServerMessage(msg = %s)", msg));

        switch (msg.what) {
        case Request.PHP_MERCHANT_GET_SETTINGS:
            //Merchant Get Settings
            if(!requestGetSettings.hasSucceeded()) {
                Log.e(TAG, "The settings couldn't be retrieved. Error code = " + requestGetSettings.getJSONResult());
                eldanoApp.toastFailure(eldanoApp.getString(R.string.business_toast_operation_failure), Toast.LENGTH_LONG);
            } else {
                String response = requestGetSettings.getResponse();
                
                try {
                    JSONObjectEx jsonResponse = new JSONObjectEx(response);
                    this.businessSettings = new BusinessSettings(jsonResponse);
                } catch (JSONException e) {
                    Log.e(TAG, "An error occured while loading the application settings list.");
                }
            }
            break;
        case Request.PHP_MERCHANT_UPDATE_SETTINGS:
            //Merchant Update Settings
            BusinessResult result = new BusinessResult();
            // Unlike the other results, this passes the cached business itself, not a clone.
            result.business = currentBusiness;
            result.operationType = OperationType.SettingsChanged;
            
            if(!requestUpdateSettings.hasSucceeded()) {
                Log.e(TAG, "The settings couldn't be saved. Error code = " + requestUpdateSettings.getJSONResult());
                eldanoApp.toastFailure(eldanoApp.getString(R.string.business_toast_operation_failure), Toast.LENGTH_LONG);
                result.resultType = ResultType.Failure;
            } else {
                result.resultType = ResultType.Success;
                
                if(currentSettings == null) {
                    //If new settings (i.e reset to default)
                    this.businessSettings = new BusinessSettings();
                }
                
                // When currentSettings is not null, businessSettings must already exist from an
                // earlier successful 900 reply.
                this.businessSettings.set(currentSettings);
            }
            
            for(OperationListener l : listOperationListeners) {
                l.onBusinessOperationComplete(result);
            }
            break;
        case Request.PHP_MERCHANT_CHANGE_ADMIN:
            //Merchant Change Admin
            if(!requestChangeAdmin.hasSucceeded()) {
                Log.e(TAG, "The change administrator couldn't proceed. Error code = " + requestChangeAdmin.getJSONResult());
                
                // Only result -11 is read for a reason field. Other failures are only logged.
                if(requestChangeAdmin.getJSONResult() == -11) {
                    String response = requestChangeAdmin.getResponse();

                    try {
                        JSONObjectEx jsonResponse = new JSONObjectEx(response);
                        
                        eldanoApp.toastFailure(translateChangeAdminReasonCode(jsonResponse.getInt("reason")), Toast.LENGTH_LONG);
                    } catch (JSONException e) {
                        Log.e(TAG, "An error occured while changing the administrator.");
                    }
                }
            } else {
                eldanoApp.toastSuccess(eldanoApp.getString(R.string.change_admin_logged_out), Toast.LENGTH_LONG);
                // The session is signed out before the listeners are told. A copy is walked, as
                // closing the session empties the listener list.
                eldanoApp.getSession().signOut();
                
                for(OperationListener l : new ArrayList<OperationListener>(listOperationListeners)) {
                    l.onAdminChanged();
                }
            }
            break;
        case Request.PHP_COVER_SENT:
            //Merchant Cover
            ImageUploadData uploadData = (ImageUploadData) requestCoverUpload.getTag();
            
            if(!requestCoverUpload.hasSucceeded()) {
                Log.e(TAG, "The business image couldn't be uploaded to the eldano cloud. Error code = " + requestCoverUpload.getJSONResult());
                uploadData.listener.onBusinessImageUploaded(false, null);
            } else {
                Business b = uploadData.business;

                // If there is no business copy, the break skips the listener call.
                if(b == null) {
                    Log.e(TAG, "Request.PHP_COVER_SENT: Can't seem to find the client (" + currentBusiness.merchantId + "); which is weird at this stage.");
                    break;
                }
                
                // Falls back to the current cover URL when the response has no data or link.
                String newRemoteUrl = b.pageConfig.imageCoverUrl;
                
                try {
                    JSONObjectEx jsonResponse = new JSONObjectEx(requestCoverUpload.getResponse());
                    JSONObjectEx jsonData = new JSONObjectEx(jsonResponse.getString("data"));
                    newRemoteUrl = jsonData.getString("link");
                } catch (JSONException e) {
                    //In this case, the user has updated an existing image for the merchant. We continue as normal.
                    Log.e(TAG, "The user has updated an existing image. Let's move on..");
                }
                
                b.pageConfig.imageCoverUrl = newRemoteUrl;
                Business safeBusiness = b.clone();
                
                uploadData.listener.onBusinessImageUploaded(true, safeBusiness);
            }
        	break;
        case Request.PHP_COVER_EMPTY:
            //Merchant Empty Cover
            uploadData = (ImageUploadData) requestCoverEmpty.getTag();
            
            if(!requestCoverEmpty.hasSucceeded()) {
                Log.e(TAG, "The business image couldn't be set empty. Error code = " + requestCoverEmpty.getJSONResult());
                uploadData.listener.onBusinessImageUploaded(false, null);
            } else {
                Business b = uploadData.business;

                if(b == null) {
                    Log.e(TAG, "Request.PHP_COVER_EMPTY: Can't seem to find the client (" + currentBusiness.merchantId + "); which is weird at this stage.");
                    break;
                }
                
                Business safeBusiness = b.clone();
                
                uploadData.listener.onBusinessImageUploaded(true, safeBusiness);
            }
            break;
        case Request.PHP_IMAGE_SENT:
        	//Merchant Update Image
        	uploadData = (ImageUploadData) requestImageUpload.getTag();
        	
        	if(!requestImageUpload.hasSucceeded()) {
        		Log.e(TAG, "The business image couldn't be uploaded to the eldano cloud. Error code = " + requestImageUpload.getJSONResult());
        		uploadData.listener.onBusinessImageUploaded(false, null);
        	} else {
                Business b = uploadData.business;

                if(b == null) {
                    Log.e(TAG, "Request.PHP_IMAGE_SENT: Can't seem to find the client (" + currentBusiness.merchantId + "); which is weird at this stage.");
                    break;
                }
        	    
        	    String newRemoteUrl = b.imageRemoteUrl;
        	    // Same fallback as the cover: the previous URL and picture id are kept when the
        	    // response has no data.
        	    int newPictureId = b.pictureId;
        	    
        	    try {
        	        JSONObjectEx jsonResponse = new JSONObjectEx(requestImageUpload.getResponse());
        	        JSONObjectEx jsonData = new JSONObjectEx(jsonResponse.getString("data"));
        	        newRemoteUrl  = jsonData.getString("link");
        	        newPictureId  = jsonData.getInt("picture_id");
        	    } catch (JSONException e) {
        	        //In this case, the user has updated an existing image for the merchant. We continue as normal.
        	        Log.e(TAG, "The user has updated an existing image. Let's move on..");
        	    }
        	    
        	    b.pictureId = newPictureId;
        	    b.imageRemoteUrl = newRemoteUrl;
        	    Business safeBusiness = b.clone();
                
                uploadData.listener.onBusinessImageUploaded(true, safeBusiness);
        	}
        	break;
        case Request.PHP_IMAGE_EMPTY:
        	//Merchant Empty Image
        	uploadData = (ImageUploadData) requestImageEmpty.getTag();
        	
        	if(!requestImageEmpty.hasSucceeded()) {
        		Log.e(TAG, "The business image couldn't be set empty. Error code = " + requestImageEmpty.getJSONResult());
        		uploadData.listener.onBusinessImageUploaded(false, null);
        	} else {
        	    Business b = uploadData.business;

                if(b == null) {
                    Log.e(TAG, "Request.PHP_IMAGE_EMPTY: Can't seem to find the client (" + currentBusiness.merchantId + "); which is weird at this stage.");
                    break;
                }
                
                Business safeBusiness = b.clone();
        	    
                uploadData.listener.onBusinessImageUploaded(true, safeBusiness);
        	}
        	break;
        default:
        	break;
        }
    }
    
    @Override
    public void onAPIMethodFailed(int requestId, EldanoAPIError code) {
        // A failed status change is reported before the error type is handled. This needs
        // currentBusiness to be loaded.
        Log.d("TEST CALL", String.format( "Error for %d code %s", requestId, code.toString()));
        
        //A failed status change is reported to the operation listeners
        if( requestId == UPDATE_MERCHANT_STATUS )
        {
            BusinessResult result = new BusinessResult();
            
            result.operationType = OperationType.StatusChanged;
            result.business = currentBusiness.clone();
            result.resultType = ResultType.Failure;
            
            for(OperationListener l : listOperationListeners) {
                l.onBusinessOperationComplete(result);
            }
       }
       
        switch (code) 
        {
            case ServiceUnavailable:
                onServiceUnavailable();
                break; 
            case SessionExpired:
                onSessionExpiredError();
                break;
            default:
                eldanoApp.toastFailure(eldanoApp.getString(R.string.communication_error), Toast.LENGTH_LONG);
                Log.w(TAG, String.format("Request (%d) appears invalid. See previous logs for details", requestId));
                break;
        } 
        
        // Cleared only after the handler for this error code has run.
        eldanoApp.getApi().clearErrorFlag(code);
    }
    
    protected void onSessionExpiredError() {
        eldanoApp.handleSessionError();
    }
    
    protected void onServiceUnavailable() {
        eldanoApp.handleServiceUnavailable();
    }
    
    protected void onActivityUnexpectedError(Exception e) {
        Log.w(TAG, "Unexpected error in the activity", e);
    }
}
