/*
 * A form view for editing one business: name, segment, contact names, phone, web link, short
 * description, country and state, street address, city, postal or zip code, two display check
 * boxes and a time zone. The constructors call createLayout, which loads the resource lists and
 * builds the listeners; init must then run to bind the widgets, before setBusiness or
 * onRestoreState fill them. Edits reach triggerActionMode through the watchers and listeners,
 * which opens a contextual action bar; closing it either validates and hands the changes to
 * viewListener, or restores the fields from the stored business when cancelled. The addressData
 * array keeps one address per country, so switching country can bring back that country's postal
 * code. The isTrackingContentChanges flag stays false while code fills the fields, so programmatic
 * setText calls do not open the action bar.
 */
package com.eldano.merchant.business;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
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
import com.eldano.dal.TimeZoneProvider;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.BusinessFragment;
import com.eldano.merchant.R;
import com.eldano.merchant.account.SegmentSelectionDialog;
import com.eldano.merchant.business.BusinessModel.Address;
import com.eldano.model.AccountType;
import com.eldano.model.Business;
import com.eldano.model.Profile;
import com.eldano.model.Segment;
import com.eldano.ui.SpinnerStringAdapter;
import com.eldano.utils.FormatUtils;
import com.eldano.utils.PhoneNumberFormatter;

/**
 * ViewDetailsRw
 * The business details view.
 */
public class ViewDetailsRw extends BusinessView {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "ViewDetails";

    /**
     * Constants for the countries.
     */
    protected static final int COUNTRY_CANADA = 0;
    /**
     * The code compares these values with country spinner positions and uses them as addressData
     * indexes, so they must follow the order of the country resource arrays.
     */
    protected static final int COUNTRY_USA = 1;

    /**
     * The number of countries.
     */
    protected static final int COUNTRY_MAX = 2;

    /**
     * The string ids for saving/restoring the view state.
     */
    private static final String STATE_CURRENT_COUNTRY = "currentCountry";
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreState; each key must match on both
     * sides or the restored value falls back to the Bundle default.
     */
    private static final String STATE_ADDRESS_CANADA = "stateCanada";
    private static final String STATE_ADDRESS_USA = "stateUsa";
    private static final String STATE_ACTION_CANCEL = "stateActionCancel";

    /**
     * The current context.
     */
    private Context appContext = null;

    /**
     * The current business.
     */
    private Business currentBusiness;

    /**
     * The activity itself.
     */
    private EldanoActivity parentActivity;

    /**
     * The profile associated to the session.
     */
    private Profile profile;

    /**
     * Referenced ui elements.
     */
    private EditText txtBusinessName;
    /**
     * Not typed into: a click opens the segment dialog, and the chosen segment name is written
     * here by SegmentDialogListener.
     */
    private TextView txtBusinessType;
    private EditText txtContactFirstName;
    private EditText txtContactLastName;
    private EditText txtPhone;
    /**
     * Mirrors pageConfig.mustShowPhone of the business, in both directions.
     */
    private CheckBox checkboxShowPhone;
    private EditText txtWebLink;
    private EditText txtShortDescription;
    /**
     * Disabled and not clickable in init, so its selection only changes through setSelection in
     * updateUiFromBusiness.
     */
    private Spinner spinnerCountry;
    private EditText txtAddress;
    private EditText txtCity;
    private EditText txtZipCode;
    /**
     * Shows either the provinces or the states adapter, depending on currentCountry; the adapter
     * is swapped by CountrySelectedHandler and onRestoreState.
     */
    private Spinner spinnerState;
    private CheckBox checkboxShowAddress;

    /**
     * Dialog to hande the time zone.
     */
    private TextView lblTimeZone;
    /**
     * Created in init and shown from TimeZoneDialogListener.onClick; its result comes back through
     * onTimeZoneSelected.
     */
    private TimeZoneSelectionDialog dialogTimeZone;

    /**
     * Dialog to handle the segments.
     */
    private SegmentSelectionDialog dialogSegments;
    /**
     * Each of these objects is both the click listener of its label and the result listener of its
     * dialog.
     */
    private SegmentDialogListener listenerSegmentDialog;
    private TimeZoneDialogListener listenerTimeZoneDialog;

    /**
     * Adapter and listener for the spinners.
     */
    private SpinnerStringAdapter countriesAdapter;
    /**
     * The states and provinces adapters are both built in init but only one is attached to
     * spinnerState at a time.
     */
    private SpinnerStringAdapter statesAdapter;
    private SpinnerStringAdapter provincesAdapter;

    /**
     * One instance of each handler is shared by every widget it is attached to.
     */
    private CountrySelectedHandler countriesHandler;
    private StateSelectedHandler statesHandler;

    /**
     * Listener when the zip/postal code is changed to force upper case.
     */
    private PcZipChangedHandler pczipHandler;

    /**
     * Generic listener when a content is changed.
     */
    private EditTextContentChanged textContentHandler;

    /**
     * Whether the action mode was cancelled.
     */
    private boolean actionModeCancelled;

    /**
     * Generic listener when a check box state is changed.
     */
    private CheckBoxStateChanged checkStateHandler;

    /**
     * The action mode has the menu in the contextual action bar.
     */
    private ActionModeHandler actionModeHandler;
    /**
     * Non-null only while the contextual action bar is shown; triggerActionMode, onBackPressed and
     * destroy all test it to know whether edits are pending.
     */
    private ActionMode actionMode;

    /**
     * The constants for the addresses.
     */
    private String listCountries[];
    /**
     * Parallel arrays: index i in a long list and in its short list name the same entry, and the
     * code lists must follow the spinner order of the country names.
     */
    private String listCountriesCodes[];
    private String listProvinces[];
    private String listProvincesShort[];
    private String listStates[];
    private String listStatesShort[];

    /**
     * Flag to see if we are tracking the changes.
     */
    private boolean isTrackingContentChanges;
    /**
     * One-shot guard: when false, the next state selection event is swallowed and sets it back to
     * true instead of opening the action bar.
     */
    private boolean isTrackingCountryChanges;
    /**
     * Segment chosen in the dialog, held apart from the business until updateBusinessFromUi copies
     * it over.
     */
    private int newSegmentId;

