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
import com.eldano.utils.DateUtils;
import com.eldano.utils.DateUtils.DateRange;
import com.eldano.utils.FormatUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Shows open booking date ranges with at most one radio selection. The selection is tracked by row
 * position, not by range.
 */
public class AlertOpenBookingListAdapter extends BaseAdapter {

  private static final String TAG    = AlertOpenBookingListAdapter.class.getSimpleName();

  private static final int    COLOR_ODD      = 0;
  private static final int    LAYOUTID       = R.layout.alert_openbooking_list_row;
  private static final int    RESID_SELECTION= R.id.alert_openbooking_selection;          // Radio button selection.
  private static final int    RESID_DAY      = R.id.alert_openbooking_details_day;        // Open booking row: day
  private static final int    RESID_RANGE    = R.id.alert_openbooking_details_range;      // Open booking row: time range


  private ArrayList<DateRange> listRanges;                     // Date range collection.
  private LayoutInflater       inflater;                       // Row inflater service.
  private int                  selectedRangePosition;          // Currently selected open booking range position.
  private FragmentListener     viewListener;                   // Fragment event handler.

  Calendar                       calendar;                     // Calendar set to the start of the row being displayed.
  DateFormat                     timeFormat;                   // This will be short Android time format used to display range.
  DateFormat                     dateFormat;                   // This will be long Android date format used to display the day of the open range.
  private RangeClickedListener   rangeClickedListener;         // Internal use to detect the click events for each list item.
  private boolean                isEnabled;                    // Flag to enabled or disable the list of open date ranges.
  private boolean                isSelectionEnabled;           // Flag to display the selection check mark (user confirmation selection).


  /**
   * Starts with an empty list; fill it later through updateDataSet.
   */
  public AlertOpenBookingListAdapter(EldanoApp app,Context context) {
    this(app,context,new ArrayList<DateUtils.DateRange>());
  }


  public AlertOpenBookingListAdapter(EldanoApp app, Context context, ArrayList<DateUtils.DateRange> data) {

    if (context == null) throw new IllegalArgumentException("Can't provide a null context.");
    if (data == null) throw new IllegalArgumentException("Can't provide a null staff list.");

    // The adapter keeps its own list, so later changes to data don't show here. Use updateDataSet
    // to replace the contents.
    this.listRanges         = new ArrayList<DateRange>(data);
    this.inflater           = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    // The first row is selected by default, so getSelectedRange returns the first range whenever
    // the list is not empty.
    this.selectedRangePosition  = 0;
    this.calendar           = Calendar.getInstance ();
    this.timeFormat         = FormatUtils.getDateFormatShortTime ();
    this.dateFormat         = FormatUtils.getDateFormatLongDate ();
    this.rangeClickedListener       = new RangeClickedListener ();
    this.isEnabled          = true;
    this.isSelectionEnabled = true;
  }


  /**
   * Determine if selection control (the radio button) should be displayed.  This means the user is allowed
   * to confirm/interact with the range selection in the list.
   *
   * @return True if the range selection is enabled.
   */
  public boolean isSelectionEnabled() {
    return this.isSelectionEnabled;
  }


  /**
   * If the selection is visible then we will display a radio button to indicate the selection state.  Otherwise this
   * button will be hidden.  Use that to disable the possible selection of the displayed open booking ranges.
   *
   * @param enabled  Indicate if the range selection should be enabled or not.
   */
  public void setSelectionEnabled(boolean enabled) {
    // Redraws only on an actual change.
    if (this.isSelectionEnabled != enabled) {
      this.isSelectionEnabled = enabled;
      this.notifyDataSetChanged();
    }
  }


