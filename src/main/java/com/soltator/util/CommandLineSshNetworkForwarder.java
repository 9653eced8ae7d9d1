/*
 * Runs the system ssh command as a child process to ask the remote host to listen on the control
 * port and tunnel connections back to the control address. makeConnection builds the command,
 * launches it and starts two daemon threads that copy its output and error streams into the log;
 * kill or dispose destroys the process. The password field is never used, so authentication is
 * whatever ssh itself manages.
 */
package com.soltator.util;

import com.soltator.util.io.StreamGobblerToLogger;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandLineSshNetworkForwarder extends AbstractSshNetworkForwarder {

    public CommandLineSshNetworkForwarder(String hostname, String username, String password) {
        super(hostname, username, password);
    }

    private static final Logger LOG = Loggers.getLogger(CommandLineSshNetworkForwarder.class);
    private boolean active = false;

    Process process = null;

    private InetSocketAddress destinationAddress;

    private InetSocketAddress forwardingProxyAddress;

    private String command[];

    @Override
    public void makeConnection(InetSocketAddress controlAddress) {
        if (!active) {
            // The same port is used on both ends, so the proxy address differs from the control
            // address only by host.
            int port = controlAddress.getPort();

            destinationAddress = controlAddress;
            forwardingProxyAddress = new InetSocketAddress(hostname, port);
            command = new String[] {
                    "ssh",
                    username + "@" + hostname,
                    "-R",
                    "*:" + port + ":" + controlAddress.getHostName() + ":" + port,
                    "while [ 1 ]; do date; sleep 36000; done" // prevents exit
            };

            // TODO user provided this is possibly harmful
            try {
                LOG.info("starting ssh network forwarder at " + hostname + " to " + controlAddress + " (cmd line `" + StringUtils.join(command, " ") + "`)");
                // The array form runs ssh directly with no shell, so the remote loop string
                // reaches ssh as a single argument.
                process = Runtime.getRuntime().exec(command);
                // Both streams must be drained continuously, or the child can block once its pipe
                // buffers fill.
                CloudsoftThreadFactory.createThread("ssh-forwarder: stdin", new StreamGobblerToLogger(process.getInputStream(), LOG, Level.INFO,
                        "ssh-heartbeat:"), true);
                CloudsoftThreadFactory.createThread("ssh-forwarder: stderr", new StreamGobblerToLogger(process.getErrorStream(), LOG, Level.INFO,
                        "ssh-heartbeat.ERR:"), true);
                // Marks success once the process starts; a later ssh login or forwarding failure
                // only shows in the logged error stream and the exit code.
                active = true;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "unable to create ssh network forwarder: " + e, e);
                active = false;
            }
        }
    }

    @Override
    public int waitForExit() {
        // Stays MIN_VALUE if waiting throws, including when no process was started, and is then
        // logged as a failure.
        int e = Integer.MIN_VALUE;
        try {
            e = process.waitFor();
        } catch (Exception ex) {}
        LOG.log((e == 0) ? Level.FINE : Level.WARNING,
                MessageFormat.format("the ssh forwarder returned {0} ({1}) for machine ''{2}''", e, (e == 0) ? "success" : "failure", hostname));
        return e;
    }

    @Override
    public void dispose() {
        // Needs a started process, since process is used unchecked; forwardingProxyAddress is left
        // in place.
        process.destroy();
        active = false;
        destinationAddress = null;
        hostname = null;
        process = null;
    }

    @Override
    public boolean isActive() {
        return active;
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
    public boolean kill() {
        if (isActive()) {
            // Destroys the process but leaves active true; only dispose clears it.
            process.destroy();
            return true;
        } else {
            return false;
        }
    }
}
