package com.eldano.merchant.account;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.eldano.merchant.R;
import com.eldano.merchant.account.AccountEvents.BusinessListener;
import com.eldano.merchant.account.AccountEvents.FlowListener;
import com.eldano.merchant.account.AccountModel.Business;
import com.eldano.model.Segment;
import com.eldano.ui.SpinnerStringAdapter;
import com.eldano.utils.FormatUtils;

import java.util.ArrayList;

/** Account flow view that collects and validates the business information */
public class ViewBusiness extends AccountView
{
    private static final String TAG = "ViewBusiness";
    
    /** The hosting activity, used to show the segment dialog */
    private FragmentActivity fragmentActivity = null;
    
    /** Declares the context of the activity */
    private Context activityContext = null;
    
    /** Controls the selected country from the Business information */
    private int currentCountry = 0;
    
    /**
     * Controls the current match of business found
     * The index starts at 0, range 0 to listMatchedBusinesses.size()-1
     */
    private int currentMatch = 0;
    
    /** Stores two instances of Business information. One for each country */
    private AccountModel.Business[] businessData = null;
    
    /** Businesses matching the account being created */
    private ArrayList<Business> listMatchedBusinesses = null;
    
    /** Segments the user can choose from for the business */
    private ArrayList<Segment> listSegments = null;
    
    /** Stores the input filter for the Postal Code limit to 6 characters */
    private InputFilter[] filterPc = new InputFilter[1];
    
    /** Stores the input filter for the ZIP limit to 5 characters */
    private InputFilter[] filterZip = new InputFilter[1];
    
    /** Stores the countries from the locale-based values */
    private String[] listCountries = null;
    
    /** Stores the provinces from the locale-based values */
    private String[] listProvinces = null;
    
    /** Stores the provinces-short from the locale-based values */
    private String[] listProvincesShort = null;
    
    /** Stores the states from the locale-based values */
    private String[] listStates = null;
    
    /** Stores the states-short from the locale-based values */
    private String[] listStatesShort = null;
    
    /** Display and allows user to select the business type */
    private TextView lblBusinessSegment = null;
    
    /**
     * Allows the user to select a given Segment for the business account
     * This dialog is shown when user click on {@link #lblBusinessSegment}
     */
    private SegmentSelectionDialog dialogSegments = null;
    
    /** Button to show previous business */
    private Button btnLeft = null;
    
    /** Indicates how many matching businesses were found */
    private TextView lblBusinessFound = null;
    
    /** Button to show next business */
    private Button btnRight = null;
    
    /** Stores the Business Name */
    private EditText txtBusinessName = null;
    
    /** Stores a list of countries to choose from */
    private Spinner spinnerCountries = null;
    
    /** Custom Adapter for the countries Spinner */
    private SpinnerStringAdapter countriesAdapter = null;
    
    /** Stores the Address line */
    private EditText txtAddress = null;
    
    /** Stores the City name */
    private EditText txtCity= null;
    
    /** Stores the list of states to choose from */
    private Spinner spinnerStates = null;
    
    /** Custom Adapter for the States (USA) Spinner */
    private SpinnerStringAdapter statesAdapter = null;
    
    /** Custom Adapter for the Provinces (Canada) Spinner */
    private SpinnerStringAdapter provincesAdapter = null;
    
    /** Stores the Postal or ZIP code */
    private EditText txtPcZip = null;
    
    /** Indicates to step back one step in the update flow */
    private ImageButton btnBack = null;
    
    /** Indicates the user has completed the data igress and want to step forward */
    private ImageButton btnNext = null;
    
    /** Handles the selected item event for the countriesSpinner */
    private CountrySelectedHandler countriesHandler = null;
    
    /** Handles the selected item event for the statesSpinner */
    private StateSelectedHandler statesHandler = null;
    
    /** Handles the text changes of the Postal or ZIP code */
    private PcZipChangedHandler pczipHandler = null;
    
    /** Handles the scrolling through the matched businesses */
    private MatchScrollingHandler matchHandler = null;
    
