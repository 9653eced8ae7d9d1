/*
 * A node id whose real addresses are looked up at send time from a PropertiesContext under a
 * property key. resolveFrom maps whatever the key instantiates to an array of addresses. The
 * nested FirstOfMultiple tries several keys in order and uses the first that yields any address.
 * Equality and hashing depend only on the key, or on the key list.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.api.VirtualNodeId;
import com.soltator.util.exception.ExceptionUtils;

import java.util.Arrays;

/**
 * Used to represent messages destined for a node that will be determined at runtime
 * by lookup in the properties.
 */
public class PropertiesDefinedLocationNodeId implements VirtualNodeId {

    private static final long serialVersionUID = 6903608873366106269L;

    public final String key;

    public PropertiesDefinedLocationNodeId(String key) {
        this.key = key;
    }

    @Override
    public Address[] resolveFrom(PropertiesContext properties) {
        // Resolution through the id's own key is required, so a missing context or unusable value
        // throws instead of giving an empty array.
        return resolveFrom(properties, key, true);
    }
    
    /**
     * Useful for subclasses
     */
    public Address[] resolveFrom(PropertiesContext properties, String keyToResolve, boolean required) {
        try {
            if (properties != null) {
                Object result = properties.instantiateFromKey(keyToResolve);
                if (result instanceof Address) {
                    return new Address[] { (Address) result };
                } else if (result instanceof Address[]) {
                    // The array from the context is returned as is, not copied.
                    return (Address[])result;
                } else if (result instanceof BasicNodeId) {
                    return new Address[] { ((BasicNodeId) result).toAddress() };
                } else if (result instanceof NodeId[]) {
                    NodeId[] castResult = (NodeId[])result;
                    Address[] convertedResult = new Address[castResult.length];
                    for (int i=0; i < castResult.length; i++) {
                        // A NodeId that is not a BasicNodeId throws ClassCastException, which is
                        // then wrapped by the catch below.
                        convertedResult[i] = ((BasicNodeId) castResult[i]).toAddress();
                    }
                    return convertedResult;
                } else {
                    if (!required) return new Address[0];
                    throw new IllegalArgumentException("cannot resolve address using key '" + keyToResolve + "', unknown result: " + result);
                }
            } else {
                if (!required) return new Address[0];
                throw new IllegalArgumentException("cannot resolve address using key '" + keyToResolve + "', no properties available");
            }
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime("cannot resolve address using key '" + keyToResolve + "'", e);
        }
    }

    @Override
    public String toString() {
        // Prints the interface name rather than this class's name, so key "x" shows as
        // "VirtualNodeId[x]".
        return VirtualNodeId.class.getSimpleName() + "[" + key + "]";
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof PropertiesDefinedLocationNodeId)
            return this.key.equals(((PropertiesDefinedLocationNodeId) other).key);
        else
            return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public static class FirstOfMultiple extends PropertiesDefinedLocationNodeId {
        private static final long serialVersionUID = 1399772944254787721L;

        public final String[] keys;

        public FirstOfMultiple(String ...keys) {
            // The first key becomes the inherited key; calling this with no keys throws
            // ArrayIndexOutOfBoundsException.
            super(keys[0]);
            this.keys = keys;
        }

        @Override
        public String toString() {
            return VirtualNodeId.class.getSimpleName() + "[" + Arrays.toString(keys) + "]";
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof FirstOfMultiple)
                return Arrays.equals(this.keys, ((FirstOfMultiple) other).keys);
            else
                return false;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(keys);
        }
        
        @Override
        public Address[] resolveFrom(PropertiesContext properties) {
            // Each key is tried as optional. With keys ("a", "b"), where "a" resolves to nothing
            // and "b" to one address, that single address is returned. If no key yields an
            // address, the result is an empty array.
            for (String key : keys) {
                Address[] v = super.resolveFrom(properties, key, false);
                if (v != null && v.length > 0)
                    return v;
            }
            return new Address[0];
        }
    }
}
