/*
 * Callback contract through which the alert list reports row clicks, long clicks and range
 * selections to its host.
 */
package com.eldano.merchant.alerts;

import com.eldano.model.Alert;
import com.eldano.utils.DateUtils;

public class AlertListEvents {
	public interface FragmentListener {
		void onAlertClicked(Alert alert);
		void onAlertLongClicked(Alert alert);
		void onRangeClicked(DateUtils.DateRange range);
	}

}
