/*
 * Shows one appointment alert and lets the user act on it. The alert comes from the arguments or
 * from saved state in onActivityCreated, and refreshAlertUI draws it on each onResume. The
 * appointment status picks a subject message and one of three button sections in the flipper.
 * Button clicks go through AlertActionsClickListener, sometimes after a yes/no dialog, to the
 * alert provider or shared appointment data. Their results come back through the listener
 * callbacks, which are registered only between onResume and onPause; a success finishes the host
 * activity, and every handled result re-enables the buttons.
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
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.eldano.dal.AlertProvider;
import com.eldano.dal.AlertProviderEvents;
import com.eldano.dal.SharedData;
import com.eldano.dal.SharedDataEvents;
import com.eldano.merchant.calendar.CalendarView;
import com.eldano.model.Alert;
import com.eldano.model.AlertStatus;
import com.eldano.model.Appointment;
import com.eldano.model.AppointmentResult;
import com.eldano.model.AppointmentStatus;
import com.eldano.model.LocationType;
import com.eldano.ui.EldanoFlipper;
import com.eldano.ui.EldanoView;
import com.eldano.utils.FormatUtils;
import com.eldano.utils.ViewUtils;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AlertFragment extends SherlockFragment
	implements AlertProviderEvents.DataListener, AlertProviderEvents.AlertStatusChangeListener, SharedDataEvents.AppointmentsListener 
{
	// data
	private EldanoActivity activity;
	/**
	 * Application object, used for its shared data, data provider and failure toasts.
	 */
	private EldanoApp eldanoApp;
	/**
	 * Target of approve and cancel requests, whose results arrive in
	 * onAppointmentOperationComplete.
	 */
	private SharedData sharedData;
	/**
	 * Target of alert status changes, whose results arrive in onAlertStatusUpdated; its cache is
	 * also cleared after any success.
	 */
	private AlertProvider alertProvider;
	private Picasso picasso;
	
	// properties
	private Alert currentAlert;

	// views
	private View mainLayout;
	/**
	 * Shows exactly one button section at a time, chosen in refreshAlertUI; it is also the root
	 * that start/endBackgroundProcessing disable and enable.
	 */
	private EldanoFlipper flipperActions;
	/**
	 * Filled in the order acknowledge, confirm, cancel, so the ACTIONS_* constants below are
	 * indexes into it.
	 */
	private EldanoView[] actionsLayout;
	private TextView lblServiceName, lblSubject;
	private TextView lblMonth, lblDay, lblDow, lblTime;
	private TextView lblRequestedTime, lblAutoApprovalTime;
	private TextView lblClientName, lblClientPhone;
	private TextView lblServiceDetails;
	private QuickContactBadge qcbClientPic, qcbServicePic;
	private LinearLayout llStatus;
	/**
	 * Last confirmation dialog shown, kept so onDestroyView can dismiss it.
	 */
	private Dialog confirmDialog;

	// aux
	static final int ACTIONS_ACKNOWLEDGE = 0;
	/**
	 * Values must stay 0..2 and match the order of actionsLayout.
	 */
	static final int ACTIONS_CONFIRM = 1;
	static final int ACTIONS_CANCEL = 2;

	// activity requests
	static final int ACTIVITY_APPOINTMENT_EDIT = 10;

	/**
	 * Caches the app-wide services once, so later callbacks do not look them up again; the host
	 * must be an EldanoActivity or the cast throws.
	 */
	@Override
	public void onAttach(Activity attachedActivity) {
		super.onAttach(attachedActivity);
		
		// data and models initialization
		activity = (EldanoActivity) attachedActivity;
		eldanoApp = (EldanoApp) activity.getApplication();
		sharedData = eldanoApp.getSharedData();
		alertProvider = eldanoApp.getDataProvider().getAlert();
		picasso = Picasso.with(attachedActivity.getApplicationContext());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflated with no parent, so layout params from the container are not applied.
		mainLayout = inflater.inflate(R.layout.alert_activity, null);
		
		// UI initialization
		initAlertDetails();
		
		return mainLayout;
	}
	
	/**
	 * Looks up every view refreshAlertUI writes into and wires all action buttons to one shared
	 * listener, which tells them apart by view id.
	 */
	private void initAlertDetails() {
		AlertActionsClickListener actionListener;
		int[] optionIds;
		View v;
		
		// corresponding actions sections
		flipperActions = (EldanoFlipper) mainLayout.findViewById(R.id.vf_alert_action);
		
		actionsLayout = new EldanoView[] {
			(EldanoView) flipperActions.findViewById(R.id.sec_alert_options_acknowledge),
			(EldanoView) flipperActions.findViewById(R.id.sec_alert_options_confirm),
			(EldanoView) flipperActions.findViewById(R.id.sec_alert_options_cancel)
		};
		
		// alert details
		qcbClientPic = (QuickContactBadge)mainLayout.findViewById(R.id.qcb_client_pic);
		qcbServicePic = (QuickContactBadge)mainLayout.findViewById(R.id.qcb_service_pic);
		
		lblMonth = (TextView) mainLayout.findViewById(R.id.lbl_month);
		lblDay = (TextView) mainLayout.findViewById(R.id.lbl_day);
		lblDow = (TextView) mainLayout.findViewById(R.id.lbl_dow);	
		lblTime = (TextView) mainLayout.findViewById(R.id.lbl_time);
		llStatus = (LinearLayout) mainLayout.findViewById(R.id.ll_status);
		lblClientName = (TextView) mainLayout.findViewById(R.id.lbl_client_name);
		lblClientPhone = (TextView) mainLayout.findViewById(R.id.lbl_client_phone);
		lblServiceName = (TextView) mainLayout.findViewById(R.id.lbl_service_name);
		lblServiceDetails = (TextView) mainLayout.findViewById(R.id.lbl_service_details);
		lblRequestedTime = (TextView) mainLayout.findViewById(R.id.lbl_alert_posted);
		lblAutoApprovalTime = (TextView) mainLayout.findViewById(R.id.lbl_alert_deadline);
		lblSubject = (TextView) mainLayout.findViewById(R.id.lbl_alert_subject);
		
		// action buttons
		optionIds = new int[] {	
			R.id.btn_alert_acknowledge, R.id.btn_alert_approve, 
			R.id.btn_alert_change, R.id.btn_alert_cancel, R.id.btn_alert_cal,
			R.id.btn_alert_ignore, R.id.btn_alert_later	
		};
		
		// subscribe to all action buttons
		actionListener = new AlertActionsClickListener();
		
		// Every section is searched for every button id; a section holds only some of them, so ids
		// that are not found (null) are skipped.
		for (EldanoView optionSection : actionsLayout) {
			for (int optionId : optionIds) {
				v = optionSection.findViewById(optionId);
				if (v != null) {
					v.setOnClickListener(actionListener);
				}
			}
		}
	}
	
	/**
	 * Sets currentAlert before onResume calls refreshAlertUI; on first creation the arguments must
	 * hold a Parcelable under "alert".
	 */
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// restore from saved state, otherwise take it from the arguments
		if (savedInstanceState != null) {
			// After recreation the saved copy from onSaveInstanceState wins over the original
			// arguments.
			currentAlert = savedInstanceState.getParcelable("alert");
		} else {
			currentAlert = getArguments().getParcelable("alert");
		}
	}
		
	/**
	 * Stores the alert under the same "alert" key that onActivityCreated reads back.
	 */
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// save current alert
		savedInstanceState.putParcelable("alert", currentAlert);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Listeners are registered here and removed in onPause, so result callbacks reach this
	 * fragment only while it is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// hooks
		alertProvider.registerAlertListener(this);
		sharedData.registerAppointmentsListener(this);
				
		// refresh data and views
		endBackGroundProcessing();
		// Controls are re-enabled first, so a busy state left over from before the pause does not
		// keep the buttons disabled.
		refreshAlertUI();
	}
	
	/**
	 * Rebuilds every label and image from currentAlert; all the views from initAlertDetails must
	 * exist, and currentAlert must be non-null.
	 */
	public void refreshAlertUI() {
		Calendar cal;
		DateFormat dfDateTime, dfTime, dfMonth, dfDow;
		int actions, messageId;
		String durationAndPrice, clientDetails;
		
		// determine available operations based on status
		switch (currentAlert.appointmentStatus) {
		// Requested and Rescheduled show the confirm section, ClientCancelled shows cancel, and
		// Approved or any other status shows acknowledge; unknown statuses also get the
		// "unexpected" subject.
		case Requested:
			messageId = R.string.alert_messsage_client_requested;
			actions = ACTIONS_CONFIRM;
			break;
			
		case Approved:
			messageId = R.string.alert_messsage_approved;
			actions = ACTIONS_ACKNOWLEDGE;
			break;
			
		case Rescheduled:
			messageId = R.string.alert_messsage_client_rescheduled;
			actions = ACTIONS_CONFIRM;
			break;
			
		case ClientCancelled:
			messageId = R.string.alert_messsage_client_canceled;
			actions = ACTIONS_CANCEL;
			break;
			
		default:
			messageId = R.string.alert_message_unexpected;
			actions = ACTIONS_ACKNOWLEDGE;
		}
		
		// Called with a resource id, so the subject comes from string resources.
		lblSubject.setText(messageId);
		flipperActions.setView(actionsLayout[actions]);
		
		// show proper status label
		llStatus.setBackgroundResource(
			CalendarView.getCalBlockDrawable(
				2, 
				currentAlert.appointmentStatus.getValue()
			)
		);
		
		// calendar
		cal = Calendar.getInstance();
		
		// text formatting
		dfDateTime = FormatUtils.getDateFormatShortDateTime();
		// Each format comes from FormatUtils, so locale and style are decided there.
		dfTime = FormatUtils.getDateFormatShortTime();
		dfMonth = FormatUtils.getDateFormatShortMonthYear(); 
		dfDow = FormatUtils.getDateFormatShortDayOfWeek();
		// The calendar is used only to read the day of month of the appointment start.
		cal.setTime(currentAlert.appointmentStart);
		
		// fill in labels
		lblRequestedTime.setText(dfDateTime.format(currentAlert.postedDate));
		// Shows the alert's remindDate in the deadline label.
		lblAutoApprovalTime.setText(dfDateTime.format(currentAlert.remindDate));
		lblTime.setText(dfTime.format(currentAlert.appointmentStart) + " - " + dfTime.format(currentAlert.appointmentEnd));
		lblMonth.setText(dfMonth.format(currentAlert.appointmentStart));
		// The day number is plain digits, e.g. a start on the 7th shows "7".
		lblDay.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
		lblDow.setText(dfDow.format(currentAlert.appointmentStart));
		
		// An empty city shows just the phone; otherwise both are joined, e.g. phone "P" and city
		// "C" become "P | C".
		clientDetails = currentAlert.clientCity.equals("") 
				? currentAlert.clientPhone
				: String.format("%s | %s", currentAlert.clientPhone, currentAlert.clientCity);
		
		lblClientName.setText(currentAlert.clientFirstName + " " + currentAlert.clientLastName);
		lblClientPhone.setText(clientDetails);
		lblServiceName.setText(currentAlert.serviceName);
			
		// Builds "price | duration", with " | " and the at-home label added only when the location
		// is Home.
		durationAndPrice = FormatUtils.getCurrencyFormat().format(currentAlert.appointmentPrice);
		durationAndPrice +=  " | " +	FormatUtils.makeDurationReadable(getActivity(), currentAlert.appointmentTotalDuration);
					
		if (currentAlert.serviceLocation.equals(LocationType.Home)) {
			durationAndPrice += " | " + getString(R.string.service_option_at_home);
		}
		
		lblServiceDetails.setText(durationAndPrice);
		
		// images by default
		qcbServicePic.setImageDrawable(getResources().getDrawable(R.drawable.pictures_service));
		// Placeholders are set first, so an alert without a remote image never keeps a picture
		// from an earlier draw.
		qcbClientPic.setImageDrawable(getResources().getDrawable(R.drawable.pictures_personnel_solo));
				
		// cancel any image download job associated to this view
		picasso.cancelRequest(qcbServicePic);
		
		// check if we should load the remote image
		if (currentAlert.hasServiceImage()) {
			// Loaded only after any pending request on this view is cancelled, so an older
			// download cannot replace the image after this one.
			picasso
				.load(currentAlert.serviceImageRemoteUrl)
				.into(qcbServicePic);
		}

		// cancel any image download job associated to this view
		picasso.cancelRequest(qcbClientPic);
		
		// check if we should load the remote image
		if (currentAlert.hasClientImage()) {
			// Same cancel-then-load order as the service picture, for the client picture.
			picasso
				.load(currentAlert.clientImageRemoteUrl)
				.into(qcbClientPic);
		}
	}

	/**
	 * Paired with the registrations in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// unhook
		alertProvider.unregisterAlertListener(this);
		sharedData.unregisterAppointmentsListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Views are recreated by onCreateView; an open confirmation dialog is dismissed so it does not
	 * outlive the view it acts on.
	 */
	@Override
	public void onDestroyView () {
		super.onDestroyView();
		
		// clean UI
		mainLayout = null;
		flipperActions = null;
		// Only the most recent dialog is tracked, since confirmAction overwrites the field each
		// time.
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}

	/**
	 * Drops service references and the alert; onDetach clears part of the same set again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// clean up
		activity = null;
		eldanoApp = null;
		sharedData = null;
		alertProvider = null;
		picasso = null;
		currentAlert = null;
	}

	/**
	 * Runs after onDestroy, so these fields are usually already null.
	 */
	@Override
	public void onDetach() { 
		super.onDetach();
		
		// clean up
		activity = null;
		eldanoApp = null;
		sharedData = null;
		currentAlert = null;
	}
	
	/**
	 * Shows a yes/no dialog with the given message; only "yes" runs successCallback, while "no"
	 * just cancels the dialog.
	 */
	protected void confirmAction(int messageId, DialogInterface.OnClickListener successCallback) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.common_button_yes, successCallback);
		builder.setNegativeButton(R.string.common_button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		dialog = builder.create();
		// Stored so onDestroyView can dismiss it.
		confirmDialog = dialog;
		dialog.show();		
	}
	
	/**
	 * Only the appointment edit request is handled; on RESULT_OK the host is finished with the
	 * slide-right transition.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_APPOINTMENT_EDIT: {
			// Other result codes leave this screen open.
			if (resultCode == Activity.RESULT_OK) {
				// finish here if parent activity didn't do it before
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
			break;
		}}
	}
	
	/**
	 * Shows the indeterminate progress and disables every control inside the flipper, so an action
	 * cannot be sent twice while a request is pending.
	 */
	private void startBackgroundProcessing() {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		ViewUtils.setEnableRecursive(flipperActions, false);
	}
	
	/**
	 * Undoes startBackgroundProcessing; called from onResume and after each handled result.
	 */
	private void endBackGroundProcessing() {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		ViewUtils.setEnableRecursive(flipperActions, true);		
	}
	
	/**
	 * The list of alerts is not used by this screen.
	 */
	@Override
	public void onAlertListChanged(ArrayList<Alert> alerts) {
	}
	
	/**
	 * On success the alert cache is cleared so the next request reloads it, and the host is
	 * finished with the slide-right transition; on failure a short toast is shown and the screen
	 * stays open.
	 */
	@Override
	public void onAlertStatusUpdated(boolean success, Alert alert) {
		// handle operation result
		if (success) {
			// force update all data on the next request
			alertProvider.clearCache();

			// finish here if parent activity didn't do it before
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		} else {
			// The alert and this screen stay unchanged, so the user can try again.
			eldanoApp.toastFailure(getString(R.string.alert_status_change_failed), Toast.LENGTH_SHORT);
		}
		
		// Runs in both branches, so controls come back even when the host is finishing.
		endBackGroundProcessing();
	}

	/**
	 * Handles approve or cancel results that shared data reports as an Update; the host is
	 * finished only if the operation did not fail and the appointment is still available.
	 */
	@Override
	public void onAppointmentOperationComplete(AppointmentResult result) {
		// Results of other operation types are ignored here, including the busy state.
		if (result.operationType == AppointmentResult.OperationType.Update) {
			/* only leave when the operation succeeded and
			 * the appointment is still available
		 	 */
			if (result.statusOp != AppointmentStatus.Error &&
				result.status != AppointmentStatus.NotAvailable) {
				
				// force update all data on the next request
				alertProvider.clearCache();
				
				// finish here if parent activity didn't do it before
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
			
			// Re-enables controls for every Update result, whether or not the screen was left.
			endBackGroundProcessing();
		}
	}

	@Override
	public void onAppointmentsListChanged(ArrayList<Appointment> appointments) { }


	/*
	 * View listeners
	 */
	class AlertActionsClickListener implements View.OnClickListener {
		/**
		 * Acknowledge and later act at once; ignore, cancel and approve ask for confirmation
		 * first; change and calendar open another activity and finish the host right away.
		 */
		@Override
		public void onClick(View v) {
			Intent i;
			
			// The ids come from the loop in initAlertDetails, so any id that is not listed here
			// does nothing.
			switch (v.getId()) {
			// Acknowledge sends the same Ignore status as the ignore button, but without asking
			// first.
			case R.id.btn_alert_acknowledge:
				// change the alert status to ignore and remove it from the list
				startBackgroundProcessing();
				alertProvider.updateAlertStatus(currentAlert, AlertStatus.Ignore, AlertFragment.this);
				break;
				
				
			// The request is sent only from the dialog's "yes" callback, so "no" leaves the alert
			// unchanged.
			case R.id.btn_alert_ignore:
				confirmAction(R.string.alert_confirm_ignore, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// change the alert status to ignore and remove it from the list
						startBackgroundProcessing();
						alertProvider.updateAlertStatus(currentAlert, AlertStatus.Ignore, AlertFragment.this);
					}
				});
				break;
				
				
			// Cancel and approve go through shared data with the current status, and their result
			// comes back in onAppointmentOperationComplete instead of onAlertStatusUpdated.
			case R.id.btn_alert_cancel:
				confirmAction(R.string.alert_confirm_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// update appointment status and remove this alert from the list
						startBackgroundProcessing();
						sharedData.cancelAppointment(currentAlert.appointmentId, currentAlert.appointmentStatus);
					}
				});
				break;
			
				
			// Same flow as cancel, but asks shared data to approve the appointment.
			case R.id.btn_alert_approve:
				confirmAction(R.string.alert_confirm_approve, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// update appointment status and remove this alert from the list
						startBackgroundProcessing();
						sharedData.approveAppointment(currentAlert.appointmentId, currentAlert.appointmentStatus);
					}
				});
				break;
				
				
			// Opens the existing appointment for editing (INTENT_NEW false) by its id.
			case R.id.btn_alert_change:
				// get out of this activity to open the details of the change
				i = new Intent(getActivity(), AppointmentActivity.class);
				i.putExtra(AppointmentActivity.INTENT_NEW, false);
				i.putExtra(AppointmentActivity.INTENT_ID, currentAlert.appointmentId);
				
				// start new activity for reschedule operation
				startActivityForResult(i, ACTIVITY_APPOINTMENT_EDIT);
				
				// animate
				getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				
				// finish here
				getActivity().finish();
				break;
				
				
			// Opens the calendar in day view on the appointment's start date, focused on this
			// appointment.
			case R.id.btn_alert_cal:
				// get out of this activity to open the details of the change
				i = new Intent(getActivity(), CalendarActivity.class);
				i.putExtra("initialDate", currentAlert.appointmentStart);
				i.putExtra(CalendarActivity.INTENT_VIEW_STATE, CalendarActivity.STATE_DAY);
				i.putExtra("focusOnAppointment", currentAlert.appointmentId);
				startActivity(i);
				
				// animate
				getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				
				// finish here
				getActivity().finish();
				break;
				
				
			// Sets the alert to Remind; the result arrives in onAlertStatusUpdated.
			case R.id.btn_alert_later:
				// snooze the alert
				startBackgroundProcessing();
				// Like acknowledge, no confirmation is asked before sending.
				alertProvider.updateAlertStatus(currentAlert, AlertStatus.Remind, AlertFragment.this);
				break;
			}
		}
	}
}
