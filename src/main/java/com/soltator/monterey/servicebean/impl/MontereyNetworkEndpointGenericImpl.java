/*
 * Starts, unregisters and kills a single node that sits outside the on-demand network, and
 * registers that node with a management node over HTTP. Settings come from the constructors and
 * setters and are read when start runs. start builds the node properties, starts the node through
 * NetworkNodeStarter and attaches an ExternalLppNodeProcessor made from the gateway factory. It
 * then asks the management node, through a PlumberWebProxy, to register the node, waiting up to
 * connectionTimeout milliseconds. shutdown unregisters through a fresh proxy and then stops the
 * node, while kill stops the node without contacting the management node; both require start to
 * have been called.
 */
package com.soltator.monterey.servicebean.impl;

import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.lpp.ExternalLppNodeProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.LifecycleListener;
import com.soltator.monterey.node.runtime.NetworkNodeStarter;
import com.soltator.monterey.servicebean.access.api.InvalidNetworkStateException;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpointShutdownListener;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

@StagingApi
public class MontereyNetworkEndpointGenericImpl {

    /**
     * Defaults for each connection setting; the five-argument constructor or the setters replace
     * them before start reads them.
     */
    private static final String DEFAULT_MGMT_HOST = "127.0.0.1";
    private static final String DEFAULT_MGMT_URL = "http://"+DEFAULT_MGMT_HOST+":8080";
    private static final String DEFAULT_USERNAME = "simulator";
    private static final String DEFAULT_PASSWORD = "password";
    private static final String DEFAULT_LOCATION = "GB";

    private final LppClientGatewayFactory clientGatewayFactory;
    
    /**
     * Passed to NetworkNodeStarter and to the Gson serializer, so a new context must be set before
     * start or shutdown for it to take effect.
     */
    private ClassLoadingContext context = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    
    private String managementNodeUrl = DEFAULT_MGMT_URL;
    
    private String username = DEFAULT_USERNAME;
    
    private String password = DEFAULT_PASSWORD;
    
    private String location = DEFAULT_LOCATION;

    /**
     * Milliseconds that start and shutdown each wait on the register or unregister future from the
     * management node.
     */
    private int connectionTimeout = 20000;

    /**
     * A no-op listener by default; onStopped also checks for null, so setShutdownListener(null)
     * simply turns the callback off.
     */
    private MontereyNetworkEndpointShutdownListener shutdownListener = new MontereyNetworkEndpointShutdownListener() {
        public void onShutdown() { }
    };
    
    /**
     * Set by the first start and never reset, so any later start fails, even after shutdown or
     * after a start that threw.
     */
    private volatile AtomicBoolean isStarted = new AtomicBoolean();
    /**
     * Holds the running node between start and shutdown; it is null before start, after shutdown
     * and after any start that did not complete.
     */
    private volatile BasicNode node;

    /**
     * The preferred hostname and socket address are always added as node properties in start, even
     * when they are null.
     */
    private String preferredHostname;

    private String preferredSocketAddress;

    /**
     * Either "class" or "bundle:class"; start splits it on colons into the commsBundle and
     * commsClass properties.
     */
    private String preferredCommsFactory;
    
    public MontereyNetworkEndpointGenericImpl(LppClientGatewayFactory clientGatewayFactory) {
        this.clientGatewayFactory = clientGatewayFactory;
    }

