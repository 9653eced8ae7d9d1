/*
 * Runs the bundle-less path of its parent, so every class and resource comes from the fallback
 * loader. Services are registered in memory and getServices answers from them. A service matches
 * by interface name and an optional single key=value filter, and results come back in registration
 * order.
 */
package com.soltator.util.javalang;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A mock class-loading context without OSGi, offering a simple in-memory service registry.
 */
public class OsgiClassLoadingContextMock extends OsgiClassLoadingContextFromBundle {
    
    private static final Logger LOG = Loggers.getLogger(OsgiClassLoadingContextMock.class);
    
    private static final String SEPARATOR = ":";
    
    public static final String OSGI_PREFIX = "osgi:";
    
    /**
     * Grows with each registerService call; no code here removes entries.
     */
    private Collection<RegisteredService> registeredServices = new ArrayList<RegisteredService>();
    
    /**
     * @param fallbackClassLoader A ClassLoader to try if OSGi class-loading fails
     */
    public OsgiClassLoadingContextMock(@NonNull ClassLoader fallbackClassLoader) {
        // A null bundle context puts the parent in non-OSGi mode, so isOsgi is false.
        super(null, fallbackClassLoader);
    }
    
    public void registerService(String[] interfaces, Object service, Properties properties) {
        registeredServices.add(new RegisteredService(interfaces, service, properties));
    }
    
    @Override
    public <T> List<T> getServices(String osgiServiceName, String osgiFilter) {
        List<T> result = new ArrayList<T>();
        for (RegisteredService registeredService : registeredServices) {
            // Interface names are compared exactly; a service registered under several interfaces
            // is found by any one of them.
            if (registeredService.interfaces.contains(osgiServiceName)) {
                if (registeredService.matchesFilter(osgiFilter)) {
                    result.add((T) registeredService.service);
                }
            }
        }
        return result;
    }
    
    private static class RegisteredService {
        Collection<String> interfaces;
        Object service;
        Properties properties;
        
        public RegisteredService(String[] interfaces, Object service, Properties properties) {
            this.interfaces = Arrays.asList(interfaces);
            this.service = service;
            this.properties = properties;
        }

        /**
         * Supports only one equality test, with or without parentheses. For "(type=web)" the
         * parentheses are stripped and "type=web" is split into "type" and "web". The service
         * matches when its properties map "type" to "web". A null filter matches every service.
         */
        public boolean matchesFilter(String osgiFilter) {
            if (osgiFilter == null) return true;
            if (osgiFilter.startsWith("(")) 
                osgiFilter = osgiFilter.substring(1);
            if (osgiFilter.endsWith(")")) 
                osgiFilter = osgiFilter.substring(0, osgiFilter.length()-1);
            
            String[] keyvalue = osgiFilter.split("=");
            return keyvalue[1].equals(properties.get(keyvalue[0]));
        }
    }
    
    @Override
    public boolean hasOsgiServiceRegistry() {
        // Reports a registry even though isOsgi is false, because getServices is backed by the
        // in-memory list.
        return true;
    }
}
