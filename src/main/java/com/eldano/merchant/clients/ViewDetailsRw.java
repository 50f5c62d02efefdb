/*
 * Shows an editable client record as a form of text fields, two contact checkboxes and two
 * spinners, one for the country and one for the state or province. setClient copies a Client into
 * the widgets, and isValid checks the widgets and writes them back into the same Client. Edits the
 * user makes open a contextual action mode titled save; closing it either validates and asks
 * viewListener to apply the changes or, when cancelled, refills the form from the Client. Each of
 * the two countries keeps its own address slot, so a postal or zip code typed for one country
 * comes back when the user switches away and returns. Tracking flags stay off while code fills the
 * fields, so only user edits open the action mode. init must run before setClient or the restore
 * calls, because they use the views that init looks up.
 */
package com.eldano.merchant.clients;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.ClientFragment;
import com.eldano.merchant.R;
import com.eldano.model.Client;
import com.eldano.ui.SpinnerStringAdapter;
import com.eldano.utils.FormatUtils;
import com.eldano.utils.NoDigitInputFilter;
import com.eldano.utils.PhoneNumberFormatter;

public class ViewDetailsRw extends ClientView {
	
	private static final String  TAG = "ViewDetails";
	
	private Context appContext = null;
	private Client currentClient;
	/**
	 * One slot per country, indexed by COUNTRY_CANADA and COUNTRY_USA. PcZipChangedHandler keeps
	 * each slot's pcZip current, and CountrySelectedHandler reads it back when that country is
	 * selected again.
	 */
	private ClientModel.Address[] addressData;
	/**
	 * Position of the country spinner, also used as the index into addressData; it is 0 for Canada
	 * and 1 for the USA.
	 */
	private int currentCountry = 0;
	
	// Filters for the pczip field.
	private InputFilter[] filterPc = new InputFilter[1];
	/**
	 * Both filter arrays are rebuilt in createLayout; CountrySelectedHandler swaps one of them
	 * onto the postal/zip field to match the selected country.
	 */
	private InputFilter[] filterZip = new InputFilter[1];
	
	// Form values.
	private EditText txtFirstName;
	private EditText txtLastName;
	private EditText txtPhone;
	private EditText txtMobile;
	private EditText txtEmail;
	private CheckBox checkboxByPhone;
	private CheckBox checkboxByEmail;
	
	private Spinner spinnerCountry;
	private SpinnerStringAdapter countriesAdapter;
	
	private EditText txtAddress;
	private EditText txtCity;
	
	private Spinner spinnerState;
	private SpinnerStringAdapter statesAdapter;
	private SpinnerStringAdapter provincesAdapter;
	
	private EditText txtZipCode;
	private EditText txtNote;
	
	// Event handlers.
	private CountrySelectedHandler countriesHandler;
	private StateSelectedHandler statesHandler;
	private PcZipChangedHandler pczipHandler;
	
	// Various country and state information.
	private String[] listCountries;
	/**
	 * Parallel to listCountries by index; the code at the selected position is what gets stored in
	 * client.country.
	 */
	private String[] listCountriesCodes;
	private String[] listProvinces;
	/**
	 * The short lists are parallel to the long name lists by index; the short code is what gets
	 * stored in client.state.
	 */
	private String[] listProvincesShort;
	private String[] listStates;
	private String[] listStatesShort;
	
	// The contextual action mode.
	private ActionMode actionMode;
	/**
	 * Non-null only while the contextual bar is open; triggerActionMode checks it so at most one
	 * action mode is started.
	 */
	private ActionModeHandler actionModeHandler;
	private EditTextContentChanged textContentHandler;
	private CheckboxStateChanged checkStateHandler;
	
	// Used to avoid selecting the country triggering action mode.
	private boolean isTrackingDobChanges;
	/**
	 * isTrackingTextChanges gates every watcher that can open the action mode.
	 * isTrackingCountryChanges lets StateSelectedHandler ignore the one state selection that a
	 * country change or a revert produces itself.
	 */
	private boolean isTrackingCountryChanges;
	private boolean isTrackingTextChanges;
	
	// Save state information strings.
	private static final String STATE_CURRENT_COUNTRY = "currentCountry";
	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreState.
	 */
	private static final String STATE_ADDRESS_CANADA = "stateCanada";
	private static final String STATE_ADDRESS_USA = "stateUsa";
	
	// Used for the contextual action mode to cancel or save changes.
	private boolean actionModeCancelled;
	
