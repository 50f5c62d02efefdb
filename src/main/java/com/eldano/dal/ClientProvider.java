package com.eldano.dal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.eldano.backend.Request;
import com.eldano.backend.ImageRequest;
import com.eldano.backend.PHPRequest;
import com.eldano.dal.ClientProviderEvents.CameraListener;
import com.eldano.dal.ClientProviderEvents.OperationListener;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.Session;
import com.eldano.model.Appointment;
import com.eldano.model.Client;
import com.eldano.model.ClientResult;
import com.eldano.model.ClientResult.OperationType;
import com.eldano.model.ClientResult.ResultType;
import com.eldano.model.TimeBlockComparator;
import com.eldano.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

/**
 * Extends Handler so each request's completion arrives in handleMessage on the thread whose Looper
 * was current when the provider was built. The lists and currentClient are plain fields without
 * synchronization, so callers should use the provider from that same thread.
 */
public class ClientProvider extends Handler {

	// ======================================
	// Variables & constants
	// ======================================
	private static final String TAG = "ClientProvider";

	/**
	 * The timeout value for the data to be retrieved.
	 */
	private static final int DATA_EXPIRED_TIMEOUT = 1;

	/**
     * Saves the application context to use the resources of the app.
     */
    Context appContext;
	
	/**
	 * The eldano application instance.
	 */
	EldanoApp eldanoApp;

	/**
	 * The session that contains information about current user of the app. This
	 * is particularly useful to get instantly the authentication token, for
	 * example.
	 */
	Session session;
	
	/**
	 * The current client saved; used to know which client is dealt with.
	 */
	public Client currentClient;
	
	/**
	 * The timestamp for the cached list of clients.
	 */
	public long tsClientList = 0;
	
	/**
	 * The request used to get the list of clients.
	 */
	private PHPRequest requestGetClientList;
	
	/**
	 * The request used to get the list of appointments of a client.
	 */
	private PHPRequest requestGetAppointmentList;

	/**
	 * The request used to insert a client into the eldano cloud.
	 */
	private PHPRequest requestInsertClient;

	/**
	 * The request used to update a client into the eldano cloud.
	 */
	private PHPRequest requestUpdateClient;
	
	/**
	 * The request used to delete a client from the eldano cloud.
	 */
	private PHPRequest requestDeleteClient;

	/**
     * The request used to download the image of the client from the cloud.
     */
	private ImageRequest requestImageDownload = null;

	/**
     * The request used to upload an image for a client to the eldano cloud.
     */
	private PHPRequest requestImageUpload = null;
	
	/**
	 * The request used to empty the image for a client to the eldano cloud.
	 */
	private PHPRequest requestImageEmpty = null;

	/**
	 * Saves the list of registered listeners for this provider; a given
	 * listener is only registered once.
	 */
	private ArrayList<OperationListener> listOperationListeners;

	/**
	 * Saves the active list of client that can be used in the application.
	 * Don't forget to update it ASAP to get fresh data so that you don't risk
	 * insert conflicts.
	 */
	private final ArrayList<Client> listClients;
	
	/**
	 * Saves a map of appointments represented by their client. Basically, 
	 * this map will give a reference to every client to their
	 * list of appointments.
	 */
	private final SparseArray<ArrayList<Appointment>> mapAppointments;

	// ===========================================
	// Constructor
	// ===========================================
	public ClientProvider(EldanoApp app) {
		// Save the context for it will be useful in our query.
		this.eldanoApp = app;
		appContext = app.getApplicationContext();
		this.session = app.getSession();
		this.listClients = new ArrayList<Client>();
		this.mapAppointments = new SparseArray<ArrayList<Appointment>>();
		this.listOperationListeners = new ArrayList<OperationListener>();
	}
	
	/**
	 * Remove all entries in the various maps and arrays.
	 * Usually, invoked when the user sign out.
	 */
	public void clearCache() {
		// clearCache also drops every listener, so screens must register again after sign out.
		if (this.listClients != null) this.listClients.clear();
		if (this.mapAppointments != null) this.mapAppointments.clear();
		if (this.listOperationListeners != null) this.listOperationListeners.clear();
		// A zero timestamp makes the next getClientList download even without forceDownload.
		this.invalidateClientList();
	}
	
