/*
 * Tests NestedMapAccessor over a plain map. Values are stored under segmented keys and converted
 * to the key's declared type when read. Merging a parent fills in only the keys the child lacks,
 * descending into nested maps and copying them instead of sharing them.
 */
package com.soltator.util.jsonable;

import static org.junit.Assert.assertEquals;

import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NestedMapAccessorTest {

    public static class Point {
        double x, y;
    }

    private static final TypedKey<Point> POINT = new TypedKey<Point>(TypedKey.split("geo.point"), Point.class);
    /**
     * A generic list type cannot be given as a Class, so this key carries the Type from a Gson
     * TypeToken.
     */
    private static final TypedKey<List<Double>> COORDS = new TypedKey<List<Double>>(new String[] {"geo", "coords"}, new TypeToken<List<Double>>(){}.getType());

    @Test
    public void rawValuesAreConvertedToTheKeyType() {
        Map<String, Object> metadata = new LinkedHashMap<String, Object>();
        NestedMapAccessor accessor = new NestedMapAccessor(metadata, null);
        accessor.put(COORDS, Arrays.asList(0.2, 0.3));
        assertEquals(Arrays.asList(0.2, 0.3), accessor.get(COORDS));

        // a bean as it arrives from JSON or a config file: a plain nested map
        Map<String, Object> rawPoint = new LinkedHashMap<String, Object>();
        rawPoint.put("x", 0.5);
        rawPoint.put("y", 2);
        // Putting by raw segments bypasses the typed key, so the stored value stays a map until
        // get converts it.
        accessor.put(POINT.getKeySegments(), rawPoint);
        // get builds a Point from the map by field name; the Integer 2 ends up in the double field
        // y.
        assertEquals(0.5, accessor.get(POINT).x, 0);
        assertEquals(2, accessor.get(POINT).y, 0);
    }

    @Test
    public void mergeAddsMissingKeysDeeplyAndKeepsExistingValues() {
        Map<String, Object> metadata = new LinkedHashMap<String, Object>();
        NestedMapAccessor accessor = new NestedMapAccessor(metadata, null);
        accessor.put(new String[] {"a", "b"}, "mine");
        Map<String, Object> parent = new LinkedHashMap<String, Object>();
        new NestedMapAccessor(parent, null).put(new String[] {"a", "b"}, "parent");
        new NestedMapAccessor(parent, null).put(new String[] {"a", "c"}, "parent");

        // The child's a.b is kept and only a.c is added, so merge goes into the shared a map
        // instead of replacing it.
        accessor.merge(parent);
        assertEquals("mine", accessor.get(new String[] {"a", "b"}));
        assertEquals("parent", accessor.get(new String[] {"a", "c"}));
        // the merged maps are copies, so later puts leave the parent alone
        accessor.put(new String[] {"a", "c"}, "changed");
        assertEquals("parent", new NestedMapAccessor(parent, null).get(new String[] {"a", "c"}));
    }
}
