/*
 * OSGi bundle activator: on start it keeps the bundle context in a static field, makes a
 * class-loading context built from that bundle and this class's loader the process-wide default,
 * then logs startup. Stop does nothing, so both settings outlive the bundle's stop.
 */
package com.soltator.util;

import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;
import com.soltator.util.logging.LoggingUtils;

import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    private static final Logger LOG = Loggers.getLogger(Activator.class);
    
    static private BundleContext bc = null;

    /**
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        bc = context;
        ClassLoadingContext.Defaults.setDefaultClassLoadingContext(new OsgiClassLoadingContextFromBundle(context, Activator.class.getClassLoader()));
        LoggingUtils.logPluginStartup(LOG, "Cloudsoft Util", context);
    }

    /**
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
    }

    /**
     * Returns null until start has run, and keeps returning the last context after stop.
     */
    public static BundleContext getBundleContext() {
        return bc;
    }
}
