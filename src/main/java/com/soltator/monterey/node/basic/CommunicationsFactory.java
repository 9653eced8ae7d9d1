/*
 * Creates the Communications a node uses, choosing the implementation from configuration.
 * PropertiesCommsFactory reads a factory class name and optional bundle from node properties or
 * the commsClass system property, loads that factory and delegates to it. Loading uses the OSGi
 * service registry when the class-loading context is OSGi-aware, otherwise reflective
 * instantiation, and falls back to socket comms when no class is named.
 * SimulatedLatencyCommsFactory loads another factory the same way and layers simulated latency
 * over the comms it produces.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.simlatency.LatencyPreference;
import com.soltator.monterey.comms.simlatency.SimulatedLatencyCommunications;
import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiAwareClassLoadingContext;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Interface by which an appropriate {@link Communications} object may
 * be created for a node with given configuration properties.
 */
public abstract class CommunicationsFactory {

    private final static Logger LOG = Loggers.getLogger(CommunicationsFactory.class);
    /**
     * Shared socket factory without a class-loading context, returned whenever no factory class is
     * named.
     */
    private final static CommunicationsFactory DEFAULT_COMMS_FACTORY = new SocketCommsFactory();

    /**
     * May be null, as with the no-argument socket and latency constructors.
     */
    private final ClassLoadingContext bundleContext;

    protected CommunicationsFactory(ClassLoadingContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public abstract Communications newComms(PropertiesContext props);

    protected ClassLoadingContext getBundleContext() {
        return bundleContext;
    }

    public abstract Address parseAddress(String address);

    /**
     * Starts no new bundle, but will fetch a service of given class - as per 
     * {@link OsgiAwareClassLoadingContext#getServices(String, String)} if 
     * running OSGi; otherwise will try to instantiate the class directly.
     */
    protected CommunicationsFactory loadCommsFactoryOrDefault(String serviceClass, PropertiesContext propertiesContext) {
        // Uses this factory's own context, with no bundle name.
        return loadCommsFactoryOrDefault(bundleContext, null, serviceClass, propertiesContext);
    }

    protected CommunicationsFactory loadCommsFactoryOrDefault(String bundleClass, String serviceClass, PropertiesContext propertiesContext) {
        return loadCommsFactoryOrDefault(bundleContext, bundleClass, serviceClass, propertiesContext);
    }

    public static CommunicationsFactory loadCommsFactoryOrDefault(
            ClassLoadingContext context,
            String bundleName,
            String serviceClass, 
            PropertiesContext propertiesContext) {

        // No class name means the default socket factory; the context is not consulted then.
        if (serviceClass == null) return DEFAULT_COMMS_FACTORY;
        try {
            if (context instanceof OsgiAwareClassLoadingContext) {
                OsgiAwareClassLoadingContext osgiContext = (OsgiAwareClassLoadingContext) context;
                // The named bundle is started before the service lookup.
                osgiContext.startBundles(Collections.singletonList(bundleName));
                List<Object> services = osgiContext.getServices(serviceClass, null);
                if (!services.isEmpty()) {
                    // The first registered service wins when several are found; the cast fails
                    // unless it is a CommunicationsFactory.
                    return (CommunicationsFactory) services.get(0);
                } else {
                    // no such service; try instantiating the class outside OSGi
                    return (CommunicationsFactory) osgiContext.loadClassNonOsgi(serviceClass).newInstance();
                }
            } else {
                return (CommunicationsFactory) context.loadClass(serviceClass).newInstance();
            }
        } catch (Exception e) {
            // Every failure, whether loading, instantiating or casting, surfaces as a runtime
            // exception.
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    public static final class PropertiesCommsFactory extends CommunicationsFactory {
        public PropertiesCommsFactory(ClassLoadingContext bundleContext) {
            super(bundleContext);
        }
        @Override
        public Communications newComms(PropertiesContext props) {
            // Node properties win; the system property is read only when the node has no
            // commsClass. The bundle name comes from properties alone.
            String factoryName = props.getProperty("commsClass");
            String bundleName = props.getProperty("commsBundle");
            if (factoryName == null)
                factoryName = System.getProperty("commsClass");
            if (factoryName != null) LOG.info("Communications class specified from properties as: "+factoryName);
            else LOG.info("No comms specified, using default.");
            CommunicationsFactory factory = loadCommsFactoryOrDefault(bundleName, factoryName, props);
            // The loaded factory gets the same properties, so it sees every setting.
            return factory.newComms(props);
        }
        @Override
        public Address parseAddress(String address) {
            // None of the factories here parse addresses; calling this always throws.
            throw new UnsupportedOperationException("Can't parse any addresses");
        }
    }

    public static class SocketCommsFactory extends CommunicationsFactory {
        public SocketCommsFactory(ClassLoadingContext context) {
            super(context);
        }
        public SocketCommsFactory() {
            this(null);
        }
        @Override
        public Communications newComms(PropertiesContext props) {
            SocketAddress address;
            // First match wins: a full preferred socket address, then a preferred hostname, then
            // the system hostname property; the hostname cases use port 0. With none set, null is
            // passed and BasicSocketCommunications chooses.
            if (props.getProperty("networkNode.preferredSocketAddress")!=null) {
                address = new SocketAddress(props.getProperty("networkNode.preferredSocketAddress"));
            } else if (props.getProperty("comms.preferredHostname")!=null) {
                InetSocketAddress inetSocketAddr = new InetSocketAddress(props.getProperty("comms.preferredHostname"), 0);
                address = new SocketAddress(inetSocketAddr);
            } else if (CloudsoftSystemProperties.HOSTNAME.isAvailable()) {
                // hostname from the cloudsoft system property
                InetSocketAddress inetSocketAddr = new InetSocketAddress(CloudsoftSystemProperties.HOSTNAME.getValue(), 0);
                address = new SocketAddress(inetSocketAddr);
            } else {
                // default
                address = null;
            }
            return new BasicSocketCommunications(address);
        }
        @Override
        public Address parseAddress(String address) {
            throw new UnsupportedOperationException("Can't parse any addresses");
        }
    }

    public static class SimulatedLatencyCommsFactory extends CommunicationsFactory {
        public SimulatedLatencyCommsFactory(ClassLoadingContext bundleContext) {
            super(bundleContext);
        }
        public SimulatedLatencyCommsFactory() {
            this(null);
        }
        @Override
        public Communications newComms(PropertiesContext props) {
            String delegateFactoryName = props.getProperty("delegateCommsClass");
            // Delegate factory named by delegateCommsClass, loaded through this factory's context;
            // unset means plain socket comms.
            CommunicationsFactory delegateFactory = loadCommsFactoryOrDefault(delegateFactoryName, props);
            Communications delegate = delegateFactory.newComms(props);
            return newComms(props, delegate);
        }
        /** customisation hook for subclasses */
        public Communications newComms(PropertiesContext props, Communications delegate) {
            String location = props.getProperty("cdm.node.location");
            String latenciesString = props.getProperty("cdm.node.location.latencies");
            // Latencies from this node's location to others, extracted from the latencies property
            // in the format LatencyPreference defines.
            Map<String, Integer> latencies = LatencyPreference.extractLatenciesForLocation(location, latenciesString);
            SimulatedLatencyCommunications comms = SimulatedLatencyCommunications.newInstanceWithLatency(location, delegate);
            // Applied after the latency comms wraps the delegate.
            comms.updateLatencies(latencies);
            return comms;
        }
        @Override
        public Address parseAddress(String address) {
            throw new UnsupportedOperationException("Can't parse any addresses");
        }
    }
}
