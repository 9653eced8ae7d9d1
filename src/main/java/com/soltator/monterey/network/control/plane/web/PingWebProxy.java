/*
 * Checks that a node's web API answers at its ping path, using one authenticated WebApiClient that
 * the constructor builds from the URL, the credentials and an optional truststore. ping makes a
 * single request. waitForReachable repeats it about once a second until the node answers or the
 * timeout passes, and retries only on an unreachable URL.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.web.UrlUnreachableException;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebApiClient;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks that a management node's web API answers, at ROOT/ping.
 */
public class PingWebProxy {

    private static final Logger LOG = Loggers.getLogger(PingWebProxy.class);

    /** Socket timeout for each ping. */
    private static final int SOCKET_TIMEOUT = 30*1000;
    /**
     * Milliseconds between attempts in waitForReachable; the last wait is cut down to whatever
     * time is left.
     */
    private static final long POLL_PERIOD = 1000;

    private final String url;
    private final WebApiClient client;

    public PingWebProxy(String url, CredentialsConfig credentials) {
        this.url = url;
        this.client = new WebApiClient(url, credentials.getUsername(), credentials.getPassword(), credentials.getRealm(), credentials.getAuthMethod(), SOCKET_TIMEOUT);
    }

    /**
     * For https, the truststore may be null, meaning the JVM's default trust.
     */
    public PingWebProxy(String url, CredentialsConfig credentials, String sslTruststorePath, String sslTruststorePassword) {
        this.url = url;
        this.client = new WebApiClient(url, credentials.getUsername(), credentials.getPassword(), credentials.getRealm(), credentials.getAuthMethod(), SOCKET_TIMEOUT, sslTruststorePath, sslTruststorePassword);
    }

    /**
     * Returns true if the node answered. Throws UrlUnreachableException if nothing answers at the
     * URL, InvalidCredentialsException if the credentials are refused, and HttpServerException on
     * a server error.
     */
    public boolean ping() {
        // A one-element array, because the anonymous reader can only write through an effectively
        // final local; the answer is kept only for the log line below.
        final String[] response = new String[1];
        client.query(new WebApiClient.WebApiSimpleRequest(ControlPlaneWebConstants.PING_MANAGER.PING_URL), new WebApiClient.WebApiReader() {
            @Override public void onResponse(String val) {
                response[0] = val;
            }
        });
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Ping of "+url+" answered "+response[0]);
        // Reaching this line means query returned without throwing; the content of the answer is
        // never examined.
        return true;
    }

    /**
     * Pings until the node answers or the timeout (in milliseconds) passes; returns whether it
     * answered. Only an unreachable URL is retried: refused credentials or a server error are
     * thrown.
     */
    public boolean waitForReachable(long timeout) {
        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                return ping();
            } catch (UrlUnreachableException e) {
                // Logged at FINE only, since a node that is still starting is expected to fail
                // several attempts.
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Management node at "+url+" not yet reachable: "+e);
            }
            long timeRemaining = TimeUtils.timeRemaining(startTime, timeout);
            // Checked only after an attempt, so even a zero or negative timeout makes one ping
            // before returning false.
            if (timeRemaining <= 0) {
                LOG.info("Management node at "+url+" not reachable after "+TimeUtils.makeTimeString(timeout));
                return false;
            }
            try {
                Thread.sleep(Math.min(POLL_PERIOD, timeRemaining));
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping, so code further up still sees that
                // the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new RuntimeInterruptedException(e);
            }
        }
    }
}
