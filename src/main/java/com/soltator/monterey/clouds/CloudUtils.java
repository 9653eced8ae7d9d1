/*
 * Static helpers that fetch services from a BundleManager built on the default class-loading
 * context; each call builds a new manager.
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;

import java.util.logging.Logger;

public class CloudUtils {

    private static final Logger LOG = Loggers.getLogger(CloudUtils.class);

    /**
     * Attempts to load the deployment service for the given factory id. Returns
     * null if not successful.
     */
    public static DeploymentServiceFactory loadDeploymentServiceFactory(String factoryId) {
        ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        BundleManager bundleManager = new BundleManager(classloadingContext);

        try {
            // Matches the service whose component.name equals the id, e.g. id "abc" gives
            // "(component.name=abc)".
            String filter = "(component.name=" + factoryId + ")";
            return bundleManager.loadService(DeploymentServiceFactory.class, DeploymentServiceFactory.class.getName(), filter, factoryId);
        } catch (RuntimeException e) {
            // TODO proper error handling
            LOG.warning("Failed to load deployment-service with id " + factoryId);
            // Any runtime exception during loading is logged and turned into null, so callers such
            // as CloudNetworkImpl.doShutdownNetwork must check for null.
            return null;
        }
    }

    public static MontereyLocationRegistry loadLocationRegistry() {
        ClassLoadingContext classLoadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        BundleManager bundleManager = new BundleManager(classLoadingContext);

        // No filter and no exception handling here, so lookup failures propagate to the caller.
        return bundleManager.loadService(MontereyLocationRegistry.class, MontereyLocationRegistry.class.getName(), null, null);
    }
}
