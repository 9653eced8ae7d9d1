/*
 * Connection failure for an unusable URL; its message is always the given text after the prefix
 * "Invalid URL: ".
 */
package com.soltator.util.web;

/**
 * A URL that cannot be used for a connection, e.g. malformed or of an unsupported protocol.
 */
public class InvalidUrlException extends InvalidConnectionException {

    private static final long serialVersionUID = 8153470914035329211L;

    public InvalidUrlException(String msg) {
        super("Invalid URL: "+msg);
    }
}
