/*
 * Shows one appointment alert and lets the merchant act on it. The alert comes from saved state or
 * the fragment arguments in onActivityCreated. onResume registers for provider callbacks and fills
 * the labels, time-range list and pictures through refreshAlertUI. All action buttons share one
 * click listener. Create opens the appointment editor, while cancel, acknowledge and later start a
 * background request that disables the buttons until a callback arrives. A successful result
 * clears the alert cache and finishes the host activity with a slide animation.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.eldano.dal.AlertProvider;
import com.eldano.dal.AlertProviderEvents;
import com.eldano.dal.SharedData;
import com.eldano.dal.SharedDataEvents;
import com.eldano.merchant.alerts.AlertDispatchListAdapter;
import com.eldano.merchant.calendar.CalendarView;
import com.eldano.model.Alert;
import com.eldano.model.AlertStatus;
import com.eldano.model.Appointment;
import com.eldano.model.AppointmentResult;
import com.eldano.model.AppointmentStatus;
import com.eldano.model.LocationType;
import com.eldano.ui.EldanoFlipper;
import com.eldano.ui.EldanoView;
import com.eldano.utils.DateUtils;
import com.eldano.utils.FormatUtils;
import com.eldano.utils.ViewUtils;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Of the three listener interfaces, only the alert status change and appointment operation
 * callbacks do any work; the list change callbacks are empty.
 */
