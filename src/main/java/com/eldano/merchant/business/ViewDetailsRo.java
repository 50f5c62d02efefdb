/*
 * Shows the details of one business in a view whose widgets are only read, never edited. The
 * constructors call createLayout, which loads the country and state name arrays from resources.
 * init then binds the widgets. setBusiness or onRestoreState stores the business and calls
 * updateUiFromBusiness. That method turns the stored country and state codes into display names by
 * matching positions in parallel arrays. Tapping the API key row opens a share dialog.
 */
package com.eldano.merchant.business;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.ShareApiDialog;
import com.eldano.model.Business;
import com.eldano.model.Profile;

public class ViewDetailsRo extends BusinessView {
	
	// static
	private static final String TAG = "ViewDetailsRo";
	/**
	 * These are positions in the country arrays. Index 0 selects the Canadian province lists, and
	 * any other index selects the US state lists.
	 */
	protected static final int COUNTRY_CANADA = 0;
	protected static final int COUNTRY_USA = 1;
	protected static final int COUNTRY_MAX = 2;
	
	// activity
	private EldanoActivity activity;

	// widgets
	private TextView txtBusinessName;
	private TextView txtBusinessType;
	private TextView txtContactName;
	private TextView txtPhone;
	private TextView txtStreet;
	private TextView txtTimeZone;
	private TextView txtLinkWeb;
	private TextView txtLinkEldano;
	private TextView txtApiKey;
	private TextView txtAddress;
	private TextView txtShortDesc;
	private RelativeLayout layoutWeb;
	private RelativeLayout layoutEldano;
	private RelativeLayout layoutApi;

	// business
	private Business currentBusiness;
	
	// list of locale arrays
	private String[] listCountries;
	/**
	 * This runs parallel to listCountries. The lookup loop is bounded by listCountries.length but
	 * reads this array, so it must be at least as long.
	 */
	private String[] listCountriesCodes;
	private String[] listProvinces;
	/**
	 * This runs parallel to listProvinces, and listStatesShort runs parallel to listStates in the
	 * same way. Matching a short code at index i gives the name at index i.
	 */
	private String[] listProvincesShort;
	private String[] listStates;
	private String[] listStatesShort;

	//-----

