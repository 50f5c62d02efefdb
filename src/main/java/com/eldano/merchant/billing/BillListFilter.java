/*
 * Narrows the bills shown by BillListAdapter to those whose summary or details contain the typed
 * text inside a single word. Android's Filter runs performFiltering off the UI thread and then
 * publishResults on it, which hands the result to the adapter's onFiltered. Filtering works from a
 * copy of the adapter's data taken at construction; notifyDataSetInvalidated swaps in the
 * adapter's live list instead.
 */
package com.eldano.merchant.billing;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.Filter;

import com.eldano.model.Bill;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class BillListFilter extends Filter {

  private static final String       TAG = "ClientListFilter";

  private BillListAdapter           adapterList;
  private ArrayList<Bill>           unfilteredList;


  public BillListFilter (BillListAdapter adapter) {

    this.adapterList = adapter;
    // Because this is a copy, a later updateDataSet on the adapter is not seen here until
    // notifyDataSetInvalidated is called.
    this.unfilteredList = new ArrayList<Bill>(this.adapterList.getDataSource ());
  }


  @Override
  protected FilterResults performFiltering (CharSequence prefix) {

    FilterResults       results = new FilterResults();
    // An empty or null constraint returns the unfiltered list object itself, not a copy, so the
    // adapter ends up holding that same list.
    if (prefix == null || prefix.length () == 0)    {
      results.values = this.unfilteredList;
      results.count = this.unfilteredList.size ();
    } else {

      ArrayList<Bill> newValues = new ArrayList<Bill>();

      // Matching ignores case because both sides are lowercased: "Oil" becomes "oil" and matches
      // the word "Oil" in the summary "Monthly Oil change".
      String b = prefix.toString ().toLowerCase();
      for (Bill c : this.unfilteredList) {
        if (c == null) {
          Log.e (TAG, "performFiltering: The Bill can't be null; something wrong happened in the list conversion.");
          continue;
        } else {

          // Details are checked only when no summary word matched, so each bill is added at most
          // once.
          String[] words = c.summary.split(" ");            // Use the bill name/summary display.
          if (isMatch(b, words))                            // Check if a word of the summary matches
            newValues.add(c);
          else {                                            // Otherwise check the details, in case the summary didn't match.

            words = c.details.split(" ");                   // We use the bill details/description.
            if (isMatch(b, words))                          // Check if a word of the details matches
              newValues.add(c);
          }
        }
      }

      results.values = newValues;
      results.count = newValues.size ();
    }

    return (results);
  }


  /**
   * Returns true at the first word that contains data as a substring. The words come from
   * splitting on single spaces, so a constraint that itself contains a space never matches.
   */
  private boolean isMatch(String data, String[] words) {

    boolean matched = false;
    for (int i = 0; i < words.length; i++) {
      String word = words[i];
      if (word.toLowerCase ().contains(data)) {
        matched = true;
        break;
      }
    }

    return matched;
  }


  @SuppressWarnings ("unchecked")
  @Override
  protected void publishResults (CharSequence constraint, FilterResults results) {

    // After destroy the adapter is null and the results are dropped.
    ArrayList<Bill> filteredList = (ArrayList<Bill>) results.values;
    if (this.adapterList != null)
      this.adapterList.onFiltered (filteredList);
  }


  @Override
  public CharSequence convertResultToString (Object result) {

    Bill c = (Bill) result;
    return c.summary;
  }


  /**
   * Points the filter at the adapter's own bill list, shared rather than copied. After destroy the
   * list is null and this does nothing.
   */
  protected void notifyDataSetInvalidated() {

    if (this.adapterList != null) {
      if (this.unfilteredList != null)
        this.unfilteredList = adapterList.getDataSource ();
    }
  }


  public void destroy() {

    this.adapterList = null;
    if (this.unfilteredList != null) {
      this.unfilteredList.clear ();
      this.unfilteredList = null;
    }
  }

}
