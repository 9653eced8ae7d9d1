/*
 * A key-value pair with String key and value, plus a copy constructor and a static pair factory.
 */
package com.soltator.util.collections;

import com.soltator.util.annotation.Nullable;

public class StringKeyValuePair extends KeyValuePair<String, String> {

    private static final long serialVersionUID = 6231536333435058985L;

    public StringKeyValuePair(String key, String value) {
        super(key, value);
    }
    
    /**
     * Copies key and value out of any String pair.
     */
    public StringKeyValuePair(KeyValuePair<String,String> entry) {
        super(entry.getKey(), entry.getValue());
    }
    
    public static StringKeyValuePair pair(@Nullable String key, @Nullable String value) {
        return new StringKeyValuePair(key, value);
    }
}
