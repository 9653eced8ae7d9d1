/*
 * Adds publish-subscribe operations on top of the node communications wrapper. The constructor
 * accepts only PubSubCommunications, which is why the inherited comms field can be cast to that
 * type in every method. Router and destination ids are resolved to addresses with the inherited
 * resolve before any call reaches the comms layer. Control messages are split by address kind, so
 * one destination can be reached partly by topic publication and partly by direct send.
 */
package com.soltator.monterey.node.api;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.BrokerAddress;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubCommunications;
import com.soltator.util.Loggers;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodePubSubCommunications extends NodeCommunications {
    private static final Logger LOG = Loggers.getLogger(NodePubSubCommunications.class);
    
    public NodePubSubCommunications(PubSubCommunications comms, Node node) {
        super(comms, node);
    }

    public void addSubscriptions(Collection<String> topics, Collection<NodeId> upstreamRouters) {
        // A LinkedHashSet drops addresses that several routers share while keeping router order;
        // for example, routers resolving to [A, B] and [B, C] give A, B, C, so the comms layer is
        // asked once per address.
        Collection<Address> addresses = new LinkedHashSet<Address>();
        for (NodeId node : upstreamRouters) {
            addresses.addAll(Arrays.asList( resolve(node) ));
        }
        // The guard avoids building the long log string when FINE logging is off.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Adding subscription: topics="+topics+"; routers="+upstreamRouters+"; addresses="+addresses);
        }
        ((PubSubCommunications)comms).addSubscriptions(topics, addresses);
    }

    public void removeSubscriptions(Collection<String> topics, Collection<NodeId> upstreamRouters) {
        Collection<Address> addresses = new LinkedHashSet<Address>();
        for (NodeId node : upstreamRouters) {
            addresses.addAll(Arrays.asList( resolve(node) ));
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Removing subscription: topics="+topics+"; routers="+upstreamRouters+"; addresses="+addresses);
        }
        ((PubSubCommunications)comms).removeSubscriptions(topics, addresses);
    }

    public void publish(String topic, NodeId router, Message msg) {
        Address[] addresses = resolve(router);
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Publishing: topic="+topic+"; router="+router+"; addresses="+Arrays.toString(addresses)+"; msg="+msg);
        }
        // The message is published once for each address the router resolves to.
        for (Address address : addresses) {
            ((PubSubCommunications)comms).publish(topic, address, msg);
        }
    }
    
    @Override
    public void sendControlMessage(Message msg, ControlDestination destination) {
        Address[] addresses = resolve(destination.getNodeId());
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Sending control message: destination="+destination.getNodeId()+"; addresses="+Arrays.toString(addresses)+"; msg="+msg);
        }
        // A broker receives the message on the destination's topic, for example "monterey.manager"
        // for MANAGER, while a plain node address gets it through the writer directly.
        for (Address address : addresses) {
            if (address instanceof BrokerAddress) {
                // destination address is a broker; so publish to the control topic
                ((PubSubCommunications)comms).publish(destination.getTopic(), address, msg);
            } else {
                // destination address is a node; so send directly
                writer.sendMessage(msg, address);
            }
        }
    }
}