    /** Clears the errors when a field is touched */
    private ErrorHandler errorHandler = null;
    
    /** Handles the done action of the keyboard */
    private DoneEventHandler doneHandler = null;
    
    /** Handles the footer navigation buttons */
    private FooterEventHandler footerHandler = null;
    
    /** Listener for Flow events */
    private FlowListener handlerFlow = null;
    
    /** Listener for Business events */
    private BusinessListener handlerBusiness = null;
    
    /** Handles the segment label click and the segment dialog selection */
    private SegmentDialogListener listenerSegmentDialog = null;
    
    
    public ViewBusiness(Context context) {
        super(context);
        createLayout(context);
    }
    
    public ViewBusiness(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLayout(context);
    }
    
    public ViewBusiness(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createLayout(context);
    }
    
    /** Declares (and instantiates) the context and variables */
    private void createLayout(Context context) {
        activityContext = context;
        
        // In the layout editor, resource arrays are not loaded and the country and state lists
        // stay null.
        if (!isInEditMode()) {
            // Retrieve the arrays from locale-based strings file
            Resources res = context.getResources();
            listCountries = res.getStringArray(R.array.locale_countries);
            listProvinces = res.getStringArray(R.array.locale_canada_provinces);
            listProvincesShort = res.getStringArray(R.array.locale_canada_provinces_short);
            listStates = res.getStringArray(R.array.locale_usa_states);
            listStatesShort = res.getStringArray(R.array.locale_usa_states_short);
        }
        
        // Initialize the business information, one entry per country
        businessData = new Business[2];     // Two countries
        businessData[0] = new Business();
        businessData[0].countryIndex = 0;   // Canada
        businessData[0].stateIndex = 0;
        businessData[1] = new Business();
        businessData[1].countryIndex = 1;   // USA
        businessData[1].stateIndex = 0;
        
        // Initialize the length of the field filters and other accessories
        filterPc = new InputFilter[1];
        filterPc[0] = new InputFilter.LengthFilter(6);
        filterZip = new InputFilter[1];
        filterZip[0] = new InputFilter.LengthFilter(5);
        
        // Create the lists of matches and segments
        listMatchedBusinesses = new ArrayList<Business>();
        listSegments = new ArrayList<Segment>();
        
        // Initialize handlers
        countriesHandler = new CountrySelectedHandler();
        statesHandler = new StateSelectedHandler();
        pczipHandler = new PcZipChangedHandler();
        matchHandler = new MatchScrollingHandler();
        errorHandler = new ErrorHandler();
        doneHandler = new DoneEventHandler();
        footerHandler = new FooterEventHandler();
        listenerSegmentDialog = new SegmentDialogListener();
    }
    
