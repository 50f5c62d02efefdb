/*
 * Shows one staff member's details in read-only text views. init checks the session for a cached
 * profile: without one it closes the session and returns false, otherwise it finds the text views.
 * setStaff then stores the staff and writes its fields into them, so init must succeed first.
 * State restore reads a parcelled staff under the key "staff", and destroy drops every held
 * reference.
 */
package com.eldano.merchant.staff;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.Profile;
import com.eldano.model.Staff;

public class ViewDetailsRo extends StaffView 
{
	private static final String TAG = "ViewDetailsDisable";

    private Staff currentStaff;
    
    private TextView txtName;
    private TextView txtPosition;
    private TextView txtPhoneWork;
    private TextView txtPhoneMobile;
    private TextView txtEmailWork;
    private TextView txtBio;
	
    /**
	 *	Constructor of the view used when the object is created programmatically.
	 */
    public ViewDetailsRo(Context context) 
    {
    	super(context);

        // Every constructor runs the same setup, so the layer type is set however the view is
        // created.
        this.createLayout(context);
    }
    
	/*
	 * Constructor of the view used when the attributes are in the xml.
	 */
    public ViewDetailsRo(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        this.createLayout(context);
    }

    /**
	 *	Constructor of the view used when the attributes are in the xml and a style is defined.
	 */
    public ViewDetailsRo(Context context, AttributeSet attrs, int defStyle) 
    {
    	super(context, attrs, defStyle);
	 
    	this.createLayout(context);
	}
    
	@SuppressLint("NewApi")
	private void createLayout(Context context)
    {
	  	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
	  	{
	  		// Draws this view in a software layer on API 11 and up.
	  		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
    }
    
	@Override
	public boolean init(EldanoActivity eldanoActivity) 
	{
		boolean bInitDone = false;
		
		EldanoApp eldanoApp = (EldanoApp) eldanoActivity.getApplication();

		// Check if we have a cached profile.
		Profile currentProfile = eldanoApp.getSession().getProfile();
		// Without a cached profile the session is closed and the text views stay null, so the
		// caller must not call setStaff after a false result.
		if (currentProfile == null)
		{
			// Destroy the current session.
			eldanoApp.closeSession(eldanoActivity, true);
		}
		else
		{
		  	this.txtName = (TextView) this.findViewById(R.id.staff_details_label_name);
		  	this.txtPosition = (TextView) this.findViewById(R.id.staff_details_label_position);
		  	this.txtPhoneWork = (TextView) this.findViewById(R.id.staff_details_label_phone_work);
		  	this.txtPhoneMobile = (TextView) this.findViewById(R.id.staff_details_label_phone_mobile);
		  	this.txtEmailWork = (TextView) this.findViewById(R.id.staff_details_label_email);
		  	this.txtBio = (TextView) this.findViewById(R.id.staff_details_label_bio);
		  	
			bInitDone = true;
		}
		
	  	return bInitDone;
	}
	
	private void updateUiFromStaff()
    {
    	// A null staff is logged and leaves the labels showing their previous text.
    	if (this.currentStaff == null)
    	{
    		Log.e(TAG, "The staff associated to the view is null; can't updated the Ui.");
    	}
    	else
    	{
    		this.txtName.setText(this.currentStaff.firstName + " " + this.currentStaff.lastName);
    		this.txtPosition.setText(this.currentStaff.position);
    		this.txtPhoneWork.setText(this.currentStaff.phone);
    		this.txtPhoneMobile.setText(this.currentStaff.mobile);
    		this.txtEmailWork.setText(this.currentStaff.email);
    		
    		// An empty bio shows a hint string instead of blank space; bio must not be null, since
    		// equals is called on it.
    		if (this.currentStaff.bio.equals(""))
    		{
    			this.txtBio.setText(R.string.staff_option_details_hint_nobio);
    		}
    		else
    		{
    			this.txtBio.setText(this.currentStaff.bio);
    		}
    	}
    }

	@Override
	public void setStaff(Staff s)
	{
	    this.currentStaff = s;
	    
	    // The labels are refreshed on every call, so calling setStaff again with an edited staff
	    // redraws it.
	    this.updateUiFromStaff();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle b) 
	{ 
		if (b != null)
		{
			// Restores the staff parcelled under "staff"; if that key is missing the result is
			// null, which only logs an error.
			Staff s = (Staff) b.getParcelable("staff");
			this.setStaff(s);
		}
	}
	
	/**
	 * Drops the staff and view references; init must run again before the next setStaff.
	 */
	public void destroy()
	{
		this.currentStaff = null;
		
	    this.txtName = null;
	    this.txtPosition = null;
	    this.txtPhoneWork = null;
	    this.txtPhoneMobile = null;
	    this.txtEmailWork = null;
	    this.txtBio = null;
	}
}
