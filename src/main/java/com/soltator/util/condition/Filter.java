/*
 * Predicate over a single value; accept returns true to keep it.
 */
package com.soltator.util.condition;

public interface Filter<T> {
    boolean accept(T val);
}
