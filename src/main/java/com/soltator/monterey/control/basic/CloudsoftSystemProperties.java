/*
 * Names the Java system properties the program reads and wraps each name in a small typed
 * accessor. StringSystemProperty calls System.getProperty on every read, so nothing is cached and
 * a later System.setProperty shows up on the next call. The boolean, integer and double variants
 * hold an inner StringSystemProperty and convert its text. BundleCollectionSystemProperty extends
 * StringSystemProperty to turn a path list into a set of readable files. Constants can be read in
 * any order, since each accessor holds only its property name.
 */
package com.soltator.monterey.control.basic;

import com.soltator.util.Loggers;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Holds constants to make it easier to get access to Cloudsoft-specific system properties.
 * 
 */
public class CloudsoftSystemProperties {

    /**
     * Used only by getBundles, to warn about the bundle entries it skips.
     */
    private static final Logger LOG = Loggers.getLogger(CloudsoftSystemProperties.class);

    public static BooleanSystemProperty ENABLE_MANUAL_KILL = new BooleanSystemProperty("com.soltator.mgmt.enableManualKillNode");
    public static BooleanSystemProperty DEBUG = new BooleanSystemProperty("com.soltator.debug");
    public static BooleanSystemProperty EXPERIMENTAL = new BooleanSystemProperty("com.soltator.experimental");
    
    /** URL for the control plane.
     * 
     * Examples:
     *  - localvm
     */
    public static final StringSystemProperty CONTROL_PLANE = new StringSystemProperty("com.soltator.monterey.controlplane");

    /** URL to use for communication with the control plane. 
     */
    public static final StringSystemProperty CONTROL_PLANE_URL = new StringSystemProperty("com.soltator.monterey.controlplane.url");

    public static final StringSystemProperty CONTROL_PLANE_USERNAME = new StringSystemProperty("com.soltator.monterey.controlplane.username");
    
    public static final StringSystemProperty CONTROL_PLANE_PASSWORD = new StringSystemProperty("com.soltator.monterey.controlplane.password");
    
    public static final StringSystemProperty CONTROL_PLANE_WEB_USERS_FILE = new StringSystemProperty("com.soltator.monterey.controlplane.web.users.file");
    
    public static final StringSystemProperty SIMULATOR_LOCATIONS = new StringSystemProperty("com.soltator.monterey.simulator.locations");
    
    public static final StringSystemProperty SIMULATOR_LOCATIONS_CONF = new StringSystemProperty("com.soltator.monterey.simulator.locations.conf");
    
    public static final StringSystemProperty APP_DESCRIPTOR = new StringSystemProperty("com.soltator.monterey.descriptor");
    
    public static final StringSystemProperty APP_BUNDLE_PATHS = new StringSystemProperty("com.soltator.monterey.bundlePaths");
    
    public static final String APP_BUNDLE_PATHS_SEPARATOR = ",";
    
    public static final StringSystemProperty HOSTNAME = new StringSystemProperty("com.soltator.monterey.hostname");
    
    /**
     * Read through IntegerSystemProperty, so getValue throws NumberFormatException when the
     * property is unset or is not a whole number such as "8080x"; check isAvailable first.
     */
    public static final IntegerSystemProperty PREFERRED_WEB_API_PORT = new IntegerSystemProperty("com.soltator.monterey.preferredWebApiPort");
    
    /**
     * Held as text rather than as a number, so any parsing of the threshold is left to the caller.
     */
    public static final StringSystemProperty MAX_MEM_HEALTH_THRESHOLD = new StringSystemProperty("com.soltator.monterey.memHealthThreshold");
    
    public static class StringSystemProperty {
        private final String propertyName;
        
        public StringSystemProperty(String name) {
            this.propertyName = name;
        }
        
        public String getPropertyName() {
            return propertyName;
        }
        
        /**
         * True for any set value, including the empty string; isNonEmpty is the stricter test.
         */
        public boolean isAvailable() {
            String property = System.getProperty(getPropertyName());
            return property != null;
        }
        
        /**
         * Given -Dname= the value is "", so isAvailable returns true but this returns false.
         */
        public boolean isNonEmpty() {
            String property = System.getProperty(getPropertyName());
            return property != null && !property.equals("");
        }
        
        /**
         * Null when the property is unset.
         */
        public String getValue() {
            return System.getProperty(getPropertyName());
        }
        
