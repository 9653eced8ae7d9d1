/*
 * Immutable string identifier for a network, compared and hashed by its string and created only
 * through Factory.
 */
package com.soltator.monterey.clouds;

import com.soltator.util.StringUtils;

import java.io.Serializable;

public final class NetworkId implements Serializable {
    
    private static final long serialVersionUID = -8701997742567914992L;

    public static class Factory {
        public static NetworkId newId() {
            // Random 8-character id from StringUtils; uniqueness is not checked here.
            return new NetworkId(StringUtils.makeRandomId(8));
        }
        public static NetworkId newId(String id) {
            return new NetworkId(id);
        }
    }
    
    private String id;
    
    private NetworkId(String id) {
        // Rejecting null here lets equals, hashCode and toString use id without null checks.
        if (id == null) throw new NullPointerException("Task id must not be null");
        this.id = id;
    }
    
    /** For Serialization */
    private NetworkId() {
    }
    
    public String getId() {
        return id;
    }
    
    @Override
    public String toString() {
        return id;
    }
    
    @Override
    public boolean equals(Object o) {
        return o instanceof NetworkId && id.equals(((NetworkId)o).id);
    }
    
    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
