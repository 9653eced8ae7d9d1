/*
 * Immutable sequence number that travels as a string header and compares numerically. Parsed
 * values may be -1 or higher, values from the long constructor and from increment must be zero or
 * higher, and NONE, holding -1, stands for no number yet.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.util.javalang.StringConstructible;

import java.io.Serializable;

public final class SequenceNumber implements StringConstructible, Serializable, Comparable<SequenceNumber> {

    private static final long serialVersionUID = -7855941261590418612L;

    /**
     * Built through the private constructor, which skips the range checks.
     */
    public static final SequenceNumber NONE = new SequenceNumber(-1, true);

    private final long num;

    public SequenceNumber(String val) {
        if (val == null) {
            throw new NullPointerException("Sequence number value must not be null");
        }
        try {
            num = Long.parseLong(val);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Sequence number is not a number: " + val);
        }
        // -1 is accepted, so the construction string of NONE parses back to an equal value.
        if (num < -1) {
            throw new IllegalArgumentException("Cannot create sequence number with a negative number: " + val);
        }
    }

    public SequenceNumber(long val) {
        this.num = val;
        if (num < 0) {
            throw new IllegalArgumentException("Cannot create sequence number with a negative number: "+val);
        }
    }

    private SequenceNumber(long val, boolean enforcesPrivate) {
        this.num = val;
    }

    /**
     * @return a new {@link SequenceNumber}, whose value is one greater than this
     */
    public SequenceNumber increment() {
        // NONE.increment() gives 0; incrementing Long.MAX_VALUE wraps to a negative value and
        // throws.
        return new SequenceNumber(num + 1);
    }

    public long toLong() {
        return num;
    }

    @Override
    public String toString() {
        return "" + num;
    }

    public String getConstructionString() {
        return "" + num;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits, so numbers differing by 2^32 share a hash, while equal
        // numbers still hash alike.
        return (int) num;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SequenceNumber && num == ((SequenceNumber) obj).num;
    }

    public int compareTo(SequenceNumber o) {
        return (num == o.num ? 0 : (num < o.num ? -1 : 1));
    }
}
