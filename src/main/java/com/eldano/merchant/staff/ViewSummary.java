/*
 * A staff member's summary card: it shows the name, position, picture, schedule mode, service
 * count, online status and invite or block state, and forwards option taps and action buttons to
 * the staff data provider or the inherited viewListener. init must run first and succeed, because
 * it looks up every child view, attaches the click handlers and tags each option row with the
 * StaffFragment.ViewState it opens. After that, setStaff (also reached through
 * onRestoreInstanceState) stores the staff and repaints through updateViewFromStaff. The status,
 * invite and block handlers lock or change their buttons before a provider call, and a later
 * setStaff or onBlockStatusChanged restores them. destroy drops most references when the view is
 * discarded.
 */
package com.eldano.merchant.staff;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.eldano.dal.StaffProvider;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.StaffFragment;
import com.eldano.model.AccountStatus;
import com.eldano.model.AccountType;
import com.eldano.model.Profile;
import com.eldano.model.Staff;
import com.eldano.model.StaffResult;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ViewSummary extends StaffView
{
	private static String TAG = "ViewSummary";
	
	// Context
	private EldanoApp eldanoApp;
	private Context appContext = null;
	
	// State
	private Staff currentStaff;
	private Profile currentProfile;
	
	// Data
	private StaffProvider staffProvider;
	
	// ImageView
	private Picasso picasso;
	private ImageView staffBadge;
	private ProgressBar staffBadgeProgress;
	private ImageView staffCamera;
	private TextView txtName;
	private TextView txtPosition;
	
	// Details
	private LinearLayout optionsLayout;
	private RelativeLayout detailsLayout;
	private TextView detailsTitle;
	private TextView detailsDescription;
	
	// Services
	private RelativeLayout servicesLayout;
	private TextView servicesTitle;
	private TextView servicesDescription;
	
	// Schedule
	private RelativeLayout scheduleLayout;
	private TextView schedulesTitle;
	private TextView schedulesDescription;
	
	// Rules
	private RelativeLayout rulesLayout;
	private TextView rulesTitle;
	private TextView rulesDescription;
	
	// Status
	private TextView statusTitle;
	private TextView statusDescription;
	private ToggleButton toggleStatus;
	
	
	// Invite
	private TextView inviteTitle;
	private TextView inviteDescription;
	private Button btnInvite;
	private Button btnBlock;
	
    public ViewSummary(Context context)
	{
		super(context);
		createLayout(context);
	}
    
	public ViewSummary(Context context, AttributeSet attrs)
	{ 
		super(context, attrs);
		createLayout(context);
	}
	
	public ViewSummary(Context context, AttributeSet attrs, int defStyle)
	{ 
		super(context, attrs, defStyle);
		createLayout(context);
	}
	
	
	private void createLayout(Context context)
	{
		appContext = context;

		if (isInEditMode())
			return;
	}
	
	
	/**
	 * Returns false and closes the session when there is no profile; in that case every view field
	 * stays null, so setStaff and the click handlers rely on a true result here.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean init(EldanoActivity activity)
	{
		boolean initialized = false;
		eldanoApp = (EldanoApp)activity.getApplication();	
		currentProfile = eldanoApp.getSession().getProfile();
		
		if (currentProfile == null)
		{
			eldanoApp.closeSession(activity, true);
		}
		else
		{
			staffProvider = eldanoApp.getDataProvider().getStaff();
			
			picasso = Picasso.with(eldanoApp.getApplicationContext());
			// Forces software rendering for this view on API 11 and later, which is why the method
			// suppresses the NewApi lint check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
			staffBadge = (ImageView)findViewById(R.id.staff_badge_profile);
			staffBadge.setOnClickListener(new BadgeHandler());
			staffBadgeProgress = (ProgressBar)findViewById(R.id.staff_badge_progress);
			staffCamera = (ImageView)findViewById(R.id.staff_icon_camera);
			
			txtName = (TextView)findViewById(R.id.staff_label_name);
			txtPosition = (TextView)findViewById(R.id.staff_label_position);
			
			// Options
			optionsLayout = (LinearLayout)findViewById(R.id.staff_options);
			
			// Details
			detailsLayout = (RelativeLayout)optionsLayout.findViewById(R.id.staff_option_details);
			detailsLayout.setOnClickListener(new OptionClickHandler());
			// The tag is the only thing OptionClickHandler reads to decide which screen the tap
			// asks for, so every option row needs a ViewState tag.
			detailsLayout.setTag(StaffFragment.ViewState.DetailsRo);
			
			// Every option row reuses the same child ids, so the lookups are scoped to the row
			// layout; a lookup from the root would return the first matching row instead.
			detailsTitle = (TextView)detailsLayout.findViewById(R.id.staff_main_option);
			detailsTitle.setText(R.string.staff_option_details);
			detailsDescription = (TextView)detailsLayout.findViewById(R.id.staff_main_info);
			detailsDescription.setText(R.string.common_loading);
			
			// Services
			servicesLayout = (RelativeLayout)optionsLayout.findViewById(R.id.staff_option_services);
			servicesLayout.setOnClickListener(new OptionClickHandler());
			servicesLayout.setTag(StaffFragment.ViewState.Services);
			
			servicesTitle = (TextView)servicesLayout.findViewById(R.id.staff_main_option);
			servicesTitle.setText(R.string.staff_option_services);
			servicesDescription = (TextView)servicesLayout.findViewById(R.id.staff_main_info);
			servicesDescription.setText(R.string.common_loading);
			
			Profile p = eldanoApp.getSession().getProfile();
			// Professional accounts never see the services row.
			if(p.merchantAccountType == AccountType.Professional)
			{
				servicesLayout.setVisibility(View.GONE);
			}
			
			// Schedule
			scheduleLayout = (RelativeLayout)optionsLayout.findViewById(R.id.staff_option_schedule);
			scheduleLayout.setOnClickListener(new OptionClickHandler());
			scheduleLayout.setTag(StaffFragment.ViewState.Schedules);
			
			schedulesTitle = (TextView)scheduleLayout.findViewById(R.id.staff_main_option);
			schedulesTitle.setText(R.string.staff_option_schedule);
			schedulesDescription = (TextView)scheduleLayout.findViewById(R.id.staff_main_info);
			schedulesDescription.setText(R.string.common_loading);
			
			// Rules
			rulesLayout = (RelativeLayout)optionsLayout.findViewById(R.id.staff_option_appointment_rules);
			rulesLayout.setOnClickListener(new OptionClickHandler());
			rulesLayout.setTag(StaffFragment.ViewState.AppointmentRules);
			
			rulesTitle = (TextView)rulesLayout.findViewById(R.id.staff_main_option);
			rulesTitle.setText(R.string.staff_option_details_appointment_rules);
			rulesDescription = (TextView)rulesLayout.findViewById(R.id.staff_main_info);
			rulesDescription.setText(R.string.staff_option_details_appointment_rules_desc);
			
			// Status
			statusTitle = (TextView)findViewById(R.id.staff_option_status_main);
			statusTitle.setText(R.string.staff_option_status);
			statusDescription = (TextView)findViewById(R.id.staff_option_status_info);
			statusDescription.setText(R.string.staff_option_status_offline);
			toggleStatus = (ToggleButton)findViewById(R.id.staff_option_status_toggle);
			toggleStatus.setOnClickListener(new StatusToggleClickListener());
			
			// Invite
			inviteTitle = (TextView)findViewById(R.id.staff_option_invite_main);
			inviteTitle.setText(R.string.staff_option_invite);
			inviteDescription = (TextView)findViewById(R.id.staff_option_invite_info);
			inviteDescription.setText(R.string.staff_option_invite_desc_notinvited);
			btnInvite = (Button)findViewById(R.id.staff_option_invite_button);
			btnInvite.setOnClickListener(new InviteStaffEventHandler());
			btnBlock = (Button)findViewById(R.id.staff_option_block_button);
			btnBlock.setOnClickListener(new BlockStaffEventHandler());
			
			
			// Non-admins lose the status toggle and both invite buttons from the start;
			// updateViewFromStaff still changes the invite button's visibility per staff.
			if (!currentProfile.isAdmin())
			{
				toggleStatus.setVisibility(View.GONE);
        		btnInvite.setVisibility(View.GONE);
    			btnBlock.setVisibility(View.GONE);
			}
			
			initialized = true;
		}
		
		return initialized;
	}
	
	
	@Override
	public void onRestoreInstanceState(Bundle b)
	{
		if (b != null)
		{
			// Restores the staff saved under the "staff" key and repaints it straight away.
			Staff s = (Staff)b.getParcelable("staff");
			setStaff(s);
		}
	}
	
	
	/**
	 * Writes the services row text from the staff's own list. An unloaded list shows the "none"
	 * text, a size of 1 shows the singular text, and any other size, 0 included, is put into the
	 * "many" format.
	 */
	public void setStaffServiceList(Staff s)
	{
		if(s != null)
		{
			if(s.hasLoadedServices() == false)
			{
				servicesDescription.setText(R.string.staff_option_services_desc_none);	
			}
			else
			{
				// Staff services list
	        	int serviceCount = s.getServices().size();
	        	if (serviceCount == 1)
	    		{
	        		servicesDescription.setText(R.string.staff_option_services_desc_one);
	    		}
	    		else
	    		{
	    			String serviceDesc = eldanoApp.getString(R.string.staff_option_services_desc_many);
	    			// For example, a list of 3 services replaces the format placeholder in the
	    			// "many" string with 3.
	    			serviceDesc = String.format(serviceDesc, serviceCount);
	    			servicesDescription.setText(serviceDesc);
	    		}
			}
		}
	}
	
	
	
	/**
	 * Update the layout to display the data associated with the current staff.
	 */
	@SuppressLint("NewApi")
	private void updateViewFromStaff()
	{
		if (currentStaff == null)
		{
			Log.e(TAG, "updateViewFromStaff: The view can't be updated with a null staff.");
		}
		else
		{
	    	Profile p = eldanoApp.getSession().getProfile();
	    	// The staff whose id equals the profile's adminId gets the administrator string in
	    	// parentheses after the full name.
	    	if(currentStaff.staffId == p.adminId)
	    	{
	    		// String.valueOf and StringBuilder.append both write "null" for a missing first or
	    		// last name instead of throwing.
	    		txtName.setText(new StringBuilder(String.valueOf(currentStaff.firstName))
	    					.append(" ").append(currentStaff.lastName)
	    					.append(" (")
	    					.append(appContext.getString(R.string.common_administrator))
	    					.append(")").toString());
	    	}else{
	    		txtName.setText(new StringBuilder(String.valueOf(currentStaff.firstName))
	    					.append(" ").append(currentStaff.lastName)
	    					.toString());
	    	}
	    	
	    	txtPosition.setText(currentStaff.position);
	    	
			// Cancels any pending load into the badge, so a picture requested for a previously
			// shown staff can't land after the switch.
			picasso.cancelRequest(staffBadge);
	        if (currentStaff.hasPicture() == true)
			{
	        	staffBadgeProgress.setVisibility(View.VISIBLE);
	        	// A final copy is needed for the anonymous callback; the callbacks skip hiding the
	        	// spinner once destroy has cleared picasso.
	        	final ProgressBar progressCtrl = staffBadgeProgress;
	        	picasso.load(currentStaff.imageRemoteUrl)
					.into(staffBadge, new Callback () 
				{
					@Override
					public void onError() 
					{
						if (picasso != null)
							progressCtrl.setVisibility(View.GONE);
					}
					
					@Override
					public void onSuccess()
					{
						if (picasso != null)
							progressCtrl.setVisibility(View.GONE);
					}
				});				
			}
			else
			{
				staffBadge.setImageResource(R.drawable.pictures_personnel_solo);
				staffBadgeProgress.setVisibility(View.GONE);
			}
	        
	        // Same rule as BadgeHandler: only the staff member themselves or an admin sees the
	        // camera icon that invites a picture change.
	        if (p.staffId == currentStaff.staffId || currentProfile.isAdmin())
			{
				// Can modify the image.
	        	staffCamera.setVisibility(View.VISIBLE);
			}
			else
			{
				// Can view only.
	        	staffCamera.setVisibility(View.GONE);			
			}
	        
	        
			// Details
			if(eldanoApp.getSession().getProfile().adminId!=currentStaff.staffId)
			{
	        	detailsDescription.setText(currentStaff.position);
			}
			else
			{
				String detailFormat = eldanoApp.getString(R.string.staff_option_details_desc_admin);
				String detailDesc = new StringBuilder(String.valueOf(currentStaff.position)).append(" ").append(detailFormat).toString();
				detailsDescription.setText(detailDesc);
			}
			
			// Services
			setStaffServiceList(currentStaff);

			// Schedule
			switch(currentStaff.scheduleMode)
			{
				case Business:
					schedulesDescription.setText(R.string.calendar_schedule_title_business_using);
					break;
				case Schedule:
					schedulesDescription.setText(R.string.calendar_schedule_title_schedule_using);
					break;
				case Calendar:
				default:
					schedulesDescription.setText(R.string.calendar_schedule_title_calendar_using);
					break;
			}
			// A non-admin viewing someone else loses the schedule row; nothing in this class sets
			// it visible again.
			if(!eldanoApp.getSession().getProfile().isAdmin() 
					&& eldanoApp.getSession().getProfile().staffId !=currentStaff.staffId )
			{
				scheduleLayout.setVisibility(View.GONE);
			}
			
			// Status
			switch (currentStaff.status)
        	{
        		case Online:
        			statusDescription.setText(R.string.staff_option_status_online);
        			toggleStatus.setChecked(true);
        			break;
				case Offline:
				default:
        			statusDescription.setText(R.string.staff_option_status_offline);
        			toggleStatus.setChecked(false);
					break;
        	}
			// Re-enables the toggle that StatusToggleClickListener disabled, so a new setStaff
			// after a status change is what unlocks it.
			toggleStatus.setEnabled(true);

			// Invite
        	btnBlock.setVisibility(View.GONE);
			
        	switch (currentStaff.inviteStatus)
        	{
        		// ToInvite leaves the description and button text as they already are and only
        		// hides the button from non-admins.
        		case ToInvite:
        			if(!currentProfile.isAdmin()){
	        			btnInvite.setVisibility(View.INVISIBLE);
	        		}
        			break;
        			
        		case Invited:
        			inviteDescription.setText(R.string.staff_option_invite_desc_invited);
        			if(currentProfile.isAdmin()){
	        			btnInvite.setVisibility(View.VISIBLE);
	        		}else{
	        			btnInvite.setVisibility(View.INVISIBLE);
	        		}
        			btnInvite.setText(R.string.common_button_reinvite);
        			btnInvite.setEnabled(true);
        			// Show a re-invite button and "pending" info.
        			break;
        			
        		case InviteAccepted:
        			inviteDescription.setText(R.string.staff_option_invite_desc_using);
        			if(currentProfile.isAdmin()){
	        			btnInvite.setVisibility(View.GONE);
	        			// Admins may block or unblock other staff members.
	        			if(currentStaff.staffId != currentProfile.staffId){
		        			// The label is chosen from the current status, and
		        			// BlockStaffEventHandler later reads this label to decide between
		        			// block and unblock.
		        			if (currentStaff.status == AccountStatus.Blocked)
		        				btnBlock.setText(R.string.common_button_unblock);
		        			else
		        				btnBlock.setText(R.string.common_button_block);
	        				btnBlock.setVisibility(View.VISIBLE);
	        			}
	        		}else{
	        			btnInvite.setVisibility(View.INVISIBLE);
	        		}
        			break;
        			
        		default:
        			inviteDescription.setText(R.string.staff_option_invite_desc_notinvited);
        			btnInvite.setVisibility(View.VISIBLE);
        			break;
        	}
			
		}
		
	}
	
	
	@Override
	public void setStaff(Staff s)
	{
		currentStaff = s;
		updateViewFromStaff();
	}
	
	
	public void destroy()
	{
		eldanoApp = null;
		appContext = null;
		currentStaff = null;
		currentProfile = null;
		
		staffProvider = null;
		picasso = null;
		staffBadge = null;
		staffBadgeProgress = null;
		staffCamera = null;
		
		txtName = null;
		txtPosition = null;
		
		optionsLayout = null;
		
		detailsLayout = null;
		detailsTitle = null;
		detailsDescription = null;
		
		servicesLayout = null;
		servicesTitle = null;
		servicesDescription = null;
		
		scheduleLayout = null;
		schedulesTitle = null;
		schedulesDescription = null;		
	}
	
	
	/**
	 * BlockStaffEventHandler flips the label before the request finishes; on failure this puts the
	 * label back for the attempted operation, and in every case it re-enables the button.
	 */
	public void onBlockStatusChanged(StaffResult result)
	{
		// Restore the button label when the request failed.
		if (result.operationType == StaffResult.OperationType.Block &&
				result.resultType == StaffResult.ResultType.Failure)
		{
			btnBlock.setText(R.string.common_button_block);
		}
		
		if (result.operationType == StaffResult.OperationType.Unblock &&
				result.resultType == StaffResult.ResultType.Failure)
		{
			btnBlock.setText(R.string.common_button_unblock);
		}
		
		btnBlock.setEnabled(true);
	}
	
	
	
	
	class OptionClickHandler implements OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			// Reads the ViewState set on the row in init; with no listener attached the tap is
			// ignored.
			StaffFragment.ViewState s = (StaffFragment.ViewState)v.getTag();
			
			if (viewListener != null)
			{
				viewListener.onViewStateChanged(s);
			}
		}
	}
	
	
	class StatusToggleClickListener implements OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			// Stays disabled until updateViewFromStaff runs again. Online requests Offline, and
			// every other status, Blocked included, requests Online.
			toggleStatus.setEnabled(false);
			if (currentStaff.status == AccountStatus.Online)
				staffProvider.updateStatus(currentStaff, AccountStatus.Offline);
			else
				staffProvider.updateStatus(currentStaff, AccountStatus.Online);
		}
	}
	
	
	class InviteStaffEventHandler implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// The text and button change right away without waiting for a result, and only a later
			// setStaff in the invited state enables the button again.
			staffProvider.inviteStaff(currentStaff);
			inviteDescription.setText(R.string.staff_option_invite_desc_invited);
			btnInvite.setText(R.string.common_button_invited);
			btnInvite.setEnabled(false);
		}
	}
	
	
	class BlockStaffEventHandler implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			btnBlock.setEnabled(false);
			
			// The current label text, not the staff's status, decides the action, so this
			// comparison depends on the label always being one of the two block or unblock
			// strings.
			if (btnBlock.getText().toString().equals(appContext.getString(R.string.common_button_block)))
			{
				staffProvider.blockStaff(currentStaff);
				btnBlock.setText(R.string.common_button_unblock);
			}
			else
			{
				staffProvider.unblockStaff(currentStaff);
				btnBlock.setText(R.string.common_button_block);
			}
		}
	}
	
	
	class BadgeHandler implements OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			// Mirrors the camera-icon rule in updateViewFromStaff, so a tap reaches the listener
			// only where the icon was shown.
			if (currentProfile.isAdmin() || currentStaff.staffId == currentProfile.staffId)
			{
				if (viewListener != null)
					viewListener.onCameraRequested();
			}
			else
			{
				// Should not land here.
				Log.i(TAG, "BadgeHandler:onClick: The user doesn't have the rights to modify the image.");
			}
		}		
	}

}
