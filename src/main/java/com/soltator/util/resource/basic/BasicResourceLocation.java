/*
 * Represents a location as the list of its path parts below the root, with "/" as the empty list,
 * and answers each hierarchy question by comparing these lists by prefix. Equality and hashing
 * rest only on the parts, so a location built from a path matches one built from an equal list.
 */
package com.soltator.util.resource.basic;

import com.soltator.util.resource.ResourceLocation;

import java.util.List;

public final class BasicResourceLocation implements ResourceLocation {
    
    public static final BasicResourceLocation NOWHERE = new BasicResourceLocation("/nowhere");
    public static final BasicResourceLocation ROOT = new BasicResourceLocation(BasicLocationTree.SEPARATOR);

    private static final long serialVersionUID = -3657107090078210252L;

    /**
     * Lists from the list constructor are kept as given; getParent hands its new instance a
     * subList view of this list.
     */
    private final List<String> parts;
    
    public BasicResourceLocation(String path) {
        this.parts = BasicLocationTree.pathToStringList(path);
    }
    
    public BasicResourceLocation(List<String> parts) {
        this.parts = parts;
    }

    @Override
    public String getConstructionString() {
        return BasicLocationTree.stringListToPath(parts);
    }

    /**
     * "/north" has immediate child "/north/wales" but not itself or "/north/wales/newport".
     */
    public boolean hasImmediateChild(ResourceLocation other) {
        if (!(other instanceof BasicResourceLocation)) {
            return false;
        }
        List<String> otherParts = ((BasicResourceLocation) other).parts;
        return (otherParts.size() == (parts.size()+1)) &&
                (parts.equals(otherParts.subList(0, parts.size())));
    }
    
    @Override
    public boolean contains(ResourceLocation other) {
        if (!(other instanceof BasicResourceLocation)) {
            return false;
        }
        List<String> otherParts = ((BasicResourceLocation) other).parts;
        // This prefix test includes equality, so "/" contains every location and each location
        // contains itself.
        return (otherParts.size() >= parts.size()) &&
                (parts.equals(otherParts.subList(0, parts.size())));
    }

    @Override
    public String getName() {
        return getConstructionString();
    }

    @Override
    public String getSimpleName() {
        return parts.isEmpty() ? "" : parts.get(parts.size()-1);
    }

    @Override
    public ResourceLocation getParent() {
        if (parts.isEmpty()) {
            return null;
        } else {
            // "/north/wales" gives "/north"; a null parent for the root is what ends upward walks
            // such as getGeographyOf.
            return new BasicResourceLocation(parts.subList(0, parts.size() - 1));
        }
    }

    @Override
    public int depth() {
        return parts.size();
    }
    
    @Override
    public int commonDepth(ResourceLocation other) {
        if (!(other instanceof BasicResourceLocation)) {
            return 0;
        }
        
        List<String> otherParts = ((BasicResourceLocation) other).parts;
        
        int result = 0;
        // Counts matching leading parts: "/north/wales/newport" against "/north/east" gives 1.
        while (result < Math.min(parts.size(), otherParts.size())) {
            if (parts.get(result).equals(otherParts.get(result))) {
                result++;
            } else {
                break;
            }
        }
        return result;
    }
    
    @Override
    public int distanceTo(ResourceLocation other) {
        int commonDepth = commonDepth(other);
        // For the example above, (3-1)+(2-1)=3. For other location types commonDepth is 0, so the
        // result is the sum of both depths.
        return (depth() - commonDepth) + (other.depth() - commonDepth);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BasicResourceLocation && parts.equals(((BasicResourceLocation) obj).parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }
    
    @Override
    public String toString() {
        return getName();
    }
}
