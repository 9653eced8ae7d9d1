package com.soltator.monterey.location.api;

import com.soltator.util.annotation.StagingApi;
import com.soltator.util.jsonable.TypedKey;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * These keys are experimental.
 * You should expect them to change.
 * <p>
 * If in doubt about whether it belongs elsewhere then come here.<br>
 * If in any doubt about whether it belongs here then go elsewhere.
 */
@StagingApi
public final class MontereyLocationKeysExperimental {

    /** Normalised coordinates, as a JSON array of numbers */
    public static final TypedKey<List<Double>> MONTEREY_NORMALISED_COORDINATES = new TypedKey<List<Double>>(new String[] { "cloudsoft", "montereyNormalisedCoordinates" }, new TypeToken<List<Double>>(){}.getType());

    /** The unique identifier for the location, within the provider. */
    public static final TypedKey<String> MONTEREY_PROVIDER_ID = new TypedKey<String>(new String[] { "cloudsoft", "montereyProviderId" }, String.class);

    /** Path to the location icon. */
    public static final TypedKey<String> MONTEREY_ICON_PATH = new TypedKey<String>(new String[] { "cloudsoft", "montereyIconPath" }, String.class);
    
    /** Custom account identifier for the location. */
    public static final TypedKey<String> MONTEREY_CUSTOM_ACCOUNT_ID = new TypedKey<String>(new String[] { "cloudsoft", "customAccountId" }, String.class);}