	/**
	 * These values double as country spinner positions and addressData indexes, so the country
	 * resource arrays must list Canada first and the USA second. COUNTRY_MAX sizes addressData.
	 */
	protected static final int COUNTRY_CANADA = 0;
	protected static final int COUNTRY_USA = 1;
	protected static final int COUNTRY_MAX = 2;

	public ViewDetailsRw(Context context) {
		super(context);
		// Every constructor ends in createLayout, so the address slots, filters and handlers exist
		// before init is called.
		createLayout(context);
	}
	
	public ViewDetailsRw(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}

	public ViewDetailsRw(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		createLayout(context);
	}
	
	private EldanoActivity parentActivity;
	
	@SuppressLint("NewApi")
	private void createLayout(Context context) {
		appContext = context;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Turns off hardware drawing for this view on API 11 and later; the constant does not
            // exist below that level.
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		
		// Load various country and state information only when not in edit mode.
		if (isInEditMode() == false) {
			this.listCountries = context.getResources().getStringArray(R.array.locale_countries);
			this.listCountriesCodes = context.getResources().getStringArray(R.array.locale_countries_codes);
			
			this.listProvinces = context.getResources().getStringArray(R.array.locale_canada_provinces);
			this.listProvincesShort = context.getResources().getStringArray(R.array.locale_canada_provinces_short);
			
			this.listStates = context.getResources().getStringArray(R.array.locale_usa_states);
			this.listStatesShort = context.getResources().getStringArray(R.array.locale_usa_states_short);
		}
		
		// Each slot starts with its own country index and the first state, so a country can be
		// switched to even before any client is set.
		this.addressData = new ClientModel.Address[COUNTRY_MAX];
		
		// Initialize the Address data.
		this.addressData[COUNTRY_CANADA] = new ClientModel.Address();
		this.addressData[COUNTRY_CANADA].countryIndex = COUNTRY_CANADA;
		this.addressData[COUNTRY_CANADA].stateIndex = 0;
		
		this.addressData[COUNTRY_USA] = new ClientModel.Address();
		this.addressData[COUNTRY_USA].countryIndex = COUNTRY_USA;
		this.addressData[COUNTRY_USA].stateIndex = 0;
		
		// Generate the filters.
		filterPc = new InputFilter[1];
		// Limits the postal code to 6 characters and the zip code to 5.
		filterPc[0] = new InputFilter.LengthFilter(6);
		
		filterZip = new InputFilter[1];
		filterZip[0] = new InputFilter.LengthFilter(5);
		
		// Each handler is created once here and then shared by all the fields that init registers
		// it on.
		this.textContentHandler = new EditTextContentChanged();
		this.checkStateHandler = new CheckboxStateChanged();
		this.countriesHandler = new CountrySelectedHandler();
		this.statesHandler = new StateSelectedHandler();
		this.pczipHandler = new PcZipChangedHandler();
	}
	
