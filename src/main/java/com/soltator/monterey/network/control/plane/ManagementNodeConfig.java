/*
 * Holds the settings used to create a ManagementNode, in final fields filled from the nested
 * builder, which starts either from built-in defaults or from a copy of an existing config.
 * Builder setters either replace a field or build a new checked value object (TransitionConfig,
 * NodeQueueConfig, WebConfig), so bad transition or queue values throw IllegalArgumentException at
 * the setter call. buildConfig copies the builder's fields into a config and folds the two
 * node-down values into a NodeDownDetectorConfig, while build also wraps that config in a
 * ManagementNode. getDefaultNodeProperties turns a built config into the key/value properties that
 * give the control node's address, comms factory and bundle, and latencies.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.main.BasicCredential;
import com.soltator.monterey.network.control.wipapi.DeploymentListener;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * For creating the {@link ManagementNode}. Defaults are obtained using {@link #DEFAULT}.
 * 
 */

public final class ManagementNodeConfig {

    private static final Logger LOG = Loggers.getLogger(ManagementNodeConfig.class);
    
    /**
     * Built once when the class is initialised, from a fresh builder holding every default below,
     * including whatever Activator.getBundleContext() returns at that moment. The int and String
     * constants it uses are compile-time constants, so declaring them after this line does not
     * matter.
     */
    public final static ManagementNodeConfig DEFAULT = new Dmn1ControlPlaneBuilder().buildConfig();
    
    /** The preferred port for serving the monterey web-api */
    public final static int DEFAULT_PREFERRED_WEB_API_PORT = 8080;
    /** The preferred protocol for serving the monterey web-api */
    public final static String DEFAULT_PREFERRED_WEB_API_PROTOCOL = "http";
    
    /**
     * This is the same object the builder held, so SSL setters called on that builder after
     * building still change this config's WebConfig.
     */
    public final WebConfig webConfig;
    public final TransitionConfig transitionConfig;
    public final NodeQueueConfig nodeQueueConfig;
    /**
     * The same list reference the builder held, stored without copying; by default it is the
     * immutable empty list.
     */
    public final List<BasicCredential> webCredentials;
    public final File webCredentialsFile;
    public final NodeTransport nodeTransport;
    public final NodeTransport controlBusTransport;
    /**
     * When set, this takes precedence over node as the control address in
     * getDefaultNodeProperties.
     */
    public final NodeId nodeId;
    /**
     * Used only for its address, and only when nodeId is null.
     */
    public final BasicNode node;
    public final String controlBusCommsFactory;
    public final BundleContext bundleContext;
    
    //Comms bundles
    public final String controlBusCommsBundle;
    public final String nodeCommsFactory;
    public final String nodeCommsBundle;
    public final String latencyProperties;

    /**
     * Built in the constructor from the builder's separate poll-period and max-response-time ints.
     */
    public final NodeDownDetectorImpl.NodeDownDetectorConfig nodeDownDetectorConfig;

    /**
     * The builder's own list instance, so listeners added to that builder after buildConfig also
     * show up here, and two configs built from one builder share it.
     */
    public final List<DeploymentListener> deploymentListeners;

    public final String networkId;
    
    /**
     * Copies every field by reference, with no validation of its own; the nested value objects
     * were already checked when the builder created them.
     */
    private ManagementNodeConfig(Dmn1ControlPlaneBuilder builder) {
        this.webConfig = builder.webConfig;
        this.webCredentials = builder.webCredentials;
        this.webCredentialsFile = builder.webCredentialsFile;
        this.transitionConfig = builder.transitionConfig;
        this.nodeQueueConfig = builder.nodeQueueConfig;
        this.nodeTransport = builder.nodeTransport;
        this.controlBusTransport = builder.controlBusTransport;
        this.nodeId = builder.nodeId;
        this.node = builder.node;
        this.controlBusCommsFactory = builder.controlBusCommsFactory;
        this.bundleContext = builder.bundleContext;
        this.controlBusCommsBundle = builder.controlBusCommsBundle;
        this.nodeCommsBundle = builder.nodeCommsBundle;
        this.nodeCommsFactory = builder.nodeCommsFactory;
        this.latencyProperties = builder.latencyProperties;
        this.deploymentListeners = builder.deploymentListeners;
        this.nodeDownDetectorConfig = new NodeDownDetectorImpl.NodeDownDetectorConfig(builder.nodeDownPollPeriod, builder.nodeDownMaxAcceptableResponseTime);
        this.networkId = builder.networkId;
    }


