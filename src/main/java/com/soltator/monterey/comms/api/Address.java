package com.soltator.monterey.comms.api;

import java.io.Serializable;

/**
 * A type of destination to be passed e.g. to {@link Communications#sendMessage(Message, Address)}. May have
 * different semantics in different contexts, but understood as an abstracted representation of a node's network 
 * destination. This interface performs a marker role - does not declare any methods, but supertypes extend this 
 * as a matter of typing convenience.<br>
 * <br>
 * General public should not generally have to implemented this directly. 
 * 
 */
public interface Address extends Serializable {
}
