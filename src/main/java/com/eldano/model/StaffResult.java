package com.eldano.model;

/**
 * Outcome of a staff operation, including list fetches and settings reads and writes, with the
 * staff concerned.
 */
public class StaffResult {
	public enum OperationType {
		GetList,
		Insert,
		Update,
		UpdateSettings,
		Delete,
		GetSettings,
		Invite,
		StatusChanged,
		Block,
		Unblock,
		UpdateSchedule
	}

	public enum ResultType {
		Success,
		Failure
	}

	public OperationType operationType;
	public ResultType resultType;
	public Staff staff;
}
