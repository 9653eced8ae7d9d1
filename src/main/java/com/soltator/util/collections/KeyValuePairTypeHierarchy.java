package com.soltator.util.collections;

import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

import java.util.List;

/**
 * Splits the operations on key-value pair collections into capabilities, which KeyValuePairList
 * combines.
 */
public interface KeyValuePairTypeHierarchy {

    /**
     * Lookups over pairs in their stored order. Keys may repeat and may be null.
     */
    public interface Readable<K, V> extends Iterable<KeyValuePair<K, V>> {

        /** Finds and returns the value of the first key-value pair for which propertyName equals the given key,
         * otherwise returns null. (NB: if the first matching pair has a null value, then that null will be returned!)
         * @return   null is the return value if no matches, or if the value stored in a pair is null.
         *           If there is the possibility that the stored value will be null, first call getFirstIndex(..)
         *           to check for the index position.
         */
        public abstract V getFirst(K key);
    
        /** As {@link #getFirst(Object)} but returns the value in the last matching pair. */
        public abstract V getLast(K key);
    
        /**
         * Values of all pairs with the key, in order. The list is empty rather than null when none
         * match.
         */
        public abstract @NonNull List<V> getAll(K key);
    
        /**
         * Index of the first pair with the key, or -1 if there is none.
         */
        public abstract int getFirstIndex(K key);
    
        public abstract int getLastIndex(K key);
    
        /**
         * All indices of pairs with the key, in ascending order. The list is empty when none
         * match.
         */
        public abstract @NonNull List<Integer> getAllIndices(K key);
    
        /** Finds the key-value pairs that have the given value, and returns their keys. */
        public abstract List<K> findKeysOf(V value);

        /**
         * Returns a list containing all the keys, in order, with duplicates (if present).
         */
        public abstract List<K> keys();
    
        /**
         * Returns a list containing all the values, in order, with duplicates (if present).
         */
        public abstract List<V> values();
    }

    /** Add and append operations. */
    public interface Appendable<K, V> extends Readable<K, V> {

        /** Appends a key-value pair. */
        public abstract void add(K key, V value);

    }

    public interface Insertable<K, V> extends Appendable<K, V> {

        /**
         * Inserts at index, shifting later pairs one place along.
         */
        public abstract void add(int index, K propName, V value);

    }

    /**
     * Removable does not extend Readable. KeyValuePairList takes both.
     */
    public interface Removable<K, V> {

        /** Finds the first key-value pair where propertyName equals the given key, and removes it.
         * @return  true if a mapping was removed; false if there was no matching property-value pair.
         */
        public abstract boolean remove(Object obj);

        /**
         * Removes the first key-value pair matching the given key and value.
         * @return true if a pair has been removed, or false if there was no match and therefore no removal.
         */
        public abstract boolean removeFirst(K key, V value);

        /**
         * Removes the last key-value pair matching the given key and value.
         * @return true if a pair has been removed, or false if there was no match and therefore no removal.
         */
        public abstract boolean removeLast(K key, V value);

        /**
         * Removes every pair matching both key and value and returns how many were removed, which
         * is 0 when none match.
         */
        public abstract int removeAll(K key, V value);

        /**
         * Removes the (first) key-value pair corresponding to the given propertyName.
         * @return the old property value, or null if there was no match and therefore no removal or if the old value was null.
         */
        public abstract @Nullable("if nothing removed, or if key pointed to value null") V removeFirst(K key);

        /**
         * Removes the last key-value pair corresponding to the given propertyName.
         * @return the old property value, or null if there was no match and therefore no removal or if the old value was null.
         */
        public abstract @Nullable("if nothing removed, or if key pointed to value null") V removeLast(K key);

        /**
         * Removes every pair with the key and returns how many were removed.
         */
        public abstract int removeAll(K key);
    }

    public interface Replaceable<K,V> {
        
        /** As {@link List#add(Object)} but removes all previous key-value pairs with the same key.
         *  Ensures uniqueness in the case of multiple key-value pairs with the same key.
         */
        public abstract void replaceAtEnd(K key, V value);
        
        /**
         * Applies replaceAtEnd to each pair of vals in order.
         */
        public abstract void replaceAll(KeyValuePairList<? extends K, ? extends V> vals);
    }
}
