package com.soltator.util.web.server;

import java.io.IOException;

import org.mortbay.jetty.security.SecurityHandler;

/**
 * Makes the security handler that guards a {@link WebApiServer}: which users exist, how they
 * authenticate, and which roles may reach which paths. Path specs are relative to the request
 * prefix of the server's {@link WebServerHandler}.
 */
public interface SecurityHandlerFactory {

    /**
     * Called once each time the server starts.
     * 
     * @throws IOException if a users file cannot be read
     */
    SecurityHandler newSecurityHandler() throws IOException;
}