    /**
     * Builds a fresh list on each call: two address entries, then optional comms and latency
     * entries, chosen from the transport and from which strings are set.
     */
    public StringKeyValuePairList getDefaultNodeProperties() {
        StringKeyValuePairList result = new StringKeyValuePairArrayList();
        // Requires nodeId or node to be non-null, because node.getAddress() is called whenever
        // nodeId is null.
        NodeId controlNodeId = (nodeId != null) ?
                nodeId : node.getAddress();

        // Monitor and Manager both point at the same control node id, turned into a string through
        // JarUrlUtils.
        result.add("control.address.Monitor", JarUrlUtils.toStringUsingDefaultClassloadingContext(controlNodeId));
        result.add("control.address.Manager", JarUrlUtils.toStringUsingDefaultClassloadingContext(controlNodeId));

        // controlBusTransport must be non-null here. With PUB_SUB the control-bus factory and
        // bundle are added even when they are null, and the node comms strings are ignored.
        if (controlBusTransport.equals(NodeTransport.PUB_SUB)) {
            result.add("commsClass", controlBusCommsFactory);
            result.add("commsBundle", controlBusCommsBundle);
        } else if (nodeCommsBundle!=null && nodeCommsBundle.length()>0 && nodeCommsFactory!=null && nodeCommsFactory.length()>0) {
            result.add("commsClass", nodeCommsFactory);
            result.add("commsBundle", nodeCommsBundle);
        }

        // An empty or null latency string adds no key, rather than adding an empty value.
        if (latencyProperties != null && latencyProperties.length() > 0) {
            result.add("cdm.node.location.latencies", latencyProperties);
        }
        
        return result;
    }

    /**
     * Queue-spike thresholds: a period plus warning, error and cleared levels, and whether to drop
     * on reaching the error level.
     */
    public static class NodeQueueConfig {
        /**
         * Period and every level are set to the int maximum, with drop off. The check below still
         * passes, because it allows warning and cleared levels equal to the error level.
         */
        public final static NodeQueueConfig DISABLED = new NodeQueueConfig(2147483647L, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
        
        public final long periodMillis;
        public final int spikeWarningLevel;
        public final int spikeErrorLevel;
        public final int spikeClearedLevel;
        public final boolean dropOnSpikeError;
        
        public NodeQueueConfig(long periodMillis, int spikeWarningLevel, int spikeErrorLevel, int spikeClearedLevel, boolean dropOnSpikeError) {
            this.periodMillis = periodMillis;
            this.spikeWarningLevel = spikeWarningLevel;
            this.spikeErrorLevel = spikeErrorLevel;
            this.spikeClearedLevel = spikeClearedLevel;
            this.dropOnSpikeError = dropOnSpikeError;
            
            // Rules: warning and cleared levels at most the error level, period, warning and error
            // strictly positive, cleared at least zero. The default (100, 2000, 10000, 100, true)
            // passes, while a warning of 20000 with an error of 10000 throws.
            if (spikeWarningLevel > spikeErrorLevel || spikeClearedLevel > spikeErrorLevel 
                    || periodMillis <= 0 || spikeWarningLevel <= 0 || spikeErrorLevel <= 0 || spikeClearedLevel < 0) {
                // The fields are assigned before this check, so the message shows the rejected
                // values.
                throw new IllegalArgumentException("Invalid node-queue configuration: "+toString());
            }
        }

        @Override public String toString() {
            return "period="+periodMillis+"; warn="+spikeWarningLevel+"; error="+spikeErrorLevel+"; clear="+spikeClearedLevel+"; drop="+dropOnSpikeError;
        }
    }

    /**
     * Checked transition timing: a timeout of zero is accepted, but the check period must be
     * positive and the fixing-attempt count non-negative.
     */
    public static class TransitionConfig {
        public final int transitionTimeout;
        public final int transitionTimeoutCheckPeriod;
        public final int maxNumFixingAttempts;
        
