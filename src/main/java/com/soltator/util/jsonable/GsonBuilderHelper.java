/*
 * Registers two type hierarchy adapters on a Gson builder through a package accessor: one covering
 * every Enum subtype with EnumTypeAdapterThatReturnsFromValue, one covering every Map
 * implementation with MapTypeAdapter.
 */
package com.soltator.util.jsonable;

import com.soltator.util.jsonable.internal.EnumTypeAdapterThatReturnsFromValue;
import com.google.gson.CloudsoftGsonPackageAccessor;
import com.google.gson.GsonBuilder;
import com.google.gson.MapTypeAdapter;

import java.util.Map;

public class GsonBuilderHelper {

    /** registers the enum and map type hierarchy adapters on the given builder, and returns that builder */
    public static GsonBuilder contributeAdapters(GsonBuilder builder) {
        CloudsoftGsonPackageAccessor.registerTypeHierarchyAdapter(builder, Enum.class, new EnumTypeAdapterThatReturnsFromValue<Enum<?>>());
        CloudsoftGsonPackageAccessor.registerTypeHierarchyAdapter(builder, Map.class, new MapTypeAdapter());
        return builder;
    }
    
}