public class AlertDispatchFragment extends SherlockFragment 
	implements 
		AlertProviderEvents.DataListener,
		AlertProviderEvents.AlertStatusChangeListener, 
		SharedDataEvents.AppointmentsListener {
	
	/**
	 * Indices into actionsLayout: 0 is the create section and 1 the acknowledge section, so they
	 * must follow the array order built in initAlertDetails.
	 */
	static final int ACTIONS_CONFIRM = 0;
	static final int ACTIONS_ACKNOWLEDGE = 1;

	/**
	 * Request code for the appointment editor, matched again in onActivityResult.
	 */
	static final int ACTIVITY_APPOINTMENT_EDIT = 10;
	
	private EldanoActivity activity;
	private EldanoApp eldanoApp;
	private SharedData sharedData;
	private AlertProvider alertProvider;
	
	private Picasso picasso;
	
	private View mainLayout;
	private TextView lblSubject;
	private TextView lblServiceName;
	private TextView lblServiceDetails;
	private TextView lblClientName;
	private TextView lblClientPhone;
	private TextView lblRequestedTime;
	
	private EldanoFlipper flipperActions;
	/**
	 * Keeps only the most recently shown confirmation dialog so onDestroyView can dismiss it.
	 */
	private Dialog confirmDialog;
	
	private EldanoView[] actionsLayout;
	
	private QuickContactBadge qcbServicePic;
	private QuickContactBadge qcbClientPic;
	
	private ListView listViewAlert;
	private AlertDispatchListAdapter listAdapterAlert;
	
	/**
	 * The alert being shown; it must be set before onResume because refreshAlertUI reads it
	 * unguarded.
	 */
	private Alert currentAlert;
	
	@Override
	public void onAttach(Activity a){
		super.onAttach(a);
		
		// The host must be a EldanoActivity whose application is a EldanoApp, or these casts throw.
		this.activity = (EldanoActivity) a;
		this.eldanoApp = (EldanoApp) this.activity.getApplication();
		this.sharedData = this.eldanoApp.getSharedData();
		this.alertProvider = this.eldanoApp.getDataProvider().getAlert();
		this.picasso = Picasso.with(this.eldanoApp.getApplicationContext());
	}
	
	@Override
	public void  onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
	}
	
	@SuppressLint({ "NewApi", "InflateParams" })
	@Override 
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated without a parent, which is why the InflateParams lint warning is suppressed.
		this.mainLayout = inflater.inflate(R.layout.alert_dispatch_activity, null);
		this.initAlertDetails();
		return this.mainLayout;
	}
	
	private void initAlertDetails(){
		this.flipperActions = (EldanoFlipper)  this.mainLayout.findViewById(R.id.vf_alert_action);
		// Element order must match ACTIONS_CONFIRM and ACTIONS_ACKNOWLEDGE.
		this.actionsLayout = new EldanoView[] {
				(EldanoView) this.flipperActions.findViewById(R.id.sec_alert_options_create),
				(EldanoView) this.flipperActions.findViewById(R.id.sec_alert_options_ack)
		};
		this.lblSubject = (TextView) this.mainLayout.findViewById(R.id.lbl_alert_subject);
		
		this.qcbServicePic = (QuickContactBadge) this.mainLayout.findViewById(R.id.dispatch_service_pic);
		this.lblServiceName = (TextView) this.mainLayout.findViewById(R.id.dispatch_service_name);
		this.lblServiceDetails = (TextView)this.mainLayout.findViewById(R.id.dispatch_service_details);
		
		this.qcbClientPic = (QuickContactBadge) this.mainLayout.findViewById(R.id.dispatch_client_pic);
		this.lblClientName = (TextView) this.mainLayout.findViewById(R.id.dispatch_client_name);
		this.lblClientPhone = (TextView) this.mainLayout.findViewById(R.id.dispatch_client_phone);
		
		this.lblRequestedTime = (TextView) this.mainLayout.findViewById(R.id.lbl_alert_posted);
		
		this.listViewAlert = (ListView) this.mainLayout.findViewById(R.id.range_list);
		this.listAdapterAlert = new AlertDispatchListAdapter(this.eldanoApp, this.activity.getApplicationContext());
		this.listViewAlert.setAdapter(this.listAdapterAlert);
		
		// Every id is looked up in both action sections, so a button needs to exist in only one of
		// them.
		int[] optionIds = new int[] {
			R.id.btn_alert_acknowledge,
			R.id.btn_alert_create,
			R.id.btn_alert_cancel,
			R.id.btn_alert_later
		};
		
		View.OnClickListener ocl = new AlertActionsClickListener();
		
		for(EldanoView v : this.actionsLayout)
		for(int id : optionIds){
			View tmp = v.findViewById(id);
			
			// findViewById returns null for an id the section lacks, and that id is skipped.
			if(tmp == null)
				continue;
			
			tmp.setOnClickListener(ocl);
		}	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Saved state takes precedence over the arguments, so a recreated fragment keeps its
		// alert; on first creation the arguments must carry an "alert" parcelable.
		if(savedInstanceState != null)
			this.currentAlert = savedInstanceState.getParcelable("alert");
		else
			this.currentAlert = this.getArguments().getParcelable("alert");
	}
 
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key that onActivityCreated reads back.
		outState.putParcelable("alert", this.currentAlert);
	}
 
	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregistering in onPause, so callbacks only reach this fragment while it
		// is resumed.
		this.alertProvider.registerAlertListener(this);
		this.sharedData.registerAppointmentsListener(this);
		
		// Resets the spinner and re-enables the buttons in case a request was still pending when
		// the fragment was last paused.
		this.endBackGroundProcessing();
		this.refreshAlertUI();
	}
	
	public void refreshAlertUI(){
		int resource_id;
		int actions_index;
		
		// Picks the subject text and action section from the appointment status. For example,
		// Rescheduled gives the client-rescheduled message with the create actions (index 0), and
		// any status not listed gets the unexpected message with the acknowledge actions.
		switch(currentAlert.appointmentStatus){
		case Requested:
			resource_id = R.string.alert_messsage_client_requested; 
			actions_index = AlertDispatchFragment.ACTIONS_CONFIRM;
			break;
			
		case Approved:
			resource_id = R.string.alert_messsage_approved;
			actions_index = AlertDispatchFragment.ACTIONS_ACKNOWLEDGE;
			break;
			
		case Rescheduled:
			resource_id = R.string.alert_messsage_client_rescheduled;
			actions_index = AlertDispatchFragment.ACTIONS_CONFIRM;
			break;
			
		case ClientCancelled:
			resource_id = R.string.alert_messsage_client_canceled;
			actions_index = AlertDispatchFragment.ACTIONS_ACKNOWLEDGE;
			break;
			
		default:
			resource_id = R.string.alert_message_unexpected;
			actions_index = AlertDispatchFragment.ACTIONS_ACKNOWLEDGE;
			break;
		}

		this.lblSubject.setText(resource_id);
		// The subject background uses the same drawable the calendar uses for a booked block of
		// this status.
		this.lblSubject.setBackgroundResource(CalendarView.getCalBlockDrawable(CalendarView.TB_BOOKED, this.currentAlert.appointmentStatus.getValue()));
		this.flipperActions.setView(this.actionsLayout[actions_index]);
		// Range selection is only allowed with the create actions, because the create button reads
		// the selected range.
		this.listAdapterAlert.setSelectionEnabled(actions_index != AlertDispatchFragment.ACTIONS_ACKNOWLEDGE);
		
		Calendar cal = Calendar.getInstance();
		DateFormat dateTimeFormat = FormatUtils.getDateFormatShortDateTime();
		
		cal.setTime(this.currentAlert.appointmentStart);

		// The label shows the alert's posted date in the short date-time format.
		String appointmentTime = dateTimeFormat.format(this.currentAlert.postedDate);
		this.lblRequestedTime.setText(appointmentTime);
		
		this.listAdapterAlert.updateDataSet(this.currentAlert.appointmentRange);
		String clientDetails;
		
		// clientCity must be non-null. Phone "0123" with an empty city shows "0123", and with city
		// "Lyon" shows "0123 | Lyon".
		if(this.currentAlert.clientCity.equals(""))
			clientDetails = this.currentAlert.clientPhone;
		else
			clientDetails = String.format("%s | %s", this.currentAlert.clientPhone, this.currentAlert.clientCity);
		
		this.lblClientName.setText(this.currentAlert.clientFirstName + " " + this.currentAlert.clientLastName);
		this.lblClientPhone.setText(clientDetails);
		
		this.lblServiceName.setText(this.currentAlert.serviceName);
		String formattedPrice = FormatUtils.getCurrencyFormat().format(this.currentAlert.appointmentPrice);
		String formattedDuration = FormatUtils.makeDurationReadable(this.getActivity(), this.currentAlert.appointmentTotalDuration);
		// Builds "price | duration", with the at-home text appended when the service location is
		// Home.
		String serviceText =  formattedPrice + " | " + formattedDuration;

		if(this.currentAlert.serviceLocation.equals(LocationType.Home))
			serviceText += " | " + this.getString(R.string.service_option_at_home);
		
		this.lblServiceDetails.setText(serviceText);
		
		// Default pictures go in first, so an alert without a remote image does not keep the
		// previous picture.
		this.qcbServicePic.setImageDrawable(this.getResources().getDrawable(R.drawable.pictures_service));
		this.qcbClientPic.setImageDrawable(this.getResources().getDrawable(R.drawable.pictures_personnel_solo));
		
		
		// Cancelling first stops an earlier pending load from landing on the badge after this
		// refresh.
		this.picasso.cancelRequest(this.qcbServicePic);
		if(this.currentAlert.hasServiceImage())
			this.picasso.load(this.currentAlert.serviceImageRemoteUrl).into(this.qcbServicePic);
			
		this.picasso.cancelRequest(this.qcbClientPic);
		if(this.currentAlert.hasClientImage())
			this.picasso.load(this.currentAlert.clientImageRemoteUrl).into(this.qcbClientPic);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops callbacks while the fragment is not visible, matching the registration in
		// onResume.
		this.alertProvider.unregisterAlertListener(this);
		this.sharedData.unregisterAppointmentsListener(this);

	}
	
	@Override 
	public void onStop(){
		super.onStop();
		
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Drops view references and dismisses any open confirmation dialog so it does not outlive
		// the view.
		this.mainLayout = null;
		this.flipperActions = null;
		if (this.confirmDialog != null) {
			this.confirmDialog.dismiss();
			this.confirmDialog = null;
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Clears the collaborators taken in onAttach; onDetach clears most of them again.
		this.activity = null;
		this.eldanoApp = null;
		this.sharedData = null;
		this.alertProvider = null;
		this.picasso = null;
		this.currentAlert = null;
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		this.activity = null;
		this.eldanoApp = null;
		this.sharedData = null;
		this.currentAlert = null;
	}
	
	/**
	 * Shows a yes/no dialog: Yes runs onSuccess and No just cancels the dialog. The dialog is
	 * stored for dismissal in onDestroyView.
	 */
	protected void confirmAction (int messageResource, DialogInterface.OnClickListener onSuccess){
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage(messageResource);
		builder.setPositiveButton(R.string.common_button_yes, onSuccess);
		builder.setNegativeButton(R.string.common_button_no, new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {
		           dialog.cancel();
		       }
		});
		
		Dialog alert = builder.create();
		this.confirmDialog = alert;
		alert.show();
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
		// Only an OK result from the appointment editor closes this screen; any other result
		// leaves the alert open.
		if(requestCode == AlertDispatchFragment.ACTIVITY_APPOINTMENT_EDIT){
			if(resultCode == Activity.RESULT_OK){
				this.getActivity().finish();
				this.getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		}
	}
	
	/**
	 * Shows the action bar spinner and disables every view in the action flipper, so a second
	 * action cannot be sent while a request is in flight.
	 */
	private void startBackgroundProcessing(){
		this.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		ViewUtils.setEnableRecursive(this.flipperActions, false);
	}
	
	private void endBackGroundProcessing(){
		this.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		ViewUtils.setEnableRecursive(this.flipperActions, true);
	}

	@Override
	public void onAlertStatusUpdated(boolean success, Alert alert) {
		// On success the cached alerts are cleared and the alert screen closes with a slide-right
		// animation.
		if(success){
			this.alertProvider.clearCache();
			this.getActivity().finish();
			this.getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}else{
			// On failure a short toast is shown, and the re-enabled buttons below let the merchant
			// retry.
			this.eldanoApp.toastFailure(this.getString(R.string.alert_status_change_failed), Toast.LENGTH_SHORT);
		}
		
		this.endBackGroundProcessing();
	}

	@Override
	public void onAppointmentOperationComplete(AppointmentResult result) {
		// Only Update results are handled here; other operation types leave the buttons as they
		// are.
		if(result.operationType == AppointmentResult.OperationType.Update){
			// Any update is treated as a success unless the operation status is Error or the
			// resulting status is NotAvailable.
			if(!(result.statusOp == AppointmentStatus.Error || result.status == AppointmentStatus.NotAvailable)){
				this.alertProvider.clearCache();
				this.getActivity().finish();
				this.getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
			this.endBackGroundProcessing();
		}
		
	}

	/**
	 * Alert list changes are ignored because the screen only tracks its own alert.
	 */
	@Override
	public void onAlertListChanged(ArrayList<Alert> list) {
		
	}

	@Override
	public void onAppointmentsListChanged(ArrayList<Appointment> list) {
		
	}
	
	/**
	 * One instance serves every action button, dispatching on the tapped view's id.
	 */
	class AlertActionsClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_alert_create:
				// The selected range must be non-null, since its start is passed to the editor as
				// "initDate".
				DateUtils.DateRange range = AlertDispatchFragment.this.listAdapterAlert.getSelectedRange();
				Intent i = new Intent(AlertDispatchFragment.this.getActivity(), AppointmentActivity.class);
				// INTENT_NEW false with the alert's appointment id opens the existing appointment
				// for editing rather than a new one.
				i.putExtra(AppointmentActivity.INTENT_NEW, false);
				i.putExtra(AppointmentActivity.INTENT_ID, AlertDispatchFragment.this.currentAlert.appointmentId);
				i.putExtra("initDate", range.start);
				AlertDispatchFragment.this.startActivityForResult(i, AlertDispatchFragment.ACTIVITY_APPOINTMENT_EDIT);
				AlertDispatchFragment.this.getActivity().overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
				break;
				
			case R.id.btn_alert_cancel:
				
				// Cancelling needs confirmation, and the background request starts only when Yes
				// is tapped.
				AlertDispatchFragment.this.confirmAction(R.string.alert_confirm_cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface di, int arg1) {
						 AlertDispatchFragment.this.startBackgroundProcessing();
						 AlertDispatchFragment.this.sharedData.cancelAppointment(
							AlertDispatchFragment.this.currentAlert.appointmentId, 
							AlertDispatchFragment.this.currentAlert.appointmentStatus
						);
					}
				});
				
				break;
				
			case R.id.btn_alert_acknowledge:
				AlertDispatchFragment.this.startBackgroundProcessing();
				// Marks the alert as Ignore, and the outcome arrives in onAlertStatusUpdated.
				AlertDispatchFragment.this.alertProvider.updateAlertStatus(AlertDispatchFragment.this.currentAlert, AlertStatus.Ignore, AlertDispatchFragment.this);
				
				break;
				
			case R.id.btn_alert_later:
				AlertDispatchFragment.this.startBackgroundProcessing();
				// Marks the alert as Remind and is handled like acknowledge, so a success also
				// closes the screen.
				AlertDispatchFragment.this.alertProvider.updateAlertStatus(AlertDispatchFragment.this.currentAlert, AlertStatus.Remind, AlertDispatchFragment.this);
				
				break;
			}
		}
		
	}
}
