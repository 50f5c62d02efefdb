/*
 * Binds a list of Client records to reusable list rows that show a name, an email, a phone number
 * and a remote picture loaded through Picasso. It also keeps a set of checked clients behind
 * per-row checkboxes, which appear only for an admin profile. Three lists share the work:
 * listClient holds every client, listClientFiltered holds the rows shown after ClientListFilter
 * runs, and listClientChecked holds the checked clients across filtering and row recycling. Clicks
 * and check changes go to a ClientListEvents.FragmentListener, and setViewListener should be
 * called before updateDataSet, which calls that listener directly when it drops checked clients.
 * The selectMode field records whether checkAll, uncheckAll, checkAll with ids or a user tap came
 * last, and getView uses it to set each checkbox.
 */
package com.eldano.merchant.clients;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.Client;
import com.eldano.model.Profile;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClientListAdapter extends BaseAdapter {

    // == Private constants ===============
    private static final int LAYOUTID = R.layout.client_list_row;

    /**
     * Child view ids, looked up once per inflated row and cached in a ViewHolder.
     */
    private static final int RESID_NAME = R.id.client_list_name;
    private static final int RESID_DETAILS = R.id.client_list_entry_details;
    private static final int RESID_STATUS = R.id.client_list_entry_more_details;
    private static final int RESID_SELECTED = R.id.client_list_selected;
    private static final int RESID_PROGRESS = R.id.client_progress;
    private static final int RESID_IMAGE = R.id.client_image;

    /**
     * getView applies this background to every row, whatever its position.
     */
    private static final int COLOR_ODD = Color.TRANSPARENT;



    // == Private nested classes ==========
    /**
     * Used to keep references to each views to display in a row.
     */
    static private class ViewHolder {
        ImageView image;
        TextView name;
        TextView details;
        TextView status;
        CheckBox selected;
        ProgressBar progress;

        /**
         * Client currently bound to the row. getView rewrites it on every bind, so a click on a
         * recycled row reports the client now shown, not the one the row was inflated for.
         */
        Client client;
    }

    /**
     * Enumeration used to know how the checkbox have been last updated.
     * Can be set internally when listener is set, or externally when setting a data source.
     */
    private enum SelectionMode {
        /**
         * Manual: the boxes mirror listClientChecked. CheckAll and UncheckAll force every drawn
         * box on or off. DataSource: the boxes mirror the list that checkAll(ArrayList) just
         * replaced.
         */
        Manual,
        CheckAll,
        UncheckAll,
        DataSource
    }

    /**
     * Reads the client from the row's ViewHolder tag, so it relies on getView setting that tag on
     * the same view it registers on. Both callbacks do nothing while setEnabled(false) is in
     * force.
     */
    class ClientClickedHandler implements View.OnClickListener, View.OnLongClickListener {

        @Override
        public void onClick(View v) {
            if (isEnabled) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder.client == null) {
                    Log.e(TAG, "ClientClickedHandler:onClick - client should not be empty.");
                }
                else if (viewListener != null) {
                    viewListener.onClientClicked(holder.client);
                }
            }
        }

        /**
         * Returns true only when enabled and a client is bound, and it consumes the long press
         * even when no view listener is set.
         */
        @Override
        public boolean onLongClick(View v) {
            boolean handled = false;
            if (isEnabled) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder.client == null) {
                    Log.e(TAG, "ClientClickedHandler:onLongClick - client should not be empty.");
                }
                else {
                    if (viewListener != null) {
                        viewListener.onClientLongClicked(holder.client);
                    }
                    handled = true;
                }
            }
            return handled;
        }

    }

    /**
     * One instance is shared by every checkbox. Each checkbox's tag holds its client, and getView
     * sets that tag before setChecked, so programmatic changes act on the row's current client.
     */
    class ClientCheckedListener implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Client client = (Client)buttonView.getTag();
            // Adding is guarded by id, so a client is held at most once. Removal uses
            // ArrayList.remove, which relies on equals. The view listener is told after either
            // branch, even when the list did not change.
            if (isChecked) {
                if (!isClientChecked(client.clientId))
                    listClientChecked.add(client);
            }
            else {
                listClientChecked.remove(client);
            }

            if (viewListener != null)
                viewListener.onClientCheckedListChanged(listClientChecked);
        }

        /**
         * A user tap leaves CheckAll, UncheckAll or DataSource mode, so later redraws show
         * listClientChecked instead of forcing every box.
         */
        @Override
        public void onClick(View v) {
            selectMode = SelectionMode.Manual;
        }

    }


    // == Private data ====================
    private static final String TAG = "ClientListAdapter";

    // == Private members =================
    private ArrayList<Client> listClient;
    /**
     * Rows currently shown. onFiltered replaces this list, and updateDataSet resets it to all of
     * listClient.
     */
    private ArrayList<Client> listClientFiltered;
    /**
     * Kept apart from filtering, so a checked client hidden by the filter stays checked.
     */
    private ArrayList<Client> listClientChecked;
    /**
     * Null with the first constructor. Only an admin profile makes the checkboxes visible and
     * wired.
     */
    private Profile profile;

    private Picasso picasso;
    private ClientListFilter filter;
    private LayoutInflater inflater;
    private ClientListEvents.FragmentListener viewListener;
    private ClientCheckedListener checkListener;

    /**
     * Gates row clicks only; the checkboxes keep working while disabled.
     */
    private boolean isEnabled;
    private SelectionMode selectMode = SelectionMode.Manual;


    // == Public methods ==================
    /**
     * Create the list adapter with a list of Client.
     * @param context Context containing the ListView.
     * @param data Data to display to the user.
     */
    public ClientListAdapter(EldanoApp app, Context context, List<Client> data) {
        if (context == null) {
            throw new IllegalArgumentException("Can't provide a null context.");
        }
        else if (data == null) {
            throw new IllegalArgumentException("Can't provide a null staff list.");
        }

        // With no profile, every row's checkbox is hidden, so no client can become checked through
        // a row.
        profile = null;
        // Copies the caller's list. The filter later holds this same ArrayList, so the list must
        // be changed in place, as updateDataSet does, not replaced.
        listClient = new ArrayList<Client>(data);
        listClientFiltered = new ArrayList<>(listClient);
        listClientChecked = new ArrayList<>();
        // Picasso is bound to the application context, not to the context passed in.
        picasso = Picasso.with(app.getApplicationContext());

        filter = new ClientListFilter(this);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkListener = new ClientCheckedListener();

        isEnabled = true;
    }

    /**
     * Same set-up as the first constructor, but it keeps the profile that decides whether
     * checkboxes are shown.
     */
    public ClientListAdapter(EldanoApp app, Context context, List<Client> data, Profile userProfile) {
        if (context == null) {
            throw new IllegalArgumentException("Can't provide a null context.");
        }
        else if (data == null) {
            throw new IllegalArgumentException("Can't provide a null staff list.");
        }

        profile = userProfile;
        listClient = new ArrayList<Client>(data);
        listClientFiltered = new ArrayList<>(listClient);
        listClientChecked = new ArrayList<>();
        picasso = Picasso.with(app.getApplicationContext());

        filter = new ClientListFilter(this);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkListener = new ClientCheckedListener();

        isEnabled = true;
    }


    /**
     * Reuses convertView when one is given; otherwise it inflates a row and caches the row's
     * children in a ViewHolder stored as the tag. Checkbox visibility and listeners are fixed when
     * the row is inflated, using the profile at that moment.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Client client = listClientFiltered.get(position);

        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder)convertView.getTag();
        }
        else {
            convertView = inflater.inflate(LAYOUTID, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(RESID_NAME);
            holder.details = (TextView)convertView.findViewById(RESID_DETAILS);
            holder.status = (TextView)convertView.findViewById(RESID_STATUS);

            holder.selected = (CheckBox)convertView.findViewById(RESID_SELECTED);
            if (profile != null && profile.isAdmin()) {
                holder.selected.setVisibility(CheckBox.VISIBLE);
                holder.selected.setOnCheckedChangeListener(checkListener);
                holder.selected.setOnClickListener(checkListener);
            } else {
                holder.selected.setVisibility(CheckBox.GONE);
            }

            holder.image = (ImageView)convertView.findViewById(RESID_IMAGE);
            holder.progress = (ProgressBar)convertView.findViewById(RESID_PROGRESS);

            convertView.setClickable(true);
            convertView.setOnClickListener(new ClientClickedHandler());
            convertView.setTag(holder);
        }

        if (position % 2 == 0) {
            convertView.setBackgroundColor(COLOR_ODD);
        }
        else {
            convertView.setBackgroundColor(COLOR_ODD);
        }

        holder.client = client;

        // Cancels any load still pending for a recycled row, so a late image for the previous
        // client cannot land in this row.
        picasso.cancelRequest(holder.image);
        if (client.hasPicture()) {
            final ProgressBar progressCtrl = holder.progress;
            holder.progress.setVisibility(ProgressBar.VISIBLE);
            picasso.load(client.imageRemoteUrl)
                .into(holder.image, new Callback(){

                    @Override
                    public void onSuccess() {
                        // picasso is null only after destroy; in that case the progress bar is
                        // left as it is.
                        if (picasso != null)
                            progressCtrl.setVisibility(ProgressBar.GONE);
                    }

                    @Override
                    public void onError() {
                        if (picasso != null)
                            progressCtrl.setVisibility(ProgressBar.GONE);
                    }

                });
        }
        else {
            holder.image.setImageResource(R.drawable.pictures_personnel_solo);
            holder.progress.setVisibility(ProgressBar.GONE);
        }

        holder.name.setText(client.firstName + " " + client.lastName);

        // These checks use equals, so email, mobile and phone must not be null.
        if (client.email.equals("")) {
            holder.details.setText(R.string.client_list_email_empty);
        }
        else {
            holder.details.setText(client.email);
        }

        // Mobile takes precedence over phone. For example, an empty mobile with a filled phone
        // shows the phone, and when both are empty the placeholder string is shown.
        if (!client.mobile.equals("")) {
            holder.status.setText(client.mobile);
        }
        else if (client.phone.equals("")) {
            holder.status.setText(R.string.client_list_phone_empty);
        }
        else {
            holder.status.setText(client.phone);
        }

        // Must come before setChecked below. setChecked fires checkListener, which reads this tag
        // to know which client to add or remove.
        holder.selected.setTag(client);
        // Manual mode shows whether this client is in the checked list.
        switch (selectMode) {
            // setChecked(true) notifies only when the box was off. A recycled box that is already
            // on would stay silent, so the client is added explicitly first. For example, if a row
            // that showed a checked client now binds unchecked client 7, the explicit call puts 7
            // into the list.
            case CheckAll:
                if (holder.selected.isChecked() && profile != null && profile.isAdmin()
                        && !isClientChecked(client.clientId))
                    checkListener.onCheckedChanged(holder.selected, true);
                holder.selected.setChecked(true);
                break;

            // Turning a box off fires checkListener. uncheckAll has already emptied the list, so
            // the list stays empty, but the view listener is notified again.
            case UncheckAll:
                holder.selected.setChecked(false);
                break;

            // Shows the list given to checkAll(ArrayList). Any state change here also fires
            // checkListener, whose result agrees with that list.
            case DataSource:
                holder.selected.setChecked(isClientChecked(client.clientId));
                break;

            default:
                holder.selected.setChecked(isClientChecked(client.clientId));
                break;

        }

        return convertView;
    }

    /**
     * Returns the live list that the filter also searches, so changes made through it skip the
     * pruning that updateDataSet does.
     */
    public ArrayList<Client> getDataSource() {
        return listClient;
    }

    /**
     * Refills listClient in place, so the filter, which holds the same list, searches the new
     * data. Any active filter text is dropped because every client is shown again. Checked clients
     * whose id is gone are removed: for example, checked ids 3 and 7 with new ids 3 and 5 leave
     * only 3 checked and notify the listener once.
     */
    public void updateDataSet(ArrayList<Client> newClientList) {
        listClient.clear();
        listClient.addAll(newClientList);
        listClientFiltered.clear();
        listClientFiltered.addAll(listClient);

        boolean checkedListChanged = false;
        Iterator<Client> it = listClientChecked.iterator();
        while (it.hasNext()) {
            Client client = it.next();
            if (!hasClientWithId(client.clientId)) {
                checkedListChanged = true;
                it.remove();
            }
        }
        if (checkedListChanged)
            viewListener.onClientCheckedListChanged(listClientChecked);

        notifyDataSetChanged();
    }

    /**
     * Linear search by id over all clients, ignoring the filter.
     */
    private boolean hasClientWithId(int id) {
        boolean found = false;
        for (Client client : listClient) {
            if (client.clientId == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public int getCount() {
        return listClientFiltered.size();
    }

    @Override
    public Object getItem(int position) {
        return listClientFiltered.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the client id as the row id.
        return listClientFiltered.get(position).clientId;
    }

    public int getCheckedCount() {
        return listClientChecked.size();
    }

    public ArrayList<Client> getList() {
        return listClient;
    }

    /**
     * Called by the filter on the UI thread. For an empty constraint this receives the filter's
     * unfiltered list, which is listClient itself, so a copy is kept.
     */
    protected void onFiltered(ArrayList<Client> filteredResults) {
        listClientFiltered = new ArrayList<>(filteredResults);
        notifyDataSetChanged();
    }

    public ClientListFilter getFilter() {
        return filter;
    }


    public void setViewListener(ClientListEvents.FragmentListener l) {
        if (l == null) {
            throw new IllegalArgumentException("Can't set a null ViewListener to the client list adapter.");
        }

        viewListener = l;
    }

    /**
     * As in getView, only an admin's boxes check their clients, and only for the clients the
     * filter shows, including rows never drawn.
     */
    public void checkAll() {
        // The mode is set for every profile. For a non-admin, getView still turns drawn boxes on,
        // but they are hidden and unwired, so nothing is added.
        selectMode = SelectionMode.CheckAll;
        if (profile != null && profile.isAdmin()) {
            boolean hasChanged = false;
            for (Client client : listClientFiltered) {
                if (!isClientChecked(client.clientId)) {
                    listClientChecked.add(client);
                    hasChanged = true;
                }
            }
            if (hasChanged && viewListener != null)
                viewListener.onClientCheckedListChanged(listClientChecked);
        }
        notifyDataSetChanged();

    }

    /**
     * Searches the full list by id and returns null when no client has that id.
     */
    private Client getClientById(int clientId) {
        Client clientToFind = null;
        for (Client client : listClient) {
            if (client.clientId == clientId) {
                clientToFind = client;
                break;
            }
        }
        return clientToFind;
    }

    /**
     * Membership is by id, not by object, so a different Client instance with the same id counts
     * as checked.
     */
    private boolean isClientChecked(int clientId) {
        boolean found = false;
        for (Client client : listClientChecked) {
            if (clientId == client.clientId) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Replaces the checked list with the clients that match the given ids and skips ids not in
     * listClient; for example, ids 4 and 99 with only 4 present check just client 4. This method
     * does not notify the view listener, and a null list is only logged.
     */
    public void checkAll(ArrayList<Integer> listSelected) {
        if (listSelected != null) {
            selectMode = SelectionMode.DataSource;

            listClientChecked.clear();
            for (int clientId : listSelected) {
                Client client = getClientById(clientId);
                if (client != null)
                    listClientChecked.add(client);
            }

            notifyDataSetChanged();
        }
        else
            Log.e(TAG, "checkAll: Attempting to set an empty data source.");
    }

    /**
     * Clears every checked entry, including those for rows never drawn.
     */
    public void uncheckAll() {
        selectMode = SelectionMode.UncheckAll;
        if (!listClientChecked.isEmpty()) {
            listClientChecked.clear();
            if (viewListener != null)
                viewListener.onClientCheckedListChanged(listClientChecked);
        }
        notifyDataSetChanged();
    }

    /**
     * Live list, the same object that is passed to onClientCheckedListChanged.
     */
    public ArrayList<Client> getCheckedList() {
        return listClientChecked;
    }

    public void setEnabled(boolean enable) {
        isEnabled = enable;
    }

    /**
     * Releases references and empties every list. The adapter should not be drawn afterward,
     * because getView calls picasso and the inflater, and both are now null.
     */
    public void destroy() {
        picasso = null;
        profile = null;
        listClient.clear();
        listClientFiltered.clear();
        listClientChecked.clear();


        if (filter != null) {
            filter.destroy();
            filter = null;
        }

        inflater = null;
    }
}
