/*
 * Keeps a cached list of services and service groups for the app, sends each read or edit of them
 * to the server, folds the server's reply back into the cache and then tells the registered
 * listeners. A public method fills a reusable PHPRequest, or calls ServiceAPI for status changes,
 * and returns at once. It records its target in currentService, currentGroup or the request's tag.
 * The reply later reaches handleMessage or onAPIMethodCompleted, which reads that record back. The
 * cached lists, currentService and currentGroup are shared by all these paths, and lookups by id
 * find nothing until getServiceList has filled the cache.
 */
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
import com.eldano.backend.ServiceAPI;
import com.eldano.dal.ServiceProviderEvents.CameraListener;
import com.eldano.dal.ServiceProviderEvents.GroupCameraListener;
import com.eldano.dal.ServiceProviderEvents.GroupOperationListener;
import com.eldano.dal.ServiceProviderEvents.OperationListener;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.Session;
import com.eldano.model.AccountStatus;
import com.eldano.model.Service;
import com.eldano.model.ServiceGroup;
import com.eldano.model.ServiceGroupResult;
import com.eldano.model.ServiceResult;
import com.eldano.model.ServiceSettings;
import com.eldano.model.Staff;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

/**
 * Receives two kinds of completion: PHPRequest replies arrive as Handler messages whose what code
 * is the number given to that request, and ServiceAPI replies arrive through the
 * EldanoAPIMethodCallback methods. Both update the cached service and group lists and then notify
 * the registered listeners.
 */
public class ServiceProvider extends Handler implements EldanoAPIMethodCallback
{

    ///////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////

    private static final String TAG = "ServiceProvider";

    /**
     * Freshness window for the cached list, in milliseconds, compared in isServiceListExpired
     * against tsServiceList. With a value of 1, a list stored at time 1000 is still fresh at 1001
     * and counts as expired from 1002 on.
     */
    private static final int DATA_EXPIRED_TIMEOUT = 1; // in milliseconds

    /**
     * One PHPRequest per kind of call, each built on first use and kept for reuse. handleMessage
     * reads the reply, success flag and tag back through the same field, so each field must hold
     * the request whose reply is being handled. Most methods that set parameters call clearParams
     * first so values from the previous call do not carry over.
     */
    private PHPRequest requestServiceList;
    private PHPRequest requestInsertService;
    private PHPRequest requestInsertGroup;
    private PHPRequest requestUpdateService;
    private PHPRequest requestUpdateServiceSettings;
    private PHPRequest requestUpdateGroup;
    private PHPRequest requestGetStaffList;
    private PHPRequest requestGetServiceSettings;
    private PHPRequest requestUpdateServiceStaff;
    private PHPRequest requestDeleteService;
    private PHPRequest requestDeleteGroup;
    private PHPRequest requestImageUpload = null;
    private PHPRequest requestImageEmpty = null;
    private PHPRequest requestImageUploadGroup = null;
    private PHPRequest requestImageEmptyGroup = null;

/**
 * Request id handed to ServiceAPI.updateStatus. onAPIMethodCompleted and onAPIMethodFailed compare
 * against it to tell a status reply from any other id.
 */
final int REQUEST_UPDATE_STATUS = 11;

    ///////////////////////////////////////////////////////////////////////
    // Member Variables
    ///////////////////////////////////////////////////////////////////////

    EldanoApp eldanoApp;

    /**
     * Context given to every PHPRequest built here. getServiceList also reads the application
     * context again into a local variable of the same name.
     */
    Context appContext;

    Session session;

    ServiceAPI serviceApi;

    /**
     * Time in milliseconds when the service list was last stored. The value 0 marks it stale, so
     * the first getServiceList after construction or invalidateServiceList downloads.
     */
    private long tsServiceList = 0;

    /**
     * Both lists are final and are only changed in place, never replaced, so the read-only views
     * handed out by getServices and getGroups keep tracking them. After construction, clearCache
     * or a successful reload, listServiceGroup starts with mainGroup.
     */
    private final ArrayList<Service> listService;
    private final ArrayList<ServiceGroup> listServiceGroup;
    /**
     * Listeners for service events and for group events. Registration skips duplicates and
     * clearCache empties both lists.
     */
    private ArrayList<OperationListener> listOperationListeners;
    private ArrayList<GroupOperationListener> listGroupOperationListeners;
    private ServiceGroup mainGroup;
    /**
     * Service named by the last insert, update, status, staff or settings request. The matching
     * reply reads it back, so a second such call before the first reply changes which service that
     * reply works on. After a successful insert this same object is the one stored in the cache.
     */
    public Service currentService;
    /**
     * Group named by the last group insert, update or delete. The reply reads it back in the same
     * way currentService is read for services.
     */
    public ServiceGroup currentGroup;

    ///////////////////////////////////////////////////////////////////////
    // Construction
    ///////////////////////////////////////////////////////////////////////

    public ServiceProvider(EldanoApp app)
    {
        // Reads the context, session and service API from the app once. Both lists, both listener
        // lists and mainGroup are created here, so none of them is null once construction ends.
        eldanoApp = app;
        appContext = app.getApplicationContext();
        session = app.getSession();
        serviceApi = app.getApi().services;

        listService = new ArrayList<Service>();
        listServiceGroup = new ArrayList<ServiceGroup>();
        listOperationListeners = new ArrayList<OperationListener>();
        listGroupOperationListeners = new ArrayList<GroupOperationListener>();

        // Create the main service group which is used for service
        // that does not belong to any group
        mainGroup = new ServiceGroup();
        // mainGroup is built once and shared by every reload and clear. Its id is the group 0 that
        // the server gives a service in no group.
        mainGroup.groupId = 0;
        // loadServiceList also gives this name to any service whose group name arrives empty.
        mainGroup.name = eldanoApp.getString(R.string.servicelist_group_orphans);
        mainGroup.shortDesc = eldanoApp.getString(R.string.servicelist_group_orphans_desc);
        listServiceGroup.add(mainGroup);
    }

    /**
     * Returns the provider to its just-built state: no services, only mainGroup among the groups,
     * and no listeners. The list is also marked stale, so the next getServiceList downloads.
     * Screens that were listening must register again after this.
     */
    public void clearCache()
    {
        if (listService != null)
            listService.clear();

        if (listServiceGroup != null)
        {
            listServiceGroup.clear();
            // mainGroup is put back so that a lookup of group 0 still finds it.
            listServiceGroup.add(mainGroup);
        }

        if (listOperationListeners != null)
            listOperationListeners.clear();

        if (listGroupOperationListeners != null)
            listGroupOperationListeners.clear();

        // With tsServiceList back at 0, isServiceListExpired returns true until a new list has
        // been stored.
        invalidateServiceList();
    }

    public final List<Service> getServices()
    {
        // Read-only live view: callers see later cache changes but get an exception if they try to
        // change the list through it.
        return Collections.unmodifiableList(listService);
    }

    public final List<ServiceGroup> getGroups()
    {
        // Same kind of live read-only view for the groups; mainGroup sits first in it.
        return Collections.unmodifiableList(listServiceGroup);
    }

    ///////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////

    public void getServiceList(boolean forceDownload)
    {
        // Downloads only when the list is stale or forceDownload is true. The reply reaches
        // handleMessage as PHP_SERVICELIST_RECEIVED, which parses it and notifies listeners.
        // Otherwise the cached lists go to the listeners right away, before this method returns,
        // and no operation-complete result is sent on that path.
        Context appContext = eldanoApp.getApplicationContext();

        if (isServiceListExpired() || forceDownload)
        {
            if (requestServiceList == null)
                requestServiceList = new PHPRequest(appContext, session, this, Request.PHP_SERVICELIST_RECEIVED, "getServiceList.php");
            requestServiceList.execute();
        }
            
        else
        {
            invokeServiceListListeners();
            invokeServiceGroupListListeners();
        }
    }

    /**
     * Linear search by id over the cached services. It returns null both for an empty cache, after
     * a warning, and for an id that is not present. Handlers here rely on that null to detect a
     * service that left the cache while its request was in flight.
     */
    public Service getServiceById(int serviceId)
    {
        if (listService.size() == 0)
        {
            Log.w(TAG, "getServiceById: The service list is empty; that's weird.");
            return null;
        }

        for (Service s : listService)
        {
            if (s.serviceId == serviceId)
                return s;
        }

        return null;
    }

