package com.soltator.monterey.location.api;

import com.soltator.util.annotation.StagingApi;
import com.soltator.util.jsonable.TypedKey;

/**
 * Each key is built from a path of names and the value type stored there.
 */
@StagingApi
public class MontereyLocationKeys {

    /**
     * Holds constants only and is never instantiated.
     */
    private MontereyLocationKeys() {
    }

    /** Wrapper containing latitude / longitude with their directions (NOT normalised) */
    public static final TypedKey<GeospatialCoordinates> GEOSPATIAL_COORDINATES = new TypedKey<GeospatialCoordinates>(new String[] { "coordinates" }, GeospatialCoordinates.class);

    /** Wrapper containing one or more of the address lines, city, state, zip etc */
    public static final TypedKey<PostalAddress> POSTAL_ADDRESS = new TypedKey<PostalAddress>(new String[] { "postalAddress" }, PostalAddress.class);

}