        public TransitionConfig(int transitionTimeout, int transitionTimeoutCheckPeriod, int maxNumFixingAttempts) {
            this.transitionTimeout = transitionTimeout;
            this.transitionTimeoutCheckPeriod = transitionTimeoutCheckPeriod;
            this.maxNumFixingAttempts = maxNumFixingAttempts;
            
            if (transitionTimeout < 0 || transitionTimeoutCheckPeriod <= 0 || maxNumFixingAttempts < 0) {
                throw new IllegalArgumentException("Invalid transition configuration: "+toString());
            }
        }
        
        @Override public String toString() {
            return "timeout="+transitionTimeout+"; timeout-check-period="+transitionTimeoutCheckPeriod+"max-num-fixing-attempts="+maxNumFixingAttempts;
        }
    }

    /**
     * Mutable builder whose setters return this for chaining. Neither build method resets it, so
     * one builder can produce several configs, which then share its listener list and WebConfig.
     */
    public static class Dmn1ControlPlaneBuilder {
        private BasicNode node = null;
        /**
         * Default: web API on, port 8080, protocol http, no preferred address.
         */
        private WebConfig webConfig = new WebConfig(true, DEFAULT_PREFERRED_WEB_API_PORT, DEFAULT_PREFERRED_WEB_API_PROTOCOL, null);
        /**
         * Default timeout 30000, check period 1000, at most 100 fixing attempts.
         */
        private TransitionConfig transitionConfig = new TransitionConfig(30*1000, 1000, 100);
        private NodeQueueConfig nodeQueueConfig = new NodeQueueConfig(100L, 2000, 10000, 100, true);
        private int nodeDownPollPeriod = 1000;
        private int nodeDownMaxAcceptableResponseTime = 60000;
        private List<BasicCredential> webCredentials = Collections.emptyList();
        private File webCredentialsFile;
        private NodeTransport nodeTransport = NodeTransport.UNI_DIR;
        private NodeTransport controlBusTransport = NodeTransport.UNI_DIR;
        private NodeId nodeId;
        private String controlBusCommsFactory;
        /**
         * Evaluated each time a builder is created, not once per class.
         */
        private BundleContext bundleContext = Activator.getBundleContext();
        private String controlBusCommsBundle;
        private String nodeCommsBundle;
        private String nodeCommsFactory;
        private String latencyProperties;
        /**
         * A new empty list for each builder, and also for the copy constructor, which does not
         * copy listeners.
         */
        private List<DeploymentListener> deploymentListeners = new ArrayList<DeploymentListener>();
        private String networkId;

        public Dmn1ControlPlaneBuilder() {}

        /**
         * node and deploymentListeners are not carried over. The new builder starts with no node
         * and an empty listener list. webConfig is copied, so the SSL setters below leave the
         * source config's WebConfig as it was.
         */
        public Dmn1ControlPlaneBuilder(ManagementNodeConfig config) {
            this.webConfig = new WebConfig(config.webConfig.hasWeb, config.webConfig.port, config.webConfig.protocol, config.webConfig.preferredAddress);
            this.webConfig.setSslKeystore(config.webConfig.getSslKeystore());
            this.webConfig.setSslKeystorePassword(config.webConfig.getSslKeystorePassword());
            this.webConfig.setSslKeyPassword(config.webConfig.getSslKeyPassword());
            this.transitionConfig = config.transitionConfig;
            this.nodeQueueConfig = config.nodeQueueConfig;
            // The node-down values are unpacked from NodeDownDetectorConfig back into plain ints,
            // so nodeDownConfig can still override them.
            this.nodeDownPollPeriod = config.nodeDownDetectorConfig.pollPeriod;
            this.nodeDownMaxAcceptableResponseTime = config.nodeDownDetectorConfig.maxAcceptableResponseTime;
            this.webCredentials = config.webCredentials;
            this.webCredentialsFile = config.webCredentialsFile;
            this.nodeTransport = config.nodeTransport;
            this.nodeId = config.nodeId;
            this.controlBusTransport = config.controlBusTransport;
            this.controlBusCommsFactory = config.controlBusCommsFactory;
            this.bundleContext = config.bundleContext;
            this.controlBusCommsBundle = config.controlBusCommsBundle;
            this.nodeCommsBundle = config.nodeCommsBundle;
            this.nodeCommsFactory = config.nodeCommsFactory;
            this.latencyProperties = config.latencyProperties;
            this.networkId = config.networkId;
        }

