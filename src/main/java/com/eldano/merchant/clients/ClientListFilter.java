/*
 * Filters clients for either a ClientListAdapter or a ClientAutoCompleteAdapter, whichever
 * constructor was used. It does a case-insensitive substring search over the space-separated words
 * of first name, last name, mobile and email. As an Android Filter, performFiltering runs on a
 * worker thread, and publishResults hands the result list to the owning adapter's onFiltered on
 * the UI thread. The searched list is held in unfilteredList and can be reread through
 * notifyDataSetInvalidated; destroy drops both adapters and the list.
 */
package com.eldano.merchant.clients;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.Filter;

import com.eldano.model.Client;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class ClientListFilter extends Filter {

    private static final String TAG = "ClientListFilter";

    private ClientListAdapter adapterList;
    private ClientAutoCompleteAdapter adapterText;

    /**
     * The list adapter's own list, so its updates are searched; the text adapter's is a snapshot
     * taken at construction, replaced by notifyDataSetInvalidated.
     */
    private ArrayList<Client> unfilteredList;

    public ClientListFilter(ClientListAdapter adapter) {
        adapterList = adapter;
        unfilteredList = adapterList.getList();
    }

    public ClientListFilter(ClientAutoCompleteAdapter adapter) {
        adapterText = adapter;
        unfilteredList = new ArrayList<>(adapterText.getList());
    }


    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
        FilterResults results = new FilterResults();

        // A null or empty constraint returns the unfiltered list itself, not a copy.
        if (prefix == null || prefix.length() == 0) {
            results.values = unfilteredList;
            results.count = unfilteredList.size();
        }
        else {
            // Both the constraint and each word use the default locale's lower case, so matching
            // ignores case. The DefaultLocale lint warning is suppressed on the class for this
            // reason.
            String prefixString = prefix.toString().toLowerCase();
            ArrayList<Client> newValues = new ArrayList<Client>();

            // Each client is added at most once, because the first field that matches ends its
            // checks.
            for (Client client : unfilteredList) {
                if (client == null) {
                    Log.e(TAG, "performFiltering: The client can't be null; something wrong happened in the list conversion.");
                    continue;
                }

                // Split words never contain a space, so a constraint that contains a space matches
                // no client. The phone field is not searched.
                String[] words = client.firstName.split(" ");
                if (isMatch(prefixString, words)) {
                    newValues.add(client);
                    continue;
                }

                words = client.lastName.split(" ");
                if (isMatch(prefixString, words)) {
                    newValues.add(client);
                    continue;
                }

                words = client.mobile.split(" ");
                if (isMatch(prefixString, words))  {
                    newValues.add(client);
                    continue;
                }

                words = client.email.split(" ");
                if (isMatch(prefixString, words)) {
                    newValues.add(client);
                    continue;
                }
            }

            results.values = newValues;
            results.count = newValues.size();
         }

        return results;
    }

    /**
     * True when any word contains data anywhere, not only at its start; for example, "ar" matches
     * the first name "Marc".
     */
    private boolean isMatch(String data, String[] words) {
        boolean found = false;
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.toLowerCase().contains(data)) {
                found = true;
                break;
            }
        }
        return found;
    }


    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // performFiltering always stores an ArrayList of Client here, in both branches.
        ArrayList<Client> filteredList =  (ArrayList<Client>)results.values;
        if (adapterList != null) {
            if (adapterList != null)
                adapterList.onFiltered(filteredList);
        }
        else if (adapterText != null) {
            adapterText.onFiltered(filteredList);
        }
    }

    @Override
    public CharSequence convertResultToString(Object result) {
        Client client = (Client)result;
        return new StringBuilder().append(client.firstName).append(" ").append(client.lastName).toString();
    }

    /**
     * Rereads the adapter's list, but does nothing after destroy, when unfilteredList is null.
     */
    protected void notifyDataSetInvalidated() {
        if (adapterList != null) {
            if (unfilteredList != null)
                unfilteredList = adapterList.getList();
        }
        else {
            if (unfilteredList != null)
                unfilteredList = adapterText.getUnfilteredList();
        }
    }

    /**
     * For the list-adapter variant, clearing unfilteredList also empties that adapter's
     * listClient, because they are the same object.
     */
    public void destroy() {
        adapterList = null;
        adapterText = null;
        if (unfilteredList != null) {
            unfilteredList.clear();
            unfilteredList = null;
        }
    }
}
