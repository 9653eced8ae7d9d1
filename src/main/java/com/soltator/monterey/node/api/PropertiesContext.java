/*
 * Carries a node's settings as an ordered list of string key-value pairs together with the
 * ClassLoadingContext used to turn those settings into objects. The constructors add entries from
 * a list, a map or another context, and every one of them except the no-argument one throws
 * NullPointerException for a null loader; the no-argument one takes the default loader and only
 * asserts that it is non-null. Object creation is handed to the loader, whether from a class
 * string held under a key or from a serialized stream. instantiateProperties reads a stream and
 * wraps the list or map it finds in a new context that shares this loader.
 */
package com.soltator.monterey.node.api;

import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.io.StreamSource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * This context carries the properties for a node and the classloading context for
 * those properties.
 */
public class PropertiesContext implements Iterable<StringKeyValuePair> {
    /**
     * Being a list of pairs, it can hold a key more than once; getProperty reads it through
     * getFirst.
     */
    private final StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
    private final ClassLoadingContext loader;

    /**
     * Creates an empty properties context using the default context
     */
    public PropertiesContext() {
        // The assert is only checked when assertions are enabled, so without them a null default
        // loader goes unnoticed until first use.
        loader = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        assert (loader != null);
    }

    public PropertiesContext(ClassLoadingContext loader) {
        if (loader == null) {
            throw new NullPointerException("classLoadingContext must not be null");
        }
        this.loader = loader;
    }

    /**
     * Constructs a new properties context using default classloading
     */
    public PropertiesContext(KeyValuePairList<String, String> target) {
        this();
        properties.addAll(target);
    }

    /*
     * Constructs from a source properties context
     */
    public PropertiesContext(PropertiesContext source) {
        // Entries are added before the loader is checked, so a source with a null loader throws
        // after copying.
        properties.addAll(source.properties);
        loader = source.loader;
        if (loader == null) {
            throw new NullPointerException("source.loader must not be null");
        }
    }

    /**
     * Constructs from a source properties context and overrides the classloading
     */
    public PropertiesContext(PropertiesContext source, ClassLoadingContext classLoadingContext) {
        if (classLoadingContext == null) {
            throw new NullPointerException("classLoadingContext must not be null");
        }
        properties.addAll(source.properties);
        loader = classLoadingContext;
    }

    public PropertiesContext(KeyValuePairList<String, String> target, ClassLoadingContext loader) {
        if (loader == null) {
            throw new NullPointerException("classLoadingContext must not be null");
        }
        properties.addAll(target);
        this.loader = loader;
    }

    /**
     * Constructs a new properties context from a map using custom classloading
     */
    private PropertiesContext(Map<?, ?> target, ClassLoadingContext loader) {
        if (loader == null) {
            throw new NullPointerException("classLoadingContext must not be null");
        }
        // Each key and value is cast to String, so a map holding any other type throws
        // ClassCastException, and the map's iteration order decides the list order.
        for (Map.Entry<?, ?> p : target.entrySet()) {
            properties.add((String) p.getKey(), (String) p.getValue());
        }
        this.loader = loader;
    }

    public ClassLoadingContext getClassloadingContext() {
        return loader;
    }

    /** Retrieve a list of properties for this Node */
    public StringKeyValuePairList getProperties() {
        // Returns the live list held in the field, so a caller's changes to it alter this context.
        return properties;
    }

    /** Retrieve a property value */
    public String getProperty(String key) {
        return properties.getFirst(key);
    }

    /** Test if a property is present */
    public boolean hasProperty(String key) {
        // True when the key occurs at least once, whatever its value.
        return properties.keys().contains(key);
    }

    /**
     * Load the class, using the custom {@link ClassLoadingContext}
     */
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        return loader.loadClass(className);
    }

    /** Retrieve a property value; instantiate object from it */
    public @Nullable("if no such key exists") <T> T instantiateFromKey(String key)
            throws ReflectionUtils.ReflectionNotFoundException {
        // The property value is taken as a class string for the loader; a missing key gives null
        // instead of an exception. The cast to T is unchecked, so a wrong type only fails where
        // the caller uses the result.
        String clazzUrl = getProperty(key);
        if (clazzUrl == null)
            return null;
        return (T) instantiate(clazzUrl);
    }

    public @NonNull Object instantiate(@NonNull String clazzUrl) throws ReflectionUtils.ReflectionNotFoundException {
        assert (loader != null);
        return loader.instantiate(clazzUrl);
    }

    public @NonNull Object instantiate(@NonNull InputStream in) throws IOException, ClassNotFoundException {
        assert (loader != null);
        return loader.instantiate(in);
    }

    public @Nullable("iff input is null") Object instantiate(@Nullable StreamSource payload) throws IOException,
            ClassNotFoundException {
        // A null payload gives null; otherwise a fresh stream is opened from the source on each
        // call.
        if (payload == null)
            return null;
        return instantiate(payload.getAsNewStream());
    }

    public @NonNull PropertiesContext instantiateProperties(@NonNull InputStream in) throws IOException,
            ClassNotFoundException {
        Object o = instantiate(in);
        // A key-value list is checked first, then a map; any other deserialized object is reported
        // as ClassNotFoundException even though a class was loaded.
        if (o instanceof KeyValuePairList<?, ?>) {
            return new PropertiesContext((KeyValuePairList<String, String>) o, loader);
        } else if (o instanceof Map<?, ?>) {
            return new PropertiesContext((Map<?, ?>) o, loader);
        }
        throw new ClassNotFoundException("The input stream did not contain a recognised properties source.");
    }

    public @Nullable("iff input is null") PropertiesContext instantiateProperties(@Nullable StreamSource payload)
            throws IOException, ClassNotFoundException {
        if (payload == null)
            return null;
        return instantiateProperties(payload.getAsNewStream());
    }

    @Override
    public Iterator<StringKeyValuePair> iterator() {
        // The double cast through the raw Iterator turns the list's iterator into one over
        // StringKeyValuePair; it walks the live list.
        return (Iterator<StringKeyValuePair>) (Iterator) properties.iterator();
    }

}
