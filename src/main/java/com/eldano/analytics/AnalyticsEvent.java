/*
 * Base for analytics events sent to a Tag Manager DataLayer. Subclasses decide readiness in
 * isReady and assemble a map in buildEvent, which hands it to setEvent. push runs the checks in
 * order and forwards that map only if the name is non-empty, isReady passes, buildEvent returns
 * true and a map was set.
 */
package com.eldano.analytics;

import com.google.android.gms.tagmanager.DataLayer;

import java.util.Map;

public abstract class AnalyticsEvent {
	protected static final String EVENT_PARAM_NAME = "event";
	
	private DataLayer dataLayer;
	private Map<String, Object> event;
	private String eventName;
	private String businessId;
	private String userId;
	
	protected AnalyticsEvent() {
		dataLayer   = null;
		event       = null;
		eventName   = "";
		businessId  = "";
		userId      = "";
	}
	
	/**
	 * Rejects a null or empty name but does not check dataLayer. businessId and userId stay null
	 * here, so readiness checks fail until both setters are called.
	 */
	protected AnalyticsEvent(DataLayer dataLayer, String eventName) {
		if(eventName == null || eventName.isEmpty())
			throw new IllegalArgumentException("Can't create an analytics event from a null name.");
		
		this.dataLayer = dataLayer;
		this.eventName = eventName;
	}
	
	public boolean push() {
		boolean bOK = false;
		
		if(eventName != null && !eventName.isEmpty())
			if(isReady())
				if(buildEvent() && null != event)
				{
					pushToAnalytics(event);
					bOK = true;
				}
		
		return bOK;
	}
	
	protected abstract boolean buildEvent();
	
	public abstract boolean isReady();
	
	protected void setEvent(Map<String,Object> eventData) {
		event = eventData;
	}
	
	public String getEventName() {
		return eventName;
	}
	
	protected void setEventName(String eventName) {
		if(eventName == null || eventName.isEmpty())
			throw new IllegalArgumentException("Can't create an analytics event from a null eventName.");
		this.eventName = eventName;
	}

	public String getBusinessId() {
		return businessId;
	}

	/**
	 * Stored as a decimal string, so 42 becomes "42". Zero becomes "0", which is non-empty and
	 * passes readiness checks.
	 */
	public void setBusinessId(int businessId) {
		this.businessId = String.valueOf(businessId);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = String.valueOf(userId);
	}
	
	protected static final Map <String, Object> assignString(Map <String, Object> container, String pname, String val) {
		container.put(pname, val);
		return container;
	}

	private void pushToAnalytics(Map<String,Object> obj) {
		dataLayer.push(obj);
	}
}
