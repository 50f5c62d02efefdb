package com.eldano.dal;

import com.eldano.model.Appointment;
import com.eldano.model.AppointmentResult;
import com.eldano.model.TimeBlock;

import java.util.ArrayList;

/**
 * Listener interfaces for shared appointment, time block and version changes. None of them carry
 * state.
 */
public class SharedDataEvents {

	public interface VersionListener {
		/**
		 * Takes no arguments, so listeners must query for the new data themselves.
		 */
		public void onVersionChanged();
	}

	/* public interfaces */
	// broadcast by the provider when an operation is complete that
	// involves modification of the appointment list (such as add appointment,
	// cancel
	// etc ...)
	public interface AppointmentsListener {
		public void onAppointmentOperationComplete(AppointmentResult result);

		public void onAppointmentsListChanged(
				ArrayList<Appointment> listAppointment);
	}

	public interface LoadAppointmentListener {
		/**
		 * Called with a single appointment, unlike AppointmentsListener, which receives the whole
		 * list.
		 */
		public void onAppointmentLoaded(Appointment appointment);
	}

	// broadcast by the provider when an operation is complete that
	// involves modification of the time block list (such as add time block,
	// cancel
	// etc ...)
	public interface TimeBlockListener {
		// one of the time block on the reference point list has changed (ADDED,
		// REMOVED, UPDATE)
		// in consequence, the reference point list has been updated, which
		// triggered this event
		public void onTimeBlockListChanged(ArrayList<TimeBlock> listTimeBlock);
	}
}
