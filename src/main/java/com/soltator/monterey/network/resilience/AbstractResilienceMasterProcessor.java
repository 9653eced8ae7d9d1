/*
 * Handles resilience-master control messages by decoding each payload into a typed record through
 * the node's properties and passing it to one abstract hook per message type, which subclasses
 * implement. acceptsMessage admits exactly the eight listed types, and processMessage branches on
 * the same strings. The isMaster query is answered right here by sending the hook's result to the
 * manager. Any exception raised while handling a message is reported to the node and then
 * propagated.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.resilience.lossless.MessageDescriptor;
import com.soltator.monterey.network.resilience.lossless.SequenceNumber;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.exception.ExceptionUtils;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractResilienceMasterProcessor implements MessageProcessor.ControlMessageProcessor {
    
    /**
     * Each type listed here needs a matching branch in processMessage. Otherwise it is accepted
     * and then reported as unknown.
     */
    private static final List<String> ACCEPTED_MESSAGE_TYPES = Arrays.asList(
            "resilience.master.addressList",
            "resilience.master.addressList.forced",
            "resilience.master.nodeDownNotifiaction",
            "resilience.master.ack",
            "resilience.master.missedMessages",
            "resilience.master.missedMessagesWrongNode",
            "resilience.master.askForMissedMessages",
            "resilience.master.isMaster");

    private final Node node;
    
    protected AbstractResilienceMasterProcessor(Node node) {
        if (node == null) throw new NullPointerException("Node must not be null");
        this.node = node;
    }

    /**
     * The forced flag is the only difference between the plain and forced address-list messages.
     */
    protected abstract void doUpdateReplicaSet(Dmn1MessageFactory.BackupAddressesRecord record, String correlationId, boolean forced);

    protected abstract void doOnNodeDown(NodeId nodeId, Dmn1NodeType type);

    protected abstract void doOnAck(MessageDescriptor messageDescriptor);

    protected abstract void doOnMissedMessages(MissedMessagesRecord record);

    protected abstract void doOnMissedMessagesWrongNode(MissedMessagesRecord record);

    protected abstract void doOnAskForMissedMessages(SourceId from, SourceId requester, SequenceNumber sinceSeqNum);

    protected abstract boolean doIsSegmentMaster(String segment);

    @Override
    public boolean acceptsMessage(Message msg) {
        return ACCEPTED_MESSAGE_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }
    
    @Override
    public void processMessage(Message msg) {
        try {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            if ("resilience.master.addressList".equals(type)) {
                // The payload is rebuilt as an object by the node's properties. A payload of the
                // wrong type fails the cast, and the resulting exception goes to the catch below.
                Dmn1MessageFactory.BackupAddressesRecord record = (Dmn1MessageFactory.BackupAddressesRecord) node.getProperties().instantiate(msg.getPayload());
                doUpdateReplicaSet(record, msg.getHeader("correlationId"), false);
            } else if ("resilience.master.addressList.forced".equals(type)) {
                Dmn1MessageFactory.BackupAddressesRecord record = (Dmn1MessageFactory.BackupAddressesRecord) node.getProperties().instantiate(msg.getPayload());
                doUpdateReplicaSet(record, msg.getHeader("correlationId"), true);
            } else if ("resilience.master.nodeDownNotifiaction".equals(type)) {
                // The node-down payload is a properties set holding the failed node under
                // "downNode" and its type name under "node.Type". valueOf throws on a name that is
                // not a Dmn1NodeType constant.
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                NodeId failedNode = (NodeId) props.instantiateFromKey("downNode");
                Dmn1NodeType nodeType = Dmn1NodeType.valueOf(props.getProperty("node.Type"));
                doOnNodeDown(failedNode, nodeType);
                
            } else if ("resilience.master.ack".equals(type)) {
                // The ack's descriptor is read from the message itself, not from a payload record.
                MessageDescriptor messageDescriptor = MessageDescriptor.fromAck(msg);
                doOnAck(messageDescriptor);
                
            } else if ("resilience.master.missedMessages".equals(type)) {
                MissedMessagesRecord missedMsgs = (MissedMessagesRecord) node.getProperties().instantiate(msg.getPayload());
                doOnMissedMessages(missedMsgs);
                
            } else if ("resilience.master.missedMessagesWrongNode".equals(type)) {
                MissedMessagesRecord missedMsgs = (MissedMessagesRecord) node.getProperties().instantiate(msg.getPayload());
                doOnMissedMessagesWrongNode(missedMsgs);

            } else if ("resilience.master.askForMissedMessages".equals(type)) {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                // The three values are separate keys in one properties payload and are passed to
                // the hook in from, requester, sinceSeqNum order.
                SourceId requester = (SourceId) props.instantiateFromKey("requester");
                SourceId from = (SourceId) props.instantiateFromKey("from");
                SequenceNumber sinceSeqNum = (SequenceNumber) props.instantiateFromKey("sinceSeqNum");
                doOnAskForMissedMessages(from, requester, sinceSeqNum);
                
            } else if ("resilience.master.isMaster".equals(type)) {
                String segment = msg.getHeader("MediationSegment");
                String correlationId = msg.getHeader("correlationId");
                boolean result = doIsSegmentMaster(segment);
                // The reply echoes the request's correlationId and segment so the manager can pair
                // it with its request.
                node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newIsSegmentMasterResponse(segment, correlationId, node.getAddress(), result), NodeCommunications.ControlDestination.MANAGER);
                
            } else {
                // An unknown type is reported but not thrown.
                node.error("Resilience-master received unknown message type "+type+" ("+msg+")");
            }
        } catch (Exception e) {
            // The failure is reported to the node first, then rethrown as an unchecked exception
            // so that the caller of processMessage sees it.
            node.error(e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
