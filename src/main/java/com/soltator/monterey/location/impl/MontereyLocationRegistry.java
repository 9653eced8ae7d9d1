/*
 * Keeps locations in a map by id. The constructor fills it from the default resource, and
 * registerLocations adds to it later. Every read and write holds the map's own monitor, and the
 * lookups copy their matches into a new list under that lock, so callers get a snapshot that needs
 * no locking. Both filters scan every location in registration order.
 */
package com.soltator.monterey.location.impl;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.api.MontereyLocationKeysExperimental;
import com.soltator.monterey.location.dsl.MontereyLocationsDsl;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The catalogue of known locations, by id. It starts with the default catalogue (the class-path
 * resource conf/default-locations.conf, in the locations DSL), which includes the simulator
 * locations simulator.london, simulator.new_york and simulator.tokyo; more are added with
 * registerLocations, e.g. from a locations file. Safe for use from several threads.
 */
public class MontereyLocationRegistry {

    private static final Logger LOG = Loggers.getLogger(MontereyLocationRegistry.class);

    public static final String DEFAULT_LOCATIONS_RESOURCE = "conf/default-locations.conf";

    /**
     * Guarded by its own monitor; a replaced id keeps its first position, because putting an
     * existing key again does not change a LinkedHashMap's order.
     */
    private final Map<String, MontereyLocation> locations = new LinkedHashMap<String, MontereyLocation>();

    public MontereyLocationRegistry() {
        // A missing resource fails construction at once rather than leaving an empty catalogue.
        URL resource = MontereyLocationRegistry.class.getClassLoader().getResource(DEFAULT_LOCATIONS_RESOURCE);
        if (resource == null) {
            throw new IllegalStateException("Default locations resource not found: "+DEFAULT_LOCATIONS_RESOURCE);
        }
        try {
            // Registers whatever MontereyLocationsDsl.parse returns for the resource, in that
            // order.
            registerLocations(MontereyLocationsDsl.parse(resource).values());
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Failed to read default locations "+resource, e);
        }
    }

    /**
     * Adds the given locations; a location with the id of one already known replaces it.
     */
    public void registerLocations(Collection<MontereyLocation> newLocations) {
        synchronized (locations) {
            for (MontereyLocation location : newLocations) {
                locations.put(location.getId(), location);
            }
        }
        // Logged after the lock is released.
        LOG.fine("Registered locations: "+newLocations);
    }

    /**
     * @return the location with that id, or null if unknown
     */
    public MontereyLocation getLocation(String id) {
        synchronized (locations) {
            return locations.get(id);
        }
    }

    /**
     * The locations served by the given provisioner, e.g. an account's provider id: those whose
     * monterey provider id is that one, or, for locations without a monterey provider id, whose
     * provider is.
     */
    public Collection<MontereyLocation> getLocationsByProviderId(String providerId) {
        List<MontereyLocation> result = new ArrayList<MontereyLocation>();
        synchronized (locations) {
            for (MontereyLocation location : locations.values()) {
                // A monterey provider id wins when set: a location with monterey provider id
                // "simulator" and provider "aws" matches "simulator" but not "aws". providerId
                // must not be null.
                String contender = (location.getMontereyProviderId() != null) ? location.getMontereyProviderId() : location.getProvider();
                if (providerId.equals(contender)) {
                    result.add(location);
                }
            }
        }
        return result;
    }

    /**
     * The locations defined for one account alone: those whose metadata MONTEREY_CUSTOM_ACCOUNT_ID
     * is that account's id.
     */
    public Collection<MontereyLocation> getCustomLocationsBy(String accountId) {
        List<MontereyLocation> result = new ArrayList<MontereyLocation>();
        synchronized (locations) {
            for (MontereyLocation location : locations.values()) {
                // A location without the key gives null, which never equals accountId, so it is
                // left out; accountId must not be null.
                if (accountId.equals(location.get(MontereyLocationKeysExperimental.MONTEREY_CUSTOM_ACCOUNT_ID))) {
                    result.add(location);
                }
            }
        }
        return result;
    }
}
