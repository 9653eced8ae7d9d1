/*
 * Identifies a node by wrapping a comms Address, delegating equality, hashing and toString to that
 * address. It can round-trip through text: getConstructionString renders the address using the
 * default class-loading context, and the String constructor instantiates an Address from such a
 * string through the supplied ClassLoadingContext. A failed class lookup there is rethrown
 * unchecked.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.javalang.StringConstructible;

public class BasicNodeId implements NodeId, StringConstructible.StringConstructibleWithClassLoadingContext {
    private static final long serialVersionUID = -4513397134687115152L;

    private final Address address;
    
    public BasicNodeId(Address addr) {
        this.address = addr;
    }
    
    public BasicNodeId(String addressRep, ClassLoadingContext cl) {
        try {
            this.address = (Address) cl.instantiate(addressRep);
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        // Only another BasicNodeId can be equal, and two ids that both have null addresses compare
        // equal.
        return (obj instanceof BasicNodeId) && 
                (address != null ? address.equals(((BasicNodeId)obj).address) : ((BasicNodeId)obj).address == null);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
    
    public Address toAddress() {
        return address;
    }
    
    @Override
    public String toString() {
        // Concatenation renders a null address as "null" instead of throwing.
        return ""+address;
    }

    @Override
    public String getConstructionString() {
        // Uses the default class-loading context
        return JarUrlUtils.toStringUsingDefaultClassloadingContext(address);
    }
}
