/*
 * Turns a node into a mediation router (MR) that forwards tagged messages to the node recorded for
 * each segment. Attaching registers the inner processors and a recorder on the node and tells the
 * monitor the node has gained MR status; detaching tells it the status is lost. The shared routing
 * table maps a segment name (the message tag) to a destination node, and control messages add,
 * replace or remove its entries. A second map holds the handover uid active per segment: while it
 * is set, routed messages carry a routed-by header, and cross-stream-complete or abort messages
 * clear it. Switchover hello and goodbye messages are rebroadcast once to each distinct
 * destination in the table, and describe requests are answered to the monitor with the table and a
 * copy of the active handovers.
 */
package com.soltator.monterey.network.mr;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.comms.basic.UndeliverableMessageException;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.BasicRecorder;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.proc.ThreadStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Passes on messages from other processors (given a known tag on the message).
 */
public class RoutingNodeProcessor implements MessageProcessor, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(RoutingNodeProcessor.class);
    
    public static final String MARK_TRANSITION_MR_BEGIN = "TRANSITION MR HELLO ";
    public static final String MARK_TRANSITION_MR_END = "TRANSITION MR GOODBYE ";

    /**
     * Set only in preAttach; every method and inner processor dereferences it, so none may run
     * before the processor is attached.
     */
    private BasicNode node;

    /**
     * Segment name to the destination node for that segment; a concurrent map, so routing lookups
     * and broadcasts can run while control processors change entries.
     */
    private final Map<String, NodeId> routingTable = new ConcurrentHashMap<String, NodeId>();
    /**
     * Segment name to the uid of the handover currently in progress for it; at most one uid per
     * segment is kept, and a later put replaces the earlier one.
     */
    private final Map<String, String> activeHandoversBySegment = new ConcurrentHashMap<String, String>();
    
    /**
     * Assigned in preAttach so that getUpdateProcessor can hand out the same instance that is
     * registered on the node.
     */
    private RouterUpdateProcessor updateProcessor;
    private BasicRecorder recorder;

    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"["+"@"+node+"]";
    }

    @Override
    public void preAttach(@NonNull Node node) {
        // The cast requires a BasicNode; any other Node implementation fails here with a
        // ClassCastException before anything is registered.
        this.node = (BasicNode) node;
        this.node.addProcessor(updateProcessor = new RouterUpdateProcessor());
        this.node.addProcessor(new RoutingProcessor());
        this.node.addProcessor(new SegmentHandoverRouterUpdateProcessor());
        this.node.addProcessor(new SegmentHandoverCrossStreamCompleteProcessor());
        this.node.addProcessor(new SegmentHandoverAbortedProcessor());
        this.node.addProcessor(new RouterSwitchoverProcessor());
        // The recorder is attached to the same node as the inner processors, after them.
        recorder = new BasicRecorder();
        recorder.addProcessors(this.node);

        // MR status is announced only after all inner processors are installed, so the node can
        // already route and accept updates when the monitor learns of it.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.MR, node.getAddress()), 
                NodeCommunications.ControlDestination.MONITOR);
    }
    
    @Override
    public void postDetach(@NonNull Node node) {
        node.getCommunications().sendControlMessage(
            Dmn1MessageFactory.INSTANCE.newNodeTypeLostStatusMessage(Dmn1NodeType.MR, node.getAddress()), 
            NodeCommunications.ControlDestination.MONITOR);
    }

    @Override
    public boolean acceptsMessage(@NonNull Message msg) {
        // The outer processor accepts only describe requests; routing and topology messages are
        // taken by the inner processors registered in preAttach.
        return BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.describe", msg);
    }

    @Override
    public void processMessage(@NonNull Message msg) {
        String type = BasicControlMessageFactory.INSTANCE.getType(msg);

        if ("cloudsoft.dmn1.describe".equals(type)) {
            // The routing table is passed as the live map, whereas the active handovers are passed
            // as an unmodifiable copy taken at this moment.
            Message resp = Dmn1MessageFactory.INSTANCE.newDescribeResponseMessage(
                    new Dmn1MessageFactory.MrDescription(node.getAddress(), routingTable, CollectionsUtils.unmodifiableCopy(activeHandoversBySegment)));
            node.getCommunications().sendControlMessage(resp, NodeCommunications.ControlDestination.MONITOR);
        } else {
            // Only reachable when processMessage is called for a type that acceptsMessage would
            // have rejected.
            throw new IllegalStateException("Unexpected message at MR: node="+node.getAddress()+"; type="+type+"; msg="+msg);
        }
    }
    
    public RouterUpdateProcessor getUpdateProcessor() {
        return updateProcessor;
    }
    
    private void sendBroadcast(Message msg) {
        // Copying the values into a set sends one copy per distinct destination: with a->M1, b->M1
        // and c->M2 the message goes to M1 and M2, two sends in all.
        Set<NodeId> mNodeAddresses = new HashSet<NodeId>(routingTable.values());
        for (NodeId address : mNodeAddresses) {
            try {
                node.getCommunications().sendMessage(msg, address);
            } catch (CommsException e) {
                DmnLoggers.DMN_TOPOLOGY.log(Level.WARNING, "Error sending broadcast: MR="+ node.getAddress()+"; destination="+address+"; type="+Dmn1MessageFactory.INSTANCE.getType(msg)+"; msg="+msg);
            }
        }
    }
    
    private void sendDirect(Message msg, String segment) {
        NodeId onwardDestination = routingTable.get(segment);
        if (onwardDestination != null) {
            // Messages routed while a handover is active for their segment are stamped with this
            // router's address.
            if (activeHandoversBySegment.get(segment)!=null) {
                msg.addHeader("mediation.routed.by", JarUrlUtils.toStringUsingDefaultClassloadingContext(node.getAddress()));
            }
            try {
                node.getCommunications().sendMessage(msg, onwardDestination);
            } catch (CommsException e) {
                // A failed send is only logged; the message is not retried or reported to the
                // node.
                LOG.log(Level.WARNING, "Error routing message: MR="+node.getAddress()+"; segment="+segment+"; destination="+onwardDestination+"; message="+msg, e);
            }
        } else {
            // With no route, the message is serialised so its bytes can travel inside the
            // undeliverable report; if serialisation fails, whatever bytes were written are still
            // passed on.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                new BasicMessageSerialisation().writeMessage(msg, out);
            } catch (IOException e) {
                LOG.log(Level.WARNING, "unable to serialise message when reporting undeliverable; not including original message "+msg, e);
            }
            String logMessage = "Dropping un-routable message as no entry in routing table: MR="+ node.getAddress()+"; segment="+segment+"; message="+msg; 
            // The drop is reported through the node's error handling rather than thrown to the
            // caller.
            node.error(logMessage, new UndeliverableMessageException(logMessage, out.toByteArray(), null));
        }
    }

    /**
     * Accepts any message that carries a tag, and routes it using that tag as the segment key.
     */
    private class RoutingProcessor implements MessageProcessor {

        @Override
        public boolean acceptsMessage(@NonNull Message msg) {
            return Dmn1MessageFactory.getTagOfMessage(msg) != null;
        }

        @Override
        public void processMessage(@NonNull Message msg) {
            sendDirect(msg, Dmn1MessageFactory.getTagOfMessage(msg));
        }
    }

    /**
     * Applies topology updates to the routing table: full updates and recovery updates merge
     * entries in, and removal updates delete named segments.
     */
    public class RouterUpdateProcessor implements MessageProcessor.ControlMessageProcessor {
        private final List<String> acceptedMessageTypes = Arrays.asList(
                "cloudsoft.dmn1.router.Update", 
                "cloudsoft.dmn1.router.UpdateRemoval", 
                "cloudsoft.dmn1.RouterUpdateRecovery");

        @Override
        public boolean acceptsMessage(Message msg) {
            return acceptedMessageTypes.contains(Dmn1MessageFactory.INSTANCE.getType(msg));
        }

        @Override
        public void processMessage(Message msg) {
            // Table changes are expected to come only from the node's control thread.
            assert RoutingNodeProcessor.this.node.isControlThread();

            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            PropertiesContext properties = null;

            try {
                String transitionId = msg.getHeader("transitionId");
                // If the payload cannot be turned into properties, the catch block reports the
                // failure with "no properties".
                properties = RoutingNodeProcessor.this.node.getProperties().instantiateProperties(msg.getPayload());

                if ("cloudsoft.dmn1.router.Update".equals(type)) {
                    Map<String,NodeId> routingTableDelta = propertiesToRoutingTableDelta(properties);
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) DmnLoggers.DMN_TOPOLOGY.fine("updating routing table: node="+RoutingNodeProcessor.this.node+"; transtion="+transitionId+"; delta="+routingTableDelta);
                    // putAll overwrites entries for the segments named in the delta and leaves all
                    // other segments untouched.
                    routingTable.putAll(routingTableDelta);

                } else if ("cloudsoft.dmn1.router.UpdateRemoval".equals(type)) {
                    Collection<String> segments = properties.getProperties().getAll("segmentName");
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) DmnLoggers.DMN_TOPOLOGY.fine("updating routing table to remove segments: node="+RoutingNodeProcessor.this.node+"; transtion="+transitionId+"; segments="+segments);
                    // Segments not present in the table are ignored; removing them is a no-op.
                    routingTable.keySet().removeAll(segments);

                } else if ("cloudsoft.dmn1.RouterUpdateRecovery".equals(type)) {
                    // The superseded transition id is only logged; a recovery is applied exactly
                    // like a normal update.
                    String supersededTransitionId = msg.getHeader("supersededTransitionId");
                    Map<String,NodeId> routingTableDelta = propertiesToRoutingTableDelta(properties);
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) DmnLoggers.DMN_TOPOLOGY.fine("updating routing table: node="+RoutingNodeProcessor.this.node+"; transition="+transitionId+"; failedTransition="+supersededTransitionId+"; delta="+routingTableDelta);
                    routingTable.putAll(routingTableDelta);

                } else {
                    // An unknown type is reported to the node but not thrown, unlike failures
                    // inside the handling above.
                    RoutingNodeProcessor.this.node.error("Unknown message type "+type+" for router-update ("+msg+")");
                }

            } catch (Exception e) {
                String logMessage = "error procssing router-update "+type+": "+(properties != null ? properties.toString() : "no properties")+"("+msg+")";
                NodeLoggers.MESSAGES.log(Level.WARNING, logMessage, e);
                
                RoutingNodeProcessor.this.node.error(logMessage, e);
                // Failures are logged, reported to the node and then rethrown, so the caller also
                // sees them.
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }

    /**
     * Builds a delta from every property whose key starts with "segment:": a key "segment:orders"
     * maps segment "orders" to the NodeId instantiated from its value; other keys are skipped, and
     * the LinkedHashMap keeps the properties' order.
     */
    private Map<String,NodeId> propertiesToRoutingTableDelta(PropertiesContext properties) throws ReflectionUtils.ReflectionNotFoundException {
        Map<String, NodeId> routingTableDelta = new LinkedHashMap<String, NodeId>();
        for (Iterator<?> iterator = properties.iterator(); iterator.hasNext();) {
            @SuppressWarnings("unchecked")
            KeyValuePair<String,String> entry = (StringKeyValuePair) iterator.next();
            String key = entry.getKey();
            if (key.startsWith("segment:")) {
                String segment = key.substring("segment:".length());
                NodeId nodeId = (NodeId)node.getProperties().instantiate(entry.getValue());
                routingTableDelta.put(segment, nodeId);
            }
        }
        return routingTableDelta;
    }

    /**
     * Handles the start of a segment handover at this router: the route is switched to the new
     * mediator, the handover is recorded as active, and the message is passed on to the old
     * mediator.
     */
    public class SegmentHandoverRouterUpdateProcessor extends ControlMessageProcessorForType {
        public SegmentHandoverRouterUpdateProcessor() {
            super("cloudsoft.dmn1.mediation.management.handover.RouterUpdate");
        }

        @Override
        public void processMessage(Message msg) {
            try {
                PropertiesContext properties = node.getProperties().instantiateProperties(msg.getPayload());
                String segment = properties.getProperty("handover.segment");
                String uid = properties.getProperty("handover.uid");
                NodeId mr = (NodeId) properties.instantiateFromKey("handover.mr");
                NodeId mOld = (NodeId) properties.instantiateFromKey("handover.m.old");
                NodeId mNew = (NodeId) properties.instantiateFromKey("handover.m.new");

                if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER)) DmnLoggers.TRANSITIONS.finer("updating router "+mr+" on handover "+uid+", segment "+segment+" from "+mOld+" to "+mNew);

                // The message must name this node as the router being updated.
                assert node.getAddress().equals(mr);

                // update routing table
                NodeId mOldHere = routingTable.put(segment, mNew);
                // A differing previous destination must equal the stated old one; no previous
                // entry, or one already equal to the new mediator, is only logged as an anomaly.
                if (mOldHere != null && !mOldHere.equals(mNew))
                    assert mOld.equals(mOldHere) : "router had "+mOldHere+" as dest for "+segment+", but handover message specified old as "+mOld;
                else
                    DmnLoggers.TRANSITIONS.fine("anomaly when updating router "+mr+" on handover "+uid+", segment "+segment+" from "+mOld+" to "+mNew+", router thought old mediator was "+mOldHere); 

                // update active handovers
                String oldUid = activeHandoversBySegment.put(segment, uid);
                // A new handover is expected only when none is active for the segment; with
                // assertions off, the new uid silently replaces the old.
                assert oldUid == null : "new handover "+uid+" received at "+node.getAddress()+" while old handover "+oldUid+" seemed active";

                // forward message on
                node.getCommunications().sendMessage(msg, mOld);

            } catch (Exception e) {
                // Any failure, including a failed forward, is wrapped and rethrown with the
                // message attached.
                throw ExceptionUtils.throwRuntime("Cannot process router update "+msg, e);
            }
        }
    }

    /**
     * Ends a handover once cross-streaming is complete, which stops the routed-by header being
     * added for that segment.
     */
    public class SegmentHandoverCrossStreamCompleteProcessor extends ControlMessageProcessorForType {
        public SegmentHandoverCrossStreamCompleteProcessor() {
            super("cloudsoft.dmn1.mediation.management.handover.CrossStreamComplete");
        }

        @Override
        public void processMessage(Message msg) {
            assert node.isControlThread();

            try {
                PropertiesContext properties = node.getProperties().instantiateProperties(msg.getPayload());
                String uid = properties.getProperty("handover.uid");
                String segment = properties.getProperty("handover.segment");
                
                if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER)) DmnLoggers.TRANSITIONS.finer("MR at "+node.getAddress()+" told cross stream complete for handover "+uid);
                // The entry is removed before the uids are compared, so with assertions off even a
                // mismatched uid clears the active handover.
                String oldUid = activeHandoversBySegment.remove(segment);
                if (oldUid == null)
                    DmnLoggers.POLICY_CONFLICT_AT_NODE.info("no handover known at "+node.getAddress()+" when told "+uid+" was ending");
                else
                    assert uid.equals(oldUid) : "ending handover "+uid+" received at "+node.getAddress()+" but seemed "+oldUid+" was active";                    

            } catch (Exception e) {
                // Failures are reported to the node and not rethrown.
                node.error("Cannot process router update "+msg+": "+e, e);
            }
        }
    }

    /**
     * Relays route switchover messages: a hello is broadcast as a first-via-new message, and a
     * goodbye first informs the monitor and then is broadcast as a last-via-old message.
     */
    public class RouterSwitchoverProcessor implements MessageProcessor.ControlMessageProcessor {
        @Override
        public boolean acceptsMessage(Message msg) {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            return "cloudsoft.dmn1.GoodbyeRouter".equals(type) || "cloudsoft.dmn1.HelloRouter".equals(type);
        }

        @Override
        public void processMessage(@NonNull Message msg) {
            try {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                // The route id is used both as the transition id and as the route id of the
                // outgoing messages.
                String newRouteId = props.getProperty("routeId");
                String type = BasicControlMessageFactory.INSTANCE.getType(msg);

                if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION router forwarding "+type+" for new route "+newRouteId);
                }
                
                if ("cloudsoft.dmn1.GoodbyeRouter".equals(type)) {
                    onGoodbye(newRouteId);
                } else if ("cloudsoft.dmn1.HelloRouter".equals(type)) {
                    onHello(newRouteId);
                } else {
                    throw new IllegalStateException("Unexpected message at MR: node="+node.getAddress()+"; type="+type+"; msg="+msg);
                }
            } catch (Exception e) {
                // Any failure, including an unexpected type, is reported to the node and not
                // rethrown.
                node.error(e);
            }
        }
        
        private void onHello(String newRouteId) {
            sendBroadcast(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverFirstViaNewMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId));
        }

        private void onGoodbye(String newRouteId) {
            // Tell the monitor which mediators are currently routed to, then broadcast the goodbye to them
            node.getCommunications().sendControlMessage(
                        Dmn1MessageFactory.INSTANCE.newRouterSwitchoverDownstreamUnstableMessage(
                            new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId, routingTable.values()), 
                        NodeCommunications.ControlDestination.MONITOR);

            sendBroadcast(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverLastViaOldMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId));
        }
    }

    /**
     * Handles an aborted handover: it checks that the segment already routes to the mediator named
     * as new, then drops the active handover mark.
     */
    private class SegmentHandoverAbortedProcessor extends ControlMessageProcessorForType {
        public SegmentHandoverAbortedProcessor() {
            super("cloudsoft.dmn1.mediation.management.handover.Aborted");
        }

        @Override
        public void processMessage(Message msg) {
            assert node.isControlThread();

            try {
                PropertiesContext properties = node.getProperties().instantiateProperties(msg.getPayload());
                String recoveryHandoverId = properties.getProperty("handover.uid");
                String failedHandoverId = properties.getProperty("handover.faileduid");
                String segment = properties.getProperty("handover.segment");
                NodeId mediator = (NodeId) properties.instantiateFromKey("handover.m.new");
                
                // The abort expects the routing table already to point at the recovery's mediator;
                // the table itself is never changed here.
                assert mediator.equals(routingTable.get(segment)): 
                        "mr="+node.getAddress()+"; segment="+segment+"; expectedMediator="+mediator+"; " +
                        "currentMediator="+routingTable.get(segment)+"; failedHandoverId="+failedHandoverId+"; recoveryHandoverId="+recoveryHandoverId;
                
                if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) DmnLoggers.TRANSITIONS.fine("MR aborting active handover: mr="+node.getAddress()+"; segment="+segment+"; expectedMediator="+mediator+"; currentMediator="+routingTable.get(segment)+"; failedHandoverId="+failedHandoverId+"; recoveryHandoverId="+recoveryHandoverId);
                
                // Only the handover mark is cleared; the segment's routing entry stays as it is.
                activeHandoversBySegment.remove(segment);
            } catch (Exception e) {
                node.error("Cannot process router update "+msg+": "+e, e);
            }
        }
    }
}
