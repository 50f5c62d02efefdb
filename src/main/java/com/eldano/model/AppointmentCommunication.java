package com.eldano.model;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Representation of the type of appointment communication.
 */
public enum AppointmentCommunication
{
	AlertAndEmail(0),
	Alert(1);
	
	private int value;
	private static final SparseArray<AppointmentCommunication> lookup = new SparseArray<AppointmentCommunication>();
	

	/**
	 * Runs once, after every constant exists, and keys each constant by its integer value.
	 */
	static
	{
		for (AppointmentCommunication appointmentCommunication : EnumSet.allOf(AppointmentCommunication.class))
		{
			lookup.put(appointmentCommunication.getValue(), appointmentCommunication);
		}
	}
	

    private AppointmentCommunication(int value) 
    {
         this.value = value;
    }  
    

    /**
     * Gets the integer value of an appointment communication type.
     * 
     * @return
     * 			The integer value of an appointment communication type.
     */
    public int getValue()
    {
    	return this.value;
    }
    
    
    /**
     * Gets the appointment communication type that matches the supplied value.
     * 
     * @param value 
     * 			The integer representation of the appointment communication type to get.
     * @return
     * 			The AppointmentCommunication object with the equivalent value.
     */
    public static AppointmentCommunication fromInteger(int value)
    {
    	// This range check only works because the values run 0..1 with no gaps. A new constant
    	// above Alert must also replace Alert in this bound.
    	if (value < AlertAndEmail.getValue() || value > Alert.getValue())
    	{
    		throw new IllegalArgumentException("Invalid integer value provided.");
    	}
    	else
    	{
    		return lookup.get(value);
    	}
    }
}
