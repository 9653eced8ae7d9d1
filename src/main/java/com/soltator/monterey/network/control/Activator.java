/*
 * Registers the Monterey location registry and five provisioner factories as services, either
 * through the OSGi bundle context when the bundle starts, or into a mock registry that stands in
 * as the default class-loading context outside OSGi. Each factory is registered under several
 * interface names plus a component.name property. A lookup by the generic
 * ResourceProvisionerFactory or DeploymentServiceFactory name, or by the concrete class, reaches
 * the same instance, and the property picks one provider among them. The two registration paths
 * list the same services and ids, so a new provider has to be added to both.
 */
package com.soltator.monterey.network.control;

import com.soltator.monterey.amazon.AmazonProvider;
import com.soltator.monterey.amazon.AmazonResourceProvisionerFactory;
import com.soltator.monterey.clouds.DeploymentServiceFactory;
import com.soltator.monterey.jclouds.amazon.JCloudsAmazonResourceProvisionerFactory;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerFactory;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory;
import com.soltator.monterey.provisioning.ssh.SshResourceProvisionerFactory;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiAwareClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextMock;

import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    public static final String SIMULATOR_MONTEREY_PROVIDER_ID = "simulator";
    public static final String SIMULATOR_NO_LATENCY_MONTEREY_PROVIDER_ID = "simulator.nolatency";
    public static final String SSH_MONTEREY_PROVIDER_ID = "ssh";
    public static final String JCLOUDS_AWS_EC2_MONTEREY_PROVIDER_ID = "jclouds-aws-ec2";

    /**
     * Static and shared: set by start, cleared by stop, so getBundleContext returns null before
     * start and after stop.
     */
    private static BundleContext context;

    public static BundleContext getBundleContext() {
        return context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
     * )
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // Stored before any registration, so code that calls getBundleContext while handling a
        // registration already sees the context.
        Activator.context = context;

        // Monterey Location configuration
        MontereyLocationRegistry montereyLocationRegistry = new MontereyLocationRegistry();
        // Null properties: the location registry is looked up by interface name alone.
        context.registerService(new String[] { MontereyLocationRegistry.class.getName() }, montereyLocationRegistry, null);

        // simulator provisioners, without and with latency
        context.registerService(
                new String[] { ResourceProvisionerFactory.class.getName(), LocalhostResourceProvisionerFactory.class.getName() }, 
                new LocalhostResourceProvisionerFactory(),
                (Dictionary) CollectionsUtils.makeSingletonProperties("component.name", SIMULATOR_NO_LATENCY_MONTEREY_PROVIDER_ID));
        // The plain "simulator" id goes to the factory with latency; the no-latency one gets the
        // "simulator.nolatency" id.
        context.registerService(new String[] { ResourceProvisionerFactory.class.getName(), LocalhostResourceProvisionerWithLatencyFactory.class.getName() }, new LocalhostResourceProvisionerWithLatencyFactory(),
                (Dictionary) CollectionsUtils.makeSingletonProperties("component.name", SIMULATOR_MONTEREY_PROVIDER_ID));
        // ssh provider: one factory for its provisioners and its deployment services
        context.registerService(new String[] { ResourceProvisionerFactory.class.getName(), DeploymentServiceFactory.class.getName(), SshResourceProvisionerFactory.class.getName() }, new SshResourceProvisionerFactory(),
                (Dictionary) CollectionsUtils.makeSingletonProperties("component.name", SSH_MONTEREY_PROVIDER_ID));
        // aws-ec2 (AWS SDK) and jclouds-aws-ec2 providers: likewise one factory each
        context.registerService(new String[] { ResourceProvisionerFactory.class.getName(), DeploymentServiceFactory.class.getName(), AmazonResourceProvisionerFactory.class.getName() }, new AmazonResourceProvisionerFactory(),
                (Dictionary) CollectionsUtils.makeSingletonProperties("component.name", AmazonProvider.PROVIDER_ID));
        // The raw Dictionary casts match the properties parameter of
        // BundleContext.registerService; the mock registry below takes the same value without a
        // cast.
        context.registerService(new String[] { ResourceProvisionerFactory.class.getName(), DeploymentServiceFactory.class.getName(), JCloudsAmazonResourceProvisionerFactory.class.getName() }, new JCloudsAmazonResourceProvisionerFactory(),
                (Dictionary) CollectionsUtils.makeSingletonProperties("component.name", JCLOUDS_AWS_EC2_MONTEREY_PROVIDER_ID));
    }

    /**
     * Outside OSGi, makes the registrations of start in the in-memory service registry of the
     * default class-loading context, first making that an OsgiClassLoadingContextMock if it is not
     * one. Does nothing under OSGi, or if the registrations are there already.
     */
    public static synchronized void registerServicesOutsideOsgi() {
        // Synchronized, so two concurrent callers cannot both find the registry empty and register
        // everything twice.
        ClassLoadingContext current = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        // Under real OSGi the bundle's start method does the registering, so nothing is added
        // here.
        if (current instanceof OsgiAwareClassLoadingContext && ((OsgiAwareClassLoadingContext)current).isOsgi()) {
            return;
        }
        OsgiClassLoadingContextMock registry;
        if (current instanceof OsgiClassLoadingContextMock) {
            registry = (OsgiClassLoadingContextMock) current;
            // The location registry acts as the marker that the registrations are done. The check
            // looks only at it, so a mock holding some of the other services but not this one gets
            // all five factories registered again.
            if (!registry.getServices(MontereyLocationRegistry.class.getName(), null).isEmpty()) {
                return;
            }
        } else {
            // The mock uses this class's loader. It is installed as the default so later lookups
            // through the default context find the services registered below.
            registry = new OsgiClassLoadingContextMock(Activator.class.getClassLoader());
            ClassLoadingContext.Defaults.setDefaultClassLoadingContext(registry);
        }

        // Registered first, matching the marker checked above.
        registry.registerService(new String[] { MontereyLocationRegistry.class.getName() }, new MontereyLocationRegistry(), null);
        registry.registerService(
                new String[] { ResourceProvisionerFactory.class.getName(), LocalhostResourceProvisionerFactory.class.getName() }, 
                new LocalhostResourceProvisionerFactory(),
                CollectionsUtils.makeSingletonProperties("component.name", SIMULATOR_NO_LATENCY_MONTEREY_PROVIDER_ID));
        registry.registerService(new String[] { ResourceProvisionerFactory.class.getName(), LocalhostResourceProvisionerWithLatencyFactory.class.getName() }, new LocalhostResourceProvisionerWithLatencyFactory(),
                CollectionsUtils.makeSingletonProperties("component.name", SIMULATOR_MONTEREY_PROVIDER_ID));
        registry.registerService(new String[] { ResourceProvisionerFactory.class.getName(), DeploymentServiceFactory.class.getName(), SshResourceProvisionerFactory.class.getName() }, new SshResourceProvisionerFactory(),
                CollectionsUtils.makeSingletonProperties("component.name", SSH_MONTEREY_PROVIDER_ID));
        registry.registerService(new String[] { ResourceProvisionerFactory.class.getName(), DeploymentServiceFactory.class.getName(), AmazonResourceProvisionerFactory.class.getName() }, new AmazonResourceProvisionerFactory(),
                CollectionsUtils.makeSingletonProperties("component.name", AmazonProvider.PROVIDER_ID));
        registry.registerService(new String[] { ResourceProvisionerFactory.class.getName(), DeploymentServiceFactory.class.getName(), JCloudsAmazonResourceProvisionerFactory.class.getName() }, new JCloudsAmazonResourceProvisionerFactory(),
                CollectionsUtils.makeSingletonProperties("component.name", JCLOUDS_AWS_EC2_MONTEREY_PROVIDER_ID));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Only drops the static reference; the OSGi framework itself unregisters the services a
        // bundle registered when that bundle stops.
        Activator.context = null;
    }
}
