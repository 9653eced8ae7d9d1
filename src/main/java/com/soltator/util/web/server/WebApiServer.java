/*
 * Runs a Jetty server with nested handlers: a context at the request prefix, inside it the
 * security handler from the factory, and inside that DispatchHandler. Setters only store settings,
 * and start builds a new handler chain and connector from them. The server and connector are
 * stored only after the server has started, and getBaseUrl and stop test exactly that state.
 * start, stop and getBaseUrl are synchronized on the instance, as they share those two fields.
 */
package com.soltator.util.web.server;

import com.soltator.util.Loggers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.security.SecurityHandler;
import org.mortbay.jetty.security.SslSocketConnector;

/**
 * Serves one {@link WebServerHandler} over http or https with Jetty.
 * <p>
 * Requests under the handler's request prefix pass the security handler first, whose path specs
 * are relative to that prefix (so "/*" guards every path under it). GET and POST then go to the
 * handler with the full path as target; other methods get 405. Paths outside the prefix get 404.
 * <p>
 * Settings are read by {@link #start()}; a port of 0 picks a free port, which
 * {@link #getBaseUrl()} reports once started.
 */
public class WebApiServer {

    private static final Logger LOG = Loggers.getLogger(WebApiServer.class);

    private final SecurityHandlerFactory securityHandlerFactory;
    private final WebServerHandler webHandler;

    private int port;
    /**
     * Compared exactly in newConnector, so only lower-case "http" or "https" is accepted.
     */
    private String protocol = "http";
    private String sslKeystore;
    private String sslKeystorePassword;
    private String sslKeyPassword;
    private String preferredAddress;

    /**
     * Both are null unless started; they are set together in start and cleared together in stop.
     */
    private Server server;
    private SocketConnector connector;

    public WebApiServer(SecurityHandlerFactory securityHandlerFactory, WebServerHandler webHandler) {
        this.securityHandlerFactory = securityHandlerFactory;
        this.webHandler = webHandler;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setSslKeystore(String sslKeystore) {
        this.sslKeystore = sslKeystore;
    }

    public void setSslKeystorePassword(String sslKeystorePassword) {
        this.sslKeystorePassword = sslKeystorePassword;
    }

    public void setSslKeyPassword(String sslKeyPassword) {
        this.sslKeyPassword = sslKeyPassword;
    }

    /**
     * The address to listen on and to name in {@link #getBaseUrl()}; null listens on every
     * interface and names this host.
     */
    public void setPreferredAddress(String preferredAddress) {
        this.preferredAddress = preferredAddress;
    }

    /**
     * Opens the port and starts serving. If anything fails, whatever was started is stopped again
     * before the exception is thrown.
     */
    public synchronized void start() throws Exception {
        // A second start while running is refused; after stop, or after a failed start, it may be
        // called again.
        if (server != null) throw new IllegalStateException("Web server already started: "+getBaseUrl());

        // A new security handler is made on every start, so a RealmSecurityHandlerFactory rereads
        // its users file on each restart.
        SecurityHandler securityHandler = securityHandlerFactory.newSecurityHandler();
        securityHandler.setHandler(new DispatchHandler());

        ContextHandler context = new ContextHandler();
        String prefix = webHandler.getRequestPrefix();
        context.setContextPath(prefix == null || prefix.length() == 0 ? "/" : prefix);
        context.setHandler(securityHandler);

        SocketConnector newConnector = newConnector();
        newConnector.setHost(preferredAddress);
        newConnector.setPort(port);

        Server newServer = new Server();
        newServer.addConnector(newConnector);
        newServer.setHandler(context);
        try {
            newServer.start();
        } catch (Exception e) {
            try {
                newServer.stop();
            } catch (Exception e2) {
                LOG.log(Level.FINE, "Error stopping web server after failed start", e2);
            }
            // The original start failure is rethrown; an error from stopping is only logged at
            // FINE, and the fields stay null.
            throw e;
        }
        server = newServer;
        // Assigned only after a successful start, which getBaseUrl needs in order to work.
        connector = newConnector;
        // SshManagementMachine finds a management node's URL by this text in its output
        LOG.info("started web server, on "+getBaseUrl());
    }

    private SocketConnector newConnector() {
        if ("http".equals(protocol)) {
            return new SocketConnector();
        } else if ("https".equals(protocol)) {
            if (sslKeystore == null) throw new IllegalStateException("https requires a keystore");
            SslSocketConnector result = new SslSocketConnector();
            result.setKeystore(sslKeystore);
            // Jetty prompts on the console for a password that is null or empty, so only set
            // ones that are given. A missing key password means the same as the keystore's.
            if (sslKeystorePassword != null && sslKeystorePassword.length() > 0) {
                result.setPassword(sslKeystorePassword);
            }
            // Example: with a keystore password "k" and no key password, both passwords are set to
            // "k".
            String keyPassword = (sslKeyPassword != null ? sslKeyPassword : sslKeystorePassword);
            if (keyPassword != null && keyPassword.length() > 0) {
                result.setKeyPassword(keyPassword);
            }
            return result;
        } else {
            throw new IllegalArgumentException("Unsupported protocol "+protocol+" (must be http or https)");
        }
    }

    /**
     * Stops serving and then stops the handler. Does nothing if not started.
     */
    public synchronized void stop() throws Exception {
        if (server == null) return;
        try {
            server.stop();
        } finally {
            server = null;
            connector = null;
            // The handler is stopped even if Jetty fails to stop, and the fields are cleared first
            // so that a later start is allowed.
            webHandler.stop();
        }
    }

    /**
     * For example http://host:8080, with the port actually opened.
     * 
     * @throws IllegalStateException if not started
     */
    public synchronized URL getBaseUrl() {
        if (server == null) throw new IllegalStateException("Web server is not started");
        String host = preferredAddress;
        if (host == null) {
            try {
                // Resolved on every call, falling back to "localhost" when this host's name cannot
                // be looked up.
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                host = "localhost";
            }
        }
        try {
            // The connector's local port is the one really opened, so with port 0 this reports the
            // chosen port rather than 0.
            return new URL(protocol, host, connector.getLocalPort(), "");
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Invalid web server address "+protocol+"://"+host+":"+connector.getLocalPort(), e);
        }
    }

    /**
     * Passes requests that the security handler let through on to the {@link WebServerHandler}.
     */
    private class DispatchHandler extends AbstractHandler {
        @Override
        public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
                throws IOException, ServletException {
            // The request may be a wrapper; the underlying Jetty request is then taken from the
            // current connection so it can be marked handled.
            Request baseRequest = (request instanceof Request) ? (Request) request : HttpConnection.getCurrentConnection().getRequest();
            // target is relative to the context; the handler expects the full path
            String fullTarget = request.getContextPath() + target;
            String method = request.getMethod();
            if ("GET".equals(method)) {
                webHandler.doGetRequest(fullTarget, request, response);
            } else if ("POST".equals(method)) {
                webHandler.doPostRequest(fullTarget, request, response);
            } else {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method "+method+" not supported");
            }
            // Marked handled on every branch, including the 405, so Jetty does not pass the
            // request to any other handler.
            baseRequest.setHandled(true);
        }
    }
}
