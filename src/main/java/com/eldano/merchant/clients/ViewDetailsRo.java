/*
 * Shows a read-only summary of one client's contact and address fields. The constructors load the
 * country, province and state name arrays from resources, but only at runtime and not in the
 * layout editor. init binds the TextViews once a session profile exists, and it must run before
 * setClient or onRestoreState, because both of those feed updateUiFromClient, which writes into
 * those views. Country and state codes on the client are turned into display names by scanning
 * parallel code arrays, and empty fields show a "none" hint. destroy drops the client and all view
 * references.
 */
package com.eldano.merchant.clients;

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
import com.eldano.model.Client;
import com.eldano.model.Profile;

public class ViewDetailsRo extends ClientView {

	private static final String TAG = "ViewDetailsRo";

	/**
	 * These are indices into the country arrays. Index 0 is treated as Canada and selects the
	 * province lists; any other index selects the US state lists. COUNTRY_MAX is not read in this
	 * class.
	 */
	protected static final int COUNTRY_CANADA = 0;
	protected static final int COUNTRY_USA = 1;
	protected static final int COUNTRY_MAX = 2;

	/**
	 * Holds the client being shown. It is set by setClient or restored from the saved bundle.
	 */
	private Client currentClient;
	/**
	 * These arrays are parallel: entry i of each long-name array is the display name for the code
	 * at entry i of its matching short or codes array.
	 */
	private String[] listCountries;
	private String[] listCountriesCodes;
	private String[] listProvinces;
	private String[] listProvincesShort;
	private String[] listStates;
	private String[] listStatesShort;

	private TextView txtName;
	private TextView txtPhone;
	private TextView txtMobile;
	private TextView txtEmail;
	private TextView txtAddress;
	private TextView txtCity;
	private TextView txtState;
	private TextView txtPcZip;
	private TextView txtCountry;
	private TextView txtNote;
	private TextView labelState;
	/**
	 * Holds the state label's layout text, captured in init. updateUiFromClient restores it after
	 * a Canadian client switched the label to the province caption.
	 */
	private CharSequence labelStateCaption;

	public ViewDetailsRo(Context context) {
		super(context);
		createLayout(context);
	}

	public ViewDetailsRo(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}

	public ViewDetailsRo(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		createLayout(context);
	}

	/**
	 * Uses a software layer on API 11 and later, then loads the localization arrays. In edit mode
	 * the arrays stay null.
	 */
	@SuppressLint("NewApi")
	private void createLayout(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Link to the localization data
		if (!isInEditMode()) {
			listCountries = context.getResources().getStringArray(
					R.array.locale_countries);
			listCountriesCodes = context.getResources().getStringArray(
					R.array.locale_countries_codes);
			listProvinces = context.getResources().getStringArray(
					R.array.locale_canada_provinces);
			listProvincesShort = context.getResources().getStringArray(
					R.array.locale_canada_provinces_short);
			listStates = context.getResources().getStringArray(
					R.array.locale_usa_states);
			listStatesShort = context.getResources().getStringArray(
					R.array.locale_usa_states_short);
		}
	}

	/**
	 * Returns false and closes the session when no profile is logged in. Otherwise it binds every
	 * label and returns true.
	 */
	@Override
	public boolean init(EldanoActivity bzActivity) {

		EldanoApp eldanoApp = (EldanoApp) bzActivity.getApplication();
		Profile profile = eldanoApp.getSession().getProfile();
		boolean isViewReady = false;

		if (profile == null) {
			eldanoApp.closeSession(bzActivity, true);
		} else {
			// Link to the UI controls
			txtName = (TextView) findViewById(R.id.client_details_label_name);
			txtPhone = (TextView) findViewById(R.id.client_details_label_phone);
			txtMobile = (TextView) findViewById(R.id.client_details_label_mobile);
			txtEmail = (TextView) findViewById(R.id.client_details_label_email);
			txtAddress = (TextView) findViewById(R.id.client_details_label_address);
			txtCity = (TextView) findViewById(R.id.client_details_label_city);
			txtState = (TextView) findViewById(R.id.client_details_label_state);
			txtPcZip = (TextView) findViewById(R.id.client_details_label_zip);
			txtCountry = (TextView) findViewById(R.id.client_details_label_country);
			labelState = (TextView) findViewById(R.id.client_details_label_state_description);
			// Read before any client is shown, so it holds the layout's default caption.
			labelStateCaption = labelState.getText();
			txtNote = (TextView) findViewById(R.id.client_details_label_note);
			isViewReady = true;
		}

		return isViewReady;
	}

	/**
	 * Restores the client stored under the key "client" and redraws the view. A null bundle leaves
	 * the view unchanged.
	 */
	@Override
	public void onRestoreState(Bundle bundle) {
		if (bundle != null) {
			currentClient = (Client) bundle.getParcelable("client");
			updateUiFromClient();
		}
	}

