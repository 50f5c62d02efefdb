package com.eldano.dal;

import com.eldano.model.Client;
import com.eldano.model.ClientResult;

import java.util.ArrayList;

/**
 * Wraps all the listener interfaces of the client provider. It can be utilized
 * as a shortcut when trying to access event interface definitions, for example
 * ClientProviderEvents.OperationListener.
 * 
 */
public class ClientProviderEvents {

	// =========================================
	// Client provider events
	// =========================================
	public static interface OperationListener {
		/**
		 * This event is raised when an operation on the clients is complete.
		 * 
		 * @param result
		 *            The result object of the operation.
		 */
		public void onClientOperationComplete(ClientResult result);

		/**
		 * This event is raised when the client list has changed and we want
		 * everything that focus on it to be notified; which may not be
		 * everything.
		 */
		public void onClientListChanged(ArrayList<Client> listClient);

		/**
		 * This event occurs when the appointment list of a client has been
		 * loaded.
		 * 
		 * @param c
		 *            The client that has been updated.
		 */
		public void onClientAppointmentListChanged(Client c);
	}

	/**
	 * Defines the basic interface to receive the result of an upload or
	 * removal of a client image.
	 * 
	 */
	public static interface CameraListener {
		/**
		 * Sends a message saying whether the client image operation succeeded.
		 * 
		 * @param success
		 *            Whether the operation succeeded.
		 * @param c
		 *            A copy of the updated client, or null on failure.
		 */
		public void onClientImageUploaded(boolean success, Client c);
	}
}