    /**
     * Binds the view elements and their handlers.
     * 
     * @param activity - The hosting activity.
     * @return always true.
     */
    public boolean init(FragmentActivity activity) {
        // Retain an instance of the hosted activity
        fragmentActivity = activity;
        // A click on the view background clears all field errors.
        setOnClickListener(errorHandler);
        
        // Bind local elements with those of the inflated view
        btnLeft = (Button)findViewById(R.id.business_button_left);
        lblBusinessFound = (TextView)findViewById(R.id.business_label_business_found);
        btnRight = (Button)findViewById(R.id.business_button_right);
        
        // Initialize data for the Business Type Segment
        lblBusinessSegment = (TextView)findViewById(R.id.business_segment);
        lblBusinessSegment.setOnClickListener(listenerSegmentDialog);
        // The dialog is given listSegments, the same list that getSegmentList returns.
        dialogSegments = new SegmentSelectionDialog(listSegments);
        dialogSegments.setDialogListener(listenerSegmentDialog);
        
        // Make the business search scroll buttons hidden
        btnLeft.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnLeft.setOnClickListener(matchHandler);
        btnRight.setOnClickListener(matchHandler);
        txtBusinessName = (EditText)findViewById(R.id.business_text_name);
        txtBusinessName.setOnClickListener(errorHandler);
        
        // Display the countries, set the default text, and bind the selection handler
        spinnerCountries = (Spinner)findViewById(R.id.business_spinner_countries);
        countriesAdapter = new SpinnerStringAdapter(activityContext, R.array.locale_countries, R.layout.control_spinner_item_light, R.layout.control_spinner_item_list_dark);
        spinnerCountries.setAdapter(countriesAdapter);
        spinnerCountries.setOnItemSelectedListener(countriesHandler);
        
        // Display additional Business info
        txtAddress = (EditText)findViewById(R.id.business_text_address);
        txtAddress.setOnClickListener(errorHandler);
        txtCity = (EditText)findViewById(R.id.business_text_city);
        txtCity.setOnClickListener(errorHandler);
        spinnerStates = (Spinner)findViewById(R.id.business_spinner_states);
        statesAdapter = new SpinnerStringAdapter(activityContext, R.array.locale_usa_states, R.layout.control_spinner_item_light, R.layout.control_spinner_item_list_dark);
        provincesAdapter = new SpinnerStringAdapter(activityContext, R.array.locale_canada_provinces, R.layout.control_spinner_item_light, R.layout.control_spinner_item_list_dark);
        // Bind the selected item event from States of provinces spinner
        spinnerStates.setOnItemSelectedListener(statesHandler);
        txtPcZip = (EditText)findViewById(R.id.business_text_pczip);
        txtPcZip.addTextChangedListener(pczipHandler);
        txtPcZip.setOnEditorActionListener(doneHandler);
        txtPcZip.setOnClickListener(errorHandler);
        
        // Initialize and reference the flow navigation buttons
        btnBack = (ImageButton)findViewById(R.id.account_business_footer_button_back);
        btnBack.setOnClickListener(footerHandler);
        btnNext = (ImageButton)findViewById(R.id.account_business_footer_button_next);
        btnNext.setOnClickListener(footerHandler);
        
        // Binding always reports success.
        return true;
    }
    
    /** Updates the current view references with given Business data */
    private void updateLayout(AccountModel.Business newBusinessData)
    {
        // Retrieve index values from string representation of current address
        int idx = getCountryIndexFromString(newBusinessData.country);
        currentCountry = idx;
        
        // Store newBusinessData into the array
        businessData[currentCountry] = newBusinessData;
        
        // Retrieve reference of current Business value from the array
        AccountModel.Business b = businessData[currentCountry];
        
        // Apply stored data onto respective view elements
        b.countryIndex = currentCountry;
        spinnerCountries.setSelection(b.countryIndex);
        countriesAdapter.notifyDataSetChanged();
        
        // getStateIndexFromString chooses provinces or states from currentCountry, so
        // currentCountry must be assigned above before this call.
        b.stateIndex = getStateIndexFromString(b.state);
        spinnerStates.setSelection(b.stateIndex);
        if (b.countryIndex == 0) {
            provincesAdapter.notifyDataSetChanged();
        } else {
            statesAdapter.notifyDataSetChanged();
        }
        
        
        // Apply the business segment by looking up its id in the known segments
        Segment businessSegment = null;
        // The loop does not break, so the last segment with a matching id wins. If none matches,
        // the label keeps whatever text it had before.
        for (Segment s : listSegments) {
            if (s.id == b.segmentId) {
                businessSegment = s;
            }
        }
        if (businessSegment != null) {
            lblBusinessSegment.setText(businessSegment.name);
        } else {
            Log.d(TAG, "Cannot find matching segment.");
        }
        
        // Fill the other data in forms input fields
        txtBusinessName.setText(b.name);
        txtAddress.setText(b.address);
        txtCity.setText(b.city);
        txtPcZip.setFilters(b.countryIndex == 0 ? filterPc : filterZip);
        txtPcZip.setText(b.pcZip);
    }
    
