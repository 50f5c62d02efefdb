/*
 * Gives a SimpleAdapter a filter that never narrows its data: the single lazily created filter
 * returns empty results for any prefix, and publishing ignores them and only tells observers the
 * data changed, or that it is invalid when the adapter has no rows.
 */
package com.eldano.ui;

import android.content.Context;
import android.widget.Filter;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose filter leaves the data unfiltered
 */
public class SimpleAdapterWithoutFilter extends SimpleAdapter {
	private DirectFilter directFilter = null;

	public SimpleAdapterWithoutFilter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}
	
	@Override 
	public Filter getFilter() {
		if (directFilter == null) {
			directFilter = new DirectFilter();
		}
		
		return directFilter;
	}
	
	private class DirectFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();	
			
			// Nothing is filtered: the results are left empty
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults filterResults) {
			// The filter results go unused; the adapter's current row count alone decides which
			// notification is sent.
			if (getCount() > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
