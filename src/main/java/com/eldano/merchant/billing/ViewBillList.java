/*
 * Lists the merchant's bills in a ListView through a BillListAdapter. init looks up the app
 * session and bill provider, fills the adapter from the provider's bills and attaches it to the
 * list. updateDataSet later replaces the shown bills. The order of calls matters:
 * setViewBillListener must come before init, and init must come before updateDataSet.
 */
package com.eldano.merchant.billing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.eldano.dal.BillProvider;
import com.eldano.merchant.BillFragment;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.Session;
import com.eldano.merchant.user.UserView;
import com.eldano.model.Bill;

import java.util.ArrayList;

public class ViewBillList extends UserView implements BillEvents.ViewListener {

  private static final String TAG = ViewBillList.class.getSimpleName ();


  private BillListAdapter listAdapterBill;
  private ArrayList<Bill> listBills;
  private ArrayList<Bill>     listChecked;

  private ListView listViewBill;


  protected BillListEvents.FragmentListener viewBillListener;


  private Session       session;
  private EldanoApp      eldanoApp;

  private BillProvider  billProvider;


  public ViewBillList (Context context) {
    super(context);
    createLayout(context);
  }


  public ViewBillList (Context context, AttributeSet attrs) {
    super (context, attrs);
    createLayout(context);
  }


  public ViewBillList (Context context, AttributeSet attrs, int defStyle) {
    super (context, attrs, defStyle);
    createLayout(context);
  }



  /**
   * Every constructor runs this, so getSelectedBills and hasSelectedBills work even before init.
   */
  private void createLayout(Context context) {

    this.listBills = new ArrayList<Bill>();
    this.listChecked = new ArrayList<Bill>();
  }




  /**
   * The value is only read in init, so setting it after init does not reach the adapter.
   */
  public void setViewBillListener(BillListEvents.FragmentListener l) {
    this.viewBillListener = l;
  }




  /**
   * The layout must already hold R.id.bill_list. Always returns true.
   */
  public boolean init(EldanoActivity activity) {

    this.eldanoApp = (EldanoApp) activity.getApplication();
    this.session = eldanoApp.getSession();

    this.billProvider = this.eldanoApp.getDataProvider().getBill();

    this.listViewBill = (ListView)findViewById(R.id.bill_list);
    this.listAdapterBill   = new BillListAdapter (activity.getApplicationContext(), this.billProvider.getBills(), session.getProfile());
    // The adapter throws IllegalArgumentException on a null listener, so init fails unless
    // setViewBillListener was called first.
    this.listAdapterBill.setViewListener (this.viewBillListener);
    this.listViewBill.setAdapter(this.listAdapterBill);
    // setLayerType exists only from Honeycomb on, hence the version check.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) this.listViewBill.setLayerType (View.LAYER_TYPE_SOFTWARE, null);

    return true;
  }


  /**
   * Handle the notification on the view state change.
   *
   * @param newState    State notified by the fragment.
   */
  @Override
  public void onViewStateChanged(BillFragment.ViewState newState) {}


  /**
   * Needs init first, because the adapter is created there. The adapter copies the bills into its
   * own list.
   */
  public void updateDataSet (ArrayList<Bill> list) {
    this.listBills = list;
    this.listAdapterBill.updateDataSet (this.listBills);
    // The adapter's updateDataSet does not notify by itself, so the list only redraws because of
    // this call.
    this.listAdapterBill.notifyDataSetChanged ();
  }




  /**
   * Returns the internal list itself, so a caller's changes affect what hasSelectedBills reports.
   */
  public ArrayList<Bill> getSelectedBills() {
    return this.listChecked;
  }


  public boolean hasSelectedBills() {
    return this.listChecked.size () > 0;
  }


  public void destroy() {
    this.eldanoApp = null;
    this.session = null;

    this.listViewBill = null;
    this.billProvider = null;
    if (this.listBills != null) { this.listBills.clear (); this.listBills = null; }
    if (this.listChecked != null) { this.listChecked.clear (); this.listChecked = null; }

    // Destroying the adapter also destroys its filter. After this, init must run again before the
    // view can be used.
    if (this.listAdapterBill != null) { this.listAdapterBill.destroy (); this.listAdapterBill = null; }

    this.viewBillListener = null;
  }

}
