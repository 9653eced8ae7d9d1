/*
 * Unchecked exception the satellite endpoint throws when registration returns no hub address or
 * the management node answers HTTP 503.
 */
package com.soltator.monterey.servicebean.access.api;

public class InvalidNetworkStateException extends RuntimeException {

    private static final long serialVersionUID = -7853398101306522836L;

    public InvalidNetworkStateException(String msg) {
        super(msg);
    }
    
    public InvalidNetworkStateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
