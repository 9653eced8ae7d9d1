package com.soltator.monterey.node.api;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubCommunications;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Adaptable;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.javalang.JarUrlUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * 
 * Wraps a {@link Communications} for use by nodes and their components. Allows node-specific
 * operations (such as control addressing).
 * 
 */
public class NodeCommunications extends NodeCommunicationsWriter implements WorkrateContributor, Adaptable {

    /**
     * The destinations for control messages.
     */
    public static enum ControlDestination {
        MANAGER {
            @Override
            public NodeId getNodeId() {
                return BasicControlMessageFactory.MANAGER_RAW_NODEID;
            }

            /**
             * Gives the topic, just to be helpful.
             * 
             * It's an implementation detail, and you may wish to avoid referring to it
             * unnecessarily.
             */
            @Override
            public String getTopic() {
                // Topic for broker-routed control messages. Publishers and subscribers must agree
                // on this exact string.
                return "monterey.manager";
            }
        },
        MONITOR {
            @Override
            public NodeId getNodeId() {
                return BasicControlMessageFactory.MONITOR_RAW_NODEID;
            }

            /**
             * Gives the topic, just to be helpful.
             * 
             * It's an implementation detail, and you may wish to avoid referring to it
             * unnecessarily.
             */
            @Override
            public String getTopic() {
                return "monterey.monitor";
            }
        };

        /**
         * The node id to which control messages for this destination should be sent.
         */
        public abstract NodeId getNodeId();

        /**
         * Topic used when a control message is published to a broker address rather than sent
         * directly to a node.
         */
        public abstract String getTopic();
    }

    /**
     * Picks the pub-sub subclass when the comms support it, so callers can cast the result to
     * NodePubSubCommunications to manage subscriptions. Other comms get this base class.
     */
    public static NodeCommunications newInstance(Communications comms, Node node) {
        if (comms instanceof PubSubCommunications) {
            return new NodePubSubCommunications((PubSubCommunications) comms, node);
        } else {
            return new NodeCommunications(comms, node);
        }
    }

    protected final Communications comms;

    public NodeCommunications(Communications comms, Node node) {
        // The same comms object is used as the writer, so sends made by the superclass and the
        // calls below all go to one underlying instance.
        super(comms, node);
        this.comms = comms;
    }

    /**
     * This method is used whenever a control message has to be dispatched to an external source.
     */
    public void sendControlMessage(Message msg, ControlDestination destinationNode) {
        // This sends directly to every resolved address. NodePubSubCommunications overrides it to
        // publish to brokers instead.
        sendMessage(msg, destinationNode.getNodeId());
    }

    /**
     * The same response handler is registered once per resolved address. If resolution gives no
     * addresses, nothing is sent and no warning is logged, unlike sendMessage.
     */
    public void sendMessageExpectingResponse(Message msg, NodeId destNode, Filter<Message> responseFilter,
            CallbackWithResult<Message> responseHandler) {
        // The recipient must respond directly, so it is told this node's address.
        if (node != null && msg.getHeader(BasicControlMessageFactory.REPLY_ADDRESS_HEADER) == null && !(msg instanceof Message.PreSerializedMessage)) {
            msg.addHeader(BasicControlMessageFactory.REPLY_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(node.getAddress()));
        }
        Address[] destination = resolve(destNode);
        for (Address a : destination) {
            comms.sendMessageExpectingResponse(msg, a, responseFilter, responseHandler);
        }
    }

    /** Calls through to the underlying comms */
    public Message nextMessage() {
        return comms.nextMessage();
    }

    /** Disposes of the underlying comms */
    public void dispose() {
        comms.dispose();
    }

    @Override
    public void contributeWorkrateItems(WorkrateReport report) {
        // Comms that do not contribute workrate add nothing to the report.
        if (comms instanceof WorkrateContributor) {
            ((WorkrateContributor) comms).contributeWorkrateItems(report);
        }
    }

    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        // Returns an empty set, never null, when the comms do not report workrate.
        return (comms instanceof WorkrateContributor) ? ((WorkrateContributor) comms).peekWorkrateItems()
                : Collections.<WorkrateItem> emptySet();
    }

    public Communications.MessageCounts peekMessageCounts() {
        return comms.peekMessageCounts();
    }

    public int getIncomingQueueLength() {
        return comms.getIncomingQueueLength();
    }

    @Override
    public <T> T adapt(Class<? extends T> clazz) {
        // Returns the comms itself when it already has the requested type, otherwise asks the
        // comms to adapt. It throws rather than returning null when neither applies. The cast is
        // unchecked.
        if (clazz.isInstance(comms)) {
            return (T) comms;
        } else if (comms instanceof Adaptable) {
            return ((Adaptable) comms).adapt(clazz);
        } else {
            throw new IllegalArgumentException(comms + " of type " + comms.getClass()
                    + " is not adaptable; cannot be adapted to a " + clazz);
        }
    }

}