    /**
     * The URL is stored in its string form, so a null URL fails here with NullPointerException.
     */
    public MontereyNetworkEndpointGenericImpl(LppClientGatewayFactory clientGatewayFactory, URL managementNodeUrl, String username, String password, String location) {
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
    
    public void setClassLoadingContext(ClassLoadingContext context) {
        this.context = context;
    }
    
    public void setConnectionTimeoutInMillis(int millis) {
        this.connectionTimeout = millis;
    }

    public void setShutdownListener(MontereyNetworkEndpointShutdownListener listener) {
        this.shutdownListener = listener;
    }
    
    public void setPreferredHostname(String val) {
        this.preferredHostname = val;
    }
    
    public void setPreferredSocketAddress(String val) {
        this.preferredSocketAddress = val;
    }
    
    public void setPreferredCommsFactory(String val) {
        this.preferredCommsFactory = val;
    }
    
    /**
     * Starts a monterey node that is external to the on-demand network, which will connect to
     * the given managementNodeUrl (e.g. "http://127.0.0.1:8080") using the given credentials. 
     * 
     * The node is created with the properties "cdm.node.location" (resp. "cdm.node.creation.uid")
     * for the given location string (resp. an autogenerated random id).
     * 
     * @throws TimeoutException If fails to start in the given connectionTimeout.
     */
    public void start() throws TimeoutException {
        // getAndSet checks and sets the flag in one atomic step, so only one of two concurrent
        // callers gets past this check.
        if (isStarted.getAndSet(true)) {
            throw new IllegalStateException("start has already been called.");
        }

        boolean completed = false;
        try {
            try {
                // The same id goes into the node properties and into the registration request,
                // which ties the registration to this node.
                final String creationUid = StringUtils.makeRandomId(8);

                PropertiesContext propsToCreateNode = new PropertiesContext();
                addPropertyString(propsToCreateNode, "cdm.node.location", location);
                addPropertyString(propsToCreateNode, "cdm.node.creation.uid", creationUid);
                addPropertyString(propsToCreateNode, "comms.preferredHostname", preferredHostname);
                addPropertyString(propsToCreateNode, "networkNode.preferredSocketAddress", preferredSocketAddress);
                if (preferredCommsFactory != null) {
                    // Only the first two colon-separated parts are used: "b:c" gives bundle b and
                    // class c, "b:c:d" drops d, and "c" gives a null bundle and class c.
                    String[] commsBundleAndClass = preferredCommsFactory.split(":");
                    String commsBundle;
                    String commsClass;
                    if (commsBundleAndClass.length > 1) {
                        commsBundle = commsBundleAndClass[0];
                        commsClass = commsBundleAndClass[1];
                    } else {
                        commsBundle = null;
                        commsClass = commsBundleAndClass[0];
                    }
                    addPropertyString(propsToCreateNode, "commsBundle", commsBundle);
                    addPropertyString(propsToCreateNode, "commsClass", commsClass);
                }

                NetworkNodeStarter starter = new NetworkNodeStarter(context);
                
                starter.start(propsToCreateNode);
        
                // Stored in the field before registration so that the finally block can shut the
                // node down if a later step fails.
                node = starter.getNode();
                final NodeId myNodeId = node.getAddress();
        
                // shutdownListener is read when the node stops, not here, so a listener set after
                // start is the one that gets called.
                node.addLifecycleListener(new LifecycleListener() {
                    @Override public void onStarted() {} 
                    @Override public void onStopped() {
                        if (shutdownListener != null) {
                            shutdownListener.onShutdown();
                        }
                    }});
                
                ExternalLppNodeProcessor lppProcessor = new ExternalLppNodeProcessor(clientGatewayFactory);
                starter.getNode().addProcessor(lppProcessor);
        
                PlumberWebProxy plumber = newPlumberWebProxy();
                DmnFuture<Object> future = plumber.registerExternalLpp(myNodeId, location, creationUid);
                // Blocks until the management node confirms the registration; a timeout surfaces
                // as TimeoutException, which the handler below rethrows unchanged.
                future.get(connectionTimeout, TimeUnit.MILLISECONDS);

                // Reached only when every step has succeeded; the finally block reads this flag to
                // decide whether to undo a partial start.
                completed = true;
            } catch (RuntimeWrappedException e) {
                // unwrap so the cause is handled by the handlers below
                throw ExceptionUtils.unwrapThrowable(e);
            }
        } catch (HttpServerException e) {
            // HTTP 503 becomes InvalidNetworkStateException; any other status code rethrows the
            // original exception.
            if (e.getStatusCode() == 503) {
                throw new InvalidNetworkStateException("Monterey service unavailable: "+e.getMessage(), e);
            } else {
                throw e;
            }
        } catch (InterruptedException e) {
            // Interrupts and other failures leave through ExceptionUtils.throwRuntime, so start
            // only has to declare TimeoutException.
            throw ExceptionUtils.throwRuntime(e);
        } catch (TimeoutException e) {
            throw e;
        } catch (Throwable t) {
            throw ExceptionUtils.throwRuntime(t);
        } finally {
            // Undoes a partial start by shutting down a node that did start and clearing the
            // field, so a later shutdown or kill returns early; isStarted stays true, so start
            // cannot be retried on this object.
            if (!completed) {
                if (node != null && node.isStarted()) {
                    node.shutdown();
                }
                node = null;
            }
        }
    }

    /**
     * Calling this before start throws IllegalStateException, and a second call returns quietly
     * because the node is null. Failures while unregistering leave as unchecked exceptions, but
     * only after the finally block has stopped the node.
     */
    public void shutdown() {
        if (!isStarted.get()) {
            throw new IllegalStateException("The connection to the network has not been started");
        }
        if (node == null) {
            return; // already shut down
        }
        if (node.isDisposed()) {
            return; // already shut down
        }
        
        try {
            PlumberWebProxy plumber = newPlumberWebProxy();
            DmnFuture<Object> future = plumber.unregisterExternalLpp(node.getAddress());
            future.get(connectionTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (ExecutionException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (TimeoutException e) {
            throw ExceptionUtils.throwRuntime(e);
        } finally {
            // Runs in finally so the local node stops even when the management node cannot be
            // reached or does not answer in time.
            node.shutdown();
            node = null;
        }
    }

    /**
     * Unlike shutdown, this leaves the field set and does not unregister, so later calls depend on
     * node.isDisposed() to return early.
     */
    public void kill() {
        if (!isStarted.get()) {
            throw new IllegalStateException("The connection to the network has not been started");
        }
        if (node == null) {
            return; // already shut down
        }
        if (node.isDisposed()) {
            return; // already shut down
        }

        node.kill();
    }

    /**
     * Adds the pair exactly as given, including a null value; no caller filters nulls first.
     */
    private void addPropertyString(PropertiesContext props, String key, String value) {
        props.getProperties().add(new StringKeyValuePair(key, value));
    }

    /**
     * A new proxy is built for each register or unregister call, so it uses the URL, credentials
     * and class-loading context current at that moment.
     */
    private PlumberWebProxy newPlumberWebProxy() {
        Gson gson = new GsonSerializer(context).getGson();
        CredentialsConfig credentials = new CredentialsConfig(username, password, "monterey-management", ControlPlaneWebConstants.HTTP_AUTH.METHOD);
        return new PlumberWebProxy(managementNodeUrl, gson, credentials);
    }
}
