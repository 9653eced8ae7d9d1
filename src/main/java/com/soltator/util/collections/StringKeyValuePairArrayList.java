/*
 * A key-value list for Strings whose add(key, value) and addAll overloads copy each incoming pair
 * into a new StringKeyValuePair.
 */
package com.soltator.util.collections;

import java.util.Collection;

public class StringKeyValuePairArrayList extends KeyValuePairArrayList<String, String> implements StringKeyValuePairList {

    private static final long serialVersionUID = -2402389575943422431L;
    
    public StringKeyValuePairArrayList() { }
    /**
     * The raw cast lets a list of any declared types through, and its pairs are then copied as
     * String pairs.
     */
    public StringKeyValuePairArrayList(KeyValuePairList<?,?> list) { addAll((KeyValuePairList) list); }
    public StringKeyValuePairArrayList(KeyValuePair<String,String> first) { add(first); }
    public StringKeyValuePairArrayList(KeyValuePair<String,String> first, KeyValuePair<String,String> second) { add(first); add(second); }
    public StringKeyValuePairArrayList(KeyValuePair<String,String> first, KeyValuePair<String,String> second, KeyValuePair<String,String> ... rest) { add(first); add(second); addAll(rest); }
    public StringKeyValuePairArrayList(Collection<? extends KeyValuePair<String,String>> list) { addAll(list); }
    
    @Override
    public void add(String key, String value) {
        super.add(new StringKeyValuePair(key, value));
    }
    
    @Override
    public boolean addAll(Collection<? extends KeyValuePair<String,String>> c) {
        // Checks for null pairs before adding any, so a rejected collection leaves the list
        // unchanged; the result is true when c held at least one pair.
        if (c.contains(null)) throw new NullPointerException("Key-value pairs must not be null: "+c);
        for (KeyValuePair<String,String> ci : c) {
            add(ci.getKey(), ci.getValue());
        }
        return !c.isEmpty();
    }
    
    /**
     * Unlike the Collection overload there is no null check, so a null element fails at getKey
     * after the earlier elements were already added.
     */
    public boolean addAll(KeyValuePair<String,String> ... c) {
        for (KeyValuePair<String,String> ci : c) {
            add(ci.getKey(), ci.getValue());
        }
        return (c.length>0);
    }
    
    public boolean addAll(KeyValuePairList<String,String> c) {
        for (KeyValuePair<String,String> ci : c) {
            add(ci.getKey(), ci.getValue());
        }
        return !c.isEmpty();
    }
}
