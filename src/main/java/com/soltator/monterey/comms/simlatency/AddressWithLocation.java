/*
 * Wraps another Address with a location label, so that latency can be looked up by location while
 * the wrapped address still names the real endpoint. It is built either from the pair directly or
 * by parsing a string of the form '<location>':<delegate string>, whose delegate part the class
 * loading context instantiates. getConstructionString writes that same form back, but only when
 * the delegate is itself string-constructible. Equality needs both location and wrapped address to
 * match, while hashCode and toString come from the wrapped address alone.
 */
package com.soltator.monterey.comms.simlatency;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.DirectAddress;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.javalang.StringConstructible;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressWithLocation implements DirectAddress, StringConstructible.StringConstructibleWithClassLoadingContext {

    private static final long serialVersionUID = -5349650071551522357L;

    private final String location;
    private final Address delegate;
    /**
     * The location is whatever lies between the leading quotes (it may be empty but cannot contain
     * a quote), and at least one character must follow the colon; for example "'eu':xyz" gives
     * location "eu" and delegate string "xyz".
     */
    private final Pattern regex = Pattern.compile("'([^']*)':(.+)");

    public AddressWithLocation(String location, Address delegate) {
        if (location == null)
            throw new NullPointerException("Location must not be null");
        if (delegate == null)
            throw new NullPointerException("Address must not be null");

        this.location = location;
        this.delegate = delegate;
    }

    public AddressWithLocation(String address, ClassLoadingContext loader) {
        Matcher matcher = regex.matcher(address);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid address: expected '<location>':address but was "+address);
        }

        try {
            this.location = matcher.group(1);
            this.delegate = (Address) loader.instantiate(matcher.group(2));
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    @Override
    public String getConstructionString() {
        // Fail rather than produce a string that the parsing constructor could not turn back into
        // the same delegate.
        if (delegate instanceof StringConstructible) {
            return "'"+location+"':"+JarUrlUtils.toStringUsingDefaultClassloadingContext(delegate);
        } else {
            throw new IllegalStateException("Address is not string-contstrucible because wrapped address is not: "+delegate);
        }
    }

    @Override
    public String toString() {
        // The location is left out, so an AddressWithLocation prints exactly as the address it
        // wraps.
        return ""+delegate;
    }
    
    public Address getWrappedAddress() {
        return delegate;
    }
    
    public String getLocation() {
        return location;
    }
    
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AddressWithLocation)) return false;
        AddressWithLocation o = (AddressWithLocation) other;
        return location.equals(o.location) && delegate.equals(o.delegate);
    }

    @Override
    public int hashCode() {
        // Hashing the delegate alone stays consistent with equals, since equal objects always have
        // equal delegates; two addresses differing only in location share a hash but stay unequal.
        return delegate.hashCode();
    }
}
