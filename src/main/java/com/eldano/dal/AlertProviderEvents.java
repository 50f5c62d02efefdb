/*
 * Callback interfaces through which AlertProvider delivers list snapshots, list download results
 * and status-change outcomes.
 */
package com.eldano.dal;

import com.eldano.model.Alert;

import java.util.ArrayList;

public class AlertProviderEvents {
	
	public interface DataListener {
		void onAlertListChanged(ArrayList<Alert> alerts);
	}
	
	public interface AlertListListener {
		void onAlertListUpdated(boolean success);
	}
	
	public interface AlertStatusChangeListener {
		void onAlertStatusUpdated(boolean success, Alert alert);
	}

}