	// ======================================
	// Getters
	// ======================================
	/**
	 * Gets a reference to the list of current clients saved in the provider.
	 * This method returns an unmodifiable version of the list, so that no
	 * listener can remove, add or edit elements in the list.
	 * @return	An unmodifiable version of the list of clients.
	 */
	public final List<Client> getClients () {
	    // This is a read-only view, not a copy. It reflects later changes to listClients, and the
	    // Client objects in it can still be modified.
	    return Collections.unmodifiableList(this.listClients);
	}
	
	/**
     * @return The list of appointments or null if no appointment list has
     *         been loaded for this client.
     */
    public final ArrayList<Appointment> getAppointments(Client c) {
        // The returned list is the live one that each load clears and refills. c must be non-null.
        return mapAppointments.get(c.clientId, null);
    }
	
	
	// ======================================
	// Method Requests (initiate a task & event)
	// ======================================

	/**
	 * Requests the list of clients from the eldano cloud.
	 * 
	 * @param forceDownload
	 *            Whether the client list should be downloaded even if
	 *            it isn't yet expired.
	 */
	public void getClientList(boolean forceDownload) {
		// Get a reference to the context.
		Context appContext = eldanoApp.getApplicationContext();

		// Validates whether the client list has expired
		if ((!this.isClientListExpired()) && (!forceDownload)) {
			// The cached path only fires onClientListChanged, never onClientOperationComplete with
			// GetList. Code that waits for the completion event gets nothing here.
			this.invokeClientListListeners();
			return;
		}

		// Format the request
		if (requestGetClientList == null) {
			// Each request object is created on first use and reused afterwards. The number is the
			// message code handleMessage switches on, so change both together.
			requestGetClientList = new PHPRequest(appContext, session,
					this, Request.PHP_CLIENTLIST_RECEIVED, "getClientList.php");
		}

		// This request is asynchronous, so we'll have to kind of wait to get
		// either a success or a failure of it..
		requestGetClientList.execute();
	}
		
	/**
     * Gets a single client from the list of clients in the provider. Based on a
     * client id, we can identify the precise person concerned.
     * 
     * @param clientId
     *            The id of the client to be found.
     * @return The client found in the local collection or null if it does not
     *         exist.
     */
    public Client getClientFromId(int clientId) {
        // The size check only adds a warning. An empty list returns null just like a missing id.
        if (listClients.size() != 0) {
            for (Client c : listClients) {
                if (c.clientId == clientId)
                    return c;
            }
        } else {
            Log.w(TAG, "getClientById: The client list is empty; that's weird.");
        }
        // Couldn't find the selected client.
        return null;
    }
    
    /**
     * Gets the image of a client from the cloud.
     * 
     * @param c
     *            The client owning the image to get from the cloud.
     */
    public void getClientImage(Client c) { 
        // The download request is created before the checks, so it exists even when this call
        // returns early.
        if (requestImageDownload == null) {
            requestImageDownload = new ImageRequest(eldanoApp.getApplicationContext(),
                    this, 1203);
        }
        // Without a positive pictureId or a remote URL nothing is requested, and neither
        // listClients nor currentClient changes.
        if (c.pictureId <= 0) {
            Log.w(TAG, "getClientImage: The client doesn't have an image.");
            return; // No image for this client.        
        } else if (c.imageRemoteUrl.equals("")) {
            Log.w(TAG,
                    "getClientImage: The client seems to have a pictureId but not Url attached to it.");
            return; // no remote url; something's wrong.
        } else {
            // Set the remote URL for this request
            requestImageDownload.setRemoteImageUrl(c.imageRemoteUrl);
            requestImageDownload.execute();
            
            // Save this client in the list of clients.
            Client existingClient = getClientFromId(c.clientId);
            if (existingClient == null) {
            	// The list gets a clone, while currentClient keeps the caller's object. They are
            	// different instances from here on, and handler 984 merges currentClient back into
            	// the list entry.
            	listClients.add(c.clone());
            } 
            // Save this client as the current selected client.
            currentClient = c;
        }
    }
    
