/*
 * Edits one Service through a form of name, group, location, price, duration and description
 * widgets. init binds the widgets, adapters and listeners; setService or onRestoreState then
 * copies the service into them with change tracking switched off. Once tracking is on, a text edit
 * or a spinner moved to a new position opens a save action mode; when it ends without a cancel,
 * isValid checks the name and price, copies the widgets into the service and calls
 * viewListener.onApplyChanges, and a failed check reopens the mode. A cancel from the menu, back
 * press or destroy sets actionModeCancelled, so the ending reloads the widgets from the unchanged
 * service instead.
 */
package com.eldano.merchant.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.ServiceProvider;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.ServiceFragment;
import com.eldano.model.LocationType;
import com.eldano.model.Profile;
import com.eldano.model.Service;
import com.eldano.model.ServiceGroup;
import com.eldano.ui.ServiceDurationSpinnerAdapter;
import com.eldano.ui.SpinnerStringAdapter;
import com.eldano.utils.FormatUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;

public class ViewDetailsRw extends ServiceView {
	private static final String TAG = "ViewDetails";
	/**
	 * Activity given to init, used to start action modes, hide the keyboard and forward back
	 * presses.
	 */
	private EldanoActivity parentActivity;
	private Context appContext;

	private ServiceProvider serviceProvider;
	/**
	 * Edited in place only by updateServiceFromUi, after isValid passes, so discarded edits never
	 * reach it.
	 */
	private Service currentService;
	private EditTextContentChanged textContentHandler;
	private SpinnerGroupChanged spinnerGroupHandler;
	private SpinnerLocationChanged spinnerLocationHandler;
	private SpinnerPriceChanged spinnerPriceHandler;
	private SpinnerDurationChanged spinnerDurationHandler;

	/**
	 * Non-null while the save mode is showing; each place that starts a mode checks it for null,
	 * so at most one mode is opened at a time.
	 */
	private ActionMode actionMode;
	private ActionModeHandler actionModeHandler;
	/**
	 * Set just before finishing the mode to mean discard; onDestroyActionMode reads it and then
	 * resets it to false.
	 */
	private boolean actionModeCancelled;
	
	private EditText txtName;
	private Spinner spinnerGroup;
	private Spinner spinnerLocation;
	private EditText txtPrice;
	private Spinner spinnerPrice;
	private Spinner spinnerDuration;
	private ServiceGroupSpinnerAdapter groupAdapter;
	private SpinnerStringAdapter locationAdapter; 
	private SpinnerStringAdapter priceAdapter; 
	private ServiceDurationSpinnerAdapter durationAdapter;
	private String[] serviceLocations;

	private EditText txtDescription;
	/**
	 * False while code fills the fields, so programmatic setText does not open the save mode.
	 */
	private boolean isTrackingTextChanges;

	/**
	 * Each listener opens the mode only for a position different from the one recorded here; code
	 * that selects a position records it, so its own selection callback does not count as a user
	 * change.
	 */
	private int spinnerGroupLastPosition;	
	private int spinnerLocationLastPosition;
	private int spinnerPriceLastPosition;
	private int spinnerDurationLastPosition;
	
	/**
	 * Last price parsed from the field or loaded from the service; the price focus listener falls
	 * back to it when parsing fails.
	 */
	private float editedPrice;
	
	
	//------------------------------------------------------------
	// Ctor and layout initialization
	//------------------------------------------------------------

    public ViewDetailsRw(Context context) {
        super(context);
        
        createLayout(context);
    }
    
    public ViewDetailsRw(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        createLayout(context);
    }
    
    public ViewDetailsRw(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        createLayout(context);
    }    
    
    @SuppressLint("NewApi")
	private void createLayout(Context context) {
    	// Kept for building adapters and error strings until destroy clears it.
    	appContext = context;
    	
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    	    setLayerType(LAYER_TYPE_SOFTWARE, null);
    	}
    	
    	// The listeners are built once per view; the one text watcher is shared by the name, price
    	// and description fields.
    	textContentHandler = new EditTextContentChanged();
    	spinnerGroupHandler = new SpinnerGroupChanged(); 
    	spinnerLocationHandler = new SpinnerLocationChanged();
    	spinnerPriceHandler = new SpinnerPriceChanged();
    	spinnerDurationHandler = new SpinnerDurationChanged();		
		

