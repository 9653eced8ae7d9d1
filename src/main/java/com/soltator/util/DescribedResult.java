package com.soltator.util;

/**
 * Immutable pairing of a value with an optional description; the one-argument constructor leaves
 * the description null.
 */
public class DescribedResult<T> {
    
    private final T val;
    private final String description;
    
    public DescribedResult(T val) {
        this(val, null);
    }
    
    public DescribedResult(T val, String description) {
        this.val = val;
        this.description = description;
    }
    
    public T getValue() {
        return val;
    }
    
    public String getDescription() {
        return description;
    }
}
