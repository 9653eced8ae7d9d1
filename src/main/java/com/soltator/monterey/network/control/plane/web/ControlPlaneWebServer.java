/*
 * Sets up the control plane's web API server. The two public constructors choose how users are
 * authenticated: one uses a users file plus extra users checked against role constraints, and the
 * other uses a fixed list of credentials. Both pass their security handler factory, under the
 * realm "monterey-management", to the private constructor, which applies port, protocol, SSL and
 * address settings from WebConfig.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.util.web.server.RealmSecurityHandlerFactory;
import com.soltator.util.web.server.SecurityHandlerFactory;
import com.soltator.util.web.server.ServerCredentials;
import com.soltator.util.web.server.UsernamePasswordSecurityHandlerFactory;
import com.soltator.util.web.server.WebApiServer;
import com.soltator.util.web.server.WebConfig;
import com.soltator.util.web.server.WebServerHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class ControlPlaneWebServer extends WebApiServer {

    static protected final Logger LOG = Logger.getLogger(ControlPlaneWebServer.class.getCanonicalName());

    private static final List<RealmSecurityHandlerFactory.ConstraintConfig> ROLE_CONSTRAINTS = Arrays.asList(
            new RealmSecurityHandlerFactory.ConstraintConfig("admin", new String[] { "admin" }, "/*"),
            new RealmSecurityHandlerFactory.ConstraintConfig("client", new String[] { "client", "admin" }, "/externalClient/*"),
            new RealmSecurityHandlerFactory.ConstraintConfig("client", new String[] { "client", "admin" }, "/controller/queryTask"),
            new RealmSecurityHandlerFactory.ConstraintConfig("internal", new String[] { "internal", "admin" }, "/bundles/fetch")
        );

    public ControlPlaneWebServer(
            WebServerHandler webHandler,
            WebConfig webConfig,
            File usersFile, 
            Collection<RealmSecurityHandlerFactory.AdditionalUser> additionalUsers) {

        this(webHandler, webConfig, new RealmSecurityHandlerFactory(
                "monterey-management",
                usersFile,
                ROLE_CONSTRAINTS,
                additionalUsers));
    }
    
    public ControlPlaneWebServer(
            WebServerHandler webHandler,
            WebConfig webConfig,
            Collection<? extends ServerCredentials> authorisedUsers) {

        // Checks the credentials with the HTTP auth method given by ControlPlaneWebConstants and
        // applies none of the role constraints above.
        this(webHandler, webConfig, UsernamePasswordSecurityHandlerFactory.Factory.newInstance(
                "monterey-management",
                ControlPlaneWebConstants.HTTP_AUTH.METHOD.getServerMethod(),
                authorisedUsers));
    }
    
    private ControlPlaneWebServer(
            WebServerHandler webHandler,
            WebConfig webConfig,
            SecurityHandlerFactory securityHandlerFactory) {

        super(securityHandlerFactory, webHandler);
        
        setPort(webConfig.port);
        setProtocol(webConfig.protocol);
        // Keystore and key passwords are set only when the protocol is exactly "https"; the equals
        // check is case-sensitive, so "HTTPS" would skip them.
        if (webConfig.protocol.equals("https")) {
            setSslKeystore(webConfig.getSslKeystore());
            setSslKeystorePassword(webConfig.getSslKeystorePassword());
            setSslKeyPassword(webConfig.getSslKeyPassword());
        }
        setPreferredAddress(webConfig.preferredAddress);
    }
}
