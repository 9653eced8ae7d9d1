/*
 * Starts a satellite connection in two steps. First, an authenticated web call to the management
 * node registers the satellite under a random creation id and returns a hub address. Then a
 * ProxiedLpp is built against that address with the client gateway factory and shutdown listener.
 * Settings fall back to a local management node and fixed credentials until setters replace them,
 * and must be set before start because they are read there. start runs at most once. shutdown and
 * kill require start to have been called and return quietly when no ProxiedLpp exists.
 */
package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.servicebean.access.api.InvalidNetworkStateException;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpointShutdownListener;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * For connecting to the network when we have a private address: registers a
 * satellite lpp with the management node and connects to the returned lpp-hub-server.
 */
@StagingApi
public class MontereyNetworkSatelliteEndpointGenericImpl {

    private static final Logger LOG = Loggers.getLogger(MontereyNetworkSatelliteEndpointGenericImpl.class);
    
    private static final String DEFAULT_MGMT_HOST = "127.0.0.1";
    private static final String DEFAULT_MGMT_URL = "http://"+DEFAULT_MGMT_HOST+":8080";
    private static final String DEFAULT_USERNAME = "simulator";
    private static final String DEFAULT_PASSWORD = "password";
    private static final String DEFAULT_LOCATION = "GB";

    private final LppClientGatewayFactory clientGatewayFactory;

    private ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    private String managementNodeUrl = DEFAULT_MGMT_URL;
    private String username = DEFAULT_USERNAME;
    private String password = DEFAULT_PASSWORD;
    private String location = DEFAULT_LOCATION;
    private String preferredHostname;
    private String preferredSocketAddress;
    /**
     * The default listener does nothing, so ProxiedLpp gets a non-null listener unless a caller
     * explicitly sets null.
     */
    private MontereyNetworkEndpointShutdownListener shutdownListener = new MontereyNetworkEndpointShutdownListener() {
        public void onShutdown() {
        }
    };

    /**
     * Assigned only after registration returned a hub address. It stays null if start failed
     * earlier.
     */
    private ProxiedLpp proxiedLpp;
    
    /**
     * getAndSet makes the run-once check atomic across concurrent start calls. The flag is never
     * cleared.
     */
    private volatile AtomicBoolean isStarted = new AtomicBoolean();

    public MontereyNetworkSatelliteEndpointGenericImpl(LppClientGatewayFactory clientGatewayFactory) {
        this.clientGatewayFactory = clientGatewayFactory;
    }
    
    public MontereyNetworkSatelliteEndpointGenericImpl(LppClientGatewayFactory clientGatewayFactory, URL managementNodeUrl, String username, String password, String location) {
        this(clientGatewayFactory);
        this.managementNodeUrl = managementNodeUrl.toString();
        this.username = username;
        this.password = password;
        this.location = location;
    }

    public void setManagementNodeUrl(URL managementNodeUrl) {
        this.managementNodeUrl = managementNodeUrl.toString();
    }
    
    public void setManagementNodeUrl(String managementNodeUrl) {
        this.managementNodeUrl = managementNodeUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPreferredHostname(String val) {
        this.preferredHostname = val;
    }

    public void setPreferredSocketAddress(String val) {
        this.preferredSocketAddress = val;
    }

    public void setClassLoadingContext(ClassLoadingContext context) {
        this.classloadingContext = context;
    }

    public void setShutdownListener(MontereyNetworkEndpointShutdownListener shutdownListener) {
        this.shutdownListener = shutdownListener;
    }

    public void start() throws TimeoutException {
        // The flag is set before any work, so a start that fails still counts and a second call
        // throws instead of retrying.
        if (isStarted.getAndSet(true)) {
            throw new IllegalStateException("start has already been called.");
        }

        boolean completed = false;
        try {
            try {
                // The same id goes with the registration request and into ProxiedLpp, tying the
                // connection to that registration.
                String creationUid = StringUtils.makeRandomId(8);
                PlumberWebProxy plumber = newPlumberWebProxy();
                InetSocketAddress hubAddress = plumber.registerExternalSatelliteLpp(location, creationUid);
                
                if (hubAddress == null) {
                    // This runtime exception reaches the Throwable clause below and goes through
                    // ExceptionUtils.throwRuntime like other failures.
                    throw new InvalidNetworkStateException("No lpp-hub-server available for registering with Monterey Network at "+managementNodeUrl);
                }

                proxiedLpp = new ProxiedLpp(clientGatewayFactory, hubAddress, creationUid, shutdownListener);

                LOG.info("Created proxied-lpp, connected to "+hubAddress);
                // Marks success so the finally block leaves the new ProxiedLpp running.
                completed = true;

            } catch (RuntimeWrappedException e) {
                // the unwrapped cause is handled by the outer catch clauses
                throw ExceptionUtils.unwrapThrowable(e);
            }
        } catch (HttpServerException e) {
            // Only 503 is translated. Any other HTTP status error propagates unchanged.
            if (e.getStatusCode() == 503) {
                throw new InvalidNetworkStateException("Monterey service unavailable: "+e.getMessage(), e);
            } else {
                throw e;
            }
        } catch (InterruptedException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (TimeoutException e) {
            // start declares TimeoutException, so it is rethrown as is. It must precede the
            // Throwable clause, which Java requires for the narrower type.
            throw e;
        } catch (Throwable t) {
            // Any remaining checked or unchecked failure leaves start through
            // ExceptionUtils.throwRuntime, since start declares no other checked exception.
            throw ExceptionUtils.throwRuntime(t);
        } finally {
            // If a ProxiedLpp was built but success was never marked, it is shut down so no
            // half-started connection remains.
            if (!completed && proxiedLpp != null) {
                proxiedLpp.shutdown();
            }
        }
    }

    public void shutdown() {
        LOG.info("Shutting down proxied-lpp");
        
        // Calling before start is a state error. After a start that failed before building
        // ProxiedLpp, there is nothing to close.
        if (!isStarted.get()) throw new IllegalStateException("The connection to the network has not been started");
        if (proxiedLpp == null) {
            return;
        }
        
        proxiedLpp.shutdown();
    }
    
    public void kill() {
        // Same preconditions as shutdown, but forwards to ProxiedLpp.kill.
        if (!isStarted.get()) throw new IllegalStateException("The connection to the network has not been started");
        if (proxiedLpp == null) {
            return;
        }
        
        proxiedLpp.kill();
    }
    
    private PlumberWebProxy newPlumberWebProxy() {
        // Read at start time: the serializer uses the configured class loading context, and the
        // credentials pair the current username and password with a fixed realm string and the
        // control-plane auth method.
        Gson gson = new GsonSerializer(classloadingContext).getGson();
        CredentialsConfig credentials = new CredentialsConfig(username, password, "monterey-management", ControlPlaneWebConstants.HTTP_AUTH.METHOD);
        return new PlumberWebProxy(managementNodeUrl, gson, credentials);
    }
    
    public NodeId getFakeNodeId() {
        // Null before a successful start, and after a start that failed before building
        // ProxiedLpp.
        return (proxiedLpp != null) ? proxiedLpp.getFakeNodeId() : null;
    }
}