    /**
     * Initiates the request to load the appointment history of a client. This
     * should ideally be made only when the user selects a single contact since
     * its information isn't truly required for any other purpose.
     * 
     * @param c
     *            The current client attached to this request.
     */
    public void getClientAppointments(Client c) {
        if (requestGetAppointmentList == null) {
            // 984 must match the case in handleMessage that loads the history.
            requestGetAppointmentList = new PHPRequest(appContext, session, this,
                    Request.PHP_APPOINTMENTSLIST_RECEIVED, "getClient.php");
        }
        
        // The request is clear every time it is launched.
        requestGetAppointmentList.clearParams();
        
        // Now attach the data argument to the request.
        JSONObject obj = new JSONObject();
        String data = "";
        try {
            // If this put fails, the data still goes out as an empty JSON object.
            obj.put("merch_id", session.getProfile().merchId);
        } catch (JSONException e) {
            Log.e(TAG,
                    "getClientAppointments: A problem occured requesting the service staff.");
            e.printStackTrace();
        }
        data = obj.toString();     
        Log.i(TAG, "getClientAppointments: Using data: " + data);
        
        requestGetAppointmentList.setParams("what", "appt_historic");
        requestGetAppointmentList.addParams("client_id", String.valueOf(c.clientId));
        requestGetAppointmentList.addParams("nb_appts", "20");
        requestGetAppointmentList.addParams("level", "long");
        requestGetAppointmentList.addParams("data", data);
        requestGetAppointmentList.execute();
        
        // Set the current client instance
        currentClient = c;
    }
	
	/**
	 * Loads the client list based on the JSON response of the client list
	 * request.
	 * 
	 * @return True if the client list could be loaded, false if any
	 *         problem occured.
	 */
	private boolean loadClientList() {
		boolean ret = false;
		JSONObject jsonList;
		String response = requestGetClientList.getResponse();
		
		try {
			// The list is cleared before parsing, so on a JSONException it holds only the clients
			// parsed before the failure, possibly none.
			listClients.clear();
			
			jsonList = new JSONObject(response);
			JSONArray jsonClients = jsonList.getJSONArray("clients");
			for (int s = 0; s < jsonClients.length(); s++) {
				Client client = new Client(jsonClients.getJSONObject(s));
				listClients.add(client);
			}

			ret = true;
		} catch (JSONException e) {
			Log
					.e(TAG, "An error occured while loading the client list.",
							e);
		}
		return ret;
	}

	/**
	 * Returns whether the current list is invalid/expired. This is used to
	 * validate if we have to get a new version of the clients or not.
	 * 
	 * @return True if the client list is not up-to-date anymore, false if it
	 *         can still be used.
	 */
	public boolean isClientListExpired() {
		Date now = new Date();
		// Timestamps are in milliseconds and the timeout is 1, so the list counts as expired one
		// millisecond after it was stamped. For example, if tsClientList is 1000, the list is
		// expired at any time from 1002 on. A zero timestamp is always expired.
		return (this.tsClientList + DATA_EXPIRED_TIMEOUT < now.getTime());
	}

	/**
	 * Invalidates the client list that is actually in cache, so that new data
	 * will be retrieved from the cloud.
	 */
	public void invalidateClientList() {
		this.tsClientList = 0;
	}
	
	/**
	 * Inserts a client into the eldano cloud. This means that is has been added
	 * by the store owner which is using the app.
	 * 
	 * @param c
	 *            The client to insert to the cloud.
	 */
	public void insertClient(Client c) {
		// Prepare the request.
		if (requestInsertClient == null) {
			requestInsertClient = new PHPRequest(appContext, session,
					this, Request.PHP_CLIENT_INSERTED, "putClient.php");
		}

		// The request is clear every time it is launched.
		requestInsertClient.clearParams();

		// Now attach the data argument to the request.
		JSONObject obj = new JSONObject();
		String data = "";
		try {
			obj.put("merch_id", session.getProfile().merchId);
			// Insert and update both send status 1. Insert sends merch_id, while update sends
			// client_id.
			obj.put("status", 1);
			obj.put("firstname", c.firstName);
			obj.put("lastname", c.lastName);
			// Only the phone numbers are converted to the internal format. The other fields are
			// sent as stored.
			obj.put("phone", FormatUtils.phoneNumberToInternalFormat(c.phone));
			obj.put("mobile", FormatUtils.phoneNumberToInternalFormat(c.mobile));
			obj.put("email", c.email);
			obj.put("address", c.address);
			obj.put("city", c.city);
			obj.put("provstate", c.state);
			obj.put("pczip", c.zipCode);
			obj.put("country", c.country);
			obj.put("notes", c.note);
			obj.put("receive_sms", c.canSms);
			obj.put("receive_email", c.canEmail);
		} catch (JSONException e) {
			Log
					.e(TAG,
							"insertClient: A problem occured inserting a client.");
			e.printStackTrace();
		}
		data = obj.toString();
		Log.i(TAG, "insertClient: Using data: " + data);

		// Set the parameters
		requestInsertClient.setParams("op", "insert", "what", "client");
		requestInsertClient.addParams("data", data);
		requestInsertClient.execute();
		
		// Set the current client instance
        currentClient = c;
	}