	// INTERNAL.
	// To be called right after the creation of the widget.
	@Override
	public boolean init(EldanoActivity activity) {
		this.parentActivity = activity;
		// Tracking stays off until onAttachedToFlipper turns it on, so the setup below and the
		// first setClient open no action mode.
		this.isTrackingDobChanges = false;
		this.isTrackingCountryChanges = false;
		this.isTrackingTextChanges = false;
		
		this.txtFirstName = (EditText) findViewById(R.id.client_details_text_firstname);
		this.txtFirstName.addTextChangedListener(this.textContentHandler);
		
		// Append the filter.
		FormatUtils.appendInputFilter(this.txtFirstName, new NoDigitInputFilter());
		
		this.txtLastName = (EditText) findViewById(R.id.client_details_text_lastname);
		this.txtLastName.addTextChangedListener(this.textContentHandler);
		FormatUtils.appendInputFilter(this.txtLastName, new NoDigitInputFilter());
		
		this.txtPhone = (EditText) findViewById(R.id.client_details_text_phone);
		// The phone formatter is registered before the content watcher, so it reformats the number
		// before the change is reported.
		this.txtPhone.addTextChangedListener(new PhoneNumberFormatter(this.txtPhone));
		this.txtPhone.addTextChangedListener(this.textContentHandler);
		
		this.txtMobile = (EditText) findViewById(R.id.client_details_text_mobile);
		this.txtMobile.addTextChangedListener(new PhoneNumberFormatter(this.txtMobile));
		this.txtMobile.addTextChangedListener(this.textContentHandler);
		
		this.txtEmail = (EditText) findViewById(R.id.client_details_text_email);
		this.txtEmail.addTextChangedListener(this.textContentHandler);
		
		this.checkboxByPhone = (CheckBox) findViewById(R.id.client_details_checkbox_byphone);
		this.checkboxByPhone.setOnCheckedChangeListener(this.checkStateHandler);
		this.checkboxByEmail = (CheckBox) findViewById(R.id.client_details_checkbox_byemail);
		this.checkboxByEmail.setOnCheckedChangeListener(this.checkStateHandler);
		
		this.spinnerCountry = (Spinner) findViewById(R.id.client_details_spinner_countries);
		// Built from the same array as listCountries, so a spinner position maps directly to an
		// index in listCountriesCodes.
		this.countriesAdapter = new SpinnerStringAdapter(appContext, R.array.locale_countries);
		this.spinnerCountry.setAdapter(countriesAdapter);
		this.spinnerCountry.setOnItemSelectedListener(this.countriesHandler);
		
		this.txtAddress = (EditText) findViewById(R.id.client_details_text_address);
		this.txtAddress.addTextChangedListener(this.textContentHandler);
		
		this.txtCity = (EditText) findViewById(R.id.client_details_text_city);
		this.txtCity.addTextChangedListener(this.textContentHandler);
		
		this.spinnerState = (Spinner) findViewById(R.id.client_details_spinner_states);
		// Both adapters are built up front; the state spinner gets one of them only when a country
		// is selected or restored.
		this.statesAdapter = new SpinnerStringAdapter(appContext, R.array.locale_usa_states);
		this.provincesAdapter = new SpinnerStringAdapter(appContext, R.array.locale_canada_provinces);
		this.spinnerState.setOnItemSelectedListener(this.statesHandler);
		
		this.txtZipCode = (EditText) findViewById(R.id.client_details_text_pczip);
		// pczipHandler runs before the content watcher so the text is already upper-cased and
		// stored in the address slot when the change is reported.
		this.txtZipCode.addTextChangedListener(this.pczipHandler);
		// Pressing Done on the keyboard in this last field validates the whole form.
		this.txtZipCode.setOnEditorActionListener(new DoneEventHandler());
		this.txtZipCode.addTextChangedListener(this.textContentHandler);
		
		this.txtNote = (EditText) findViewById(R.id.client_details_text_note);
		this.txtNote.addTextChangedListener(this.textContentHandler);
		
		// Initialize the action mode handler.
		this.actionModeHandler = new ActionModeHandler();
		return true;
	}
	
