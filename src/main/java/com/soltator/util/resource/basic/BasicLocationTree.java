/*
 * Keeps resource locations as a flat list in insertion order and derives the tree on demand by
 * comparing path parts, so children, leaves and name lookups are linear scans rather than stored
 * links. Geographies and string metadata live in separate maps keyed by location, and a geography
 * lookup falls back to the nearest ancestor that has one. The static helpers split paths into part
 * lists and join them back for BasicResourceLocation. Locations, geographies and metadata are
 * filled independently, and none of the set or add methods requires the location to be in the
 * list.
 */
package com.soltator.util.resource.basic;

import com.soltator.util.StringUtils;
import com.soltator.util.resource.Geography;
import com.soltator.util.resource.LocationTree;
import com.soltator.util.resource.ResourceLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public final class BasicLocationTree implements LocationTree {
    
    public static final BasicLocationTree EMPTY = new BasicLocationTree();
    
    public static final char CHAR_SEPERATOR = '/';
    public static final String SEPARATOR = "/";
    
    /**
     * The root is never put in locations, so getLocationByName checks it separately; it equals any
     * BasicResourceLocation with no parts, such as BasicResourceLocation.ROOT.
     */
    private static final BasicResourceLocation ROOT = new BasicResourceLocation(SEPARATOR);

    /**
     * Duplicates are allowed and order is kept; equals compares this order, so the same locations
     * added in a different order make unequal trees.
     */
    private final List<BasicResourceLocation> locations = new ArrayList<BasicResourceLocation>();

    private final Map<ResourceLocation, Geography> geographies = new HashMap<ResourceLocation, Geography>();
    
    /**
     * Each stored map is a LinkedHashMap owned by this tree, so metadata keys keep their insertion
     * order.
     */
    private final Map<ResourceLocation, Map<String, String>> metaDatas = new HashMap<ResourceLocation, Map<String, String>>();
    
    public BasicLocationTree() {
    }

    public BasicLocationTree(Collection<BasicResourceLocation> locs) {
        for (BasicResourceLocation loc : locs) {
            addResource(loc);
        }
    }
    
    /**
     * Location and geography objects are shared with the source, while each metadata map is
     * copied, so later addMetaData calls on one tree do not reach the other.
     */
    public BasicLocationTree(BasicLocationTree copy) {
        locations.addAll(copy.locations);
        geographies.putAll(copy.geographies);
        for (Map.Entry<ResourceLocation, Map<String, String>> entry : copy.metaDatas.entrySet()) {
            metaDatas.put(entry.getKey(), new LinkedHashMap<String, String>(entry.getValue()));
        }
    }

    /**
     * The path must be non-empty because charAt(0) is read first. "/north/wales" gives
     * ["north","wales"] and "/" gives an empty list. A path without the leading slash gives the
     * same parts, and String.split drops trailing empty parts, so "/north/" gives ["north"].
     */
    static List<String> pathToStringList(String path) {
        if (path.charAt(0) == CHAR_SEPERATOR) {
            // trim the first character: we expect the string to start with a
            // "/" and the string list to start with an empty string (from
            // the split)
            path = path.substring(1);
        }
        
        if (path.length() == 0) {
            // the path was just "/"
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(Arrays.asList(path.split(SEPARATOR)));
        }
    }
    
    /**
     * Inverse of pathToStringList for parts that contain no separator: ["north","wales"] becomes
     * "/north/wales".
     */
    static String stringListToPath(List<String> parts) {
        return SEPARATOR + StringUtils.join(parts, SEPARATOR);
    }


    @Override
    public Collection<ResourceLocation> getAllLocations() {
        // Read-only view of the live list, so later addResource calls show through it.
        return Collections.<ResourceLocation>unmodifiableCollection(locations);
    }
    
    @Override
    public Map<ResourceLocation, Geography> getAllGeographies() {
        return Collections.unmodifiableMap(geographies);
    }

    @Override
    public Collection<ResourceLocation> getChildrenOf(ResourceLocation parent) {
        // Any ResourceLocation type other than BasicResourceLocation fails this cast with
        // ClassCastException. The parent itself need not be stored.
        BasicResourceLocation p = (BasicResourceLocation) parent;
        List<ResourceLocation> children = new ArrayList<ResourceLocation>();
        for (BasicResourceLocation b : locations) {
            if (p.hasImmediateChild(b)) {
                children.add(b);
            }
        }
        return children;
    }
    
    @Override
    public Collection<ResourceLocation> getLeavesOf(ResourceLocation location) {
        List<ResourceLocation> result = new ArrayList<ResourceLocation>();
        
        for (BasicResourceLocation b : locations) {
            if (location.contains(b) && isLeaf(b)) {
                result.add(b);
            }
        }
        
        return result;
    }
    
    /**
     * contains is true for a location and itself, hence the equals check, which also skips stored
     * duplicates of loc. With "/north" and "/north/wales" stored, "/north" is not a leaf but
     * "/north/wales" is.
     */
    public boolean isLeaf(ResourceLocation loc) {
        for (BasicResourceLocation contender : locations) {
            if (!loc.equals(contender) && loc.contains(contender)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ResourceLocation getRoot() {
        return ROOT;
    }

    @Override
    public Map<String,String> getMetaDataOf(ResourceLocation location) {
        Map<String,String> result = metaDatas.get(location);
        return (result != null) ? Collections.unmodifiableMap(result) : Collections.<String,String>emptyMap();
    }
    
    @Override
    public Geography getGeographyOf(ResourceLocation location) {
        // With a geography only on "/north", asking for "/north/wales/newport" climbs two parents
        // and returns it. The result is null when even the root has none, because the root's
        // getParent returns null.
        Geography result = geographies.get(location);
        if (result != null) {
            return result;
        } else {
            // pass on the query to the parent location
            ResourceLocation parent = location.getParent();
            return (parent == null) ? null : getGeographyOf(parent);
        }
    }

    public void setGeographyOf(ResourceLocation location, Geography geography) {
        geographies.put(location, geography);
    }

    public void addResource(BasicResourceLocation l) {
        locations.add(l);
    }
    
    /**
     * Replaces any metadata already stored for an equal location instead of merging it as
     * addMetaData does.
     */
    public void addResource(BasicResourceLocation l, Map<String,String> metaData) {
        locations.add(l);
        metaDatas.put(l, new LinkedHashMap<String,String>(metaData));
    }
    
    /**
     * Merges into any existing map, so a value under an existing key is overwritten.
     */
    public void addMetaData(ResourceLocation l, Map<String,String> metaData) {
        Map<String, String> existing = metaDatas.get(l);
        if (existing == null) {
            existing = new LinkedHashMap<String,String>();
            metaDatas.put(l, existing);
        }
        
        existing.putAll(metaData);
    }
    
    public void addMetaData(ResourceLocation loc, String key, String val) {
        addMetaData(loc, Collections.singletonMap(key, val));
    }

    public void clearMetaData(BasicResourceLocation l) {
        metaDatas.remove(l);
    }
    
    public void clearAllMetaData() {
        metaDatas.clear();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BasicLocationTree)) {
            return false;
        }
        
        BasicLocationTree otherTree = (BasicLocationTree) other;
        return (locations.equals(otherTree.locations) &&
                geographies.equals(otherTree.geographies) &&
                metaDatas.equals(otherTree.metaDatas));
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31*result + locations.hashCode();
        result = 31*result + geographies.hashCode();
        result = 31*result + metaDatas.hashCode();
        return result;
    }

    @Override
    public ResourceLocation getLocationByName(String name) {
        // The root is checked first because it is not in the list. Otherwise the first stored
        // location whose name matches exactly wins, and null means no match.
        if (ROOT.getName().equals(name)) {
            return ROOT;
        }
        
        for (ResourceLocation location : locations) {
            if (location.getName().equals(name)) {
                return location;
            }
        }
        
        return null;
    }
}
