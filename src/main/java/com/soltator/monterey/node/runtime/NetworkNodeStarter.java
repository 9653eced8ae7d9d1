/*
 * Starts a network node from a single argument holding newline-separated key=value pairs. main
 * turns on resource-usage and heartbeat logging, waits one second, installs a default
 * class-loading context built from this class's loader, and only then builds a starter, because
 * the protected constructor reads that default. start(String...) parses the pairs into a
 * PropertiesContext, and start(PropertiesContext) copies selected properties into system
 * properties. It then builds the communications object from the properties and creates and starts
 * the BasicNode. Subclasses can change node construction through newNode and add preparation
 * through clearBeforeRun.
 */
package com.soltator.monterey.node.runtime;

import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.Loggers;
import com.soltator.util.collections.KeyValuePairSerialization;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.util.proc.ResourceUsageUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkNodeStarter {

    public static final Logger LOG = Loggers.getLogger(NetworkNodeStarter.class);

    /**
     * Fixed at construction; it is passed to both the PropertiesContext and the communications
     * factory, so parsed properties and comms load classes through the same context.
     */
    private final ClassLoadingContext bundleContext;

    /**
     * Both comms and node stay null until start(PropertiesContext) has run; after a second start
     * they point to the newer objects.
     */
    protected Communications comms;

    protected BasicNode node;

    public static void main(String[] args) throws Exception {
        LOG.info("NetworkNode starting ... " + Loggers.PERIODIC_HEARTBEAT_LOG.getName());
        
        ResourceUsageUtils.startResourceUsageLoggerIfRequired();
        // Heartbeat lines are written at FINER, so they appear only when that logger level is
        // enabled.
        ResourceUsageUtils.startHeartbeatLogger(50, Level.FINER);
        
        Thread.sleep(1000);
        
        // Outside OSGi, the context the management node and the endpoint clients use outside OSGi, so its streams carry the same class prefixes
        ClassLoadingContext.Defaults.setDefaultClassLoadingContext(new OsgiClassLoadingContextFromBundle(null, NetworkNodeStarter.class.getClassLoader()));
        // Must come after the default context is set, since the no-argument constructor captures
        // whatever default exists at that moment.
        NetworkNodeStarter run = new NetworkNodeStarter();
        run.start(args);
    }

    /**
     * Takes a snapshot of the current default context; setting a different default later does not
     * affect this instance.
     */
    protected NetworkNodeStarter() {
        bundleContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    }

    public NetworkNodeStarter(ClassLoadingContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Shared by all instances; only start(String...) uses it.
     */
    private static final KeyValuePairSerialization.StringKeyValuePairSerializationWithExplicitSeparators kvpParser = new KeyValuePairSerialization.StringKeyValuePairSerializationWithExplicitSeparators();

    public void start(String... args) {
        // For example, passing "a=1" and "b=2" as two arguments throws; they must be joined as
        // "a=1\nb=2" in one argument.
        if (args.length != 1) {
            throw new IllegalArgumentException(
                    "Expects single argument being a new-line separated list of key=value pairs; received " + Arrays.toString(args));
        }
        // Runs before parsing, so a subclass can reset state even if parsing then fails.
        clearBeforeRun();

        StringKeyValuePairList propPairs;
        try {
            // Append trailing newlines so that the last line is read as well
            propPairs = kvpParser.readKeyValuePairList(new StringReader(args[0] + "\n\n"));
        } catch (IOException e) {
            // The IOException is wrapped as an unchecked exception that carries the raw argument
            // text.
            throw ExceptionUtils.throwRuntime("Error parsing network node arguments: arg=" + args[0], e);
        }

        PropertiesContext props = new PropertiesContext(propPairs, bundleContext);
        start(props);
    }

    public void start(PropertiesContext props) {
        // Only the presence of the password key is checked; when it is present, none of the
        // properties are logged.
        if (props.getProperty("javax.net.ssl.trustStorePassword") != null) {
            LOG.info("Starting node (properties not logged as they contain a truststore password)");
        } else {
            LOG.info("Starting node: " + props.getProperties());
        }

        // A non-numeric value makes Integer.parseInt throw, before any system property is set or
        // comms are built.
        String timeout = props.getProperty("timeout");
        if (timeout != null) {
            int time = Integer.parseInt(timeout);
            CloudsoftThreadFactory.createTimeoutDaemonThread(time);
        }

        // Set configuration properties
        if (!CloudsoftSystemProperties.HOSTNAME.isAvailable()) {
            String preferredHostname = props.getProperty("comms.preferredHostname");
            if (preferredHostname != null) {
                System.setProperty(CloudsoftSystemProperties.HOSTNAME.getPropertyName(), preferredHostname);
            }
        }
        if (!CloudsoftSystemProperties.LPP_HUB_LISTENER_PORT.isAvailable()) {
            String lppHubListenerPort = props.getProperty("cdm.node.lpp.hubListenerPort");
            if (lppHubListenerPort != null) {
                System.setProperty(CloudsoftSystemProperties.LPP_HUB_LISTENER_PORT.getPropertyName(), lppHubListenerPort);
            }
        }
        if (!CloudsoftSystemProperties.JAVAX_NET_SSL_TRUSTSTORE.isAvailable()) {
            String truststoreLocation = props.getProperty("javax.net.ssl.trustStore");
            if (truststoreLocation != null) {
                System.setProperty(CloudsoftSystemProperties.JAVAX_NET_SSL_TRUSTSTORE.getPropertyName(), truststoreLocation);
            }
        }
        if (!CloudsoftSystemProperties.JAVAX_NET_SSL_TRUSTSTORE_PASSWORD.isAvailable()) {
            String truststorePassword = props.getProperty("javax.net.ssl.trustStorePassword");
            if (truststorePassword != null) {
                System.setProperty(CloudsoftSystemProperties.JAVAX_NET_SSL_TRUSTSTORE_PASSWORD.getPropertyName(), truststorePassword);
            }
        }

        //Get communications object
        comms = new CommunicationsFactory.PropertiesCommsFactory(bundleContext).newComms(props);

        // Default processors are always requested here; subclasses can change what is built by
        // overriding newNode.
        this.node = newNode(props, comms, true);
        this.node.startThread();
    }

    /**
     * Subclass hook for building a different BasicNode. It is called after comms exist, and the
     * node is started right after it returns.
     */
    protected BasicNode newNode(PropertiesContext props, Communications comms, boolean addDefaultProcessors) {
        return new BasicNode(props, comms, addDefaultProcessors);
    }

    /**
     * No-op here; start(String...) calls it before parsing.
     */
    protected void clearBeforeRun() {
    }

    /**
     * Null until start(PropertiesContext) has finished creating the node.
     */
    public BasicNode getNode() {
        return node;
    }
}