	/**
	 * Updates a client into the eldano cloud. This means that is has been edited
	 * by the store owner using the app.
	 * 
	 * @param c
	 *            The client to update in the cloud.
	 */
	public void updateClient(Client c) {
		// Prepare the request.
		if (requestUpdateClient == null) {
			requestUpdateClient = new PHPRequest(appContext, session,
					this, Request.PHP_CLIENT_UPDATED, "putClient.php");
		}

		// The request is clear every time it is launched.
		requestUpdateClient.clearParams();

		// Now attach the data argument to the request.
		JSONObject obj = new JSONObject();
		String data = "";
		try {
			obj.put("client_id", c.clientId);
			obj.put("status", 1);
			obj.put("firstname", c.firstName);
			obj.put("lastname", c.lastName);
			obj.put("phone", FormatUtils.phoneNumberToInternalFormat(c.phone));
			obj.put("mobile", FormatUtils.phoneNumberToInternalFormat(c.mobile));
			obj.put("email", c.email);
			obj.put("address", c.address);
			obj.put("city", c.city);
			obj.put("provstate", c.state);
			obj.put("pczip", c.zipCode);
			obj.put("country", c.country);
			obj.put("notes", c.note);
			obj.put("receive_sms", c.canSms);
			obj.put("receive_email", c.canEmail);
		} catch (JSONException e) {
			Log
					.e(TAG,
							"updateClient: A problem occured inserting a client.");
			e.printStackTrace();
		}
		data = obj.toString();
		Log.i(TAG, "updateClient: Using data: " + data);

		// Set the parameters
		requestUpdateClient.setParams("op", "update", "what", "client");
		requestUpdateClient.addParams("data", data);
		requestUpdateClient.execute();
		
		// Set the current client instance
        currentClient = c;
	}

	/**
     * Updates the image of a single client into the cloud. This will also save
     * the client image on the cloud. The changes will also reflect in the
     * single contact list.
     * 
     * @param c
     *            The client owning the new updated image.
     * @param b
     *            A reference to the bitmap to upload to the cloud.
     * @param l
     *            The listener to know when the operation is completed.
     */
    public void updateClientImage(Client c, Bitmap b, CameraListener l) {
        if (requestImageUpload == null) {
            requestImageUpload = new PHPRequest(appContext, session, this,
                    Request.PHP_IMAGE_SENT, "putPicture.php");
        }
        // A pictureId of zero or less means the client has no picture yet, so the server is asked
        // to insert one instead of updating picture_id.
        if (c.pictureId <= 0) {
            // This means there isn't any picture linked to this client. Here,
            // we will do an "insert".
            requestImageUpload.setParams("what", "picture", "op", "insert",
                    "client_id", String.valueOf(c.clientId));
        } else {
            // There is an available picture for the client; we'll update it.
            requestImageUpload.setParams("what", "picture", "op", "update",
                    "client_id", String.valueOf(c.clientId));
            requestImageUpload.addParams("picture_id", String.valueOf(c.pictureId));
        }
        ImageUploadData uploadData = new ImageUploadData();
        // A clone snapshots the client as it was when the upload started. Handler 990 looks up the
        // cached entry by this id, and later edits to c don't affect the lookup.
        uploadData.client = c.clone();
        uploadData.listener = l;
        
        // The tag carries the client and listener through to handleMessage. Each new call replaces
        // it on the shared request.
        requestImageUpload.setTag(uploadData);
        requestImageUpload.setUploadImage(b); 
        requestImageUpload.execute();
    }
	
