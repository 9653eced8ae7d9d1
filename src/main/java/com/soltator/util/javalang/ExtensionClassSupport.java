/*
 * Keeps a registry of extension objects of any type and looks them up by class or interface.
 * Lookups walk the entries in registration order and match on each object's runtime class. Because
 * the list is copy-on-write, lookups and removals can run while other threads add entries.
 */
package com.soltator.util.javalang;

import com.soltator.util.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExtensionClassSupport {
    
    List<Object> registeredExtensions = new CopyOnWriteArrayList<Object>();

    @Nullable("null only if not required and not present; otherwise throws NoSuchElementException if not found")
    public <T> T getExtension(Class<? extends T> type, boolean required) {
        for (Object ext : registeredExtensions) {
            // The first registered match wins, so a subtype registered earlier hides a later one
            // for the same query.
            if (type.isAssignableFrom(ext.getClass())) return (T) ext;
        }
        if (required) {
            throw new NoSuchElementException("No extension of type "+type.getName());
        } else {
            return null;
        }
    }
    
    public <T> List<T> getExtensions(Class<? extends T> type) {
        List<T> result = new ArrayList<T>();
        for (Object ext : registeredExtensions) {
            // Matches keep registration order; no match gives an empty list, never null.
            if (type.isAssignableFrom(ext.getClass())) result.add((T) ext);
        }
        return result;
    }
    
    /** Persistence is left to the caller. */
    public void addExtension(Object ext) {
        registeredExtensions.add(ext);
    }
    
    /** @return How many were removed. Persistence is left to the caller. */
    public int removeExtension(Object ext) {
        // The iterator walks a snapshot, so calling remove on the list inside the loop does not
        // disturb it. Each equal entry seen drops one occurrence, so two equal registrations give
        // a count of 2. A null ext throws NullPointerException at the equals call.
        Iterator<Object> it = registeredExtensions.iterator();
        int count = 0;
        while (it.hasNext()) {
            Object ei = it.next();
            if (ext.equals(ei)) {
                registeredExtensions.remove(ei);
                count++;
            }
        }
        return count;
    }
    
}
