package com.soltator.util.resource;

import com.soltator.util.javalang.StringConstructible;

import java.io.Serializable;

/**
 * The construction string is the path itself, for example "/north/wales".
 */
public interface ResourceLocation extends StringConstructible, Serializable {

    /** e.g. "/region/provider/country/city" */
    public String getName();

    public String getSimpleName();
    /**
     * Compares whole path segments, so "/north" does not contain "/northwest"; in
     * BasicResourceLocation a location also contains itself.
     */
    public boolean contains(ResourceLocation other);
    /**
     * BasicResourceLocation returns null at the root.
     */
    public ResourceLocation getParent();
    
    /** the number of parents this has up to the root. so "/" has depth 0, "/north" 
     * has depth 1, and "/north/wales/newport" has depth 3
     */
    public int depth();

    /** the depth of the common ancestor
     */
    public int commonDepth(ResourceLocation other);
    
    /** the distance to another location: it's just the total number of
     * parents not common to both
     */
    public int distanceTo(ResourceLocation other);
}
