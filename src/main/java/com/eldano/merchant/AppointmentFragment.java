/*
 * Drives an editable appointment form: the fragment holds one Appointment, fills the service,
 * duration, price, location, staff, schedule, client contact, address and confirmation-mode
 * widgets from it, and writes their values back. setAppointment must supply the appointment before
 * the view is built, because onCreateView throws when none is held. Once the fragment is attached,
 * setAppointment also picks a default service and staff from the data providers. Service,
 * duration, price and location listeners update the appointment as soon as the user changes them,
 * while staff, client and address values are copied back only by updateAppointmentFromUi, which
 * isValid and onSaveInstanceState run. Between onResume and onPause the fragment is registered
 * with the client, staff and service providers and refreshes its adapters when their lists change.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.eldano.dal.ClientProvider;
import com.eldano.dal.ClientProviderEvents;
import com.eldano.dal.ServiceProvider;
import com.eldano.dal.ServiceProviderEvents;
import com.eldano.dal.StaffProvider;
import com.eldano.dal.StaffProviderEvents;
import com.eldano.merchant.calendar.ScheduleSelectionDialog;
import com.eldano.merchant.clients.ClientAutoCompleteAdapter;
import com.eldano.merchant.clients.ClientModel;
import com.eldano.merchant.clients.ClientSelectionDialog;
import com.eldano.merchant.services.ServiceSpinnerAdapter;
import com.eldano.merchant.staff.StaffSpinnerAdapter;
import com.eldano.model.Appointment;
import com.eldano.model.AppointmentConfirmMode;
import com.eldano.model.AppointmentStatus;
import com.eldano.model.Client;
import com.eldano.model.ClientResult;
import com.eldano.model.LocationType;
import com.eldano.model.Service;
import com.eldano.model.ServiceGroup;
import com.eldano.model.ServiceResult;
import com.eldano.model.Staff;
import com.eldano.model.StaffResult;
import com.eldano.ui.CustomDateTimePicker;
import com.eldano.ui.ServiceDurationSpinnerAdapter;
import com.eldano.ui.SpinnerStringAdapter;
import com.eldano.utils.DateUtils;
import com.eldano.utils.FormatUtils;
import com.eldano.utils.PhoneNumberFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements the three provider listener interfaces so the same instance can be registered with
 * each provider in onResume and removed in onPause; the callbacks that do not concern list
 * contents are left empty.
 */
public class AppointmentFragment extends SherlockFragment implements ClientProviderEvents.OperationListener, StaffProviderEvents.OperationListener, ServiceProviderEvents.OperationListener{

	private static final String TAG = "AppointmentFragment";

	/**
	 * Bundle key under which onSaveInstanceState stores the serialized appointment and onCreate
	 * reads it back.
	 */
	private static final String STATE_APPOINTMENT = "appointment";
	/**
	 * Request code passed to startActivityForResult for the schedule picker and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_SCHEDULE_SELECTION = 1;
	
	/**
	 * Bundle keys written by onSaveInstanceState and read only by onRestoreState, one per slot of
	 * addressData plus the selected country index.
	 */
	private static final String STATE_ADDRESS_CANADA = "stateCanada";
	private static final String STATE_ADDRESS_USA = "stateUsa";
	private static final String STATE_CURRENT_COUNTRY = "currentCountry";
	
	private Activity activity;
	private EldanoApp eldanoApp;
	private EldanoDataProvider dataProvider;
	private ClientProvider clientProvider;
	private ServiceProvider serviceProvider;
	private StaffProvider staffProvider;
	private Staff selectedStaff;
	private Appointment currentAppointment;
	private Date currentDate;

	private View mainLayout;
	private TextView lblSummary;
	private TextView lblStatus;
	private String[] serviceLocations;
	private Spinner spinnerService;
	private ServiceSpinnerAdapter serviceAdapter;
	private Spinner spinnerDuration;
	private ServiceDurationSpinnerAdapter durationAdapter;
	private EditText txtPrice;
	private Spinner spinnerLocation;
	private SpinnerStringAdapter locationAdapter;
	private Spinner spinnerStaff;
	private StaffSpinnerAdapter staffAdapter;
	private TextView lblDate;
	private CustomDateTimePicker datePicker;
	/**
	 * Translucent dialog that hosts datePicker; DateClickListener shows it and PickerEventHandler
	 * dismisses it.
	 */
	private Dialog DialogDatePicker;
	private View btnDate;
	private DateDialogListener listenerDateDialog;
	private AutoCompleteTextView txtClient;
	private ClientAutoCompleteAdapter clientAdapter;
	private ImageView btnClient;
	private ClientDialogListener listenerClientDialog;
	private ClientSelectionDialog dialogClients;
	private Spinner spinnerCountry;
	private SpinnerStringAdapter countriesAdapter;
	private EditText txtAddress;
	private EditText txtCity;
	private SpinnerStringAdapter statesAdapter;
	private SpinnerStringAdapter provincesAdapter;
	private Spinner spinnerState;
	private EditText txtZipCode;
	private EditText txtMobile;
	private CheckBox checkByPhone;
	private EditText txtPhone;
	private EditText txtEmail;
	private CheckBox checkByEmail;
	private Spinner spinnerMode;
	private SpinnerStringAdapter modeAdapter;
	private EditText txtSpecialRequest;

	boolean isReadOnly = false;

	private String[] listProvinces;
	private String[] listProvincesShort;
	private String[] listStates;
	private String[] listStatesShort;
	private String[] listCountries;
	private String[] listCountriesCodes;

	/**
	 * The code compares indexes taken from the locale_countries arrays directly with these
	 * constants, so entry 0 of those arrays is treated as Canada and entry 1 as the USA;
	 * COUNTRY_MAX is the length of addressData.
	 */
	protected static final int COUNTRY_CANADA = 0;
	protected static final int COUNTRY_USA = 1;
	protected static final int COUNTRY_MAX = 2;

	/**
	 * Index of the country currently shown. It chooses the addressData slot written by the zip
	 * watcher, the state list searched by getStateIndexFromString and the postal or zip rule
	 * applied in isValid.
	 */
	private int currentCountry;

	/**
	 * One Address per country, so a postal or zip code typed for one country is kept and shown
	 * again when the user switches back to it.
	 */
	private ClientModel.Address[] addressData;
	/**
	 * Single-element arrays, because EditText.setFilters takes an array; onCreate fills them with
	 * the actual length limits.
	 */
	private InputFilter[] filterPc;
	private InputFilter[] filterZip;
	
	/**
	 * Create a new instance of an appointment fragment
	 */
	public AppointmentFragment() {
		// Defaults for a fragment that has not yet run onCreate; onCreate assigns new filter
		// arrays, so only currentCountry matters from here.
		currentCountry = COUNTRY_CANADA;
		filterPc = new InputFilter[1];
		filterZip = new InputFilter[1];
	}
	