        /**
         * Keeps the current fixing-attempt count. From the defaults, transitionTimeout(5000, 500)
         * gives (5000, 500, 100).
         */
        public Dmn1ControlPlaneBuilder transitionTimeout(int transitionTimeout, int transitionTimeoutCheckPeriod) {
            return transitionConfig(transitionTimeout, transitionTimeoutCheckPeriod, transitionConfig.maxNumFixingAttempts);
        }
        
        /**
         * Keeps the current timeout and check period. From the defaults,
         * transitionMaxFixingAttempts(5) gives (30000, 1000, 5).
         */
        public Dmn1ControlPlaneBuilder transitionMaxFixingAttempts(int maxNumFixingAttempts) {
            return transitionConfig(transitionConfig.transitionTimeout, transitionConfig.transitionTimeoutCheckPeriod, maxNumFixingAttempts);
        }

        /**
         * Stores the given object itself, so later SSL setters on this builder change the caller's
         * WebConfig.
         */
        public Dmn1ControlPlaneBuilder webConfig(WebConfig webConfig) {
            this.webConfig = webConfig;
            return this;
        }
        
        /**
         * The only web setter that can switch the web API off. Port, protocol and address come
         * from the current WebConfig.
         */
        public Dmn1ControlPlaneBuilder useWebApi(boolean useWebApi) {
            this.webConfig = new WebConfig(useWebApi, webConfig.port, webConfig.protocol, webConfig.preferredAddress);
            return this;
        }
        
        /**
         * Forces hasWeb to true, so calling useWebApi(false) and then webApiPort(9090) leaves the
         * web API on.
         */
        public Dmn1ControlPlaneBuilder webApiPort(int port) {
            this.webConfig = new WebConfig(true, port, webConfig.protocol, webConfig.preferredAddress);
            return this;
        }
        
        /**
         * Like webApiPort, this forces hasWeb to true and keeps port and address.
         */
        public Dmn1ControlPlaneBuilder webApiProtocol(String protocol) {
            this.webConfig = new WebConfig(true, webConfig.port, protocol, webConfig.preferredAddress);
            return this;
        }
        /**
         * Forces hasWeb to true and keeps port and protocol.
         */
        public Dmn1ControlPlaneBuilder webApiAddress(String addr) {
            this.webConfig = new WebConfig(true, webConfig.port, webConfig.protocol, addr);
            return this;
        }
        
        /**
         * Changes the current WebConfig in place. The four web setters above build a new WebConfig
         * without passing these SSL values on, so SSL settings should be applied after them.
         */
        public Dmn1ControlPlaneBuilder webApiSslKeystore(String keystore) {
            webConfig.setSslKeystore(keystore);
            return this;
        }
        
        public Dmn1ControlPlaneBuilder webApiSslKeystorePassword(String keystorePassword) {
            webConfig.setSslKeystorePassword(keystorePassword);
            return this;
        }
        
        public Dmn1ControlPlaneBuilder webApiSslKeyPassword(String keyPassword) {
            webConfig.setSslKeyPassword(keyPassword);
            return this;
        }
        
        /**
         * Stores the caller's list without copying it.
         */
        public Dmn1ControlPlaneBuilder webUsers(List<BasicCredential> webCredentials) {
            this.webCredentials = webCredentials;
            return this;
        }

        public Dmn1ControlPlaneBuilder webUsersFile(File val) {
            this.webCredentialsFile = val;
            return this;
        }

        /**
         * The TransitionConfig constructor runs its check here, so bad values throw at this call
         * and not at build time.
         */
        public Dmn1ControlPlaneBuilder transitionConfig(int transitionTimeout, int transitionTimeoutCheckPeriod, int maxNumFixingAttempts) {
            this.transitionConfig = new TransitionConfig(transitionTimeout, transitionTimeoutCheckPeriod, maxNumFixingAttempts);
            return this;
        }
        
