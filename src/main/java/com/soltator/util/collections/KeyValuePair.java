/*
 * Serializable pair whose toString gives the "key=value" form. The equals and hashCode methods
 * treat null keys and values as equal to each other.
 */
package com.soltator.util.collections;

import java.io.Serializable;

/**
 * An immutable key and value; either may be null. Two pairs are equal when both their keys and
 * their values are equal.
 */
public class KeyValuePair<K, V> implements Serializable {

    private static final long serialVersionUID = -3717093404311296305L;

    private final K key;
    private final V value;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof KeyValuePair)) return false;
        KeyValuePair<?,?> o = (KeyValuePair<?,?>) obj;
        // Null-safe on both sides, so two pairs with null keys and equal values are equal.
        return (key==null ? o.key==null : key.equals(o.key))
                && (value==null ? o.value==null : value.equals(o.value));
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal pairs give the same hash. A pair of two nulls hashes to 0.
        return (key==null ? 0 : key.hashCode()) * 31 + (value==null ? 0 : value.hashCode());
    }

    /** For example "k=v"; used when pairs are joined into a properties argument. */
    @Override
    public String toString() {
        // String concatenation prints a null key or value as "null".
        return key+"="+value;
    }
}
