package com.eldano.merchant.business;

import android.util.Log;
import android.widget.Filter;

import com.eldano.dal.TimeZoneProvider;
import com.eldano.utils.FormatUtils;

import java.util.ArrayList;

/**
 * A filter for the time zone list. It keeps the time zones whose readable
 * code has a word containing the typed text.
 */
public class TimeListFilter extends Filter {
	private static final String TAG = "TimeListFilter";

	private TimeZoneListAdapter adapterList;
	private ArrayList<TimeZoneProvider.EldanoTimeZone> unfilteredList;

	public TimeListFilter(TimeZoneListAdapter staffList) { 
		this.adapterList = staffList;
		// A copy of the adapter's list is taken at construction. Later changes to that list are
		// not seen here unless notifyDataSetInvalidated runs.
		this.unfilteredList = new ArrayList<TimeZoneProvider.EldanoTimeZone>(adapterList.getList());
	}

	/**
	 * Invoked in a worker thread to filter the data according to the
	 * constraint. Subclasses must implement this method to perform the
	 * filtering operation. Results computed by the filtering operation must be
	 * returned as a {@link android.widget.Filter.FilterResults} that will then be passed
	 * to {@link #publishResults} for publishing.
	 *
	 * @param prefix The constraint used to filter the data
	 * @return the results of the filtering operation
	 *
	 * @see #filter 
	 * @see #publishResults
	 * @see android.widget.Filter.FilterResults
	 */
	protected FilterResults performFiltering(CharSequence prefix) {
		FilterResults results = new FilterResults();

		// A null or empty constraint returns the unfiltered list object itself, not a copy, and
		// the adapter then displays that same list.
		if (prefix == null || prefix.length() == 0) {
			results.values = unfilteredList;
			results.count = unfilteredList.size();
		} else {
			// The typed text and each word are lower-cased with the same display locale, so
			// matching ignores case.
			String prefixString = prefix.toString().toLowerCase(FormatUtils.getDisplayLocale());
			ArrayList<TimeZoneProvider.EldanoTimeZone> newValues = new ArrayList<TimeZoneProvider.EldanoTimeZone>();

			for (TimeZoneProvider.EldanoTimeZone t: unfilteredList) {
				// Null entries are logged and left out of the results.
				if(t == null) {
					Log.e(TAG, "performFiltering: The segment can't be null; something wrong happened in the list conversion.");
				} else {
					// Words are split on single spaces, so typed text that contains a space never
					// matches. Any substring counts: "ast" matches the word "Eastern".
					String[] words = t.code_human.split(" ");
					if(isMatch(prefixString, words)) {
						newValues.add(t);
					}
				}
			}

			results.values = newValues;
			results.count = newValues.size();
		}

		return results;
	}

	/**
	 * Checks whether one of the words contains the given data.
	 * @param data The data being sent in.
	 * @param words The words to check against.
	 * @return 'True' is returned if a word contains the data; 'False' otherwise.
	 */
	private boolean isMatch(String data, String[] words) {
		boolean matched = false;
		// Stops at the first word that matches. An empty word array returns false.
		for (int i = 0; i < words.length; i++) {

			String word = words[i];
			if (word.toLowerCase(FormatUtils.getDisplayLocale()).contains(data)) {
				matched = true;
				break;
			}
		}

		return matched;
	}

	/**
	 * Invoked in the UI thread to publish the filtering results in the user
	 * interface. Subclasses must implement this method to display the
	 * results computed in {@link #performFiltering}.
	 *
	 * @param constraint The constraint used to filter the data
	 * @param results The results of the filtering operation
	 *
	 * @see #filter
	 * @see #performFiltering
	 * @see android.widget.Filter.FilterResults
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// The unchecked cast holds because performFiltering only ever stores an ArrayList of time
		// zones.
		ArrayList<TimeZoneProvider.EldanoTimeZone> filteredList = (ArrayList) results.values;
		// adapterList is null after destroy, and results that arrive after that are dropped.
		if(adapterList != null) {
			if(adapterList != null) {
				adapterList.onFiltered(filteredList);
			}
		}
	}

	/**
	 * Converts the resulting filter object.
	 */
	public CharSequence convertResultToString(Object result) {
		// Completion text uses the zone's name, while filtering matches against code_human.
		TimeZoneProvider.EldanoTimeZone s = (TimeZoneProvider.EldanoTimeZone) result;
		return s.name;
	}

	/**
	 * Notifies the filter that the content you are filtering has changed.
	 *
	 * @see #filter
	 */
	protected void notifyDataSetInvalidated() {
		// This takes the adapter's list reference directly, not a copy. It only does so while the
		// filter has not been destroyed.
		if(adapterList != null) {
			if(unfilteredList != null) {
				unfilteredList = adapterList.getList();
			}
		}
	}

	/**
	 * Clear all the internal references of the filter.
	 */
	public void destroy() {
		this.adapterList = null;
		if(this.unfilteredList != null) {
			this.unfilteredList.clear();
			this.unfilteredList = null;
		}
	}
}
