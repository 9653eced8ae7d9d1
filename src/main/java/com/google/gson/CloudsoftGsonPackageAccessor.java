package com.google.gson;

/**
 * Reaches members of gson 1.6 that are visible only inside this package.
 */
public class CloudsoftGsonPackageAccessor {

    private CloudsoftGsonPackageAccessor() {}

    /**
     * Calls the package-private {@link GsonBuilder#registerTypeHierarchyAdapter(Class, Object)}:
     * the adapter then applies to baseType and all its subtypes.
     */
    public static GsonBuilder registerTypeHierarchyAdapter(GsonBuilder builder, Class<?> baseType, Object typeAdapter) {
        return builder.registerTypeHierarchyAdapter(baseType, typeAdapter);
    }
}
