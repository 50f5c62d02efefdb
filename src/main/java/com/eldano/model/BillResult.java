/*
 * Pairs a bill with which operation ran on it and whether that operation succeeded.
 */
package com.eldano.model;

public class BillResult
{
	public enum OperationType 
	{
		Insert,
		Update,
		Delete,
		ImageUpload,
		ImageDownload,
		StatusChanged,
	}

	public enum ResultType 
	{
		Success,
		Failure,
	}

	public Bill bill;
	public OperationType operationType;
	public ResultType resultType;
}
