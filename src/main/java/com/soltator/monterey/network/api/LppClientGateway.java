/*
 * Application callbacks on an LPP, in the order they are used: initialize with a context and any
 * resumed state, then private replies matched by userRef and public segment broadcasts, and
 * finally shutdown. A gateway that also implements ManagementExtension can receive management
 * messages as well.
 */
package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * The application's part on an LPP: it sends requests to segments and receives their responses and
 * broadcasts.
 */
public interface LppClientGateway {

    /**
     * Called once when the LPP initialises. stateToResume is null for a fresh LPP; when a backup is
     * promoted it is the replicated state.
     */
    public void initialize(ClientGatewayContext context, Object stateToResume);

    /**
     * The response to a request sent with this userRef. Runs on the node's dataplane thread.
     */
    public void onPrivateMessage(String userRef, String segment, Object data);

    /**
     * A broadcast from the segment.
     */
    public void onPublicMessage(String segment, Object data);

    /**
     * Called when the LPP detaches; any returned memento is only logged.
     */
    public Serializable shutdown();

    /**
     * Optional extension for gateways that accept management messages (e.g. bot behaviour, demo
     * clock).
     */
    public interface ManagementExtension {
        /**
         * Receives one management message; what data holds is defined by the application that
         * sends it.
         */
        public void onManagementMessage(Object data);
    }
}
