/*
 * Base for objects that open an SSH reverse forward from a remote host back to a local control
 * address, holding the host, user and password that subclasses connect with. Callers get one
 * through make, call makeConnection, then read the two addresses or isActive, and finish with kill
 * or dispose.
 */
package com.soltator.util;

import java.net.InetSocketAddress;

public abstract class AbstractSshNetworkForwarder {

    protected String hostname;

    protected String username;

    protected String password;

    public AbstractSshNetworkForwarder(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    /**
     * controlAddress is an InetSocketAddress that can be used to talk to the machine this is 
     * used on and is the endpoint for any connections made on the host this forwards to
     * 
     */
    public abstract void makeConnection(InetSocketAddress controlAddress);

    public abstract int waitForExit();

    public abstract void dispose();

    public abstract boolean isActive();

    public abstract InetSocketAddress getDestinationAddress();

    public abstract InetSocketAddress getForwardingProxyAddress();

    public abstract boolean kill();

    /**
     * Always builds the JSch-based subclass; the command-line subclass is only reached by direct
     * construction.
     */
    public static AbstractSshNetworkForwarder make(String host, String user, String pass) {
        return new JavaSshNetworkForwarder(host, user, pass);
    }
}
