package com.eldano.model;

/**
 * Representation of the appointment confirmation mode.
 */
public enum AppointmentConfirmMode
{
	/**
	 * The codes 0 and 1 come only from getValue; this enum has no reverse lookup.
	 */
	NoConfirmation(0),
	Confirmation(1);
	
	private int value;
	
	private AppointmentConfirmMode(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return this.value;
	}
}
