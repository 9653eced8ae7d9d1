package com.soltator.util.collections;

import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of key-value pairs where every lookup is a linear scan. Keys may repeat, and null keys
 * and null values are allowed.
 */
public class KeyValuePairArrayList<K, V> extends ArrayList<KeyValuePair<K, V>> implements KeyValuePairList<K, V> {

    private static final long serialVersionUID = 8940560514000459493L;

    /** Appends a key-value pair. */
    @Override
    public void add(K key, V value) {
        // Calls the inherited single-element add, so the pair is appended at the end.
        add(new KeyValuePair<K, V>(key, value));
    }

    @Override
    public void add(int index, K key, V value) {
        add(index, new KeyValuePair<K, V>(key, value));
    }

    /** Finds and returns the value of the first key-value pair for which propertyName equals the given key,
     * otherwise returns null. (NB: if the first matching pair has a null value, then that null will be returned!)
     * @return   null is the return value if no matches, or if the value stored in a pair is null.
     *           If there is the possibility that the stored value will be null, first call getFirstIndex(..)
     *           to check for the index position.
     */
    @Override
    public V getFirst(K key) {
        // A null key needs its own branch because key.equals would throw on null. A null key
        // matches only pairs whose key is null.
        if (key == null) {
            for (KeyValuePair<K, V> e : this)
                if (e.getKey()==null)
                    return e.getValue();
        } else {
            for (KeyValuePair<K, V> e : this)
                if (key.equals(e.getKey()))
                    return e.getValue();
        }
        // Also reached on an empty list, so null here cannot be told apart from a stored null
        // value.
        return null;
    }

    /** As {@link #getFirst(Object)} but returns the value in the last matching pair. */
    @Override
    public V getLast(K key) {
        if (key == null) {
            // Scans from the end so that the last matching pair wins.
            for (int i=size()-1; i>=0; i--)
                if (get(i).getKey()==null)
                    return get(i).getValue();
        } else {
            for (int i=size()-1; i>=0; i--)
                if (key.equals(get(i).getKey()))
                    return get(i).getValue();
        }
        return null;
    }

    @Override
    @NonNull
    public List<V> getAll(K key) {
        // A new list is built on each call. It is empty, never null, when nothing matches.
        List<V> vs = new ArrayList<V>();
        if (key == null) {
            for (KeyValuePair<K, V> e : this)
                if (e.getKey()==null)
                    vs.add(e.getValue());
        } else {
            for (KeyValuePair<K, V> e : this)
                if (key.equals(e.getKey()))
                    vs.add(e.getValue());
        }
        return vs;
    }

    /**
     * Returns -1 when no pair has the key, including on an empty list.
     */
    @Override
    public int getFirstIndex(K key) {
        if (key == null) {
            for (int i=0; i<size(); i++)
                if (get(i).getKey() == null)
                    return i;
        } else {
            for (int i=0; i<size(); i++)
                if (key.equals(get(i).getKey()))
                    return i;
        }
        return -1;
    }

    @Override
    public int getLastIndex(K key) {
        if (key == null) {
            for (int i=size()-1; i>=0; i--)
                if (get(i).getKey() == null)
                    return i;
        } else {
            for (int i=size()-1; i>=0; i--)
                if (key.equals(get(i).getKey()))
                    return i;
        }
        return -1;
    }

    @Override @NonNull
    public List<Integer> getAllIndices(K key) {
        List<Integer> vs = new ArrayList<Integer>();
        if (key == null) {
            for (int i=0; i<size(); i++)
                if (get(i).getKey() == null)
                    vs.add(i);
        } else {
            for (int i=0; i<size(); i++)
                if (key.equals(get(i).getKey()))
                    vs.add(i);
        }
        return vs;
    }

    /** Finds the key-value pairs that have the given value, and returns their keys. */
    @Override
    public List<K> findKeysOf(V value) {
        // Values are compared with equals, or matched against null when value is null. Keys are
        // returned in list order, duplicates included.
        List<K> ks = new ArrayList<K>();
        if (value == null) {
            for (KeyValuePair<K, V> e : this)
                if (e.getValue()==null)
                    ks.add(e.getKey());
        } else {
            for (KeyValuePair<K, V> e : this)
                if (value.equals(e.getValue()))
                    ks.add(e.getKey());
        }
        return ks;
    }