        /**
         * Gives "name=value" when set and "name(unset)" otherwise, for example
         * "com.soltator.debug(unset)".
         */
        public String toString() {
            return getPropertyName()+(isAvailable() ? "="+getValue() : "(unset)");
        }
    }
    
    /**
     * Wraps a StringSystemProperty instead of extending it, so typed subclasses can declare a
     * getValue returning int or double without clashing with the String getValue.
     */
    private static class BasicDelegatingSystemProperty {
        protected final StringSystemProperty delegate;
        
        public BasicDelegatingSystemProperty(String name) {
            this.delegate = new StringSystemProperty(name);
        }
        
        public String getPropertyName() {
            return delegate.getPropertyName();
        }
        
        public boolean isAvailable() {
            return delegate.isAvailable();
        }
        
        /**
         * Shows the raw text, e.g. "com.soltator.monterey.preferredWebApiPort=8080", even when a
         * typed subclass could not parse it.
         */
        public String toString() {
            return delegate.toString();
        }
    }
    
    public static class BooleanSystemProperty extends BasicDelegatingSystemProperty {
        public BooleanSystemProperty(String name) {
            super(name);
        }

        public boolean isEnabled() {
            // Boolean.getBoolean is true only when the property text equals "true" ignoring case;
            // an unset property, "yes" and "1" all give false.
            return Boolean.getBoolean(getPropertyName());
        }
    }
    
    public static class IntegerSystemProperty extends BasicDelegatingSystemProperty {
        public IntegerSystemProperty(String name) {
            super(name);
        }
        
        public int getValue() {
            // Integer.parseInt throws NumberFormatException for null or non-numeric text, so an
            // unset property fails here instead of giving a default.
            return Integer.parseInt(delegate.getValue());
        }
    }
    
    public static class DoubleSystemProperty extends BasicDelegatingSystemProperty {
        public DoubleSystemProperty(String name) {
            super(name);
        }
        
        public double getValue() {
            // Double.parseDouble throws NullPointerException when the property is unset and
            // NumberFormatException for malformed text.
            return Double.parseDouble(delegate.getValue());
        }
    }
    
    public static class BundleCollectionSystemProperty extends StringSystemProperty {
        public BundleCollectionSystemProperty(String name) {
            super(name);
        }

        /** Assumes the System Property names a set of paths. 
         * Returns those paths that are existing, readable files; logs a warning for the others.
         */
        public Set<File> getBundles() {
            Set<File> bundles = new HashSet<File>();
            if (isNonEmpty()) {
                // With ':' as File.pathSeparator, "a.jar:b.jar" yields two entries. An empty
                // segment, as in "a.jar::b.jar", becomes new File(""), which fails exists() and is
                // only logged.
                for (String fileName : getValue().split(File.pathSeparator)) {
                    File file = new File(fileName);
                    // Checks run from most to least basic, so each skipped entry gets exactly one
                    // warning naming its reason; only readable regular files reach the set.
                    if (!file.exists()) {
                        LOG.warning("Bundle entry '"+fileName+"' does not exist, from system property "+getPropertyName());
                    } else if (!file.canRead()) {
                        LOG.warning("Bundle entry '"+fileName+"' cannot be read, from system property "+getPropertyName());
                    } else if (file.isFile()) {
                        // HashSet relies on File.equals, which compares path text, so a repeated
                        // path is kept once and the input order is not preserved.
                        bundles.add(file);
                    } else if (file.isDirectory()) {
                        LOG.warning("Unexpected directory as bundle entry '"+fileName+"', from system property "+getPropertyName());
                    } else {
                        LOG.warning("Unknown file type for bundle entry '"+fileName+"', from system property "+getPropertyName());
                    }
                }
            }
            return bundles;
        }
    }
    
    /**
     * A fixed list of three comma-separated location IDs, not tied to any system property.
     */
    public static final String DEFAULT_SIMULATOR_LOCATIONIDS = "simulator.london,simulator.new_york,simulator.tokyo";
    
    public static final IntegerSystemProperty LPP_HUB_LISTENER_PORT = new IntegerSystemProperty("com.soltator.monterey.hubListenerPort");
    
    /**
     * Standard JSSE property names, wrapped so they can be checked and read like the other
     * properties.
     */
    public static final StringSystemProperty JAVAX_NET_SSL_TRUSTSTORE = new StringSystemProperty("javax.net.ssl.trustStore");
    public static final StringSystemProperty JAVAX_NET_SSL_TRUSTSTORE_PASSWORD = new StringSystemProperty("javax.net.ssl.trustStorePassword");
}
