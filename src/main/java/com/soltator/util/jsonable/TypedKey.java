/*
 * Immutable pairing of a key path and a value type used by NestedMapAccessor. The path array is
 * cloned on the way in and out so holders cannot change it. split turns a dotted string into a
 * path and rejects empty segments.
 */
package com.soltator.util.jsonable;

import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * A key into a nested map (see {@link NestedMapAccessor}): the path of names leading to the
 * value, and the type of the value stored there. For example the path {"cloudsoft", "providerId"}
 * names map.get("cloudsoft").get("providerId").
 */
public class TypedKey<T> {

    private final String[] keySegments;
    private final Type type;

    /**
     * @param type the value's type: a class, or for generic values a type from a gson TypeToken
     */
    public TypedKey(String[] keySegments, Type type) {
        // Rejected because put writes at the last segment, and an empty path would have none.
        if (keySegments.length == 0) throw new IllegalArgumentException("Key must have at least one segment");
        // Cloned so later changes to the caller's array do not change this key.
        this.keySegments = keySegments.clone();
        this.type = type;
    }

    public String[] getKeySegments() {
        // A fresh copy on every call, so callers may change the returned array.
        return keySegments.clone();
    }

    public Type getType() {
        return type;
    }

    /**
     * Splits a dotted key into its path: "a.b" gives {"a", "b"}.
     * 
     * @throws IllegalArgumentException if any segment is empty, as in "a..b" or ""
     */
    public static String[] split(String key) {
        // The limit of -1 keeps trailing empty strings, so "a." gives {"a",""} and is rejected,
        // and "" gives {""} and is rejected too.
        String[] result = key.split("\\.", -1);
        for (String segment : result) {
            if (segment.length() == 0) throw new IllegalArgumentException("Invalid key '"+key+"': empty segment");
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TypedKey)) return false;
        TypedKey<?> o = (TypedKey<?>) obj;
        // Two keys with the same path but different types are not equal.
        return Arrays.equals(keySegments, o.keySegments) && (type == null ? o.type == null : type.equals(o.type));
    }

    @Override
    public int hashCode() {
        // Hashing only the path still agrees with equals, because equal keys always have equal
        // paths.
        return Arrays.hashCode(keySegments);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (String segment : keySegments) {
            if (result.length() > 0) result.append('.');
            result.append(segment);
        }
        // For example, "a.b(class java.lang.String)".
        return result + "(" + type + ")";
    }
}
