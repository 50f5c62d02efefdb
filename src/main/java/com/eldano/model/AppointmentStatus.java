package com.eldano.model;

import android.util.Log;
import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Representation of the status of an appointment.
 */
public enum AppointmentStatus
{
	/**
	 * The codes skip 2, 3 and 16. The constructor rejects those codes, so a constant given one of
	 * them makes class initialisation fail.
	 */
	Deleted(-1),														// deleted.
	Requested(0),														// requested.
	ClientPending(1),													// pending client approval.
	Declined(4),														// declined.
	Approved(5),														// approved.
	OnGoing(6),															// ongoing.
	Closed(7),															// closed.
	NoShow(8),															// no show.
	Rescheduled(9),														// rescheduled.
	Cancelled(10),														// merchant cancelled.
	ClientCancelled(11),												// client cancelled.
	Conflict(12),														// conflicting appointment.
	Error(13),															// error.
	NotAvailable(14),													// service for the appointment not offered.
	Warning(15),														// warning.
	NoShowCustomerConfirmationPending(17);								// no show and customer confirmation pending.
	
	private static final String TAG = "AppointmentStatus";
	private int value;
	private static final SparseArray<AppointmentStatus> lookup = new SparseArray<AppointmentStatus>();
	
	/**
	 * Constants are built before this block runs, so every status is in the lookup when it
	 * finishes.
	 */
	static
	{
		for (AppointmentStatus appointmentStatus : EnumSet.allOf(AppointmentStatus.class))
		{
			lookup.put(appointmentStatus.getValue(), appointmentStatus);
		}
	}
	
	
	/**
	 * Initializes a new instance of the AppointmentStatus class.
	 * 
	 * @param value
     * 			The integer representation of the appointment status.
	 */
	private AppointmentStatus(int value)
	{
		// isSupported reads no instance state, so it can be called here before value is set.
		if (this.isSupported(value) == true)
		{
			this.value = value;
		}
		else
		{
			Log.e(TAG, "The provided appointment status is not supported.");
			throw new IllegalArgumentException("The provided appointment status is not supported.");
		}
	}

	
	/**
     * Gets the integer value of an appointment status.
     * 
     * @return
     * 			The integer value of an appointment status.
     */
    public int getValue()
    {
    	return this.value;
    }
    
    
    /**
     * Gets the appointment status that matches the supplied value.
     * 
     * @param value 
     * 			The integer representation of the appointment status to get.
     * @return
     * 			The AppointmentStatus object with the equivalent value.
     */
    public static AppointmentStatus fromInteger(int value)
    {
    	// Every code from -1 to 17 passes this check. The gaps 2, 3 and 16 are not in the lookup,
    	// so they return null rather than throwing.
    	if (value < Deleted.getValue() || value > NoShowCustomerConfirmationPending.getValue())
    	{
    		throw new IllegalArgumentException("Invalid integer value provided.");
    	}
    	else
    	{
    		return lookup.get(value);
    	}
    }
    
    
    /**
     * Tests if the appointment status is supported.
     * 
     * @param value
     * 			The integer representation of the appointment status to test.
     * @return
     * 			true if the appointment status is supported, false otherwise.
     */
    private boolean isSupported(int value)
    {
    	boolean isSupported = true;
    	
    	// These are the only codes rejected; every other int is accepted.
    	if (value == 2 ||
    		value == 3 ||
    		value == 16)
    	{
    		isSupported = false;
    	}
    	
    	return isSupported;
    }
}
