package com.eldano.merchant.staff;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.Filter;

import com.eldano.model.Staff;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class StaffListFilter extends Filter {
	
	private static final String TAG = "StaffListFilter";

	private StaffListAdapter adapter;

	public StaffListFilter(StaffListAdapter adapter) {

		super();
		this.adapter = adapter;	
	}

	@Override
	protected FilterResults performFiltering(CharSequence filter) {

		FilterResults    results = new FilterResults();

		//If the filter prefix is empty, make a copy of the original list.
		if ((filter == null) || (filter.length() == 0)) {

			ArrayList<Staff> list = new ArrayList<Staff>(adapter.getDataSource());
			results.values = list;
			results.count = list.size();

		//Otherwise, create a new list holding the matching results.
		} else {

			//Prepare the filter.
			String filterStr = filter.toString().toLowerCase();
			ArrayList<Staff> newValues = new ArrayList<Staff>();

			//Go through all of the staff and check whether there is a match.
			for (Staff staff : adapter.getDataSource()) {

				//Skip null entries.
				if (staff == null) {
					Log.e(TAG, "performFiltering: The staff can't be null; something wrong happened in the list conversion.");
					continue;
				}

				//Split each field into words and check them in turn; add the staff on the first match.
				String[] fname = staff.firstName.split(" ");
				if (isMatch(filterStr, fname)) {
					newValues.add(staff);
					continue;
				}
				String[] lname = staff.lastName.split(" ");
				if (isMatch(filterStr, lname)) {
					newValues.add(staff);
					continue;
				}
				String[] posn = staff.position.split(" ");
				if (isMatch(filterStr, posn)) {
					newValues.add(staff);
					continue;
				}
				String[] phne = staff.phone.split(" ");
				if (isMatch(filterStr, phne)) {
					newValues.add(staff);
					continue;
				}
				String[] mail = staff.email.split(" ");
				if (isMatch(filterStr, mail)) {
					newValues.add(staff);
				}
			}

			//Update the result and return it.
			results.values = newValues;
			results.count = newValues.size();
		}

		return results;
	}
	
	/**
	 * True when any word, lowercased, contains the filter, e.g. "ann" matches "Joanne".
	 */
	private boolean isMatch(String filterStr, String[] words) {

		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			if (word.toLowerCase().contains(filterStr)) {
				return true;
			}
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {

		//Cast the results to obtain the filtered list.
		ArrayList<Staff> filteredList = (ArrayList<Staff>)results.values;

		//Pass the filtered results to the adapter.
		if (adapter != null) {
			// Runs on the UI thread; after destroy, late results are dropped.
			adapter.onFiltered(filteredList);
		}	
	}

	public void destroy() {

		adapter = null;
	}

}