    /**
     * Updates the UI layout with the matched businesses.
     * The scrolling buttons are shown only when there is more than one match.
     */
    public void update()
    {
        if (listMatchedBusinesses.size() == 0) {
            // The business was not found
            btnLeft.setVisibility(View.GONE);
            lblBusinessFound.setText(R.string.account_business_no_business_found);
            btnRight.setVisibility(View.GONE);
        } else {
            // The scroll arrows appear only when there are at least two matches.
            if (listMatchedBusinesses.size() == 1) {
                btnLeft.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);
            } else {
                btnLeft.setVisibility(View.VISIBLE);
                btnRight.setVisibility(View.VISIBLE);
            }
            // Restart at the first match
            currentMatch = 0;

            String firstBusiness = String.valueOf(1);
            String totalBusiness = String.valueOf(listMatchedBusinesses.size());
            String message = activityContext.getString(R.string.account_business_business_found);
            lblBusinessFound.setText(firstBusiness + "/" + totalBusiness + " " + message);
            
            // Show the data in the layout
            Business b = listMatchedBusinesses.get(currentMatch);
            updateLayout(b);
        }
    }
    
    @Override
    public boolean isValid()
    {
        // Fields are checked in screen order: segment, name, address, city, then postal/ZIP code.
        // The first failure sets an error and focus on that field and returns false. businessData
        // is written only after every check passes.
        boolean formIsValid = false;
        
        // Pre-store the account info
        Business business = businessData[currentCountry];
        
        // Verify that the displayed segment name matches one of the known segments
        Segment selectedSegment = null;
        String selectedSegmentString = lblBusinessSegment.getText().toString();
        for (int i = 0; i < listSegments.size(); i++) {
            Segment comparableSegment = listSegments.get(i);
            if (selectedSegmentString.equals(comparableSegment.name)) {
                selectedSegment = comparableSegment;
                break;
            }
        }
        if (selectedSegment == null) {
            Log.d(TAG, "lblBusinessSegment has not a valid selection.");
            lblBusinessSegment.setError(activityContext.getString(R.string.account_error_business_segment_empty));
            lblBusinessSegment.requestFocus();
            return formIsValid;
        }
        
        // Validate the Business name
        String businessName = txtBusinessName.getText().toString().trim();
        if (businessName.isEmpty()) {
            Log.d(TAG, "txtBusinessName is empty...");
            txtBusinessName.setError(activityContext.getString(R.string.account_error_business_name_empty));
            txtBusinessName.requestFocus();
            return formIsValid;
        } else if (businessName.length() > 128) {
            Log.d(TAG, "txtBusinessName length is bigger than 128 char...");
            txtBusinessName.setError(activityContext.getString(R.string.account_error_text_toolong_128));
            txtBusinessName.requestFocus();
            return formIsValid;
        }
        
        // Validate the Business address
        String address = txtAddress.getText().toString().trim();
        if (address.isEmpty()) {
            Log.d(TAG, "txtAddress is empty...");
            txtAddress.setError(activityContext.getString(R.string.account_error_business_address_empty));
            txtAddress.requestFocus();
            return formIsValid;
        } else if (address.length() > 64) {
            Log.d(TAG, "txtAddress length is bigger than 64 char...");
            txtAddress.setError(activityContext.getString(R.string.account_error_text_toolong_64));
            txtAddress.requestFocus();
            return formIsValid;
        }
        
        // Validate the Business city/town
        String city = txtCity.getText().toString().trim();
        if (city.isEmpty()) {
            Log.d(TAG, "txtCity is empty...");
            txtCity.setError(activityContext.getString(R.string.account_error_business_city_empty));
            txtCity.requestFocus();
            return formIsValid;
        } else if (city.length() > 64) {
            Log.d(TAG, "txtCity length is bigger than 64 char...");
            txtCity.setError(activityContext.getString(R.string.account_error_text_toolong_64));
            txtCity.requestFocus();
            return formIsValid;
        }
        
        // Validate the Postal or ZIP code
        String pcZip = txtPcZip.getText().toString().trim();
        if (pcZip.isEmpty()) {
            Log.d(TAG, "txtPcZip is empty...");
            // The empty-field message depends on the country: postal code for Canada (0), ZIP for
            // USA.
            if (currentCountry == 0) {
                txtPcZip.setError(activityContext.getString(R.string.account_error_business_pc_empty));
            } else {
                txtPcZip.setError(activityContext.getString(R.string.account_error_business_zip_empty));
            }
            txtPcZip.requestFocus();
            return formIsValid;
        } else {
            // Compare the value against a regex to validate it. The format is different depending
            // on the user selected country from above selection drop down menu.
            if (currentCountry == 0) {
                // The pattern is letter, digit, letter, an optional single space, then digit,
                // letter, digit. The first letter excludes D, F, I, O, Q, U, W and Z; the other
                // letters exclude D, F, I, O, Q and U. For example, "H2X1Y4" and "H2X 1Y4" both
                // match, while "D2X1Y4" does not. String.matches requires the whole string to
                // match.
                String p = "[abceghjklmnprstvxyABCEGHJKLMNPRSTVXY][0-9][abceghjklmnprstvwxyzABCEGHJKLMNPRSTVWXYZ](?: )?[0-9][abceghjklmnprstvwxyzABCEGHJKLMNPRSTVWXYZ][0-9]$";
                if (!pcZip.matches(p)) {
                    Log.d(TAG, "txtPcZip format is not a valid postal code...");
                    txtPcZip.setError(activityContext.getString(R.string.account_error_business_pc_invalid));
                    txtPcZip.requestFocus();
                    return formIsValid;
                }
            } else {
                // matches() needs exactly five digits, so "12345" passes while "1234" and
                // "12345-6789" fail.
                String regex = "\\d{5}";
                if (!pcZip.matches(regex)) {
                    Log.d(TAG, "txtPcZip format is not a valid zip code...");
                    txtPcZip.setError(activityContext.getString(R.string.account_error_business_zip_invalid));
                    txtPcZip.requestFocus();
                    return formIsValid;
                }
            }
        }
        
        // Everything is valid, store the values into the business data
        business.segmentId = selectedSegment.id;
        business.segment = selectedSegment.name;
        business.name = businessName;
        business.city = listCountries[currentCountry];
        if (currentCountry == 0) {
            // Canada
            business.country = "Canada";
            business.state = listProvinces[business.stateIndex];
        } else {
            // USA
            business.country = "USA";
            business.state = listStates[business.stateIndex];
        }
        business.address = address;
        business.city = city;
        business.pcZip = pcZip;
        
        // If everything is valid, then enable the form validation
        formIsValid = true;
        
        return formIsValid;
    }
    
    /** Clears all view components with no value */
    public void clearContent() {
        lblBusinessSegment.setText("");
        
        txtBusinessName.setText("");
        txtBusinessName.requestFocus();
        
        txtAddress.setText("");
        txtCity.setText("");
        txtPcZip.setText("");
        
        // Both country entries are cleared, not only the one on screen.
        for (Business b : businessData) {
            b.clear();
        }
        
        // Index 0 in both spinners returns the form to Canada and its first province.
        spinnerCountries.setSelection(0);       // Canada selected
        spinnerStates.setSelection(0);
        currentCountry = 0;
        
        clearErrors();
    }
    
    /**
     * Given an input string returns the id that identifies an address country
     *
     * @param country - The country string representation
     * @return index - The configured index for the given Country, 0 if not found.
     * <ul>
     *    <li><b>0</b> - Canada</li>
     *    <li><b>1</b> - United States Of America (USA)</li>
     * </ul>
     */
    private int getCountryIndexFromString(String country)
    {
        // A null or unmatched country falls back to 0 (Canada), because equals never matches null.
        int idx = 0;
        boolean countryFound = false;
        for (idx = 0; idx < listCountries.length; idx++) {
            if (listCountries[idx].equals(country)) {
                countryFound = true;
                break;
            }
        }
        if (!countryFound) {
            Log.d(TAG, "getCountryIndexFromString - Could not match country.");
            idx = 0;
        }
        return idx;
    }
    
    /**
     * Given an input string returns the id that identifies an address state/province
     * 
     * @param state - A String representation in the following formats:
     * <ul>
     *   <li>Short form of the state/province</li>
     *   <li>Full state/province name</li>
     * </ul>
     */
    private int getStateIndexFromString(String state)
    {
        String[] listLong;
        String[] listShort;
        
        // The lists are chosen from currentCountry, so callers must set it first.
        if (currentCountry == 0) {
            listLong = listProvinces;
            listShort = listProvincesShort;
        } else {
            listLong = listStates;
            listShort = listStatesShort;
        }
        
        int idx = 0;
        boolean stateFound = false;
        
        // First lookup into full text information
        for (idx = 0; idx < listLong.length; idx++) {
            if (listLong[idx].equals(state)) {
                stateFound = true;
                break;
            }
        }
        // If not found, look for the state from its short form
        if (!stateFound) {
            for (idx = 0; idx < listShort.length; idx++) {
                if (listShort[idx].equals(state)) {
                    stateFound = true;
                    break;
                }
            }
        }
        
        // For any reason, state not found then set the first one from list, 0.
        if (!stateFound) {
            Log.d(TAG, "getStateIndexFromString - Could not match state.");
            idx = 0;
        }
        return idx;
    }
    
    /**
     * Applies the hint of each field and clears the errors for each field.
     */
    @Override
    public void onAttachedToFlipper() {
        // The hint set here is the postal code hint whatever country is selected;
        // CountrySelectedHandler switches it to the ZIP hint for USA.
        super.onAttachedToFlipper();
        
        lblBusinessSegment.setHint(R.string.account_business_hint_type);
        lblBusinessSegment.setError(null);
        
        txtBusinessName.setHint(R.string.account_business_hint_name);
        txtBusinessName.setError(null);
        
        txtAddress.setHint(R.string.account_business_hint_address);
        txtAddress.setError(null);
        
        txtCity.setHint(R.string.account_business_hint_city);
        txtCity.setError(null);
        
        txtPcZip.setHint(R.string.account_business_hint_pc);
        txtPcZip.setError(null);
    }
    
    /** Configures the listener for Flow events */
    public void setOnFlowEventListener(FlowListener h) {
        handlerFlow = h;
    }
    
    /** Configures the listener for Business events */
    public void setOnBusinessEventListener(BusinessListener h) {
        handlerBusiness = h;
    }
    
    /**
     * This returns the entry for the country on screen. It holds the validated, trimmed values
     * only after isValid returns true.
     */
    public Business getBusiness() {
        return businessData[currentCountry];
    }
    
    public ArrayList<Business> getList() {
        return listMatchedBusinesses;
    }
    
    public ArrayList<Segment> getSegmentList() {
        return listSegments;
    }
    
    /** Clears any errors that might have been thrown by a widget. */
    private void clearErrors() {
        lblBusinessSegment.setError(null);
        txtBusinessName.setError(null);
        txtAddress.setError(null);
        txtCity.setError(null);
        txtPcZip.setError(null);
    }
    
    /**
     * After this call every field is null, so no other method or handler of this view may run.
     */
    public void destroy() {
        // Dereference the activity context
        activityContext = null;
        
        // Destroy the data containers
        businessData = null;
        listMatchedBusinesses.clear();
        listMatchedBusinesses = null;
        listSegments.clear();
        listSegments = null;
        
        filterPc = null;
        filterZip = null;
        
        listCountries = null;
        listProvinces = null;
        listProvincesShort = null;
        listStates = null;
        listStatesShort = null;
        
        lblBusinessSegment = null;
        dialogSegments = null;
        btnLeft = null;
        lblBusinessFound = null;
        btnRight = null;
        
        txtBusinessName = null;
        spinnerCountries = null;
        countriesAdapter = null;
        txtAddress = null;
        txtCity = null;
        spinnerStates = null;
        statesAdapter = null;
        provincesAdapter = null;
        txtPcZip = null;
        
        btnBack = null;
        btnNext = null;
        
        countriesHandler = null;
        statesHandler = null;
        pczipHandler = null;
        matchHandler = null;
        errorHandler = null;
        doneHandler = null;
        footerHandler = null;
        
        handlerFlow = null;
        handlerBusiness = null;
        listenerSegmentDialog = null;
    }
    
    /** Handles the user clearing the Business data input fields */
    class ClearEventHandler implements OnClickListener {
        @Override
        public void onClick(View v) {
            clearContent();
        }
    }
    
    /** Rewrite the Province/State values with state values if the US is selected (index 1) */
    class CountrySelectedHandler implements OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // getSelectedItemPosition returns -1 when nothing is selected. Falling back to 0 keeps
            // businessData[currentCountry] a valid index.
            currentCountry = parent.getSelectedItemPosition();
            if (currentCountry == -1) {
                currentCountry = 0;
            }
            Business business = businessData[currentCountry];
            if (currentCountry == 0) {
                // Canada is selected.
                // Retrieve the provinces and load it into the controls.
                spinnerStates.setAdapter(provincesAdapter);
                int codSelected = business.stateIndex;
                // With no stored province, the loop does not break, so the last item starting
                // with "Qu" is selected. If no item matches, the first entry (0) stays selected.
                if (business.stateIndex == 0 && (business.state == null || business.state.isEmpty())) {
                    for (int i = 0; i != provincesAdapter.getCount(); i++) {
                        String province = provincesAdapter.getItem(i).toString();
                        // Preselect the province starting with "Qu" (Quebec)
                        if (province.startsWith("Qu")) {
                            codSelected = i;
                        }
                    }
                }
                spinnerStates.setSelection(codSelected);
                
                txtPcZip.setHint(activityContext.getString(R.string.account_business_hint_pc));
                // The Canada branch does not set the input type here; afterTextChanged picks it
                // from the cursor position.
                txtPcZip.setFilters(filterPc);
            } else {
                // USA is selected.
                // Retrieve the states and load it into the controls.
                spinnerStates.setAdapter(statesAdapter);
                spinnerStates.setSelection(business.stateIndex);

                // ZIP codes are numeric only
                txtPcZip.setInputType(InputType.TYPE_CLASS_NUMBER);
                
                // Update the hint to align with the selected country.
                txtPcZip.setHint(activityContext.getString(R.string.account_business_hint_zip));
                txtPcZip.setFilters(filterZip);
            }
            // Restore the information back for the given selection
            txtPcZip.setText(business.pcZip);
            // Put cursor at the end of string
            txtPcZip.setSelection(txtPcZip.length());
        }
    }
    
    /**
     * Validates the form and hides the keyboard when the done action is triggered.
     */
    class DoneEventHandler implements OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    // Validate the form
                    if (!isValid()) {
                        // Do not continue if at least one field is invalid
                        Log.d(TAG, "The form has some invalid values...");
                        break;
                    } else {
                        // If the form is valid, hide the IME.
                        InputMethodManager imm = (InputMethodManager)activityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden only after a successful validation, using the
                        // window token of the postal/ZIP field.
                        imm.hideSoftInputFromWindow(txtPcZip.getWindowToken(), 0);
                    }
                    break;
                default:
                    break;
            }
            // Returning true marks every editor action as handled, whether or not the form is
            // valid.
            return true;
        }
    }
    
    /** Clears any error at the moment the user touches the input field */
    class ErrorHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            clearErrors();
        }
    }
    
    /** Handles the back and next buttons of the footer */
    class FooterEventHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A single listener serves both footer buttons and tells them apart by view identity.
            if (v == btnBack) {
                clearErrors();
                // Listeners are optional; without one, Back only clears the errors.
                if (handlerFlow != null) {
                    handlerFlow.onPrevious();
                }
            } else if (v == btnNext) {
                // On an invalid form, isValid has already set the error and focus, so only the log
                // runs here. On success the errors are cleared before the listener receives the
                // current country's Business.
                if (!isValid()) {
                    Log.d(TAG, "FooterEventHandler:onClick - Invalid data into form...");
                } else {
                    clearErrors();
                    if (handlerBusiness != null) {
                        handlerBusiness.onBusiness(getBusiness());
                    }
                }
            }
        }
    }
    
    /** Handles the selection of a different business data from the list of results */
    class MatchScrollingHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Determines what business information to show next
            if (listMatchedBusinesses.size() > 1) {
                if (v == btnLeft) {
                    currentMatch--;
                    if (currentMatch < 0) {
                        currentMatch = listMatchedBusinesses.size() - 1;
                    }
                } else if (v == btnRight) {
                    currentMatch++;
                    if (currentMatch >= listMatchedBusinesses.size()) {
                        currentMatch = 0;
                    }
                }
                // The counter is shown 1-based, so currentMatch 0 of 3 reads "1/3".
                String firstBusiness = String.valueOf(currentMatch + 1);
                String totalBusiness = String.valueOf(listMatchedBusinesses.size());
                String message = activityContext.getString(R.string.account_business_business_found);
                lblBusinessFound.setText(firstBusiness + "/" + totalBusiness + " " + message);
                Business b = listMatchedBusinesses.get(currentMatch);
                updateLayout(b);
            }
        }
    }
    
    /**
     * Adapts the keyboard to the current country, upper-cases the entered
     * code and stores it into the business data
     */
    class PcZipChangedHandler implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence txtChanged, int start, int count, int after) {
        }
        
        @Override
        public void onTextChanged(CharSequence txtChanged, int start, int before, int count) {
        }
        
        @Override
        public void afterTextChanged(Editable txtChanged) {
            // Canadian postal codes alternate letters and digits, so switch the
            // keyboard type depending on the cursor position.
            if (currentCountry == 0) {
                // Canadian codes alternate letter, digit, letter, digit, letter, digit. An even
                // cursor position (0, 2, 4) asks for a letter and an odd one (1, 3, 5) for a
                // digit. For example, after typing "H" the cursor is at 1 and the keyboard
                // switches to numeric; after "H2" it is at 2 and switches back to capital letters.
                // A typed space shifts this alternation by one.
                if ((txtPcZip.getSelectionStart() % 2) == 0) {
                    txtPcZip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                } else {
                    txtPcZip.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
            
            // Get what is in view
            String displayedText = txtChanged.toString();
            
            // Get the postal or zip code string converted to upper case and store it
            String valueToStore = displayedText.toUpperCase(FormatUtils.getDisplayLocale());
            
            // Update the text form with uppercase values
            if (!displayedText.equals(valueToStore)) {
                // Only make the change when the string is different
                txtChanged.clear();
                txtChanged.append(valueToStore);
            }
            
            // Store the value into the business data
            Business business = businessData[currentCountry];
            // This writes to the current country's entry, so text restored in
            // CountrySelectedHandler is stored again under that country.
            business.pcZip = valueToStore;
        }
    }
    
    /** Handles the selection of the {@link #dialogSegments} element */
    class SegmentDialogListener implements OnClickListener, SegmentSelectionDialog.DialogListener {
        
        @Override
        public void onClick(View v) {
            // init must have run first so that fragmentActivity is set.
            dialogSegments.show(fragmentActivity.getSupportFragmentManager(), "segmentSelect");
        }
        
        @Override
        public void onSegmentSelected(Segment s) {
            // Only the label changes here. isValid maps the name back to a segment id.
            lblBusinessSegment.setText(s.name);
        }
        
    }
    
    /** Handles the selected item event for the statesSpinner */
    class StateSelectedHandler implements OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            int maxStates = 0;
            if (currentCountry == 0) {
                maxStates = listProvinces.length;
            } else {
                maxStates = listStates.length;
            }
            // A position beyond the current country's array is ignored. This keeps stateIndex
            // within range for the listProvinces or listStates lookup done in isValid, for example
            // while the spinner still shows the other country's adapter.
            if (pos < maxStates) {
                Business business = businessData[currentCountry];
                business.stateIndex = pos;
            }
        }
    }
}
