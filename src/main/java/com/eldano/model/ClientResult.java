/*
 * Reports the outcome of one client operation: what kind of operation it was, whether it
 * succeeded, and the client concerned.
 */
package com.eldano.model;

public class ClientResult {

	public static enum OperationType {
		GetList,
		Insert,
		Update,
		Delete,
		ImageUpload,
		ImageDownload,
		StatusChanged
	}

	public static enum ResultType {
		Success,
		Failure
	}

    public OperationType operationType;
    public ResultType resultType;
	public Client client;
}
