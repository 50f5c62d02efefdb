package com.eldano.backend.rest;

import android.os.Build;

import com.eldano.merchant.Session;

/**
 * Holds the shared settings and offline flag, and creates the request objects for each script.
 */
public class RESTBackend {
    // ===========================================================================
    // Data Members
    // ===========================================================================

    /** The session that provides the token */
    private Session session;
    
    /** Web service API session token shared among all requests made on this client */
    protected String sessionToken;
    
    /** Offline mode flag */
    protected boolean isOffline;
    
    /** The web backend settings */
    protected RESTSettings settings;

    // ===========================================================================
    // Getters / Setters
    // ===========================================================================

    /**
     * Gets the current session token from the session.
     * @return Current session token
     */
    
    public String getSessionToken() {
    	// Refresh the token from the session on each access
    	sessionToken = session.getToken();
        // Each read replaces the stored token with the session's token, so a value set through
        // setSessionToken lasts only until the next read.
        return sessionToken;
    }
    
    /**
     * Stores the new session token.
     * @param sessionToken New session key to store
     */
    protected void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
    
    /**
     * Checks if the web backend is in offline mode.
     * @return <code>true</code> if in offline mode, <code>false</code> if online
     */
    public boolean isOffline() {
        return isOffline;
    }
    
    /**
     * Gets the current web backend settings.
     * @return Current web backend settings
     */
    protected RESTSettings getSettings() {
        return settings;
    }
    
    public void setOffline(boolean isOffline) {
        // Setting the current value again is a no-op.
        if (this.isOffline != isOffline) {
            this.isOffline = isOffline;
        }
    }
    
    // ===========================================================================
    // Constructors
    // ===========================================================================

    /**
     * Initializes a new instance of <code>RESTBackend</code>.
     */
    public RESTBackend(Session s) {
        session = s;
        
        // Initialize with default settings
        settings = new RESTSettings();
    }
    
    // ===========================================================================
    // REST Backend Methods
    // ===========================================================================
    
    /**
     * Initializes the web backend service with the specified settings.
     * @param settings Web backend service settings
     */

    public void init(RESTSettings settings) {
        // The settings are copied so that later changes to the caller's object do not reach this
        // backend. A null settings argument fails here.
        this.settings = settings.copy();
        // Each init resets the stored token to empty and returns to online mode.
        sessionToken = "";
        isOffline = false;
        
        // Turn off HTTP keep-alive on Android versions before Honeycomb
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Creates a web service request to the specified script that ignores new
     * requests while this request is executing.
     * @param scriptName Name of the script to send the request to
     * @return Web request created
     */
    public RESTRequest createWebRequest(String scriptName) {
        // The default queue mode ignores calls made while a request is executing.
        return createWebRequest(scriptName, RESTRequest.QueueMode.IgnoreRequest);
    }
    /**
     * Creates a web service request to the specified script using the specified queue mode.
     * @param scriptName Name of the script to send the request to
     * @param queueMode Queue mode specifying how to handle multiple calls to the same service.
     * @return Web request created
     */
    public RESTRequest createWebRequest(String scriptName, RESTRequest.QueueMode queueMode) {
        // Each call makes a new request, so callers keep and reuse the one they get back.
        RESTRequest request = new RESTRequest(this, scriptName, queueMode);
        return request;
    }
}
