/*
 * Unchecked wrapper for a TimeoutException that extends RuntimeException directly. So
 * ExceptionUtils.unwrapThrowable does not look inside it. Constructors given no cause create a
 * fresh TimeoutException.
 */
package com.soltator.util.exception;

import com.soltator.util.annotation.NonNull;

import java.util.concurrent.TimeoutException;

public class RuntimeTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 7994266404959493947L;

    public RuntimeTimeoutException() {
        super(new TimeoutException());
    }

    public RuntimeTimeoutException(String message, @NonNull TimeoutException cause) {
        super(message, cause);
    }

    public RuntimeTimeoutException(String message) {
        super(message, new TimeoutException());
    }

    public RuntimeTimeoutException(@NonNull TimeoutException cause) {
        super(cause);
    }
}
