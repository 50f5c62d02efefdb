/*
 * Carries an appointment insert or update outcome in public fields that callers set and read
 * unchecked.
 */
package com.eldano.model;

/**
 * Result of an appointment operation.
 */
public class AppointmentResult
{
	public enum OperationType 
	{
		Insert,
		Update,
	}
	
	public Appointment appointment;
	public int reason;
	public AppointmentStatus status;
	public AppointmentStatus statusOp;
	public String message;
	public OperationType operationType;
}