	// INTERNAL.
	// To be called before the widget data are destroyed.
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		if (bundle != null) {
			// Saves the selected country and both per-country address slots, so text typed for the
			// country that is not shown survives recreation.
			bundle.putInt(STATE_CURRENT_COUNTRY, this.currentCountry);
			bundle.putParcelable(STATE_ADDRESS_CANADA, this.addressData[COUNTRY_CANADA]);
			bundle.putParcelable(STATE_ADDRESS_USA, this.addressData[COUNTRY_USA]);
		}
	}
	
	// INTERNAL.
	// To be called after recreating (onCreate) the widget.
	@Override
	public void onRestoreState(Bundle bundle) {
		if (bundle != null) {
			this.currentCountry = bundle.getInt(STATE_CURRENT_COUNTRY);
			// The restored country decides which adapter the state spinner shows, so the selection
			// positions saved in the slots stay meaningful.
			this.addressData[COUNTRY_CANADA] = bundle.getParcelable(STATE_ADDRESS_CANADA);
			this.addressData[COUNTRY_USA] = bundle.getParcelable(STATE_ADDRESS_USA);
	
			// Get the right data.
			if (this.currentCountry == COUNTRY_CANADA) {
				this.spinnerState.setAdapter(this.provincesAdapter);
			}
			else {
				this.spinnerState.setAdapter(this.statesAdapter);
			}
			this.currentClient = bundle.getParcelable("client");
		}
	}
	
	// INTERNAL.
	// To be called when the view become visible.
	@Override
	public void onAttachedToFlipper() {
		// The runnable turns all three tracking flags back on together.
		Runnable enableTracking = new Runnable() {
			@Override
			public void run() {
				// Reactivate the tracking.
				isTrackingTextChanges = true;
				isTrackingCountryChanges = true;
				isTrackingDobChanges = true;
			}
		};
		
		// Enable the tracking of changes after a delay.
		this.postDelayed(enableTracking, 800);
	}
	
	// Validate the fields.
	public boolean isValid() {
		// Validate the fields.
		if (this.txtFirstName.getText().toString().trim().equals("")) {
			// Checks run in a fixed order and only the first failing field gets an error. The name
			// branches fall through to the final return false, while the later checks return false
			// directly. Phone and mobile are checked only when they are non-empty.
			this.txtFirstName.setError(appContext.getString(R.string.client_error_firstname_empty));
		}
		else if (this.txtLastName.getText().toString().trim().equals("")) {
			this.txtLastName.setError(appContext.getString(R.string.client_error_lastname_empty));
		}
		// Validate the phone number (non-empty && valid).
		else if (this.txtPhone.getText().toString().trim().equals("") == false &&
				 FormatUtils.validatePhoneNumberField(this.txtPhone, true) == false) {
			Log.d(TAG, "The provider phone number is invalid.");
			this.txtPhone.setError(appContext.getString(R.string.client_error_phone_invalid));
			this.txtPhone.requestFocus();
		}
		// Validate the mobile number (non-empty && valid).
		else if (this.txtMobile.getText().toString().trim().equals("") == false &&
				 FormatUtils.validatePhoneNumberField(this.txtMobile, true) == false) {
			Log.d(TAG, "The provider mobile number is invalid.");
			this.txtMobile.setError(appContext.getString(R.string.client_error_phone_invalid));
			this.txtMobile.requestFocus();
			
		}
		else {
			String txtValue = this.txtEmail.getText().toString().trim();
			// Validate the email address if one have been entered.
			if (txtValue.isEmpty() == false) {
				// An email of 64 or more characters is rejected before its format is checked; for
				// example, a 64-character address fails here even if it is well formed.
				if (txtValue.length() >= 64) {
					Log.d(TAG, "txtEmail length is bigger than 64 char...");
					this.txtEmail.setError(appContext.getString(R.string.client_error_text_toolong_64));
					this.txtEmail.requestFocus();
					return false;
				}
				else if (FormatUtils.isValidEmail(txtValue) == false) {
					Log.d(TAG, "txtEmail is not a valid email...");
					this.txtEmail.setError(appContext.getString(R.string.client_error_email_invalid));
					this.txtEmail.requestFocus();
					return false;
				}
			}
			
			txtValue = this.txtAddress.getText().toString().trim();
			if (txtValue.isEmpty() == false && txtValue.length() >= 64) {
				Log.d(TAG, "txtAddress length is bigger than 64 char...");
				this.txtAddress.setError(appContext.getString(R.string.client_error_text_toolong_64));
				this.txtAddress.requestFocus();
				return false;
			}
			
			txtValue = this.txtCity.getText().toString().trim();
			if (txtValue.isEmpty() == false && txtValue.length() >= 64) {
				Log.d(TAG, "txtCity length is bigger than 64 char...");
				this.txtCity.setError(appContext.getString(R.string.client_error_text_toolong_64));
				this.txtCity.requestFocus();
				return false;
			}
			
			txtValue = this.txtZipCode.getText().toString().trim();
			if (txtValue.isEmpty() == false) {
				if (this.currentCountry == COUNTRY_CANADA) {
					// Canadian form: letter, digit, letter, an optional space, then digit, letter,
					// digit; for example "H2X1Y4" matches. The first letter cannot be D, F, I, O,
					// Q, U, W or Z, and the other letters cannot be D, F, I, O, Q or U.
					if (txtValue.matches("[abceghjklmnprstvxyABCEGHJKLMNPRSTVXY][0-9][abceghjklmnprstvwxyzABCEGHJKLMNPRSTVWXYZ](?: )?[0-9][abceghjklmnprstvwxyzABCEGHJKLMNPRSTVWXYZ][0-9]$") == false) {
						Log.d(TAG, "txtPcZip format is not a valid postal code...");
						this.txtZipCode.setError(appContext.getString(R.string.client_error_pc_invalid));
						this.txtZipCode.requestFocus();
						return false;
					}
				}
				else if (txtValue.matches("\\d{5}") == false) {
					Log.d(TAG, "txtPcZip format is not a valid zip code...");
					this.txtZipCode.setError(appContext.getString(R.string.client_error_zip_invalid));
					this.txtZipCode.requestFocus();
					return false;
				}
			}
			
			// Commit the changes back to the client object.
			updateClientFromUi();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Copies every Client field into the widgets and clears any error marks. Tracking is off
	 * during the copy, so neither the text watchers nor the checkbox listener opens the action
	 * mode.
	 */
	private void updateUiFromClient() {
		if (this.currentClient == null) {
			Log.e(TAG, "The client associated to the view is null; can't updated the Ui.");
		}
		else {
			int countryIndex;
			
			this.isTrackingTextChanges = false;
			
			this.txtFirstName.setText(this.currentClient.firstName);
			this.txtFirstName.setError(null);
			
			this.txtLastName.setText(this.currentClient.lastName);
			this.txtLastName.setError(null);
			
			this.txtPhone.setText(this.currentClient.phone);
			this.txtPhone.setError(null);
			
			this.txtMobile.setText(this.currentClient.mobile);
			this.txtMobile.setError(null);
			
			this.txtEmail.setText(this.currentClient.email);
			this.txtEmail.setError(null);
			
			this.checkboxByEmail.setChecked(this.currentClient.canEmail);
			this.checkboxByPhone.setChecked(this.currentClient.canSms);
			
			int previousCountry = this.spinnerCountry.getSelectedItemPosition();
			// When the position changes, the spinner's selection event reaches
			// CountrySelectedHandler, which picks the state and restores the postal/zip code.
			this.spinnerCountry.setSelection(countryIndex = getCountryIndexFromString(this.currentClient.country));
			// currentCountry is set before getStateIndexFromString below, because that lookup
			// searches the list of the current country.
			this.currentCountry = countryIndex;
			// The same position fires no selection event, so the state spinner is reset here.
			if (previousCountry == countryIndex) {
				this.spinnerState.setSelection(getStateIndexFromString(this.currentClient.state));
			}
			
			this.txtAddress.setText(this.currentClient.address);
			this.txtAddress.setError(null);
			
			this.txtCity.setText(this.currentClient.city);
			this.txtCity.setError(null);
			
			this.txtZipCode.setText(this.currentClient.zipCode);
			this.txtZipCode.setError(null);
			
			this.txtNote.setText(this.currentClient.note);
			this.isTrackingTextChanges = true;
		}
	}
	
	/**
	 * Writes the trimmed field values into the Client that was passed to setClient; isValid calls
	 * it only after every check passes.
	 */
	private void updateClientFromUi() {
		if (this.currentClient == null) {
			Log.e(TAG, "The client associated to the view is null; can't updated the content.");
		}
		else {
			this.currentClient.firstName = this.txtFirstName.getText().toString().trim();
			this.currentClient.lastName = this.txtLastName.getText().toString().trim();
			this.currentClient.phone = this.txtPhone.getText().toString().trim();
			this.currentClient.mobile = this.txtMobile.getText().toString().trim();
			this.currentClient.email = this.txtEmail.getText().toString().trim();
			// An empty email forces canEmail to false and an empty mobile forces canSms to false,
			// whatever the checkboxes show.
			this.currentClient.canEmail = (this.currentClient.email.equals(""))? false : this.checkboxByEmail.isChecked();
			this.currentClient.canSms = (this.currentClient.mobile.equals(""))? false : this.checkboxByPhone.isChecked();
			
			int countryIndex = this.spinnerCountry.getSelectedItemPosition();
			// A spinner with no selection returns -1, which is mapped to the first entry so the
			// array lookup stays in range.
			countryIndex = (countryIndex == -1)? 0 : countryIndex;
			this.currentClient.country = this.listCountriesCodes[countryIndex];
			
			int stateIndex = this.spinnerState.getSelectedItemPosition();
			stateIndex = (stateIndex == -1)? 0 : stateIndex;
			
			// Position 0 reads the Canadian province codes; any other country position reads the
			// US state codes.
			if (countryIndex == 0) {
				this.currentClient.state = this.listProvincesShort[stateIndex];
			}
			else {
				this.currentClient.state = this.listStatesShort[stateIndex];
			}
			
			this.currentClient.address = this.txtAddress.getText().toString().trim();
			this.currentClient.city = this.txtCity.getText().toString().trim();
			this.currentClient.zipCode = this.txtZipCode.getText().toString().trim();
			this.currentClient.note = this.txtNote.getText().toString().trim();
		}
	}
	
	/**
	 * Returns the same object that was passed to setClient, including any changes that isValid has
	 * committed.
	 */
	public Client getClient() {
		return this.currentClient;
	}
	
	/**
	 * client and client.country must be non-null, because the country lookup calls equals on the
	 * code.
	 */
	@Override
	public void setClient(Client client) {
		this.currentClient = client;
		
		// Update the address information.
		ClientModel.Address address;
		// The slot of the country the spinner shows: an empty or unknown code shows Canada.
		if (getCountryIndexFromString(client.country) == COUNTRY_CANADA) {
			address = this.addressData[COUNTRY_CANADA];
		}
		else {
			address = this.addressData[COUNTRY_USA];
		}
		
		// Puts the client's address into the slot of the country that will be shown, so switching
		// countries and back restores it.
		address.country = client.country;
		address.state = client.state;
		address.address = client.address;
		address.city = client.city;
		address.pcZip = client.zipCode;
		
		updateUiFromClient();
	}
	
	/**
	 * Searches listCountriesCodes one by one for an exact match and returns the matching position.
	 * An empty or unknown code gives 0, which is Canada; for example, a code found at position 1
	 * returns 1.
	 */
	private int getCountryIndexFromString(String country) {
		boolean countryFound;
		int idx;
		
		if (country.equals("") == false) {
			countryFound = false;
			// The loop is bounded by listCountries but indexes listCountriesCodes, so the two
			// arrays must have the same length.
			for (idx = 0; idx < this.listCountries.length; idx++) {
				if (this.listCountriesCodes[idx].equals(country)) {
					countryFound = true;
					break;
				}
			}
			
			// Update the index if the country is found.
			idx = (countryFound == true)? idx : 0;
			return idx; 
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Looks the short code up in the current country's list and returns its position, or 0 for an
	 * empty or unknown code. The result is only meaningful once currentCountry matches the adapter
	 * that the state spinner shows.
	 */
	private int getStateIndexFromString(String state) {
		if (state.equals("") == false) {
			String[] listLong;
			String[] listShort;
			
			if (this.currentCountry == COUNTRY_CANADA) {
				listLong = this.listProvinces;
				listShort = this.listProvincesShort;
			}
			else {
				listLong = this.listStates;
				listShort = this.listStatesShort;
			}
			
			boolean stateFound = false;
			int idx;
			for (idx = 0; idx < listLong.length; idx++) {
				if (listShort[idx].equals(state)) {
					stateFound = true;
					break;
				}
			}
			
			if (stateFound == false) idx = 0;
			return idx;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Marking the action mode as cancelled before finishing it makes onDestroyActionMode refill
	 * the form instead of validating and applying. That refill still uses the fields, which is why
	 * they are cleared only afterwards.
	 */
	public void destroy() {
		if (this.actionMode != null) {
			this.actionModeCancelled = true;
			this.actionMode.finish();
			this.actionMode = null;
		}
		this.appContext = null;
		this.currentClient = null;
		this.addressData = null;
		this.filterPc = null;
		this.filterZip = null;
		this.listCountries = null;
		this.listProvinces = null;
		this.listProvincesShort = null;
		this.listStates = null;
		this.listStatesShort = null;
		
		this.txtFirstName = null;
		this.txtLastName = null;
		this.txtPhone = null;
		this.txtMobile = null;
		this.txtEmail = null;
		this.checkboxByPhone = null;
		this.checkboxByEmail = null;
		
		this.spinnerCountry = null;
		// Each adapter is told to destroy itself before its reference is dropped.
		if (this.countriesAdapter != null) {
			this.countriesAdapter.destroy();
			this.countriesAdapter = null;
		}
		this.txtAddress = null;
		this.txtCity = null;
		this.spinnerState = null;
		
		if (this.statesAdapter != null) {
			this.statesAdapter.destroy();
			this.statesAdapter = null;
		}
		if (this.provincesAdapter != null) {
			this.provincesAdapter.destroy();
			this.provincesAdapter = null;
		}
		
		this.txtZipCode = null;
		
		this.countriesHandler = null;
		this.statesHandler = null;
		this.pczipHandler = null;
		
		this.txtNote = null;
		this.textContentHandler = null;
	}
	
	// INTERNAL.
	// To be called when the back button is pressed.
	public void onBackPressed() {
		// With no pending edits, back leaves the form: an existing client (clientId other than -1)
		// returns to the summary view and a new one goes to the read-only details view.
		if (this.actionMode == null) {
			// Check if this view is currently editing an existing client.
			if (this.currentClient.clientId != -1) {
				// We got an existing client. Come back to the summary view.
				this.viewListener.onViewStateChanged(ClientFragment.ViewState.Summary);
			}
			else {
				// No previous client, the view is editing a new one.
				this.viewListener.onViewStateChanged(ClientFragment.ViewState.DetailsRo);
			}
		}
		else {
			// With pending edits, back cancels them; onDestroyActionMode then refills the form
			// from the unchanged Client.
			this.actionModeCancelled = true;
			if (this.actionMode != null) {
				this.actionMode.finish();
			}
			clearKeyboard();
		}
    }
	
	/**
	 * Hides the soft keyboard of whichever view in the parent activity has focus; it needs
	 * parentActivity from init.
	 */
	protected void clearKeyboard() {
		View v = this.parentActivity.getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) this.parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/**
	 * Opens the save bar on the first user change and does nothing while one is already open.
	 * Closing it without cancelling is what saves.
	 */
	private void triggerActionMode() {
		// Do not start the action mode if the text is being load programmatically (UI updated).
		if (this.isTrackingTextChanges == true && this.actionMode == null) {
			this.actionMode = this.parentActivity.startActionMode(this.actionModeHandler);
			this.actionMode.setTitle(R.string.common_menu_save);
		}
	}
	
	// Inner classes used to handle various events.
	class EditTextContentChanged implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence txtChanged, int start, int count, int lenAfter) {}

		@Override
		public void onTextChanged(CharSequence txtChanged, int start, int after, int count) {}

		/**
		 * Only the final text is used; any edit made while tracking is on opens the save bar.
		 */
		@Override
		public void afterTextChanged(Editable txtChanged) {
			// Do not start the action mode if the text is being load programmatically (UI updated).
			if (isTrackingTextChanges == true) {
				triggerActionMode();
			}
		}
	}
	
	/**
	 * Checkbox toggles share the text-tracking flag, so the programmatic setChecked calls in
	 * updateUiFromClient are ignored.
	 */
	class CheckboxStateChanged implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isTrackingTextChanges == true) {
				triggerActionMode();
			}
		}
	}
	
	/**
	 * Has its own flag, isTrackingDobChanges, which onAttachedToFlipper turns on together with the
	 * others.
	 */
	class DobSelectedHandler implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence txtChanged, int start, int count, int lenAfter) {}

		@Override
		public void onTextChanged(CharSequence txtChanged, int start, int after, int count) {}

		@Override
		public void afterTextChanged(Editable txtChanged) {
			if (isTrackingDobChanges == true) {
				triggerActionMode();
			}
		}
	}
	
	/**
	 * Runs on user country changes and also on setSelection calls from updateUiFromClient; it does
	 * nothing until a client is set.
	 */
	class CountrySelectedHandler implements AdapterView.OnItemSelectedListener {
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (currentClient != null) {
				boolean wasTrackingText;
				int countryIndex;
				
				// The new country's saved code is read before any setText below, because every
				// text change makes PcZipChangedHandler overwrite that slot's pcZip.
				currentCountry = parent.getSelectedItemPosition();
				ClientModel.Address address = addressData[currentCountry];
				String savedZip = address.pcZip;
				countryIndex = getCountryIndexFromString(currentClient.country);
				
				// Switch the adapter if required.
				if (currentCountry == COUNTRY_CANADA) {
					// For Canada the input type is not set here; PcZipChangedHandler switches it
					// between letters and digits as the caret moves.
					spinnerState.setAdapter(provincesAdapter);
					txtZipCode.setHint(appContext.getString(R.string.client_option_details_hint_pc));
					txtZipCode.setFilters(filterPc);
				}
				else {
					spinnerState.setAdapter(statesAdapter);
					txtZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					txtZipCode.setHint(appContext.getString(R.string.client_option_details_hint_pczip));
					txtZipCode.setFilters(filterZip);
				}
				
				// Lets StateSelectedHandler ignore the selection event that the adapter swap and
				// setSelection below will cause.
				isTrackingCountryChanges = false;
				// Update the state spinner (only if the country set target is the same as the current client one).
				if (currentCountry == countryIndex) {
					// When the shown country is the client's own, the client's stored state is
					// selected again.
					countryIndex = getStateIndexFromString(currentClient.state);
					spinnerState.setSelection(countryIndex);
				}
				else {
					// Switching to another country clears the field; this empties the new slot's
					// pcZip, which is why savedZip was read first.
					txtZipCode.setText("");
					// Select the province starting with "Qu" when the country is Canada.
					if (currentCountry == COUNTRY_CANADA) {
						// The loop has no break, so when several provinces start with "Qu" the
						// last one is selected; when none do, position 0 is kept.
						int position = 0;
					    for (int i = 0; i != provincesAdapter.getCount(); ++i) {
					         if (provincesAdapter.getItem(i).toString().startsWith("Qu")) {
					        	 position = i;
					         }
					    }
					    spinnerState.setSelection(position);
					}
				}
				
				// Restoring the saved code is hidden from the text watchers, and the previous
				// tracking state is put back afterwards rather than forced on.
				wasTrackingText = isTrackingTextChanges;
				isTrackingTextChanges = false;
				
				txtZipCode.setText(savedZip);
				// Set the cursor to the end.
				txtZipCode.setSelection(txtZipCode.length());
				
				isTrackingTextChanges = wasTrackingText;
			}
		}
	}
	
	/**
	 * The first selection after a country change or a revert only re-arms the flag; any later
	 * selection opens the save bar.
	 */
	class StateSelectedHandler implements AdapterView.OnItemSelectedListener {
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (currentClient != null) {
				if (isTrackingCountryChanges == false) {
					isTrackingCountryChanges = true;
				}
				else {
					triggerActionMode();
				}
			}
		}
	}
	
	/**
	 * Keeps the postal/zip field upper-case and stores each change in the current country's
	 * address slot.
	 */
	class PcZipChangedHandler implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence txtChanged, int start, int count, int lenAfter) {}

		@Override
		public void onTextChanged(CharSequence txtChanged, int start, int after, int count) {}

		@Override
		public void afterTextChanged(Editable txtChanged) {
			// Alter the input type to allow or disallow number between letters.
			if (currentCountry == COUNTRY_CANADA) {
				// Check if the caret is located on an even position.
				if (txtZipCode.getSelectionStart() % 2 == 0) {
					// Letters are typed at even caret positions and digits at odd ones; for
					// example, after "H" the caret is at 1 and the keyboard shows digits, and
					// after "H2" it is at 2 and shows capital letters.
					txtZipCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				}
				else {
					txtZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			}
			
			// Manually convert the string to upper case.
			String displayedText = txtChanged.toString();
			String upperText = displayedText.toUpperCase(FormatUtils.getDisplayLocale());
			if (displayedText.equals(upperText) == false) {
				// Convert the text.
				txtChanged.clear();
				txtChanged.append(upperText);
			}
			
			ClientModel.Address address = addressData[currentCountry];
			address.pcZip = upperText;

			// triggerActionMode checks the tracking flag itself, so changes made by code while
			// tracking is off are stored without opening the bar.
			triggerActionMode();
		}
	}
	
	/**
	 * Every editor action is consumed. On Done, a valid form is committed to the Client by isValid
	 * and the keyboard is hidden; an invalid one keeps its error marks.
	 */
	class DoneEventHandler implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        switch(actionId) {
	            case EditorInfo.IME_ACTION_DONE:
	                if (isValid() == false) {
	                	Log.d(TAG, "The form has some invalid values...");
	                }
	                else {
	                	InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	                	imm.hideSoftInputFromWindow(txtZipCode.getWindowToken(), 0);
	                }
	                break;

	            default:
	                break;
	        }

	        return true;
		}
	}
	
	public class ActionModeHandler implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.client_action_details, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean eventHandled = true;
			
			switch (item.getItemId()) {
				// Only the cancel item is handled; other item ids return false and go to the
				// default handling.
				case R.id.item_cancel_changes:
					// Do not apply client changes when the action mode is closed.
					actionModeCancelled = true;
					if (actionMode != null) {
						actionMode.finish();
					}
					break;

				default:
					eventHandled = false;
					break;
			}
			
			return eventHandled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// A close that was not cancelled is a save. Valid values are committed by isValid and
			// then reported through onApplyChanges.
			if (actionModeCancelled == false) {
				// Check if all the values are valid before trying to apply the changes.
				if (isValid() == true) {
					// Apply the changes if everything is ok.
					viewListener.onApplyChanges();
				}
				else {
					// On failure the bar is opened again 100 ms later. By then actionMode has been
					// set to null below, so triggerActionMode can start a new one while the error
					// marks stay visible.
					Runnable triggerTask = new Runnable() {
						@Override
						public void run() {
							triggerActionMode();
						}
					};
					// Try to trigger the action mode back after 100ms if the save event failed.
					postDelayed(triggerTask, 100);
				}
			}
			else {
				clearKeyboard();
				// Cancelling throws away the edits by refilling every widget from the Client,
				// which isValid has not updated.
				updateUiFromClient();
				// Lets StateSelectedHandler ignore the state selection caused by the refill.
				isTrackingCountryChanges = false;
			}
			
			// Reset the actionModeCancelled boolean and remove the reference to the "current" action mode.
			actionModeCancelled = false;
			actionMode = null;
		}
	}
}