	@Override
	public void setClient(Client client) {
		currentClient = client;
		updateUiFromClient();
	}

	/**
	 * Writes each client field into its TextView and substitutes the "none" hint for empty
	 * strings. If no client is set, it only logs an error.
	 */
	private void updateUiFromClient() {

		if (currentClient == null) {
			Log.e(TAG,
					"The client associated to the view is null; can't updated the Ui.");
		} else {
			txtName.setText(currentClient.firstName + " "
					+ currentClient.lastName);
			if (currentClient.phone.equals("")) {
				txtPhone.setText(R.string.client_option_details_hint_none);
			} else {
				txtPhone.setText(currentClient.phone);
			}
			if (currentClient.mobile.equals("")) {
				txtMobile.setText(R.string.client_option_details_hint_none);
			} else {
				txtMobile.setText(currentClient.mobile);
			}
			if (currentClient.email.equals("")) {
				txtEmail.setText(R.string.client_option_details_hint_none);
			} else {
				txtEmail.setText(currentClient.email);
			}
			if (currentClient.address.equals("")) {
				txtAddress.setText(R.string.client_option_details_hint_none);
			} else {
				txtAddress.setText(currentClient.address);
			}
			if (currentClient.city.equals("")) {
				txtCity.setText(R.string.client_option_details_hint_none);
			} else {
				txtCity.setText(currentClient.city);
			}

			// The country is resolved first because its index decides which state list is
			// searched. For example, a code found at position 1 gives index 1 (COUNTRY_USA), so
			// the state's short code is matched in listStatesShort and its name is taken from
			// listStates.
			int indexCountry = getCountryIndexFromString(currentClient.country);
			String countryName = listCountries[indexCountry];
			int indexState = getStateIndexFromString(indexCountry,
					currentClient.state);
			// A name is computed even for an empty state, where the lookup returns 0, but it is
			// only displayed when the state is set.
			String stateName = "";
			if (indexCountry == COUNTRY_CANADA) {
				stateName = listProvinces[indexState];
			} else {
				stateName = listStates[indexState];
			}

			if (currentClient.state.equals("")) {
				txtState.setText(R.string.client_option_details_hint_none);
			} else {
				txtState.setText(stateName);
			}
			if (currentClient.zipCode.equals("")) {
				txtPcZip.setText(R.string.client_option_details_hint_none);
			} else {
				txtPcZip.setText(currentClient.zipCode);
			}
			// The caption is reset on every update, so a view reused after a Canadian client does
			// not keep the province title.
			labelState.setText(labelStateCaption);
			if (currentClient.country.equals("")) {
				txtCountry.setText(R.string.client_option_details_hint_none);
			} else {
				txtCountry.setText(countryName);
				// If canada check to change the state -> province title
				if (indexCountry == COUNTRY_CANADA) {
					labelState.setText(R.string.client_option_details_hint_province);
				}
			}
			if (currentClient.note.equals("")) {
				txtNote.setText(R.string.client_option_details_hint_nonote);
			} else {
				txtNote.setText(currentClient.note);
			}
		}
	}

	/**
	 * Nulls all references. The view needs init again before another client can be displayed.
	 */
	public void destroy() {
		currentClient = null;
		txtName = null;
		txtPhone = null;
		txtMobile = null;
		txtEmail = null;
		txtAddress = null;
		txtCity = null;
		txtState = null;
		txtPcZip = null;
		txtCountry = null;
		labelState = null;
		txtNote = null;
	}

	/**
	 * Scans the code array for an exact match. An empty or unknown code yields 0, which is the
	 * same index as Canada; a match at position 1 returns 1.
	 */
	private int getCountryIndexFromString(String theCountry) {
		boolean isFound = false;
		int result = 0;

		if (!theCountry.equals("")) {
			int index = 0;
			for (; index < listCountries.length; index++) {
				if (listCountriesCodes[index].equals(theCountry)) {
					isFound = true;
					break;
				}
			}
			result = isFound ? index : 0;
		}
		return result;
	}

	/**
	 * Picks the province lists for country 0 and the US state lists otherwise, then returns the
	 * position of the matching short code. An empty or unmatched code returns 0, so it maps to the
	 * first name in the chosen list.
	 */
	private int getStateIndexFromString(int currentCountry, String current) {
		int result = 0;

		if (!current.equals("")) {

			boolean isFound = false;
			String[] theList;
			String[] theListShort;

			if (currentCountry == COUNTRY_CANADA) {
				theList = listProvinces;
				theListShort = listProvincesShort;
			} else {
				theList = listStates;
				theListShort = listStatesShort;
			}

			int index = 0;
			for (; index < theList.length; index++) {
				if (theListShort[index].equals(current)) {
					isFound = true;
					break;
				}
			}
			result = isFound ? index : 0;
		}
		return result;
	}
}