	@Override
	public void onAttach(Activity hostActivity) {
		super.onAttach(hostActivity);

		// Caches the application's providers. setAppointment uses them as soon as
		// isAttachedToActivity is true, so an appointment set before attachment is only stored and
		// processed later.
		activity = hostActivity;
		eldanoApp = (EldanoApp)activity.getApplication();
		dataProvider = eldanoApp.getDataProvider();
		clientProvider = eldanoApp.getDataProvider().getClient();
		serviceProvider = eldanoApp.getDataProvider().getService();
		staffProvider = eldanoApp.getDataProvider().getStaff();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Order matters: position 0 is the home option and position 1 the business option, which
		// is how LocationChangedListener and updateUiFromService map LocationType to the spinner.
		serviceLocations = new String[]{
			getResources().getString(R.string.service_option_at_home),
			getResources().getString(R.string.service_option_at_business)
		};
		
		// Names and codes are parallel by index; getCountryIndexFromString searches the codes and
		// updateClientFromUi stores the code at the selected position.
		listCountries = getResources().getStringArray(R.array.locale_countries);
		listCountriesCodes = getResources().getStringArray(R.array.locale_countries_codes);

		// Long and short lists are parallel by index, so the spinner position found by matching a
		// short code in getStateIndexFromString also selects the long label shown in the spinner.
		listProvinces = getResources().getStringArray(R.array.locale_canada_provinces);
		listProvincesShort = getResources().getStringArray(R.array.locale_canada_provinces_short);
		listStates = getResources().getStringArray(R.array.locale_usa_states);
		listStatesShort = getResources().getStringArray(R.array.locale_usa_states_short);
		
		// Both country slots start with the first state and an empty code; CountrySelectedHandler
		// and PcZipChangedHandler read and write them afterwards.
		addressData = new ClientModel.Address[COUNTRY_MAX];
		addressData[COUNTRY_CANADA] = new ClientModel.Address();
		addressData[COUNTRY_CANADA].countryIndex = COUNTRY_CANADA;
		addressData[COUNTRY_CANADA].stateIndex = 0;
		addressData[COUNTRY_USA] = new ClientModel.Address();
		addressData[COUNTRY_USA].countryIndex = COUNTRY_USA;
		addressData[COUNTRY_USA].stateIndex = 0;
		
		// The postal code filter allows six characters, enough for
		// letter-digit-letter-digit-letter-digit without the optional space; the zip filter allows
		// five.
		filterPc = new InputFilter[1];
		filterPc[0] = new InputFilter.LengthFilter(6);

		filterZip = new InputFilter[1];
		filterZip[0] = new InputFilter.LengthFilter(5);

		// An appointment restored from saved state replaces one handed in before onCreate, and the
		// call below then processes it again now that the providers are cached.
		if (savedInstanceState != null) {
			currentAppointment = (Appointment)savedInstanceState.getSerializable(STATE_APPOINTMENT);
		}

		//Do this now in case if we somehow had to reassign a service to the appointment
		if (currentAppointment != null)
			setAppointment(currentAppointment);
	}
	
	/**
	 * True between onAttach and onDetach, because onAttach sets activity and onDetach clears it.
	 */
	private boolean isAttachedToActivity() {
		return activity != null;
	}
	
	/**
	 * True between onCreateView and onDestroyView, which sets mainLayout back to null.
	 */
	private boolean hasCreatedView() {
		return mainLayout != null;
	}
	
