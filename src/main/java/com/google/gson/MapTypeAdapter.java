/*
 * Converts maps to JSON objects and back. serialize writes each entry as a member named by its
 * key. deserialize reads each member back, through the context, into the key and value types of
 * the target map.
 */
package com.google.gson;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * gson 1.7.1's map adapter made public, so that it can be registered for the whole Map type
 * hierarchy. It takes the place of gson's own package-private class of this name (gson's
 * defaults use it too): keys are written by String.valueOf, values by their declared type
 * argument, or by their runtime class when the map's type has none.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class MapTypeAdapter extends BaseMapTypeAdapter {

    @Override
    public JsonElement serialize(Map src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        Type valueType = null;
        if (typeOfSrc instanceof ParameterizedType) {
            // Index 1 of the key and value types is the value type; for a raw Map the value type
            // stays null here.
            valueType = $Gson$Types.getMapKeyAndValueTypes(typeOfSrc, $Gson$Types.getRawType(typeOfSrc))[1];
        }
        for (Map.Entry entry : (Iterable<Map.Entry>) src.entrySet()) {
            Object value = entry.getValue();
            // A null key becomes the member named null; two keys with the same string form yield
            // one member, with the later entry's value replacing the earlier one.
            result.add(String.valueOf(entry.getKey()), (value == null) ? JsonNull.createJsonNull()
                    : serialize(context, value, (valueType == null) ? value.getClass() : valueType));
        }
        return result;
    }

    @Override
    public Map deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Map<Object, Object> result = constructMapType(typeOfT, context);
        Type[] keyAndValueTypes = $Gson$Types.getMapKeyAndValueTypes(typeOfT, $Gson$Types.getRawType(typeOfT));
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            // Each member name is wrapped as a JSON string and deserialized to the key type; for
            // example, "42" becomes 42 for a Map<Integer, ...>.
            result.put(context.deserialize(new JsonPrimitive(entry.getKey()), keyAndValueTypes[0]),
                    context.deserialize(entry.getValue(), keyAndValueTypes[1]));
        }
        return result;
    }

    @Override
    public String toString() {
        return MapTypeAdapter.class.getSimpleName();
    }
}