    /**
     * Empties the image of a single client from the cloud. This will also save
     * the client image deletion on the cloud. The changes will also reflect in the
     * single contact list.
     * 
     * @param c
     *            The client owning the new updated image.
     * @param l
     *            The listener to know when the operation is completed.
     */
    public void emptyClientImage(Client c, CameraListener l) { 
    	if (requestImageEmpty == null) {
            requestImageEmpty = new PHPRequest(appContext, session, this,
                    Request.PHP_IMAGE_EMPTY, "putClient.php");
        }
    	
    	// Prepare the request.
		requestImageEmpty.clearParams();

		// First set the many parameters
		requestImageEmpty.setParams("what", "client", "op", "update",
				"client_id", String.valueOf(c.clientId));

		// Now attach the data argument to the request.
		JSONObject obj = new JSONObject();
		String data = "";
		try {
			obj.put("client_id", c.clientId);
			obj.put("picprofile_id", c.pictureId);
		} catch (JSONException e) {
			Log
					.e(TAG,
							"emptyClientImage: A problem occured updating a client image.");
			e.printStackTrace();
		}
		data = obj.toString();
		Log.i(TAG, "emptyClientImage: Using data: " + data);
		
		requestImageEmpty.addParams("data", data);
		
		ImageUploadData uploadData = new ImageUploadData();
        // Handler 991 hands the listener a clone of this snapshot. The cached client in
        // listClients is not changed when the image is emptied.
        uploadData.client = c.clone();
        uploadData.listener = l;
        
        requestImageEmpty.setTag(uploadData);
		requestImageEmpty.execute();        
    }
    
    /**
     * Deletes a single client from the eldano cloud. This will make the client
     * unavailable to the user of the app.
     * 
     * @param c
     *            The client to remove from the cloud.
     */
    public void deleteClient(Client c) {
        // Prepare the request.
        if (requestDeleteClient == null) {
            // Of all the requests here, only the delete request is built with KeepAllRequests.
            requestDeleteClient = new PHPRequest(appContext, session, this,
                    Request.PHP_CLIENT_DELETED, "putClient.php",
                    PHPRequest.QueueMode.KeepAllRequests);
        }
        
        requestDeleteClient.clearParams();
        
        // Wrap the parameter "data"
        JSONObject obj = new JSONObject();
        String data = "";

        try {
            obj.put("client_id", c.clientId);
            obj.put("merch_id", session.getProfile().merchId);
        } catch (JSONException e) {
            Log.e(TAG,
                    "deleteClient: A problem occured deleting the client.");
            e.printStackTrace();
        }
        data = obj.toString();       
        Log.i(TAG, "deleteClient: Deleting data: " + data);

        // Set the parameters
        requestDeleteClient.setParams("op", "delete", "what", "client", "data", data);
        // The tag is the only place handler 923 takes the deleted client from, for the result and
        // the toast.
        requestDeleteClient.setTag(c);
        requestDeleteClient.execute();
    }
    
    /**
     * Loads the list of appointments available in the JSON response of the
     * appointment list request using the existing structure.
     * 
     * @param c
     *            The client owning the appointments.
     */
    private void loadClientAppointments(Client c) {
     
        // Get the list of the appointment for this client - otherwise
        // creates it.
        ArrayList<Appointment> listAppointments = mapAppointments.get(c.clientId,
                null);
        // One list per client id is created once and then cleared and refilled on every load. A
        // list returned earlier by getAppointments sees the new contents.
        if (listAppointments == null) {
            listAppointments = new ArrayList<Appointment>();
            mapAppointments.put(c.clientId, listAppointments);
        }

        String response = requestGetAppointmentList.getResponse();
        listAppointments.clear();
        JSONObjectEx jsonList;
        // Browse all the objects
        try {
            jsonList = new JSONObjectEx(response);
            JSONArrayEx jsonAppointments = jsonList.getJSONArray("historic");
            // Entries without an "appt_id" (optInt falls back to -1) are skipped.
            for (int i = 0; i < jsonAppointments.length(); i++) {
                // Don't try to do anything if the object is empty.
                if (jsonAppointments.getJSONObject(i).optInt("appt_id", -1) != -1) {
                    // Create a new Appointment.
                    Appointment appointment = new Appointment(jsonAppointments
                            .getJSONObject(i));
                    // An appointment that ends before it starts is logged and dropped. One with
                    // equal start and end is kept.
                    if (appointment.end.before(appointment.start)) {
                        Log.e(TAG, "Corrupted data on the backend.");
                        Log
                                .e(TAG, "The loaded appointment (id: "
                                        + appointment.appointmentId
                                        + ") appointment can't end before it starts. ");
                    } else {
                        // Add it to the list of appointments.
                        listAppointments.add(appointment);
                    }
                }
            }
            // Order the list.
            Collections.sort(listAppointments, new TimeBlockComparator());

            // Link the new list to the current client.
            ArrayList<Integer> listClientAppointments = currentClient.getAppointments();
            // The ids go into currentClient's list, not into the cached entry c. Handler 984
            // merges currentClient into c right after this method returns.
            listClientAppointments.clear();
            for(Appointment a : listAppointments)
            {
            	listClientAppointments.add(a.appointmentId);
            }

        } catch (JSONException e) {
            Log.e(TAG, "An error occured while loading the appointment list.",
                    e);
        }
    }
	
	
	// ======================================
	// Method: Events
	// ======================================
	public void registerClientOperationListener(OperationListener l) {
		// Adding the same listener twice keeps a single entry, since contains checks first.
		if (l == null) {
			throw new IllegalArgumentException(
					"Can't provided a null client list listener.");
		}
		else if (!this.listOperationListeners.contains(l)) {
			this.listOperationListeners.add(l);
		}

	}

