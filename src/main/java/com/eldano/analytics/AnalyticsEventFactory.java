/*
 * Lazily created singleton that holds the DataLayer and Session used to build events. setDataLayer
 * and setSession must be called before Screen.createEvent, which reads the profile's merchant and
 * user ids from the session.
 */
package com.eldano.analytics;

import com.eldano.merchant.Session;
import com.google.android.gms.tagmanager.DataLayer;

public class AnalyticsEventFactory {
	public static class Screen {
		/**
		 * Dereferences the session and its profile without checks, so a session with a profile
		 * must already be set. The returned event still needs push to send it.
		 */
		public ScreenAnalyticsEvent createEvent(String screenName) {
			ScreenAnalyticsEvent event = new ScreenAnalyticsEvent(AnalyticsEventFactory.get().getDataLayer());

			event.setBusinessId(AnalyticsEventFactory.get().getSession().getProfile().merchId);
			event.setUserId(AnalyticsEventFactory.get().getSession().getProfile().userId);
			
			event.setScreenName(screenName);
			
			return event;
		}
	}
	
	// Singleton
	private static AnalyticsEventFactory INSTANCE = null;
	
	public final Screen Screen;
	
	private DataLayer dataLayer;
	
	private Session session;
	
	private AnalyticsEventFactory() {
		Screen = new Screen();
		
		dataLayer = null;
		session   = null;
	}
	
	public static AnalyticsEventFactory get() {
		if(null == INSTANCE)
			INSTANCE = new AnalyticsEventFactory();
		
		return INSTANCE;
	}

	public DataLayer getDataLayer() {
		return dataLayer;
	}

	public void setDataLayer(DataLayer dataLayer) {
		this.dataLayer = dataLayer;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}
}
