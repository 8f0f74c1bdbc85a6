/*
 * Holds the success flag and error that every result type shares; WebService writes both fields
 * directly, which is why they are package-private.
 */
package com.zenradex.core.web;

/**
 * Base of every answer. The server sends {"successful":bool, "error":{...}} plus the fields of the
 * result class; WebService fills the same two fields itself when nothing answers.
 */
public class ServiceResult {
    boolean successful;
    ServiceError error;

    public boolean isSuccessful() {
        return successful;
    }

    public ServiceError getError() {
        return error;
    }
}
