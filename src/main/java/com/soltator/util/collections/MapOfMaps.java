/*
 * Stores values under two keys: an outer map goes from the first key to an inner map from the
 * second key to the value. The outer map is a ConcurrentHashMap, and each inner map is a
 * synchronized HashMap created on the first add for its key, under a lock on the outer map.
 * Lookups give an empty map or null for an absent key. unmodifiableCopy returns a read-only
 * snapshot whose add and remove calls throw UnsupportedOperationException.
 */
package com.soltator.util.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapOfMaps<K,K2,V> implements Serializable {

    private static final long serialVersionUID = 4700062171027230530L;

    /**
     * Copies each inner map into a new HashMap, so later changes to orig are not seen; the values
     * themselves are shared.
     */
    public static <K,K2,V> MapOfMaps<K,K2,V> unmodifiableCopy(MapOfMaps<K,K2,V> orig) {
        Map<K,Map<K2,V>> result = new HashMap<K,Map<K2,V>>();
        for (Map.Entry<K,Map<K2,V>> entry : orig.data.entrySet()) {
            result.put(entry.getKey(), Collections.unmodifiableMap(new HashMap<K2,V>(entry.getValue())));
        }
        return new MapOfMaps<K,K2,V>(Collections.unmodifiableMap(result));
    }

    private volatile Map<K,Map<K2,V>> data = new ConcurrentHashMap<K,Map<K2,V>>();
    
    public MapOfMaps() {
    }

    private MapOfMaps(Map<K,Map<K2,V>> orig) {
        this.data = orig;
    }
    
    public boolean containsKey(K key) {
        return data.containsKey(key);
    }
    
    public boolean containsValue(K key, K2 key2) {
        Map<K2,V> vals = data.get(key);
        return vals != null && vals.containsKey(key2);
    }
    
    /**
     * Returns the live inner map, so changes made through it change this object; an absent key
     * gives an immutable empty map.
     */
    public Map<K2,V> get(K key) {
        Map<K2,V> result = data.get(key);
        return (result != null) ? result : Collections.<K2,V>emptyMap();
    }

    public V get(K key, K2 key2) {
        Map<K2,V> result = data.get(key);
        return (result != null) ? result.get(key2) : null;
    }
    
    public void add(K key, K2 key2, V value) {
        Map<K2, V> map = getOrCreateMap(key);
        map.put(key2, value);
    }
    
    public void addAll(K key, Map<K2,V> values) {
        Map<K2, V> map = getOrCreateMap(key);
        map.putAll(values);
    }
    
    public void addAll(MapOfMaps<K,K2,V> other) {
        for (Map.Entry<K,Map<K2,V>> entry : other.data.entrySet()) {
            addAll(entry.getKey(), entry.getValue());
        }
    }
    
    public Map<K2,V> remove(K key) {
        Map<K2,V> result = data.remove(key);
        return (result != null) ? result : Collections.<K2,V>emptyMap();
    }
    
    /**
     * Leaves the inner map in place even when it becomes empty, which is why isEmpty checks the
     * inner maps rather than the outer one.
     */
    public V remove(K key, K2 key2) {
        Map<K2,V> result = data.get(key);
        return (result != null) ? result.remove(key2) : null;
    }
    
    private Map<K2, V> getOrCreateMap(K key) {
        // The lock makes the check and the put one step, so two threads adding under a new key
        // share one inner map.
        synchronized (data) {
            Map<K2, V> result = data.get(key);
            if (result == null) {
                result = Collections.synchronizedMap(new HashMap<K2, V>());
                data.put(key, result);
            }
            return result;
        }
    }

    public boolean isEmpty() {
        for (Map<K2,V> vals : data.values()) {
            if (!vals.isEmpty()) return false;
        }
        return true;
    }

    public List<V> values() {
        List<V> result = new ArrayList<V>();
        synchronized (data) {
            for (Map<K2,V> map : data.values()) {
                result.addAll(map.values());
            }
        }
        return result;
    }
}