    /**
     * Same linear search over the groups. Group id 0 always finds mainGroup while the cache holds
     * it.
     */
    public ServiceGroup getServiceGroupById(int groupId)
    {
        if (listServiceGroup.size() == 0)
        {
            Log.w(TAG, "getServiceGroupById: the service group list is empty; that's weird.");
            return null;
        }

        for (ServiceGroup g : listServiceGroup)
        {
            if (g.groupId == groupId)
                return g;
        }

        return null;
    }

    /**
     * Asks the server for the staff attached to s and marks s as currentService. The reply under
     * PHP_STAFFLIST_RECEIVED looks the service up again by currentService's id. If s is not in the
     * cached list by then, the reply is dropped with only an error log.
     */
    public void getServiceStaff(Service s)
    {
        if (requestGetStaffList == null)
            requestGetStaffList = new PHPRequest(appContext, session, this, Request.PHP_STAFFLIST_RECEIVED, "getService.php");
        requestGetStaffList.clearParams();

        JSONObject obj = new JSONObject();
        try
        {
            // A JSONException here is only logged, and the request still goes out with whatever
            // fields were put before it.
            obj.put("merch_id", session.getProfile().merchId);
        } catch (JSONException e)
        {
            Log.e(TAG, "getServiceStaff: A problem occured requesting the service staff.");
            e.printStackTrace();
        }

        String data = obj.toString();
        Log.i(TAG, "getServiceStaff: Using data: " + data);

        requestGetStaffList.setParams("what", "staff", "service_id", String.valueOf(s.serviceId));
        requestGetStaffList.addParams("data", data);
        requestGetStaffList.execute();

        currentService = s;
    }

    /**
     * Fetches the stored settings of s and marks it as currentService. On success the reply under
     * PHP_SERVICE_GET_SETTINGS copies the settings into both currentService and the cached service
     * with the same id.
     */
    public void getServiceSettings(Service s)
    {
        if (requestGetServiceSettings == null)
            requestGetServiceSettings = new PHPRequest(appContext, session, this, Request.PHP_SERVICE_GET_SETTINGS, "getService.php");
        requestGetServiceSettings.clearParams();

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("service_id", s.serviceId);

        } catch (JSONException e)
        {
            Log.e(TAG, "getServiceSettings: A problem occured requesting the service settings.");
            e.printStackTrace();
        }

        String data = obj.toString();
        Log.i(TAG, "getServiceSettings: Using data: " + data);

        requestGetServiceSettings.setParams("what", "settings", "service_id", String.valueOf(s.serviceId));
        requestGetServiceSettings.addParams("data", data);
        requestGetServiceSettings.execute();