	/**
	 * Looks up and wires every widget, binds the adapters to the providers' current lists, then
	 * fills the widgets from the appointment; throws IllegalStateException when setAppointment has
	 * not supplied one.
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mainLayout = inflater.inflate(R.layout.appointment_activity, container, false);
		
		// Forces software rendering for the form on API 11 and later; the method is missing below
		// that level, hence the version check and the NewApi suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mainLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		lblSummary = (TextView) mainLayout.findViewById(R.id.appointment_summary);
		lblStatus = (TextView) mainLayout.findViewById(R.id.appointment_status);

		// SERVICES ====
		// - Services
		spinnerService = (Spinner) mainLayout.findViewById(R.id.appointment_spinner_services);
		// The adapter receives the provider's service list, and ServiceSelectedHandler reads
		// serviceProvider.getServices() at the spinner position, so both must list services in the
		// same order.
		serviceAdapter = new ServiceSpinnerAdapter(activity, serviceProvider.getServices());
		spinnerService.setAdapter(serviceAdapter);
		spinnerService.setOnItemSelectedListener(new ServiceSelectedHandler());
		// - Duration
		spinnerDuration = (Spinner) mainLayout.findViewById(R.id.appointment_spinner_duration);
		durationAdapter = new ServiceDurationSpinnerAdapter(activity);
		spinnerDuration.setAdapter(durationAdapter);
		spinnerDuration.setOnItemSelectedListener(new DurationChangedListener());
		// - Price
		txtPrice = (EditText) mainLayout.findViewById(R.id.appointment_edit_price);
		txtPrice.setOnFocusChangeListener(new PriceFocusListener());
		// - Location
		spinnerLocation = (Spinner) mainLayout.findViewById(R.id.appointment_spinner_locations);
		locationAdapter = new SpinnerStringAdapter(activity, serviceLocations);
		spinnerLocation.setAdapter(locationAdapter);
		spinnerLocation.setOnItemSelectedListener(new LocationChangedListener());
		// - Staff
		spinnerStaff = (Spinner) mainLayout.findViewById(R.id.appointment_spinner_staff);
		// Bound to staffProvider.listStaff itself; StaffSelectedHandler and updateUiFromStaff
		// index the same list by spinner position.
		staffAdapter = new StaffSpinnerAdapter(activity, staffProvider.listStaff);
		spinnerStaff.setAdapter(staffAdapter);
		spinnerStaff.setOnItemSelectedListener(new StaffSelectedHandler());

		// SCHEDULE ====
		lblDate = (TextView) mainLayout.findViewById(R.id.appointment_edit_date);
		lblDate.setOnClickListener(new DateClickListener());
		// Touching the date label opens this in-form picker, while btnDate below launches the
		// separate ScheduleSelectionDialog activity.
		datePicker = new CustomDateTimePicker(activity.getApplicationContext());
		datePicker.setClickListener(new PickerEventHandler());
		DialogDatePicker = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		DialogDatePicker.setContentView(datePicker);
		listenerDateDialog = new DateDialogListener();
		btnDate = mainLayout.findViewById(R.id.appointment_choose_date);
		btnDate.setOnClickListener(listenerDateDialog);

		// CLIENT ====
		// - Name
		txtClient = (AutoCompleteTextView) mainLayout.findViewById(R.id.appointment_edit_client);
		clientAdapter = new ClientAutoCompleteAdapter(activity, clientProvider.getClients());
		txtClient.setAdapter(clientAdapter);
		txtClient.setOnItemClickListener(new ClientSelectedHandler());
		// - Select Client
		listenerClientDialog = new ClientDialogListener();
		btnClient = (ImageView) mainLayout.findViewById(R.id.appointment_choose_client);
		btnClient.setOnClickListener(listenerClientDialog);
		// The same listener both opens the dialog and receives the chosen client through
		// onClientSelected.
		dialogClients = new ClientSelectionDialog();
		dialogClients.setDialogListener(listenerClientDialog);

		// - Country
		spinnerCountry = (Spinner)mainLayout.findViewById(R.id.client_details_spinner_countries);
		countriesAdapter =  new SpinnerStringAdapter(getActivity(),R.array.locale_countries);
		spinnerCountry.setAdapter(countriesAdapter);
		spinnerCountry.setOnItemSelectedListener(new CountrySelectedHandler());
		
		//  - Address
		txtAddress = (EditText)mainLayout.findViewById(R.id.client_details_text_address);
		txtCity = (EditText)mainLayout.findViewById(R.id.client_details_text_city);
		//   - State/Province
		spinnerState = (Spinner)mainLayout.findViewById(R.id.client_details_spinner_states);
		// No adapter is set on spinnerState here; CountrySelectedHandler, or onRestoreState,
		// attaches the province or state adapter once a country is selected.
		statesAdapter = new SpinnerStringAdapter(getActivity(),R.array.locale_usa_states);
		provincesAdapter = new SpinnerStringAdapter(getActivity(),R.array.locale_canada_provinces);
		spinnerState.setOnItemSelectedListener(new StateSelectedHandler());
		//   - Pc/Zip Code
		txtZipCode = (EditText)mainLayout.findViewById(R.id.client_details_text_pczip);
		// The watcher upper-cases the text and stores it in addressData; the editor action runs
		// full form validation when the keyboard's Done key is pressed.
		txtZipCode.addTextChangedListener(new PcZipChangedHandler());
		txtZipCode.setOnEditorActionListener(new DoneEventHandler());

		// - Phone
		txtMobile = (EditText)mainLayout.findViewById(R.id.appointment_info_mobile);
		txtMobile.addTextChangedListener(new PhoneNumberFormatter(txtMobile));

		checkByPhone = (CheckBox)mainLayout.findViewById(R.id.appointment_info_can_sms);
		// - Phone 2
		txtPhone = (EditText)mainLayout.findViewById(R.id.appointment_info_phone);
		txtPhone.addTextChangedListener(new PhoneNumberFormatter(txtPhone));
		// - Email
		txtEmail = (EditText)mainLayout.findViewById(R.id.appointment_info_email);
		checkByEmail = (CheckBox)mainLayout.findViewById(R.id.appointment_info_can_email);
		
		// OPTIONS ====
		spinnerMode = (Spinner)mainLayout.findViewById(R.id.appointment_spinner_request_mode);
		modeAdapter = new SpinnerStringAdapter(activity, R.array.appointment_spinner_confirmation_mode);
		spinnerMode.setAdapter(modeAdapter);
		spinnerMode.setOnItemSelectedListener(new ModeSelectedHandler());
		// Position 1 is the default; getConfirmationMode maps every position other than 0 to
		// NoConfirmation.
		spinnerMode.setSelection(1);

		txtSpecialRequest = (EditText)mainLayout.findViewById(R.id.appointment_edit_special_request);
		
		// Widgets can only be filled from an appointment, so a fragment shown without one fails
		// immediately instead of leaving an empty form.
		if (currentAppointment==null)
			throw new IllegalStateException("Appointment fragment was created without any appointment");
		else				
			updateUiFromAppointment();

		return mainLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Copies the widget values into the appointment before serializing it, so unsaved edits
	 * survive recreation; both addressData slots are saved in case the user switches country after
	 * restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
			
		if (currentAppointment != null) {
			updateAppointmentFromUi();
		}
		
		savedInstanceState.putSerializable(STATE_APPOINTMENT, currentAppointment);
		savedInstanceState.putInt(STATE_CURRENT_COUNTRY, currentCountry);
		savedInstanceState.putParcelable(STATE_ADDRESS_CANADA, addressData[0]);
		savedInstanceState.putParcelable(STATE_ADDRESS_USA, addressData[1]);
	}
	
	/**
	 * Restores the per-country addresses and attaches the matching state adapter. It touches
	 * spinnerState, so a caller must invoke it after onCreateView.
	 */
	public void onRestoreState(Bundle savedState) {
		if (savedState != null) {
			currentCountry = savedState.getInt(STATE_CURRENT_COUNTRY);
			addressData[0] = savedState.getParcelable(STATE_ADDRESS_CANADA);
			addressData[1] = savedState.getParcelable(STATE_ADDRESS_USA);
			if (currentCountry == COUNTRY_CANADA)
				spinnerState.setAdapter(provincesAdapter);
			else
				spinnerState.setAdapter(statesAdapter);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Registers for provider changes only while visible. The special request text is reloaded from
	 * the appointment here, and the form is disabled when the appointment reports it cannot be
	 * edited.
	 */
	@Override
	public void onResume() {
		super.onResume();
		serviceProvider.registerServiceOperationListener(this);
		clientProvider.registerClientOperationListener(this);
		staffProvider.registerStaffOperationListener(this);
		
		//Update Special Request field
		txtSpecialRequest.setText(currentAppointment.clientRequest);
		
		//Change UI state if appointment is not editable
		setUIEnable(currentAppointment.isEditable());
	}

	/**
	 * Unregistering here pairs with onResume, so providers never call back into a paused fragment.
	 */
	@Override
	public void onPause() {
		super.onPause();
		serviceProvider.unregisterServiceOperationListener(this);
		clientProvider.unregisterClientOperationListener(this);
		staffProvider.unregisterStaffOperationListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Drops the view references; once mainLayout is null, hasCreatedView is false and
	 * setAppointment stops touching widgets. Adapters with a destroy method are destroyed, and the
	 * picker dialog is dismissed before release.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		mainLayout = null;
		lblSummary = null;
		lblStatus = null;
		spinnerService = null;
		if (serviceAdapter != null) {
			serviceAdapter.destroy();
			serviceAdapter = null;
		}
		spinnerDuration = null;
		if (txtPrice != null) {
			txtPrice.setOnFocusChangeListener(null);
			txtPrice = null;
		}
		spinnerStaff = null;
		if (staffAdapter != null) {
			staffAdapter.destroy();
			staffAdapter = null;
		}
		lblDate = null;
		if (DialogDatePicker != null) {
			DialogDatePicker.dismiss();
			DialogDatePicker = null;
		}
		datePicker = null;
		txtClient = null;
		if (clientAdapter != null) {
			clientAdapter.destroy();
			clientAdapter = null;
		}
		txtMobile = null;
		checkByPhone = null;
		txtEmail = null;
		checkByEmail = null;
		spinnerMode = null;
		if (modeAdapter != null) {
			modeAdapter.destroy();
			modeAdapter = null;
		}
		txtSpecialRequest = null;
		
	}
	
	/**
	 * The appointment is released with the fragment; a new instance needs setAppointment or the
	 * saved bundle again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		currentDate = null;
		currentAppointment = null;
		selectedStaff = null;
	}
	
	/**
	 * Clears the cached providers; isAttachedToActivity then returns false, so setAppointment only
	 * stores the appointment.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		
		activity = null;
		eldanoApp = null;
		dataProvider = null;
		clientProvider = null;
		serviceProvider = null;
		staffProvider = null;
	}
	
	
	//Public API
	public void setDate(Date date) {
		// Sets start and derives end as start plus durationTotal minutes, e.g. a 10:00 start with
		// 90 minutes gives an 11:30 end. Only the appointment changes; updateUiFromDate also
		// refreshes the labels.
		currentDate = date;
		currentAppointment.start = currentDate;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		calendar.add(Calendar.MINUTE, currentAppointment.durationTotal);
		
		currentAppointment.end = calendar.getTime();
	}
	/**
	 * Applies the date to the appointment and rebuilds the summary as the long date, then start
	 * and end times in 24-hour form, e.g. a 14:30 start with 45 minutes shows "... @ 14:30 -
	 * 15:15".
	 */
	private void updateUiFromDate(Date date) {
		setDate(date);

		String summary = FormatUtils.getDateFormatLongDate().format(date);
		SimpleDateFormat tf = new SimpleDateFormat("HH:mm", FormatUtils.getDisplayLocale());
		summary += " @ ";
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		summary += tf.format(calendar.getTime());
		// Recomputes the end from the current durationTotal rather than reading appointment.end,
		// so the summary follows duration changes made before this call.
		calendar.add(Calendar.MINUTE, currentAppointment.durationTotal);
		summary += " - " + tf.format(calendar.getTime());
		
		lblSummary.setText(summary);

		lblDate.setText(FormatUtils.getDateFormatDatePicker().format(currentDate));
	}
	/**
	 * Finds the spinner position by comparing staffId through the provider's list; an unknown
	 * staff member or no selection falls back to position 0.
	 */
	private void updateUiFromStaff() {
		if (selectedStaff!=null) {
			int pos = 0;
			for (int i=0;i<dataProvider.getStaff().listStaff.size();i++) {
				Staff s = dataProvider.getStaff().listStaff.get(i);
				if (s.staffId==selectedStaff.staffId) {
					pos = i;
					break;
				}
			}		
			spinnerStaff.setSelection(pos);
		} else {
			spinnerStaff.setSelection(0);
		}
	}
	/**
	 * Pushes service, location, duration and price into the widgets, then refreshes the date
	 * summary because the duration may have changed the end time.
	 */
	private void updateUiFromService() {
		int pos = serviceAdapter.positionOf(currentAppointment.serviceId);
		if (pos == -1) {
			Log.e(TAG, "Unexpected case, was not able to find the service in the adapter. Selecting first service.");
			pos = 0;
		}

		// Calls setSelection only when the position actually differs, so ServiceSelectedHandler is
		// not triggered again for the service already shown.
		if (spinnerService.getSelectedItemPosition() != pos) {
			spinnerService.setSelection(pos);
		}

		if (currentAppointment.serviceLocation == LocationType.Home) {
			spinnerLocation.setSelection(0);
		} else {
			spinnerLocation.setSelection(1);
		}
		
		spinnerDuration.setSelection(durationAdapter.getPositionForDuration(currentAppointment.durationTotal));

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		
		// An unfocused field shows a localized currency string, or the free label when the price
		// is 0. A focused field shows plain "0.00" text with a dot separator, e.g. 12.5 becomes
		// "12.50", so the text PriceFocusListener parses with Float.valueOf stays parseable.
		if (!txtPrice.hasFocus()) {
			String price;
			if (currentAppointment.price == 0.0f) {
				price = activity.getString(R.string.common_price_free);
			} else {
				NumberFormat f = FormatUtils.getCurrencyFormat();
				DecimalFormat priceForm = new DecimalFormat("0.00", otherSymbols);
				// Rounds to two decimals through a string that always uses a dot, so Float.valueOf
				// can read it whatever the device locale; e.g. 9.999 becomes "10.00" and then
				// 10.0.
				float currencyValue = Float.valueOf(priceForm.format(currentAppointment.price));
				price = f.format(currencyValue);
			}
			txtPrice.setText(price);
		} else {
			DecimalFormat priceForm = new DecimalFormat("0.00", otherSymbols);
			String price = priceForm.format(currentAppointment.price);
			txtPrice.setText(price);
		}
		updateUiFromDate(currentDate);
	}

	/**
	 * Returns the held instance itself, so changes the caller makes appear in the fragment's
	 * state.
	 */
	public Appointment getAppointment() {
		return currentAppointment;
	}
	/**
	 * Stores the appointment; when attached it also normalizes it, fills in a missing or unknown
	 * service and staff from the providers, and refreshes the widgets if the view exists. A null
	 * argument is logged and the previous appointment is kept.
	 */
	public void setAppointment(Appointment appt) {
		if (appt == null) {
			Log.e(TAG, "setAppointment: Can't provide a null appointment.");
		} else {

			currentAppointment = appt;

			// If not attached, we will override the currentAppointment with
			// savedInstanceState in the onCreate method.
			if (isAttachedToActivity()) {
				
				normalizeAppointment(currentAppointment);
				currentDate = currentAppointment.start;

				// An unset service (-1) takes the first available service. A service id no longer
				// known to the provider is replaced by the first service, or reset to -1 when the
				// list is empty or null.
				if (currentAppointment.serviceId == -1 && !serviceProvider.getServices().isEmpty()) {
					Service s = serviceProvider.getServices().get(0);
					currentAppointment.setServiceContent(s);
				} else {
					Service service = serviceProvider.getServiceFromId(currentAppointment.serviceId);
					if (service == null) {
						List<Service> services = serviceProvider.getServices();
						if (services == null || services.isEmpty()) {
							currentAppointment.serviceId = -1;
						} else {
							Service s = services.get(0);
							currentAppointment.setServiceContent(s);
						}
					}
				}

				// An unset staff id takes the first staff member. An id the provider does not know
				// keeps its identity through a Staff rebuilt from the appointment's own staff
				// fields, so the appointment is not reassigned.
				if (currentAppointment.staffId==-1 && !staffProvider.listStaff.isEmpty()) {
					selectedStaff = staffProvider.listStaff.get(0);
					currentAppointment.setStaffContent(selectedStaff);
				} else {
					selectedStaff = staffProvider.getStaffById(currentAppointment.staffId);
					if (selectedStaff==null) {
						selectedStaff = new Staff();
						selectedStaff.fromAppointmentData(currentAppointment);
					}
				}

				if (hasCreatedView()) {
					updateUiFromAppointment();
				}
			}
		}
	}
	
	
	/**
	 * Staff is selected first; updateUiFromService refreshes the date itself, so the explicit date
	 * refresh that follows repeats it with the same value.
	 */
	private void updateUiFromAppointment() {
		updateUiFromStaff();		
		updateUiFromService();
		updateUiFromDate(currentDate);
		updateUiFromClient();

		//Status Label
		String status;
		// Each known status gets its own string; any other value shows the generic error string.
		switch (currentAppointment.appointmentStatus){
			case Deleted:
				status = getString(R.string.appointment_status_deleted);
				break;
			case Requested:
				status = getString(R.string.appointment_status_requested);
				break;
			case ClientPending:
				status = getString(R.string.appointment_status_client_pending);
				break;
			case Declined:
				status = getString(R.string.appointment_status_declined);
				break;
			case Approved:
				status = getString(R.string.appointment_status_approved);
				break;
			case OnGoing:
				status = getString(R.string.appointment_status_ongoing);
				break;
			case Closed:
				status = getString(R.string.appointment_status_closed);
				break;
			case NoShow:
				status = getString(R.string.appointment_status_noshow);
				break;
			case Rescheduled:
				status = getString(R.string.appointment_status_rescheduled);
				break;
			case Cancelled:
				status = getString(R.string.appointment_status_cancelled);
				break;
			case ClientCancelled:
				status = getString(R.string.appointment_status_cancelled_client);
				break;
			case Conflict:
				status = getString(R.string.appointment_status_conflict);
				break;
			case NotAvailable:
				status = getString(R.string.appointment_status_notavailable);
				break;
			case Warning:
				status = getString(R.string.appointment_status_warning);
				break;
			case NoShowCustomerConfirmationPending:
				status = getString(R.string.appointment_status_noshow_pending);
				break;
			default:
				status = getString(R.string.appointment_status_error);
				break;
		}
		lblStatus.setText(status);
	}

	/**
	 * Fills the client and address widgets from the appointment; the country spinner position
	 * comes from the stored country code, and unknown or empty codes fall back to index 0.
	 */
	private void updateUiFromClient() {
		if (currentAppointment != null) {
			
			String clientFullname = (currentAppointment.clientFirstName + " " + currentAppointment.clientLastName).trim();
			txtClient.setText(clientFullname);

			txtMobile.setText(currentAppointment.clientMobile);
			txtPhone.setText(currentAppointment.clientPhone);

			txtEmail.setText(currentAppointment.clientEmail);
			
			checkByPhone.setChecked(currentAppointment.reminderBySms);
			checkByEmail.setChecked(currentAppointment.reminderByEmail);

			// For a business location the client address on the appointment itself is cleared, not
			// only the form.
			if (currentAppointment.serviceLocation == LocationType.Business) {
				currentAppointment.clientAddress = "";
				currentAppointment.clientCity = "";
				currentAppointment.clientZipCode = "";
			}
			
			int countryIndex = getCountryIndexFromString(currentAppointment.clientCountry);
			spinnerCountry.setSelection(countryIndex);
			// Set directly rather than waiting for CountrySelectedHandler, so validation and the
			// zip watcher use this country right away.
			currentCountry = countryIndex;
			
			txtAddress.setText(currentAppointment.clientAddress);
			txtAddress.setError(null);
			
			txtCity.setText(currentAppointment.clientCity);
			txtCity.setError(null);
			
			// Spaces are removed so a code stored as "A1A 1A1" loads as "A1A1A1" and fits the
			// six-character postal filter.
			String zipCodeWithoutSpaces = currentAppointment.clientZipCode.replaceAll(" ", "");
			txtZipCode.setText(zipCodeWithoutSpaces);
			txtZipCode.setError(null);
		}
	}
	
	//FIXME This method can be optimized for the last name. Right now, any additional space that the client would add to the field will be allocated to the last name field...
	private void updateClientFromUi() {
		// Copies client, contact, reminder and address values from the widgets into the
		// appointment; the name is split into first and last names only when the appointment is
		// not linked to an existing client.
		String displayedName = txtClient.getText().toString().trim();

		//Check if user name for client might have been modified
		if (currentAppointment.clientId >= 0) {
			String currentClientName = (currentAppointment.clientFirstName + " " + currentAppointment.clientLastName).trim();
			if (!displayedName.equals(currentClientName)) {
				currentAppointment.clientId = -1;
			}
		}
		
		// Check the name of the client (if 'ClientId' is not set)
		if (currentAppointment.clientId == -1) {
			// Split the name by the space character
			String[] name = displayedName.split(" ");
			
			// If the name contains more than one word
			if(name.length != 1){
				// The first token becomes the first name and the remaining tokens joined with
				// spaces become the last name, e.g. "A B C" gives "A" and "B C".
				currentAppointment.clientFirstName = name[0];
				currentAppointment.clientLastName = "";
				
				for (int i=1; i<name.length; i++){
					currentAppointment.clientLastName += name[i]+" ";
				}

				currentAppointment.clientLastName = currentAppointment.clientLastName.trim();
			}else{
				// A single token, e.g. "A", gives first name "A" and an empty last name; an empty
				// field gives two empty names.
				currentAppointment.clientFirstName = name[0];
				currentAppointment.clientLastName = "";
			}
		}
		
		currentAppointment.clientMobile = txtMobile.getText().toString();
		// SMS reminders are stored as on only when a mobile number exists and the box is ticked;
		// the email flag below follows the same rule.
		currentAppointment.reminderBySms = (!currentAppointment.clientMobile.equals("") && checkByPhone.isChecked());
		
		currentAppointment.clientPhone = txtPhone.getText().toString();
		
		currentAppointment.clientEmail = txtEmail.getText().toString().trim();
		currentAppointment.reminderByEmail = (!currentAppointment.clientEmail.equals("") && checkByEmail.isChecked());

		currentAppointment.clientRequest = txtSpecialRequest.getText().toString().trim();

		// A spinner with no selection reports -1, which is treated as the first entry. Country and
		// state are stored as codes taken from the *_codes and *_short arrays, for a home service.
		if (currentAppointment.serviceLocation == LocationType.Home) {
		int countryIndex = spinnerCountry.getSelectedItemPosition();
		if (countryIndex==-1)
			countryIndex = 0;
		currentAppointment.clientCountry = listCountriesCodes[countryIndex];
		
		int stateIndex = spinnerState.getSelectedItemPosition();
		if (stateIndex==-1)
			stateIndex = 0;
		if (countryIndex == COUNTRY_CANADA)
			currentAppointment.clientState = listProvincesShort[stateIndex];
		else
			currentAppointment.clientState = listStatesShort[stateIndex];
		}
		
		// Address, city and code are copied for both locations, while country and state are
		// written only for a home service.
		currentAppointment.clientAddress = txtAddress.getText().toString().trim();
		currentAppointment.clientCity = txtCity.getText().toString().trim();
		currentAppointment.clientZipCode = txtZipCode.getText().toString().trim();
	}
	
	/**
	 * Reloads the autocomplete adapter with the provider's current client list.
	 */
	public void invalidateClientData() {
		clientAdapter.setData(clientProvider.getClients());
	}	

	/**
	 * Spinner position 0 means Confirmation; every other position, including -1 when nothing is
	 * selected, means NoConfirmation.
	 */
	public AppointmentConfirmMode getConfirmationMode() {
		return (spinnerMode.getSelectedItemPosition() == 0 ? AppointmentConfirmMode.Confirmation : AppointmentConfirmMode.NoConfirmation);
	}

	/**
	 * Builds an end calendar on the start's day and lets the appointment recompute its duration
	 * through normalizeDuration.
	 */
	private void normalizeAppointment(Appointment appt) {
		// Put the date of "end" to the one of "start"
		Calendar start = Calendar.getInstance(FormatUtils.getDisplayLocale());
		start.setTime(appt.start);

		Calendar end = Calendar.getInstance(FormatUtils.getDisplayLocale());
		end.setTime(appt.end);
		// Copies year and day-of-year from start, e.g. a start on day 100 at 22:00 and an end of
		// 00:00 give day 100 at 00:00, which the midnight check then moves to day 101.
		end.set(Calendar.YEAR, start.get(Calendar.YEAR));
		end.set(Calendar.DAY_OF_YEAR, start.get(Calendar.DAY_OF_YEAR));

		// If the hour is midnight, add 1 day
		if (DateUtils.isMidnight(end))
			end.add(Calendar.DAY_OF_YEAR, 1);

		appt.normalizeDuration();
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, setting its error text,
	 * focusing it and returning false. Only a fully valid form is copied into the appointment,
	 * through updateAppointmentFromUi.
	 */
	public boolean isValid() {
		//Check the price
		String price = txtPrice.getText().toString().trim();
		if (price.isEmpty()) {
			txtPrice.setError(activity.getString(R.string.appointment_error_price_empty));
			txtPrice.requestFocus();
			return false;
		}else{ 
			float priceValue = 0.0F;
			String free = activity.getString(R.string.common_price_free);
			// The free label bypasses the numeric check; any other text is parsed as currency and
			// rejected above 10000.
			if (!price.equals(free) && FormatUtils.parseCurrency(price.toString(), priceValue) > 10000){
				txtPrice.setError(activity.getString(R.string.appointment_error_price_exceed_max));
				txtPrice.requestFocus();
				return false;
			}
		}
	
		String name = txtClient.getText().toString().trim();
		if (name.isEmpty()) {
			txtClient.setError(activity.getString(R.string.appointment_error_client_name_empty));
			txtClient.requestFocus();
			return false;
		}
		
		// Mobile is optional, but it must be a valid phone number when entered and must be entered
		// when SMS reminders are ticked; the second phone has only the format check.
		String mobile = txtMobile.getText().toString().trim();
		if (!mobile.isEmpty()) {
			if (!FormatUtils.validatePhoneNumberField(txtMobile, true)) {
				txtMobile.setError(activity.getString(R.string.appointment_error_client_phone_invalid));
				txtMobile.requestFocus();
				return false;
			}
		} else if (checkByPhone.isChecked()) {
			txtMobile.setError(activity.getString(R.string.appointment_error_client_phone_empty));
			txtMobile.requestFocus();
			return false;
		}

		String phone = txtPhone.getText().toString().trim();
		if (!phone.isEmpty()) {

			if (!FormatUtils.validatePhoneNumberField(txtPhone, true)) {
				txtPhone.setError(activity.getString(R.string.appointment_error_client_phone_invalid));
				txtPhone.requestFocus();
				return false;
			}
		}

		String email = txtEmail.getText().toString().trim();
		if (!email.isEmpty()) {

			// Emails of 64 characters or more are rejected before the format check.
			if (email.length() >= 64) {
				Log.d(TAG, "txtEmail length is bigger than 64 char...");
				txtEmail.setError(activity.getString(R.string.client_error_text_toolong_64));
				txtEmail.requestFocus();
				return false;
			}

			//check email is valid
			if (!FormatUtils.isValidEmail(email)) {
				Log.d(TAG, "txtEmail is not a valid email...");
				txtEmail.setError(activity.getString(R.string.client_error_email_invalid));
				txtEmail.requestFocus();
				return false;
			}
		} else if(checkByEmail.isChecked()){
			txtEmail.setError(activity.getString(R.string.appointment_error_client_email_empty));
			txtEmail.requestFocus();
			return false;
		}
		
		AppointmentConfirmMode confirmationMode = getConfirmationMode();
		// Confirmation mode needs a valid email even though the field is otherwise optional, so an
		// empty email fails here too.
		if (confirmationMode == AppointmentConfirmMode.Confirmation && !FormatUtils.isValidEmail(email)) {
			Log.d(TAG, "txtEmail is required for confirmation mode...");
			txtEmail.setError(activity.getString(R.string.client_error_email_required));
			txtEmail.requestFocus();
			return false;
		}

		// Address rules apply only to home services. Address and city are required and under 64
		// characters; the postal or zip code is optional but must match the selected country's
		// format when present.
		if (currentAppointment.serviceLocation.equals(LocationType.Home)){
			String address = txtAddress.getText().toString().trim();
			if (address.isEmpty()) {
				Log.d(TAG, "txtAddress is empty.");
				txtAddress.setError(getString(R.string.client_error_address_empty));
				txtAddress.requestFocus();
				return false;
			}
			if (address.length() >= 64) {
				Log.d(TAG, "txtAddress length is bigger than 64 char...");
				txtAddress.setError(getString(R.string.client_error_text_toolong_64));
				txtAddress.requestFocus();
				return false;
			}

			String city = txtCity.getText().toString().trim();
			if (city.isEmpty()) {
				Log.d(TAG, "txtCity is empty...");
				txtCity.setError(getString(R.string.client_error_city_empty));
				txtCity.requestFocus();
				return false;
			}
			if (city.length() >= 64) {
				Log.d(TAG, "txtCity length is bigger than 64 char...");
				txtCity.setError(getString(R.string.client_error_text_toolong_64));
				txtCity.requestFocus();
				return false;
			}

			String pcZip = txtZipCode.getText().toString().trim();
			if (!pcZip.isEmpty()) {
				if (currentCountry == COUNTRY_CANADA) {
					// Postal Code
					if (!pcZip.matches("[abceghjklmnprstvxyABCEGHJKLMNPRSTVXY][0-9][abceghjklmnprstvwxyzABCEGHJKLMNPRSTVWXYZ](?: )?[0-9][abceghjklmnprstvwxyzABCEGHJKLMNPRSTVWXYZ][0-9]$")) {
						Log.d(TAG, "txtPcZip format is not a valid postal code...");
						txtZipCode.setError(getString(R.string.client_error_pc_invalid));
						txtZipCode.requestFocus();
						return false;
					}
				} else {
					// Zip Code
					if (!pcZip.matches("\\d{5}")) {
						Log.d(TAG, "txtPcZip format is not a valid zip code...");
						txtZipCode.setError(getString(R.string.client_error_zip_invalid));
						txtZipCode.requestFocus();
						return false;
					}
				}
			}
		}
		
		updateAppointmentFromUi();
		return true;
	}
	
	/**
	 * Enables or disables every input widget together; onResume calls it with the appointment's
	 * isEditable result.
	 */
	private void setUIEnable(boolean enable){
		spinnerService.setEnabled(enable);
		spinnerService.setClickable(enable);
		spinnerDuration.setEnabled(enable);
		txtPrice.setEnabled(enable);
		spinnerLocation.setEnabled(enable);
		spinnerLocation.setClickable(enable);
		spinnerStaff.setEnabled(enable);
		spinnerStaff.setClickable(enable);
		lblDate.setEnabled(enable);

		txtClient.setEnabled(enable);
		txtPhone.setEnabled(enable);
		txtMobile.setEnabled(enable);
		checkByPhone.setEnabled(enable);
		txtEmail.setEnabled(enable);
		checkByEmail.setEnabled(enable);
		spinnerCountry.setEnabled(enable);
		txtAddress.setEnabled(enable);
		txtCity.setEnabled(enable);
		spinnerState.setEnabled(enable);
		txtZipCode.setEnabled(enable);
		
		spinnerMode.setEnabled(enable);
		txtSpecialRequest.setEnabled(enable);
	}

	/**
	 * Reads the duration at the selected spinner position; the free label stores price 0, and any
	 * other text goes through FormatUtils.parseCurrency.
	 */
	private void updateServiceFromUi() {
		currentAppointment.durationTotal = durationAdapter.getDurationAt(spinnerDuration.getSelectedItemPosition());
		
		String price = txtPrice.getText().toString().trim();
		
		float priceValue = 0.0F;
		String free = activity.getString(R.string.common_price_free);
		if (!price.equals(free))
			priceValue = FormatUtils.parseCurrency(price.toString(), priceValue);
		currentAppointment.price = priceValue;
	}

	/**
	 * Staff fields come from selectedStaff, which must be set by then; setAppointment and
	 * onStaffListChanged normally assign it. Service values are copied before client values.
	 */
	private void updateAppointmentFromUi() {

		// A missing appointment is replaced by a new one in Requested status so that the copy
		// below has a target.
		if (currentAppointment==null) {
			Log.e(TAG, "updateAppointmentData: The current appointment is null which is very weird...");
			currentAppointment = new Appointment();
			currentAppointment.appointmentStatus = AppointmentStatus.Requested;
		}

		currentAppointment.staffId = selectedStaff.staffId;
		currentAppointment.staffFirstName = selectedStaff.firstName;
		currentAppointment.staffLastName = selectedStaff.lastName;
		currentAppointment.staffPosition = selectedStaff.position;

		updateServiceFromUi();
		
		updateClientFromUi();
	}

	/**
	 * Copies the chosen client's identity and address into the appointment and all fields into the
	 * widgets. Contact and reminder values go only to the widgets and reach the appointment later
	 * through updateClientFromUi.
	 */
	private void updateUIAndStateFromClientContent(Client c) {
		currentAppointment.clientId = c.clientId;
		currentAppointment.clientFirstName = c.firstName;
		currentAppointment.clientLastName = c.lastName;
		currentAppointment.clientAddress = c.address;
		currentAppointment.clientCity = c.city;
		currentAppointment.clientCountry = c.country;
		currentAppointment.clientState = c.state;
		currentAppointment.clientZipCode = c.zipCode;

		// The displayed name is first name, space, last name, the same text updateClientFromUi
		// compares with, so the clientId link survives unless the user edits the name; the cursor
		// goes to the end.
		txtClient.setText(c.firstName+" "+c.lastName);
		txtClient.setSelection(txtClient.getText().length());

		txtMobile.setText(c.mobile);
		txtMobile.setError(null);
		
		checkByPhone.setChecked(c.canSms);

		txtPhone.setText(c.phone);
		txtPhone.setError(null);
		
		txtEmail.setText(c.email);
		txtEmail.setError(null);
		
		checkByEmail.setChecked(c.canEmail);

		int countryIndex = getCountryIndexFromString(currentAppointment.clientCountry);
		spinnerCountry.setSelection(countryIndex);
		currentCountry = countryIndex;
		
		txtAddress.setText(currentAppointment.clientAddress);
		txtAddress.setError(null);

		txtCity.setText(currentAppointment.clientCity);
		txtCity.setError(null);

		txtZipCode.setText(currentAppointment.clientZipCode.replaceAll(" ", ""));
		txtZipCode.setError(null);
	}

	/**
	 * An empty list is ignored and keeps the current adapter data. Otherwise the service is
	 * reselected by id, falling back to position 0, and the service widgets are refreshed.
	 */
	@Override
	public void onServiceListChanged(ArrayList<Service> services) {
		if (currentAppointment != null) {
			if (!services.isEmpty()) {
				serviceAdapter.setData(services);

				int pos = serviceAdapter.positionOf(currentAppointment.serviceId);
				if (pos == -1) {
					pos = 0;
				}

				if (spinnerService.getSelectedItemPosition() != pos) {
					spinnerService.setSelection(pos);
				}

				updateUiFromService();
			}
		}
	}
	@Override
	public void onServiceGroupListChanged(ArrayList<ServiceGroup> groups) { /* Not needed */ }
	@Override
	public void onServiceStaffListChanged(Service service) { /* Not needed */ }
	@Override
	public void onServiceOperationComplete(ServiceResult result) { /* Not needed */ }

	/**
	 * Keeps selectedStaff if the new list contains it according to Staff.equals; otherwise, or
	 * when none was selected, the first member is used. An empty list leaves everything unchanged.
	 */
	@Override
	public void onStaffListChanged(ArrayList<Staff> listStaff) {
		if (!listStaff.isEmpty()) {
			if (selectedStaff == null) {
				selectedStaff = listStaff.get(0);
			} else {
				boolean staffFound = listStaff.contains(selectedStaff);

				if (!staffFound) {
					Log.e(TAG, "onStaffListChanged: The currently selected staff has been deleted during the operation!");
					selectedStaff = listStaff.get(0);
				}
			}

			staffAdapter.setData(listStaff);
		}
	}
	@Override
	public void onStaffOperationComplete(StaffResult result) { /* Not needed */ }
	@Override
	public void onStaffServiceListChanged(Staff staff, ArrayList<Service> services) { /* Not needed */ 
	}

	/**
	 * A linked client missing from the new list is unlinked (clientId -1) while its typed name
	 * stays in the field; an empty list leaves the adapter unchanged.
	 */
	@Override
	public void onClientListChanged(ArrayList<Client> clients) {
		if (!clients.isEmpty()) {
			if (currentAppointment != null) {
				if (currentAppointment.clientId != -1) {
					boolean foundClient = false;
					for (Client c : clients) {
						if (c.clientId == currentAppointment.clientId) {
							foundClient = true;
							break;
						}
					}
					
					if (!foundClient) {
						Log.e(TAG, "onClientListChanged: The currently selected client has been deleted during the operation!");
						currentAppointment.clientId = -1;
					}
				}
			}
			
			clientAdapter.setData(clients);
		}
	}
	@Override
	public void onClientAppointmentListChanged(Client client) { /* Not needed */ }
	@Override
	public void onClientOperationComplete(ClientResult result) { /* Not needed */ }
	
	/**
	 * Applies the service at the chosen position only when its id differs from the appointment's,
	 * which also stops the setSelection inside updateUiFromService from triggering another update.
	 */
	class ServiceSelectedHandler implements android.widget.AdapterView.OnItemSelectedListener {
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) { /* Not needed */ }

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			Service serviceSelection = serviceProvider.getServices().get(pos);
			
			if (serviceSelection.serviceId!=currentAppointment.serviceId) {
				currentAppointment.setServiceContent(serviceSelection);
				updateUiFromService();
			}
		}
	}

	/**
	 * Skips the update only when position 0 is reported while selectedStaff is not known to the
	 * provider. A staff member rebuilt from appointment data in setAppointment therefore survives
	 * the spinner falling back to its first entry.
	 */
	class StaffSelectedHandler implements android.widget.AdapterView.OnItemSelectedListener {
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) { /* Not needed */ }

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (pos != 0 || selectedStaff == null || staffProvider.getStaffById(selectedStaff.staffId) != null)
				selectedStaff = dataProvider.getStaff().listStaff.get(pos);
		}
	}

	/**
	 * Stores the new duration and refreshes the summary and the appointment's end time.
	 */
	class DurationChangedListener implements AdapterView.OnItemSelectedListener {
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) { /* Not needed */ }

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			currentAppointment.durationTotal = durationAdapter.getDurationAt(spinnerDuration.getSelectedItemPosition());
			updateUiFromDate(currentDate);
		}
	}

	/**
	 * Switches the price field between a plain editable number while focused and a formatted
	 * display when focus leaves.
	 */
	class PriceFocusListener implements View.OnFocusChangeListener {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			otherSymbols.setDecimalSeparator('.');
			
			// On focus the text becomes "0.00"-style with a dot separator, e.g. 8 becomes "8.00",
			// even when the free label was shown.
			if (hasFocus) {
				DecimalFormat priceForm = new DecimalFormat("0.00", otherSymbols);
				String price = priceForm.format(currentAppointment.price);
				txtPrice.setText(price);
			} else {
				// Text that Float.valueOf cannot parse, such as the currency display or the free
				// label, leaves the stored price unchanged.
				float newPrice;
				try {
					newPrice = Float.valueOf(txtPrice.getText().toString().trim());

					currentAppointment.price = newPrice;
				} catch (NumberFormatException e) {
					newPrice = currentAppointment.price;
				}
				
				// If the price is valued as '0', set the UI as 'Free'
				if (newPrice == 0.0f) {
					txtPrice.setText(R.string.common_price_free);
				} else {
					NumberFormat f = FormatUtils.getCurrencyFormat();
					// Truncate the price to 2 decimals
					DecimalFormat priceForm = new DecimalFormat("0.00", otherSymbols);
					priceForm.setRoundingMode(RoundingMode.FLOOR);
					String price = priceForm.format(new BigDecimal(Float.toString(newPrice)));
					currentAppointment.price = Float.valueOf(price);
					txtPrice.setText(f.format(currentAppointment.price));
				}
			}
		}
	}

	/**
	 * Position 0 (home) shows the address widgets and sets Home; any other position hides them and
	 * sets Business.
	 */
	class LocationChangedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			if (currentAppointment != null) {
				if (position==0) {
					spinnerCountry.setVisibility(View.VISIBLE);
					txtAddress.setVisibility(View.VISIBLE);
					txtCity.setVisibility(View.VISIBLE);
					spinnerState.setVisibility(View.VISIBLE);
					txtZipCode.setVisibility(View.VISIBLE);
					currentAppointment.serviceLocation = LocationType.Home;
				} else {
					spinnerCountry.setVisibility(View.GONE);
					txtAddress.setVisibility(View.GONE);
					txtCity.setVisibility(View.GONE);
					spinnerState.setVisibility(View.GONE);
					txtZipCode.setVisibility(View.GONE);
					currentAppointment.serviceLocation = LocationType.Business;
				}
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * Swaps the state list, hint and length filter for the selected country and restores that
	 * country's saved postal or zip code.
	 */
	class CountrySelectedHandler implements android.widget.AdapterView.OnItemSelectedListener {
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			//Do Nothing
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (currentAppointment != null) {
	
				currentCountry = parent.getSelectedItemPosition();
				if (currentCountry == -1)
					currentCountry = 0;
				
				ClientModel.Address address = addressData[currentCountry];
				// Read before any setText below, because each setText runs PcZipChangedHandler,
				// which overwrites pcZip in this country's slot.
				String savedZip = address.pcZip;
				
				int countryIndex = getCountryIndexFromString(currentAppointment.clientCountry);

				if (currentCountry==COUNTRY_CANADA) {
					spinnerState.setAdapter(provincesAdapter);
					txtZipCode.setHint(getString(R.string.client_option_details_hint_pc));
					txtZipCode.setFilters(filterPc);
				} else {
					spinnerState.setAdapter(statesAdapter);
					// Only the USA branch sets the input type here; for Canada the zip watcher
					// switches it per character.
					txtZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					txtZipCode.setHint(getString(R.string.client_option_details_hint_pczip));
					txtZipCode.setFilters(filterZip);
				}

				// When the selected country matches the appointment's, its stored state code picks
				// the spinner position. Otherwise Canada defaults to the last province whose label
				// starts with "Qu", or index 0 when none does.
				if (currentCountry==countryIndex) {
					int stateIndex = getStateIndexFromString(currentAppointment.clientState);
					spinnerState.setSelection(stateIndex);
				} else {
					txtZipCode.setText("");
					if (currentCountry==COUNTRY_CANADA) {
						int stateIndex = 0;
						for (int i=0;i!=provincesAdapter.getCount();i++) {
							if (provincesAdapter.getItem(i).toString().startsWith("Qu")) {
								stateIndex = i;
							}
						}
						spinnerState.setSelection(stateIndex);
					}
				}

				// The country's saved code replaces whatever the branches above left in the field,
				// and the cursor moves to its end.
				txtZipCode.setText(savedZip);
				txtZipCode.setSelection(txtZipCode.length());
			}
		}
	}

	class StateSelectedHandler implements android.widget.AdapterView.OnItemSelectedListener {
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			//TODO: Nothing to do here?
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			//TODO: Nothing to do here?
		}
	}

	/**
	 * Upper-cases the postal or zip text and keeps it in the current country's addressData slot.
	 */
	class PcZipChangedHandler implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			//nothing
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			//nothing
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Canadian postal codes alternate letters and digits
			if (currentCountry == COUNTRY_CANADA) {
				// For Canada the keyboard alternates with the cursor position: even positions (0,
				// 2, 4) get an upper-case text keyboard and odd ones (1, 3, 5) a numeric one.
				if (txtZipCode.getSelectionStart() % 2 == 0) {
					txtZipCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				} else {
					txtZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			}
			
			String sUp = s.toString();
			String sUpper = sUp.toUpperCase(FormatUtils.getDisplayLocale());
			// Replacing the content runs this watcher again; the second pass finds the text
			// already upper-case and does not modify it, which ends the recursion.
			if (!sUp.equals(sUpper)) {
				s.clear();
				s.append(sUpper);
			}

			ClientModel.Address address = addressData[currentCountry];
			address.pcZip = sUpper;
		}
	}

	/**
	 * The Done key runs full validation and hides the keyboard only when the form is valid;
	 * returning true consumes every editor action.
	 */
	class DoneEventHandler implements EditText.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (actionId) {
			case (EditorInfo.IME_ACTION_DONE):
				if (!isValid()) {
					Log.d(TAG, "The form has some invalid values...");
				} else {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtZipCode.getWindowToken(), 0);
				}
				break;
			}
			return true;
		}
	}
	
	/**
	 * Selection changes are not stored here; getConfirmationMode reads the spinner position when
	 * needed.
	 */
	class ModeSelectedHandler implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			//TODO: Nothing to do here?
		}

		public void onNothingSelected(AdapterView<?> parent) {
			//TODO: Nothing to do here?
		}
	}

	/**
	 * Calendar.set(year, month, day) keeps the current time of day and takes a zero-based month,
	 * as DatePicker reports it.
	 */
	class CurrentDateEventListener implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, day);

			updateUiFromDate(calendar.getTime());
		}
	}
	/**
	 * Loads the appointment's current date into the picker, makes it editable again and shows it
	 * in the dialog.
	 */
	class DateClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			datePicker.freezeDate(false);
			datePicker.setDateTime(currentDate);
			datePicker.setVisibility(View.VISIBLE);
			DialogDatePicker.show();
		}
	}
	/**
	 * Opens the schedule picker only for a new appointment (id -1) or one not in the past, passing
	 * the start, duration and staff; the chosen time returns through onActivityResult.
	 */
	class DateDialogListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (currentAppointment != null && (currentAppointment.appointmentId==-1 || !currentAppointment.isPast())) {
				Intent intent = new Intent(getActivity().getApplicationContext(), ScheduleSelectionDialog.class);
				intent.putExtra("focusDate", currentAppointment.start);
				intent.putExtra("focusDuration", currentAppointment.durationTotal);
				intent.putExtra("focusStaff", selectedStaff);
	
				startActivityForResult(intent, REQUEST_SCHEDULE_SELECTION);
			}
		}
	}
	/**
	 * OK applies the picker's date and time to the appointment and labels; cancel only dismisses
	 * the dialog.
	 */
	class PickerEventHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_ok:
				updateUiFromDate(datePicker.getDateTime());
				DialogDatePicker.dismiss();
				break;
			case R.id.btn_cancel:
				DialogDatePicker.dismiss();
				break;
			}
		}
	}

	/**
	 * Uses the same new-or-not-past rule as the schedule button before showing the client list.
	 */
	class ClientDialogListener implements View.OnClickListener, ClientSelectionDialog.DialogListener {

		@Override
		public void onClick(View v) {
			if (currentAppointment != null && (currentAppointment.appointmentId==-1 || !currentAppointment.isPast())) {
				dialogClients.show(getActivity().getSupportFragmentManager(), "clientSelect");
			}
		}
		@Override
		public void onClientSelected(Client c) {
			updateUIAndStateFromClientContent(c);
		}
	}
	
	/**
	 * Autocomplete clicks load the adapter's item at the clicked position exactly as a dialog
	 * selection does.
	 */
	class ClientSelectedHandler implements android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			Client c = clientAdapter.getItem(pos);
			updateUIAndStateFromClientContent(c);
		}
	}

	/**
	 * Results other than RESULT_OK are only logged. For the schedule request, a returned focusDate
	 * is passed through DateUtils.getNearestMinutesInterval with 5 and then applied like a picker
	 * choice.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			Log.e(TAG, "onActivityResult: The intent [" + requestCode + "] didn't succeed.");
		} else {
			Bundle extras = null;
			if (data != null) {
				extras = data.getExtras();
			}

			switch (requestCode) {
				case REQUEST_SCHEDULE_SELECTION:
					Date focusDate = (Date)extras.getSerializable("focusDate");
					if (focusDate != null) {
						focusDate = DateUtils.getNearestMinutesInterval(focusDate, 5);
						updateUiFromDate(focusDate);
					}
					break;
			}
		}
	}
	
	/**
	 * Returns the position of the country code in the codes array, with 0 for an empty or unknown
	 * code; the loop bound uses the names array, so the two arrays must stay the same length.
	 */
	private int getCountryIndexFromString(String country){
		int idx = 0;

		if (!country.equals("")) {
			boolean countryFound = false;

			for (idx = 0; idx < listCountries.length; idx++) {
				if (listCountriesCodes[idx].equals(country)) {
					countryFound = true;
					break;
				}
			}
			idx = (countryFound ? idx : 0);
		}
		
		return idx;
	}

	/**
	 * Searches the province or state short codes chosen by currentCountry, so callers must set
	 * currentCountry first; an empty or unknown code gives 0.
	 */
	private int getStateIndexFromString(String state){
		if (!state.equals("")) {
			String[] listLong, listShort;
			if (currentCountry==COUNTRY_CANADA) {
				listLong = listProvinces;
				listShort = listProvincesShort;
			} else {
				listLong = listStates;
				listShort = listStatesShort;
			}
			boolean stateFound = false;
			int idx;
			
			for (idx = 0; idx < listLong.length; idx++) {
				if (listShort[idx].equals(state)) {
					stateFound = true;
					break;
				}
			}
			if (!stateFound)
				idx = 0;
			
			return idx;
		}else
			return 0;
		
	}
}
