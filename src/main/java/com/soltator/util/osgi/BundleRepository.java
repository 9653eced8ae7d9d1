/*
 * Mutable store of bundle resources keyed by symbolic name, filled from BundleSets; adding a name
 * that is already present replaces its entry. getBundleSymbolicNames returns the live key view,
 * which changes with later adds and clears. getBundle returns null for an unknown name.
 */
package com.soltator.util.osgi;

import com.soltator.util.io.VirtualResource;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds bundles keyed by their symbolic name
 * 
 * @see BundleSet
 * @see BundleManager
 */
public class BundleRepository {

    private final Map<String, VirtualResource> bundles = new HashMap<String, VirtualResource>();

    public Collection<String> getBundleSymbolicNames() {
        return bundles.keySet();
    }
    
    public boolean hasBundle(String bundleSymbolicName) {
        return bundles.containsKey(bundleSymbolicName);
    }
    
    public boolean isEmpty() {
        return bundles.isEmpty();
    }
    
    public void clearBundles() {
        bundles.clear();
    }
    
    public void addBundles(BundleSet newBundles) {
        bundles.putAll(newBundles.getBundles());
    }
    
    public VirtualResource getBundle(String bundleSymbolicName) {
        return bundles.get(bundleSymbolicName);
    }
    
}