    /**
     * ViewDetailsRw constructors.
     * @param context the application context
     * @param attrs the attributes
     * @param defStyleAttr the style
     */
    public ViewDetailsRw(Context context) {
        // Each constructor hands the context to createLayout after the superclass has built the
        // view.
        super(context);
        createLayout(context);
    }
    public ViewDetailsRw(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLayout(context);
    }
    /**
     * Java runs field initializers before this body, so currentCountry and the filter arrays
     * already exist when createLayout runs.
     */
    public ViewDetailsRw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createLayout(context);
    }

    /**
     * The current country index.
     */
    private int currentCountry = COUNTRY_CANADA;

    /**
     * The container for both countries address information.
     */
    private Address[] addressData;

    /**
     * The filters for the PC/Zip entry.
     */
    private InputFilter[] filterPc = new InputFilter[1];
    /**
     * Placeholders only; createLayout replaces both arrays with arrays holding a length filter.
     */
    private InputFilter[] filterZip = new InputFilter[1];

    /**
     * Called when the view is created from the factory.
     * @param context the application context
     */
    @SuppressLint("NewApi")
    private void createLayout(Context context) {

        // Kept for getString calls, adapter creation and the input method service lookup.
        this.appContext = context;

        /**
         * Use software rendering for this view.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The layer type call exists only from Honeycomb on, hence the version check.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // In the layout editor the resource lists are not loaded and stay null.
        if (!this.isInEditMode()) {
            Resources res = context.getResources();

            // The six arrays are read in pairs: country names and codes, province names and short
            // codes, state names and short codes.
            this.listCountries = res.getStringArray(R.array.locale_countries);
            this.listCountriesCodes = res.getStringArray(R.array.locale_countries_codes);
            this.listProvinces = res.getStringArray(R.array.locale_canada_provinces);
            this.listProvincesShort = res.getStringArray(R.array.locale_canada_provinces_short);
            this.listStates = res.getStringArray(R.array.locale_usa_states);
            this.listStatesShort = res.getStringArray(R.array.locale_usa_states_short);
        }

        // Two slots, one per country, each starting with state index 0 and no address text.
        this.addressData  = new Address[COUNTRY_MAX];
        this.addressData[ViewDetailsRw.COUNTRY_CANADA] = new Address();
        this.addressData[ViewDetailsRw.COUNTRY_CANADA].countryIndex = ViewDetailsRw.COUNTRY_CANADA;
        this.addressData[ViewDetailsRw.COUNTRY_CANADA].stateIndex = 0;
        this.addressData[ViewDetailsRw.COUNTRY_USA] = new Address();
        this.addressData[ViewDetailsRw.COUNTRY_USA].countryIndex = ViewDetailsRw.COUNTRY_USA;
        this.addressData[ViewDetailsRw.COUNTRY_USA].stateIndex = 0;

        /**
         * Create the filters for the postal/zip edit text control.
         */
        this.filterPc = new InputFilter[1];
        // Six characters fit a Canadian postal code typed without its space, and five fit a US zip
        // code; CountrySelectedHandler applies one or the other.
        this.filterPc[0] = new InputFilter.LengthFilter(6);
        this.filterZip = new InputFilter[1];
        this.filterZip[0] = new InputFilter.LengthFilter(5);

        /**
         * Create the handler for the different dialogs and widgets associated to the controls.
         */
        this.listenerSegmentDialog = new SegmentDialogListener();
        // The handlers exist before init, so init can attach them to the widgets it finds.
        this.countriesHandler = new CountrySelectedHandler();
        this.statesHandler = new StateSelectedHandler();
        this.pczipHandler = new PcZipChangedHandler();
        this.textContentHandler = new EditTextContentChanged();
        this.checkStateHandler = new CheckBoxStateChanged();
        this.listenerTimeZoneDialog = new TimeZoneDialogListener();
    }

    @Override
    public boolean init(EldanoActivity activity) {
        // Stays false when the session has no profile; in that case the session is closed and no
        // widget is bound.
        boolean success = false;
        EldanoApp app = (EldanoApp) activity.getApplication();

        this.parentActivity = activity;
        this.profile = app.getSession().getProfile();
        if (this.profile == null) {
            app.closeSession(activity, true);
        } else {
            /**
             * Initialize the values for the context menu.
             */
            this.actionMode = null;
            // A fresh handler per init; actionMode starts null so the first edit can open the bar.
            this.actionModeHandler = new ActionModeHandler();
            this.actionModeCancelled = false;

            /**
             * The various flags.
             */
            this.isTrackingCountryChanges = true;
            // Content tracking starts off so filling the fields from setBusiness does not open the
            // action bar; onAttachedToFlipper and updateUiFromBusiness turn it on.
            this.isTrackingContentChanges = false;

            /**
             * Get the ui controls.
             */
            this.txtBusinessName = (EditText) this.findViewById(R.id.business_details_text_name);
            // Every text field that the user edits gets textContentHandler, so any edit opens the
            // action bar.
            this.txtBusinessName.addTextChangedListener(textContentHandler);

            this.txtBusinessType = (TextView) this.findViewById(R.id.business_details_text_type);
            this.txtBusinessType.setOnClickListener(listenerSegmentDialog);
            // The dialog lists the segments from the app data provider, and its selections come
            // back to listenerSegmentDialog.
            this.dialogSegments = new SegmentSelectionDialog(app.getDataProvider().getSegment().listSegment);
            this.dialogSegments.setDialogListener(listenerSegmentDialog);

            this.txtContactFirstName = (EditText) this.findViewById(R.id.business_details_text_contact_firstname);
            this.txtContactFirstName.addTextChangedListener(textContentHandler);

            this.txtContactLastName = (EditText) this.findViewById(R.id.business_details_text_contact_lastname);
            this.txtContactLastName.addTextChangedListener(textContentHandler);

            this.txtPhone = (EditText) this.findViewById(R.id.business_details_text_contact_phone);
            // The formatter is added before the content watcher, so the number is reformatted
            // before the action bar is triggered.
            this.txtPhone.addTextChangedListener(new PhoneNumberFormatter(this.txtPhone));
            this.txtPhone.addTextChangedListener(textContentHandler);

            this.checkboxShowPhone = (CheckBox) this.findViewById(R.id.business_details_checkbox_show_phone);
            this.checkboxShowPhone.setOnCheckedChangeListener(checkStateHandler);

            /**
             * Before API 17, add extra left padding to the checkbox.
             */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Converts 20 density-independent pixels to pixels, rounding to nearest; at
                // density 2.0 this gives 20 * 2.0 + 0.5 = 40.5, cast to 40 extra pixels.
                final float scale = this.getResources().getDisplayMetrics().density;
                this.checkboxShowPhone.setPadding(this.checkboxShowPhone.getPaddingLeft() + (int) (20.0f * scale + 0.5f), this.checkboxShowPhone.getPaddingTop(), this.checkboxShowPhone.getPaddingRight(),
                        this.checkboxShowPhone.getPaddingBottom());
            }

            this.txtWebLink = (EditText) this.findViewById(R.id.business_details_text_weblink);
            this.txtWebLink.addTextChangedListener(textContentHandler);

            this.spinnerCountry = (Spinner) this.findViewById(R.id.business_details_spinner_countries);
            // The country can't be picked by hand here; it follows the business loaded into the
            // form.
            this.spinnerCountry.setEnabled(false);
            this.spinnerCountry.setClickable(false);
            // Built from the same country array that getCountryIndexFromString searches, so
            // positions and indexes agree.
            this.countriesAdapter = new SpinnerStringAdapter(this.appContext, R.array.locale_countries);
            this.spinnerCountry.setAdapter(this.countriesAdapter);
            this.spinnerCountry.setOnItemSelectedListener(this.countriesHandler);

            this.txtAddress = (EditText) this.findViewById(R.id.business_details_text_address);
            this.txtAddress.addTextChangedListener(textContentHandler);

            this.txtCity = (EditText) this.findViewById(R.id.business_details_text_city);
            this.txtCity.addTextChangedListener(textContentHandler);

            this.spinnerState = (Spinner) this.findViewById(R.id.business_details_spinner_states);
            // Neither state adapter is attached yet; the country handler or onRestoreState sets
            // the one matching currentCountry.
            this.statesAdapter = new SpinnerStringAdapter(this.appContext, R.array.locale_usa_states);
            this.provincesAdapter = new SpinnerStringAdapter(this.appContext, R.array.locale_canada_provinces);
            this.spinnerState.setOnItemSelectedListener(this.statesHandler);

            this.txtZipCode = (EditText) this.findViewById(R.id.business_details_text_pczip);
            // The postal watcher runs before the content watcher, so upper-casing and the
            // addressData update happen before the action bar is triggered.
            this.txtZipCode.addTextChangedListener(this.pczipHandler);
            this.txtZipCode.addTextChangedListener(textContentHandler);

            this.checkboxShowAddress = (CheckBox) this.findViewById(R.id.business_details_checkbox_show_address);
            this.checkboxShowAddress.setOnCheckedChangeListener(checkStateHandler);

            /**
             * Time zone selection.
             */
            this.lblTimeZone = (TextView) this.findViewById(R.id.business_details_text_time_zone);
            this.lblTimeZone.setOnClickListener(listenerTimeZoneDialog);
            // Same 20 dp padding rule as the phone check box.
            this.dialogTimeZone = new TimeZoneSelectionDialog((EldanoApp) this.parentActivity.getApplication());
            this.dialogTimeZone.setDialogListener(listenerTimeZoneDialog);

            /**
             * Before API 17, add extra left padding to the checkbox.
             */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final float scale = this.getResources().getDisplayMetrics().density;
                this.checkboxShowAddress.setPadding(this.checkboxShowAddress.getPaddingLeft() + (int) (20.0f * scale + 0.5f), this.checkboxShowAddress.getPaddingTop(),
                        this.checkboxShowAddress.getPaddingRight(), this.checkboxShowAddress.getPaddingBottom());
            }

            this.txtShortDescription = (EditText) this.findViewById(R.id.business_details_text_short_description);
            this.txtShortDescription.addTextChangedListener(textContentHandler);

            // Only the short description reacts to the keyboard Done action, by validating the
            // whole form.
            this.txtShortDescription.setOnEditorActionListener(new DoneEventHandler());

            success = true;
        }

        // Callers learn from this whether the view was bound or the session was closed.
        return (success);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null bundle saves nothing.
        if (outState != null) {
            /**
             * Save the current view state.
             */
            outState.putInt(STATE_CURRENT_COUNTRY, this.currentCountry);
            // The Address objects go in as Parcelables, one per country, so both postal codes
            // survive a restart.
            outState.putParcelable(STATE_ADDRESS_CANADA, this.addressData[COUNTRY_CANADA]);
            outState.putParcelable(STATE_ADDRESS_USA, this.addressData[COUNTRY_USA]);
            outState.putBoolean(STATE_ACTION_CANCEL, this.actionModeCancelled);
        }
    }

    @Override
    public void onRestoreState(Bundle savedState) {
        if (savedState != null) {
            // Tracking is turned off before the fields are refilled, so restoring does not open
            // the action bar.
            this.isTrackingContentChanges = false;

            /**
             * Restore flag.
             */
            this.currentCountry = savedState.getInt(STATE_CURRENT_COUNTRY);
            // The saved Address objects replace the slots built in createLayout.
            this.addressData[COUNTRY_CANADA] = savedState.getParcelable(STATE_ADDRESS_CANADA);
            this.addressData[COUNTRY_USA] = savedState.getParcelable(STATE_ADDRESS_USA);
            // The state adapter is chosen from the restored country before setBusiness selects a
            // state in it.
            if (this.currentCountry == COUNTRY_CANADA) {
                this.spinnerState.setAdapter(this.provincesAdapter);
            } else {
                this.spinnerState.setAdapter(this.statesAdapter);
            }

            this.actionModeCancelled = savedState.getBoolean(STATE_ACTION_CANCEL);

            /**
             * Also restore the current business state.
             */
            Business biz = savedState.getParcelable("businessState");
            // setBusiness copies the business into its country slot and refills every field from
            // it.
            this.setBusiness(biz);

            // Turned back on only after all fields are filled.
            this.isTrackingContentChanges = true;
        }
    }

    @Override
    public void onAttachedToFlipper() {
        // Both tracking flags are reset whenever the view is shown again, so edits start opening
        // the action bar.
        this.isTrackingContentChanges = true;
        this.isTrackingCountryChanges = true;
    }

    /**
     * Check if the fields are valid.
     * @return boolean true if the fields are valid, false if a field is invalid.
     */
    public boolean isValid() {
        // Fields are checked in screen order and the first failure sets an error on its widget and
        // stops the chain; the business is written only when every check passes. Example: an empty
        // business name sets that one error and returns false without looking at the other fields.
        boolean isValid = false;

        /**
         * Check if there is a business name entered.
         */
        String businessName = this.txtBusinessName.getText().toString().trim();
        // Names are trimmed, so a name of only spaces counts as empty.
        if (businessName.isEmpty()) {
            this.txtBusinessName.setError(this.appContext.getString(R.string.common_error_business_name_empty));
        } else {
            /**
             * Check if a segment has been selected.
             */
            String businessType = this.txtBusinessType.getText().toString();
            // The segment label is not trimmed; it is empty only while no segment has been chosen
            // or loaded.
            if (businessType.isEmpty()) {
                this.txtBusinessType.setError(this.appContext.getString(R.string.common_error_business_type_empty));
            } else {
                /**
                 * Check if the first name was entered.
                 */
                String firstname = this.txtContactFirstName.getText().toString().trim();
                if (firstname.isEmpty()) {
                    this.txtContactFirstName.setError(this.appContext.getString(R.string.common_error_firstname_empty));
                } else {
                    /**
                     * Check if the last name was entered.
                     */
                    String lastname = this.txtContactLastName.getText().toString().trim();
                    if (lastname.isEmpty()) {
                        this.txtContactLastName.setError(this.appContext.getString(R.string.common_error_lastname_empty));
                    } else {
                        /**
                         * Check if a phone number was entered.
                         */
                        String phone = this.txtPhone.getText().toString().trim();
                        // An empty phone is refused only for Business accounts; for other account
                        // types it goes on to the format check.
                        if (phone.isEmpty() && (this.profile.merchantAccountType == AccountType.Business)) {
                            this.txtPhone.setError(this.appContext.getString(R.string.common_error_phone_empty));
                        } else {
                            /**
                             * Check the validity of the phone number.
                             */
                            if (!FormatUtils.validatePhoneNumberField(this.txtPhone, true)) {
                                // Reached also for an empty phone on non-Business accounts, so
                                // FormatUtils decides whether that empty field passes.
                                Log.d(TAG, "The provider phone number is invalid.");
                                this.txtPhone.setError(this.appContext.getString(R.string.common_error_phone_invalid));
                                this.txtPhone.requestFocus();
                            } else {
                                String webLink = this.txtWebLink.getText().toString().trim();
                                webLink.isEmpty();

                                /**
                                 * Check if an address was entered.
                                 */
                                String address = this.txtAddress.getText().toString().trim();
                                // Like the phone, an empty address is allowed for accounts that
                                // are not of the Business type.
                                if (address.isEmpty() && (this.profile.merchantAccountType == AccountType.Business)) {
                                    this.txtAddress.setError(this.appContext.getString(R.string.common_error_address_empty));
                                } else {
                                    // The limit is 63 characters after trimming: a 64-character
                                    // address fails here, a 63-character one passes.
                                    if (address.length() >= 64) {
                                        Log.d(TAG, "txtAddress length is bigger than 64 char...");
                                        this.txtAddress.setError(this.appContext.getString(R.string.common_error_text_toolong_64));
                                        this.txtAddress.requestFocus();
                                    } else {
                                        /**
                                         * Check if a city was entered.
                                         */
                                        String city = this.txtCity.getText().toString().trim();
                                        // The city is always required, whatever the account type.
                                        if (city.isEmpty()) {
                                            this.txtCity.setError(this.appContext.getString(R.string.common_error_city_empty));
                                        } else {
                                            // Same 63-character limit as the address.
                                            if (city.length() >= 64) {
                                                Log.d(TAG, "txtCity length is bigger than 64 char...");
                                                this.txtCity.setError(this.appContext.getString(R.string.common_error_text_toolong_64));
                                                this.txtCity.requestFocus();
                                            } else {
                                                /**
                                                 * Check if the zip code has been entered.
                                                 */
                                                String pczip = this.txtZipCode.getText().toString().trim();
                                                // The postal or zip code is required for every
                                                // account type.
                                                if (pczip.isEmpty()) {
                                                    this.txtZipCode.setError(this.appContext.getString(R.string.common_error_zip_empty));
                                                } else {
                                                    /**
                                                     * Validate the zip code or postal code.
                                                     */
                                                    if (!pczip.isEmpty()) {
                                                        if (this.currentCountry == COUNTRY_CANADA) {
                                                            // The code must be letter, digit, letter, an
                                                            // optional space, then digit, letter, digit, with
                                                            // restricted letter sets; e.g. "H2X1Y4" passes,
                                                            // while "D2X1Y4" fails because D is not allowed
                                                            // first.
                                                            if (!pczip.matches("[abceghjklmnprstvxyABCEGHJKLMNPRSTVXY][0-9][abceghjklmnprstvwxyzABCEGHJKLMNPRSTVWXYZ](?: )?[0-9][abceghjklmnprstvwxyzABCEGHJKLMNPRSTVWXYZ][0-9]$")) {
                                                                Log.d(TAG, "txtPcZip format is not a valid postal code...");
                                                                this.txtZipCode.setError(this.appContext.getString(R.string.common_error_pc_invalid));
                                                                this.txtZipCode.requestFocus();
                                                                // Returns false at once, skipping the time zone
                                                                // check.
                                                                return (isValid);
                                                            }
                                                        } else {
                                                            // Exactly five digits: "90210" passes, "9021" or
                                                            // "90210-1234" fail.
                                                            if (!pczip.matches("\\d{5}")) {
                                                                Log.d(TAG, "txtPcZip format is not a valid zip code...");
                                                                this.txtZipCode.setError(this.appContext.getString(R.string.common_error_zip_invalid));
                                                                this.txtZipCode.requestFocus();
                                                                return (isValid);
                                                            }
                                                        }
                                                    }

                                                    /**
                                                     * Check if a time zone has been set.
                                                     */
                                                    if (this.lblTimeZone.getText().toString().equals("")) {
                                                        // The time zone label is filled by the dialog or
                                                        // from the business; an empty label blocks saving.
                                                        Log.d(TAG, "txtTimeZone cannot be empty...");
                                                        this.lblTimeZone.setError(this.appContext.getString(R.string.common_error_time_zone));
                                                        this.lblTimeZone.requestFocus();
                                                    } else {
                                                        /**
                                                         * Reaching here, everything seems fine; update the business from the UI values.
                                                         */
                                                        this.updateBusinessFromUi();

                                                        // Only this path returns true, and the business has
                                                        // already been updated from the fields by then.
                                                        isValid = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // False when any check above set an error.
        return (isValid);
    }

    /**
     * Update the UI content from the business values.
     */
    private void updateUiFromBusiness() {
        // Without a business there is nothing to show, so the fields are left untouched.
        if (this.currentBusiness == null) {
            Log.e(TAG, "The business associated to the view is null; can't updated the Ui.");
        } else {
            // The setText and setChecked calls below fire the watchers and listeners; with
            // tracking off they reach triggerActionMode without opening the bar.
            this.isTrackingContentChanges = false;
            /**
             * Update the UI with the current business values.
             */
            this.txtBusinessName.setText(this.currentBusiness.name);
            this.txtBusinessName.setError(null);

            this.txtBusinessType.setText(this.currentBusiness.segmentName);
            this.txtBusinessType.setError(null);
            // Discards any segment picked but not applied, going back to the stored one.
            this.newSegmentId = this.currentBusiness.segmentId;

            this.txtContactFirstName.setText(this.currentBusiness.contactFirstName);
            this.txtContactFirstName.setError(null);

            this.txtContactLastName.setText(this.currentBusiness.contactLastName);
            this.txtContactLastName.setError(null);

            this.txtPhone.setText(this.currentBusiness.phone);
            this.txtPhone.setError(null);

            // setChecked fires CheckBoxStateChanged, which is also muted by the tracking flag.
            this.checkboxShowPhone.setChecked(this.currentBusiness.pageConfig.mustShowPhone);

            this.txtWebLink.setText(this.currentBusiness.linkWeb);
            this.txtWebLink.setError(null);

            this.txtShortDescription.setText(this.currentBusiness.shortDescription);

            // Unknown or empty country codes map to index 0, the Canadian slot.
            int idxCountry = this.getCountryIndexFromString(this.currentBusiness.country);
            int previousCountry = this.spinnerCountry.getSelectedItemPosition();
            this.spinnerCountry.setSelection(idxCountry);
            // The same position fires no selection event, so the state spinner is reset here.
            if (previousCountry == idxCountry) {
                // When the position changes, CountrySelectedHandler later swaps the adapter and
                // selects the state itself.
                this.spinnerState.setSelection(this.getStateIndexFromString(this.currentBusiness.state));
            }

            this.txtAddress.setText(this.currentBusiness.address);
            this.txtAddress.setError(null);

            this.txtCity.setText(this.currentBusiness.city);
            this.txtCity.setError(null);

            /**
             * Display the zip code without spaces.
             */
            String zipCode = this.currentBusiness.zipCode.replaceAll(" ", "");

            // Spaces are removed so a stored "H2X 1Y4" shows as "H2X1Y4" and fits the
            // six-character filter.
            this.txtZipCode.setText(zipCode);
            this.txtZipCode.setError(null);

            this.checkboxShowAddress.setChecked(this.currentBusiness.pageConfig.mustShowAddress);

            /**
             * The time zone.
             */
            this.lblTimeZone.setText(this.currentBusiness.timeZone);
            // Clearing the errors here removes messages left by an earlier failed isValid.
            this.lblTimeZone.setError(null);

            // Tracking goes back on only after every field has been filled.
            this.isTrackingContentChanges = true;
        }
    }

    /**
     * Update the business from the UI values.
     */
    private void updateBusinessFromUi() {
        // Called from isValid after all checks pass, so the values written here have been
        // validated.
        if (this.currentBusiness == null) {
            Log.e(TAG, "The business associated to the view is null; can't updated the content.");
        } else {
            /**
             * Fill the data from the ui.
             */
            this.currentBusiness.name = this.txtBusinessName.getText().toString().trim();
            // The pending segment id becomes the business segment only now.
            this.currentBusiness.segmentId = this.newSegmentId;
            this.currentBusiness.segmentName = this.txtBusinessType.getText().toString();

            this.currentBusiness.contactFirstName = this.txtContactFirstName.getText().toString().trim();
            this.currentBusiness.contactLastName = this.txtContactLastName.getText().toString().trim();
            this.currentBusiness.phone = this.txtPhone.getText().toString().trim();
            this.currentBusiness.linkWeb = this.txtWebLink.getText().toString().trim();

            this.currentBusiness.shortDescription = this.txtShortDescription.getText().toString().trim();

            // With no selection the country falls back to index 0, so listCountriesCodes[0] is
            // stored.
            int idxCountry = this.spinnerCountry.getSelectedItemPosition();
            if (idxCountry == AdapterView.INVALID_POSITION) {
                idxCountry = 0;
            }
            this.currentBusiness.country = this.listCountriesCodes[idxCountry];

            // Same fallback for the state: no selection means the first entry of the chosen list.
            int idxState = this.spinnerState.getSelectedItemPosition();
            if (idxState == AdapterView.INVALID_POSITION) {
                idxState = 0;
            }

            // The short code list is chosen by the spinner country position, so a Canadian address
            // stores a province code and any other stores a state code.
            if (idxCountry == COUNTRY_CANADA) {
                this.currentBusiness.state = this.listProvincesShort[idxState];
            } else {
                this.currentBusiness.state = this.listStatesShort[idxState];
            }

            this.currentBusiness.address = this.txtAddress.getText().toString().trim();
            this.currentBusiness.city = this.txtCity.getText().toString().trim();
            // No upper-casing here; PcZipChangedHandler already upper-cases the text as it is
            // typed.
            this.currentBusiness.zipCode = this.txtZipCode.getText().toString().trim();

            this.currentBusiness.pageConfig.mustShowPhone = this.checkboxShowPhone.isChecked();
            this.currentBusiness.pageConfig.mustShowAddress = this.checkboxShowAddress.isChecked();

            /**
             * The time zone.
             */
            this.currentBusiness.timeZone = this.lblTimeZone.getText().toString();
        }
    }

    public Business getBusiness() {
        // Returns the same object this view edits, so callers see changes once isValid has passed.
        return (this.currentBusiness);
    }

    @Override
    public void setBusiness(Business business) {
        // The business object itself is kept, not a copy, and the form edits it in place.
        this.currentBusiness = business;

        /**
         * Set the adress of the current country.
         */
        Address adr;
        // Only the code "CA" selects the Canadian slot; every other value, including null, goes to
        // the US slot.
        if ("CA".equals(business.country)) {
            adr = this.addressData[ViewDetailsRw.COUNTRY_CANADA];
        } else {
            adr = this.addressData[ViewDetailsRw.COUNTRY_USA];
        }

        // The slot receives the stored address, so the postal code can be brought back after
        // switching countries.
        adr.country = business.country;
        adr.state = business.state;
        adr.address = business.address;
        adr.city = business.city;
        adr.pcZip = business.zipCode;

        // The fields are refilled from the new business every time it is set.
        this.updateUiFromBusiness();
    }

    /**
     * Get the index of the country from the 2 chars code.
     * @param countryCode the country code
     * @return int the index of the country in the array, zero if the country was not found.
     */
    private int getCountryIndexFromString(String countryCode) {
        // A linear search over the code list; an empty string or an unknown code returns 0, so
        // e.g. a code found at position 1 returns 1 and a missing one returns 0.
        int index = 0;

        if (!countryCode.equals("")) {
            boolean found = false;
            // The bound comes from listCountries but the codes array is read, so both arrays must
            // be the same length.
            for (index = 0; index < this.listCountries.length; index++) {
                if (this.listCountriesCodes[index].equals(countryCode)) {
                    found = true;
                    break;
                }
            }

            // After a full loop index equals the array length, so it is reset to 0 to stay in
            // range.
            if (!found) {
                index = 0;
            }
        }

        return (index);
    }

    /**
     * Get the index of the state from the 2 chars code.
     * @param stateCode the state code
     * @return int the index of the state in the array, zero if the state was not found.
     */
    private int getStateIndexFromString(String stateCode) {
        // Same rule as the country search: empty or unknown codes give index 0.
        int index = 0;

        if (!stateCode.equals("")) {
            String listLong[];
            String listShort[];
            // The list is chosen from the currentCountry field, not from the business, so
            // currentCountry must be set before calling this.
            if (this.currentCountry == COUNTRY_CANADA) {
                listLong = this.listProvinces;
                listShort = this.listProvincesShort;
            } else {
                listLong = this.listStates;
                listShort = this.listStatesShort;
            }

            boolean found = false;
            // Loops on the long list length while comparing short codes, so each pair of lists
            // must be the same length.
            for (index = 0; index < listLong.length; index++) {
                if (listShort[index].equals(stateCode)) {
                    found = true;
                    break;
                }
            }

            // Resets the index from the past-the-end value left by a full loop.
            if (!found) {
                index = 0;
            }
        }

        return (index);
    }

    /**
     * Handle the back key: leave the view, or cancel the pending changes.
     */
    public void onBackPressed() {
        // With no pending edits, back leaves the view: the session merchant's own business goes to
        // the summary view, any other to the read-only details view.
        if (this.actionMode == null) {
            EldanoApp app = (EldanoApp) this.parentActivity.getApplication();
            Profile sessionProfile = app.getSession().getProfile();
            if (sessionProfile.merchId == this.currentBusiness.merchantId) {
                this.viewListener.onViewStateChanged(BusinessFragment.ViewState.Summary);
            } else {
                this.viewListener.onViewStateChanged(BusinessFragment.ViewState.DetailsRo);
            }
        } else {
            // With pending edits, back cancels them: the flag makes onDestroyActionMode revert the
            // fields instead of validating.
            this.actionModeCancelled = true;
            if (this.actionMode != null) {
                this.actionMode.finish();
            }
            // The keyboard is hidden as the edit ends.
            this.clearKeyboard();
        }
    }

    /**
     * Drives the contextual action bar: its menu holds the cancel item, and closing the bar either
     * saves or reverts.
     */
    public class ActionModeHandler implements ActionMode.Callback {
        /**
         * Returning true lets the action mode start with the inflated menu.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.business_action_details, menu);

            return true;
        }

        /**
         * False tells the action mode that the menu was not changed.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        /**
         * Only the cancel item is handled; other ids return false so the caller may handle them.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean eventHandled = true;

            switch (item.getItemId()) {
                // Sets the cancel flag before finishing so onDestroyActionMode reverts the fields.
                case R.id.item_cancel_changes:
                    ViewDetailsRw.this.actionModeCancelled = true;
                    if (ViewDetailsRw.this.actionMode != null) {
                        ViewDetailsRw.this.actionMode.finish();
                    }
                    break;

                // Unknown menu items are left unhandled.
                default:
                    eventHandled = false;
                    break;
            }

            return (eventHandled);
        }

        /**
         * Runs whenever the bar closes; when it closes without a cancel, the form is validated and
         * either applied or reopened.
         */
        public void onDestroyActionMode(ActionMode mode) {
            if (!ViewDetailsRw.this.actionModeCancelled) {
                /**
                 * Check if the values are valid, then save them.
                 */
                if (ViewDetailsRw.this.isValid()) {
                    /**
                     * Sounds good; save the values.
                     */
                    ViewDetailsRw.this.viewListener.onApplyChanges();
                } else {
                    /**
                     * Restart the action mode shortly so the invalid values can be fixed.
                     */
                    Runnable r = new Runnable() {
                        public void run() {
                            ViewDetailsRw.this.triggerActionMode();
                        }
                    };

                    // The delay lets this method set actionMode to null first, so the posted
                    // triggerActionMode can start a new bar for the fields with errors.
                    ViewDetailsRw.this.postDelayed(r, 100);
                }
            } else {
                // Cancel path: the keyboard is hidden and the fields are refilled from the
                // unchanged business.
                ViewDetailsRw.this.clearKeyboard();

                /**
                 * Revert to the original state and values.
                 */
                ViewDetailsRw.this.updateUiFromBusiness();
                // The refill may cause a state selection event; this flag makes
                // StateSelectedHandler swallow it instead of reopening the bar.
                ViewDetailsRw.this.isTrackingCountryChanges = false;
            }

            /**
             * Reset the flags for next time.
             */
            ViewDetailsRw.this.actionModeCancelled = false;
            // Clearing actionMode lets the next edit open a new bar.
            ViewDetailsRw.this.actionMode = null;
        }
    }

    /**
     * Release the references held by the view.
     */
    public void destroy() {
        // A pending bar is closed as a cancel before the references below are cleared, so it
        // reverts rather than validates.
        if (this.actionMode != null) {
            this.actionModeCancelled = true;
            this.actionMode.finish();
            this.actionMode = null;
        }

        // Clears the references held by this view; no method may be called on it afterwards.
        this.appContext = null;
        this.parentActivity = null;
        this.currentBusiness = null;
        this.addressData = null;

        this.filterPc = null;
        this.filterZip = null;

        this.listCountries = null;
        this.listProvinces = null;
        this.listProvincesShort = null;
        this.listStates = null;
        this.listStatesShort = null;

        this.txtBusinessName = null;
        this.txtBusinessType = null;
        this.dialogSegments = null;
        this.txtContactFirstName = null;
        this.txtContactLastName = null;
        this.txtPhone = null;
        this.txtWebLink = null;
        this.txtShortDescription = null;
        this.spinnerCountry = null;
        // Each adapter is destroyed before being dropped; the null checks cover a destroy before
        // init.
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

        this.listenerSegmentDialog = null;
        this.countriesHandler = null;
        this.statesHandler = null;
        this.pczipHandler = null;
        this.textContentHandler = null;

        this.lblTimeZone = null;
        this.listenerTimeZoneDialog = null;
    }

    /**
     * Called when we trigger an action mode.
     */
    private void triggerActionMode() {
        // Opens the bar only while tracking is on and no bar is already shown, so repeated edits
        // reuse one action mode.
        if (this.isTrackingContentChanges) {
            if (this.actionMode == null) {
                this.actionMode = this.parentActivity.startActionMode(this.actionModeHandler);
                // The bar is titled with the save label, since closing it without cancelling
                // saves.
                this.actionMode.setTitle(R.string.common_menu_save);
            }
        }
    }

    /**
     * Hide the keyboard.
     */
    protected void clearKeyboard() {
        // Without a focused view there is no window token, so nothing is hidden.
        View view = this.parentActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Any check box toggle, including setChecked from updateUiFromBusiness, goes through the
     * tracking flag in triggerActionMode.
     */
    class CheckBoxStateChanged implements android.widget.CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ViewDetailsRw.this.triggerActionMode();
        }
    }

    class SegmentDialogListener implements View.OnClickListener, SegmentSelectionDialog.DialogListener {
        public void onClick(View v) {
            // Opening the segment dialog opens the action bar at once, before any segment is
            // picked.
            ViewDetailsRw.this.dialogSegments.show(ViewDetailsRw.this.parentActivity.getSupportFragmentManager(), "segmentSelect");
            ViewDetailsRw.this.triggerActionMode();
        }

        public void onSegmentSelected(Segment segment) {
            // The label shows the new name and newSegmentId holds its id until
            // updateBusinessFromUi applies both.
            ViewDetailsRw.this.txtBusinessType.setText(segment.name);
            /**
             * Keep the initial segment until changes are applied.
             */
            ViewDetailsRw.this.newSegmentId = segment.id;
        }
    }

    class CountrySelectedHandler implements Spinner.OnItemSelectedListener {
        public void onNothingSelected(AdapterView<?> parent) {
        }

        /**
         * Rewires the state spinner and postal field for the selected country, then puts back the
         * postal code saved for that country; the event is ignored while no business is set.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            /**
             * Ignore the selection when no business is set.
             */
            if (ViewDetailsRw.this.currentBusiness != null) {
                /**
                 * Set the addresse of the adequate country.
                 */
                ViewDetailsRw.this.currentCountry = parent.getSelectedItemPosition();
                // The postal code is read before any setText, because setText on the postal field
                // runs PcZipChangedHandler, which overwrites adr.pcZip.
                Address adr = ViewDetailsRw.this.addressData[ViewDetailsRw.this.currentCountry];
                String savedZip = adr.pcZip;

                /**
                 * Now populate the zip/postal code lists.
                 */
                int idxCountry = ViewDetailsRw.this.getCountryIndexFromString(ViewDetailsRw.this.currentBusiness.country);
                // Canada gets the provinces list and the six-character filter, with its keyboard
                // set by PcZipChangedHandler; other countries get states, a numeric keyboard and
                // the five-character filter.
                if (ViewDetailsRw.this.currentCountry == COUNTRY_CANADA) {
                    ViewDetailsRw.this.spinnerState.setAdapter(ViewDetailsRw.this.provincesAdapter);
                    ViewDetailsRw.this.txtZipCode.setHint(ViewDetailsRw.this.appContext.getString(R.string.business_option_details_hint_pc));
                    ViewDetailsRw.this.txtZipCode.setFilters(ViewDetailsRw.this.filterPc);
                } else {
                    ViewDetailsRw.this.spinnerState.setAdapter(ViewDetailsRw.this.statesAdapter);
                    ViewDetailsRw.this.txtZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ViewDetailsRw.this.txtZipCode.setHint(ViewDetailsRw.this.appContext.getString(R.string.business_option_details_hint_pczip));
                    ViewDetailsRw.this.txtZipCode.setFilters(ViewDetailsRw.this.filterZip);
                }

                // The adapter swap and setSelection below cause a state event, which
                // StateSelectedHandler swallows because of this flag.
                ViewDetailsRw.this.isTrackingCountryChanges = false;
                // When the selected country is the business country, its stored state is selected
                // again.
                if (ViewDetailsRw.this.currentCountry == idxCountry) {
                    /**
                     * Restore the country and its values.
                     * Let's select the correct state.
                     */
                    int idxState = ViewDetailsRw.this.getStateIndexFromString(ViewDetailsRw.this.currentBusiness.state);
                    ViewDetailsRw.this.spinnerState.setSelection(idxState);
                } else {
                    /**
                     * Reset the ZIP/Postal Code to be sure it will be in sync with matching
                     * country format.
                     */
                    ViewDetailsRw.this.txtZipCode.setText("");

                    /**
                     * Go on Quebec when selecting the Canadian country.
                     */
                    if (ViewDetailsRw.this.currentCountry == COUNTRY_CANADA) {
                        // Reached after the postal field was emptied for a country differing from
                        // the business country; 0 stays the pick if no province name matches.
                        int idxStateQC = 0;
                        // The whole list is scanned, so the last name starting with "Qu" is
                        // selected.
                        for (int i = 0; i != ViewDetailsRw.this.provincesAdapter.getCount(); i++) {
                            String idxItem = ViewDetailsRw.this.provincesAdapter.getItem(i).toString();
                            if (idxItem.startsWith("Qu")) {
                                idxStateQC = i;
                            }
                        }

                        /**
                         * For now, force the province to be Quebec by default when switching to Canadian address.
                         */
                        ViewDetailsRw.this.spinnerState.setSelection(idxStateQC);
                    }
                }

                /**
                 * Get back the edit text for the zip code to reflect changes.
                 */
                boolean trackingChanges = ViewDetailsRw.this.isTrackingContentChanges;
                // The tracking value is saved and turned off so putting back the postal code does
                // not open the action bar.
                ViewDetailsRw.this.isTrackingContentChanges = false;

                // savedZip is the value read before the postal field was emptied, so the country's
                // own code comes back.
                ViewDetailsRw.this.txtZipCode.setText(savedZip);
                // The cursor goes to the end so typing continues after the restored code.
                ViewDetailsRw.this.txtZipCode.setSelection(ViewDetailsRw.this.txtZipCode.length());

                // Restores whatever tracking state was in place before this handler ran.
                ViewDetailsRw.this.isTrackingContentChanges = trackingChanges;
            }
        }
    }

    /**
     * Keeps the postal field upper case, switches the Canadian keyboard by cursor position, and
     * stores the text in the current country's address slot.
     */
    class PcZipChangedHandler implements TextWatcher {
        public void beforeTextChanged(CharSequence txtChanged, int start, int count, int lenAfter) {
        }

        public void onTextChanged(CharSequence txtChanged, int start, int before, int count) {
        }

        public void afterTextChanged(Editable txtChanged) {
            /**
             * For the postal code, switch the keyboard by cursor position:
             * 1) on even position, capitalized text keyboard.
             * 2) on odd position, numeric keyboard.
             */
            if (ViewDetailsRw.this.currentCountry == COUNTRY_CANADA) {
                // Example: after typing "H" the cursor is at 1, odd, so a numeric keyboard follows
                // for the digit; after "H2" it is at 2, even, so capital letters follow.
                if ((ViewDetailsRw.this.txtZipCode.getSelectionStart() % 2) == 0) {
                    ViewDetailsRw.this.txtZipCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                } else {
                    ViewDetailsRw.this.txtZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }

            // Upper-cased with the display locale from FormatUtils.
            String txt = txtChanged.toString();
            String upperTxt = txt.toUpperCase(FormatUtils.getDisplayLocale());
            // Rewriting the Editable runs this watcher again; only changing text that differs
            // makes the second pass find upper case and stop.
            if (!txt.equals(upperTxt)) {
                /**
                 * Put the edit text in upper case.
                 */
                txtChanged.clear();
                txtChanged.append(upperTxt);
            }

            /**
             * Set the zip code from the current state.
             */
            Address adr = ViewDetailsRw.this.addressData[ViewDetailsRw.this.currentCountry];
            // Stored even while tracking is off, so the slot always holds the latest postal text,
            // including the "" set on a country switch.
            adr.pcZip = upperTxt;

            /**
             * Trigger the action mode.
             */
            ViewDetailsRw.this.triggerActionMode();
        }
    }

    /**
     * Listener for the state/province selection.
     */
    class StateSelectedHandler implements Spinner.OnItemSelectedListener {
        public void onNothingSelected(AdapterView<?> parent) {
        }

        /**
         * Ignored while no business is set; otherwise the first event after the flag was cleared
         * is swallowed and later ones open the action bar.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            /**
             * Ignore the selection when no business is set.
             */
            if (ViewDetailsRw.this.currentBusiness != null) {
                /**
                 * Prevent to trigger event changes while we are displaying the process the
                 * content of a business change.
                 */
                if (!ViewDetailsRw.this.isTrackingCountryChanges) {
                    // Re-arms the flag so the next user selection counts as an edit.
                    ViewDetailsRw.this.isTrackingCountryChanges = true;
                } else {
                    ViewDetailsRw.this.triggerActionMode();
                }
            }
        }
    }

    /**
     * Shared by all text fields; every change after the text is set calls triggerActionMode, which
     * checks the tracking flag.
     */
    class EditTextContentChanged implements TextWatcher {
        public void beforeTextChanged(CharSequence txtChanged, int start, int count, int lenAfter) {
        }

        public void onTextChanged(CharSequence txtChanged, int start, int before, int count) {
        }

        public void afterTextChanged(Editable txtChanged) {
            // Fires on each keystroke; triggerActionMode ignores calls while a bar is open.
            ViewDetailsRw.this.triggerActionMode();
        }
    }

    /**
     * Shows the time zone dialog and writes back its choice.
     */
    class TimeZoneDialogListener implements View.OnClickListener, TimeZoneSelectionDialog.DialogListener {

        public void onClick(View v) {
            // Uses the activity's platform fragment manager, while the segment dialog uses the
            // support one.
            ViewDetailsRw.this.dialogTimeZone.show(ViewDetailsRw.this.parentActivity.getFragmentManager(), "timeZoneSelect");
        }

        public void onTimeZoneSelected(TimeZoneProvider.EldanoTimeZone tz) {
            // The label holds the zone code, which updateBusinessFromUi copies to the business as
            // is.
            ViewDetailsRw.this.lblTimeZone.setText(tz.code);
            ViewDetailsRw.this.triggerActionMode();
        }
    }

    /**
     * Called when the user tap "DONE" in the keyboard.
     */
    class DoneEventHandler implements TextView.OnEditorActionListener {
        /**
         * On Done the whole form is validated; the keyboard is hidden only when it is valid, so on
         * errors it stays up.
         */
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    /**
                     * Check if the form values are valid.
                     */
                    if (!ViewDetailsRw.this.isValid()) {
                        Log.d(TAG, "The form has some invalid values...");
                    } else {
                        /**
                         * Nothing else to do, just hide the keyboard.
                         */
                        InputMethodManager imm = (InputMethodManager) ViewDetailsRw.this.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is closed through the short description window, the field
                        // that owns this listener.
                        imm.hideSoftInputFromWindow(ViewDetailsRw.this.txtShortDescription.getWindowToken(), 0);
                    }
                    break;

                default:
                    break;
            }

            // Every editor action is reported as consumed, including actions other than Done.
            return (true);
        }
    }
}
