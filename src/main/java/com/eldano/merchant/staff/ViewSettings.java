package com.eldano.merchant.staff;

import android.content.Context;
import android.util.AttributeSet;

import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.model.Profile;
import com.eldano.model.Staff;

/**
 * Holds no state: setStaff and destroy do nothing, and init only checks that the session has a
 * profile.
 */
public class ViewSettings extends StaffView {

	public ViewSettings(Context context) {
		super(context);
		createLayout(context);
	}
	
	public ViewSettings(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}
	
	public ViewSettings(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLayout(context);
	}
	
	private void createLayout(Context context) {

	}		
	
	/**
	 * Returns true only when the session has a current profile.
	 */
	public boolean init(EldanoActivity currentActivity) {
		boolean contentInitialized = false;
		
        EldanoApp application = (EldanoApp)currentActivity.getApplication();
        Profile currentProfile = application.getSession().getProfile();
        if (currentProfile == null) {
            // Something isn't quite right if we have no current profile here.  Just close the session, which will force the app to
            // make the user select a profile and log in all over again.
            //
            application.closeSession(currentActivity, true);

        } else {
            // Mark our initialization as successful.
            contentInitialized = true;
        }

		return contentInitialized;
	}
	
	public void setStaff(Staff staff) {
	}
	
	public void destroy() {
	}
}
