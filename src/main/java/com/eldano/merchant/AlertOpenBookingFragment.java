/*
 * Shows one open-booking alert: the client, the service, when it was posted and the list of
 * offered time ranges. One of two action panels is chosen from the appointment status. The alert
 * comes from saved state or from the fragment arguments. Acknowledge and remind-later change the
 * alert status through the alert provider. Cancel asks for confirmation and then cancels the
 * appointment through the shared data. Create opens the appointment screen at the selected range.
 * Acknowledge, remind-later and cancel disable the action panel and show the spinner until their
 * callback arrives; a successful result clears the provider cache and finishes the activity.
 * Listeners are registered in onResume and removed in onPause.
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
import com.eldano.merchant.alerts.AlertOpenBookingListAdapter;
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
 * Main fragment to show the details of a particular alert.
 */
public class AlertOpenBookingFragment extends SherlockFragment implements AlertProviderEvents.DataListener,
		AlertProviderEvents.AlertStatusChangeListener, SharedDataEvents.AppointmentsListener {

	/**
	 * Indexes into actionsLayout; they must match the order of the array built in
	 * initAlertDetails.
	 */
	final static int ACTIONS_CONFIRM = 0;
	final static int ACTIONS_ACKNOWLEDGE = 1;
	
	/**
	 * Request code that onActivityResult checks to recognise the appointment edit screen started
	 * by the create action.
	 */
	final static int ACTIVITY_APPOINTMENT_EDIT = 10;

	private EldanoActivity activity;
	private EldanoApp eldanoApp;
	
	private AlertProvider alertProvider;
	private SharedData sharedData;
	private Picasso picasso;

	/**
	 * The two panels the flipper switches between: index 0 is the create panel, index 1 is the
	 * acknowledge panel.
	 */
	private EldanoView[] actionsLayout;

	private Alert currentAlert;

	private View mainLayout;
	private EldanoFlipper flipperActions;
	/**
	 * Kept so onDestroyView can dismiss a dialog that is still open.
	 */
	private Dialog confirmDialog;
	
	private ListView listViewAlert;
	private AlertOpenBookingListAdapter listAdapterAlert;

	private QuickContactBadge qcbServicePic;
	private QuickContactBadge qcbClientPic;
	private TextView lblClientName;
	private TextView lblClientPhone;
	private TextView lblRequestedTime;
	private TextView lblSubject;
	private TextView lblServiceName;
	private TextView lblServiceDetails;

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		
		this.activity = (EldanoActivity) a;
		this.eldanoApp = (EldanoApp) activity.getApplication();
		this.sharedData = eldanoApp.getSharedData();
		this.alertProvider = eldanoApp.getDataProvider().getAlert();
		
		this.picasso = Picasso.with(eldanoApp.getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.alert_openbooking_activity, null);
		
		initAlertDetails();
		return mainLayout;
	}

	//Bind the detail views of the main layout and attach the action listeners.
	private void initAlertDetails() {
		//Save a reference to the 2 dynamic action panels.
		flipperActions = (EldanoFlipper) mainLayout.findViewById(R.id.vf_alert_action);
		// Array order follows the ACTIONS_ constants: create panel at ACTIONS_CONFIRM, acknowledge
		// panel at ACTIONS_ACKNOWLEDGE.
		actionsLayout = new EldanoView[] { 
				(EldanoView) flipperActions.findViewById(R.id.sec_alert_options_create),
				(EldanoView) flipperActions.findViewById(R.id.sec_alert_options_ack) };

		//Save a reference to all the controls in the main layout.
		lblSubject = (TextView) mainLayout.findViewById(R.id.lbl_alert_subject);
		qcbServicePic = (QuickContactBadge) mainLayout.findViewById(R.id.openbooking_service_pic);
		lblServiceName = (TextView) mainLayout.findViewById(R.id.openbooking_service_name);
		lblServiceDetails = (TextView) mainLayout.findViewById(R.id.openbooking_service_details);
		qcbClientPic = (QuickContactBadge) mainLayout.findViewById(R.id.openbooking_client_pic);
		lblClientName = (TextView) mainLayout.findViewById(R.id.openbooking_client_name);
		lblClientPhone = (TextView) mainLayout.findViewById(R.id.openbooking_client_phone);
		lblRequestedTime = (TextView) mainLayout.findViewById(R.id.lbl_alert_posted);

		//Attach the alert range list view to the body of the alert.
		listViewAlert = (ListView) mainLayout.findViewById(R.id.range_list);
		// Ranges are only given to the adapter in refreshAlertUI, once the alert is known.
		listAdapterAlert = new AlertOpenBookingListAdapter(eldanoApp, activity.getApplicationContext());
		listViewAlert.setAdapter(listAdapterAlert);

		//To any control with the id, attach a click event listener.
		int[] optionIds = new int[] { R.id.btn_alert_acknowledge, R.id.btn_alert_create, R.id.btn_alert_cancel, R.id.btn_alert_later };
		View.OnClickListener actionListener = new AlertActionsClickListener();
		for (EldanoView optionSection: actionsLayout) {
			for (int optionId: optionIds) {
				View v = optionSection.findViewById(optionId);
				if (v != null)
					v.setOnClickListener(actionListener);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Saved state takes priority, so a recreated fragment shows the alert saved last; on first
		// creation the arguments must carry an alert under "alert", or the range check fails.
		if (savedInstanceState != null)	//Restore the current alert from the previous bundle.
			currentAlert = savedInstanceState.getParcelable("alert");
		else
			currentAlert = getArguments().getParcelable("alert");

		//This is an open booking type, so it has to have at least one range to show.
		if (currentAlert.appointmentRange.isEmpty())
			throw new IllegalArgumentException("An open booking alert should have at least 1 range.");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//Persist the current alert to the bundle.
		outState.putParcelable("alert", currentAlert);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		/* do nothing */
	}

	@Override
	public void onResume() {
		super.onResume();
		
		alertProvider.registerAlertListener(this);
		sharedData.registerAppointmentsListener(this);
		endBackGroundProcessing();	//Reset any leftover progress indicator and re-enable the action panel.
		refreshAlertUI();
	}

	/**
	 * Maps the appointment status to a message and a panel. For example, Rescheduled shows the
	 * client-rescheduled text with the create panel, and any status not listed shows the
	 * unexpected-message text with the acknowledge panel. Range selection is enabled only when the
	 * create panel is shown.
	 */
	public void refreshAlertUI() {
		int actions;
		int messageResId;
		
		switch (currentAlert.appointmentStatus) {
			case Requested:
				messageResId = R.string.alert_messsage_client_requested;	actions = ACTIONS_CONFIRM;
				break;
				
			case Approved:
				messageResId = R.string.alert_messsage_approved;				actions = ACTIONS_ACKNOWLEDGE;
				break;

			case Rescheduled:
				messageResId = R.string.alert_messsage_client_rescheduled;	actions = ACTIONS_CONFIRM;
				break;

			case ClientCancelled:
				messageResId = R.string.alert_messsage_client_canceled;		actions = ACTIONS_ACKNOWLEDGE;
				break;

			default:
				messageResId = R.string.alert_message_unexpected;			actions = ACTIONS_ACKNOWLEDGE;
				break;
		}
		lblSubject.setText(messageResId);
		// The subject background uses the same calendar block drawable as a booked slot with this
		// status value.
		lblSubject.setBackgroundResource(CalendarView.getCalBlockDrawable(CalendarView.TB_BOOKED, currentAlert.appointmentStatus.getValue()));
		flipperActions.setView(actionsLayout[actions]);
		listAdapterAlert.setSelectionEnabled(actions != ACTIONS_ACKNOWLEDGE);

		Calendar cal = Calendar.getInstance();
		DateFormat dateTimeFormat = FormatUtils.getDateFormatShortDateTime();
		cal.setTime(currentAlert.appointmentStart);
		// The label shows when the alert was posted, not when the appointment starts.
		lblRequestedTime.setText(dateTimeFormat.format(currentAlert.postedDate));
		listAdapterAlert.updateDataSet(currentAlert.appointmentRange);

		String clientDetails;
		// clientCity must not be null. An empty city gives just the phone; otherwise the result
		// reads like "phone | city".
		if (currentAlert.clientCity.equals(""))
			clientDetails = currentAlert.clientPhone;
		else
			clientDetails = String.format("%s | %s", currentAlert.clientPhone, currentAlert.clientCity);
		
		lblClientName.setText(currentAlert.clientFirstName + " " + currentAlert.clientLastName);
		lblClientPhone.setText(clientDetails);
		
		lblServiceName.setText(currentAlert.serviceName);
		// Builds "price | duration", plus a third part with the at-home text when the service is
		// at the client's home.
		String formattedPrice = FormatUtils.getCurrencyFormat().format(currentAlert.appointmentPrice);
		String formattedDuration = FormatUtils.makeDurationReadable(getActivity(), currentAlert.appointmentTotalDuration);
		String serviceText = formattedPrice + " | " + formattedDuration;
		if (currentAlert.serviceLocation.equals(LocationType.Home))
			serviceText = serviceText + " | " + getString(R.string.service_option_at_home);
		lblServiceDetails.setText(serviceText);

		//Update the image for both service and client. First we set a default local image.
		qcbServicePic.setImageDrawable(getResources().getDrawable(R.drawable.pictures_service));
		qcbClientPic.setImageDrawable(getResources().getDrawable(R.drawable.pictures_personnel_solo));

		//If a remote image was set, load it in place of the local one.
		picasso.cancelRequest(qcbServicePic);
		if (currentAlert.hasServiceImage())
			picasso.load(currentAlert.serviceImageRemoteUrl).into(qcbServicePic);
		
		picasso.cancelRequest(qcbClientPic);
		if (currentAlert.hasClientImage())
			picasso.load(currentAlert.clientImageRemoteUrl).into(qcbClientPic);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		alertProvider.unregisterAlertListener(this);
		sharedData.unregisterAppointmentsListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		/* do nothing */
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		mainLayout = null;
		flipperActions = null;
		// Dismissing here keeps an open confirmation dialog from outliving the view it belongs to.
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		activity = null;
		eldanoApp = null;
		sharedData = null;
		alertProvider = null;
		picasso = null;
		
		currentAlert = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		activity = null;
		eldanoApp = null;
		sharedData = null;
		
		currentAlert = null;
	}

	/**
	 * Yes runs onYes; No cancels the dialog. The dialog is stored so onDestroyView can dismiss it.
	 */
	protected void confirmAction(int textId, DialogInterface.OnClickListener onYes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(textId);
		builder.setPositiveButton(R.string.common_button_yes, onYes);
		builder.setNegativeButton(R.string.common_button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		Dialog dialog = builder.create();
		confirmDialog = dialog;
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the edit screen closes this screen; a cancelled edit
		// leaves the alert open.
		if ((requestCode == ACTIVITY_APPOINTMENT_EDIT) && (resultCode == Activity.RESULT_OK)) {
			getActivity().finish();	//Force finish this activity if our sub-activity completes successfully.
			getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}

	/**
	 * Stops repeated taps while a backend call is running; endBackGroundProcessing undoes it when
	 * the result arrives.
	 */
	private void startBackgroundProcessing() {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		ViewUtils.setEnableRecursive(flipperActions, false);
	}

	private void endBackGroundProcessing() {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		ViewUtils.setEnableRecursive(flipperActions, true);
	}

	//Event handlers
	//--------------
	//The Flipper view has 2 templates that are activated based on the alert status. Each might implement different events.
	class AlertActionsClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
				// Acknowledge sets the alert to Ignore and remind-later sets it to Remind; both
				// report back through onAlertStatusUpdated.
				case R.id.btn_alert_acknowledge:
					startBackgroundProcessing();
					alertProvider.updateAlertStatus(currentAlert, AlertStatus.Ignore, AlertOpenBookingFragment.this);
					break;
					
				case R.id.btn_alert_create:
					// The edit screen opens for the existing appointment (INTENT_NEW false),
					// starting at the start of the selected range.
					DateUtils.DateRange range = listAdapterAlert.getSelectedRange();
					Intent i = new Intent(getActivity(), AppointmentActivity.class);
					i.putExtra(AppointmentActivity.INTENT_NEW, false);
					i.putExtra(AppointmentActivity.INTENT_ID, currentAlert.appointmentId);
					i.putExtra("initDate", range.start);
					startActivityForResult(i, ACTIVITY_APPOINTMENT_EDIT);
					getActivity().overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
					break;

				case R.id.btn_alert_cancel:
					confirmAction(R.string.alert_confirm_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startBackgroundProcessing();
							// The outcome comes back through onAppointmentOperationComplete, which
							// re-enables the panel.
							sharedData.cancelAppointment(currentAlert.appointmentId, currentAlert.appointmentStatus);
						}
					});
					break;
					
				case R.id.btn_alert_later:
					startBackgroundProcessing();
					alertProvider.updateAlertStatus(currentAlert, AlertStatus.Remind, AlertOpenBookingFragment.this);
					break;
			}
		}
	}

	//Confirm the processing result and complete the current activity
	@Override
	public void onAlertStatusUpdated(boolean success, Alert alert) {
		// On failure the screen stays open, and the re-enabled panel lets the user try again.
		if (success) {
			alertProvider.clearCache();
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		} else
			eldanoApp.toastFailure(getString(R.string.alert_status_change_failed), Toast.LENGTH_SHORT);

		endBackGroundProcessing();
	}

	@Override
	public void onAlertListChanged(ArrayList<Alert> listAlerts) {
		/* do nothing */
	}

	@Override
	public void onAppointmentsListChanged(ArrayList<Appointment> list) {
		/* do nothing */
	}

	@Override
	public void onAppointmentOperationComplete(AppointmentResult payload) {
		// Results of other operation types leave the panel and spinner as they are. An update
		// counts as successful only when statusOp is not Error and status is not NotAvailable.
		if (payload.operationType == AppointmentResult.OperationType.Update) {
			if ((payload.statusOp != AppointmentStatus.Error) && (payload.status != AppointmentStatus.NotAvailable)) {
				alertProvider.clearCache();
				getActivity().finish();	//If the update was successful, close the activity.
				getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
			endBackGroundProcessing();
		}
	}
}
