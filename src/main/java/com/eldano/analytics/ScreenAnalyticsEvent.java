/*
 * The event is ready only when the name, business id, user id and screen name are all non-null and
 * non-empty. buildEvent then fills a new HashMap with those four strings under the keys event,
 * businessId, userId and screenName. The constructor is package-private, so events come from the
 * factory.
 */
package com.eldano.analytics;

import com.google.android.gms.tagmanager.DataLayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Event named eldano.screenChanged that carries business id, user id and screen name.
 */
public class ScreenAnalyticsEvent extends AnalyticsEvent {
	private static final String EVENT_NAME = "eldano.screenChanged";
	
	private String screenName;

	ScreenAnalyticsEvent(DataLayer dataLayer) {
		super(dataLayer, EVENT_NAME);
	}

	@Override
	protected boolean buildEvent() {
		boolean bOK = false;
		
		if(isReady()) {
			Map <String, Object> event = new HashMap <String, Object>();
			assignString(event, EVENT_PARAM_NAME, getEventName());
			assignString(event, "businessId", getBusinessId());
			assignString(event, "userId", getUserId());
			assignString(event, "screenName", screenName);
			
			setEvent(event);
			bOK = true;
		}
		
		return bOK;
	}

	/**
	 * For example, a screen name that is null or empty gives false, so push returns false and
	 * nothing reaches the DataLayer.
	 */
	@Override
    public boolean isReady() {
		boolean bOK = false;
		
    	String eventName = getEventName();
		if(eventName != null && !eventName.isEmpty()) {
			String businessId = getBusinessId();
			if(businessId != null && !businessId.isEmpty()) {
				String userId = getUserId();
				if(userId != null && !userId.isEmpty()) {
					if(screenName != null && !screenName.isEmpty())
						bOK = true;
				}
			}
		}
		
	    return bOK;
    }

	// Getters/Setters
	
	String getScreenName() {
    	return screenName;
    }

	void setScreenName(String screenName) {
    	this.screenName = screenName;
    }
}
