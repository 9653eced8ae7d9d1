/*
 * Connection failure for a host that cannot be reached; messages start with "URL unreachable".
 * WebApiClient throws it for unknown hosts, refused connections and bad request arguments.
 */
package com.soltator.util.web;

public class UrlUnreachableException extends InvalidConnectionException {

    private static final long serialVersionUID = 611872601541795289L;

    public UrlUnreachableException(Throwable cause) {
        super("URL unreachable", cause);
    }

    public UrlUnreachableException(String msg) {
        super("URL unreachable: "+msg);
    }

    public UrlUnreachableException(String msg, Throwable cause) {
        super("URL unreachable: "+msg, cause);
    }
}
