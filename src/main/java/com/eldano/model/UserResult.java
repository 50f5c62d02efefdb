/*
 * Pairs the user request that ran (usage, subscription or password change) with whether it
 * succeeded.
 */
package com.eldano.model;

/**
 * Outcome of a user operation.
 */
public class UserResult {
	public enum OperationType {
		GetUsage,
		GetSubscription,
		ChangePassword
	}

	public enum ResultType {
		Success,
		Failure
	}

	public OperationType operationType;
	public ResultType resultType;
}
