/*
 * Shows a list of date ranges as rows, each with a day label, a start–end time label and a radio
 * button that marks one selected row. getView inflates new rows or reuses recycled ones, and
 * stores the child views plus the row's current position and range in a ViewHolder kept in the
 * row's tag. A single RangeClickedListener, shared by every row, reads that tag to move the
 * selected index, redraw the list and pass the clicked range to the FragmentListener. The adapter
 * owns the selected index: updateDataSet resets it when it falls outside the new list, and
 * getSelectedRange returns null for an empty list.
 */
package com.eldano.merchant.alerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.alerts.AlertListEvents.FragmentListener;
import com.eldano.utils.DateUtils.DateRange;
import com.eldano.utils.FormatUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AlertDispatchListAdapter extends BaseAdapter {
    
    /**
     * ARGB value with zero alpha, so fully transparent; getView applies it to every row it binds.
     */
    private static final int COLOR_ODD    = 0x00000000;
    
    private static final String TAG = "AlertDispatchListAdapter";

    private static final int LAYOUTID = R.layout.alert_dispatch_list_row;
    private static final int RESID_SELECTION = R.id.alert_dispatch_selection;
    private static final int RESID_DAY = R.id.alert_dispatch_details_day;
    private static final int RESID_RANGE = R.id.alert_dispatch_details_range;
    
    /**
     * The adapter's own list: the constructor copies the caller's list into it, while
     * getDataSource hands out this same object.
     */
    private ArrayList<DateRange> listRanges;
    /**
     * Index of the checked row in listRanges; it starts at 0 and changes only on a row click or a
     * reset in updateDataSet.
     */
    private int selectedRangePosition;
    private LayoutInflater inflater;
    private FragmentListener viewListener;
    private RangeClickedListener rangeClickedListener;
    Calendar calendar;
    DateFormat timeFormat;
    DateFormat dateFormat;
    private boolean isEnabled;
    private boolean isSelectionEnabled;

    public AlertDispatchListAdapter(EldanoApp app, Context context) {
    	this(app, context, new ArrayList<DateRange>());
    }

    /**
     * Throws IllegalArgumentException when context or data is null, before any field is set.
     */
    public AlertDispatchListAdapter(EldanoApp app, Context context, ArrayList<DateRange> data) {
        if (context == null) {
            throw new IllegalArgumentException("Can't provide a null context.");
        }
        if (data == null) {
            throw new IllegalArgumentException("Can't provide a null staff list.");
        }

        this.listRanges = new ArrayList<DateRange>(data);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedRangePosition = 0;
        this.calendar = Calendar.getInstance();
        this.timeFormat = FormatUtils.getDateFormatShortTime();
        this.dateFormat = FormatUtils.getDateFormatLongDate();
        this.rangeClickedListener = new RangeClickedListener();
        this.isEnabled = true;
        this.isSelectionEnabled = true;
    }

   public boolean isSelectionEnabled() {
       return isSelectionEnabled;
   }

   /**
    * Redraws only on an actual change, because every bound row must show or hide its radio button
    * to match.
    */
   public void setSelectionEnabled(boolean isSelectionEnabled) {
       if (this.isSelectionEnabled != isSelectionEnabled) {
           this.isSelectionEnabled = isSelectionEnabled;
           notifyDataSetChanged();
       }
   }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        DateRange dateRange = listRanges.get(position);

        // Recycled rows already carry their ViewHolder in the tag set in the else branch, so no
        // findViewById lookups are repeated.
        if(convertView != null) {
            holder = (ViewHolder) convertView.getTag();      
        } else {
            convertView = inflater.inflate(LAYOUTID, parent, false);
            holder = new ViewHolder();
            holder.selected = (RadioButton) convertView.findViewById(RESID_SELECTION);
            holder.day = (TextView) convertView.findViewById(RESID_DAY);
            holder.timeRange = (TextView) convertView.findViewById(RESID_RANGE);

            // The radio button cannot take taps, so a tap reaches the row's listener, which is the
            // only code that moves the selection.
            holder.selected.setClickable(false);
            convertView.setClickable(true);
            convertView.setOnClickListener(rangeClickedListener);
            convertView.setTag(holder);
        }
        convertView.setBackgroundColor(COLOR_ODD);

        calendar.setTime(dateRange.start);
        
        // Rebinding overwrites position and range, so a recycled row's click reports the row it
        // shows now rather than the one it showed before.
        holder.position = position;
        holder.range = dateRange;
        holder.day.setText(dateFormat.format(dateRange.start));
        // The text is the start time, " - ", then the end time, each formatted with the short time
        // format.
        holder.timeRange.setText(new StringBuilder()
                        .append(timeFormat.format(dateRange.start))
                        .append(" - ")
                        .append(timeFormat.format(dateRange.end)).toString());
        
        if (isSelectionEnabled) {
            boolean isChecked = position == selectedRangePosition;
            holder.selected.setVisibility(View.VISIBLE);
            holder.selected.setChecked(isChecked);
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the row.
            holder.selected.setVisibility(View.GONE);
        }

        return convertView;
    }

    public ArrayList<DateRange> getDataSource() {
        return listRanges;
    }

    public void updateDataSet(ArrayList<DateRange> newRangeList) {
    	// Clearing and refilling keeps the same list object, so a list obtained from getDataSource
    	// sees the new contents.
    	listRanges.clear();
        listRanges.addAll(newRangeList);

        // Example: if row 4 was selected and the new list has 3 ranges, the selection goes back to
        // row 0.
        if (selectedRangePosition >= listRanges.size()) {
            selectedRangePosition = 0;
        }

        notifyDataSetChanged();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return listRanges.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return listRanges.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot in the list and not a particular
        // range.
        return position;
    }

    public void setViewListener(FragmentListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Can't set a null ViewListener "
                                               + "to the staff list adapter.");
        }

        this.viewListener = listener;
    }
    
    /**
     * This only gates click handling in RangeClickedListener; rows are not redrawn.
     */
    public void setEnabled(boolean enable) {
        this.isEnabled = enable;
    }
    
    public DateRange getSelectedRange() {
        // The bounds check makes this return null when the list is empty, even though the index is
        // 0.
        return (selectedRangePosition >= 0 && selectedRangePosition < listRanges.size())? 
                                                 listRanges.get(selectedRangePosition) : null;
    }

    public void destroy() {
        listRanges.clear();
        inflater = null;
    }

    /**
     * Caches each row's child views and its last binding so that clicks and rebinds avoid view
     * lookups.
     */
    private static class ViewHolder {
        int position;
        RadioButton selected;
        TextView day;
        TextView timeRange;
        DateRange range;
    } // ViewHolder

    class RangeClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (isEnabled) {
                ViewHolder holder = (ViewHolder) v.getTag();
                
                // The selected index is taken from the holder's position, which getView refreshed
                // on the latest bind.
                selectedRangePosition = holder.position;
                notifyDataSetChanged();

                // The listener is optional: clicks still update the selection when setViewListener
                // was never called.
                if (viewListener != null) {
                    viewListener.onRangeClicked(holder.range);
                }
            }
        }
    }
}
