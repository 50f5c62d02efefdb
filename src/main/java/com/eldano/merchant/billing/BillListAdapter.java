package com.eldano.merchant.billing;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.model.Bill;
import com.eldano.model.Profile;
import com.eldano.utils.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists bills. Every position-based method indexes listBillFiltered, the current filter result,
 * never listBill.
 */
public class BillListAdapter extends BaseAdapter {

  private static final String             TAG = BillListAdapter.class.getSimpleName ();

  /**
   * Reapplied on every bind because rows are recycled.
   */
  private static final int                COLOR_ODD = Color.TRANSPARENT;
  private static final int                LAYOUTID = R.layout.bill_list_row;
  private static final int                RESID_NAME    = R.id.bill_list_name;                // Row name text view.
  private static final int                RESID_PERIOD  = R.id.bill_list_period;              // Row bill period text view.
  private static final int                RESID_TOTAL   = R.id.bill_list_total;               // Row bill total text view.
  private static final int                RESID_STATUS  = R.id.bill_list_status;              // Row bill status text view.


  private ArrayList<Bill>                 listBill;
  private ArrayList<Bill>                 listBillFiltered;             // Results of the filtered bills.
  private ArrayList<Bill>                 listBillChecked;              // List of checked bills.
  private LayoutInflater                  inflater;                     // Row inflater service.
  private BillListFilter                  filter;                       // Bill filter by summary and details.
  private BillListEvents.FragmentListener viewListener;
  private String                          free;
  private String                          periodDescription;            // This is a descriptive string to help display the bill period using start/end date.
  private String                          billSubmitted;                // Use the string to display the bill payment submitted status.
  private String                          billToPay;                    // Use the string to display the bill payment status.
  private String                          billPaid;                     // Use the string to display the bill is paid.
  private String                          billNoCap;                    // Use the string to display the no cap.
  private String                          unavailable;                  // In case the bill status was not NULL but not represented here.


  public BillListAdapter(Context context,List<Bill> data, Profile profile) {

    if (context == null) throw new IllegalArgumentException("Can't provide a null context.");
    if (data == null) throw new IllegalArgumentException("Can't provide a null staff list.");

    this.listBill            = new ArrayList<Bill>(data);
    // Before any filtering, all bills are shown.
    this.listBillFiltered    = new ArrayList<Bill>(this.listBill);
    this.listBillChecked     = new ArrayList<Bill>();
    // Must come after listBill is set, because the filter copies getDataSource in its constructor.
    this.filter              = new BillListFilter(this);
    this.inflater            = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    this.free                = context.getString(R.string.common_price_free);            // Use to display a free payment.
    // Format string taking the start date, then the end date.
    this.periodDescription   = context.getString(R.string.user_bill_list_period_display); // This is descriptive to display the period: From (x) to (y)
    this.billSubmitted       = context.getString(R.string.user_bill_list_status_paid_submitted);
    this.billToPay           = context.getString(R.string.user_bill_list_status_topay);
    this.billPaid            = context.getString(R.string.user_bill_list_status_paid);
    this.billNoCap           = context.getString(R.string.user_bill_list_status_nocap);
    this.unavailable         = context.getString(R.string.common_text_unavailable);
  }


  @Override
  public View getView(int position, View rowView, ViewGroup parent) {

    ViewHolder  h = null;
    // Position refers to the filtered list.
    Bill        b = this.listBillFiltered.get(position);
    if (rowView != null)
      h = (ViewHolder) rowView.getTag();
    else {
      rowView = inflater.inflate(LAYOUTID, parent, false);
      h       = new ViewHolder();

      h.name  = (TextView) rowView.findViewById(RESID_NAME);
      h.period= (TextView) rowView.findViewById(RESID_PERIOD);
      h.total = (TextView) rowView.findViewById(RESID_TOTAL);
      h.status= (TextView) rowView.findViewById(RESID_STATUS);

      rowView.setClickable(true);
      // The same handler type serves click and long click. It reads the bill from the tag, so it
      // works on recycled rows.
      rowView.setOnClickListener(new BillClickedHandler());
      rowView.setOnLongClickListener(new BillClickedHandler());
      rowView.setTag(h);
    }

    rowView.setBackgroundColor(COLOR_ODD);

    // Rewritten on every bind so click handlers get the bill now shown.
    h.bill = b;
    h.name.setText(b.name);

    String                  start = FormatUtils.getDateFormatLongDate ().format(b.dstart); // e.g.; Apr 3, 2014
    String                  end   = FormatUtils.getDateFormatLongDate ().format(b.dend);
    String                  desc  = String.format(this.periodDescription,start,end);
    h.period.setText(desc);

    // A zero total shows the free text instead of a zero amount.
    String  price = b.total == 0 ? this.free : FormatUtils.getCurrencyFormat ().format(b.total);
    h.total.setText(price);        // Display the total bill.

    // Status codes 0 to 3 are known. Any other value shows the unavailable text.
    switch (b.status) {

      case 0:                      // Not paid
        // An unpaid bill with nothing to pay is shown as paid.
        if (b.total == 0) {
          h.status.setText(this.billPaid);
          h.status.setTextColor(Color.parseColor("#6B8E23"));
        } else {
          h.status.setText(this.billToPay);
          h.status.setTextColor(Color.parseColor("#FF0000"));
        }
        break;
      case 1:                      // Payment submitted
        h.status.setText(this.billSubmitted);
        h.status.setTextColor(Color.parseColor("#6B8E23"));
        break;
      case 2:                      // Paid
        h.status.setText(this.billPaid);
        h.status.setTextColor(Color.parseColor("#6B8E23"));
        break;
      case 3:                      // No cap
        h.status.setText(this.billNoCap);
        h.status.setTextColor(Color.parseColor("#6B8E23"));
        break;
      default:
        h.status.setText(this.unavailable);
        break;
    }

    return (rowView);
  }


