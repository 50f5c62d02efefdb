/*
 * Adapts a list of clients for an autocomplete or list view, drawing each client as a row with
 * full name, mobile number and a comma-joined country, state and city. The constructor and setData
 * copy the given clients into an unfiltered list and a separate displayed list, and getCount,
 * getItem and getView all read the displayed list. getFilter hands out a ClientListFilter built
 * with this adapter, and onFiltered replaces the displayed list's contents and refreshes attached
 * views. destroy empties both lists and drops the filter and inflater, so the adapter should not
 * be used afterwards.
 */
package com.eldano.merchant.clients;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.model.Client;

import java.util.ArrayList;
import java.util.List;

public class ClientAutoCompleteAdapter extends ArrayAdapter<Client> implements Filterable {

    private static final int COLOR_ODD = 0;
    private static final int COLOR_EVEN = 0x12000000;
    private static final int LAYOUTID = R.layout.client_selection_list_row;
    private static final int RESID_NAME = R.id.client_list_name;
    private static final int RESID_DETAILS = R.id.client_list_entry_details;
    private static final int RESID_EXTRA = R.id.client_list_entry_more_details;

    // The complete list of clients
    private ArrayList<Client> listClient;
    // The filtered list of clients
    private ArrayList<Client> listClientFiltered;
    // The filter object to filter this dataset.
    private ClientListFilter filter;
    // Inflater. Useful to create UI elements based on an XML file.
    private LayoutInflater inflater;

    public ClientAutoCompleteAdapter(Context context, List<Client> clients) {
        super(context, R.layout.control_spinner_item_dark);

        if (context == null)
            throw new IllegalArgumentException("Can't provide a null context.");

        if (clients == null)
            throw new IllegalArgumentException("Can't provide a null Client list.");

        // Both lists are copies, so later changes to the caller's list do not reach the adapter,
        // and filtering the second list never alters the first.
        this.listClient = new ArrayList<Client>(clients);
        this.listClientFiltered = new ArrayList<Client>(listClient);
        this.filter = new ClientListFilter(this);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder h;

        // A recycled row already carries its ViewHolder as its tag, so the child lookups run only
        // once per inflated row.
        if(convertView != null) {
            h = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.client_selection_list_row, parent, false);
            h = new ViewHolder();
            h.name = (TextView) convertView.findViewById(R.id.client_list_name);
            h.details = (TextView) convertView.findViewById(R.id.client_list_entry_details);
            h.extra = (TextView) convertView.findViewById(R.id.client_list_entry_more_details);
            convertView.setTag(h);
        }

        // Alternates shading: position 0 gives (0+1)%2 == 1 and gets COLOR_ODD, position 1 gets
        // COLOR_EVEN, and so on.
        if (((position + 1) % 2) == 1)
            convertView.setBackgroundColor(COLOR_ODD);
        else
            convertView.setBackgroundColor(COLOR_EVEN);

        final Client c = listClientFiltered.get(position);

        h.name.setText(c.firstName + " " + c.lastName);
        h.details.setText(c.mobile);
        h.extra.setText(mergeStrings(c.country, c.state, c.city));

        return convertView;
    }

    /**
     * Joins the trimmed, non-blank arguments with a comma and space; for example (" Italy ", "",
     * "Rome") yields "Italy, Rome", and all-blank input yields an empty string. Each argument must
     * be non-null, since trim is called on it.
     */
    public String mergeStrings(String ...strings) {

        StringBuilder mergedString = new StringBuilder();

        for (String s : strings) {
            s = s.trim();
            if (!s.isEmpty()) {
                if (mergedString.length() > 0) mergedString.append(", ");
                mergedString.append(s);
            }
        }

        return mergedString.toString();
    }

    /**
     * Must not be called after destroy, because filter is then null.
     */
    public void setData(List<Client> clients) {
        this.listClient = new ArrayList<Client>(clients);
        this.listClientFiltered = new ArrayList<Client>(listClient);

        // The data changed, so the filter has to be invalidated too.
        filter.notifyDataSetInvalidated();

        notifyDataSetInvalidated();
    }

    /**
     * Returns the live displayed list rather than a copy, so changes made through it skip the
     * change notification.
     */
    public ArrayList<Client> getList() { return listClientFiltered; }

    public ArrayList<Client> getUnfilteredList() { return listClient; }

    @Override
    public int getCount() {
        return this.listClientFiltered.size();
    }

    @Override
    public Client getItem(int position) {
        return this.listClientFiltered.get(position);
    }

    /**
     * Ids are positions in the filtered list, so a client's id changes when the filter result
     * changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ClientListFilter getFilter() { return this.filter; }

    /**
     * Clears before copying, so passing the displayed list itself would leave it empty; the list
     * instance is kept, so getList callers see the update.
     */
    protected void onFiltered(ArrayList<Client> filteredResults) {
        this.listClientFiltered.clear();
        this.listClientFiltered.addAll(filteredResults);

        notifyDataSetChanged();
    }

    public void destroy() {
        this.listClient.clear();
        this.listClientFiltered.clear();

        if (filter != null) {
            filter.destroy();
            filter = null;
        }

        inflater = null;
    }

    private static class ViewHolder {
        TextView name;
        TextView details;
        TextView extra;
    }
}