		Resources resources = getResources();
		// Order matters: index 0 is Home and index 1 Business, the mapping used both when loading
		// and when saving the location.
		serviceLocations = new String[] {
				resources.getString(R.string.service_option_at_home),
				resources.getString(R.string.service_option_at_business)
		};		
    }
    
	//------------------------------------------------------------
	// Implementation
	//------------------------------------------------------------
    
    @Override
	public boolean init(EldanoActivity activity) {
    	// Stays false when there is no profile; every widget and serviceProvider then stays null,
    	// so setService cannot be used.
    	boolean success = false;
    	
    	parentActivity = activity;

    	EldanoApp app = (EldanoApp) activity.getApplication();
    	Profile profile = app.getSession().getProfile();

    	if(profile == null) {
	       	app.closeSession(activity, true);
    	}
    	else {
    		serviceProvider = app.getDataProvider().getService();    		
    		
    		// Tracking stays off until a service is loaded, so nothing set during setup opens the
    		// save mode.
    		isTrackingTextChanges = false;
    		
    		txtName = (EditText) findViewById(R.id.service_details_text_name);
    		txtName.addTextChangedListener(textContentHandler);
    		
    		spinnerGroup = (Spinner) findViewById(R.id.service_spinner_groups);
    		groupAdapter = new ServiceGroupSpinnerAdapter(appContext, serviceProvider.getGroups());
    		spinnerGroup.setAdapter(groupAdapter);
    		spinnerGroup.setOnItemSelectedListener(spinnerGroupHandler);
    		spinnerGroupLastPosition = 0;
    		
    		spinnerLocation = (Spinner) findViewById(R.id.service_spinner_location);
    		locationAdapter = new SpinnerStringAdapter(appContext, serviceLocations);
    		spinnerLocation.setAdapter(locationAdapter);
    		spinnerLocation.setOnItemSelectedListener(spinnerLocationHandler);
    		spinnerLocationLastPosition = 0;
    		
    		txtPrice = (EditText) findViewById(R.id.service_text_price);
    		txtPrice.setOnFocusChangeListener(new PriceFocusListener());
    		txtPrice.addTextChangedListener(textContentHandler);
    		editedPrice = 0f;
    		
    		spinnerPrice = (Spinner) findViewById(R.id.service_spinner_price_options);
    		priceAdapter = new SpinnerStringAdapter(appContext, R.array.service_price_options);
    		spinnerPrice.setAdapter(priceAdapter);
    		// The price option spinner is disabled, yet its position is still recorded on every
    		// load.
    		spinnerPrice.setEnabled(false);
    		spinnerPrice.setOnItemSelectedListener(spinnerPriceHandler);
    		spinnerPriceLastPosition = 0;
    		
    		spinnerDuration = (Spinner) findViewById(R.id.service_spinner_duration);
    		durationAdapter = new ServiceDurationSpinnerAdapter(appContext);
    		spinnerDuration.setAdapter(durationAdapter);
    		spinnerDuration.setOnItemSelectedListener(spinnerDurationHandler);
    		spinnerDurationLastPosition = 0;
    		
    		txtDescription = (EditText) findViewById(R.id.service_text_description);
    		txtDescription.addTextChangedListener(textContentHandler);

    		txtName.requestFocus();
    		
    		actionModeHandler = new ActionModeHandler();
    		
            success = true;
    	}
    	
    	return success;
	}
    
	@Override
	public void onRestoreState(Bundle savedInstanceState) {
    	if(savedInstanceState != null) {
    		// Unlike setService, the group list is not reloaded before the update;
    		// updateUiFromService reloads it itself.
    		currentService = (Service)savedInstanceState.getParcelable("service");
    		updateUiFromService();
    	}		
	}	    
    
    private void updateUiFromService() {
    	if(currentService == null) {
    		Log.e(TAG, "The service associated to the view is null; can't updated the Ui.");
    	}
    	else {
    		// Every widget is written below with tracking off, and it is switched back on only at
    		// the end.
    		isTrackingTextChanges = false;
    		
    		txtName.setText(currentService.name);
    		txtName.setError(null);
    		
    		List<ServiceGroup> groups = serviceProvider.getGroups(); 
    		groupAdapter.setDataSource(groups);
    		// The first group is the default: with groups of ids 4, 7 and 9 and a service groupId
    		// of 7 the loop selects position 1, and with no match position 0 stays selected.
    		spinnerGroup.setSelection(0);
    		for(int i=0; i<groups.size(); ++i) {
    			ServiceGroup sg = groups.get(i);
    			
    			if(sg.groupId == currentService.groupId) {
    				spinnerGroup.setSelection(i);
    				break;
    			}
    		}
    		spinnerGroupLastPosition = spinnerGroup.getSelectedItemPosition();
    		
    		if(currentService.location == LocationType.Home)
    			spinnerLocation.setSelection(0);
    		else
    			spinnerLocation.setSelection(1);
    		spinnerLocationLastPosition = spinnerLocation.getSelectedItemPosition();    		

    		editedPrice = currentService.price;
    		String price;
    		// Without focus a zero price shows the free string; with focus the field shows the
    		// currency form even for zero.
    		if(!txtPrice.hasFocus()) {
	    		if(currentService.price == 0) {
	    			price = getResources().getString(R.string.common_price_free);
	    		}
	    		else {
	    			NumberFormat nf = FormatUtils.getCurrencyFormat();
	    			price = nf.format(currentService.price);
	    		}    		
	    		txtPrice.setText(price);
    		}
    		else {
    			NumberFormat nf = FormatUtils.getCurrencyFormat();
    			price = nf.format(editedPrice);
    			txtPrice.setText(price);
    		}
    		txtPrice.setError(null);
    		spinnerPriceLastPosition = spinnerPrice.getSelectedItemPosition();
    		
    		// The adapter maps the stored duration to a spinner position, and the reverse is used
    		// when saving.
    		spinnerDuration.setSelection(durationAdapter.getPositionForDuration(currentService.duration));
    		spinnerDurationLastPosition = spinnerDuration.getSelectedItemPosition();    		
    		
    		txtDescription.setText(currentService.shortDesc);
    		txtDescription.setError(null);
    		
        	// Moving focus to the name can make the price field lose focus and rewrite its text,
        	// which is why tracking is only switched on after this.
        	txtName.requestFocus();
        	isTrackingTextChanges = true;    		
    	}    	
    }
    
    /**
     * Copies the widgets into currentService in place; it runs only from isValid, after every
     * check passed.
     */
    private void updateServiceFromUi() {
    	if(currentService == null) {
    		Log.e(TAG, "The service associated to the view is null; can't updated the content.");
    	}
    	else {
    		currentService.name = txtName.getText().toString().trim();
    		
    		int groupSelected = spinnerGroup.getSelectedItemPosition();
    		// With no group selected, as with an empty group list, the service keeps its old group
    		// id and name.
    		if(groupSelected != Spinner.INVALID_POSITION) {
    			ServiceGroup sg = (ServiceGroup)groupAdapter.getItem(groupSelected);
    			currentService.groupId = sg.groupId;
    			currentService.groupName = sg.name;
    		}
    		
    		int locationSelected = spinnerLocation.getSelectedItemPosition(); 
    		if(locationSelected == 0)
    			currentService.location = LocationType.Home;
    		else
    			currentService.location = LocationType.Business;

    		int durationSelected = spinnerDuration.getSelectedItemPosition();
    		currentService.duration = durationAdapter.getDurationAt(durationSelected);
    		
    		// Text equal to the localized free string means 0; anything else goes through
    		// FormatUtils.parseCurrency.
    		String pricePicked = txtPrice.getText().toString().trim();
			float parsedPrice = 0;
			String strFree = getResources().getString(R.string.common_price_free);
    		if(pricePicked.equals(strFree)) {
    			parsedPrice = 0;
    		}
    		else {
    			parsedPrice = FormatUtils.parseCurrency(pricePicked.toString(), parsedPrice);
    		}
    		editedPrice = parsedPrice;
    		
    		currentService.price= editedPrice;    		
    		
    		currentService.shortDesc = txtDescription.getText().toString().trim();
    	}
    }
    
    /**
     * Checks the name first, so an empty name hides any price error. The price must be non-empty
     * and at most 10000 (the free string counts as 0): 10000 passes and 10000.01 fails. Errors are
     * shown on the field, and the service is updated only when all checks pass.
     */
    public boolean isValid() {
		boolean success = true;

		String name = txtName.getText().toString().trim();
		if(name.equals("")) {
			txtName.setError(appContext.getString(R.string.service_error_details_name_empty));
			success = false;
		}
		else {
			String priceText = txtPrice.getText().toString().trim();
			if(priceText.isEmpty()) {
				txtPrice.setError(getResources().getString(R.string.service_error_price_empty));
				txtPrice.requestFocus();
				success = false;				
			}
			else {
				float price = 0;
		   		String strFree = getResources().getString(R.string.common_price_free);
	    		if(priceText.equals(strFree)) {
	    			price = 0;
	    		}
				else {
					price = FormatUtils.parseCurrency(priceText.toString(), price);
					if(price > 10000) {
						txtPrice.setError(getResources().getString(R.string.service_error_price_exceed_max));
						txtPrice.requestFocus();
						success = false;
					}
				}

				if(success)
					updateServiceFromUi();				
			}
		}
		
		return success;
	}
    
    public Service getService() {
    	return currentService;
    }    
    
    /**
     * Needs a successful init, as the group adapter and the provider are set there; the group list
     * is reloaded before drawing.
     */
    @Override
    public void setService(Service s) {
    	currentService = s;
    	groupAdapter.setDataSource(serviceProvider.getGroups());
    	updateUiFromService();
    }
    
    public void destroy() {
    	// Finishing with the cancel flag set makes the mode's destroy callback discard the edits
    	// instead of validating and applying them.
    	if(actionMode != null) {
    		actionModeCancelled = true;
    		actionMode.finish();
    		actionMode = null;
    	}

    	appContext = null;
    	currentService = null;
    	serviceProvider = null;

		txtName = null;
		spinnerGroup = null;
		if(groupAdapter != null) {
			groupAdapter.destroy();
			groupAdapter = null;
		}
		spinnerLocation = null;
		locationAdapter = null;
		txtPrice.setOnFocusChangeListener(null);
		txtPrice = null;
		spinnerPrice = null;
		if(priceAdapter != null) {
			priceAdapter.destroy();
			priceAdapter = null;
		}
		spinnerDuration = null;
		if(durationAdapter != null) {
			durationAdapter.destroy();
			durationAdapter = null;
		}
		txtDescription = null;
		textContentHandler = null;
    }
    
    /**
     * With no mode open, back leaves the editor; with one open, it discards the edits like the
     * cancel item and hides the keyboard.
     */
    public void onBackPressed() {
    	if(actionMode == null) {
    		// A service that was never saved has no summary to go back to
			if(currentService.serviceId == -1) {
				parentActivity.onBackPressed();				
			}
			else {
				viewListener.onViewStateChanged(ServiceFragment.ViewState.Summary);
			}
    	}
		else {
			actionModeCancelled = true;
			if(actionMode != null) {
				actionMode.finish();
			}
			clearKeyboard();
		}    	
    }
    
	/**
	 * Hides the soft keyboard of whichever view has focus, and does nothing when no view is
	 * focused.
	 */
	protected void clearKeyboard() {
		View view = parentActivity.getCurrentFocus();
		
	    if (view != null) {
	        InputMethodManager imm = (InputMethodManager)parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}

	//------------------------------------------------------------
	// Helper classes
	//------------------------------------------------------------
	
    class EditTextContentChanged implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence txtChanged, int start, int count, int lenAfter) {
		}

		@Override
		public void onTextChanged(CharSequence txtChanged, int start, int after, int count) {
	   	}

		/**
		 * Only this method reacts; any edit of the name, price or description opens the save mode
		 * once tracking is on.
		 */
		@Override
		public void afterTextChanged(Editable txtChanged) {
			if(isTrackingTextChanges && actionMode == null) {
				// Appropriate time to start the ActionMode
				actionMode = parentActivity.startActionMode(actionModeHandler);
				actionMode.setTitle(R.string.common_menu_save);
			}			
		}    	
    };
    
	/**
	 * Callback of the save mode: the cancel item marks a discard and finishes the mode, while
	 * every other way the mode ends counts as a save.
	 */
	public class ActionModeHandler implements ActionMode.Callback {
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.service_action_details, menu);
	        return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the framework the menu was left unchanged after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean eventHandled = true;
			
			switch(item.getItemId()) {
			case R.id.item_cancel_changes:
				actionModeCancelled = true;
				if(actionMode != null) {
					actionMode.finish();
				}
				break;
				
			default:
				// Other item ids are left unhandled, so the framework may process them.
				eventHandled = false;
				break;
			}
			
			return eventHandled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if(!actionModeCancelled) {
				// A failed check keeps the field errors showing and reopens the mode after 100 ms;
				// by then this callback has cleared actionMode, so the runnable's null check lets
				// the new mode start.
				if(isValid()) {
					viewListener.onApplyChanges();
				}
				else {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							if(actionMode == null) {
								actionMode = parentActivity.startActionMode(actionModeHandler);
								actionMode.setTitle(R.string.common_menu_save);
							}
						}	
					};
					postDelayed(r, 100);								
				}
			}
			else {
				// Reloading from the unchanged service restores every widget and clears the field
				// errors.
				clearKeyboard();
				updateUiFromService();
			}
			
			// Reset in both branches, so the next mode ends as a save unless it is cancelled
			// again.
			actionModeCancelled = false;
			actionMode = null;
		}    	
		
	}
	
	/**
	 * While focused, the price shows as plain "0.00" text for editing; on losing focus it is
	 * parsed back, cut to two decimals and shown in the currency form or as the free string.
	 */
	class PriceFocusListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {

				DecimalFormatSymbols localizedSymbols = new DecimalFormatSymbols();
				// The '.' separator is forced whatever the locale: a price of 12.5 shows as
				// "12.50".
				localizedSymbols.setDecimalSeparator('.');
				DecimalFormat priceFormat = new DecimalFormat("0.00", localizedSymbols);
				
				String priceInput = priceFormat.format(currentService.price);
				txtPrice.setText(priceInput);
				
				// Posted, so the cursor moves to the end after this focus callback has returned.
				v.post(new Runnable() {
					@Override
					public void run() {
						txtPrice.setSelection(txtPrice.length());						
					}
				});
			}
			else {
				float price = 0.0f;
				try {
					// Parse back, and apply restraint of only keeping two decimals, not rounded
					price = FormatUtils.parseCurrency(txtPrice.getText().toString().trim(), editedPrice);
					editedPrice = price;
				}
				catch(NumberFormatException e) {
					// Text that does not parse falls back to the last good price.
					price = editedPrice;
				}
				
				
				// A zero price shows the free string rather than a currency amount.
				if(price == 0.0f) {
					txtPrice.setText(R.string.common_price_free);
				}
				else {
		   			NumberFormat priceDecFormat = FormatUtils.getCurrencyFormat();

		   			DecimalFormatSymbols localizedSymbols = new DecimalFormatSymbols();
	    			localizedSymbols.setDecimalSeparator('.');
	    			DecimalFormat df = new DecimalFormat("0.00", localizedSymbols);
	    			// FLOOR applied to a BigDecimal made from the float's decimal string
	    			// truncates: 12.349 becomes "12.34" and is then shown in the currency form.
	    			df.setRoundingMode(RoundingMode.FLOOR);
	    			
	    			String monetaryStringToParse = df.format(new BigDecimal(Float.toString(price)));
	    			price = Float.valueOf(monetaryStringToParse);
					
					txtPrice.setText(priceDecFormat.format(price));
				}
			}
		}
	}	

	/**
	 * Selections made by code are recorded first, so the callback they trigger matches the last
	 * position; a change made while a mode is already open does not update the recorded position.
	 */
	class SpinnerGroupChanged implements AdapterView.OnItemSelectedListener  {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			if(spinnerGroupLastPosition != position && actionMode == null) {
				// Appropriate time to start the ActionMode
				actionMode = parentActivity.startActionMode(actionModeHandler);
				actionMode.setTitle(R.string.common_menu_save);
				spinnerGroupLastPosition = position;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	}
	
	/**
	 * Same rule as the group spinner, for position 0 (Home) and 1 (Business).
	 */
	class SpinnerLocationChanged implements AdapterView.OnItemSelectedListener  {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			if(spinnerLocationLastPosition != position && actionMode == null) {
				// Appropriate time to start the ActionMode
				actionMode = parentActivity.startActionMode(actionModeHandler);
				actionMode.setTitle(R.string.common_menu_save);
				spinnerLocationLastPosition = position;
			}			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	}	
	
	/**
	 * Same rule; the spinner is disabled in init, so only code moves it.
	 */
	class SpinnerPriceChanged implements AdapterView.OnItemSelectedListener  {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			if(spinnerPriceLastPosition != position && actionMode == null) {
				// Appropriate time to start the ActionMode
				actionMode = parentActivity.startActionMode(actionModeHandler);
				actionMode.setTitle(R.string.common_menu_save);
				spinnerPriceLastPosition = position;
			}			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	}
	
	/**
	 * Same rule for the duration spinner, whose positions the duration adapter maps.
	 */
	class SpinnerDurationChanged implements AdapterView.OnItemSelectedListener  {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			if(spinnerDurationLastPosition != position && actionMode == null) {
				// Appropriate time to start the ActionMode
				actionMode = parentActivity.startActionMode(actionModeHandler);
				actionMode.setTitle(R.string.common_menu_save);
				spinnerDurationLastPosition = position;
			}			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	}		
}