        public Dmn1ControlPlaneBuilder nodeQueueConfig(NodeQueueConfig config) {
            this.nodeQueueConfig = config;
            return this;
        }
        
        /**
         * Like transitionConfig, this throws at once if the queue values break the NodeQueueConfig
         * rules.
         */
        public Dmn1ControlPlaneBuilder nodeQueueConfig(long periodMillis, int spikeWarningLevel, int spikeErrorLevel, int spikeClearedLevel, boolean dropOnSpikeError) {
            this.nodeQueueConfig = new NodeQueueConfig(periodMillis, spikeWarningLevel, spikeErrorLevel, spikeClearedLevel, dropOnSpikeError);
            return this;
        }
        
        /**
         * Changes only the poll period; no range check is made here or when the config is built.
         */
        public Dmn1ControlPlaneBuilder nodeDownPollPeriod(int pollPeriod) {
            this.nodeDownPollPeriod = pollPeriod;
            return this;
        }
        
        /**
         * Configure how often the Monterey Node Down Detector will poll, and 
         * what the maximum acceptable response time is from a node. The 
         * detector will react if a node does not reply within the max delay.
         * 
         * @param pollPeriod    the time between pings
         * @param maxAcceptableResponseTime max acceptable time from ping to pong
         */
        public Dmn1ControlPlaneBuilder nodeDownConfig(int pollPeriod, int maxAcceptableResponseTime) {
            this.nodeDownPollPeriod = pollPeriod;
            this.nodeDownMaxAcceptableResponseTime = maxAcceptableResponseTime;
            return this;
        }

        public Dmn1ControlPlaneBuilder controlBusTransport(NodeTransport mode) {
            this.controlBusTransport = mode;
            return this;
        }
        
        public Dmn1ControlPlaneBuilder controlNodeId(NodeId nodeId) {
            this.nodeId = nodeId;
            return this;
        }
        
        public Dmn1ControlPlaneBuilder controlNode(BasicNode node) {
            this.node = node;
            return this;
        }

        /**
         * Appends to the builder's list with no duplicate or null check, so adding one listener
         * twice stores it twice.
         */
        public Dmn1ControlPlaneBuilder deploymentListener(DeploymentListener listener) {
            deploymentListeners.add(listener);
            return this;
        }

        public Dmn1ControlPlaneBuilder bundleContext(BundleContext bundleContext) {
            this.bundleContext = bundleContext;
            return this;
        }
        
        /**
         * Can be called repeatedly; each call makes a new config but reuses the builder's
         * WebConfig, lists and value objects.
         */
        public ManagementNodeConfig buildConfig() {
            return new ManagementNodeConfig(this);
        }
        
        /**
         * Builds a config exactly as buildConfig does and passes it to a new ManagementNode.
         */
        public ManagementNode build() {
            return new ManagementNode(new ManagementNodeConfig(this));
        }
        
        /**
         * Sent as commsClass only when the control bus transport is PUB_SUB.
         */
        public Dmn1ControlPlaneBuilder controlBusCommsFactory(String controlBusCommsFactory) {this.controlBusCommsFactory = controlBusCommsFactory; return this;}
        
        public Dmn1ControlPlaneBuilder controlBusCommsBundle(String controlBusCommsBundle) {this.controlBusCommsBundle = controlBusCommsBundle; return this;}
        
        /**
         * Sets the node comms factory, which is used only when the transport is not PUB_SUB and
         * the node comms bundle is also non-empty.
         */
        public Dmn1ControlPlaneBuilder commsFactory(String commsFactory) {this.nodeCommsFactory = commsFactory; return this;}
        
        public Dmn1ControlPlaneBuilder commsBundle(String commsBundle) {this.nodeCommsBundle = commsBundle; return this;}
      
        /**
         * Sent as cdm.node.location.latencies only when it is non-empty.
         */
        public Dmn1ControlPlaneBuilder latencyProperties(String latency) {this.latencyProperties = latency; return this;}

        /**
         * Copied into the config as given; getDefaultNodeProperties does not use it.
         */
        public Dmn1ControlPlaneBuilder networkId(String networkId) { this.networkId=networkId; return this; }

    }

}
