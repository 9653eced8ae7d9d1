/*
 * Builds an immutable map from name to resource for bundles given as files, URLs or
 * VirtualResources. Each key comes from OsgiUtils.deriveSymbolicNameFrom applied to the resource's
 * file form. BundleManager installs from such a set, and BundleRepository copies its entries.
 */
package com.soltator.util.osgi;

import com.soltator.util.io.VirtualResource;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An unmodifiable set of bundles keyed by their symbolic name
 * 
 * @see BundleRepository
 */
public class BundleSet implements Serializable {

    private static final long serialVersionUID = -201766294064669973L;

    /**
     * A single shared instance; being unmodifiable, it can be handed out freely.
     */
    public static final BundleSet EMPTY = new BundleSet(Collections.<String,VirtualResource>emptyMap());
    
    public static BundleSet fromFiles(Collection<File> bundles) throws IOException {
        Collection<VirtualResource> resources = new ArrayList<VirtualResource>();
        for (File bundle : bundles) {
            resources.add(new VirtualResource(bundle));
        }
        return fromVirtualResources(resources);
    }

    public static BundleSet fromUrls(Collection<URL> bundles) throws IOException {
        Collection<VirtualResource> resources = new ArrayList<VirtualResource>();
        for (URL bundle : bundles) {
            resources.add(new VirtualResource(bundle));
        }
        return fromVirtualResources(resources);
    }

    public static BundleSet fromVirtualResources(Collection<VirtualResource> bundles) throws IOException {
        Map<String, VirtualResource> map = new HashMap<String, VirtualResource>();
        for (VirtualResource resource : bundles) {
            // Resources that derive the same name collapse to one entry, with the later one in
            // iteration order winning. An IOException from getAsFile aborts the whole build.
            String bundleId = OsgiUtils.deriveSymbolicNameFrom(resource.getAsFile());
            map.put(bundleId, resource);
        }
        
        return new BundleSet(map);
    }

    private final Map<String, VirtualResource> bundles;

    protected BundleSet(Map<String, ? extends VirtualResource> bundles) {
        // Wraps rather than copies, so a caller of this constructor that keeps and later changes
        // the map also changes the set.
        this.bundles = Collections.unmodifiableMap(bundles);
    }

    public Map<String, VirtualResource> getBundles() {
        return bundles;
    }

    public Collection<String> getBundleIds() {
        return bundles.keySet();
    }

    public boolean isEmpty() {
        return bundles.isEmpty();
    }

    /**
     * Values come out in the map's order, each converted by getAsFile, whose IOException stops the
     * conversion.
     */
    public Collection<File> toFileList() throws IOException {
        Collection<File> result = new ArrayList<File>(bundles.size());
        for (VirtualResource bundle : bundles.values()) {
            result.add(bundle.getAsFile());
        }
        return result;
    }
}
