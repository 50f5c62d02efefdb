package com.eldano.model;

/**
 * Defines the data required to make an appointment.
 */
public class AppointmentParams
{
	/**
	 * Nothing is initialised here, so appointment and confirmMode start null and byPassConflicts
	 * starts false.
	 */
	public Appointment appointment;
	public AppointmentConfirmMode confirmMode;
	public boolean byPassConflicts;
}
