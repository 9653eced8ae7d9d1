/*
 * Holds a location as a snapshot of a MontereyLocationBuilder. Both constructors copy the
 * builder's fields and merge its metadata into a new map, so later changes to the builder are not
 * seen. Plain getters read fields, while getMontereyNormalisedCoordinates and
 * getMontereyProviderId go through get, which looks up a TypedKey in the metadata. The
 * instantiable flag comes from the builder or is forced to false by newNonInstantiable, and it
 * changes what getAbbr answers.
 */
package com.soltator.monterey.location.impl;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.api.MontereyLocationKeysExperimental;
import com.soltator.util.jsonable.NestedMapAccessor;
import com.soltator.util.jsonable.TypedKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Immutable location, made by MontereyLocationBuilder.build(). Equality and hash use the id alone.
 * Values with no field of their own (coordinates, postal address, provisioner id, ...) live in
 * the nested metadata map and are read through typed keys.
 */
public class MontereyLocationImpl implements MontereyLocation, Serializable {

    private static final long serialVersionUID = -2349185061623788210L;

    /** Where a node of unknown location is said to be. */
    public static final MontereyLocation NULL_LOCATION = newNonInstantiable(new MontereyLocationBuilder("null").withDisplayName("Unknown location").withAbbr("unknown"));

    /** The root of all locations; its id is empty. */
    public static final MontereyLocation ROOT_LOCATION = newNonInstantiable(new MontereyLocationBuilder("").withDisplayName("All locations"));

    private String id;
    private String displayName;
    private String abbr;
    private Set<String> iso3166Codes;
    private String timezone;
    private String provider;
    private String providerLocationId;
    private Collection<String> inherits;
    private boolean instantiable;
    /**
     * Owned by this object and handed out only through a read-only view.
     */
    private Map<String, Object> metadata;

    /**
     * Copies the builder's current state, metadata included (nested maps are copied too), so later
     * changes to the builder do not show here.
     */
    MontereyLocationImpl(MontereyLocationBuilder builder) {
        // Takes instantiable from the builder; newNonInstantiable uses the other constructor to
        // force false.
        this(builder, builder.instantiable);
    }

    private MontereyLocationImpl(MontereyLocationBuilder builder, boolean instantiable) {
        // Checked before any field is set, so a builder without an id yields no object.
        if (builder.id == null) throw new NullPointerException("id must not be null");
        this.id = builder.id;
        this.displayName = builder.displayName;
        this.abbr = builder.abbr;
        // The copy keeps the given order and drops repeats; null stays null, and getIso3166Codes
        // then answers an empty set.
        this.iso3166Codes = (builder.iso3166Codes != null) ? new LinkedHashSet<String>(builder.iso3166Codes) : null;
        this.timezone = builder.timezone;
        this.provider = builder.provider;
        this.providerLocationId = builder.providerLocationId;
        this.inherits = new ArrayList<String>(builder.inherits);
        this.instantiable = instantiable;
        this.metadata = new LinkedHashMap<String, Object>();
        // Merging into a new map copies the builder's metadata, nested maps included, rather than
        // sharing it.
        new NestedMapAccessor(this.metadata, null).merge(builder.metadata);
    }

    /**
     * GSON needs a no-argument constructor.
     */
    @SuppressWarnings("unused")
    private MontereyLocationImpl() {
    }

    /**
     * Builds a location that is not instantiable: one that only serves as a parent for others to
     * inherit from (or a placeholder), where no node can be created. The builder is left as it
     * was.
     */
    public static MontereyLocation newNonInstantiable(MontereyLocationBuilder builder) {
        return new MontereyLocationImpl(builder, false);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * An instantiable location without an abbreviation answers its id, so its nodes' names say
     * where they are; a parent hands on only an abbreviation that was given.
     */
    @Override
    public String getAbbr() {
        // E.g. an instantiable "simulator.london" with no abbr answers "simulator.london", while
        // the non-instantiable "simulator" answers null.
        return (abbr != null || !instantiable) ? abbr : id;
    }

    @Override
    public Set<String> getIso3166Codes() {
        return (iso3166Codes != null) ? Collections.unmodifiableSet(iso3166Codes) : Collections.<String>emptySet();
    }

    /**
     * Null when the location has no time zone.
     */
    @Override
    public TimeZone getTimeZone() {
        // Makes a new TimeZone from the stored id on every call.
        return (timezone != null) ? TimeZone.getTimeZone(timezone) : null;
    }

    /**
     * The [x, y] pair stored under MONTEREY_NORMALISED_COORDINATES, or null if there is none.
     */
    @Override
    public double[] getMontereyNormalisedCoordinates() {
        // Stored as a list of numbers; each call makes a new array sized to that list, so callers
        // cannot change the stored values.
        List<Double> coords = get(MontereyLocationKeysExperimental.MONTEREY_NORMALISED_COORDINATES);
        if (coords == null) return null;
        double[] result = new double[coords.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = coords.get(i).doubleValue();
        }
        return result;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public String getProviderLocationId() {
        return providerLocationId;
    }

    /**
     * The id of the provisioner (the component.name of its ResourceProvisionerFactory) stored under
     * MONTEREY_PROVIDER_ID, or null.
     */
    @Override
    public String getMontereyProviderId() {
        return get(MontereyLocationKeysExperimental.MONTEREY_PROVIDER_ID);
    }

    @Override
    public Collection<String> getInherits() {
        return Collections.unmodifiableCollection(inherits);
    }

    @Override
    public boolean isInstantiable() {
        return instantiable;
    }

    @Override
    public Map<String, Object> getRawMetadata() {
        // A read-only view of the top level only; nested maps inside it are not wrapped.
        return Collections.unmodifiableMap(metadata);
    }

    @Override
    public <T> T get(TypedKey<T> key) {
        // A new accessor over the stored map on each call; the key supplies the path and the type.
        return new NestedMapAccessor(metadata, null).get(key);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id counts, so two locations with one id but different values are equal, just as
        // the registry replaces by id.
        return (obj instanceof MontereyLocationImpl) && id.equals(((MontereyLocationImpl) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Location["+id+"]";
    }
}
