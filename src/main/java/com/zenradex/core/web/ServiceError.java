/*
 * Holds a failure code and a bit mask of faults. isOperationFault tells whether the fault bits
 * apply, and hasFault tests one of them.
 */
package com.zenradex.core.web;

/**
 * Why a request failed. Fault bits of an operation fault: 1 credentials rejected (wrong e-mail or
 * password; for a stored login: signed out elsewhere), 2 account not activated, 4 invalid e-mail,
 * 8 invalid name, 16 e-mail already registered, 32 invalid password.
 */
public class ServiceError {
    static final int CODE_NO_CONNECTION = -1;
    // The server refused the data of the request; see the fault bits.
    static final int CODE_OPERATION = 1;
    // The session is unknown or has expired; WebService authenticates again and retries.
    static final int CODE_SESSION = 2;
    // The stored login was refused while authenticating; handed to the AuthenticationResolver.
    static final int CODE_AUTHENTICATION = 3;
    // Anything else: unknown action, server failure, unreadable answer.
    static final int CODE_SERVER = 4;

    /**
     * A shared instance for failed connections; its faults are 0, so hasFault is false for every
     * bit.
     */
    public static final ServiceError NO_CONNECTION = new ServiceError(CODE_NO_CONNECTION, 0);

    int code;
    int faults;

    /**
     * The no-argument constructor leaves code and faults at 0, which matches none of the codes.
     */
    ServiceError() {
    }

    ServiceError(int code, int faults) {
        this.code = code;
        this.faults = faults;
    }

    public boolean isOperationFault() {
        return code == CODE_OPERATION;
    }

    public boolean hasFault(int fault) {
        // For example, faults 20 (16 + 4) makes hasFault(16) and hasFault(4) true and hasFault(8)
        // false.
        return (faults & fault) != 0;
    }
}
