/*
 * Two callback interfaces: one passes a new BillFragment view state, one a loading flag.
 */
package com.eldano.merchant.billing;

import com.eldano.merchant.BillFragment;

public class BillEvents {

  public interface ViewListener {
    void onViewStateChanged(BillFragment.ViewState newState);
  }


  public interface LoadingListener {
    void onLoading(boolean isLoading);
  }
}
