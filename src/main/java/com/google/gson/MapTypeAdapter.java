package com.google.gson;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Public access to gson 1.6's package-private map adapter, so that it can be registered for the
 * whole Map type hierarchy.
 */
@SuppressWarnings("rawtypes")
public class MapTypeAdapter implements JsonSerializer<Map>, JsonDeserializer<Map>, InstanceCreator<Map> {

    private final DefaultTypeAdapters.MapTypeAdapter delegate = new DefaultTypeAdapters.MapTypeAdapter();

    @Override
    public JsonElement serialize(Map src, Type typeOfSrc, JsonSerializationContext context) {
        return delegate.serialize(src, typeOfSrc, context);
    }

    @Override
    public Map deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return delegate.deserialize(json, typeOfT, context);
    }

    @Override
    public Map createInstance(Type type) {
        return delegate.createInstance(type);
    }
}
