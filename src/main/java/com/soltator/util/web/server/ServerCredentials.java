/*
 * Gives the name and password under which a server user realm stores one user.
 */
package com.soltator.util.web.server;

/**
 * A user name and password that a web server accepts, e.g. one of the management node's
 * configured web users.
 */
public interface ServerCredentials {

    String getName();

    String getPassword();
}
