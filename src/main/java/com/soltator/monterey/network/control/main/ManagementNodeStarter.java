/*
 * Starts a management node from arguments given on the command line or as system properties, reads
 * the web and management-bus properties files, and builds a ManagementNode over a BasicNode.
 * start() parses the web file first, which also sets ipPreference, then the management file, which
 * sets the three control-bus fields it reads next. If all three are present the node talks over a
 * pub/sub control bus, otherwise over plain sockets. The node thread is started only after the
 * management node is built, and stop() shuts both down in reverse order of creation.
 */
package com.soltator.monterey.network.control.main;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.PubSubBroker;
import com.soltator.monterey.comms.api.PubSubCommunications;
import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.plane.ManagementNodeConfig;
import com.soltator.monterey.network.control.wipapi.DeploymentListener;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.node.basic.NoopBundleContext;
import com.soltator.util.Loggers;
import com.soltator.util.NetworkUtil;
import com.soltator.util.cli.CliException;
import com.soltator.util.cli.CliParser;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiAwareClassLoadingContext;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.proc.ExecResult;
import com.soltator.util.proc.ExecUtils;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManagementNodeStarter {

    private static final Logger LOG = Loggers.getLogger(ManagementNodeStarter.class);

    /**
     * Both stay null until the end of start(), which is why stop() checks each for null; the
     * deployment listener also reads managementNode whenever a deployment happens.
     */
    private BasicNode node;
    private ManagementNode managementNode;
    
    /**
     * Null unless the management file sets the matching key. The pub/sub control bus is used only
     * when all three are non-null, and a key absent from the file leaves any earlier value in
     * place.
     */
    protected String controlBusCommsFactory = null;
    protected String controlBusAddress = null;
    protected String controlBusCommsBundle = null;

    /**
     * Set from the web file's ipPreference key and read later in the same parse when no hostname
     * system property is set; stays null if the key is absent.
     */
    private String ipPreference;
    
    private final MainArguments args;

    /**
     * Null unless the ClassLoadingContext constructor is used; null means no bundle is started for
     * the bus and the factory is loaded through the default context.
     */
    private ClassLoadingContext context = null;
    
    /**
     * Only CliException is turned into a message with usage text here; start() reports its own
     * failures.
     */
    public static void main(String[] args) {
        try {
            ManagementNodeStarter instance = new ManagementNodeStarter(args);
            instance.start();
        } catch (CliException e) {
            handle(e);
        }
    }
    
    public static void handle(Exception e) {
        String errorMessage = "Failed to initalise management node: " + e.getMessage();
        LOG.severe(errorMessage);
        System.err.println(errorMessage + "\n" + usage());
    }
    
    /**
     * The parser is built with no arguments only to render the usage for VALID_ARGS.
     */
    private static String usage() {
        return new CliParser(new String[] {}).usage(MainArguments.VALID_ARGS);
    }


    public ManagementNodeStarter(String[] args) {
        this(new MainArguments(args));
    }

    public ManagementNodeStarter(MainArguments args) {
        this.args = args;
    }
     
    /**
     * Rebuilds a command line from the system properties named in VALID_ARGS, skipping unset or
     * empty ones so their defaults apply; for example, -Dconfdir=/etc/m becomes confdir=/etc/m.
     */
    public ManagementNodeStarter(ClassLoadingContext context) {
        List<String> params = new ArrayList<String>();
        for (String sysProperty : MainArguments.VALID_ARGS) {
            String value = System.getProperty(sysProperty);
            if (value != null && value.length() > 0) {
                params.add(sysProperty + "=" + value);
            }
        }
        
        this.context = context;
        this.args = new MainArguments(params.toArray(new String[params.size()]));
    }

    public void start() {
        LOG.info("Starting management node: " + args.toString());
        // Outside OSGi the location registry and simulator provisioners come from the default context's own registry
        Activator.registerServicesOutsideOsgi();
        
        try {
            // A NodeInitialisationException from either parse is a KnownRuntimeException, so it
            // lands in the first catch, which reports it and returns without calling stop().
            WebConfig webConfig = parseWebConfig(args.webConfigFile);
            parseManagementConfig(args.managementConfigFile);
            
            ManagementNodeConfig.Dmn1ControlPlaneBuilder builder = new ManagementNodeConfig.Dmn1ControlPlaneBuilder()
                    .webConfig(webConfig)
                    .webUsersFile(args.webUsersConfigFile)
                    .networkId(args.networkId);
            
            Communications comms = null;
            
            PropertiesContext props = new PropertiesContext();
            if (args.preferredSocketAddress != null) {
                // This property feeds both paths: the pub/sub factory and the BasicNode receive
                // props, and getSocketAddress reads it back for the socket path.
                props.getProperties().add("networkNode.preferredSocketAddress", args.preferredSocketAddress.getConstructionString());
            }
            
            // If any one of the three bus settings is missing, the socket path below is taken even
            // when the other two are set.
            if (controlBusCommsBundle != null && controlBusCommsFactory != null && controlBusAddress != null) {
                if (context instanceof OsgiAwareClassLoadingContext) {
                    ((OsgiAwareClassLoadingContext)context).startBundles(Collections.singletonList(controlBusCommsBundle));
                } else {
                    LOG.warning("Not starting bundle for control bus comms "+controlBusCommsBundle+" because not using OSGi");
                }
                
                // Outside OSGi (context null) the factory class is loaded through the default context.
                CommunicationsFactory factory = CommunicationsFactory.loadCommsFactoryOrDefault(context != null ? context : ClassLoadingContext.Defaults.getDefaultClassLoadingContext(), null, controlBusCommsFactory, new PropertiesContext());
                // This exception reaches the last catch, which logs it and calls stop().
                if (factory == null)
                    throw new UnsupportedOperationException("Can't load factory class '" + controlBusCommsFactory + "'");

                // The bus address is parsed by the loaded factory, so its format is whatever that
                // factory accepts; the resulting id also serves as the control node id and the
                // broker address.
                BasicNodeId router = new BasicNodeId(factory.parseAddress(controlBusAddress)); 
                PubSubCommunications pubsub = (PubSubCommunications) factory.newComms(props);
                // The comms are subscribed to the topic of each ControlDestination, with the
                // router's address as the only target.
                List<String> topics = new ArrayList<String>();
                for (NodeCommunications.ControlDestination d : NodeCommunications.ControlDestination.values()) {
                    topics.add(d.getTopic());
                }
                try {
                    pubsub.addSubscriptions(topics, Collections.singleton(router.toAddress()));
                } catch (RuntimeException e) {
                    // No node owns the comms yet, so stop() would leave its listener running.
                    pubsub.dispose();
                    throw e;
                }
                
                comms = pubsub;
                // The bus's broker also routes the data plane of a PUB_SUB application: it is offered to the
                // network as its JMS broker while one is deployed. It runs outside the management node, which
                // doesn't stop it.
                final PubSubBroker broker = new PubSubBroker() {
                    public Address getAddress() { return router.toAddress(); }
                    public void shutdown() {}
                };
                // The broker is offered and withdrawn only around deployments whose transport is
                // PUB_SUB; preUndeploy also accepts a null descriptor.
                builder.deploymentListener(new DeploymentListener() {
                    public void preDeploy(MontereyDeploymentDescriptor descriptor, BundleSet bundles) {}
                    public void postDeploy(MontereyDeploymentDescriptor descriptor, BundleSet bundles) {
                        if (descriptor.getNodeTransport() == NodeTransport.PUB_SUB) managementNode.injectPubSubBroker(broker, MontereyActiveLocationImpl.NULL_LOCATION);
                    }
                    public void preUndeploy(MontereyDeploymentDescriptor descriptor) {
                        if (descriptor != null && descriptor.getNodeTransport() == NodeTransport.PUB_SUB) managementNode.removePubSubBroker(broker);
                    }
                    public void postUndeploy(MontereyDeploymentDescriptor descriptor) {}
                });
                builder.controlBusTransport(NodeTransport.PUB_SUB)
                       .controlNodeId(router)
                       .controlBusCommsBundle(controlBusCommsBundle)
                       .controlBusCommsFactory(controlBusCommsFactory);

            } else {
                // Without a control bus, the node uses the preferred address from the arguments
                // or, failing that, the web host with port 0.
                SocketAddress preferredAddr = getSocketAddress(props, webConfig);
                comms = new BasicSocketCommunications(preferredAddr);
            }

            //should be the case that the managementNode is Bundlecontext aware?
            if (Activator.getBundleContext() == null) {
                // The builder gets a no-op bundle context whenever the activator holds none.
                builder.bundleContext(new NoopBundleContext());
            }

            // The node has to exist before the builder can wrap it, and startThread() is called
            // only after build() returns.
            node = new BasicNode(props, comms, false);
            managementNode = builder.controlNode(node).build();
            node.startThread();
            
            // An IOException from the whoami check reaches the last catch, which calls stop() on
            // the node just started.
            sanityCheckEnv();

        } catch (KnownRuntimeException e) {
            String errorMessage = "Failed to initalise control node: " + e.getMessage();
            LOG.severe(errorMessage);
            System.err.println(errorMessage);
            return;
        } catch (RuntimeInterruptedException e) {
            LOG.info("control plane exited gracefully via RuntimeInterruptedException");
            Thread.currentThread().interrupt();
            stop();
        } catch (Exception e) {
            String errorMessage = "Failed to start control node: " + e.getMessage();
            LOG.log(Level.SEVERE, errorMessage, e);
            System.err.println(errorMessage);
            stop();
        }
    }
    
    /**
     * Runs whoami as a blocking child process and only logs the result; nothing is compared
     * against it.
     */
    private void sanityCheckEnv() throws IOException {
        ExecResult result = ExecUtils.execBlocking("whoami");
        // TODO What else do we want to sanity-check?
        LOG.info("Executed whoami:"+result);
    }
    
    /**
     * The property is present only when the arguments gave a preferred socket address, so that
     * address wins; otherwise the web config's preferred address is used with port 0.
     */
    private SocketAddress getSocketAddress(PropertiesContext props, WebConfig webConfig) {
        if (props.getProperty("networkNode.preferredSocketAddress") != null) {
            return new SocketAddress(props.getProperty("networkNode.preferredSocketAddress"));
        } else {
            return new SocketAddress(webConfig.preferredAddress,  0);
        }
    }

    /**
     * The null checks let this run after a partial start, and the management node is shut down
     * before the node it is built on.
     */
    public void stop() {
        if (managementNode != null)
            managementNode.shutdown();
        if (node != null)
            node.shutdown();
    }

    /**
     * Keys read from the web properties file; only port is required.
     */
    public static final String WEB_PORT = "port";
    public static final String WEB_PROTOCOL = "protocol";
    public static final String WEB_SSL_KEYSTORE = "ssl.keystore";
    public static final String WEB_SSL_KEYSTORE_PASSWORD = "ssl.keystore.password";
    public static final String WEB_SSL_KEY_PASSWORD = "ssl.keyPassword";
    public static final String WEB_IP_PREF = "ipPreference";
    
    /**
     * Builds the web config in two stages: first the file values, with port required as an
     * integer, protocol defaulting to http, and the SSL keys and ipPreference optional; then
     * system properties override. The host is the HOSTNAME property if it is non-empty, else the
     * host name of the preferred local IPv4 address. PREFERRED_WEB_API_PORT, when available,
     * replaces the file's port, so port=8080 in the file with that property at 9090 yields 9090.
     */
    private WebConfig parseWebConfig(File file) {
        LOG.info("Parsing web config file: "+file);

        String preferredAddress;
        int webPort;
        String webProtocol;
        String webSslKeystore = null;
        String webSslKeystorePassword = null;
        String webSslKeyPassword = null;

        try {
            Properties webConfigProperties = parsePropertiesFile(file);
            
            if (webConfigProperties.getProperty(WEB_PORT) == null)
                throw new NodeInitialisationException(WEB_PORT + " property(" + WEB_PORT + ") missing from web configuration file (" + file.getAbsolutePath() + ")");
            try {
                webPort = Integer.parseInt(webConfigProperties.getProperty(WEB_PORT));
            } catch (NumberFormatException e) {
                throw new NodeInitialisationException(WEB_PORT + " property(" + WEB_PORT + ") value in web configuration file is not an integer: " + webConfigProperties.getProperty(WEB_PORT));
            }
            
            if (webConfigProperties.getProperty(WEB_PROTOCOL) != null) {
                webProtocol = webConfigProperties.getProperty(WEB_PROTOCOL);
            } else {
                webProtocol = "http";
            }
            
            if (webConfigProperties.getProperty(WEB_SSL_KEYSTORE) != null)
                webSslKeystore = webConfigProperties.getProperty(WEB_SSL_KEYSTORE);
            if (webConfigProperties.getProperty(WEB_SSL_KEYSTORE_PASSWORD) != null)
                webSslKeystorePassword = webConfigProperties.getProperty(WEB_SSL_KEYSTORE_PASSWORD);
            if (webConfigProperties.getProperty(WEB_SSL_KEY_PASSWORD) != null)
                webSslKeyPassword = webConfigProperties.getProperty(WEB_SSL_KEY_PASSWORD);
            if (webConfigProperties.getProperty(WEB_IP_PREF) != null)
                ipPreference = webConfigProperties.getProperty(WEB_IP_PREF);

        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException, its superclass, so a
            // missing file gets its own message.
            throw new NodeInitialisationException("web configuration file does not exist (" + file.getAbsolutePath() + ")");
        } catch (IOException e) {
            throw new NodeInitialisationException("failed to read the web configuration file (" + file.getAbsolutePath() + ")");
        }

        if (CloudsoftSystemProperties.HOSTNAME.isNonEmpty()) {
            preferredAddress = CloudsoftSystemProperties.HOSTNAME.getValue();
        } else {
            // if CloudSoft hostname is not set then use the ip prefs set.
            InetAddress address = NetworkUtil.findPreferredLocalIp4(NetworkUtil.IpPreferences.fromString(ipPreference));
            preferredAddress = address.getHostName();
        }

        //Get PREFERRED_WEB_API_PORT from System Properties if set.
        if (CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.isAvailable()) {
            webPort = CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.getValue();
        }
        
        WebConfig config = new WebConfig(true, webPort, webProtocol, preferredAddress);
        // The passwords are applied only together with a keystore, and may still be null if the
        // file omits them.
        if (webSslKeystore != null) {
            config.setSslKeystore(webSslKeystore);
            config.setSslKeystorePassword(webSslKeystorePassword);
            config.setSslKeyPassword(webSslKeyPassword);
        }

        return config;
    }

    /**
     * Keys read from the management properties file; all three are needed for start() to use the
     * pub/sub bus.
     */
    public static final String MGMT_BUS_COMMS_PREF = "managementBusCommsFactory";
    public static final String MGMT_BUS_COMMS_BUNDLE_PREF = "managementBusBundle";
    public static final String MGMT_BUS_ADDR_PREF = "managementBusAddress";
    
    /**
     * Only copies the three bus keys into the fields; nothing is validated here, so a bad factory
     * or address fails later in start().
     */
    private void parseManagementConfig(File file) {
        LOG.info("Parsing management bus config file: "+file);

        try {
            Properties mgmtBusConfigProperties = parsePropertiesFile(file);
         
            if (mgmtBusConfigProperties.getProperty(MGMT_BUS_COMMS_PREF) != null)
                controlBusCommsFactory = mgmtBusConfigProperties.getProperty(MGMT_BUS_COMMS_PREF);
            if (mgmtBusConfigProperties.getProperty(MGMT_BUS_COMMS_BUNDLE_PREF) != null)
                controlBusCommsBundle = mgmtBusConfigProperties.getProperty(MGMT_BUS_COMMS_BUNDLE_PREF);
            if (mgmtBusConfigProperties.getProperty(MGMT_BUS_ADDR_PREF) != null)
                controlBusAddress = mgmtBusConfigProperties.getProperty(MGMT_BUS_ADDR_PREF);
            
        } catch (FileNotFoundException e) {
            throw new NodeInitialisationException("management configuration file does not exist (" + file.getAbsolutePath() + ")");
        } catch (IOException e) {
            throw new NodeInitialisationException("failed to read the management configuration file (" + file.getAbsolutePath() + ")");
        }
    }
    
    private Properties parsePropertiesFile(File file) throws FileNotFoundException, IOException {
        Properties properties = new Properties();
        // A missing file makes this constructor throw FileNotFoundException, which both callers
        // report as "does not exist"; the finally closes the stream even when load fails.
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            properties.load(fileInputStream);
        } finally {
            fileInputStream.close();
        }
        
        return properties;
    }
}
