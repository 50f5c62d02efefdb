/*
 * Narrows the help topics shown by the adapter to those whose title contains the typed text,
 * ignoring case. The Android Filter runs performFiltering on a worker thread, reading the
 * adapter's full list through getDataSource. It then hands the result to publishResults, which
 * passes it back through onFiltered so the adapter swaps its visible list and refreshes.
 */
package com.eldano.merchant.help;

import android.util.Log;
import android.widget.Filter;

import com.eldano.model.HelpTopic;
import com.eldano.utils.FormatUtils;

import java.util.ArrayList;

public class HelpListFilter extends Filter {
	
	private static final String TAG = "HelpListFilter";
	
	private HelpListAdapter adapter;
	
	public HelpListFilter(HelpListAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
		
		// A null or empty query yields a fresh copy of the full list, so the adapter never holds
		// the source list itself as its filtered list.
		if (constraint == null || constraint.length() == 0) {
			ArrayList<HelpTopic> newValues = new ArrayList<HelpTopic>(adapter.getDataSource());
			
			results.values = newValues;
            results.count = newValues.size();
		}
		else {
			// Query and titles are lowercased with the same display locale, so the query "staff"
			// matches the title "New Staff Member".
			String searchConstraint = constraint.toString().toLowerCase(FormatUtils.getDisplayLocale());
			
			ArrayList<HelpTopic> matchingTopics = new ArrayList<HelpTopic>();
			
			for (HelpTopic h : adapter.getDataSource()) {
				
				if (h == null) {
					Log.e(TAG, "performFiltering: The help topic can't be null; something wrong happened in the list conversion.");
					continue;
				}

				String content = h.getTitle().toLowerCase(FormatUtils.getDisplayLocale());
				if (content.contains(searchConstraint)) {
					matchingTopics.add(h);
				}
				
			}
			
			results.values = matchingTopics;
            results.count = matchingTopics.size();
		}
		
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		@SuppressWarnings("unchecked")
		ArrayList<HelpTopic> filteredContent = (ArrayList<HelpTopic>) results.values;
		if (adapter != null)
			adapter.onFiltered(filteredContent);
		
	}

}
