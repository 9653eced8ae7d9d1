/*
 * Declares one generic method for turning an object into a requested type.
 */
package com.soltator.util;

/**
 * Adapts this object to an instance of the given type.
 */
public interface Adaptable {
    public <T> T adapt(final Class<? extends T> type);
}
