/*
 * Callbacks for a click and a long click on a bill list row.
 */
package com.eldano.merchant.billing;

import com.eldano.model.Bill;

public class BillListEvents {

  public interface FragmentListener {
    void onBillClicked(Bill bill);
    void onBillLongClicked(Bill bill);
  }
}
