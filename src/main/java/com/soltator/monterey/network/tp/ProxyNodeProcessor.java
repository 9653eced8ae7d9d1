/*
 * Makes a node act as a TP proxy that relays messages to downstream LPP nodes, looked up by their
 * source id. preAttach registers four inner processors and a recorder on the node, then tells the
 * monitor the node has gained TP status; postDetach reports that it lost it. All inner classes
 * share one routing table, downstreamLppAddresses. ProxyUpdateProcessor rewrites it (replace, add
 * or remove), RouterProcessor reads one entry per message, and BroadcastProcessor and
 * RouterSwitchoverProcessor send to every entry. preAttach must run before any message is handled,
 * since node stays null until then.
 */
package com.soltator.monterey.network.tp;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.BasicRecorder;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.proc.ThreadStack;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyNodeProcessor implements MessageProcessor.ControlMessageProcessor, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(ProxyNodeProcessor.class);
    
    /**
     * The outer processor takes only describe requests; the routing, broadcast, update and
     * switchover types are claimed by the inner processors registered in preAttach.
     */
    private static final Collection<String> ACCEPTED_TYPES = Arrays.asList(
            "cloudsoft.dmn1.describe"
            );

    /**
     * Maps each downstream LPP's source id to the node address messages for it are sent to. A
     * ConcurrentHashMap is used so iterating it in sendBroadcast or the describe reply does not
     * throw ConcurrentModificationException while an update changes it.
     */
    private final Map<SourceId, NodeId> downstreamLppAddresses = new ConcurrentHashMap<SourceId, NodeId>();
    /**
     * Set by preAttach; every inner processor reaches communications and properties through this
     * field.
     */
    private BasicNode node;

    private BroadcastProcessor broadcastProcessor;
    private ProxyUpdateProcessor updateProcessor;
    @SuppressWarnings("unused")
    private BasicRecorder recorder;

    public static final String MARK_TRANSITION_TP_BEGIN = "TRANSITION TP HELLO "; 
    public static final String MARK_TRANSITION_TP_END = "TRANSITION TP GOODBYE "; 
    
    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"[@"+node+"]";
    }

    @Override
    public boolean acceptsMessage(Message msg) {
        return ACCEPTED_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }

    @Override
    public void preAttach(@NonNull Node node) {
        // The cast means only a BasicNode can host this processor; any other Node fails here with
        // ClassCastException before anything is registered.
        this.node = (BasicNode) node;

        this.node.addProcessor(new RouterProcessor());
        this.node.addProcessor(this.broadcastProcessor = new BroadcastProcessor());
        this.node.addProcessor(this.updateProcessor = new ProxyUpdateProcessor());
        this.node.addProcessor(new RouterSwitchoverProcessor());
        
        // The recorder is held only in this field and registers its own processors on the same
        // node.
        this.recorder = new BasicRecorder();
        this.recorder.addProcessors((BasicNode)node);
        
        // Sent after the processors are added, so the node already has its handlers when the
        // monitor learns it is a TP.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.TP, node.getAddress()), 
                NodeCommunications.ControlDestination.MONITOR);
    }

    @Override
    public void postDetach(@NonNull Node node) {
        // Mirrors the status message from preAttach, using the TP type and the node's own address.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeLostStatusMessage(Dmn1NodeType.TP, node.getAddress()), 
                NodeCommunications.ControlDestination.MONITOR);
    }

    @Override
    public void processMessage(@NonNull Message message) {
        String type = BasicControlMessageFactory.INSTANCE.getType(message);
        
        if ("cloudsoft.dmn1.describe".equals(type)) {
            // The reply carries the node address and the routing table as it stands when the
            // request arrives.
            Message msg = Dmn1MessageFactory.INSTANCE.newDescribeResponseMessage(
                    new Dmn1MessageFactory.TpDescription(node.getAddress(), downstreamLppAddresses));
            node.getCommunications().sendControlMessage(msg, NodeCommunications.ControlDestination.MONITOR);

        } else {
            // acceptsMessage admits only describe, so reaching this branch means a message was
            // dispatched here without passing that check.
            throw new IllegalStateException("Unexpected message at TP: "
                    + "node=" + node.getAddress() + "; "
                    + "type=" + type + "; "
                    + "msg=" + message);
        }
    }

    public BroadcastProcessor getBroadcastProcessor() {
        return broadcastProcessor;
    }
    
    public ProxyUpdateProcessor getUpdateProcessor() {
        return updateProcessor;
    }
    
    /**
     * Best-effort fan-out: a CommsException for one LPP is logged and the loop goes on. For
     * example, with three LPPs where the second send fails, the first and third still receive the
     * message. Nothing is retried.
     */
    private void sendBroadcast(Message msg) {
        for (NodeId recipientAddress : downstreamLppAddresses.values()) {
            if (recipientAddress == null) {
                continue;
            }
            
            try {
                node.getCommunications().sendMessage(msg, recipientAddress);
            } catch (CommsException e) {
                LOG.log(Level.WARNING, "Error sending broadcast: "
                        + "tp=" + node.getAddress() + "; "
                        + "lpp="+recipientAddress + "; "
                        + "msg=" + msg, e);
            }
        }
    }
    
    /**
     * The two failures are handled differently: a destination missing from the table throws
     * IllegalArgumentException to the caller, while a failed send to a known address is only
     * logged.
     */
    private void sendDirect(Message msg, SourceId destination) {
        NodeId destinationAddress = downstreamLppAddresses.get(destination);
        
        if (destinationAddress != null) {
            try {
                node.getCommunications().sendMessage(msg, destinationAddress);
            } catch (CommsException e) {
                LOG.log(Level.WARNING, "Error sending direct message: "
                        + "tp=" + node.getAddress() + "; "
                        + "lpp="+destinationAddress + "; "
                        + "msg=" + msg, e);
            }
        } else {
            throw new IllegalArgumentException("Unroutable message for unknown LPP: "
                    + "tp=" + node.getAddress() + "; "
                    + "destination=" + destination + "; "
                    + "validDestinations=" + downstreamLppAddresses + "; "
                    + "msg=" + msg);
        }
    }
    
    public class RouterProcessor implements MessageProcessor {
        /**
         * Replies and resilience traffic that go to exactly one LPP, chosen by the message's
         * DestinationAddress header.
         */
        private final Collection<String> acceptedRoutableTypes = Arrays.asList(
                "cloudsoft.dmn1.mediation.Response",
                "resilience.master.ack",
                "resilience.master.askForMissedMessages",
                "resilience.master.missedMessages",
                "resilience.master.missedMessagesWrongNode"
                );

        @Override
        public boolean acceptsMessage(Message msg) {
            return acceptedRoutableTypes.contains(Dmn1MessageFactory.INSTANCE.getType(msg));
        }

        @Override
        public void processMessage(@NonNull Message message) {
            try {
                // The header holds a string form of a SourceId that the node's properties turn
                // back into an object. That object is then used as the routing-table key.
                SourceId destination = (SourceId) node.getProperties().instantiate(message.getHeader("DestinationAddress"));
                sendDirect(message, destination);
            } catch (Exception e) {
                // Rethrows as unchecked, so a lookup miss or an instantiation failure reaches the
                // node's dispatcher instead of being swallowed here.
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    /**
     * Does not do reliable transmission to the attached lpps.
     */
    public class BroadcastProcessor implements MessageProcessor {
        @Override
        public void processMessage(@NonNull Message message) {
            sendBroadcast(message);
        }

        @Override
        public boolean acceptsMessage(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            if ("cloudsoft.dmn1.mediation.Broadcast".equals(type)) {
                return true;
            } else if ("cloudsoft.dmn1.mediation.management.handover.DownstreamFirstFromNew".equals(type)) {
                return true;
            } else if ("cloudsoft.dmn1.mediation.management.handover.DownstreamLastFromOld".equals(type)) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    public class ProxyUpdateProcessor implements MessageProcessor.ControlMessageProcessor {
        private final Collection<String> expectedTypes = new HashSet<String>(Arrays.asList(
                "cloudsoft.dmn1.proxy.SetDownstreamRecipients",
                "cloudsoft.dmn1.proxy.DownstreamRecipientsAdditionalDelta",
                "cloudsoft.dmn1.proxy.DownstreamRecipientsRemovalDelta"
                ));

        @Override
        public boolean acceptsMessage(Message msg) {
            return expectedTypes.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
        }

        @Override
        public void processMessage(@NonNull Message message) {
            try {
                String type = BasicControlMessageFactory.INSTANCE.getType(message);
                
                // A full replacement: clear followed by putAll drops any LPP absent from the new
                // payload.
                if ("cloudsoft.dmn1.proxy.SetDownstreamRecipients".equals(type)) {
                    PropertiesContext properties = node.getProperties().instantiateProperties(message.getPayload());
                    Map<SourceId, NodeId> lpps = propertiesToRoutingTableDelta(properties);
                    
                    downstreamLppAddresses.clear();
                    downstreamLppAddresses.putAll(lpps);
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
                        DmnLoggers.DMN_TOPOLOGY.fine("Downstream recipients addresses for TP "+node.getAddress()+" are now:"+lpps);
                    }
                    
                } else if ("cloudsoft.dmn1.proxy.DownstreamRecipientsAdditionalDelta".equals(type)) {
                    PropertiesContext properties = node.getProperties().instantiateProperties(message.getPayload());
                    Map<SourceId, NodeId> lpps = propertiesToRoutingTableDelta(properties);
                    
                    // A delta merges into the table; an LPP id already present gets its address
                    // overwritten.
                    downstreamLppAddresses.putAll(lpps);
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
                        DmnLoggers.DMN_TOPOLOGY.fine("Downstream recipients addresses for TP "+node.getAddress()+", added "+lpps);
                    }

                } else if ("cloudsoft.dmn1.proxy.DownstreamRecipientsRemovalDelta".equals(type)) {
                    PropertiesContext properties = node.getProperties().instantiateProperties(message.getPayload());
                    Map<SourceId, NodeId> lpps = propertiesToRoutingTableDelta(properties);
                    
                    // Only the keys of the delta are used for removal. The values are still
                    // instantiated by propertiesToRoutingTableDelta, so a bad value fails the
                    // whole removal.
                    downstreamLppAddresses.keySet().removeAll(lpps.keySet());
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
                        DmnLoggers.DMN_TOPOLOGY.fine("Downstream recipients addresses for TP "+node.getAddress()+", removed "+lpps);
                    }

                }
            } catch (Exception e) {
                // Any failure, including an instantiation error, is reported to the node instead
                // of thrown, and the table keeps whatever state it had reached.
                node.error(e);
            }
        }

        /**
         * Keeps only payload keys starting with "lpp:". The rest of the key is instantiated as a
         * SourceId and the value as a NodeId. For example, an entry "lpp:A" = "B" becomes
         * SourceId(A) mapped to NodeId(B), and a key without the prefix is skipped. LinkedHashMap
         * preserves payload order for the topology log.
         */
        private Map<SourceId, NodeId> propertiesToRoutingTableDelta(PropertiesContext properties) throws ReflectionUtils.ReflectionNotFoundException {
            Map<SourceId, NodeId> routingTableDelta = new LinkedHashMap<SourceId, NodeId>();
            
            for (KeyValuePair<String, String> entry : properties) {
                String key = entry.getKey();
                if (key.startsWith("lpp:")) {
                    SourceId lppId = (SourceId) node.getProperties().instantiate(key.substring("lpp:".length()));
                    NodeId nodeId = (NodeId) node.getProperties().instantiate(entry.getValue());
                    routingTableDelta.put(lppId, nodeId);
                }
            }
            
            return routingTableDelta;
        }
    }

    public class RouterSwitchoverProcessor implements MessageProcessor.ControlMessageProcessor {

        @Override
        public boolean acceptsMessage(Message msg) {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            // Both router lifecycle messages come here, and each carries the id of the new route
            // in its payload.
            return "cloudsoft.dmn1.GoodbyeRouter".equals(type) || "cloudsoft.dmn1.HelloRouter".equals(type);
        }

        @Override
        public void processMessage(@NonNull Message message) {
            String type = BasicControlMessageFactory.INSTANCE.getType(message);

            try {
                PropertiesContext props = node.getProperties().instantiateProperties(message.getPayload());
                // The same routeId serves both as the transition id and as the route named in the
                // outgoing messages.
                String newRouteId = props.getProperty("routeId");

                // The two checks are independent, but a type can equal only one of the strings, so
                // at most one handler runs.
                if ("cloudsoft.dmn1.GoodbyeRouter".equals(type)) {
                    onGoodbye(newRouteId);
                }
                if ("cloudsoft.dmn1.HelloRouter".equals(type)) {
                    onHello(newRouteId);
                }

            } catch (Exception e) {
                node.error(e);
            }
        }

        /**
         * Tells each downstream LPP that messages from now on come over the new route.
         */
        private void onHello(String newRouteId) {
            sendBroadcast(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverFirstViaNewMessage(
                    new BasicControlMessageFactory.TransitionId(newRouteId),  newRouteId));
        }

        /**
         * The monitor is told first which downstream addresses are unstable, taken from the
         * table's current values. Only then is the last-via-old marker broadcast to those same
         * LPPs.
         */
        private void onGoodbye(String newRouteId) {
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newRouterSwitchoverDownstreamUnstableMessage(new BasicControlMessageFactory.TransitionId(newRouteId),
                            newRouteId, downstreamLppAddresses.values()), NodeCommunications.ControlDestination.MONITOR);
            sendBroadcast(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverLastViaOldMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId));
        }

    }
}