    /** Finds the first key-value pair where propertyName equals the given key, and removes it.
     * @return  true if a mapping was removed; false if there was no matching property-value pair.
     */
    @Override
    public boolean remove(Object obj) {
        // A KeyValuePair argument is removed as a list element. Anything else is cast to K and
        // treated as a key.
        if (obj instanceof KeyValuePair) {
            return super.remove(obj);
        } else {
            K key = (K) obj;
            int index = getFirstIndex(key);
            if (index == -1) return false;
            // Removes by position, so only the first pair with the key goes.
            super.remove(index);
            return true;
        }
    }

    /**
     * Removes the first key-value pair matching the given key and value.
     * @return true if a pair has been removed, or false if there was no match and therefore no removal.
     */
    @Override
    public boolean removeFirst(K key, V value) {
        for (int i=0; i<size(); i++) {
            KeyValuePair<K, V> li = get(i);
            // Both key and value must match, and two nulls count as equal.
            if (equals(key, li.getKey()) && equals(value, li.getValue())) {
                // i is an int, so this calls remove(int) rather than the remove(Object) above.
                remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the last key-value pair matching the given key and value.
     * @return true if a pair has been removed, or false if there was no match and therefore no removal.
     */
    @Override
    public boolean removeLast(K key, V value) {
        for (int i=size()-1; i>=0; i--) {
            KeyValuePair<K, V> li = get(i);
            if (equals(key, li.getKey()) && equals(value, li.getValue())) {
                remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public int removeAll(K key, V value) {
        int numRemoved = 0;
        // Walks backwards so that removing a pair does not shift pairs not yet checked.
        for (int i=size()-1; i>=0; i--) {
            KeyValuePair<K, V> li = get(i);
            if (equals(key, li.getKey()) && equals(value, li.getValue())) {
                remove(i);
                ++numRemoved;
            }
        }
        return numRemoved;
    }

    /**
     * Removes the (first) key-value pair corresponding to the given propertyName.
     * @return the old property value, or null if there was no match and therefore no removal or if the old value was null.
     */
    @Override
    @Nullable("if nothing removed, or if key pointed to value null")
    public V removeFirst(K key) {
        for (int i=0; i<size(); i++) {
            KeyValuePair<K, V> li = get(i);
            if (equals(key, li.getKey())) {
                return remove(i).getValue();
            }
        }
        return null;
    }

    /**
     * Removes the last key-value pair corresponding to the given propertyName.
     * @return the old property value, or null if there was no match and therefore no removal or if the old value was null.
     */
    @Override
    @Nullable("if nothing removed, or if key pointed to value null")
    public V removeLast(K key) {
        for (int i=size()-1; i>=0; i--) {
            KeyValuePair<K, V> li = get(i);
            if (equals(key, li.getKey())) {
                return remove(i).getValue();
            }
        }
        return null;
    }

    @Override
    public int removeAll(K key) {
        int numRemoved = 0;
        for (int i=size()-1; i>=0; i--) {
            KeyValuePair<K, V> li = get(i);
            if (equals(key, li.getKey())) {
                remove(i);
                ++numRemoved;
            }
        }
        return numRemoved;
    }

    /** As {@link List#add(Object)} but removes all previous key-value pairs with the same key.
     *  Ensures uniqueness in the case of multiple key-value pairs with the same key.
     */
    @Override
    public void replaceAtEnd(K key, V value) {
        // Removes every pair with the key and then appends, so the key ends up once and last. For
        // example, [a=1, b=2, a=3] with (a, 4) becomes [b=2, a=4].
        removeAll(key);
        add(key, value);
    }

    @Override
    public void replaceAll(KeyValuePairList<? extends K, ? extends V> vals) {
        // Pairs are applied in order, so if vals repeats a key only its last pair survives.
        for (KeyValuePair<? extends K, ? extends V> pair : vals) {
            replaceAtEnd(pair.getKey(), pair.getValue());
        }
    }

    /**
     * Null-tolerant equality: two nulls are equal, and null never equals a non-null.
     */
    private static boolean equals(Object o1, Object o2) {
        return (o1==null && o2==null) || (o1!=null && o2!=null & o1.equals(o2));
    }

    /**
     * Returns a list containing all the keys, in order, with duplicates (if present).
     */
    @Override
    public List<K> keys() {
        List<K> ks = new ArrayList<K>();
        for (KeyValuePair<K, V> e : this)
            ks.add(e.getKey());
        return ks;
    }

    /**
     * Returns a list containing all the values, in order, with duplicates (if present).
     */
    @Override
    public List<V> values() {
        List<V> vs = new ArrayList<V>();
        for (KeyValuePair<K, V> e : this)
            vs.add(e.getValue());
        return vs;
    }
}
