/*
 * A form view for entering a business's segment, name, address, city, country, province or state,
 * and postal or zip code, which can also step through a list of matched businesses. Every
 * constructor runs createLayout, which loads the locale arrays, builds two Business slots (one per
 * country spinner entry) and creates the handler objects. init must then be called once the child
 * views exist, to bind controls and listeners. The country spinner sets currentCountry, which
 * picks the active slot that the state, code and validation logic all read and write. update loads
 * the first match into the form, the arrow buttons cycle through matches, and isValid copies the
 * form into the active slot, which the Next button hands to the parent's pro listener.
 */
package com.eldano.merchant.account;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.merchant.account.AccountModel.Business;
import com.eldano.model.Segment;
import com.eldano.ui.SpinnerStringAdapter;
import com.eldano.utils.FormatUtils;

import java.util.ArrayList;

public class ViewBusinessPro extends AccountView
{
	private static final String TAG = "ViewBusiness";
	
	/**
	 * Set in init and used only to get the support fragment manager when the segment dialog is
	 * shown.
	 */
	private FragmentActivity fragmentActivity	= null;
	private Context activityContext				= null;
	
	/**
	 * Index into businessData and the country spinner position. The value 0 selects the province
	 * list, the postal-code filter and the postal regex; any other value selects the state list
	 * and the zip rules.
	 */
	private int currentCountry					= 0;
	/**
	 * Position in listMatchedBusinesses that the form shows. update resets it to 0 and
	 * MatchScrollingHandler wraps it at both ends.
	 */
	private int currentMatch					= 0;
	/**
	 * Holds one Business per country, so switching the country spinner back and forth keeps what
	 * was entered for each country.
	 */
	private Business[] businessData		= null;
	/**
	 * Returned by getList, so the caller fills it and then calls update to show the first entry.
	 */
	private ArrayList<Business> listMatchedBusinesses = null;
	/**
	 * Returned by getSegmentList and given to the segment dialog. updateLayout looks segments up
	 * by id, while isValid looks them up by the label's name text.
	 */
	private ArrayList<Segment> listSegments	= null;
	
	/**
	 * Length filters for txtPcZip, reassigned in createLayout. They are swapped in whenever the
	 * country changes or a business is loaded.
	 */
	private InputFilter[] filterPc				= new InputFilter[1];
	private InputFilter[] filterZip				= new InputFilter[1];
	private String[] listCountries				= null;
	/**
	 * The long and short name arrays are read at matching indices, so getStateIndexFromString can
	 * accept either form and return the same position.
	 */
	private String[] listProvinces				= null;
	private String[] listProvincesShort			= null;
	private String[] listStates					= null;
	private String[] listStatesShort			= null;
	
	private TextView lblBusinessSegment			= null;
	private TextView lblBusinessFound			= null;
	private EditText txtBusinessName			= null;
	private Spinner spinnerCountries			= null;
	private SpinnerStringAdapter countriesAdapter = null;
	private EditText txtAddress					= null;
	private EditText txtCity					= null;
	private Spinner spinnerStates				= null;
	private SpinnerStringAdapter statesAdapter	= null;
	private SpinnerStringAdapter provincesAdapter = null;
	private EditText txtPcZip					= null;
	private Button btnLeft						= null;
	private Button btnRight						= null;
	private ImageButton btnNext					= null;
	private ImageButton btnBack					= null;
	
	/**
	 * Created once in createLayout and attached to controls in init.
	 */
	private CountrySelectedHandler countriesHandler = null;
	private StateSelectedHandler statesHandler			= null;
	private PcZipChangedHandler pczipHandler	= null;
	private MatchScrollingHandler matchHandler	= null;
	private ErrorHandler errorHandler			= null;
	private DoneEventHandler doneHandler		= null;
	private FooterEventHandler footerHandler	= null;
	
	private SegmentDialogListener listenerSegmentDialog = null; 
	private SegmentSelectionDialog dialogSegments = null;
	
	// Event Handlers from parent Activity
	private AccountEvents.FlowListener handlerFlow = null;
	private AccountEvents.ProListener handlerPro = null;
	
	// Constructors
	public ViewBusinessPro(Context context)
	{
		super(context);
		
		// Each constructor ends here, so the data slots and handlers exist before init binds them
		// to views.
		createLayout(context);
	}
	
