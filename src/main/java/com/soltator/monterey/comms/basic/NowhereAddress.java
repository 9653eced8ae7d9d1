/*
 * An address value meaning no real destination: every instance equals every other, with a fixed
 * hash and the text NOWHERE. The string constructor ignores its argument, so building from
 * getConstructionString gives back an equal address.
 */
package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.DirectAddress;
import com.soltator.util.javalang.StringConstructible;

public final class NowhereAddress implements DirectAddress, StringConstructible {
    private static final long serialVersionUID = 4770663467680905218L;

    public static final NowhereAddress INSTANCE = new NowhereAddress();

    public NowhereAddress() {
    }
    
    public NowhereAddress(String paramIgnored) {
    }

    @Override
    public String toString() {
        return "NOWHERE";
    }
    
    @Override
    public String getConstructionString() {
        return toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj instanceof NowhereAddress;
    }

    @Override
    public int hashCode() {
        return "NOWHERE".hashCode();
    }
}
