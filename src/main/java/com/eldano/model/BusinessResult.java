/*
 * Carries the outcome of one business operation: success or failure, which operation ran, an
 * integer detail and the affected Business.
 */
package com.eldano.model;

public class BusinessResult {
	public enum ResultType {
		Success,
		Failure
	}
	
	public enum OperationType {
		Update,
		UpdateSchedule,
		ImageUpload,
		ImageDownload,
		StatusChanged,
        SettingsChanged
	}

	public ResultType resultType;
	public OperationType operationType;
    public int resultDetails;
	public Business business;

}
