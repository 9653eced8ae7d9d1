/*
 * Collects the fields of a MontereyLocation step by step, and build hands the builder itself to
 * MontereyLocationImpl. A builder starts from an id or from an existing location. It can pull
 * unset fields from parent locations through inherits, and its fluent setters overwrite a field
 * outright. Metadata is a nested map written through NestedMapAccessor, either merged from other
 * locations or put under typed, segmented or string keys.
 */
package com.soltator.monterey.location.impl;

import com.soltator.monterey.location.api.GeospatialCoordinates;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.api.MontereyLocationKeys;
import com.soltator.monterey.location.api.MontereyLocationKeysExperimental;
import com.soltator.monterey.location.api.PostalAddress;
import com.soltator.util.jsonable.NestedMapAccessor;
import com.soltator.util.jsonable.TypedKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MontereyLocationBuilder {

    final String id;
    /**
     * Ids of the inherited locations in the order inherits was called; the set drops a repeated
     * parent.
     */
    Collection<String> inherits = new LinkedHashSet<String>();
    /**
     * Starts true, and no method here changes it.
     */
    boolean instantiable = true;
    String displayName;
    String abbr;
    Set<String> iso3166Codes;
    String timezone;
    String provider;
    String providerLocationId;
    Map<String, Object> metadata = new LinkedHashMap<String, Object>();
    
    public MontereyLocationBuilder(String id) {
        this.id = id;
    }
    
    /**
     * Copies the location's own fields but not its inherits list. The location must have a time
     * zone, because its ID is read without the null check that inherits makes.
     */
    public MontereyLocationBuilder(MontereyLocation val) {
        this.id = val.getId();
        this.displayName = val.getDisplayName();
        this.abbr = val.getAbbr();
        this.iso3166Codes = val.getIso3166Codes();
        this.timezone = val.getTimeZone().getID();
        this.provider = val.getProvider();
        this.providerLocationId = val.getProviderLocationId();
        new NestedMapAccessor(metadata, null).merge(val.getRawMetadata());
    }

    /**
     * Fills only fields that are still null, so values set earlier, or taken from an earlier
     * parent, win. Example: withAbbr("X").inherits(p) keeps X, and inherits(a).inherits(b) takes
     * a's display name unless a has none. Setters called afterwards still overwrite, and metadata
     * is merged on every call.
     */
    public MontereyLocationBuilder inherits(MontereyLocation val) {
        this.inherits.add(val.getId());
        if (displayName == null) displayName = val.getDisplayName();
        if (abbr == null) abbr = val.getAbbr();
        if (iso3166Codes == null) iso3166Codes = val.getIso3166Codes();
        if (timezone == null && val.getTimeZone() != null) timezone = val.getTimeZone().getID();
        if (provider == null) provider = val.getProvider();
        if (providerLocationId == null) providerLocationId = val.getProviderLocationId();
        new NestedMapAccessor(metadata, null).merge(val.getRawMetadata());
        return this;
    }
    
    public MontereyLocationBuilder withDisplayName(String val) {
        this.displayName = val;
        return this;
    }

    public MontereyLocationBuilder withAbbr(String val) {
        this.abbr = val;
        return this;
    }

    public MontereyLocationBuilder withIso3166Codes(Set<String> val) {
        this.iso3166Codes = val;
        return this;
    }

    /**
     * Turns the varargs into an insertion-ordered set, so repeated codes collapse to one.
     */
    public MontereyLocationBuilder withIso3166Codes(String... val) {
        this.iso3166Codes = new LinkedHashSet<String>(Arrays.asList(val));
        return this;
    }

    public MontereyLocationBuilder withTimeZone(String val) {
        this.timezone = val;
        return this;
    }

    public MontereyLocationBuilder withProvider(String val) {
        this.provider = val;
        return this;
    }

    public MontereyLocationBuilder withProviderLocationId(String val) {
        this.providerLocationId = val;
        return this;
    }

    public MontereyLocationBuilder withMontereyNormalisedCoordinates(double x, double y) {
        // Stored as the two-element list [x, y] under the normalised-coordinates key.
        new NestedMapAccessor(metadata, null).put(MontereyLocationKeysExperimental.MONTEREY_NORMALISED_COORDINATES, Arrays.asList(x, y));
        return this;
    }

    public MontereyLocationBuilder withMontereyProvisionerId(String val) {
        new NestedMapAccessor(metadata, null).put(MontereyLocationKeysExperimental.MONTEREY_PROVIDER_ID, val);
        return this;
    }

    public MontereyLocationBuilder withCoordinates(GeospatialCoordinates val) {
        new NestedMapAccessor(metadata, null).put(MontereyLocationKeys.GEOSPATIAL_COORDINATES, val);
        return this;
    }

    public MontereyLocationBuilder withPostalAddress(PostalAddress val) {
        new NestedMapAccessor(metadata, null).put(MontereyLocationKeys.POSTAL_ADDRESS, val);
        return this;
    }
    
    public <T> MontereyLocationBuilder withMetadata(TypedKey<T> key, T val) {
        new NestedMapAccessor(metadata, null).put(key, val);
        return this;
    }

    public MontereyLocationBuilder withMetadata(String[] keySegments, Object val) {
        new NestedMapAccessor(metadata, null).put(keySegments, val);
        return this;
    }
    
    public MontereyLocationBuilder withMetadata(String key, Object val) {
        // The string is split into key segments by TypedKey.split and then stored like the
        // String[] overload.
        new NestedMapAccessor(metadata, null).put(TypedKey.split(key), val);
        return this;
    }
    
    public MontereyLocation build() {
        // The builder itself is passed, so the new location is built from whatever the fields hold
        // at this call.
        return new MontereyLocationImpl(this);
    }

    public String toString() {
        return "LocationBuilder["+id+"]";
    }
}
