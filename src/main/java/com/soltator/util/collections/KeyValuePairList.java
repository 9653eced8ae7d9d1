package com.soltator.util.collections;

import java.util.List;

/**
 * A type of list for storing key-value pairs, similar to a map but allowing several pairs with the
 * same key and keeping the order in which pairs were added.
 */
public interface KeyValuePairList<K, V> extends KeyValuePairTypeHierarchy.Insertable<K,V>, KeyValuePairTypeHierarchy.Removable<K,V>, KeyValuePairTypeHierarchy.Replaceable<K,V>, List<KeyValuePair<K, V>> {
}
