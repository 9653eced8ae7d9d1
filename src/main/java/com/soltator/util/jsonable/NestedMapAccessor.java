/*
 * Treats a Map<String, Object> as a tree and reads or writes values by a path of key segments,
 * changing the root map in place. merge fills in missing parts of the tree from another map. put
 * walks or creates the intermediate maps. get walks without creating anything. The typed get turns
 * plain maps and lists into the requested type through Gson.
 */
package com.soltator.util.jsonable;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes values at paths in a map of nested maps, such as JSON-style metadata. Writing
 * creates the intermediate maps (as LinkedHashMaps) along the path.
 * <p>
 * Values read through a {@link TypedKey} are converted to the key's type with Gson when they are
 * not already of that type, e.g. a map that came back from JSON becomes the bean it was written
 * from.
 */
public class NestedMapAccessor {

    private final Map<String, Object> root;
    private final Gson gson;

    /**
     * @param root the map read and changed in place
     * @param gson used to convert values to a key's type; null for a plain Gson
     */
    public NestedMapAccessor(Map<String, Object> root, Gson gson) {
        // The caller's map is kept and changed in place, not copied.
        this.root = root;
        // May be null. The typed get then builds a plain Gson on each call.
        this.gson = gson;
    }

    /**
     * Deep-merges the other map into the root. A key missing from the root is copied in (nested
     * maps as fresh copies). Where both hold maps, those are merged in turn. Otherwise the value
     * already in the root is kept: values set earlier take precedence, as a location builder needs
     * when it inherits from several parents.
     */
    public void merge(Map<String, ?> other) {
        merge(root, other);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, ?> source) {
        for (Map.Entry<String, ?> entry : source.entrySet()) {
            Object existing = target.get(entry.getKey());
            Object value = entry.getValue();
            // containsKey is checked rather than a null value, so a key the root maps to null is
            // kept and not overwritten. For example, root {a:{x:1}} merged with {a:{x:2,y:3}, b:4}
            // gives {a:{x:1,y:3}, b:4}.
            if (!target.containsKey(entry.getKey())) {
                target.put(entry.getKey(), copyIfMap(value));
            } else if (existing instanceof Map && value instanceof Map) {
                merge((Map<String, Object>) existing, (Map<String, ?>) value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object copyIfMap(Object value) {
        if (!(value instanceof Map)) return value;
        // Copying nested maps means later writes to the root never change the source's maps.
        // Values that are not maps, such as lists, are shared, not copied.
        Map<String, Object> copy = new LinkedHashMap<String, Object>();
        merge(copy, (Map<String, ?>) value);
        return copy;
    }

    public <T> void put(TypedKey<T> key, T val) {
        put(key.getKeySegments(), val);
    }

    /**
     * Sets the value at the path, replacing any value there.
     * 
     * @throws IllegalStateException if a segment before the last holds a value that is not a map
     */
    public void put(String[] keySegments, Object val) {
        Map<String, Object> map = root;
        // Walks every segment but the last, creating missing maps along the way.
        for (int i = 0; i < keySegments.length-1; i++) {
            map = childMap(map, keySegments, i);
        }
        map.put(keySegments[keySegments.length-1], val);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> childMap(Map<String, Object> map, String[] keySegments, int i) {
        Object child = map.get(keySegments[i]);
        // A missing key, or one mapped to null, is replaced by a new LinkedHashMap.
        if (child == null) {
            child = new LinkedHashMap<String, Object>();
            map.put(keySegments[i], child);
        } else if (!(child instanceof Map)) {
            throw new IllegalStateException("Cannot put at "+path(keySegments)+": "+keySegments[i]+" holds a non-map value "+child);
        }
        return (Map<String, Object>) child;
    }

    /**
     * Returns the raw value at the path, or null if there is none.
     */
    public Object get(String[] keySegments) {
        Object current = root;
        for (String segment : keySegments) {
            // A path that runs into a value that is not a map gives null instead of throwing,
            // unlike put.
            if (!(current instanceof Map)) return null;
            current = ((Map<?, ?>) current).get(segment);
        }
        return current;
    }

    /**
     * Returns the value at the key's path as the key's type, or null if there is none.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(TypedKey<T> key) {
        Object raw = get(key.getKeySegments());
        if (raw == null) return null;
        Class<?> rawType = rawClass(key.getType());
        // Returned directly only for plain Class types. A parameterized type such as List<Foo>
        // always goes through the Gson round trip below. Since && short-circuits, the null
        // rawClass result for other types is never dereferenced.
        if (key.getType() instanceof Class && rawType.isInstance(raw)) {
            return (T) raw;
        }
        Gson g = (gson != null) ? gson : new Gson();
        // The value is turned into JSON and read back as the key's type. For example, a
        // LinkedHashMap {"name":"x"} read with a key of type Foo gives a Foo whose name field is
        // "x".
        return (T) g.fromJson(g.toJson(raw), key.getType());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        // Wildcard, type-variable and array types give null.
        return null;
    }

    private static String path(String[] keySegments) {
        // Dotted form of the path, used only in the put error message.
        StringBuilder result = new StringBuilder();
        for (String segment : keySegments) {
            if (result.length() > 0) result.append('.');
            result.append(segment);
        }
        return result.toString();
    }
}
