/*
 * Wraps a ClassLoadingContext and does real OSGi work only when it is an
 * OsgiAwareClassLoadingContext that reports OSGi (for bundles) or a service registry (for
 * services). Otherwise it logs and returns null or empty results. It records the bundles it
 * installs and starts in two lists, so uninstallAllBundles and stopAllBundles undo exactly those
 * and then clear the lists. loadService prefers the first registry match and falls back to
 * instantiating a named class through its no-arg constructor.
 */
package com.soltator.util.osgi;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.VirtualResource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiAwareClassLoadingContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Installs, starts, stops and uninstalls bundles, and loads services, through a class loading context
 * 
 * @see ClassLoadingContext
 * @see OsgiUtils
 */
public class BundleManager {

    private static final Logger LOG = Loggers.getLogger(BundleManager.class);

    private final ClassLoadingContext classLoadingContext;
    /**
     * Filled by installBundle and installBundles, emptied only by uninstallAllBundles.
     */
    private final Collection<Bundle> installedBundles = new ArrayList<Bundle>();
    /**
     * Filled by startBundles, emptied only by stopAllBundles.
     */
    private final Collection<Bundle> activatedBundles = new ArrayList<Bundle>();

    public BundleManager(ClassLoadingContext classLoadingContext) {
        this.classLoadingContext = classLoadingContext;
    }
    
    /**
     * Bundle methods test this, while service methods test hasOsgiServiceRegistry, so a context
     * can support one kind without the other. Any other context type is non-OSGi for both.
     */
    private static boolean isOsgi(ClassLoadingContext classloadingContext) {
        return (classloadingContext instanceof OsgiAwareClassLoadingContext) && ((OsgiAwareClassLoadingContext)classloadingContext).isOsgi();
    }

    private static boolean hasOsgiServiceRegistry(ClassLoadingContext classloadingContext) {
        return (classloadingContext instanceof OsgiAwareClassLoadingContext) && ((OsgiAwareClassLoadingContext)classloadingContext).hasOsgiServiceRegistry();
    }

    /**
     * Read-only views of the live lists, so they reflect later installs and clears.
     */
    protected Collection<Bundle> getInstalledBundles() {
        return Collections.unmodifiableCollection(installedBundles);
    }
    
    protected Collection<Bundle> getActivatedBundles() {
        return Collections.unmodifiableCollection(activatedBundles);
    }
    
    /**
     * Null means pure java mode or that the context declined the install; only non-null bundles
     * are recorded. A BundleException from the context propagates.
     */
    public Bundle installBundle(String bundleSymbolicName, InputStream bundleStream) throws BundleException {
        if (isOsgi(classLoadingContext)) {
            OsgiAwareClassLoadingContext osgiAwareClassLoadingContext = (OsgiAwareClassLoadingContext)classLoadingContext;
            Bundle bundle = osgiAwareClassLoadingContext.installBundle(bundleSymbolicName, bundleStream);
            if (bundle != null) {
                installedBundles.add(bundle);
            } else {
                LOG.warning("Did not install bundle: "+bundleSymbolicName);
            }
            return bundle;

        } else {
            LOG.warning("Cannot install requested OSGi bundle "+bundleSymbolicName+"; this is running in pure java mode");
            return null;
        }
    }
    
    /**
     * Collects per-bundle failures instead of stopping at the first, then logs each. An
     * IOException means the bundle resource could not be read; any other failure came from
     * installation.
     */
    public Collection<Bundle> installBundles(BundleSet bundleSet) {
        Map<String, Throwable> errors = new HashMap<String, Throwable>();
        Collection<Bundle> bundles = installBundles(bundleSet, errors);
        for (Map.Entry<String, Throwable> error : errors.entrySet()) {
            if (error.getValue() instanceof IOException) {
                LOG.log(Level.WARNING, "Exception trying to read bundle: "+error.getKey(), error.getValue());
            } else {
                LOG.log(Level.WARNING, "Exception trying to install bundle: "+error.getKey(), error.getValue());
            }
        }
        return bundles;
    }
    
    /**
     * Failures are put into errors keyed by bundle id, and the remaining bundles are still
     * attempted. Successful bundles are recorded together once the loop ends.
     */
    public Collection<Bundle> installBundles(BundleSet bundleSet, Map<String, Throwable> errors) {
        LOG.info("Installing bundles: "+bundleSet.getBundleIds());
        if (isOsgi(classLoadingContext)) {
            OsgiAwareClassLoadingContext osgiAwareClassLoadingContext = (OsgiAwareClassLoadingContext)classLoadingContext;
            Collection<Bundle> result = new ArrayList<Bundle>();
            // Install order follows the set's map; for sets built by BundleSet's factories that is
            // a HashMap, so it is not the order of the input collection.
            for (Map.Entry<String, VirtualResource> entry : bundleSet.getBundles().entrySet()) {
                String bundleId = entry.getKey();
                try {
                    Bundle bundle = osgiAwareClassLoadingContext.installBundle(bundleId, entry.getValue().getAsStream());
                    if (bundle != null) {
                        result.add(bundle);
                    } else {
                        LOG.warning("Did not install bundle: "+bundleId);
                    }
                } catch (BundleException e) {
                    errors.put(bundleId, e);
                } catch (IOException e) {
                    errors.put(bundleId, e);
                }
            }
            installedBundles.addAll(result);
            return result;

        } else {
            // An empty request in pure java mode returns quietly, without the warning.
            if (bundleSet.isEmpty())
                return Collections.emptyList();
            
            LOG.warning("Cannot install requested OSGi bundles "+bundleSet.getBundleIds()+"; this is running in pure java mode");
            return Collections.<Bundle>emptyList();
        }
    }
    
