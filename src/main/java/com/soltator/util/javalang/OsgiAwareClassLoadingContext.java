/*
 * Widens ClassLoadingContext with OSGi work: loading outside OSGi, querying services, and
 * installing, starting and stopping bundles. The boolean checks report whether an OSGi framework
 * and its service registry are there, and should guard calls that need them.
 */
package com.soltator.util.javalang;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public interface OsgiAwareClassLoadingContext extends ClassLoadingContext {
    Class<?> loadClassNonOsgi(String className) throws ClassNotFoundException;
    <T> List<T> getServices(String namesRegex, String filterStr);
    boolean isOsgi();
    boolean hasOsgiServiceRegistry();
    
    /**
     * Call {@link #isOsgi()} before invoking.
     */
    @Deprecated
    public BundleContext getBundleContext();
    
    Bundle installBundle(String location, InputStream in) throws BundleException;
    Collection<Bundle> startBundles(Collection<String> bundleNames);
    void stopBundles(Collection<Bundle> bundles);
}
