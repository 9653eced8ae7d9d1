/*
 * Keeps process-wide static maps that translate between Monterey locations and resource locations.
 * toBasicResourceLocation creates one BasicResourceLocation per distinct MontereyLocation and
 * records the reverse mapping. toMontereyActiveLocation turns a known resource location back into
 * a cached active location that has no account. The reverse direction therefore works only for
 * resource locations first produced here, and no method here removes entries.
 */
package com.soltator.monterey.location.impl;

import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.util.resource.ResourceLocation;
import com.soltator.util.resource.basic.BasicResourceLocation;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class LocationHacks {

    // FIXME Could leak memory - never cleaned up if a monterey location is simply forgotten about
    private static Map<MontereyLocation, BasicResourceLocation> mapMlToRl = new HashMap<MontereyLocation, BasicResourceLocation>();
    /**
     * Filled only alongside mapMlToRl, and each access locks this map inside another map's lock.
     */
    private static Map<ResourceLocation, MontereyLocation> mapRlToMl = new HashMap<ResourceLocation, MontereyLocation>();
    /**
     * Caches the active location built for each resource location, so repeated lookups return the
     * same instance.
     */
    private static Map<ResourceLocation, MontereyActiveLocation> mapRlToMal = new HashMap<ResourceLocation, MontereyActiveLocation>();
    
    private LocationHacks() {
    }
    
    public static ResourceLocation toResourceLocation(MontereyLocation ml) {
        return toBasicResourceLocation(ml);
    }
    
    public static BasicResourceLocation toBasicResourceLocation(MontereyLocation ml) {
        // Locks mapMlToRl and then mapRlToMl. toMontereyActiveLocation locks mapRlToMal and then
        // mapRlToMl, so mapRlToMl is the inner lock on both paths and they never lock in opposite
        // orders.
        synchronized (mapMlToRl) {
            if (mapMlToRl.containsKey(ml)) {
                return mapMlToRl.get(ml);
            } else {
                String id = ml.getId();
                // An empty id is stored as "/" rather than as an empty resource location id.
                if (id.length() == 0)
                    id = "/";
                BasicResourceLocation rl = new BasicResourceLocation(id);
                mapMlToRl.put(ml, rl);
                synchronized (mapRlToMl) {
                    mapRlToMl.put(rl, ml);
                }
                return rl;
            }
        }
    }

    /**
     * The account of mal is ignored, so two active locations on the same location map to one
     * resource location.
     */
    public static ResourceLocation toResourceLocation(MontereyActiveLocation mal) {
        return toBasicResourceLocation(mal.getLocation());
    }
    
    public static BasicResourceLocation toBasicResourceLocation(MontereyActiveLocation mal) {
        return toBasicResourceLocation(mal.getLocation());
    }

    public static MontereyActiveLocation toMontereyActiveLocation(ResourceLocation rl) {
        synchronized (mapRlToMal) {
            // Tries to return the MontereyActiveLocation, in order of precedence:
            // 1. An entry that was put in mapRlToMal
            // 2. A new MontereyActiveLocationImpl that wraps a MontereyLocation from mapRlToMl
            if (mapRlToMal.containsKey(rl)) {
                return mapRlToMal.get(rl);
            }
            synchronized (mapRlToMl) {
                if (mapRlToMl.containsKey(rl)) {
                    MontereyLocation ml = mapRlToMl.get(rl);
                    // The new active location has a null account and is cached, so it comes back
                    // without an account even if the location was first converted from an active
                    // location that had one.
                    MontereyActiveLocation mal = new MontereyActiveLocationImpl(ml, (CloudAccountId)null);
                    mapRlToMal.put(rl, mal);
                    return mal;
                }
            }
        }

        // Reached when rl was never produced by toBasicResourceLocation.
        throw new IllegalArgumentException("ResourceLocation "+rl+" is not known to LocationHacks");
    }

    public static MontereyLocation toMontereyLocation(ResourceLocation location) {
        return toMontereyActiveLocation(location).getLocation();
    }

    public static MontereyLocation toMontereyLocation(MontereyActiveLocation location) {
        return location.getLocation();
    }

    public static CloudProviderAccountAndLocationId toAccountAndLocationId(ResourceLocation location) {
        return LocationUtils.toAccountAndLocationId(toMontereyLocation(location));
    }
}