    /**
     * Failures are logged per bundle and the list is cleared regardless, so a later call never
     * retries them.
     */
    public void uninstallAllBundles() {
        LOG.info("Uninstalling bundles: "+installedBundles);
        for (Bundle bundle : installedBundles) {
            try {
                bundle.uninstall();
            } catch (BundleException e) {
                LOG.log(Level.WARNING, "Exception trying to uninstall bundle: "+bundle.getBundleId(), e);
            } catch (IllegalStateException e) {
                LOG.log(Level.WARNING, "Exception trying to uninstall bundle: "+bundle.getBundleId(), e);
            }
        }
        installedBundles.clear();
    }
    
    /**
     * Records whatever the context reports as started. In pure java mode it warns only when ids
     * were actually requested.
     */
    public Collection<Bundle> startBundles(Collection<String> bundleIds) {
        LOG.info("Starting bundles: "+bundleIds);
        if (isOsgi(classLoadingContext)) {
            Collection<Bundle> newBundles = ((OsgiAwareClassLoadingContext)classLoadingContext).startBundles(bundleIds);
            activatedBundles.addAll(newBundles);
            return newBundles;
            
        } else {
            if (!bundleIds.isEmpty()) {
                LOG.warning("Cannot load requested OSGi bundles "+bundleIds+"; this is running in pure java mode");
            }
            return Collections.<Bundle>emptyList();
        }
    }
    
    public void stopAllBundles() {
        LOG.info("Stopping bundles: "+activatedBundles);
        if (isOsgi(classLoadingContext)) {
            ((OsgiAwareClassLoadingContext)classLoadingContext).stopBundles(activatedBundles);
        } else {
            if (!activatedBundles.isEmpty()) {
                LOG.warning("Cannot stop requested OSGi bundles "+activatedBundles+"; this is running in pure java mode");
            }
        }
        // Cleared in both modes, so a second call has nothing to stop.
        activatedBundles.clear();
    }

    /**
     * With no fallback class, this returns null whenever no registry is available or the registry
     * has no match.
     */
    public <T> T loadService(Class<T> osgiServiceType, String osgiServiceName, String osgiFilter) {
        return loadService(osgiServiceType, osgiServiceName, osgiFilter, null);
    }
    
    /**
     * Static, so it is shared by all BundleManager instances in the class loader.
     */
    private static boolean loggedNonOsgi = false;
    
    /**
     * With a registry, the first service returned is cast unchecked to T, so a wrong type fails
     * only when the caller uses it. If there is none, the fallback class, when given, is loaded
     * outside OSGi and instantiated; otherwise null is returned. Without a registry, the fallback
     * is loaded through the context, or null is returned.
     */
    @SuppressWarnings("unchecked")
    public <T> T loadService(Class<T> osgiServiceType, String osgiServiceName, String osgiFilter, @Nullable String fallbackClassToLoad) {
        T result = null;
        if (hasOsgiServiceRegistry(classLoadingContext)) {
            OsgiAwareClassLoadingContext osgiContext = ((OsgiAwareClassLoadingContext)classLoadingContext);
            List<Object> services = osgiContext.getServices(osgiServiceName, osgiFilter);
            if (!services.isEmpty()) {
                result = (T) services.get(0);
            }
            
            if (result == null) {
                LOG.warning("Unable to find service "+osgiServiceName+" with filter "+osgiFilter+", falling back to POJO load of class "+fallbackClassToLoad);
                if (fallbackClassToLoad != null) {
                    try {
                        Class<? extends T> clazz = (Class<? extends T>) ((OsgiAwareClassLoadingContext)classLoadingContext).loadClassNonOsgi(fallbackClassToLoad);
                        result = clazz.newInstance();
                    } catch (Exception e) {
                        // The underlying exception is logged only when FINE is enabled; the thrown
                        // exception carries only the message.
                        if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "Failed to load service by falling back to standard classloading of "+fallbackClassToLoad, e);
                        throw ExceptionUtils.throwRuntime("Failed to load service "+osgiServiceName+" with filter "+osgiFilter+" and default class "+fallbackClassToLoad);
                    }
                }
            }
        } else if (fallbackClassToLoad != null) {
            // just create an instance normally; the first such message is logged at info, later ones at fine
            if (!loggedNonOsgi) {
                LOG.info("OSGi not running, will load service "+osgiServiceName+"("+osgiFilter+") as class "+fallbackClassToLoad+" (subsequent messages logged at 'fine' level)");
                loggedNonOsgi = true;
            } else {
                LOG.fine("OSGi not running, will load service "+osgiServiceName+"("+osgiFilter+") as class "+fallbackClassToLoad);
            }
            try {
                Class<? extends T> clazz = (Class<? extends T>) classLoadingContext.loadClass(fallbackClassToLoad);
                result = clazz.newInstance();
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime("Failed (in non-osgi mode) to load service "+osgiServiceName+" with filter "+osgiFilter+" and default class "+fallbackClassToLoad, e);
            }
        }
        
        return result;
    }
    
    /**
     * Returns the context's list as it comes, with an unchecked element type, or an empty
     * immutable list when there is no registry.
     */
    public <T> List<T> loadServices(String clazz, String filter) {
        if (hasOsgiServiceRegistry(classLoadingContext)) {
            return ((OsgiAwareClassLoadingContext)classLoadingContext).getServices(clazz, filter);
        } else {
            return Collections.emptyList();
        }
    }
}
