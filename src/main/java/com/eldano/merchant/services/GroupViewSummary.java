package com.eldano.merchant.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.ServiceGroupFragment;
import com.eldano.model.Profile;
import com.eldano.model.ServiceGroup;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/** Displays the summary information regarding the service group being manipulated.
 */
public class GroupViewSummary extends GroupView
{
	/** Tag for logging. */
	private static String TAG = "GroupViewSummary";
	/** Reference to the application. */
	private EldanoApp eldanoApp;
	/** Reference to the Picasso object allowing to retrieve the images. */
	private Picasso picasso;
	/** Reference to the service group associated to the view. */
	private ServiceGroup currentGroup;
	/** Reference to the current profile. */
	private Profile currentProfile;
	
	/** Image holding the badge of the group. */
	private ImageView groupBadge;
	/** Progress bar indicating the loading of the group picture. */
	private ProgressBar groupBadgeProgress;
	/** Image indicating that the picture can be changed (camera). */
	private ImageView groupCamera;
	/** Label holding the name of the group. */
	private TextView txtName;
	/** View holding the options applying to the service group. */
	private LinearLayout optionsLayout;
	/** Layout containing the details option. */
	private RelativeLayout detailsLayout;
	/** Label containing the title for the details option. */
	private TextView detailsTitle;
	/** Label containing the description (required) for the details option. */
	private TextView detailsDescription;
	/** Layout containing the services option. */
	private RelativeLayout serviceLayout;
	/** Label containing the title for the services option. */
	private TextView serviceTitle;
	/** Label containing the description (required) for the services option. */
	private TextView serviceDescription;
	
	
	/** Constructor of GroupView.
	 * @param context
	 * @see android.view.View#View(Context) 
	 */
	public GroupViewSummary(Context context) {
		super(context);
		createLayout(context);
	}
	/** Constructor of GroupView.
	 * @param context
	 * @param attrs
	 * @see android.view.View#View(Context, AttributeSet)
	 */
	public GroupViewSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}
	/** Constructor of GroupView.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 * @see android.view.View#View(Context, AttributeSet, int)
	 */
	public GroupViewSummary(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLayout(context);
	}
	
	
	/** Initializes the layout specific to the view */
	private void createLayout(Context appContext)
	{
		// Nothing is prepared here. All widget lookups and Picasso wait for init.
		if (isInEditMode()) {
			//We are here in the graphical preview that can be seen of the UI editor
		}
	}
	
	
	/** Initializes the view. Called just after creating or inflating the Ui.
	 * @param activity	The activity holding the view.
	 * @return	true if it could be properly initialized, false otherwise.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean init(EldanoActivity activity) {
		this.eldanoApp = (EldanoApp)activity.getApplication();
		this.currentProfile = eldanoApp.getSession().getProfile();
		boolean result = true;
		
		// On failure picasso and the widgets stay null, and restoring, setting a group or
		// destroying would then fail. init must return true first.
		if(currentProfile == null) {
			eldanoApp.closeSession(activity, true);
			result = false;
		} else {
			// Built from the application context rather than the activity.
			picasso = Picasso.with(eldanoApp.getApplicationContext());
			
			// setLayerType only exists from API 11 (HONEYCOMB).
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				//Render the view with a software layer.
				setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
			}
			
			//Get references to the views defined in the XML file.
			groupBadge = (ImageView)findViewById(R.id.service_group_badge_profile);
			groupBadgeProgress = (ProgressBar)findViewById(R.id.service_group_badge_progress);
			groupBadge.setOnClickListener(new BadgeHandler());
			groupCamera = (ImageView)findViewById(R.id.service_group_icon_camera);
			txtName = (TextView)findViewById(R.id.service_group_label_name);
			optionsLayout = (LinearLayout)findViewById(R.id.service_group_options);
			detailsLayout = (RelativeLayout)(optionsLayout.findViewById(R.id.service_group_option_details));
			detailsLayout.setOnClickListener(new OptionClickHandler());
			detailsLayout.setTag(ServiceGroupFragment.ViewState.DetailsRo); //So we don't have to guess the desired state
			// Both option rows use the same child ids, so each lookup is scoped to its own row. A
			// lookup from the root would return the first match.
			detailsTitle = (TextView)detailsLayout.findViewById(R.id.service_main_option);
			detailsTitle.setText(R.string.service_group_option_details);
			detailsDescription = (TextView)detailsLayout.findViewById(R.id.service_main_info);
			// Placeholder text until a group is shown.
			detailsDescription.setText(R.string.common_loading);
			serviceLayout = (RelativeLayout)(optionsLayout.findViewById(R.id.service_group_option_services));
			serviceLayout.setOnClickListener(new OptionClickHandler());
			serviceTitle = (TextView)serviceLayout.findViewById(R.id.service_main_option);
			serviceTitle.setText(R.string.service_group_option_services);
			serviceDescription = (TextView)serviceLayout.findViewById(R.id.service_main_info);
			serviceDescription.setText(R.string.common_loading);
		}
		
		return result;
	}
	/** Called to recover the state.
	 */
	@Override
	public void onRestoreState(Bundle state) {
		if(state != null) {
			currentGroup = state.getParcelable("group");
			updateViewFromGroup();
		}
	}
	/** Updates the displayed value base based on the service information.
	 */
	@SuppressLint("NewApi")
	private void updateViewFromGroup()
	{
		if(currentGroup == null) {
			Log.e(TAG, "updateViewFromGroup: The view can't be updated with a null service.");
		} else {
			// The profile is read again from the session here, not taken from init. A session
			// without a profile would fail at the admin check below.
			final Profile profile = eldanoApp.getSession().getProfile();
			
			txtName.setText(currentGroup.name);
			
			// Cancelling first means a late load started for an earlier group cannot overwrite
			// this badge, including the default drawable set below.
			picasso.cancelRequest(groupBadge);
			if(currentGroup.hasPicture()) {
				groupBadgeProgress.setVisibility(View.VISIBLE);
				//Final reference used from inside the callback.
				final ProgressBar progressCtrl = groupBadgeProgress;
				picasso.load(currentGroup.imageRemoteUrl).into(groupBadge, new Callback() {
					@Override
					public void onError() {
						// destroy nulls picasso and groupBadgeProgress. The final copy and this
						// check keep a late callback from touching a destroyed view.
						if(picasso != null) {
							progressCtrl.setVisibility(View.GONE);
						}
					}

					@Override
					public void onSuccess() {
						if(picasso != null) {
							progressCtrl.setVisibility(View.GONE);
						}
					}
				});
			} else {
				groupBadge.setImageResource(R.drawable.pictures_service);
				groupBadgeProgress.setVisibility(View.GONE);
			}
			
			// The camera icon only hints at the admin right; BadgeHandler checks it again on
			// click.
			if(profile.isAdmin())
				groupCamera.setVisibility(View.VISIBLE);
			else
				groupCamera.setVisibility(View.GONE);
	
			detailsDescription.setText(currentGroup.shortDesc);
			// Counts of 0 and 1 have their own strings. Anything else, e.g. 5, is the single int
			// argument of the "many" format string.
			if(currentGroup.serviceCount == 0) {
				serviceDescription.setText(R.string.service_group_option_services_desc_none);
			} else if(currentGroup.serviceCount == 1) {
				serviceDescription.setText(R.string.service_group_option_services_desc_one);
			} else {
				String serviceDesc = eldanoApp.getString(R.string.service_group_option_services_desc_many);
				serviceDesc = String.format(serviceDesc, currentGroup.serviceCount);
				serviceDescription.setText(serviceDesc);
			}
		}
	}
	/** Sets the service group either for the new one being edited or the current to be detailed.
	 * @param group		The new service group associated with the view.
	 */
	@Override
	public void setGroup(ServiceGroup group) {
		// The first group is stored as is. Later groups are merged into that object, so the object
		// first handed in stays the one shown.
		if(currentGroup == null)
			currentGroup = group;
		else
			currentGroup.merge(group);

		updateViewFromGroup();
	}
	
	/** Frees all resources the view might have in use.
	 */
	public void destroy() {
		eldanoApp = null;
		currentGroup = null;
		currentProfile = null;
		picasso = null;
		groupBadgeProgress = null;
		// Needs init to have succeeded, since the widgets are dereferenced before being cleared.
		groupBadge.setOnClickListener(null);
		groupBadge = null;
		groupCamera = null;
		txtName = null;
		detailsLayout.setOnClickListener(null);
		detailsLayout = null;
		detailsTitle = null;
		detailsDescription = null;
		serviceLayout.setOnClickListener(null);
		serviceLayout = null;
		serviceTitle = null;
		serviceDescription = null;
	}
	
	
	/** Handles the event so the user sees the meta information of the service.
	 */
	class OptionClickHandler implements View.OnClickListener
	{
		/** Handles the events so the user sees the meta information of the service.
		 */
		@Override public void onClick(View v) {
			ServiceGroupFragment.ViewState state = (ServiceGroupFragment.ViewState)v.getTag();
			// Rows without a ViewState tag, and clicks before a listener is set, are ignored.
			if(state != null && viewListener != null) {
				viewListener.onViewStateChanged(state);
			}
		}
	}
	
	/** Handles the clicks on the profile' badge so it gets changed.
	 */
	class BadgeHandler implements View.OnClickListener
	{
		/** Handles the events triggered when the user clicks on the profile' badge.
		 */
		@Override public void onClick(View v) {
			// Rights are checked against the profile captured in init.
			if(currentProfile.isAdmin() == false) {
				Log.i(TAG, "BadgeHandler:onClick: The user doesn't have the rights to modify the image.");
			} else {
				if(viewListener != null) {
					viewListener.onCameraRequested();
				}
			}
		}
	}
}