	public void unregisterClientOperationListener(OperationListener l) {
		if (l == null) {
			throw new IllegalArgumentException(
					"Can't provided a null client list listener.");
		}
		else {
			// Removing a listener that was never registered does nothing.
			this.listOperationListeners.remove(l);
		}
	}

    /**
	 * Informs all the appropriate listeners that the client list has changed.
	 */
    private void invokeClientListListeners() {
		// Validates we can notify any possible listener of the change.
		if (this.listOperationListeners.isEmpty()) {
		    return; // There are no listeners to warn of the change.
		}
		
		// The list of clients is safe copied to prevent problems when
		// executing the listeners.
		ArrayList<Client> safeList = new ArrayList<Client>(listClients);
		// Listeners must not register or unregister from inside these callbacks. The loop walks
		// listOperationListeners directly, and changing it during the loop throws
		// ConcurrentModificationException. Every listener gets the same copy, so changing it
		// leaves listClients untouched, but the Client objects in it are shared.
		for (OperationListener l : listOperationListeners) {
			l.onClientListChanged(safeList);
		}
	}

	// ======================================
	// Method: Thread messages handler.
	// ======================================
	@Override
	public void handleMessage(Message msg) {
		Date dNow = new Date();

		Log.d(TAG, String.format("handleMessage(): msg = %s", msg));

		switch (msg.what) {
		case Request.PHP_IMAGE_EMPTY:
		    ImageUploadData uploadData = (ImageUploadData)requestImageEmpty.getTag();
            
		    if (requestImageEmpty.hasSucceeded()) {
		        // The image has now been set empty.
                Client c = uploadData.client;
                if (c == null) {
                    Log.e(TAG,
                            "Request.PHP_IMAGE_EMPTY: Can't seem to find the client (" + currentClient.clientId + "); which is weird at this stage.");
                    break;
                }
                
                // Provide a safe version of the client.
                Client safeClient = c.clone();
                uploadData.listener.onClientImageUploaded(true, safeClient);
		    }
		    else {
		        // The image couldn't be set empty for this client.
                Log.e(TAG,
                        "The client image couldn't be set empty. Error code = "
                                + requestImageEmpty.getJSONResult());
                uploadData.listener.onClientImageUploaded(false, null);
		    }
		    break;
		case Request.PHP_IMAGE_SENT:
		    uploadData = (ImageUploadData)requestImageUpload.getTag();
		    
			if (requestImageUpload.hasSucceeded()) {
			    // The image has been added to the backend. Here, we should search for
			    // the parent of all the clients... which is to be the initially 
			    // downloaded client.
			    Client initialClient = uploadData.client;
			    
			    
                // Get a reference to the client origin that may be in the
                // local
                // list of clients.
                Client c = getClientFromId(initialClient.clientId);
                if (c == null) {
                    Log.e(TAG,
                            "Request.PHP_IMAGE_SENT: Can't seem to find the client (" + currentClient.clientId + "); which is weird at this stage.");
                    break;
                }

                // The user has added an image; or he already had an image and
                // he updated it. The eldano cloud will confirm with the new link
                // for the updated image of the client.
                String newRemoteUrl = initialClient.imageRemoteUrl;
                // These fall back to the values copied when the upload started, so a response
                // without "data", "link" or "picture_id" keeps the previous picture.
                int newPictureId = initialClient.pictureId;
                try {
                    JSONObjectEx jsonResponse = new JSONObjectEx(
                            requestImageUpload.getResponse());
                    JSONObjectEx jsonData = new JSONObjectEx(jsonResponse
                            .getString("data"));

                    // The data object contains the link & picture id.
                    newRemoteUrl = jsonData.getString("link");
                    newPictureId = jsonData.getInt("picture_id");
                } catch (JSONException e) {
                    Log
                            .e(TAG,
                                    "The user has updated an existing image. Let's move on..");
                }
                
                // Makes a reference to the new remote url.
                c.pictureId = newPictureId;
                c.imageRemoteUrl = newRemoteUrl;

                // Provide a safe version of the client.
                Client safeClient = c.clone();
			    uploadData.listener.onClientImageUploaded(true, safeClient);
			} else {
			     // The image couldn't be uploaded to the eldano cloud.
			    Log.e(TAG, "The client image couldn't be uploaded to the eldano cloud. Error code = "
                                + requestImageUpload.getJSONResult());
			    uploadData.listener.onClientImageUploaded(false, null);
			}
			break;
		case Request.PHP_CLIENTLIST_RECEIVED:
			// Create the generic object for the result.
			ClientResult result = new ClientResult();
			result.client = null;
			// A list result carries no client.
			result.operationType = OperationType.GetList;

			if (!requestGetClientList.hasSucceeded()) {
				Log
						.e(TAG,
								String
										.format(
												"The client list couldn't be retrieved. Error code = %s",
												requestGetClientList
														.getJSONResult()));
				result.resultType = ResultType.Failure;
			} else {
				// Loads the list. No need to print any warning since the
				// method does it for us.
				if (!loadClientList()) {
					result.resultType = ResultType.Failure;
				} else {
				
				// Say to the listener that the client list has changed.
				this.invokeClientListListeners();
				
				// On success, listeners first get onClientListChanged and then
				// onClientOperationComplete. On failure they only get the completion call.
				result.resultType = ResultType.Success;
				// dNow was taken when the message arrived, and the cache is stamped only on
				// success. After a failure the old timestamp stays, so the next non-forced
				// getClientList still downloads once it has expired.
				tsClientList = dNow.getTime();
				}
				
			}

			// Warn all the listeners that interact with this class
			for (OperationListener l : new ArrayList<OperationListener>(listOperationListeners)) {
				l.onClientOperationComplete(result);
			}
			break;
		case Request.PHP_CLIENT_INSERTED:
			// Create the generic object for the result.
			result = new ClientResult();
			// The result refers to the same instance that a successful insert adds to listClients.
			result.client = currentClient;
			result.operationType = OperationType.Insert;

			// Is the insertion supposed to have succeeded?
			if (!requestInsertClient.hasSucceeded()) {
				Log
						.e(TAG,
								String
										.format(
												"The client couldn't be inserted. Error code = %s",
												requestInsertClient
														.getJSONResult()));
				result.resultType = ResultType.Failure;
			} else {
				result.resultType = ResultType.Success;

				// Adds it into the list of clients; get the client id from the
				// response of the request. This will be required to be able
				// to add some appointments to it.
				String response = requestInsertClient.getResponse();
				try {
					JSONObjectEx jsonResponse = new JSONObjectEx(response);
					JSONObjectEx jsonData = jsonResponse
							.getJSONObject("data");
					int newClientId = jsonData.getInt("client_id");

					// The same instance passed to insertClient, not a copy, gets the id and goes
					// into listClients. The caller's object and the cached entry stay shared.
					currentClient.clientId = newClientId;
					listClients.add(currentClient);
				} catch (Exception e) {
					Log
							.e(TAG,
									"handleMessage: An error occured retrieving the new client id.");
					result.resultType = ResultType.Failure;
				}
			}
			
			// Create a safe version of the list of client
			ArrayList<Client> safeList = new ArrayList<Client>(listClients);

			// Warn all the listeners that interact with this class
			for (OperationListener l : listOperationListeners) {
				l.onClientOperationComplete(result);
				
				// The two callbacks are interleaved per listener. Each listener gets its
				// completion call and then the list change before the next listener is called.
				if (result.resultType == ResultType.Success) {
					// The list of clients has now changed favoring the insertion of this client.
					l.onClientListChanged(safeList);
				}
			}
			break;
		case Request.PHP_CLIENT_UPDATED:
			// Create the generic object for the result.
			result = new ClientResult();
			result.client = currentClient;
			result.operationType = OperationType.Update;

			// Was the update supposed to have succeeded?
			if (!requestUpdateClient.hasSucceeded()) {
				Log
						.e(TAG,
								String
										.format(
												"The client couldn't be updated. Error code = %s",
												requestUpdateClient
														.getJSONResult()));
				result.resultType = ResultType.Failure;
			} else {
				result.resultType = ResultType.Success;

				// The call to the method getClientFromId is supposed to pass
				// without any problem since the client is already in the list
				// of clients. The idea is as well to replace the data contained
				// in the object passed-to-update by the object well-saved.
				Client c = getClientFromId(currentClient.clientId);
				if (c != null) {
					c.merge(currentClient);
				}
			}

			// Warn all the listeners that interact with this class
			for (OperationListener l : listOperationListeners) {
				l.onClientOperationComplete(result);
			}
			break;
		case Request.PHP_CLIENT_DELETED:
		    // Create the generic object for the result.
            result = new ClientResult();
            // On success or failure the result reports the instance that was passed to
            // deleteClient.
            result.client = (Client)requestDeleteClient.getTag();
            result.operationType = OperationType.Delete;

            // Was the deletion supposed to have succeeded?
            if (!requestDeleteClient.hasSucceeded()) {
                Log.e(TAG, String.format("The client couldn't be deleted. Error code = %s", requestDeleteClient.getJSONResult()));
                result.resultType = ResultType.Failure;
            } else {
                result.resultType = ResultType.Success;

                // Remove the deleted client from the local list of clients.
                for(Client c : listClients) {
                    if (c.clientId == result.client.clientId)
                    {
                        // The break right after remove is required. Continuing a for-each over an
                        // ArrayList after removing from it throws ConcurrentModificationException.
                        listClients.remove(c);
                        break;
                    }
                }
                eldanoApp.toastSuccess(String.format(eldanoApp.getString(R.string.client_toast_delete_done_one), result.client.firstName), Toast.LENGTH_LONG);
            }
            
            // Create a safe version of the list of client
            safeList = new ArrayList<Client>(listClients);
            
            // Warn all the listeners that interact with this class
            for (OperationListener l : listOperationListeners) {
                l.onClientOperationComplete(result);
                if (result.resultType == ResultType.Success)
                {
                    l.onClientListChanged(safeList);
                }
            }
			break;
	    case Request.PHP_APPOINTMENTSLIST_RECEIVED:
            // Validates the status of the request.
            if (requestGetAppointmentList.hasSucceeded()) {
                // The appointment list was requested for the current client;
                // we can bet on the instance of the current client.

                // Find the local client matching the current client id.
                Client c = getClientFromId(currentClient.clientId);
                if (c == null) {
                    Log.e(TAG, "handleMessage: The current client doesn't seem to exist into the local list.");
                    break;
                }
                
                // The client was well found into the local collection. We can
                // load the response (list of appointments) into the client and
                // connect everything.
                loadClientAppointments(c);
                
                // Now update the local client with the data of the current client.
                c.merge(currentClient);

                // Warn all the listeners of this change.
                for (OperationListener listener : listOperationListeners) {
                    // Give the appointment list to the layout that it can
                    // update itself. This is possible since we warn every
                    // listeners about this change.
                    listener.onClientAppointmentListChanged(currentClient);
                }                
            } else {
                Log.e(TAG,
                        "The appointment list couldn't be retrieved. Error code = "
                                + requestGetAppointmentList.getJSONResult());
            }
            break;
		default:
			break;
		}
	}

	/**
	 * Pairs the client snapshot with the listener to call, carried as the request tag between the
	 * call and handleMessage.
	 */
	static class ImageUploadData {
	    public Client client;
	    public CameraListener listener;
	}
}
