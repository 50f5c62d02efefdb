/*
 * Declares the listener interface through which BillProvider delivers a copy of the bill list.
 */
package com.eldano.dal;

import com.eldano.model.Bill;
import com.eldano.model.BillResult;

import java.util.ArrayList;

public class BillProviderEvents {

    public interface OperationListener {

        public void onBillListChanged(ArrayList<Bill> listBills);

        public void onBillOperationComplete(BillResult lastBillOpResult);
    }
}
