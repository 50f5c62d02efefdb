/*
 * Shows one Service read-only in six labels of the layout behind this ServiceView. init must run
 * first: it reads the session profile, closes the session and returns false when there is none,
 * and otherwise binds the labels. setService, which onRestoreState also uses with the "service"
 * parcelable, stores the service and fills the labels, turning the location into an at-home or
 * at-business string, a zero price into the free string and the duration into readable text
 * through FormatUtils. destroy drops the service and all label references.
 */
package com.eldano.merchant.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.Profile;
import com.eldano.model.Service;
import com.eldano.utils.FormatUtils;

import java.text.NumberFormat;

public class ViewDetailsRo extends ServiceView {
	private static final String TAG = "ViewDetailsDisable";

	private TextView txtName;
	private TextView txtGroup;
	private TextView txtLocation;
	private TextView txtPrice;
	private TextView txtDuration;
	private TextView txtDescription;

	/**
	 * Set only through setService; this view reads it but never changes it.
	 */
	private Service currentService;

	//------------------------------------------------------------
	// Ctor and layout initialization
	//------------------------------------------------------------

    public ViewDetailsRo(Context context) {
        super(context);
        
        createLayout(context);
    }
    
    public ViewDetailsRo(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        createLayout(context);
    }
    
    public ViewDetailsRo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        createLayout(context);
    }    
    
    @SuppressLint("NewApi")
	private void createLayout(Context context) {
    	// setLayerType exists only from Honeycomb on, which is why the NewApi lint warning is
    	// suppressed; older releases keep the default layer.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    	    setLayerType(LAYER_TYPE_SOFTWARE, null);
    	}
    }
    
	//------------------------------------------------------------
	// Implementation
	//------------------------------------------------------------
    
    @Override
	public boolean init(EldanoActivity activity) {
    	// Stays false when there is no profile, telling the caller that the labels were not bound.
    	boolean success = false;
    	
    	EldanoApp app = (EldanoApp)activity.getApplication();
    	Profile profile = app.getSession().getProfile();

    	// With no profile the labels stay null, so setService must not be called after init
    	// returned false, as the update would dereference them.
    	if(profile == null) {
	       	app.closeSession(activity, true);
    	}
    	else {
    		txtName = (TextView)findViewById(R.id.service_details_label_name);
    		txtGroup = (TextView)findViewById(R.id.service_details_label_group);
    		txtLocation = (TextView)findViewById(R.id.service_details_label_location);
    		txtPrice = (TextView)findViewById(R.id.service_details_label_price);
    		txtDuration = (TextView)findViewById(R.id.service_details_label_duration);
    		txtDescription = (TextView)findViewById(R.id.service_details_label_description);
    		
            success = true;
    	}
    	
    	return success;
	}
    
	@Override
	public void onRestoreState(Bundle savedInstanceState) {
    	// A null bundle leaves the view empty; otherwise the service saved under "service" is
    	// shown exactly as if passed to setService.
    	if(savedInstanceState != null) {
    		Service service = (Service)savedInstanceState.getParcelable("service");
    		setService(service);
    	}		
	}	    
    
    @Override
    public void setService(Service s) {
    	currentService = s;
    	updateUiFromService();
    }    
    
    private void updateUiFromService() {
    	// A null service is only logged, and the labels keep whatever they showed before.
    	if(currentService == null) {
    		Log.e(TAG, "The staff associated to the view is null; can't updated the Ui.");
    	}    	
    	else {
    		txtName.setText(currentService.name);
    		txtGroup.setText(currentService.groupName);
    		
    		String location;
    		// Any location other than Home falls to the default and shows the at-business text.
    		switch(currentService.location) {
    			case Home:
    				location = getResources().getString(R.string.service_option_at_home);
    				break;
    				
    			default:
    				location = getResources().getString(R.string.service_option_at_business);
    				break;    				
    		}
    		txtLocation.setText(location);

    		String price;
    		// The price is compared exactly to zero: 0 shows the free string, while 12.5 goes
    		// through the shared currency format.
    		if(currentService.price == 0) {
    			price = getResources().getString(R.string.common_price_free);
    		}
    		else {
    			NumberFormat nf = FormatUtils.getCurrencyFormat();
    			price = nf.format(currentService.price);
    		}    		
    		txtPrice.setText(price);
    		
    		String duration = FormatUtils.makeDurationReadable(this.getContext(), currentService.duration);    		
    		txtDuration.setText(duration);
    		
    		// An empty description shows a hint resource rather than a blank label.
    		if(currentService.shortDesc.equals(""))
    			txtDescription.setText(R.string.service_option_details_hint_nodesc);
    		else
    			txtDescription.setText(currentService.shortDesc);    		
    	}
    }
    
    /**
     * After this the labels are null, so init must run again before another setService.
     */
    public void destroy() {
    	currentService = null;
    	
		txtName = null;
		txtGroup = null;
		txtLocation = null;
		txtPrice = null;
		txtDuration = null;
		txtDescription = null;
    }    


}
