/*
 * Parses either a single version, meaning that version and everything above it, or a bracketed
 * pair such as "[a,b)", where a square bracket makes that end inclusive. The constructor validates
 * the whole string, splits at the comma and builds both bounds as VersionNumber. contains tests a
 * version against each bound with VersionNumber.compareTo. Equality and hashing use fullRange, the
 * text rebuilt from the parsed bounds and brackets.
 */
package com.soltator.util.versioning;

import java.io.Serializable;

public class VersionNumberRange implements Serializable {

    private static final long serialVersionUID = -6583722857128933363L;

    public final static VersionNumberRange DEFAULT = new VersionNumberRange("0.0.0");

    private static final String VERSION_NUMBER_RANGE_REGEX = "("+VersionNumber.VERSION_NUMBER_REGEX+
            "|(\\[|\\()\\d+(\\.\\d+){0,2}(\\.[0-9a-zA-Z_\\-]+)?,\\d+(\\.\\d+){0,2}(\\.[0-9a-zA-Z_\\-]+)?(\\]|\\)))";
            
    private final VersionNumber min;
    private final VersionNumber max;
    private final boolean minInclusive;
    private final boolean maxInclusive;
    private final String range;
    private final String fullRange;

    public VersionNumberRange(String range) {
        if (range==null) throw new NullPointerException("Range must not be null");
        if (!range.matches(VERSION_NUMBER_RANGE_REGEX))
            throw new IllegalArgumentException("Malformed version number range: "+range);
            
        int commaIndex = range.indexOf(",");
        char firstChar = range.charAt(0);
        char lastChar = range.charAt(range.length() - 1);
        
        if ('[' == firstChar || '(' == firstChar) { 
            this.minInclusive = '[' == firstChar;
            this.maxInclusive = ']' == lastChar;
            // The regex allows no comma inside either version, so the single indexOf result
            // separates min from max.
            this.min = new VersionNumber(range.substring(1, commaIndex));
            this.max = new VersionNumber(range.substring(commaIndex+1, range.length() - 1)); 
        } else {
            this.minInclusive = true;
            this.min = new VersionNumber(range);
            // INFINITE compares above every other version, so contains accepts anything at or
            // above min except INFINITE itself, which compareTo treats as equal to this exclusive
            // max.
            this.max = VersionNumber.INFINITE;
            this.maxInclusive = false;
        }
        this.range = range;
        // An identity check suffices: only the plain-version branch assigns INFINITE, and
        // bracketed bounds must start with a digit.
        if (max == VersionNumber.INFINITE) {
            this.fullRange = min.toString();
        } else {
            this.fullRange = (this.minInclusive ? "[" : "(") +
                    this.min +
                    "," +
                    this.max +
                    (this.maxInclusive ? "]" : ")");
        }
    }
    
    public VersionNumber getMin() {
        return min;
    }
    
    public VersionNumber getMax() {
        return max;
    }
    
    public boolean isMinInclusive() {
        return minInclusive;
    }
    
    public boolean isMaxInclusive() {
        return maxInclusive;
    }
    
    public boolean contains(VersionNumber version) {
        // For "[1.0,2.0)", 1.5 passes both tests while 2.0 fails the exclusive max because
        // compareTo returns 0; "2.0.0" fails too, since padding makes it compare as 0 against
        // "2.0".
        boolean minok = minInclusive ? min.compareTo(version) <= 0 : min.compareTo(version) < 0;
        boolean maxok = maxInclusive ? max.compareTo(version) >= 0 : max.compareTo(version) > 0;
        return minok && maxok;
    }
    
    public String toFullString() {
        return fullRange;
    }
    
    public String toString() {
        return range;
    }
    
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof VersionNumberRange) && fullRange.equals(((VersionNumberRange)obj).fullRange); 
    }
    
    @Override
    public int hashCode() {
        return fullRange.hashCode();
    }
}