        currentService = s;
    }

    /**
     * Parses the last service-list reply into fresh lists and swaps them into the cache only once
     * everything has parsed. A JSONException returns false and leaves the old cache untouched.
     * mainGroup is reused rather than rebuilt, so it stays the same object across reloads.
     */
    private boolean loadServiceList()
    {
        final String response = requestServiceList.getResponse();

        ArrayList<Service> newListService = new ArrayList<Service>();
        ArrayList<ServiceGroup> newListServiceGroup = new ArrayList<ServiceGroup>();
        // Add the main group (orphans) service group which is used for service
        // that does not belong to any group
        newListServiceGroup.add(mainGroup);

        try
        {
            JSONObjectEx jsonResponse = new JSONObjectEx(response);

            JSONArrayEx jsonServices = jsonResponse.getJSONArray("services");
            for (int s = 0; s < jsonServices.length(); s++)
            {
                final Service service = new Service(jsonServices.getJSONObject(s));
                newListService.add(service);
            }

            JSONArrayEx jsonGroups = jsonResponse.getJSONArray("groups");
            for (int g = 0; g < jsonGroups.length(); g++)
            {
                final ServiceGroup group = new ServiceGroup(jsonGroups.getJSONObject(g));
                newListServiceGroup.add(group);
            }

            // Services without a group name get the mainGroup.name value.
            // That will allow the view to display it correctly
            for (Service s : newListService)
            {
                // A service with an empty group name is shown under mainGroup's name. Only the
                // name changes here; the groupId stays as parsed.
                if (s.groupName.equals(""))
                    s.groupName = mainGroup.name;
            }

        } catch (JSONException e)
        {
            Log.e(TAG, "An error occured while loading the service list.");
            return false;
        }

        // The cache is cleared and refilled only at this point, after all parsing has succeeded.
        listService.clear();
        listService.addAll(newListService);

        listServiceGroup.clear();
        listServiceGroup.addAll(newListServiceGroup);

        return true;
    }

    /**
     * Rebuilds the staff ids of the service named by currentService from the last staff reply. It
     * needs currentService to be set and present in the cache, and handleMessage checks that
     * lookup before calling. A reply that fails to parse returns false with no change to the
     * cache.
     */
    private boolean loadServiceStaffList()
    {
        final String response = requestGetStaffList.getResponse();
        ArrayList<Staff> listReceived = new ArrayList<Staff>();
        listReceived.clear();

        try
        {
            final JSONObjectEx jsonResponse = new JSONObjectEx(response);

            final JSONArrayEx jsonStaff = jsonResponse.getJSONArray("staff");
            for (int i = 0; i < jsonStaff.length(); i++)
            {
                final Staff staff = new Staff(jsonStaff.getJSONObject(i));
                listReceived.add(staff);
            }

        } catch (JSONException e)
        {
            Log.e(TAG, "An error occured while loading the service staffs list. (" + e.toString() + ")");
            return false;
        }

        // Go fetch the locally stored service
        
        Service s = getServiceById(currentService.serviceId);
        // The cached service's staff list is emptied and refilled with the ids from the reply,
        // then copied into currentService, which may be the cached service itself.
        List<Integer> staffList = s.getStaff();
        staffList.clear();

        for (Staff receivedStaff : listReceived)
            staffList.add(receivedStaff.staffId);
        
        // The ids are copied into a new list first. When currentService is the cached object s,
        // both share one staff list, and clearing it next would otherwise wipe the ids before they
        // could be added back.
        staffList = new ArrayList<Integer>(staffList);
        currentService.getStaff().clear();
        currentService.getStaff().addAll(staffList);

        return true;
    }

    /**
     * True once more than DATA_EXPIRED_TIMEOUT milliseconds have passed since tsServiceList. It is
     * always true after invalidateServiceList, because 0 plus 1 is below any real clock time.
     */
    public boolean isServiceListExpired()
    {
        final Date now = new Date();
        return tsServiceList + DATA_EXPIRED_TIMEOUT < now.getTime();
    }

    /**
     * Forces the next getServiceList to download, without touching the cached lists or the
     * listeners.
     */
    public void invalidateServiceList()
    {
        this.tsServiceList = 0;
    }

    /**
     * Same search as getServiceById, but it logs a warning whenever the id is not found, including
     * when the cache is empty.
     */
    public Service getServiceFromId(int serviceId)
    {
        Service s = null;
        for (Iterator<Service> iterator = listService.iterator(); iterator.hasNext();)
        {
            s = iterator.next();
            if (s.serviceId == serviceId)
                return s;
        }

        Log.w(TAG, "getServiceFromId: Couldn't find the requested service (serviceId:" + serviceId + ")");
        return null;
    }

    /**
     * Sends a new service with status Offline; a groupId of -1 goes out as group 0. The reply
     * under PHP_SERVICE_INSERTED writes the server's service_id into this same object and appends
     * it to the cache. From then on the caller's instance is the cached one.
     */
    public void insertService(Service service)
    {
        if (requestInsertService == null)
            requestInsertService = new PHPRequest(appContext, session, this, Request.PHP_SERVICE_INSERTED, "putService.php");
        requestInsertService.clearParams();

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("merch_id", session.getProfile().merchId);
            obj.put("status", AccountStatus.Offline.getValue()); // Always added

            // An unassigned group (-1) is sent as group 0
            if (service.groupId == -1)
                obj.put("group_id", 0);
            else
                obj.put("group_id", service.groupId);

            obj.put("name", service.name);
            obj.put("short_desc", service.shortDesc);
            obj.put("long_desc", service.longDesc);
            // location must not be null: toString is called on it, and only JSONException is
            // caught around it.
            obj.put("location", service.location.toString());
            obj.put("instructions", service.instructions);
            obj.put("price", service.price);
            obj.put("duration", service.duration);

        } catch (JSONException e)
        {
            Log.e(TAG, "insertService: A problem occured inserting a service.");
            e.printStackTrace();
        }

        String data = obj.toString();
        Log.i(TAG, "insertService: Using data: " + data);

        requestInsertService.setParams("op", "insert", "what", "service");
        // merch_id goes out both as a request parameter and inside the data JSON.
        requestInsertService.addParams("merch_id", String.valueOf(session.getProfile().merchId));
        requestInsertService.addParams("data", data);
        requestInsertService.execute();

        currentService = service;
    }

    /**
     * Sends a new group with its name and short description. On success the reply writes the new
     * group_id into this same object and adds it to listServiceGroup.
     */
    public void insertServiceGroup(ServiceGroup g)
    {
        if (requestInsertGroup == null)
            requestInsertGroup = new PHPRequest(appContext, session, this, Request.PHP_SERVICE_GROUP_INSERTED, "putService.php");
        requestInsertGroup.clearParams();

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("merch_id", session.getProfile().merchId);
            obj.put("name", g.name);
            obj.put("short_desc", g.shortDesc);

        } catch (JSONException e)
        {
            Log.e(TAG, "insertServiceGroup: A problem occured inserting a group.");
            e.printStackTrace();
        }

        String data = obj.toString();
        Log.i(TAG, "insertServiceGroup: Using data: " + data);

        requestInsertGroup.setParams("op", "insert", "what", "group");
        requestInsertGroup.addParams("merch_id", String.valueOf(session.getProfile().merchId));
        requestInsertGroup.addParams("data", data);
        requestInsertGroup.execute();

        currentGroup = g;
    }

    /**
     * Goes through ServiceAPI instead of PHPRequest. This provider is set as the API's default
     * listener and the call carries REQUEST_UPDATE_STATUS, so the reply lands in
     * onAPIMethodCompleted or onAPIMethodFailed. A null service is only logged, and no listener
     * hears about it.
     */
    public void updateStatus(Service s, AccountStatus newStatus)
    {
        if (s == null)
        {
            Log.e(TAG, "updateStatus: The service is null; impossible to update the status.");
        } else
        {
            JSONObjectEx json = new JSONObjectEx();
            try
            {
                json.put("service_id", s.serviceId);
                json.put("status", newStatus.getValue());

            } catch (Exception e)
            {
                // Any exception while building the JSON is only logged, and the call still goes
                // out.
                Log.e(TAG, "updateStatus: An error occured while creating the JSON data.");
            }

            // Registered before the call so that the call's reply comes back to this provider's
            // callback methods.
            eldanoApp.getApi().setDefaultCallWeakRefListener(this);
            serviceApi.updateStatus(REQUEST_UPDATE_STATUS, json);
            currentService = s;
        }
    }

    /**
     * Sends every editable field of s. On success the reply handler merges s into the cached
     * service with the same id. If the group has changed, it also starts a full reload of the
     * list.
     */
    public void updateService(Service s)
    {
        if (requestUpdateService == null)
            requestUpdateService = new PHPRequest(appContext, session, this, Request.PHP_SERVICE_UPDATED, "putService.php");
        requestUpdateService.clearParams();

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("service_id", s.serviceId);
            obj.put("merch_id", session.getProfile().merchId);

            // An unassigned group (-1) is sent as group 0
            if (s.groupId == -1)
                obj.put("group_id", 0);
            else
                obj.put("group_id", s.groupId);

            // status and location must both be set, since getValue and toString are called on them
            // outside any null check.
            obj.put("status", s.status.getValue());
            obj.put("approval_mode", s.approvalMode);
            obj.put("name", s.name);
            obj.put("short_desc", s.shortDesc);
            obj.put("long_desc", s.longDesc);
            obj.put("location", s.location.toString());
            obj.put("instructions", s.instructions);
            obj.put("price", s.price);
            obj.put("duration", s.duration);
            obj.put("spacing_before", s.spaceBefore);
            obj.put("spacing_after", s.spaceAfter);

        } catch (JSONException e)
        {
            Log.e(TAG, "updateService: A problem occured inserting a service.");
            e.printStackTrace();
        }

        String data = obj.toString();
        Log.i(TAG, "updateService: Using data: " + data);

        requestUpdateService.setParams("op", "update", "what", "service");
        requestUpdateService.addParams("merch_id", String.valueOf(session.getProfile().merchId));
        requestUpdateService.addParams("data", data);
        requestUpdateService.execute();

        currentService = s;
    }

    /**
     * Sends the group's name and short description under its id. On success the reply merges
     * currentGroup into the cached group with that id.
     */
    public void updateServiceGroup(ServiceGroup g)
    {
        if (requestUpdateGroup == null)
            requestUpdateGroup = new PHPRequest(appContext, session, this, Request.PHP_SERVICE_GROUP_UPDATED, "putService.php");
        requestUpdateGroup.clearParams();

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("group_id", g.groupId);
            obj.put("merch_id", session.getProfile().merchId);
            obj.put("name", g.name);
            obj.put("short_desc", g.shortDesc);

        } catch (JSONException e)
        {
            Log.e(TAG, "insertServiceGroup: A problem occured inserting a group.");
            e.printStackTrace();
        }

        String data = obj.toString();
        Log.i(TAG, "updateServiceGroup: Using data: " + data);

        requestUpdateGroup.setParams("op", "update", "what", "group");
        requestUpdateGroup.addParams("merch_id", String.valueOf(session.getProfile().merchId));
        requestUpdateGroup.addParams("data", data);
        requestUpdateGroup.execute();

        currentGroup = g;
    }
    
    /**
     * Uploads a new service image.
     * 
     * @param s  Current service
     * @param b  Bitmap representing the uploaded image
     * @param l  Listener notified with the result of the upload
     */
    public void updateServiceImage(Service s, Bitmap b, CameraListener l)
    {
        // A pictureId of 0 or less means the service has no picture yet, so the upload is an
        // insert. Above 0 it is an update naming that picture. Example: pictureId 0 sends op
        // insert with only service_id; pictureId 42 sends op update with picture_id 42.
        if (requestImageUpload == null)
            requestImageUpload = new PHPRequest(appContext, session, this, Request.PHP_IMAGE_SENT, "putPicture.php");

        // Do we have an existing picture?
        if (s.pictureId <= 0)
            // No, this is the first time we upload a picture
            requestImageUpload.setParams("what", "picture", "op", "insert", "service_id", String.valueOf(s.serviceId));
        else
        {
            // Yes, there's an existing picture
            requestImageUpload.setParams("what", "picture", "op", "update", "service_id", String.valueOf(s.serviceId));
            requestImageUpload.addParams("picture_id", String.valueOf(s.pictureId));
        }

        // We'll close the loop with that data
        ImageUploadData data = new ImageUploadData();
        // The clone keeps the service id and old picture fields as they were at call time, and the
        // listener travels in the same tag. The reply therefore finds its target without reading
        // currentService.
        data.service = s.clone();
        data.listener = l;
        requestImageUpload.setTag(data);

        requestImageUpload.setUploadImage(b);
        requestImageUpload.execute();
    }

    /**
     * Sends the service's current picprofile_id in an update so the server can clear the picture.
     * The reply under PHP_IMAGE_EMPTY hands the listener a clone of the clone taken here and
     * leaves the cached service as it was.
     */
    public void emptyServiceImage(Service s, CameraListener l)
    {
        if (requestImageEmpty == null)
            requestImageEmpty = new PHPRequest(appContext, session, this, Request.PHP_IMAGE_EMPTY, "putService.php");
        requestImageEmpty.clearParams();

        requestImageEmpty.setParams("what", "service", "op", "update", "merch_id", String.valueOf(s.serviceId));

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("service_id", s.serviceId);
            obj.put("picprofile_id", s.pictureId);

        } catch (JSONException e)
        {
            Log.e(TAG, "emptyServiceImage: A problem occured updating a service image.");
            e.printStackTrace();
        }

        String data = obj.toString();
        Log.i(TAG, "emptyServiceImage: Using data: " + data);
                                      
        requestImageEmpty.addParams("data", data);

        // We'll close the loop with that data
        ImageUploadData data2 = new ImageUploadData();
        data2.service = s.clone();
        data2.listener = l;
        requestImageEmpty.setTag(data2);

        requestImageEmpty.execute();
    }
    
    /**
     * Same insert-or-update choice as updateServiceImage, keyed by the group's pictureId and
     * group_id. The reply arrives under PHP_SERVICE_GROUP_IMAGE_UPLOAD.
     */
    public void updateServiceGroupImage(ServiceGroup g, Bitmap b, GroupCameraListener l)
    {
        if (requestImageUploadGroup == null)
            requestImageUploadGroup = new PHPRequest(appContext, session, this, Request.PHP_SERVICE_GROUP_IMAGE_UPLOAD, "putPicture.php");

        // Do we have an existing picture?
        if (g.pictureId <= 0)
            // No, this is the first time we upload a picture
            requestImageUploadGroup.setParams("what", "picture", "op", "insert", "group_id", String.valueOf(g.groupId));
        else
        {
            // Yes, there's an existing picture
            requestImageUploadGroup.setParams("what", "picture", "op", "update", "group_id", String.valueOf(g.groupId));
            requestImageUploadGroup.addParams("picture_id", String.valueOf(g.pictureId));
        }

        // We'll close the loop with that data
        GroupImageUploadData data = new GroupImageUploadData();
        // The tag carries a clone of the group and the listener, so the reply handler finds the
        // group by the clone's id.
        data.serviceGroup = g.clone();
        data.listener = l;
        requestImageUploadGroup.setTag(data);

        requestImageUploadGroup.setUploadImage(b);
        requestImageUploadGroup.execute();
    }
    
    /**
     * Group version of emptyServiceImage. The reply hands the listener a clone of the group clone
     * taken here, and the cache is not changed.
     */
    public void emptyServiceGroupImage(ServiceGroup g, GroupCameraListener l)
    {
        if (requestImageEmptyGroup == null)
            requestImageEmptyGroup = new PHPRequest(appContext, session, this, Request.PHP_SERVICE_GROUP_IMAGE_EMPTY, "putService.php");
        requestImageEmptyGroup.clearParams();

        requestImageEmptyGroup.setParams("what", "group", "op", "update", "merch_id", String.valueOf(g.groupId));

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("group_id", g.groupId);
            obj.put("picprofile_id", g.pictureId);

        } catch (JSONException e)
        {
            Log.e(TAG, "emptyServiceGroupImage: A problem occured updating a service group image.");
            e.printStackTrace();
        }

        String data = obj.toString();
        Log.i(TAG, "emptyServiceGroupImage: Using data: " + data);
                                      
        requestImageEmptyGroup.addParams("data", data);

        // We'll close the loop with that data
        GroupImageUploadData data2 = new GroupImageUploadData();
        data2.serviceGroup = g.clone();
        data2.listener = l;
        requestImageEmptyGroup.setTag(data2);

        requestImageEmptyGroup.execute();
    }

    /**
     * Sends the whole staff id list of s as a JSON array. Example: staff ids 3 and 7 go out as
     * staff_list [3,7], and an empty staff list goes out as an empty array. On success the reply
     * merges s into the cached service.
     */
    public void updateServiceStaff(Service s)
    {
        if (requestUpdateServiceStaff == null)
            requestUpdateServiceStaff = new PHPRequest(appContext, session, this, Request.PHP_SERVICE_UPDATED_STAFF, "putService.php");
        requestUpdateServiceStaff.clearParams();

        JSONObject obj = new JSONObject();
        JSONArray newStaffList = new JSONArray();

        try
        {
            obj.put("service_id", s.serviceId);
            obj.put("merch_id", session.getProfile().merchId);
            for (int staffId : s.getStaff())
            {
                newStaffList.put(staffId);
            }
            obj.put("staff_list", newStaffList);

        } catch (JSONException e)
        {
            Log.e(TAG, "requestUpdateServiceStaff: A problem occured updating the service staff.");
            e.printStackTrace();
        }

        String data = obj.toString();
        Log.i(TAG, "requestUpdateServiceStaff: Using data: " + data);

        requestUpdateServiceStaff.setParams("op", "update", "what", "staff");
        requestUpdateServiceStaff.addParams("data", data);
        requestUpdateServiceStaff.execute();

        currentService = s;
    }

    /**
     * Only settings updates use the KeepLatestRequest queue mode. With reset true, the settings
     * field is sent as an empty string instead of s.settings. currentService is not touched; the
     * reply reads its target from the tag clone instead.
     */
    public void updateServiceSettings(Service s, boolean reset)
    {
        if (requestUpdateServiceSettings == null)
            requestUpdateServiceSettings = new PHPRequest(appContext, session, this, Request.PHP_SERVICE_UPDATED_SETTINGS, "putService.php", PHPRequest.QueueMode.KeepLatestRequest);
        requestUpdateServiceSettings.clearParams();

        JSONObjectEx obj = new JSONObjectEx();

        try
        {
            obj.put("service_id", s.serviceId);

            if (reset == true)
            {
                // If reset is specified, we send an empty string...
                // This is the value we want to send to the server which would
                // reset the setting of the service
                obj.put("settings_json", "");
            } else
                obj.put("settings_json", s.settings.toJSON().toString());

        } catch (JSONException e)
        {
            Log.e(TAG, "requestUpdateServiceSettings: A problem occured updating the service settings.");
            e.printStackTrace();
        }

        String data = obj.toString();
        Log.i(TAG, "requestUpdateServiceSettings: Using data: " + data);

        requestUpdateServiceSettings.setParams("op", "update", "what", "service", "service_id", String.valueOf(s.serviceId));
        requestUpdateServiceSettings.addParams("data", data);

        // The clone also carries the settings that the reply handler copies into the cached
        // service on success.
        requestUpdateServiceSettings.setTag(s.clone());

        requestUpdateServiceSettings.execute();
    }

    /**
     * Only deletions use the KeepAllRequests queue mode. The clone in the tag, not currentService,
     * tells the reply which service to drop from the cache and which name to show in the toast.
     */
    public void deleteService(Service s)
    {
        if (requestDeleteService == null)
            requestDeleteService = new PHPRequest(appContext, session, this, Request.PHP_SERVICE_DELETED, "putService.php", PHPRequest.QueueMode.KeepAllRequests);
        requestDeleteService.clearParams();

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("service_id", s.serviceId);
            obj.put("merch_id", session.getProfile().merchId);

        } catch (JSONException e)
        {
            Log.e(TAG, "deleteService: A problem occured deleting the service.");
            e.printStackTrace();
        }

        String data = obj.toString();
        Log.i(TAG, "deleteService: Deleting data: " + data);

        requestDeleteService.setParams("op", "delete", "what", "service", "data", data);
        requestDeleteService.setTag(s.clone());
        requestDeleteService.execute();
    }

    /**
     * The reply under PHP_SERVICE_GROUP_DELETED removes the cached group with currentGroup's id
     * and moves that group's services to group 0.
     */
    public void deleteGroup(ServiceGroup g)
    {
        if (requestDeleteGroup == null)
            requestDeleteGroup = new PHPRequest(appContext, session, this, Request.PHP_SERVICE_GROUP_DELETED, "putService.php");
        requestDeleteGroup.clearParams();

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("group_id", g.groupId);
            obj.put("merch_id", session.getProfile().merchId);

        } catch (JSONException e)
        {
            Log.e(TAG, "deleteGroup: A problem occured deleting the group.");
            e.printStackTrace();
        }

        String data = obj.toString();
        Log.i(TAG, "deleteGroup: Deleting data: " + data);

        requestDeleteGroup.setParams("op", "delete", "what", "group", "data", data);
        requestDeleteGroup.execute();

        currentGroup = g;
    }

    /**
     * A null listener throws IllegalArgumentException. A listener that is already present, as
     * judged by equals, is not added a second time, so it is told of each event only once.
     */
    public void registerServiceOperationListener(OperationListener l)
    {
        if (l == null)
            throw new IllegalArgumentException("Can't provided a null service list listener.");

        if (!listOperationListeners.contains(l))
            listOperationListeners.add(l);
    }
    
    /**
     * Same rules as registerServiceOperationListener, applied to the group listener list.
     */
    public void registerServiceGroupOperationListener(GroupOperationListener l)
    {
        if (l == null)
            throw new IllegalArgumentException("Can't provided a null group list listener.");

        if (!listGroupOperationListeners.contains(l))
            listGroupOperationListeners.add(l);
    }

    /**
     * A null listener throws. Removing a listener that was never registered does nothing.
     */
    public void unregisterServiceOperationListener(OperationListener l)
    {
        if (l == null)
            throw new IllegalArgumentException("Can't provided a null service list listener.");

        listOperationListeners.remove(l);
    }
    
    public void unregisterServiceGroupOperationListener(GroupOperationListener l)
    {
        if (l == null)
            throw new IllegalArgumentException("Can't provided a null group list listener.");

        listGroupOperationListeners.remove(l);
    }
    
    /**
     * Every listener gets the same copy of the list, so later additions or removals in the cache
     * do not show up in what they hold. The Service objects inside are still the cached ones.
     */
    private void invokeServiceListListeners()
    {
        if (listOperationListeners.isEmpty())
            return;

        ArrayList<Service> safeList = new ArrayList<Service>(listService);
        for (OperationListener l : listOperationListeners)
        {
            l.onServiceListChanged(safeList);
        }
    }
    
    /**
     * Sends a copy of the group list to the service operation listeners. Group operation listeners
     * are not called here.
     */
    private void invokeServiceGroupListListeners()
    {
        if (listOperationListeners.isEmpty())
            return;
        
        ArrayList<ServiceGroup> safeList = new ArrayList<ServiceGroup>(listServiceGroup);
        for (OperationListener l : listOperationListeners)
        {
            l.onServiceGroupListChanged(safeList);
        }
    }
    
    /**
     * Dispatches on msg.what, the code each PHPRequest was built with, and reads the reply from
     * that request's field rather than from msg. dNow is taken once on entry, so a freshness stamp
     * records when the reply was handled. Codes not listed fall to default and are ignored.
     */
    @Override
    public void handleMessage(Message msg)
    {
        final Date dNow = new Date();
        Log.d(TAG, String.format("handleMessage(): msg = %s", msg));

        switch (msg.what)
        {
        case Request.PHP_SERVICELIST_RECEIVED: // service list
            ServiceResult result = new ServiceResult();
            result.service = null;
            result.operationType = ServiceResult.OperationType.GetList;

            // Requested succesfully?
            if (!requestServiceList.hasSucceeded())
            {
                result.resultType = ServiceResult.ResultType.Failure;
                Log.e(TAG, "The service list couldn't be retrieved. Error code = " + requestServiceList.getJSONResult());
            } else
            {
                // Parse the list
                if (loadServiceList())
                {
                    // Everyone got informed
                    invokeServiceListListeners();
                    invokeServiceGroupListListeners();

                    // We're done at this point
                    result.resultType = ServiceResult.ResultType.Success;
                    tsServiceList = dNow.getTime();
                }
                else
                    result.resultType = ServiceResult.ResultType.Failure;
            }

            // Iterates over a copy so that a listener can register or unregister while it is being
            // told, without disturbing this loop.
            for (OperationListener l : new ArrayList<OperationListener>(listOperationListeners))
                l.onServiceOperationComplete(result);
            break;

        case Request.PHP_SERVICE_GET_SETTINGS: // get service settings
            result = new ServiceResult();
            result.service = currentService;
            result.operationType = ServiceResult.OperationType.GetSettings;

            if (!requestGetServiceSettings.hasSucceeded())
            {
                Log.e(TAG, "The service settings couldn't be retrieved. Error code = " + requestGetServiceSettings.getJSONResult());
                result.resultType = ServiceResult.ResultType.Failure;
            } else
            {
                result.resultType = ServiceResult.ResultType.Success;

                // The settings are stored only if the service is still cached. If it is missing,
                // break leaves the switch before listeners receive any result.
                final Service s = getServiceById(currentService.serviceId);
                if (s == null)
                {
                    Log.e(TAG, "Request.PHP_SERVICE_GET_SETTINGS: Can't seem to find the service (" + currentService.serviceId + "); which is weird at this stage.");
                    break;
                }

                final String response = requestGetServiceSettings.getResponse();
                JSONObjectEx jsonData;
                ServiceSettings serviceSetting;
                try
                {
                    jsonData = new JSONObjectEx(response);
                    serviceSetting = new ServiceSettings(jsonData);

                    // Both objects get the settings because currentService may be a separate
                    // object from the cached one. resultType was set to Success before parsing,
                    // and a JSONException only logs, so listeners get Success either way.
                    currentService.settings.set(serviceSetting);
                    s.settings.set(serviceSetting);

                } catch (JSONException e)
                {
                    Log.e(TAG, "An error occured while getting the service settings.");
                }
            }

            for (OperationListener l : listOperationListeners)
                l.onServiceOperationComplete(result);
            break;

        case Request.PHP_SERVICE_UPDATED_SETTINGS: // update service settings
            result = new ServiceResult();
            // The tag clone from updateServiceSettings is used here because that call never sets
            // currentService.
            result.service = (Service)requestUpdateServiceSettings.getTag();
            result.operationType = ServiceResult.OperationType.UpdateSettings;

            // Did it work?
            if (!requestUpdateServiceSettings.hasSucceeded())
            {
                Log.e(TAG, "The service settings couldn't be updated. Error code = " + requestUpdateServiceSettings.getJSONResult());
                result.resultType = ServiceResult.ResultType.Failure;
            } else
            {
                result.resultType = ServiceResult.ResultType.Success;

                final Service s = getServiceById(result.service.serviceId);
                if (s == null)
                {
                    Log.e(TAG, "Request.PHP_SERVICE_UPDATED_SETTINGS: Can't seem to find the service (" + currentService.serviceId + "); which is weird at this stage.");
                    break;
                }

                // Copies the settings that were sent into the cached service. A service missing
                // from the cache ends the case before listeners are told.
                s.settings.set(result.service.settings);
            }

            for (OperationListener l : listOperationListeners)
                l.onServiceOperationComplete(result);
            break;

        case Request.PHP_SERVICE_GROUP_IMAGE_UPLOAD: // group image upload
            // The tag holds the group clone and the listener stored by updateServiceGroupImage.
            GroupImageUploadData groupImageData = (GroupImageUploadData)requestImageUploadGroup.getTag();

            if (requestImageUploadGroup.hasSucceeded())
            {
                ServiceGroup initialGroup = groupImageData.serviceGroup;
                ServiceGroup g = getServiceGroupById(initialGroup.groupId);
                if (g == null)
                {
                    Log.e(TAG, "Request.PHP_SERVICE_GROUP_IMAGE_UPLOAD: Can't seem to find the group (" + currentGroup.groupId + "); which is weird at this stage.");
                    break;
                }

                // Get JSON data received
                String newRemoteUrl = initialGroup.imageRemoteUrl;
                int newPictureId = initialGroup.pictureId;
                try
                {
                    JSONObjectEx jsonResponse = new JSONObjectEx(requestImageUploadGroup.getResponse());
                    // The reply's data field holds JSON inside a string, so it is parsed a second
                    // time. If either parse or any field read fails, the old url and picture id
                    // from the tag clone are kept.
                    JSONObjectEx jsonData = new JSONObjectEx(jsonResponse.getString("data"));

                    // Get downloadable picture path
                    newRemoteUrl = jsonData.getString("link");
                    newPictureId = jsonData.getInt("picture_id");

                } catch (JSONException e)
                {
                    Log.e(TAG, "The user has updated an existing image. Let's move on..");
                }

                // Update image URL
                g.pictureId = newPictureId;
                g.imageRemoteUrl = newRemoteUrl;
                // The cached group gets the new picture fields. The listener receives a clone, so
                // changes it makes do not reach the cache.
                final ServiceGroup safeGroup = g.clone();

                // Close the loop to the caller
                groupImageData.listener.onGroupImageUploaded(true, safeGroup);
            } else
            {
                // Unsuccessful, let them know
                Log.e(TAG, "The group image couldn't be uploaded to the eldano cloud. Error code = " + requestImageUploadGroup.getJSONResult());
                groupImageData.listener.onGroupImageUploaded(false, null);
            }

            break;

        case Request.PHP_SERVICE_GROUP_DELETED: // delete group
            ServiceGroupResult groupResult = new ServiceGroupResult();
            groupResult.group = currentGroup;
            groupResult.operationType = ServiceGroupResult.OperationType.Delete;
            
            if (requestDeleteGroup.hasSucceeded())
            {
                groupResult.resultType = ServiceGroupResult.ResultType.Success;
                // break right after remove ends the for-each before its iterator advances over the
                // changed list, which would otherwise throw ConcurrentModificationException.
                for (ServiceGroup g : listServiceGroup)
                {
                    // Found the group that has to be delete?
                    if (g.groupId == currentGroup.groupId)
                    {
                        // Remove it
                        listServiceGroup.remove(g);

                        // Also update any services attached to that group
                        // to set them to group (0) which is the main group
                        for (Service s : listService)
                        {
                            // Example: deleting group 5 turns every cached service with groupId 5
                            // into groupId 0, so each one then lists under mainGroup.
                            if (s.groupId == g.groupId)
                                s.groupId = 0;
                        }

                        break;
                    }
                }

                // The toast takes its name from currentGroup, which still holds the removed
                // group's fields.
                eldanoApp.toastSuccess(String.format(eldanoApp.getString(R.string.service_group_toast_delete_done_one), currentGroup.name), Toast.LENGTH_LONG);
            } else
            {
                Log.e(TAG, "The group couldn't be deleted. Error code = " + requestDeleteGroup.getJSONResult());
                groupResult.resultType = ServiceGroupResult.ResultType.Failure;
            }

            // Group listeners
            for (GroupOperationListener l : listGroupOperationListeners)
                l.onGroupOperationComplete(groupResult);

            // Service listeners
            {
                // Group listeners are told first. Then each service listener gets the service list
                // whether or not the delete worked, and the group list only on Success.
                final ArrayList<Service> safeServices = new ArrayList<Service>(listService);
                final ArrayList<ServiceGroup> safeGroup = new ArrayList<ServiceGroup>(listServiceGroup);

                for (OperationListener l : listOperationListeners)
                {
                    // The service list obviously changed
                    l.onServiceListChanged(safeServices);

                    // The group as well if the deletion succeeded
                    if (groupResult.resultType == ServiceGroupResult.ResultType.Success)
                        l.onServiceGroupListChanged(safeGroup);
                }
            }
            
            break;

        case Request.PHP_SERVICE_GROUP_UPDATED: // update group
            groupResult = new ServiceGroupResult();
            groupResult.group = currentGroup;
            groupResult.operationType = ServiceGroupResult.OperationType.Update;

            if (!requestUpdateGroup.hasSucceeded())
            {
                Log.e(TAG, "The groupd couldn't be updated. Error code = " + requestUpdateGroup.getJSONResult());
                groupResult.resultType = ServiceGroupResult.ResultType.Failure;
            } else
            {
                groupResult.resultType = ServiceGroupResult.ResultType.Success;
                // A group missing from the cache is skipped without a log, and listeners still get
                // Success.
                ServiceGroup g = getServiceGroupById(currentGroup.groupId);
                if (g != null)
                    g.merge(currentGroup);
            }

            for (GroupOperationListener l : listGroupOperationListeners)
                l.onGroupOperationComplete(groupResult);
            break;

        case Request.PHP_SERVICE_GROUP_INSERTED: // insert group
            groupResult = new ServiceGroupResult();
            groupResult.group = currentGroup;
            groupResult.operationType = ServiceGroupResult.OperationType.Insert;

            // Did it work?
            if (!requestInsertGroup.hasSucceeded())
            {
                Log.e(TAG, "The group couldn't be inserted. Error code = " + requestInsertGroup.getJSONResult());
                groupResult.resultType = ServiceGroupResult.ResultType.Failure;
            } 
            else
            {
                groupResult.resultType = ServiceGroupResult.ResultType.Success;
                
                // The new id is read from the object under data. Any exception, including a
                // missing field, turns the result into Failure before the group is added.
                final String response = requestInsertGroup.getResponse();
                try
                {
                    JSONObjectEx jsonResponse = new JSONObjectEx(response);
                    JSONObjectEx jsonData = jsonResponse.getJSONObject("data");

                    // Set the group id
                    int newGroupId = jsonData.getInt("group_id");
                    currentGroup.groupId = newGroupId;

                    // Add it to the list of groups
                    listServiceGroup.add(currentGroup);
                } catch (Exception e)
                {
                    Log.e(TAG, "handleMessage: An error occured retrieving the new group id.");
                    groupResult.resultType = ServiceGroupResult.ResultType.Failure;
                }
            }

            for (GroupOperationListener l : listGroupOperationListeners)
                l.onGroupOperationComplete(groupResult);

            // The group list has changed
            {
                // The group list goes out only on Success. Service listeners get no
                // operation-complete result for a group insert.
                final ArrayList<ServiceGroup> safeList = new ArrayList<ServiceGroup>(listServiceGroup);
                for (OperationListener l : listOperationListeners)
                {
                    if (groupResult.resultType == ServiceGroupResult.ResultType.Success)
                        l.onServiceGroupListChanged(safeList);
                }
            }
            
            break;

        case Request.PHP_SERVICE_INSERTED: // insert service
            result = new ServiceResult();
            result.service = currentService;
            result.operationType = ServiceResult.OperationType.Insert;
            
            // Did it work?
            if (!requestInsertService.hasSucceeded())
            {
                Log.e(TAG, "The service couldn't be inserted. Error code = " + requestInsertService.getJSONResult());
                result.resultType = ServiceResult.ResultType.Failure;
            } 
            else
            {
                result.resultType = ServiceResult.ResultType.Success;
                
                // Same shape as the group insert: service_id is read from the data object and
                // written into currentService. currentService itself is then appended, and any
                // exception turns the result into Failure.
                final String response = requestInsertService.getResponse();
                try
                {
                    JSONObjectEx jsonResponse = new JSONObjectEx(response);
                    JSONObjectEx jsonData = jsonResponse.getJSONObject("data");

                    // Set the service id
                    int newServiceId = jsonData.getInt("service_id");
                    currentService.serviceId = newServiceId;

                    // Add it to the list of services
                    listService.add(currentService);

                } catch (Exception e)
                {
                    Log.e(TAG, "handleMessage: An error occured retrieving the new service id.");
                    result.resultType = ServiceResult.ResultType.Failure;
                }
            }

            {
                // The copy is taken once, after the cache update. Each listener gets the operation
                // result first, then the changed list on Success.
                final ArrayList<Service> safeList = new ArrayList<Service>(listService);
                for (OperationListener l : listOperationListeners)
                {
                    l.onServiceOperationComplete(result);
                    
                    // The list changed
                    if (result.resultType == ServiceResult.ResultType.Success)
                        l.onServiceListChanged(safeList);
                }
            }
            
            break;

        case Request.PHP_SERVICE_UPDATED_STAFF: // update service staff
            result = new ServiceResult();
            result.service = currentService;
            result.operationType = ServiceResult.OperationType.Update;

            // Did it work?
            if (!requestUpdateServiceStaff.hasSucceeded())
            {
                Log.e(TAG, "The service and its attached staff couldn't be updated. Error code = " + requestUpdateServiceStaff.getJSONResult());
                result.resultType = ServiceResult.ResultType.Failure;
            } else
            {
                result.resultType = ServiceResult.ResultType.Success;

                // The caller's service is merged into the cached one, then the per-listener staff
                // notices go out. After that, all listeners get the Update result.
                Service s = getServiceById(currentService.serviceId);
                if (s != null)
                    s.merge(currentService);

                // Each listener gets its own clone.
                for (OperationListener l : listOperationListeners)
                    l.onServiceStaffListChanged(s.clone());
            }

            for (OperationListener l : listOperationListeners)
                l.onServiceOperationComplete(result);
            break;

        case Request.PHP_SERVICE_UPDATED: // update service
            result = new ServiceResult();
            result.service = currentService;
            result.operationType = ServiceResult.OperationType.Update;

            // Did it work?
            if (!requestUpdateService.hasSucceeded())
            {
                Log.e(TAG, "The service couldn't be updated. Error code = " + requestUpdateService.getJSONResult());
                result.resultType = ServiceResult.ResultType.Failure;
            } else
            {
                result.resultType = ServiceResult.ResultType.Success;
                
                // Update the local version
                final Service s = getServiceById(currentService.serviceId);

                // The group ids are compared before merge runs, while the cached service still
                // holds its old group. getServiceList(true) only starts a download, so merge still
                // runs now, and the reloaded list replaces the cache when its reply arrives.
                if (s != null && s.groupId != currentService.groupId)
                {
                    // If it was moved to a new group or removed from group,
                    // we force a refresh of the list
                    getServiceList(true);
                }
                
                if (s != null)
                    s.merge(currentService);
            }

            for (OperationListener l : listOperationListeners)
                l.onServiceOperationComplete(result);
            break;

        case Request.PHP_SERVICE_DELETED: // delete service
            result = new ServiceResult();
            // The tag clone from deleteService names the deleted service, independent of
            // currentService.
            result.service = (Service)requestDeleteService.getTag();
            result.operationType = ServiceResult.OperationType.Delete;

            // Did it work?
            if (requestDeleteService.hasSucceeded())
            {
                result.resultType = ServiceResult.ResultType.Success;

                // Update the local version
                for (Service s : listService)
                {
                    // Matching is by id, since the tag holds a clone and not the cached object.
                    // break after remove keeps the for-each from advancing over the changed list.
                    if (s.serviceId == result.service.serviceId)
                    {
                        listService.remove(s);
                        break;
                    }
                }

                // The toast uses the clone's name, which is still available after the cached
                // object is removed.
                eldanoApp.toastSuccess(String.format(eldanoApp.getString(R.string.service_toast_delete_done_one), result.service.name), Toast.LENGTH_LONG);
            } else
            {
                Log.e(TAG, "The service couldn't be deleted. Error code = " + requestDeleteService.getJSONResult());
                result.resultType = ServiceResult.ResultType.Failure;
            }

            {
                final ArrayList<Service> safeList = new ArrayList<Service>(listService);
                for (OperationListener l : listOperationListeners)
                {
                    l.onServiceOperationComplete(result);
                    
                    // The list changed
                    if (result.resultType == ServiceResult.ResultType.Success)
                        l.onServiceListChanged(safeList);
                }
            }
            
            break;

        // Reply to getServiceStaff. No onServiceOperationComplete is sent on any path here; a
        // failed request only logs.
        case Request.PHP_STAFFLIST_RECEIVED: // service staff list
            // Did it work?
            if (!requestGetStaffList.hasSucceeded())
            {
                Log.e(TAG, "The staff list couldn't be retrieved. Error code = " + requestGetStaffList.getJSONResult());
            } else
            {
                Service s = getServiceById(currentService.serviceId);
                if (s == null)
                {
                    Log.e(TAG, "handleMessage: The current service doesn't seem to exist into the local list.");
                    break;
                }

                // loadServiceStaffList refills the cached service's staff ids and copies them into
                // currentService, and merge then folds currentService back into s. Listeners
                // receive currentService itself, not a clone, and the list freshness stamp is
                // renewed.
                loadServiceStaffList();
                s.merge(currentService);

                for (OperationListener l : listOperationListeners)
                    l.onServiceStaffListChanged(currentService);

                tsServiceList = dNow.getTime();
            }
            break;

        case Request.PHP_IMAGE_SENT: // service image upload
            // Get context information
            ImageUploadData data = (ImageUploadData)requestImageUpload.getTag();

            if (requestImageUpload.hasSucceeded())
            {
                // The service is looked up by the tag clone's id, so the cached object, not the
                // clone, gets the new picture fields.
                Service initalService = data.service;
                Service s = getServiceById(initalService.serviceId);

                // Ensure the service is still in the local list
                if (s == null)
                {
                    // When the service is missing from the cache and currentService is set, the
                    // case ends with a log, and the listener is not called.
                    if (currentService != null)
                    {
                        Log.e(TAG, "Request.PHP_IMAGE_SENT: Can't seem to find the service (" + currentService.serviceId + "); which is weird at this stage.");
                        break;
                    }
                }

                // Get JSON data received
                String newRemoteUrl = initalService.imageRemoteUrl;
                int newPictureId = initalService.pictureId;
                try
                {
                    // As for groups, data is JSON inside a string and is parsed twice. A failure
                    // keeps the old url and picture id from the clone.
                    JSONObjectEx jsonResponse = new JSONObjectEx(requestImageUpload.getResponse());
                    JSONObjectEx jsonData = new JSONObjectEx(jsonResponse.getString("data"));

                    // Get downloadable picture path
                    newRemoteUrl = jsonData.getString("link");
                    newPictureId = jsonData.getInt("picture_id");

                } catch (JSONException e)
                {
                    Log.e(TAG, "The user has updated an existing image. Let's move on..");
                }

                // Update image URL
                s.pictureId = newPictureId;
                s.imageRemoteUrl = newRemoteUrl;
                // The listener receives a clone of the updated cached service, not the cached
                // object itself.
                final Service safeService = s.clone();

                // Close the loop to the caller
                data.listener.onServiceImageUploaded(true, safeService);
            } else
            {
                // Unsuccessful, let them know
                Log.e(TAG, "The staff image couldn't be uploaded to the eldano cloud. Error code = " + requestImageUpload.getJSONResult());
                data.listener.onServiceImageUploaded(false, null);
            }

            break;

        case Request.PHP_IMAGE_EMPTY: // service image empty
            // Get the context data
            data = (ImageUploadData)requestImageEmpty.getTag();

            if (requestImageEmpty.hasSucceeded())
            {
                // The cached service is neither looked up nor changed here. The listener receives
                // a fresh clone of the clone taken when the request was made, with its picture
                // fields as they were then.
                Service s = data.service;
                
                // Ensure the service is still there
                if (s == null)
                {
                    Log.e(TAG, "Request.PHP_IMAGE_EMPTY: Can't seem to find the client (" + currentService.serviceId + "); which is weird at this stage.");
                    break;
                }

                final Service safeService = s.clone();
                
                // Close the loop to the caller
                data.listener.onServiceImageUploaded(true, safeService);
            } else
            {
                // Unsuccessful, let them know
                Log.e(TAG, "The service image couldn't be set empty. Error code = " + requestImageEmpty.getJSONResult());
                data.listener.onServiceImageUploaded(false, null);
            }

            break;

        case Request.PHP_SERVICE_GROUP_IMAGE_EMPTY: // group image empty
            // Get the context data
            GroupImageUploadData groupUploadData = (GroupImageUploadData)requestImageEmptyGroup.getTag();

            if (requestImageEmptyGroup.hasSucceeded())
            {
                // As for services, the group from the tag is cloned for the listener, and the
                // cached group is left as it was.
                ServiceGroup g = groupUploadData.serviceGroup;
                
                // Ensure the group is still there
                if (g == null)
                {
                    Log.e(TAG, "Request.PHP_SERVICE_GROUP_IMAGE_EMPTY: Can't seem to find the client (" + currentGroup.groupId + "); which is weird at this stage.");
                    break;
                }

                final ServiceGroup safeServiceGroup = g.clone();
                
                // Close the loop to the caller
                groupUploadData.listener.onGroupImageUploaded(true, safeServiceGroup);
            } else
            {
                // Unsuccessful, let them know
                Log.e(TAG, "The service group image couldn't be set empty. Error code = " + requestImageEmptyGroup.getJSONResult());
                groupUploadData.listener.onGroupImageUploaded(false, null);
            }

            break;

        default:
            break;
        }
    }

    /////////////////////////////////////
    // Errors

    /**
     * The session has expired.
     */
    protected void onSessionExpiredError()
    {
        // Handling is left to the app. This is reached from onAPIMethodFailed for SessionExpired.
        eldanoApp.handleSessionError();
    }

    /**
     * The backend service is not available.
     */
    protected void onServiceUnavailable()
    {
        // Reached from onAPIMethodFailed for ServiceUnavailable; the app decides how to react.
        eldanoApp.handleServiceUnavailable();
    }

    /**
     * Somehow a crash occured in the activity; this is the last resort to get the error
     * even if the app is probably disencronized.
     * @param e Exception describing the error
     */
    protected void onActivityUnexpectedError(Exception e)
    {
        // Only logs the error. e may be null, because onAPIMethodCompleted passes null for unknown
        // ids.
        Log.w(TAG, "Unexpected error in the activity", e);
    }

    

    //////////////////////////////////////////////////////////////////////////
    // Listener functions...
    
    /**
     * This method is called if the specified functionality encountered a real 
     * error during the network operation (e.g. network failure, get operation on
     * invalid fields, etc.)
     */
    @Override
    public void onAPIMethodFailed(int requestId, EldanoAPIError code)
    {
        // updateStatus is the only caller of ServiceAPI shown here, so REQUEST_UPDATE_STATUS is
        // the only id that gets a Failure result sent to listeners. Every failure then gets one
        // app-wide reaction chosen by code, and the API's error flag for that code is cleared
        // last.
        Log.d("TEST CALL", String.format("Error for %d code %s", requestId, code.toString()));

        //////////////////////////////////////
        // Processes errors in requests that are not handled by those
        // specific components. Some methods we'll always need to tell the
        // user the operation did fail...
        if (requestId == REQUEST_UPDATE_STATUS)
        {
            ServiceResult result = new ServiceResult();
            result.operationType = ServiceResult.OperationType.StatusChanged;
            result.service = currentService;
            result.resultType = ServiceResult.ResultType.Failure;

            for (OperationListener l : listOperationListeners)
                l.onServiceOperationComplete(result);
        }

        // Those are the cases we want to handle globally so each sub component
        // doesn't have to deal with that
        switch (code)
        {
        // The server is not available or busy...
        case ServiceUnavailable:
            onServiceUnavailable();
            break;

        // Session was expired or the user needs to re-authenticate
        // his session
        case SessionExpired:
            onSessionExpiredError();
            break;

        default:
            // User needs to be notified that we couldn't process the request
            eldanoApp.toastFailure(eldanoApp.getString(R.string.communication_error), Toast.LENGTH_LONG);
            Log.w(TAG, String.format("Request (%d) appears invalid. See previous logs for details", requestId));
            break;
        }

        // Reset the API error flag for this code
        eldanoApp.getApi().clearErrorFlag(code);
    }

    /**
     * Turns the status reply into a StatusChanged result for currentService. The local status is
     * set from the online field before accepted is checked. Only accepted true with status_result
     * 0 gives Success and merges into the cache. When accepted is false, no result type or toast
     * is set here, yet listeners still receive the result.
     */
    private void processUpdateStatus(JSONObjectEx jsonData)
    {
        ServiceResult serviceResult = new ServiceResult();
        serviceResult.operationType = ServiceResult.OperationType.StatusChanged;
        serviceResult.service = currentService;

        try
        {
            boolean operationAccepted = jsonData.getBoolean("accepted");
            boolean isOnline = jsonData.getBoolean("online");
            int statusResult = jsonData.getInt("status_result");

            // Example: online true sets currentService to Online even when status_result reports a
            // failure.
            currentService.status = (isOnline ? AccountStatus.Online: AccountStatus.Offline);
            
            // GA call
            final String resultReadable = (statusResult == 0 ? "ok": "failed"); 
            // Sends an analytics event under the screen field set on the tracker: the label is ok
            // for status_result 0 and failed otherwise, and status_result is the value. Example:
            // -3 sends label failed with value -3.
            Tracker easyTracker = EasyTracker.getInstance(eldanoApp);
            easyTracker.set("&cd", "Service - Summary");
            easyTracker.send(MapBuilder.createEvent(
                    "service", 
                    "toggle_online_status", 
                    resultReadable, 
                    (long)statusResult)
                    .build());

            if (operationAccepted == true)
            {
                String message;
                switch (statusResult)
                {
                // Codes -2, -3 and -4 each have their own failure message, and any other nonzero
                // code gets the generic one.
                case 0:
                    if (isOnline)
                        message = eldanoApp.getString(R.string.service_status_online_success);
                    else
                        message = eldanoApp.getString(R.string.service_status_offline_success);
                    
                    serviceResult.resultType = ServiceResult.ResultType.Success;
                    
                    // Update local service
                    Service s = getServiceById(currentService.serviceId);
                    if (s != null)
                        s.merge(currentService);
                    break;

                case -2:
                    message = eldanoApp.getString(R.string.service_status_online_fail_incomplete_details);
                    serviceResult.resultType = ServiceResult.ResultType.Failure;
                    break;

                case -3:
                    message = eldanoApp.getString(R.string.service_status_online_fail_incomplete_staff);
                    serviceResult.resultType = ServiceResult.ResultType.Failure;
                    break;

                case -4:
                    message = eldanoApp.getString(R.string.service_status_online_fail_incomplete_picture);
                    serviceResult.resultType = ServiceResult.ResultType.Failure;
                    break;

                default:
                    message = eldanoApp.getString(R.string.staff_status_online_fail_unknown);
                    serviceResult.resultType = ServiceResult.ResultType.Failure;
                    break;
                }

                if (serviceResult.resultType == ServiceResult.ResultType.Failure)
                    eldanoApp.toastFailure(message, Toast.LENGTH_LONG);
                else
                    eldanoApp.toastSuccess(message, Toast.LENGTH_LONG);
            }

            {
                // Listeners get the result whether or not accepted was true. The list-changed
                // notice follows only on Success.
                final ArrayList<Service> safeList = new ArrayList<Service>(listService);
                for (OperationListener l : listOperationListeners)
                {
                    l.onServiceOperationComplete(serviceResult);
                    
                    // The list changed
                    if (serviceResult.resultType == ServiceResult.ResultType.Success)
                        l.onServiceListChanged(safeList);
                }
            }
            
        } catch (JSONException e)
        {
            // A missing or mistyped field in the reply fails the whole status change. Listeners
            // are told, and the exception is passed to onActivityUnexpectedError.
            serviceResult.resultType = ServiceResult.ResultType.Failure;
            
            for (OperationListener l : listOperationListeners)
                l.onServiceOperationComplete(serviceResult);

            onActivityUnexpectedError(e);
        }
    }

    /**
     * This method is called if the method call was successful and we have data returned.
     */
    @Override
    public void onAPIMethodCompleted(int requestId, EldanoAPIMethodResult response)
    {
        // Dispatches successful ServiceAPI replies by request id. Any id other than
        // REQUEST_UPDATE_STATUS is logged and reported with a null exception.
        final JSONObjectEx jsonData = response.jsonData;
        switch (requestId)
        {
        case REQUEST_UPDATE_STATUS:
            processUpdateStatus(jsonData);
            break;

        default:
            Log.d(TAG, String.format("Unexpected request (%d) response : %s ", requestId, jsonData));
            onActivityUnexpectedError(null);
            break;
        }
    }

    /**
     * Tag carried by group image requests: a clone of the group taken at call time, plus the
     * listener to notify when the reply arrives.
     */
    static class GroupImageUploadData
    {
        public ServiceGroup serviceGroup;
        public GroupCameraListener listener;
    }

    
    /**
     * Tag carried by service image requests: a clone of the service taken at call time, plus the
     * listener to notify when the reply arrives.
     */
    static class ImageUploadData
    {
        public Service service;
        public CameraListener listener;
    }
}
