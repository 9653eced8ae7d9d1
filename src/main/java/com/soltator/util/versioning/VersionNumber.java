/*
 * Parses dotted version strings of one to three numeric parts plus an optional trailing qualifier,
 * and orders them. compareTo pads both sides to three parts, compares part by part, and uses
 * string order only to break ties. Equality and hashing use the raw text, so "1.0" and "1.0.0" are
 * unequal although compareTo returns 0 for them.
 */
package com.soltator.util.versioning;

import java.io.Serializable;

public class VersionNumber implements Comparable<VersionNumber>, Serializable {

    private static final long serialVersionUID = 3278236594622791511L;
    
    /**
     * Built through the private constructor, which skips the regex check this text would fail;
     * compareTo ranks it above every other value.
     */
    public final static VersionNumber INFINITE = new VersionNumber("infinite", true);
    
    public final static VersionNumber DEFAULT = new VersionNumber("0.0.0");
    
    final static String VERSION_NUMBER_REGEX = "\\d+(\\.\\d+){0,2}(\\.[0-9a-zA-Z_\\-]+)?";

    
    private final String version;
    
    public VersionNumber(String version) {
        if (version==null) throw new NullPointerException("version must not be null");
        if (!version.matches(VERSION_NUMBER_REGEX))
            throw new IllegalArgumentException("Malformed version number: "+version);
        this.version = version;
    }
    
    private VersionNumber(String version, boolean toMarkAsInternal) {
        this.version = version;
    }

    @Override
    public int compareTo(VersionNumber o) {
        if (equals(o)) return 0;
        if (equals(INFINITE)) return 1;
        if (o.equals(INFINITE)) return -1;
        String[] a = normalize(version).split("\\.");
        String[] b = normalize(o.version).split("\\.");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int c = comparePart(a[i], b[i]);
            if (c != 0) return c;
        }
        // Padding makes every qualifier-free version three parts long, so a longer split means a
        // qualifier: "1.0.0.beta" sorts after "1.0".
        if (a.length != b.length) return a.length - b.length;
        // All parts compared equal, so spelling breaks the tie: "01.2" and "1.2" pad to "01.2.0"
        // and "1.2.0", and '0' < '1' gives a negative result.
        return normalize(version).compareTo(normalize(o.version));
    }
    
    /**
     * Compares all-digit parts by numeric value and any other parts as text.
     */
    private static int comparePart(String x, String y) {
        if (!x.matches("\\d+") || !y.matches("\\d+")) return x.compareTo(y);
        // Leading zeros go but one digit stays, so "007" becomes "7" and "000" becomes "0"; a
        // longer stripped string is then the larger number, e.g. "10" beats "9" on length alone.
        String sx = x.replaceFirst("^0+(?=\\d)", "");
        String sy = y.replaceFirst("^0+(?=\\d)", "");
        if (sx.length() != sy.length()) return sx.length() - sy.length();
        return sx.compareTo(sy);
    }
    
    private String normalize(String orig) {
        String[] parts = orig.split("\\.");
        switch(parts.length) {
        case 1:
            return orig+".0.0";
        case 2:
            return orig+".0";
        default:
            return orig;
        }
    }
    
    @Override
    public int hashCode() {
        return version.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof VersionNumber) && ((VersionNumber)obj).version.equals(version);
    }
    
    @Override
    public String toString() {
        return version;
    }
}
