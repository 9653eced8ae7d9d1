/*
 * Location constraint that gives the same answer for every location: accepts returns the fixed
 * flag whatever location it is passed, and the text is used only for display. It can be rebuilt
 * from its construction string "value,text", so getConstructionString and the string constructor
 * round-trip.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.util.javalang.StringConstructible;

public class GlobalBinaryLocationConstraint implements LocationConstraint, StringConstructible {

    private static final long serialVersionUID = 1749607113243755326L;
    
    private final boolean value;
    private final String text;
    
    public GlobalBinaryLocationConstraint(boolean value, String text) {
        this.value = value;
        this.text = text;
    }
    
    public GlobalBinaryLocationConstraint(String valueCommaText) {
        // Splits at the first comma, so "true,a,b" gives value true and text "a,b". Input with no
        // comma makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        int split = valueCommaText.indexOf(',');
        String valueS = valueCommaText.substring(0, split);
        String textS = valueCommaText.substring(split+1);
        // parseBoolean yields false for anything other than "true" ignoring case.
        this.value = Boolean.parseBoolean(valueS);
        this.text = textS;
    }

    @Override public String getConstructionString() {
        return value+","+text;
    }
    
    @Override
    public String getFullText() {
        return text;
    }
    
    @Override
    public boolean accepts(MontereyLocation location) {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }
    
    @Override
    public int hashCode() {
        return (value ? 1 : 0);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Only the flag is compared, consistent with hashCode, so two constraints with different
        // text are equal.
        return (obj instanceof GlobalBinaryLocationConstraint) && ((GlobalBinaryLocationConstraint)obj).value==value;
    }
}
