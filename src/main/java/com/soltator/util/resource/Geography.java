package com.soltator.util.resource;

/**
 * Carries only a human-readable name; BasicLocationTree gives a location without one its nearest
 * ancestor's.
 */
@Deprecated
public interface Geography {

    /** this is intended to be friendly to humans
     */
    public String getName();
}
