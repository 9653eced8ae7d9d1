/*
 * Gson serializer and deserializer for enum types. Both directions first check for a public static
 * fromValue(String) that returns the enum type. If found, values go out with toString and come
 * back through that method. Otherwise they go out with name and come back with Enum.valueOf.
 * Lookup failures are turned into JsonParseException.
 */
package com.soltator.util.jsonable.internal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Gson adapter for all enums. An enum with a static <code>fromValue(String)</code> method (as the
 * AWS SDK model enums have, whose toString() gives the value) is written with toString() and read
 * back with fromValue. Any other enum is written by name and read with valueOf, as Gson does by
 * default.
 */
public class EnumTypeAdapterThatReturnsFromValue<T extends Enum<?>> implements JsonSerializer<T>, JsonDeserializer<T> {

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        // getDeclaringClass gives the enum type even for a constant with its own body, so the
        // fromValue lookup sees the real enum.
        return new JsonPrimitive(findFromValue(src.getDeclaringClass()) != null ? src.toString() : src.name());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Class<?> enumClass = enumClass(typeOfT);
        // The JSON value must be a primitive that reads as a string.
        String value = json.getAsString();
        Method fromValue = findFromValue(enumClass);
        try {
            if (fromValue != null) {
                // Null receiver because fromValue is static. Whatever it returns, null included,
                // is passed back.
                return (T) fromValue.invoke(null, value);
            }
            // Matches the exact constant name, so case must match.
            return (T) Enum.valueOf(enumClass.asSubclass(Enum.class), value);
        } catch (IllegalArgumentException e) {
            // Covers valueOf given an unknown name, and a value fromValue refuses to accept as an
            // argument.
            throw new JsonParseException("Invalid value '"+value+"' for enum "+enumClass.getName(), e);
        } catch (IllegalAccessException e) {
            throw new JsonParseException("Cannot call fromValue of enum "+enumClass.getName(), e);
        } catch (InvocationTargetException e) {
            // An exception thrown inside fromValue arrives wrapped. Its cause is unwrapped so the
            // real error is kept.
            throw new JsonParseException("Invalid value '"+value+"' for enum "+enumClass.getName(), e.getCause());
        }
    }

    private static Class<?> enumClass(Type type) {
        // For a parameterized type, the raw class is used.
        Class<?> c = (type instanceof ParameterizedType) ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        // a constant with a body has its own subclass of the enum
        while (c != null && !c.isEnum()) c = c.getSuperclass();
        // Reached when no class up the chain is an enum.
        if (c == null) throw new JsonParseException("Not an enum type: "+type);
        return c;
    }

    private static Method findFromValue(Class<?> enumClass) {
        try {
            // getMethod finds only public methods, inherited ones included. A private fromValue is
            // not used.
            Method m = enumClass.getMethod("fromValue", String.class);
            // An instance method, or one whose return type is not the enum, is treated as absent,
            // so the enum falls back to name and valueOf.
            return Modifier.isStatic(m.getModifiers()) && enumClass.isAssignableFrom(m.getReturnType()) ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
