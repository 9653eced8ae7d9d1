/*
 * Sits in gson's own package so that code elsewhere can reach GsonBuilder's
 * registerTypeHierarchyAdapter; it holds no state and only forwards the call.
 */
package com.google.gson;

/**
 * Reaches members of gson that are visible only inside this package (before gson 1.7, which made
 * registerTypeHierarchyAdapter public).
 */
public class CloudsoftGsonPackageAccessor {

    /**
     * No instances: the class is only a static entry point.
     */
    private CloudsoftGsonPackageAccessor() {}

    /**
     * Calls {@link GsonBuilder#registerTypeHierarchyAdapter(Class, Object)}:
     * the adapter then applies to baseType and all its subtypes.
     */
    public static GsonBuilder registerTypeHierarchyAdapter(GsonBuilder builder, Class<?> baseType, Object typeAdapter) {
        return builder.registerTypeHierarchyAdapter(baseType, typeAdapter);
    }
}
