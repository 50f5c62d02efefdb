package com.eldano.merchant.services;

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
import com.eldano.model.ServiceGroup;

/**
 *	The read-only details UI for the service group.
 */
public class GroupViewDetailsRo extends GroupView
{
	/** Tag for logging. */
	private static final String TAG = "GroupViewDetailsDisable";
	
	/** Label holding the name of the group. */
	private TextView txtName;
	/** Label holding the description of the group. */
	private TextView txtDescription;
	
	/** Reference to the group linked to the view. */
	private ServiceGroup currentGroup;
	
	/** Constructor of GroupView.
	 * @param context
	 * @see android.view.View#View(Context) 
	 */
	public GroupViewDetailsRo(Context context) {
		super(context);
		createLayout(context);
	}
	/** Constructor of GroupView.
	 * @param context
	 * @param attrs
	 * @see android.view.View#View(Context, AttributeSet)
	 */
	public GroupViewDetailsRo(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}
	/** Constructor of GroupView.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 * @see android.view.View#View(Context, AttributeSet, int)
	 */
	public GroupViewDetailsRo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLayout(context);
	}
	
	/** Initializes the layout specific to the view. 
	 * @param appContext	Reference to the application context.
	 */
	@SuppressLint("NewApi")
	private void createLayout(Context appContext)
	{
		// setLayerType only exists from API 11 (HONEYCOMB), so older devices skip it and keep the
		// default rendering.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			//Render the view with a software layer.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		}
	}
	
	
	/** Initializes the view. Called just after creating or inflating the Ui.
	 * @param activity	The activity holding the view.
	 * @return	true if it could be properly initialized, false otherwise.
	 */
	@Override
	public boolean init(EldanoActivity activity) {
		EldanoApp eldanoApp = (EldanoApp)activity.getApplication();
		Profile currentProfile = eldanoApp.getSession().getProfile();
		boolean result;
		
		// Without a profile the session is closed and the labels are never looked up. setGroup
		// must only be called after init returned true.
		if(currentProfile == null) {
			eldanoApp.closeSession(activity, true);
			result = false;
		} else {
			//Get references to the views defined in the XML file.
			txtName = (TextView)findViewById(R.id.service_group_details_label_name);
			txtDescription = (TextView)findViewById(R.id.service_group_details_label_group);
			result = true;
		}
		
		return result;
	}
	/** Called to recover the state.
	 * @param state		Contains the information of the new state.
	 */
	@Override
	public void onRestoreState(Bundle state) {
		// A null bundle is ignored. A missing "group" entry yields null, which setGroup stores and
		// then only logs.
		if(state != null) {
			ServiceGroup group = state.getParcelable("group");
			setGroup(group);
		}
	}
	/** Sets the service to be displayed by the details view.
	 * @param group		The new service group associated with the view.
	 */
	@Override
	public void setGroup(ServiceGroup group) {
		// The group is kept by reference and shown at once; null leaves the labels unchanged.
		currentGroup = group;
		updateUiFromGroup();
	}
	
	/** Updates the UI view from the group info.
	 */
	private void updateUiFromGroup()
	{
		if(currentGroup == null) {
			Log.e(TAG, "The group associated to the view is null; can't updated the Ui.");
		} else {
			txtName.setText(currentGroup.name);
			txtDescription.setText(currentGroup.shortDesc);
		}
	}
	
	
	/** Frees all resources the view might have in use.
	 */
	public void destroy() {
		// After destroy the labels are null, so a later setGroup with a non-null group would fail.
		currentGroup = null;
		txtName = null;
		txtDescription = null;
	}
}
