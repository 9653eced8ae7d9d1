/*
 * Two typed entry points share one generic load method. It checks the factory name, builds a
 * BundleManager over the node's class-loading context, asks it for the named factory, and checks
 * the result's type before returning it. Every failure surfaces as an exception that names the
 * expected factory type.
 */
package com.soltator.monterey.network.basic;

import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.osgi.BundleManager;

/**
 * Loads the application factories named in the application descriptor, through the node's
 * class-loading context: an OSGi service whose component.name is the factory name when a service
 * registry is available, otherwise (or if no such service) the class of that name, instantiated
 * with its no-arg constructor. Nothing is cached; each call loads again.
 */
public class MontereyAppFactoryLoader {

    /**
     * Static methods only; the class is never instantiated.
     */
    private MontereyAppFactoryLoader() {}

    public static MediationSegmentServiceFactory loadSegmentServiceFactory(String factoryName, PropertiesContext nodeProps) {
        return load(MediationSegmentServiceFactory.class, factoryName, nodeProps);
    }

    public static LppClientGatewayFactory loadClientGatewayFactory(String factoryName, PropertiesContext nodeProps) {
        return load(LppClientGatewayFactory.class, factoryName, nodeProps);
    }

    private static <T> T load(Class<T> type, String factoryName, PropertiesContext nodeProps) {
        if (factoryName == null) {
            // E.g. a missing gateway factory name gives "No LppClientGatewayFactory named".
            throw new NullPointerException("No "+type.getSimpleName()+" named");
        }
        BundleManager bundleManager = new BundleManager(nodeProps.getClassloadingContext());
        // The result is typed as Object and checked below, so a mismatch reports the factory name
        // and what was actually loaded.
        Object result = bundleManager.loadService(Object.class, type.getName(), "(component.name="+factoryName+")", factoryName);
        // isInstance is false for null as well, so a null result also ends here as an
        // IllegalArgumentException.
        if (!type.isInstance(result)) {
            throw new IllegalArgumentException("Factory '"+factoryName+"' is not a "+type.getSimpleName()+": "+result);
        }
        return type.cast(result);
    }
}
