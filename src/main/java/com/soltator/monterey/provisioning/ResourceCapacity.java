/*
 * An immutable, value-compared count of resources that may still be started, with
 * Integer.MAX_VALUE meaning unbounded. The int factories reject negatives and return the shared
 * NONE and UNBOUNDED constants for 0 and MAX_VALUE. add saturates at UNBOUNDED and subtract
 * bottoms out at NONE. A construction string read back through valueOf(String) gives an equal
 * value.
 */
package com.soltator.monterey.provisioning;

import com.soltator.util.javalang.StringConstructible;

import java.io.Serializable;

public final class ResourceCapacity implements Serializable, StringConstructible {
	private static final long serialVersionUID = -4085289226437080710L;

    private static final String UNBOUNDED_CONSTRUCTION_STRING = "unbounded";
    /**
     * Accepted only by valueOf(String); the public String constructor passes it to
     * Integer.parseInt, which throws.
     */
    private static final String NONE_STRING = "none";

    public static final ResourceCapacity UNBOUNDED = new ResourceCapacity(Integer.MAX_VALUE);
    public static final ResourceCapacity NONE = new ResourceCapacity(0);

    public static ResourceCapacity newInstance(int capacity) {
        return valueOf(capacity);
    }
    
    /**
     * For example, valueOf(0) returns NONE, valueOf(Integer.MAX_VALUE) returns UNBOUNDED, and
     * valueOf(-1) throws IllegalArgumentException.
     */
    public static ResourceCapacity valueOf(int capacity) {
        if (capacity < 0)
            throw new IllegalArgumentException("Capacity must not be less than zero: " + capacity);
        
        if (capacity == 0) {
            return NONE;
        } else if (capacity == Integer.MAX_VALUE) {
            return UNBOUNDED;
        } else {
            return new ResourceCapacity(capacity);
        }
    }
    
	/**
	 * Both "none" and "0" give NONE. Any other text that is not an integer makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public static ResourceCapacity valueOf(String capacity) {
        if (UNBOUNDED_CONSTRUCTION_STRING.equals(capacity)) {
            return UNBOUNDED;
        } else if (NONE_STRING.equals(capacity)) {
            return NONE;
        } else {
            int intCapacity = Integer.parseInt(capacity);
            if (intCapacity == 0) {
                return NONE;
            } else if(intCapacity == Integer.MAX_VALUE){
                return UNBOUNDED;
            } else {
                return new ResourceCapacity(intCapacity);
            }
        }
    }
    
	private final int capacity;

	/**
	 * Always builds a new instance, even for 0 or "unbounded"; equals compares values, so such
	 * instances still equal the constants.
	 */
	public ResourceCapacity(String capacity) {
	    if (capacity.equals(UNBOUNDED_CONSTRUCTION_STRING)) {
	        this.capacity = Integer.MAX_VALUE;
	    } else {
	        this.capacity = Integer.parseInt(capacity);
	    }
	}
	
	private ResourceCapacity(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public String getConstructionString() {
		// NONE becomes "0", which valueOf(String) maps back to NONE.
		if (this.equals(UNBOUNDED)) {
			return UNBOUNDED_CONSTRUCTION_STRING;
		} else {
			return ""+capacity;
		}
	}
	
	/**
	 * means that no more are currently allowed to be started.
	 */
	public boolean isNone() {
	    return capacity <= 0;
	}
	
	public boolean isUnbounded() {
	    return this.equals(UNBOUNDED);
	}
	
	public int getCapacity() {
		return capacity;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares only the count, so separately built instances with the same count are equal.
		return (obj instanceof ResourceCapacity) && capacity == ((ResourceCapacity)obj).capacity;
	}
	
	@Override
	public int hashCode() {
		// The count itself is the hash, which is consistent with equals.
		return capacity;
	}
	
	@Override
	public String toString() {
		if (this.equals(UNBOUNDED)) {
			return UNBOUNDED_CONSTRUCTION_STRING;
		} else {
			return ""+capacity;
		}
	}

	public ResourceCapacity add(ResourceCapacity val) {
		// For example, 5 add 7 gives 12. Integer.MAX_VALUE - 1 add 2 is summed as a long, exceeds
		// MAX_VALUE and gives UNBOUNDED instead of wrapping to a negative.
		if (this.equals(UNBOUNDED) || val.equals(UNBOUNDED)) {
			return UNBOUNDED;
		} else if (((long)capacity + (long)val.capacity) > Integer.MAX_VALUE) {
			return UNBOUNDED;
		} else {
			return ResourceCapacity.newInstance(capacity+val.capacity);
		}
	}
	
	public ResourceCapacity subtract(int num) {
		// UNBOUNDED stays unbounded whatever num is. Otherwise, 3 subtract 5 gives -2, which
		// returns NONE.
		if (this.equals(UNBOUNDED)) {
			return UNBOUNDED;
		}
		int newCapacity = capacity - num;
		if (newCapacity <= 0)
			return NONE;
		else
			return ResourceCapacity.newInstance(newCapacity);
	}
}
