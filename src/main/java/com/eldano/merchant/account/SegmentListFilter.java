package com.eldano.merchant.account;

import android.util.Log;
import android.widget.Filter;

import com.eldano.model.Segment;

import java.util.ArrayList;

/**
 * Filtering object to filter the content of the segment list
 *
 */
public class SegmentListFilter
        extends Filter
{
    ///
    /// Constants
    ///
    private static final String TAG = "SegmentListFilter";


    ///
    /// Members
    ///
    private ArrayList<Segment> unfilteredList;
    /**
     * unfilteredList starts as a copy of the adapter's list taken at construction.
     */
    private SegmentListAdapter adapterList;


    ///
    /// Constructors
    ///
    public SegmentListFilter (SegmentListAdapter adapter)
    {
        super();

        // Store the adapter so that we can use the provided list.
        adapterList = adapter;

        // Keep track of the current items in the list.
        unfilteredList = new ArrayList<Segment> (adapterList.getList());
    }


    ///
    /// Inherited methods
    ///
    @Override
    protected Filter.FilterResults performFiltering (CharSequence prefix)
    {
        // We will return our result in a random access basic arraylist
        // since they are the most adequate for list view.
        FilterResults results = new FilterResults();

        // A null or empty prefix returns the full list itself, not a copy.
        if (prefix == null || prefix.length() == 0) {
            // Return everything since no criteria is provided.
            results.values = unfilteredList;
            results.count = unfilteredList.size();
        }
        else {
            // Work with lower case every time to be done with.
            String prefixString = prefix.toString().toLowerCase();

            ArrayList<Segment> newValues = new ArrayList<Segment>();

            // For each of the elements in list
            for (Segment s : unfilteredList) {
                // Riskless assumption: we shouldn't have null object in the list...
                // But for the sake of safety and anticipation of bug, in case such thing would
                // happen, let's not crash on a null exception.
                if (s == null) {
                    Log.e (TAG, "performFiltering: The segment can't be null; " +
                                "something wrong happened in the list conversion.");
                    continue;
                }

                // Split words by space char to find pattern
                String[] words = s.name.split (" ");

                // Match according to the segment name.
                if (isMatch (prefixString, words)) {
                    // Match
                    newValues.add (s);
                    // continue keeps a segment from being added twice when both its name and
                    // category match.
                    continue;
                }

                // If no match, let's try with the category where it is required.
                if (s.categoryId != -1) {
                    // Split words by space char to find pattern
                    words = s.categoryName.split (" ");
                    // Category names are searched only when categoryId is not -1.
                    if (isMatch (prefixString, words)) {
                        // Match
                        newValues.add (s);
                    }
                }
            }

            results.values = newValues;
            results.count = newValues.size();
        }

        return results;
    }

    /**
     * Substring match against each space-separated word. For example, prefix "air" matches "Hair
     * Salon" because "hair" contains it. A prefix containing a space never matches, since no word
     * contains one.
     */
    private boolean isMatch (String data, String[] words)
    {
        // Check each word for a match.
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            // Each word is lowercased with the default locale, as the prefix was above.
            if (word.toLowerCase().contains (data)) {
                // Match
                return true;
            }
        }
        return false;
    }

    /**
     * The adapter is null after destroy(), and late results are then dropped.
     */
    @Override
    protected void publishResults (CharSequence constraint, FilterResults results)
    {
        // Publish the results on the UI thread.
        ArrayList<Segment> filteredList = (ArrayList<Segment>) results.values;

        // Notify the list for filter.
        if (adapterList != null && adapterList != null) {
            adapterList.onFiltered (filteredList);
        }
    }

    @Override
    public CharSequence convertResultToString (Object result)
    {
        // Send the segment name.
        Segment s = (Segment) result;
        // The text shown for a result is the segment name.
        return s.name;
    }


    ///
    /// Public methods
    ///
    protected void notifyDataSetInvalidated()
    {
        // Keep track of the current items in the list.
        if (adapterList != null && unfilteredList != null) {
            // Switches from the private copy to the adapter's own list, so later filters see its
            // changes.
            unfilteredList = adapterList.getList();
        }
    }

    /**
     * If notifyDataSetInvalidated ran, unfilteredList is the adapter's own list, and clearing it
     * clears the adapter's data too.
     */
    public void destroy()
    {
        // Free items
        adapterList = null;
        if (unfilteredList != null) {
            unfilteredList.clear();
            unfilteredList = null;
        }
    }
}
