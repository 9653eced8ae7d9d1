/*
 * Unchecked exception that marks an expected failure by also implementing UserFriendlyMessage.
 * Handlers can check for that interface to show only the message.
 */
package com.soltator.util.exception;

/**
 * An expected error, such as bad configuration or input, that is reported by its message alone,
 * without a stack trace.
 */
public class KnownRuntimeException extends RuntimeException implements UserFriendlyMessage {

    private static final long serialVersionUID = 4374206584451011232L;

    public KnownRuntimeException(String msg) {
        super(msg);
    }

    public KnownRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
