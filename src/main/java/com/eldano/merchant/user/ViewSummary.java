/*
 * Fills the user summary rows and routes row taps to the view listener. init must run first: it
 * resolves the rows, sets their titles, and tags the change-password and bill rows with the
 * ViewState they lead to. The email row shows the stored login email and has no click handler.
 * updateDataSet then rewrites only the bill row's description from a bill list. destroy nulls
 * every view reference, so updateDataSet cannot be called after it.
 */
package com.eldano.merchant.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.UserFragment;
import com.eldano.model.Bill;
import com.eldano.model.Profile;

import java.util.ArrayList;

/**
 * Lists the account options: the login email, and the bills and change-password rows that ask the
 * listener to switch to the Bill and ChangePassword views.
 */
public class ViewSummary extends UserView {
	
	private static String TAG = "ViewSummary";
	
	private TextView txtDescription;
	
	private LinearLayout optionsLayout;
	
	private RelativeLayout billLayout;
	private TextView billTitle;
	private TextView billDescription;
	
	private RelativeLayout changePasswordLayout;
	private TextView changePasswordTitle;
	private TextView changePasswordDescription;
	
	private RelativeLayout emailLayout;
	private TextView emailTitle;
	private TextView emailDescription;
	
	
	public ViewSummary(Context context) {
		super(context);
		createLayout(context);
	}


	public ViewSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}


	public ViewSummary(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLayout(context);
	}

	
	private void createLayout(Context context) {
		if (isInEditMode()) {
			
		}
	}
	
	
	/**
	 * Returns false when the session has no profile. In that case the session is closed and none
	 * of the rows are resolved, so a later updateDataSet call would find billDescription null.
	 */
	@SuppressLint("NewApi")
	public boolean init(EldanoActivity activity) {
		boolean ret = true;
		
		EldanoApp eldanoApp = (EldanoApp)activity.getApplication();
		Profile currentProfile = eldanoApp.getSession().getProfile();
		
		// No profile? -> something went wrong with the 
		// activity life cycle and we need to back to the sign in!
		if (currentProfile == null) {
			ret = false;
			eldanoApp.closeSession(activity, true);
			return ret;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }
		
		optionsLayout = (LinearLayout)findViewById(R.id.user_options);
		
		
		
		// Init the credentials

		emailLayout = (RelativeLayout)optionsLayout.findViewById(R.id.user_option_email);
		emailTitle = (TextView)emailLayout.findViewById(R.id.user_main_option);
		emailTitle.setText(R.string.user_option_email_title);
		emailDescription = (TextView)emailLayout.findViewById(R.id.user_main_info);
		// Reads the email from app persistence rather than from the session profile checked above.
		emailDescription.setText(((EldanoApp)(activity.getApplication())).getAppPersistence().getLoginEmail());
		
		changePasswordLayout = (RelativeLayout)optionsLayout.findViewById(R.id.user_option_credentials);
		changePasswordLayout.setOnClickListener(new OptionClickHandler());
		// This tag is the exact ViewState that OptionClickHandler forwards, so it decides which
		// view the listener switches to.
		changePasswordLayout.setTag(UserFragment.ViewState.ChangePassword);
		changePasswordTitle = (TextView)changePasswordLayout.findViewById(R.id.user_main_option);
		changePasswordTitle.setText(R.string.user_option_credentials_title);
		changePasswordDescription = (TextView)changePasswordLayout.findViewById(R.id.user_main_info);
		changePasswordDescription.setText(R.string.user_option_credentials_summary);
		
		billLayout = (RelativeLayout)optionsLayout.findViewById(R.id.user_option_billing);
		billLayout.setOnClickListener(new OptionClickHandler());
		billLayout.setTag(UserFragment.ViewState.Bill);
		billTitle = (TextView)billLayout.findViewById(R.id.user_main_option);
		billTitle.setText(R.string.user_title_view_bills);
		// The bill description stays blank here until updateDataSet supplies a bill list.
		billDescription = (TextView)billLayout.findViewById(R.id.user_main_info);
		
		return ret;
	}
	
	
	/**
	 * Chooses the text by count: null or empty gives the "none" string, exactly one gives the
	 * "one" string, and more fills the "many" format with the count. For example, 3 bills format
	 * the "many" string with 3.
	 */
	public void updateDataSet(ArrayList<Bill> allBills) {
		
		if ( allBills!=null && allBills.size()!=0 ) {
		
			if (allBills.size()==1) {
				billDescription.setText(R.string.user_option_billing_bills_one);
			} else {
				String message = getResources().getString(R.string.user_option_billing_bills_many);
				String description = String.format(message, allBills.size());
				billDescription.setText(description);
			}
			
		
		} else {
			billDescription.setText(R.string.user_option_billing_bills_none);
		}
	}
	
	
	
	
	
	/**
	 * Shared by both tagged rows; it reads the tag at click time and does nothing when no view
	 * listener is set.
	 */
	class OptionClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Get the clicked option type
			UserFragment.ViewState s = (UserFragment.ViewState) v.getTag();
			if(viewListener!=null)
				viewListener.onViewStateChanged(s);
		}
	}
	
	
	
	
	/**
	 * Only drops references; listeners already attached to the rows stay in place.
	 */
	public void destroy() {
		
		txtDescription = null;
		
		optionsLayout = null;
		
		billLayout = null;
		billTitle = null;
		billDescription = null;
		
		changePasswordLayout = null;
		changePasswordTitle = null;
		changePasswordDescription = null;
		
		emailLayout = null;
		emailTitle = null;
		emailDescription = null;
	}
	
	
	
	
}
