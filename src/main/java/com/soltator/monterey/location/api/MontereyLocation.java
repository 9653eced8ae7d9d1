/*
 * A read-only view of a location: its identifiers and names, ISO 3166 codes, time zone, provider
 * linkage, inherited locations and raw metadata, plus typed lookup of values by key.
 */
package com.soltator.monterey.location.api;

import com.soltator.util.annotation.StagingApi;
import com.soltator.util.jsonable.TypedKey;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A location known to the Monterey system.
 */
@StagingApi
public interface MontereyLocation {

    public String getId();

    public String getDisplayName();
    
    public String getAbbr();

    public Set<String> getIso3166Codes();
    
    public TimeZone getTimeZone();

    /** normalised coordinates, applying lat/long directions */
    public double[] getMontereyNormalisedCoordinates();

    public String getProvider();

    public String getProviderLocationId();

    public String getMontereyProviderId();

    public Collection<String> getInherits();

    public boolean isInstantiable();

    public Map<String, Object> getRawMetadata();
    
    /**
     * Returns the value a TypedKey names, for example the coordinates or postal address keys
     * defined in MontereyLocationKeys.
     */
    public <T> T get(TypedKey<T> key);
}
