/*
 * Shows services in an expandable list, grouped under service groups, with a checkbox on each row
 * for multi-selection. The constructors copy the group and service lists. updateGroupMap then
 * sorts the services into mapGroups by group position, with key 0 holding ungrouped services;
 * getChildrenCount, getChild and getChildView read from that map. Checked services are kept in
 * listServiceChecked, which is changed by the checkbox listener, checkAll, uncheckAll and
 * updateServiceDataSet, and most of those changes are reported through the FragmentListener. After
 * destroy() the tools and listeners are null, so the adapter cannot draw rows again.
 */
package com.eldano.merchant.services;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.AccountStatus;
import com.eldano.model.Profile;
import com.eldano.model.Service;
import com.eldano.model.ServiceGroup;
import com.eldano.utils.FormatUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServiceGroupListAdapter extends BaseExpandableListAdapter {

    /*
     * Public interface.
     */
    public void setViewListener(ServiceListEvents.FragmentListener listener) {
        // Must be set before checkAll(), uncheckAll() or an updateServiceDataSet that drops
        // checked services, because those call viewListener without a null check.
        if(listener == null)
            throw new IllegalArgumentException("Can't set a null ViewListener to the service list adapter.");

        viewListener = listener;
    }

    /**
     * Every service is checked, drawn or not; rows show it as they are bound.
     */
    public void checkAll() {
        selectMode = SelectionMode.CheckAll;
        listServiceChecked.clear();
        // The listener receives the live checked list, which shares its Service objects with
        // listServices.
        listServiceChecked.addAll(listServices);
        viewListener.onServiceCheckedListChanged(listServiceChecked);
        notifyDataSetChanged();
    }

    /**
     * Unlike checkAll(), this sends no onServiceCheckedListChanged; a null list is logged and the
     * state stays as it was.
     */
    public void checkAll(ArrayList<Service> list) {
        if(list == null)
            Log.e(TAG, "checkAll: Attempting to set an empty data source.");
        else {
            // In DataSource mode each row's box is set by matching serviceId against this list, so
            // the given services need not be the same objects as those in listServices.
            selectMode = SelectionMode.DataSource;

            listServiceChecked.clear();
            listServiceChecked.addAll(list);

            notifyDataSetChanged();
        }
    }

    public void uncheckAll() {
        selectMode = SelectionMode.UncheckAll;
        listServiceChecked.clear();
        viewListener.onServiceCheckedListChanged(listServiceChecked);
        notifyDataSetChanged();
    }

    public ArrayList<Service> getCheckedList() {
        return listServiceChecked;
    }

    public void updateServiceDataSet(ArrayList<Service> newServiceList){
        listServices.clear();
        listServices.addAll(newServiceList);

        // Drops checked services whose id is gone from the new list; removing through the iterator
        // avoids a ConcurrentModificationException. The listener is told only when something was
        // dropped.
        boolean checkedListChanged = false;
        Iterator<Service> itChecked = listServiceChecked.iterator();
        while(itChecked.hasNext()){
            Service s = itChecked.next();
            if( !hasServiceWithId(s.serviceId) ){
                checkedListChanged = true;
                itChecked.remove();
            }
        }

        if(checkedListChanged){
            viewListener.onServiceCheckedListChanged(listServiceChecked);
        }

        // The buckets are rebuilt before notifying, so the rows that are bound again read the new
        // grouping.
        updateGroupMap();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the buckets for the new groups without itself calling notifyDataSetChanged.
     */
    public void updateGroupDataSet(ArrayList<ServiceGroup> newGroupList){
        listGroups.clear();
        listGroups.addAll( newGroupList );

        updateGroupMap();
    }

    /**
     * When false, ServiceClickedHandler ignores row taps and long taps; checkboxes still respond.
     */
    public void setEnabled(boolean enable){
        isEnabled = enable;
    }

    /**
     * Linear scan that returns the first service with this id; s is reset on each miss, so a
     * search that finds nothing returns null.
     */
    public Service getServiceWithId(int id){
        Service s = null;

        Iterator<Service> itServices = listServices.iterator();
        while(itServices.hasNext()){
            s = itServices.next();
            if(s.serviceId == id)
                break;
            else
                s = null;
        }

        return s;
    }

    /**
     * Afterwards inflater, picasso and listeners are null, so binding rows or calling checkAll
     * would throw; image callbacks still pending see the null picasso and return.
     */
    public void destroy(){
        appContext = null;

        picasso = null;
        profile = null;

        listServices.clear();
        listGroups.clear();
        listServiceChecked.clear();

        mapGroups.clear();

        inflater = null;

        checkListener = null;
        viewListener = null;
    }

    /**
     * Manual shows each checkbox from the checked list. The other modes make getChildView force
     * the checkbox of every row it binds.
     */
    private enum SelectionMode {
        Manual,
        CheckAll,
        UncheckAll,
        DataSource
    }

    /*
     * Constants.
     */
    private static final String TAG = "ServiceGroupListAdapter";

    private static final int LAYOUTID_PARENT = R.layout.service_list_group;
    private static final int LAYOUTID_CHILD  = R.layout.service_list_row;

    private static final int RESID_PARENT_NAME  = R.id.service_list_group_name;
    private static final int RESID_PARENT_IMAGE = R.id.service_group_image;

    private static final int RESID_CHILD_NAME     = R.id.service_list_name;
    private static final int RESID_CHILD_IMAGE    = R.id.service_image;
    private static final int RESID_CHILD_STATUS   = R.id.service_list_status;
    private static final int RESID_CHILD_PRICE    = R.id.service_list_entry_price;
    private static final int RESID_CHILD_DURATION = R.id.service_list_entry_duration;
    private static final int RESID_CHILD_DETAILS  = R.id.service_list_entry_details;
    private static final int RESID_CHILD_SELECTED = R.id.service_list_selected;
    private static final int RESID_CHILD_PROGRESS = R.id.service_progress;

    private static final int COLOR_ODD = Color.TRANSPARENT;

    /*
     * Tools.
     */
    private LayoutInflater inflater;
    private Context        appContext;
    private Picasso        picasso;
    private Profile        profile;

    /**
     * Label cached at construction and shown for services whose price is exactly zero.
     */
    private String free;

    /*
     * Data.
     */
    private ArrayList<Service> listServices;
    private ArrayList<ServiceGroup> listGroups;
    private ArrayList<Service> listServiceChecked;
    /**
     * Key 0 holds ungrouped services; updateGroupMap decides the other keys.
     */
    private SparseArray<ArrayList<Service>> mapGroups;

    private boolean isEnabled;
    /**
     * Starts as Manual, so rows follow the checked list until checkAll or uncheckAll change the
     * mode.
     */
    private SelectionMode selectMode = SelectionMode.Manual;

    /*
     * View Handling.
     */
    private static class ParentViewHolder {
        TextView  name;
        ImageView image;
    }

    private static class ChildViewHolder {
        TextView   name;
        TextView   details;
        TextView   status;
        TextView   price;
        TextView   duration;
        CheckBox   selected;
        ImageView  image;
        ProgressBar progress;

        /**
         * Reassigned on every bind, so click handlers on a recycled row act on the service the row
         * now shows.
         */
        Service service;
    }

    /*
     * Event Handling.
     */
    private ServiceListEvents.FragmentListener viewListener;
    /**
     * One instance serves every checkbox and reads the service from each box's tag.
     */
    private ServiceCheckedListener checkListener;
    private GroupClickListener listenerGroups;

    /*
     * Constructors.
     */
    public ServiceGroupListAdapter(EldanoApp app, Context c, Profile p, List<ServiceGroup> groups, List<Service> services){
        // profile is read only when rows are inflated, so setting it after createAdapter still
        // takes effect.
        createAdapter(app, c, groups, services);
        profile = p;
    }

    /**
     * Without a profile, every row's checkbox is shown and wired.
     */
    public ServiceGroupListAdapter(EldanoApp app, Context c, List<ServiceGroup> groups, List<Service> services){
        createAdapter(app, c, groups, services);
    }

    private void createAdapter(EldanoApp app, Context c, List<ServiceGroup> groups, List<Service> services){
        if(c == null)
            throw new IllegalArgumentException("Can't provide a null context.");
        if(groups == null)
            throw new IllegalArgumentException("Can't provide a null group list.");
        if(services == null)
            throw new IllegalArgumentException("Can't provide a null service list.");

        appContext = c;
        // Picasso is built from the application context, while inflation and strings use c.
        picasso = Picasso.with(app.getApplicationContext());

        checkListener  = new ServiceCheckedListener();
        listenerGroups = new GroupClickListener();

        inflater     = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The lists are copied, so later changes to the caller's lists do not reach the adapter.
        listServices = new ArrayList<>(services);
        listGroups   = new ArrayList<>(groups);
        listServiceChecked = new ArrayList<>();

        mapGroups = new SparseArray<>();

        isEnabled = true;
        free = c.getString(R.string.common_price_free);
        // The buckets are built now, so the list can be drawn before any update call.
        updateGroupMap();
    }

    /*
     * Methods to override.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // A group position reads the bucket with the same key, as built by updateGroupMap.
        ArrayList<Service> children = mapGroups.get(groupPosition);
        return children.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions and hasStableIds is false, so the list does not track rows across data
        // changes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder h;
        Service s = (Service) getChild(groupPosition, childPosition);

        if(convertView != null)
            h = (ChildViewHolder) convertView.getTag();
        else {
            convertView = inflater.inflate(LAYOUTID_CHILD, parent, false);

            h = new ChildViewHolder();
            h.name     = (TextView)  convertView.findViewById(RESID_CHILD_NAME);
            h.details  = (TextView)  convertView.findViewById(RESID_CHILD_DETAILS);
            h.status   = (TextView)  convertView.findViewById(RESID_CHILD_STATUS);
            h.price    = (TextView)  convertView.findViewById(RESID_CHILD_PRICE);
            h.duration = (TextView)  convertView.findViewById(RESID_CHILD_DURATION);
            h.selected = (CheckBox)  convertView.findViewById(RESID_CHILD_SELECTED);
            // Checkbox setup is fixed when the row is inflated. For a non-admin profile the box is
            // hidden and has no listeners; otherwise it is shown and wired to checkListener.
            // Recycled rows keep that setup.
            if(profile == null)
                enableCheckBoxes(h.selected);
            else if( !profile.isAdmin() )
                disableCheckBoxes(h.selected);
            else
                enableCheckBoxes(h.selected);

            h.image    = (ImageView) convertView.findViewById(RESID_CHILD_IMAGE);
            h.progress = (ProgressBar) convertView.findViewById(RESID_CHILD_PROGRESS);

            convertView.setClickable(true);
            // Both handlers read the row's holder from its tag when the event happens.
            convertView.setOnClickListener(new ServiceClickedHandler());
            convertView.setOnLongClickListener(new ServiceClickedHandler());

            convertView.setTag(h);
        }

        // Just to keep the rows natural.
        convertView.setBackgroundColor(COLOR_ODD);
        h.service = s;

        // Cancels any load still aimed at this recycled ImageView, so an older image cannot land
        // on the new row.
        picasso.cancelRequest(h.image);
        if( s.hasPicture() ) {
            h.progress.setVisibility(View.VISIBLE);

            final ProgressBar progressCtrl = h.progress;
            picasso.load(s.imageRemoteUrl).into(h.image, new Callback() {
                @Override
                public void onSuccess() {
                    // After destroy() picasso is null and the callback does nothing.
                    if(picasso == null) return;
                    progressCtrl.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    if(picasso == null) return;
                    progressCtrl.setVisibility(View.GONE);
                }
            });
        }
        else {
            h.image.setImageResource(R.drawable.pictures_service);
            h.progress.setVisibility(View.GONE);
        }

        h.name.setText(s.name);
        h.details.setText(s.shortDesc);

        // Any status other than Online or Offline is shown with the deleted label in black.
        switch(s.status) {
            case Online:
                h.status.setText(R.string.common_status_online);
                h.status.setTextColor(Color.parseColor("#6B8E23")); // OliveDrab
                break;
            case Offline:
                h.status.setText(R.string.common_status_offline);
                h.status.setTextColor(Color.parseColor("#FF0000")); // Red
                break;
            default:
                h.status.setText(R.string.common_status_deleted);
                h.status.setTextColor(Color.BLACK);
                break;
        }

        String price;
        // Only an exact 0.0f shows the free label; any other price goes through the shared
        // currency format.
        if(s.price == 0.0f)
            price = free;
        else {
            NumberFormat priceFormat = FormatUtils.getCurrencyFormat();
            price = priceFormat.format(s.price);
        }

        h.price.setText(price);

        String duration = FormatUtils.makeDurationReadable(appContext, s.duration);
        h.duration.setText(duration);

        // The tag must be set before setChecked, because setChecked fires checkListener, which
        // reads the service from this tag; otherwise it would add or remove the row's previous
        // service. In CheckAll mode the forced check finds the service already in the list, and in
        // UncheckAll the forced clear finds it absent, so neither changes the list.
        h.selected.setTag(s);
        switch(selectMode){
            case CheckAll:
                h.selected.setChecked(true);
                break;
            case UncheckAll:
                h.selected.setChecked(false);
                break;
            case DataSource:
            // Manual and DataSource match by id: a row for serviceId 12 is checked when any
            // checked entry has serviceId 12.
            default: {
                boolean found = false;
                for(Service checkedService : listServiceChecked) {
                    if(s.serviceId == checkedService.serviceId) {
                        found = true;
                        break;
                    }
                }
                h.selected.setChecked(found);
                break;
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        if(mapGroups != null) {
            ArrayList<Service> children = mapGroups.get(groupPosition);
            // A missing bucket counts as zero children.
            if(children != null) count = children.size();
        }

        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return listGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ParentViewHolder h;
        ServiceGroup g = (ServiceGroup) getGroup(groupPosition);

        if(convertView != null)
            h = (ParentViewHolder) convertView.getTag();
        else {
            convertView = inflater.inflate(LAYOUTID_PARENT, parent, false);

            h = new ParentViewHolder();
            h.name  = (TextView)  convertView.findViewById(RESID_PARENT_NAME);
            h.name.setTypeface(null, Typeface.BOLD);
            h.name.setOnClickListener(listenerGroups);

            h.image = (ImageView) convertView.findViewById(RESID_PARENT_IMAGE);

            convertView.setTag(h);
        }

        h.name.setText(g.name);
        // The groupId is stored as an Integer tag for GroupClickListener to read.
        h.name.setTag(g.groupId);

        if( isExpanded )
            h.image.setImageResource(R.drawable.arrow_right_w);
        else
            h.image.setImageResource(R.drawable.arrow_down_w);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /*
     * Utilities.
     */
    private void enableCheckBoxes(CheckBox c){
        // The change listener edits the checked list, and the click listener returns the mode to
        // Manual.
        c.setVisibility(View.VISIBLE);
        c.setOnCheckedChangeListener(checkListener);
        c.setOnClickListener(checkListener);
    }

    private void disableCheckBoxes(CheckBox c){
        // With the listeners removed, setChecked on a hidden box during binding never touches
        // listServiceChecked.
        c.setVisibility(View.GONE);
        c.setOnCheckedChangeListener(null);
        c.setOnClickListener(null);
    }

    private boolean hasServiceWithId(int id){
        boolean found = false;
        for(Service s : listServices){
            if(s.serviceId == id) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Returns the list index of the first group with this id, or listGroups.size() when none
     * matches.
     */
    private int getIndexFromGroupId(int groupId){
        int index = 0;

        for(ServiceGroup g : listGroups){
            if(g.groupId == groupId)
                break;

            index++;
        }

        return index;
    }

    /**
     * Key 0 is always created. With zero or one group, every service goes to key 0 whatever its
     * groupId. Otherwise keys 1 to size are created, and each service whose groupId is not 0 or -1
     * goes to the key equal to its group's list index. Example: groups with ids 0, 7 and 9 give
     * keys 0 to 3. A service with groupId 9 goes to key 2 and shows under group position 2. A
     * groupId of 0 or -1 goes to key 0. An unmatched id goes to key 3, past the last group
     * position.
     */
    private void updateGroupMap(){
        mapGroups.clear();
        mapGroups.put(0, new ArrayList<Service>()); // Ungroup entry.

        if(listGroups.size() <= 1) {
            ArrayList<Service> children = mapGroups.get(0);
            for(Service s : listServices)
                children.add(s);

            return;
        }

        int groupPos = 1;
        for(ServiceGroup group : listGroups)
            mapGroups.put(groupPos++, new ArrayList<Service>());

        ArrayList<Service> mainChildren = mapGroups.get(0);
        for(Service s : listServices){
            int index;
            if(s.groupId != 0 && s.groupId != -1) {
                index = getIndexFromGroupId(s.groupId);

                ArrayList<Service> children = mapGroups.get(index);
                children.add(s);
            }
            else
                mainChildren.add(s);
        }
    }

    class ServiceClickedHandler implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            // While disabled, taps are ignored and long taps return false, so the long press
            // counts as unhandled.
            if( !isEnabled )
                return;

            ChildViewHolder h = (ChildViewHolder) v.getTag();
            if(h.service == null){
                Log.e(TAG, "ServiceClickedHandler:onClick - service should not be empty.");
                return;
            }

            if(viewListener != null) viewListener.onServiceClicked(h.service);
        }

        @Override
        public boolean onLongClick(View v) {
            if( !isEnabled )
                return false;

            ChildViewHolder h = (ChildViewHolder) v.getTag();
            if(h.service == null){
                Log.e(TAG, "ServiceClickedHandler:onLongClick - service should not be empty.");
                return false;
            }

            // Returning true consumes the long press, so no regular click follows it.
            if(viewListener != null) viewListener.onServiceLongClicked(h.service);
            return true;
        }
    }

    class ServiceCheckedListener implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        /**
         * Matches by serviceId rather than by reference, so entries added through checkAll(list)
         * are found for rows built from listServices.
         */
        private Service findServiceById(int serviceId){
            Service s = null;
            if(listServiceChecked == null)
                return null;

            if(listServiceChecked.size() == 0)
                return null;

            for(int i=0; i<listServiceChecked.size(); i++) {
                s = listServiceChecked.get(i);
                if(s.serviceId == serviceId)
                    return s;
                else
                    s = null;
            }

            return s;
        }

        /**
         * Adds only when the id is absent, which keeps ids unique in the checked list and keeps
         * the listener quiet on repeated checks.
         */
        private void ensureServiceChecked(Service s){
            Service checked = findServiceById(s.serviceId);
            if(checked == null) {
                listServiceChecked.add(s);
                if(viewListener != null)
                    viewListener.onServiceCheckedListChanged(listServiceChecked);
            }
        }

        private void ensureServiceUnchecked(Service s){
            Service checked = findServiceById(s.serviceId);
            if(checked != null) {
                // Removes the stored entry, which may be a different object from s with the same
                // id.
                listServiceChecked.remove(checked);
                if(viewListener != null)
                    viewListener.onServiceCheckedListChanged(listServiceChecked);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the row's current service, set in getChildView before setChecked.
            Service s = (Service) buttonView.getTag();

            if(isChecked)
                ensureServiceChecked(s);
            else
                ensureServiceUnchecked(s);
        }

        @Override
        public void onClick(View v) {
            // Any tap on a box ends CheckAll, UncheckAll or DataSource mode, so later binds read
            // each box from listServiceChecked instead of forcing it.
            if(selectMode != SelectionMode.Manual)
                selectMode = SelectionMode.Manual;
        }
    }

    class GroupClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if( v==null || viewListener==null )
                return;

            ServiceGroup groupToView = null;
            // Unboxes the Integer that getGroupView stored.
            int groupId = (Integer)v.getTag();
            // 0 and -1 are the ungrouped ids, as in updateGroupMap, so their headers report
            // nothing.
            if(groupId == -1 || groupId == 0)
                return;

            // Get the corresponding/associated service group.
            for(ServiceGroup g : listGroups){
                if(g.groupId == groupId){
                    groupToView = g;
                    break;
                }
            }

            if(groupToView != null)
                viewListener.onGroupClicked(groupToView);
        }
    }
}