	public ViewBusinessPro(Context context, AttributeSet attrs) 
	{
		super(context,attrs);
		
		createLayout(context);
	}

	public ViewBusinessPro(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context,attrs,defStyle);
		
		createLayout(context);
	}
	
	// Create the layout
	private void createLayout(Context context)
	{
		activityContext = context;
		
		// In the layout editor the resource arrays are not loaded and stay null.
		if (!isInEditMode())
		{
			listCountries = context.getResources().getStringArray(R.array.locale_countries);
			listProvinces = context.getResources().getStringArray(R.array.locale_canada_provinces);
			listProvincesShort = context.getResources().getStringArray(R.array.locale_canada_provinces_short);
			listStates = context.getResources().getStringArray(R.array.locale_usa_states);
			listStatesShort = context.getResources().getStringArray(R.array.locale_usa_states_short);
		}
		
		// Current values
		businessData = new Business[2];
		// Slot 0 has countryIndex 0 and slot 1 has countryIndex 1, matching the country spinner
		// positions and currentCountry.
		businessData[0] = new Business();
		businessData[0].countryIndex = 0;
		businessData[0].stateIndex = 0;

		businessData[1] = new Business();
		businessData[1].countryIndex = 1;
		businessData[1].stateIndex = 0;
		
		filterPc = new InputFilter[1];
		// Postal codes are capped at 6 characters and zip codes at 5 characters.
		filterPc[0] = new InputFilter.LengthFilter(6);
		
		filterZip = new InputFilter[1];
		filterZip[0] = new InputFilter.LengthFilter(5);
		
		listMatchedBusinesses = new ArrayList<Business>();
		listSegments = new ArrayList<Segment>();
		
		// Create handlers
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
	 * Must run after the child views are inflated and before update, isValid or clearContent,
	 * since those methods use the controls looked up here. The shown body always returns true.
	 */
	public boolean init(FragmentActivity activity)
	{
		fragmentActivity = activity;
		
		// A click on the view background clears every field error.
		setOnClickListener(errorHandler);
		
		// Layout controls
		lblBusinessSegment = (TextView)findViewById(R.id.business_segment);
		
		lblBusinessSegment.setOnClickListener(listenerSegmentDialog);
		
		// The dialog receives the same listSegments reference that getSegmentList returns.
		dialogSegments = new SegmentSelectionDialog(listSegments);
		dialogSegments.setDialogListener(listenerSegmentDialog);
		
		btnLeft = (Button)findViewById(R.id.business_button_left);
		// The arrow buttons stay hidden until update finds more than one match.
		btnLeft.setVisibility(View.GONE);
		btnLeft.setOnClickListener(matchHandler);
		
		lblBusinessFound = (TextView)findViewById(R.id.business_label_business_found);
		
		btnRight = (Button)findViewById(R.id.business_button_right);
		btnRight.setVisibility(View.GONE);
		btnRight.setOnClickListener(matchHandler);
		
		txtBusinessName = (EditText)findViewById(R.id.business_text_name);
		txtBusinessName.setOnClickListener(errorHandler);
		
		spinnerCountries = (Spinner)findViewById(R.id.business_spinner_countries);
		countriesAdapter = new SpinnerStringAdapter(activityContext, R.array.locale_countries, R.layout.control_spinner_item_light, R.layout.control_spinner_item_list_dark);
		spinnerCountries.setAdapter(countriesAdapter);
		spinnerCountries.setOnItemSelectedListener(countriesHandler);
		
		txtAddress = (EditText)findViewById(R.id.business_text_address);
		txtAddress.setOnClickListener(errorHandler);
		
		txtCity = (EditText)findViewById(R.id.business_text_city);
		txtCity.setOnClickListener(errorHandler);
		
		spinnerStates = (Spinner)findViewById(R.id.business_spinner_states);
		// Both adapters are built once. spinnerStates gets no adapter here; CountrySelectedHandler
		// installs the province or state adapter when a country is selected.
		statesAdapter = new SpinnerStringAdapter(activityContext, R.array.locale_usa_states, R.layout.control_spinner_item_light, R.layout.control_spinner_item_list_dark);
		provincesAdapter = new SpinnerStringAdapter(activityContext, R.array.locale_canada_provinces, R.layout.control_spinner_item_light, R.layout.control_spinner_item_list_dark);
		spinnerStates.setOnItemSelectedListener(statesHandler);
		
		txtPcZip = (EditText)findViewById(R.id.business_text_pczip);
		// The watcher uppercases the code and stores it in the active slot, while the editor
		// action runs validation when the user presses Done.
		txtPcZip.addTextChangedListener(pczipHandler);
		txtPcZip.setOnEditorActionListener(doneHandler);
		txtPcZip.setOnClickListener(errorHandler);
		
		// Footer
		btnBack = (ImageButton)findViewById(R.id.account_business_footer_button_back);
		btnBack.setOnClickListener(footerHandler);
		
		btnNext = (ImageButton)findViewById(R.id.account_business_footer_button_next);
		btnNext.setOnClickListener(footerHandler);
		
		return true;
	}
	
	// Change the current business values with the parameters
	private void updateLayout(Business newBusinessData)
	{		
		// First update the current country
		currentCountry = getCountryIndexFromString(newBusinessData.country);
		
		// Update model data
		businessData[currentCountry] = newBusinessData;
		
		// The incoming business's country string sets currentCountry, falling back to 0 when it
		// matches no entry of locale_countries. The business then replaces that slot, and its
		// countryIndex is forced to agree. For example, a country equal to the second array entry
		// sets currentCountry to 1 and overwrites businessData[1].
		Business b = businessData[currentCountry];
		b.countryIndex = currentCountry;
		
		// Update layout controls
		spinnerCountries.setSelection(b.countryIndex);
		countriesAdapter.notifyDataSetChanged();
		
		// This must come after currentCountry is set, because getStateIndexFromString chooses the
		// province or state lists from it. It accepts either the long or the short name.
		b.stateIndex = getStateIndexFromString(b.state);
		spinnerStates.setSelection(b.stateIndex);
		if (b.countryIndex==0)
		{
			provincesAdapter.notifyDataSetChanged();
		}
		else
		{		
			statesAdapter.notifyDataSetChanged();
		}
		
		// Update segment label
		Segment businessSegment = null;
		// All segments are scanned, so when ids repeat the last match wins. With no match, the
		// label keeps its previous text and only a log line is written.
		for (Segment s:listSegments)
		{
			if (s.id == b.segmentId)
			{
				businessSegment = s;
			}
		}
		
		if (businessSegment != null)
		{
			lblBusinessSegment.setText(businessSegment.name);
		}
		else
		{
			Log.d(TAG, "Cannot find matching segment.");	
		}
		
		
		txtBusinessName.setText(b.name);
		txtAddress.setText(b.address);
		txtCity.setText(b.city);
		// Filters go on before setText, because TextView applies its input filters to text set
		// this way; a stored code longer than 6 or 5 characters is cut to that length.
		txtPcZip.setFilters(b.countryIndex==0 ? filterPc : filterZip);
		txtPcZip.setText(b.pcZip);
	}
	
	/**
	 * The caller fills getList and then calls this. An empty list shows the no-business message,
	 * one match hides the arrows, and more matches show them. With 3 matches the label reads "1/3"
	 * plus the found message, and the first match is loaded into the form.
	 */
	public void update()
	{
		if (listMatchedBusinesses.size()==0)
		{
			btnLeft.setVisibility(View.GONE);
			lblBusinessFound.setText(R.string.account_business_no_business_found);
			btnRight.setVisibility(View.GONE);
		}
		else
		{
			if (listMatchedBusinesses.size()==1)
			{
				btnLeft.setVisibility(View.GONE);
				btnRight.setVisibility(View.GONE);
			}
			else
			{
				btnLeft.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
			}
			
			// Restart at the first match
			currentMatch = 0;
			
			String firstBusiness = String.valueOf(1);
			String totalBusiness = String.valueOf(listMatchedBusinesses.size());
			String message = activityContext.getString(R.string.account_business_business_found);
			lblBusinessFound.setText(firstBusiness + "/" + totalBusiness + " " + message);
			
			Business b = listMatchedBusinesses.get(currentMatch);
			updateLayout(b);
		}
	}
	
	@Override
	public boolean isValid()
	{
		// The checks run in order: segment, name, address, city, then code. The first failure sets
		// an error on that control, focuses it and returns false. The active slot is written only
		// when every check passes.
		boolean isValid = false;
		
		Business business = businessData[currentCountry];
		
		// Check the controls (segment, business name, address, city, pczip)
		String selectedSegmentString = lblBusinessSegment.getText().toString();
		Segment selectedSegment = null;
		for (int i=0; i<listSegments.size(); i++)
		{
			Segment comparableSegment = listSegments.get(i);
			if (selectedSegmentString.equals(comparableSegment.name))
			{
				selectedSegment = comparableSegment;
				break;
			}
		}
		
		if (selectedSegment==null)
		{
			Log.d(TAG, "lblBusinessSegment has not a valid selection.");
			
			lblBusinessSegment.setError(activityContext.getString(R.string.account_error_business_segment_empty));
			lblBusinessSegment.requestFocus();
		}
		else
		{
			String businessName = txtBusinessName.getText().toString().trim();
			if (businessName.isEmpty())
			{
				Log.d(TAG, "txtBusinessName is empty...");
				
				txtBusinessName.setError(activityContext.getString(R.string.account_error_business_name_empty));
				txtBusinessName.requestFocus();	
			}
			else
			{
				// The length limits apply after trimming: 128 characters for the name, and 64 each
				// for address and city.
				if (businessName.length()>128)
				{
					Log.d(TAG, "txtBusinessName length is bigger than 128 char...");
					
					txtBusinessName.setError(activityContext.getString(R.string.account_error_text_toolong_128));
					txtBusinessName.requestFocus();
				}
				else
				{
					String address = txtAddress.getText().toString().trim();
					if (address.isEmpty())
					{
						Log.d(TAG, "txtAddress is empty...");
						
						txtAddress.setError(activityContext.getString(R.string.account_error_business_address_empty));
						txtAddress.requestFocus();	
					}
					else
					{
						if (address.length()>64)
						{
							Log.d(TAG, "txtAddress length is bigger than 64 char...");
							
							txtAddress.setError(activityContext.getString(R.string.account_error_text_toolong_64));
							txtAddress.requestFocus();
						}
						else
						{
							String city = txtCity.getText().toString().trim();
							if (city.isEmpty())
							{
								Log.d(TAG, "txtCity is empty...");
								
								txtCity.setError(activityContext.getString(R.string.account_error_business_city_empty));
								txtCity.requestFocus();	
							}	
							else
							{
								if (city.length()>64)
								{
									Log.d(TAG, "txtCity length is bigger than 64 char...");
									
									txtCity.setError(activityContext.getString(R.string.account_error_text_toolong_64));
									txtCity.requestFocus();
								}
								else
								{
									String pcZip = txtPcZip.getText().toString().trim();
									if (pcZip.isEmpty())
									{
										Log.d(TAG, "txtPcZip is empty...");
										
										// The empty-field message names a postal code for country
										// 0 and a zip code otherwise.
										if (currentCountry==0)
										{
											txtPcZip.setError(activityContext.getString(R.string.account_error_business_pc_empty));
										}
										else
										{
											txtPcZip.setError(activityContext.getString(R.string.account_error_business_zip_empty));
										}
										txtPcZip.requestFocus();
									}
									else
									{
										if (currentCountry==0)
										{
											// The whole string must be a letter from a restricted
											// set, a digit, a letter, an optional single space, a
											// digit, a letter and a digit. For example, "K1A 0B1"
											// and "k1a0b1" both pass.
											if(!pcZip.matches("[abceghjklmnprstvxyABCEGHJKLMNPRSTVXY][0-9][abceghjklmnprstvwxyzABCEGHJKLMNPRSTVWXYZ](?: )?[0-9][abceghjklmnprstvwxyzABCEGHJKLMNPRSTVWXYZ][0-9]$"))
											{
												Log.d(TAG, "txtPcZip format is not a valid postal code...");
												
												txtPcZip.setError(activityContext.getString(R.string.account_error_business_pc_invalid));
												txtPcZip.requestFocus();	
												return false;
											}
										}
										else
										{
											// The code must be exactly five digits, because
											// matches() tests the whole string.
											if(!pcZip.matches("\\d{5}"))
											{
												Log.d(TAG, "txtPcZip format is not a valid zip code...");
												
												txtPcZip.setError(activityContext.getString(R.string.account_error_business_zip_invalid));
												txtPcZip.requestFocus();	
												return false;
											}
										}
										
										// Copy every variable in our business values
										business.segmentId = selectedSegment.id;
										business.segment = selectedSegment.name;
										business.name = businessName;
										business.city = listCountries[currentCountry];
										if (currentCountry==0)
										{
											business.country = "Canada";	
											business.state = listProvinces[business.stateIndex];
										}
										else
										{
											business.country = "USA";
											business.state = listStates[business.stateIndex];
										}
										business.address = address;
										business.city = city;
										business.pcZip = pcZip;
										
										isValid = true;
									}
								}
							}
						}
					}
				}
			}
		}
		
		return isValid;
	}
	
	/**
	 * Empties every text control, calls clear on both slots, moves both spinners back to their
	 * first entry and resets currentCountry to 0 before clearing the errors.
	 */
	public void clearContent()
	{
		// Clear texts
		lblBusinessSegment.setText("");
		txtBusinessName.setText("");
		txtBusinessName.requestFocus();
		
		txtAddress.setText("");
		txtCity.setText("");
		txtPcZip.setText("");
		
		for (Business b:businessData)
		{
			b.clear();
		}
		
		// Clear selection combo boxes
		spinnerCountries.setSelection(0);
		spinnerStates.setSelection(0);
		
		// Clear error messages
		currentCountry = 0;
		clearErrors();
	}
	
	private int getCountryIndexFromString(String country)
	{
		// Uses an exact, case-sensitive equals, so a null or unknown country never matches. The
		// loop leaves idx equal to the array length in that case, which is why idx is forced back
		// to 0.
		int idx = 0;
		boolean countryFound = false;
		
		for (idx=0; idx<listCountries.length; idx++)
		{
			String comparableCountry = listCountries[idx];
			if (comparableCountry.equals(country))
			{
				countryFound = true;
				break;
			}
		}
		
		if (!countryFound)
		{
			idx = 0;
			Log.d(TAG, "getCountryIndexFromString - Could not match country.");
		}
		
		return idx;
	}
	
	private int getStateIndexFromString(String state)
	{
		// The lists are chosen by currentCountry, the long names are searched first and then the
		// short ones, and 0 is the fallback. For example, a value equal to the sixth short name
		// returns 5.
		int idx = 0;
		boolean stateFound = false;
		
		// Very special treatments for America and Canada because they have 2 lists.
		String[] listLong = null;
		String[] listShort = null;
		if (currentCountry==0)
		{
			listLong = listProvinces;
			listShort = listProvincesShort;
		}
		else
		{
			listLong = listStates;
			listShort = listStatesShort;
		}
		
		// Try in the long list and break when found
		for (idx=0; idx<listLong.length; idx++)
		{
			String comparableState = listLong[idx];
			if (comparableState.equals(state))
			{
				stateFound = true;
				break;
			}
		}
		
		// If not found, try in short list or break when found
		if (!stateFound)
		{
			// The short search reuses idx from 0. After both searches fail, idx equals the short
			// list's length, so the reset below is required to avoid an out-of-range index.
			for (idx=0; idx<listShort.length; idx++)
			{
				String comparableState = listShort[idx];
				if (comparableState.equals(state))
				{
					stateFound = true;
					break;
				}
			}
		}
		
		// If no state wasn't found, just put index 0 anyway
		if (!stateFound)
		{
			idx = 0;
			Log.d(TAG, "getStateIndexFromString - Could not match state.");
		}
		
		return idx;
	}
	
	@Override
	public void onAttachedToFlipper()
	{
		// Each time the view is shown, the hints are restored and all errors are cleared. The code
		// field always gets the postal-code hint here, whatever country is selected.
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
	
	public void setOnFlowEventListener(AccountEvents.FlowListener h)
	{
		handlerFlow = h;
	}
	
	public void setOnProEventListener(AccountEvents.ProListener h)
	{
		handlerPro = h;
	}
	
	/**
	 * Returns the active country's slot, which is the one isValid filled.
	 */
	public Business getBusiness()
	{
		return businessData[currentCountry];
	}
	
	public ArrayList<Business> getList()
	{
		return listMatchedBusinesses;
	}
	
	public ArrayList<Segment> getSegmentList()
	{
		return listSegments;
	}
	
	/**
	 * Passing null to setError removes both the error message and its icon.
	 */
	private void clearErrors()
	{
		lblBusinessSegment.setError(null);
		txtBusinessName.setError(null);
		txtAddress.setError(null);
		txtCity.setError(null);
		txtPcZip.setError(null);
	}
	
	/** ***********************************************************************
	 * Event Handlers
	 * 
	 ************************************************************************ **/


//---------------------------------------------------------------------------
	class SegmentDialogListener implements View.OnClickListener, SegmentSelectionDialog.DialogListener 
	{
		@Override
		public void onClick(View v) 
	    {
			// The dialog is shown through the activity's support fragment manager under the tag
			// "segmentSelect", so init must have set fragmentActivity first.
			dialogSegments.show(fragmentActivity.getSupportFragmentManager(), "segmentSelect");
			
	    }
		
		@Override
		public void onSegmentSelected(Segment s) 
		{ 
			// Only the label text changes here; isValid maps the name back to a Segment later.
			lblBusinessSegment.setText(s.name);
		}
		
	}
	

//---------------------------------------------------------------------------
	class CountrySelectedHandler implements AdapterView.OnItemSelectedListener
	{
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	    {
			// The parent's INVALID_POSITION value of -1 is mapped to 0, so businessData is never
			// indexed with -1.
			currentCountry = parent.getSelectedItemPosition();
			if (currentCountry==-1)
			{
				currentCountry=0;
			}
			
			Business business = businessData[currentCountry];
			
			// if country is Canada
	        if (currentCountry==0)
	        {
	        	// The state spinner's adapter is swapped for each country, and the slot's stored
	        	// stateIndex is then restored.
	        	spinnerStates.setAdapter(provincesAdapter);
	        	
	        	int position = business.stateIndex;
	        	// With no stored province, selects the last province whose label starts with "Qu".
	        	// If none does, it stays at 0.
	        	if (business.stateIndex == 0 && (business.state == null || business.state.isEmpty()))
	        	{
	        		for (int i=0; i!=provincesAdapter.getCount(); i++)
	        		{
	        			if(provincesAdapter.getItem(i).toString().startsWith("Qu")){
	        				position = i; 
	        			}
	        		}
	        	}
	        	spinnerStates.setSelection(position);
	        	txtPcZip.setHint(activityContext.getString(R.string.account_business_hint_pc));
				txtPcZip.setFilters(filterPc);
	        }
	        else
	        {
	        	spinnerStates.setAdapter(statesAdapter);
	        	spinnerStates.setSelection(business.stateIndex);
	        	// A zip code uses a numeric keyboard. The Canada branch leaves the input type to
	        	// PcZipChangedHandler, which alternates it as the user types.
	        	txtPcZip.setInputType(InputType.TYPE_CLASS_NUMBER);
	        	txtPcZip.setHint(activityContext.getString(R.string.account_business_hint_zip));
				txtPcZip.setFilters(filterZip);
			}
			
			// Restores the code saved for this country. setText fires afterTextChanged, which
			// stores the text back into the same slot.
			txtPcZip.setText(business.pcZip);
			
			// Make sure the cursor is in the end of the field
			txtPcZip.setSelection(txtPcZip.length());
	    }

		@Override
		public void onNothingSelected(AdapterView<?> parent) 
		{
			
		}
	}
	
//---------------------------------------------------------------------------
	class StateSelectedHandler implements AdapterView.OnItemSelectedListener
	{
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	    {
	        // Positions past the end of the active name list are ignored, so stateIndex always
	        // stays a valid index into listProvinces or listStates.
	        int maxStates = 0;
	        if (currentCountry==0)
	        {
	            maxStates = listProvinces.length;
	        }
	        else
	        {
	            maxStates = listStates.length;
	        }
	        
			if (pos < maxStates)
			{
				Business business = businessData[currentCountry];
				business.stateIndex = pos;
			}
	    }

		@Override
		public void onNothingSelected(AdapterView<?> parent) 
		{
			
		}
	}
	
//---------------------------------------------------------------------------
	class PcZipChangedHandler implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence txtChanged, int start, int count, int lenAfter) 
		{
			
		}

		@Override
		public void onTextChanged(CharSequence txtChanged, int start, int before, int count) 
		{
			
		}

		@Override
		public void afterTextChanged(Editable txtChanged) 
		{
			// For country 0, the keyboard follows the cursor position. At even positions (0, 2, 4)
			// it shows uppercase letters and at odd positions digits, matching the letter-digit
			// pattern. For example, after "K1" the cursor is at 2, so a letter keyboard appears.
			if (currentCountry == 0)
			{
				if (txtPcZip.getSelectionStart() % 2 == 0)
				{
					txtPcZip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);			
				}
				else
				{
					txtPcZip.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			}
			
			String displayedText = txtChanged.toString();
			// Rewriting the Editable with clear and append re-enters this method once. The second
			// pass finds the text already uppercase and stops, so there is no loop. The stored
			// code is always the uppercase form.
			String upperText = displayedText.toUpperCase(FormatUtils.getDisplayLocale());
			if (!displayedText.equals(upperText))
			{
				txtChanged.clear();
				txtChanged.append(upperText);
			}

			Business business = businessData[currentCountry];
			business.pcZip = upperText;
		}
	}
	
