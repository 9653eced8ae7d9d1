/*
 * Connection failure for rejected credentials; every message starts with "Invalid Credentials",
 * and WebApiClient throws it when the server answers 401.
 */
package com.soltator.util.web;

public class InvalidCredentialsException extends InvalidConnectionException {

    private static final long serialVersionUID = 230757090582089838L;

    public InvalidCredentialsException(Throwable cause) {
        super("Invalid Credentials", cause);
    }

    public InvalidCredentialsException(String msg, Throwable cause) {
        super("Invalid Credentials: "+msg, cause);
    }
}
