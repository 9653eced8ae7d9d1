/*
 * Unchecked exception, with an optional cause, for a web connection that fails;
 * InvalidUrlException narrows it to unusable URLs.
 */
package com.soltator.util.web;

/**
 * A connection to a web endpoint could not be made or was refused.
 */
public class InvalidConnectionException extends RuntimeException {

    private static final long serialVersionUID = -3489523735286409633L;

    public InvalidConnectionException(String msg) {
        super(msg);
    }

    public InvalidConnectionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
