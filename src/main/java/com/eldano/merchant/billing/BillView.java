/*
 * Abstract base for views that show one bill, given through setBill. It keeps a view-state
 * listener and a loading listener for subclasses to notify.
 */
package com.eldano.merchant.billing;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.eldano.model.Bill;
import com.eldano.ui.EldanoView;

abstract
public class BillView extends EldanoView {

  private static final String TAG = BillView.class.getSimpleName ();

  protected BillEvents.ViewListener viewListener;
  protected BillEvents.LoadingListener   loadingListener;


  public BillView(Context context) {
    super (context);
  }


  public BillView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }


  public BillView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }


  public abstract void setBill(Bill bill);



  /**
   * A null listener is logged and ignored, so any listener set earlier stays in place.
   */
  public void setViewListener(BillEvents.ViewListener l) {
    if (l == null)
      Log.w(TAG, "setViewListener: Attempting to set a null ServiceEvent.ViewListener to the BillView.");
    else
      this.viewListener = l;
  }


  /**
   * As with the view listener, a null is logged and any earlier listener is kept.
   */
  public void setLoadingListener(BillEvents.LoadingListener l) {
    if (l == null)
      Log.w(TAG, "setLoadingListener: Attempting to set a null ServiceEvent.LoadingListener to the BillView.");
    else
      this.loadingListener = l;
  }

}