  /**
   * The full, unfiltered internal list.
   */
  public ArrayList<Bill> getDataSource () {
    return this.listBill;
  }




  /**
   * Replace the bill list and reset the filtered list to show all bills.
   *
   * @param newBillList  The new list of bills.
   */
  public void updateDataSet (ArrayList<Bill> newBillList) {
    // Does not notify; the caller must call notifyDataSetChanged afterwards.
    this.listBill.clear ();
    this.listBill.addAll (newBillList);

    // Drops any active filter result, so all bills are shown again.
    this.listBillFiltered.clear ();
    this.listBillFiltered.addAll (this.listBill);
  }


  @Override
  public int getCount () {
    return this.listBillFiltered.size ();
  }


  @Override
  public Object getItem (int position) {
    return this.listBillFiltered.get(position);
  }


  @Override
  public long getItemId(int position) {
    // The id is the bill id, not the position.
    return this.listBillFiltered.get(position).billId;
  }


  public int getCheckedCount() {
    return this.listBillChecked.size();
  }


  /**
   * Uses the given list directly as the new filter result, without copying it.
   */
  protected void onFiltered(ArrayList<Bill> filteredResults) {

    listBillFiltered = filteredResults;
    this.notifyDataSetChanged ();
  }


  /**
   * Null after destroy.
   */
  public BillListFilter getFilter() {
    return this.filter;
  }


  /**
   * Set the view event listener, which will receive event notification.
   *
   * @param listener  A listener implementation that will capture the view events.
   */
  public void setViewListener(BillListEvents.FragmentListener listener) {

    if (listener == null) throw new IllegalArgumentException("Can't set a null ViewListener to the bill list adapter.");
    this.viewListener = listener;
  }


  /**
   * The filter is released here as well, so getFilter returns null afterwards.
   */
  public void destroy() {

    this.listBill.clear();
    this.listBillFiltered.clear();
    this.listBillChecked.clear();
    if (this.filter != null) {
      this.filter.destroy();
      this.filter = null;
    }

    this.inflater = null;
  }



  //
  // INTERNAL CLASSES

  private static class ViewHolder {
    TextView      name;
    TextView      period;
    TextView      total;
    TextView      status;
    Bill          bill;
  }



  /**
   * One class handles both click and long click on a bill row.
   */
  class BillClickedHandler implements View.OnClickListener, View.OnLongClickListener {

    public void onClick (View v) {

      ViewHolder h = (ViewHolder) v.getTag ();

      // A row without a bill is only logged, never forwarded.
      if (h.bill == null)
        Log.e (TAG,"BillClickedHandler:onClick - bill should not be empty.");
      else
      if (viewListener != null)
        viewListener.onBillClicked(h.bill);
    }


    /**
     * Forward a long click on a bill row to the view listener.
     *
     * @param v     Associated view.
     *
     * @return True if the row had a bill, otherwise false.
     */
    public boolean onLongClick(View v) {

      // Returning true consumes the long click, so the normal click doesn't also fire. This
      // happens only when the row has a bill.
      boolean   handled = false;
      ViewHolder h = (ViewHolder) v.getTag ();
      if (h.bill == null)
        Log.e (TAG,"BillClickedHandler:onLongClick - bill should not be empty.");
      else {

        // Counts as handled even when no listener is set.
        if (viewListener != null)
          viewListener.onBillLongClicked(h.bill);
        handled = true;
      }

      return (handled);
    }
  }
}
