/*
 * Opens the reverse forward in-process through the JSch library: a password-authenticated session
 * to port 22 of the host, then a remote listener on a random high port that tunnels back to the
 * control address. Hosts are checked strictly against the user's known_hosts file. A failed
 * connection marks the instance failed, so later makeConnection calls do nothing.
 */
package com.soltator.util;

import com.soltator.util.exception.KnownRuntimeException;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.net.InetSocketAddress;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaSshNetworkForwarder extends AbstractSshNetworkForwarder {

    private static final Logger LOG = Loggers.getLogger(JavaSshNetworkForwarder.class);

    /**
     * Shared by every instance to pick remote ports.
     */
    private static Random random = new Random();

    private JSch jsch;

    private Session session;

    boolean active = false;
    /**
     * Once set, no later makeConnection call retries on this instance.
     */
    boolean failed = false;

    private InetSocketAddress destinationAddress;

    private InetSocketAddress forwardingProxyAddress;

    public JavaSshNetworkForwarder(String hostname, String username, String password) {
        super(hostname, username, password);
        this.jsch = new JSch();
        try {
            // Failure to load the file is only logged; with strict checking on, connections to
            // unlisted hosts then fail.
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
        } catch (JSchException e) {
            LOG.log(Level.WARNING, "Unable to load known hosts for ssh network forwarder: ", e);
        }
        // setConfig is static, so this setting applies to every JSch session in the JVM, not just
        // this instance's.
        JSch.setConfig("StrictHostKeyChecking", "yes"); // only connects to hosts listed in known hosts
    }

    @Override
    public void makeConnection(InetSocketAddress controlAddress) {
        if (!active && !failed) {
            int localPort = controlAddress.getPort();
            // nextInt(35000) gives 0 to 34999, so the remote port is 30000 to 64999; it is not
            // checked for being free, and a clash makes forwarding throw.
            int remotePort = 30000 + random.nextInt(35000);

            destinationAddress = controlAddress;
            // Because the remote port is random, callers must read it from
            // getForwardingProxyAddress instead of assuming the control port.
            forwardingProxyAddress = new InetSocketAddress(hostname, remotePort);

            try {
                LOG.info("starting ssh network forwarder at " + username + "@" + hostname + " to " + controlAddress + " (jsch)");
                session = jsch.getSession(username, hostname, 22);
                session.setPassword(password); // TODO don't thread through dev passwords directly; use keys for enterprise
                session.connect();
                // Requires the connected session; the remote side listens on all interfaces and
                // forwards to the control host at the control port.
                session.setPortForwardingR("*", remotePort, controlAddress.getHostName(), localPort);
                active = true;
                LOG.info("started ssh network forwarder at " + username + "@" + hostname + ":" + remotePort + " to " + controlAddress + " (jsch)");
            } catch (Exception e) {
                failed = true;
                LOG.log(Level.WARNING, "SSH Forward failed to " + username + "@" + hostname + " (rethrowing as known runtime): ", e);
                // The cause is only logged; the thrown exception carries just the message.
                throw new KnownRuntimeException("Unable to open SSH connection to " + username + "@" + hostname);
            }
        }
    }

    @Override
    public void dispose() {
        // Needs makeConnection to have created a session first, and does not clear active.
        session.disconnect();
    }

    @Override
    public InetSocketAddress getDestinationAddress() {
        return destinationAddress;
    }

    @Override
    public InetSocketAddress getForwardingProxyAddress() {
        return forwardingProxyAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean kill() {
        if (isActive()) {
            dispose();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns 0, which CommandLineSshNetworkForwarder's callers read as success.
     */
    @Override
    public int waitForExit() {
        // ssh client is asynchronous; no point waiting!
        return 0;
    }

}
