/*
 * Sends messages to logical node ids by first turning each id into one or more concrete addresses
 * and then writing to each through the MessageWriter. A virtual id is resolved from the attached
 * node's properties and may yield several addresses. Any other id yields exactly one address.
 * Subclasses reuse resolve for their own sends.
 */
package com.soltator.monterey.node.api;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.MessageWriter;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.util.Loggers;

import java.util.logging.Logger;

public class NodeCommunicationsWriter implements NodeMessageWriter {
    private final static Logger LOG = Loggers.getLoggerForClass();

    protected final Node node;
    protected final MessageWriter writer;

    public NodeCommunicationsWriter(MessageWriter writer, Node node) {
        this.writer = writer;
        this.node = node;
    }

    @Override
    public void sendMessage(Message msg, NodeId destinationNode) {
        Address[] destination = resolve(destinationNode);
        // An empty resolution only logs a warning; the loop below then sends nothing and no
        // exception reaches the caller.
        if (destination.length <= 0) {
            LOG.warning("No valid addresses from " + destinationNode + ", skipping sending message " + msg + " from "
                    + node.getAddress());
        }
        for (Address a : destination) {
            writer.sendMessage(msg, a);
        }
    }

    protected Address[] resolve(NodeId destination) {
        if (destination instanceof VirtualNodeId) {
            PropertiesContext properties = getProperties();
            if (properties == null) {
                throw new IllegalStateException("Properties not available in " + this + "; cannot resolve "
                        + destination);
            }
            return ((VirtualNodeId) destination).resolveFrom(properties);
        } else {
            // Any id that is not virtual must be a BasicNodeId, or this cast throws
            // ClassCastException.
            return new Address[] { ((BasicNodeId) destination).toAddress() };
        }
    }

    /**
     * Returns null when no node is attached, which makes resolve throw IllegalStateException for
     * virtual ids.
     */
    protected PropertiesContext getProperties() {
        if (node == null) {
            return null;
        }
        return node.getProperties();
    }

}