//---------------------------------------------------------------------------
	class MatchScrollingHandler implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
	    {
			// Works only with at least two matches. Left from 0 wraps to the last entry and right
			// past the last entry wraps to 0; with 3 matches, pressing left at the first shows
			// "3/3".
			if (listMatchedBusinesses.size()>1)
			{
				if (v == btnLeft)
				{
					currentMatch--;
					if (currentMatch<0)
					{
						currentMatch=listMatchedBusinesses.size()-1;
					}
				}
				else if (v == btnRight)
				{
					currentMatch++;
					if (currentMatch>=listMatchedBusinesses.size())
					{
						currentMatch=0;
					}
				}
				
				String firstBusiness = String.valueOf(currentMatch+1);
				String totalBusiness = String.valueOf(listMatchedBusinesses.size());
				String message = activityContext.getString(R.string.account_business_business_found);
				lblBusinessFound.setText(firstBusiness + "/" + totalBusiness + " " + message);
				
				// Update the data matching the method specific parameter
				Business b = listMatchedBusinesses.get(currentMatch); 
				updateLayout(b);			
			}
	    }
	}
	

//---------------------------------------------------------------------------
	class ErrorHandler implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
	    { 
			// Clear all errors
			clearErrors();
	    }
	}
	
//---------------------------------------------------------------------------  		
	class DoneEventHandler implements TextView.OnEditorActionListener 
	{
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	    {
	        // Only the Done action runs validation, and the keyboard is hidden only when the form
	        // is valid. Both paths return true, so every editor action is consumed.
	        switch (actionId) 
	        {
		        case EditorInfo.IME_ACTION_DONE:
		        {
					if (!isValid())
					{
						Log.d(TAG, "The form has some invalid values...");
					}
					else
					{
						// Hide the keyboard if the form is valid
						InputMethodManager imm = (InputMethodManager) activityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(txtPcZip.getWindowToken(),0);
					}
					
		            return true;
		        }
	        }
	        
	        return true;
	    }
	}
	
//---------------------------------------------------------------------------
	class FooterEventHandler implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
	    {
			// Back clears errors and notifies the flow listener without validating. Next passes
			// the active slot to the pro listener only after isValid succeeds.
			if (v==btnBack)
			{
				clearErrors();
				
				// Send event to Parent Activity
				if (handlerFlow!=null) handlerFlow.onPrevious();
			}
			else if (v==btnNext)
			{
				// Form is ok, we can change the flow
				if (!isValid())
				{
					Log.d(TAG, "FooterEventHandler:onClick - Invalid data into form...");
				}
				else
				{
					clearErrors();
					
					// Send event to Parent Activity
					if (handlerPro!=null) handlerPro.onBusiness(getBusiness());
				}
			}
	    }
	}

	/**
	 * Drops the references held by this view. After this call the other methods must not run,
	 * because they use the fields set to null here and would throw a NullPointerException.
	 */
	public void destroy()
	{
		activityContext = null;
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
		handlerPro = null;
		
		listenerSegmentDialog = null;
	}
	
	/**
	 * A click listener that resets the whole form through clearContent.
	 */
	class ClearEventHandler implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
	    {
			clearContent();
	    }
	}
}