	public ViewDetailsRo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor goes through createLayout, so the arrays are loaded before init or
		// setBusiness can use them.
		createLayout(context);
	}

	public ViewDetailsRo(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}

	public ViewDetailsRo(Context context) {
		super(context);
		createLayout(context);
	}

	@SuppressLint("NewApi")
	private void createLayout(Context context) {
		
		// Render this view in software.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// In the layout editor the arrays stay null, so only the static layout can be previewed
		// there.
		if (!this.isInEditMode()) {
			listCountries = context.getResources().getStringArray(R.array.locale_countries);
			listCountriesCodes = context.getResources().getStringArray(R.array.locale_countries_codes);
			listProvinces = context.getResources().getStringArray(R.array.locale_canada_provinces);
			listProvincesShort = context.getResources().getStringArray(R.array.locale_canada_provinces_short);
			listStates = context.getResources().getStringArray(R.array.locale_usa_states);
			listStatesShort = context.getResources().getStringArray(R.array.locale_usa_states_short);			
		}
	}

	@Override
	public boolean init(EldanoActivity theActivity) {
		boolean ok = true;
		activity = theActivity;

		EldanoApp app = (EldanoApp) activity.getApplication();
		Profile profile = app.getSession().getProfile();
		// With no profile the session is closed, false is returned and no widgets are bound.
		// Callers should not pass a business to a view whose init failed.
		if (profile == null) {
			app.closeSession(activity, true);
			ok = false;
		} else {
			layoutWeb = (RelativeLayout) findViewById(R.id.business_details_link_web);
			layoutEldano = (RelativeLayout) findViewById(R.id.business_details_link_eldano);
			layoutApi = (RelativeLayout) findViewById(R.id.business_details_apikey);
			layoutApi.setOnClickListener(new ShareApiClickHandler());

			txtBusinessName = (TextView) findViewById(R.id.business_details_label_business_name);
			txtBusinessType = (TextView) findViewById(R.id.business_details_label_business_type);
			txtContactName = (TextView) findViewById(R.id.business_details_label_contact_name);
			txtPhone = (TextView) findViewById(R.id.business_details_label_phone);
			txtStreet = (TextView) findViewById(R.id.business_details_label_street);
			txtAddress = (TextView) findViewById(R.id.business_details_label_address);
			txtTimeZone = (TextView) findViewById(R.id.business_details_label_time_zone);
			txtLinkWeb = (TextView) findViewById(R.id.business_details_label_link_web);
			txtLinkEldano = (TextView) findViewById(R.id.business_details_label_link_eldano);
			txtApiKey = (TextView) findViewById(R.id.business_details_label_apikey);
			txtShortDesc = (TextView) findViewById(R.id.business_details_label_short_desc);

		}
		return ok;
	}

	@Override
	public void onRestoreState(Bundle state) {
		if (state != null) {
			// If the bundle lacks "businessState", currentBusiness becomes null and
			// updateUiFromBusiness only logs the error.
			currentBusiness = state.getParcelable("businessState");
			updateUiFromBusiness();
		}
	}

	private void updateUiFromBusiness() {
		
		if (currentBusiness == null) {
			Log.e(TAG, "The business associated to the view is null; can't updated the Ui.");
		} else {
			txtBusinessName.setText(currentBusiness.name);
			txtBusinessType.setText(currentBusiness.segmentName);
			txtContactName.setText(currentBusiness.contactFirstName + " " + currentBusiness.contactLastName);
			txtPhone.setText(currentBusiness.phone);
			
			// Both lookups fall back to index 0. For an unknown country code, the country index is
			// 0, which is treated as Canada. The state code is then searched in the province list,
			// and an unmatched code shows the first province.
			int indexCountry = getCountryIndexFromString(currentBusiness.country);
			String countryName = listCountries[indexCountry];
			int indexState = getStateIndexFromString(indexCountry, currentBusiness.state);
			String stateName;
			if (indexCountry == COUNTRY_CANADA) {
				stateName = listProvinces[indexState];
			} else {
				stateName = listStates[indexState];
			}
			txtStreet.setText(currentBusiness.address);
			// The line reads as zip, city, state name and country name, joined by " | ".
			txtAddress.setText(currentBusiness.zipCode + " | " + currentBusiness.city + " | " + stateName + " | " + countryName);
			
			txtTimeZone.setText(currentBusiness.timeZone);

			// linkWeb, linkEldano, apiKey and shortDescription must be non-null here. An empty
			// string hides the whole row rather than showing a blank value.
			if (currentBusiness.linkWeb.equals("")) {
				layoutWeb.setVisibility(View.GONE);
			} else {
				txtLinkWeb.setText(currentBusiness.linkWeb);
				layoutWeb.setVisibility(View.VISIBLE);
			}
			
			if (currentBusiness.linkEldano.equals("")) {
				layoutEldano.setVisibility(View.GONE);
			} else {
				txtLinkEldano.setText(currentBusiness.linkEldano);
				layoutEldano.setVisibility(View.VISIBLE);
			}
			
			if (currentBusiness.apiKey.equals("")) {
				layoutApi.setVisibility(View.GONE);
			} else {
				txtApiKey.setText(currentBusiness.apiKey);
				layoutApi.setVisibility(View.VISIBLE);
			}

			if (currentBusiness.shortDescription.equals("")) {
				// An empty description shows a placeholder text instead of hiding the row, unlike
				// the three rows above.
				txtShortDesc.setText(R.string.business_option_details_short_desc_missing);
			} else {
				txtShortDesc.setText(currentBusiness.shortDescription);
			}
		}
	}

	@Override
	public void setBusiness(Business business) {
		this.currentBusiness = business;
		updateUiFromBusiness();
	}

	/**
	 * Only the business and the text views are cleared. The layouts, the activity and the locale
	 * arrays keep their references.
	 */
	public void destroy() {
		currentBusiness = null;
		
		txtBusinessName = null;
		txtBusinessType = null;
		txtContactName = null;
		txtPhone = null;
		txtStreet = null;
		txtAddress = null;
		txtTimeZone = null;
		txtLinkWeb = null;
		txtLinkEldano = null;
		txtApiKey = null;
		txtShortDesc = null;
	}

	/**
	 * 
	 * Gets the selection index that corresponds to the country from the country list.
	 */
	private int getCountryIndexFromString(String country) {
		// An empty code returns 0 without searching. A null code throws on equals.
		int idx = 0;
		boolean found = false;
		
		if (!country.equals("")) {
			for (idx = 0; idx < listCountries.length; idx++) {
				if (listCountriesCodes[idx].equals(country)) {
					found = true;
					break;
				}
			}
			// When nothing matches, the loop ends with idx equal to the length, so it is reset to
			// 0 to stay a valid index.
			idx = found ? idx : 0;
		}
		
		return idx;
	}
	
	
	/**
	 * 
	 * Gets the selection index that corresponds to the state
	 * or province from the state list depending on the currently
	 * selected country.
	 */
	private int getStateIndexFromString(int currentCountry, String state) {
		int idx = 0;
		boolean found = false;

		if (!state.equals("")) {
			String[] listLong;
			String[] listShort;
			// Only COUNTRY_CANADA picks the provinces, so every other country index uses the US
			// state lists.
			if (currentCountry == COUNTRY_CANADA) {
				listLong = listProvinces;
				listShort = listProvincesShort;
			} else {
				listLong = listStates;
				listShort = listStatesShort;
			}
			
			for (idx = 0; idx < listLong.length; idx++) {
				if (listShort[idx].equals(state)) {
					found = true;
					break;
				}
			}
			// The same reset as for countries. A missing code maps to the first entry of the
			// chosen list rather than past its end.
			idx = found ? idx : 0;
		}

		return idx;
	}
	
	
	//-----
	
	
	private class ShareApiClickHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			ShareApiDialog dialogShareApi = new ShareApiDialog();
			// Looking up the tag keeps a second tap from stacking another dialog while one with
			// tag "shareApi" is still attached.
			Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("shareApi");
			if (dialog == null) {
				// The key is read back from the TextView, which updateUiFromBusiness filled only
				// when apiKey was non-empty. That is also the only case in which this row is
				// visible and can be tapped.
				dialogShareApi.setApiKey(txtApiKey.getText().toString());
				dialogShareApi.show(activity.getSupportFragmentManager(), "shareApi");
			}
		}
	}
	
	
}
