/*
 * Read-only view of a hierarchy of resource locations: callers get the root, children, leaves,
 * geographies, per-location metadata and lookup by name, while implementations decide how these
 * are stored and resolved.
 */
package com.soltator.util.resource;

import java.util.Collection;
import java.util.Map;

@Deprecated
public interface LocationTree {

    Collection<ResourceLocation> getAllLocations();
    ResourceLocation getRoot();
    Collection<ResourceLocation> getChildrenOf(ResourceLocation location);
    Collection<ResourceLocation> getLeavesOf(ResourceLocation location);
    
    Map<ResourceLocation, Geography> getAllGeographies();
    Geography getGeographyOf(ResourceLocation location);
    
    Map<String, String> getMetaDataOf(ResourceLocation location);
    
    ResourceLocation getLocationByName(String name);
}