  @Override
  public View getView(int position,View rowView,ViewGroup parent) {

    ViewHolder h = null;
    // Position must be below getCount, or get throws.
    DateRange  r = this.listRanges.get(position);
    if (rowView != null)
      h = (ViewHolder) rowView.getTag();
    else {

      rowView = inflater.inflate(LAYOUTID,parent,false);
      h       = new ViewHolder();

      h.selected    = (RadioButton) rowView.findViewById(RESID_SELECTION);
      h.day         = (TextView)    rowView.findViewById(RESID_DAY);
      h.timeRange   = (TextView)    rowView.findViewById(RESID_RANGE);

      // The radio button only reflects selectedRangePosition. Taps go to the row listener, not to
      // the button.
      h.selected.setClickable(false);
      rowView.setClickable(true);
      // One shared listener serves every row; it finds the row's data through the view tag.
      rowView.setOnClickListener(this.rangeClickedListener);

      rowView.setTag(h);
    }

    // Reset on every bind because rows are recycled.
    rowView.setBackgroundColor(COLOR_ODD);
    calendar.setTime(r.start);

    // Rewritten on every bind, since a recycled row can now show another position. The click
    // listener reads both fields.
    h.position = position;
    h.range    = r;
    h.day.setText(dateFormat.format(r.start));
    h.timeRange.setText(timeFormat.format(r.start) + " - " + timeFormat.format(r.end));

    // The check state is set on each bind, so a recycled row never keeps the previous row's check.
    if (this.isSelectionEnabled) {

      boolean isChecked = position == this.selectedRangePosition;

      h.selected.setVisibility(View.VISIBLE);
      h.selected.setChecked(isChecked);

    } else
      h.selected.setVisibility(View.GONE);

    return rowView;
  }


  /**
   * Returns the internal list itself, not a copy.
   */
  public ArrayList<DateUtils.DateRange> getDataSource() {
    return this.listRanges;
  }


  /**
   * Update data set, but retaining any selection which is currently maintained.
   *
   * @param newRangeList   The new list of ranges to display to the user.
   */
  public void updateDataSet(ArrayList<DateRange> newRangeList) {

    // Clearing and refilling keeps the same list object, so references from getDataSource stay
    // valid. A null argument throws after the list is already emptied.
    this.listRanges.clear();
    this.listRanges.addAll(newRangeList);

    // The selection is kept by index only, so the same index stays selected even if the range
    // there differs. Example: position 4 with a new list of 3 falls back to 0. With an empty list
    // it stays 0 and getSelectedRange returns null.
    if (this.selectedRangePosition >= this.listRanges.size()) this.selectedRangePosition = 0;

    this.notifyDataSetChanged();
  }


  @Override
  public int getCount() {
    return this.listRanges.size();
  }


  @Override
  public Object getItem (int position) {
    return this.listRanges.get(position);
  }


  @Override
  public long getItemId (int position) {
    // The item id is the position itself.
    return position;
  }


  /**
   * Set the view event listener, which will receive event notification.
   *
   * @param listener  A listener implementation that will capture the view events.
   */
  public void setViewListener(FragmentListener listener) {

    if (listener == null) throw new IllegalArgumentException("Can't set a null ViewListener to the staff list adapter.");
    this.viewListener = listener;
  }


  /**
   * Use this to enable or disable the list of open date ranges.  If set to false then touching the ranges will not
   * affect the list.
   *
   * @param enable  Use true to enable the list, or false to make this list non-interactive.
   */
  public void setEnabled(boolean enable) {
    // Does not redraw. It only decides whether later taps change the selection.
    this.isEnabled = enable;
  }


  /**
   * Get the currently selected open booking range.
   *
   * @return  The date range selected, NULL if no available selection.
   */
  public DateUtils.DateRange getSelectedRange() {
    // Null when the list is empty.
    return ((selectedRangePosition >= 0) && (selectedRangePosition < this.listRanges.size())) ? this.listRanges.get(selectedRangePosition) : null;
  }


  /**
   * After this, getView must not be asked to inflate a new row, because the inflater is null.
   */
  public void destroy() {

    this.listRanges.clear();
    this.inflater = null;
  }


  //
  // INTERNAL CLASSES

  private static class ViewHolder {
    TextView         day;
    TextView         timeRange;
    RadioButton      selected;
    DateUtils.DateRange range;
    int              position;
  }


  /**
   * Non-static so it can read and change the adapter's selection state.
   */
  class RangeClickedListener implements View.OnClickListener {

    @Override
    public void onClick (View v) {

      // While disabled, a tap changes nothing and notifies no one.
      if (isEnabled) {

        ViewHolder h = (ViewHolder) v.getTag();
        // The selection is updated and redrawn before the listener runs. A listener reading
        // getSelectedRange therefore gets the clicked range.
        selectedRangePosition = h.position;
        AlertOpenBookingListAdapter.this.notifyDataSetChanged();

        // The listener is optional; without it the tap only moves the selection.
        if (viewListener != null)
          viewListener.onRangeClicked(h.range);
      }
    }
  }

}
