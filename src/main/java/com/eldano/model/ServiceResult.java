/*
 * Carries the outcome of an operation on a service: which operation ran, whether it succeeded, and
 * the service involved.
 */
package com.eldano.model;

public class ServiceResult {
    public enum OperationType {
        GetList,
        Insert,
        Update,
    UpdateSettings,
        Delete,
        GetSettings,
        ImageUpload,
        ImageDownload,
        StatusChanged
    }

    public enum ResultType {
        Success,
        Failure
    }

    public OperationType operationType;
    public ResultType resultType;
    public Service service;
}
