/*
 * Carries the outcome of an operation on a service group: which operation ran, whether it
 * succeeded, and the group involved.
 */
package com.eldano.model;

public class ServiceGroupResult {
    public enum OperationType {
        Insert,
        Update,
        Delete,
        ImageUpload,
        ImageDownload,
        StatusChanged,
    }

    public enum ResultType {
        Success,
        Failure
    }

    public OperationType operationType;
    public ResultType resultType;
    public ServiceGroup group;
}
