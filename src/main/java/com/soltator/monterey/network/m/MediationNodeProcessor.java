/*
 * Mediator for socket comms that keeps a handler per segment in segmentsHere and moves a segment
 * between mediators without reordering its requests. The old side swaps the live handler for a
 * Forwarder, kept in departures under the handover id, sends the state and forwards later
 * requests. The new side builds an Arrival in arrivals from its upstream routers and holds
 * requests that each router sends directly. It releases them once the old side confirms that
 * router. State, router-update and router-complete go through DataplaneProcessorForType so they
 * keep their place among requests, while begin, cross-stream-complete and router switchover are
 * control messages. When the last router completes, the routers, the old mediator and the manager
 * are told.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.JarUrlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mediator role on socket (uni-directional) comms. Requests arrive from the routers (MRs),
 * go to the segment's service, and its responses and broadcasts go downstream to the proxy (TP)
 * named in the init as the delivery proxy.
 * <p>
 * Handover of a segment from this mediator (old) to another (new):
 * <ol>
 * <li>The manager sends handover-Begin to the old mediator. It shuts the segment's service down,
 *     sends the state to the new mediator, sends last-from-old downstream, and from then on forwards
 *     the segment's requests to the new mediator.
 * <li>The new mediator resumes the service from the state, sends first-from-new downstream (its
 *     responses carry the handover id, so LPPs buffer them until last-from-old arrives), and sends a
 *     router-update to each of its upstream routers.
 * <li>Each router switches the segment to the new mediator and passes the router-update on to the
 *     old mediator, which then tells the new one that this router is complete. Until then the new
 *     mediator holds back requests that came straight from that router, so that requests forwarded
 *     by the old mediator are processed first.
 * <li>When every router is complete, the new mediator sends cross-stream-complete to the routers and
 *     the old mediator, and each mediator reports its side complete to the manager.
 * </ol>
 */
public class MediationNodeProcessor extends AbstractMediationNodeProcessor {

    private static final Logger LOG = Loggers.getLogger(MediationNodeProcessor.class);

    /**
     * Routers that send requests here, filled by the init. It is a copy-on-write set, so iterating
     * it while building an Arrival or sending cross-stream-complete never sees a concurrent
     * change. Every arrival waits for each of these routers.
     */
    private final Set<NodeId> upstreamRouters = new CopyOnWriteArraySet<NodeId>();
    
    /** Segments arriving here, keyed by segment. */
    private final Map<String, Arrival> arrivals = new ConcurrentHashMap<String, Arrival>();
    
    /** Segments departing from here, keyed by handover id. */
    private final Map<String, Forwarder> departures = new ConcurrentHashMap<String, Forwarder>();

    public MediationNodeProcessor() {
    }

    /**
     * Registers the handover and router-switchover processors after the base attach has set
     * this.node. One reset processor class is registered twice, once per message type.
     */
    @Override
    public void preAttach(Node node) {
        super.preAttach(node);
        this.node.addProcessor(new HandoverBeginProcessor());
        this.node.addProcessor(new HandoverStateProcessor());
        this.node.addProcessor(new HandoverRouterUpdatedProcessor());
        this.node.addProcessor(new HandoverRouterCompleteProcessor());
        this.node.addProcessor(new HandoverCrossStreamCompleteProcessor());
        this.node.addProcessor(new RouterSwitchoverProcessor());
        this.node.addProcessor(new RouterResetProcessor(Dmn1MessageFactory.ROUTER_SWITCHOVER_ON_OLD_ROUTER_FAILURE_MESSAGE_TYPE));
        this.node.addProcessor(new RouterResetProcessor(Dmn1MessageFactory.ROUTER_SWITCHOVER_RECOVERY_MESSAGE_TYPE));
    }

    /**
     * Resolves every upstream-router address from the init into upstreamRouters, where duplicates
     * collapse, and only then announces to the monitor that this node is a mediator.
     */
    @Override
    protected InitProcessor newInitProcessor() {
        return new InitProcessor() {
            @Override
            protected void doInit(PropertiesContext props) {
                for (String address : props.getProperties().getAll(Dmn1MessageFactory.MEDIATION_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY)) {
                    upstreamRouters.add((NodeId) instantiate(address));
                }
                node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.M, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
            }
        };
    }

    @Override
    protected HandlerForClientProcessor newClientProcessor(SegmentProcessorState processorState) {
        return new SegmentHandler(processorState);
    }

    /**
     * Masters a segment with empty state and no transfer from another mediator; a segment already
     * really here is only logged. Resilience is told first with no prior state. The handler is
     * then tagged with the transition id so its downstream messages carry it. Only after it is in
     * segmentsHere is the monitor told the segment arrived, with no previous mediator.
     */
    @Override
    public void becomeMasterImmediately(String segment, String transitionId) {
        assert node.isControlThread();
        MediationSegmentHandler existing = segmentsHere.get(segment);
        if (existing != null && existing.isReallyHere()) {
            LOG.info("Segment already mastered at mediator when told to become master: segment="+segment+"; mediator="+node.getAddress()+"; transitionId="+transitionId);
            return;
        }
        resilience.onMasteringSegment(segment, null, null);
        HandlerForClientProcessor handler = newClientProcessor(SegmentProcessorState.emptyState(segment));
        handler.setActiveHandover(transitionId);
        segmentsHere.put(segment, handler);
        node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentArrivedStatusMessage(segment, null, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
    }

    /**
     * Handover messages that must stay in order with the requests (not control messages).
     */
    private abstract static class DataplaneProcessorForType implements MessageProcessor {
        /**
         * The single message type accepted, checked through the message factory; subclasses supply
         * processMessage.
         */
        private final String type;

        DataplaneProcessorForType(String type) {
            this.type = type;
        }

        @Override
        public boolean acceptsMessage(Message msg) {
            return Dmn1MessageFactory.INSTANCE.isType(type, msg);
        }
    }

    /**
     * Sends to the current downstream router directly, unlike SegmentHandler.sendDownstream, which
     * tags messages with the handover id and sends through the segment context handler; the
     * handover markers use this path.
     */
    private void sendDownstreamDirect(Message msg) {
        node.getCommunications().sendMessage(msg, getDownstreamRouter());
    }

    /**
     * Turns a router address from a header into a NodeId that can be compared with the pending
     * routers of an Arrival.
     */
    private NodeId toNodeId(String address) {
        return (NodeId) instantiate(address);
    }

    /**
     * A segment mastered here. Its responses and broadcasts go downstream through resilience,
     * tagged with the id of the handover that brought the segment here (if any).
     */
    public class SegmentHandler extends HandlerForClientProcessor {
        /**
         * Handover id stamped onto downstream messages; volatile so a change is seen by whichever
         * thread sends downstream.
         */
        private volatile String activeHandoverId;

        public SegmentHandler(SegmentProcessorState processorState) {
            super(processorState);
        }

        /**
         * Reads the id once, so the null check and the header use the same value even if
         * setActiveHandover runs meanwhile. With no handover the message goes out untagged.
         */
        @Override
        public void sendDownstream(Message msg) {
            String handoverId = activeHandoverId;
            if (handoverId != null) msg.addHeader(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_UID_HEADER, handoverId);
            getSegmentContextHandler().send(msg);
        }

        /**
         * While the segment is arriving, a request routed directly by a router that has not yet
         * completed is taken by the Arrival instead of being processed. Forwarded requests and
         * requests without a router header pass straight through.
         */
        @Override
        public void processMediationRequest(Message msg) {
            Arrival arrival = arrivals.get(segmentName);
            if (arrival != null && arrival.holdIfNecessary(msg)) return;
            super.processMediationRequest(msg);
        }

        @Override
        public void setActiveHandover(String uid) {
            activeHandoverId = uid;
        }

        @Override
        public String getActiveHandoverId() {
            return activeHandoverId;
        }

        /**
         * True from the moment the state is accepted until the last upstream router completes and
         * onArrivalComplete removes the Arrival.
         */
        @Override
        public boolean isArriving() {
            return arrivals.containsKey(segmentName);
        }
    }

    /**
     * Stands for a segment that has departed: forwards its requests to the new mediator until every
     * router has switched over.
     */
    private class Forwarder extends WorkrateHolderOnly {
        /**
         * Handover id under which this sits in departures; the cross-stream-complete carrying this
         * id retires it.
         */
        private final String uid;
        private final String segment;
        private final NodeId newMediator;
        /**
         * The shut-down handler. It is passed to the workrate holder and kept so the holder that
         * replaces this Forwarder can carry its workrate on.
         */
        private final MediationSegmentHandler oldHandler;

        Forwarder(String uid, String segment, NodeId newMediator, MediationSegmentHandler oldHandler) {
            super(segment, oldHandler);
            this.uid = uid;
            this.segment = segment;
            this.newMediator = newMediator;
            this.oldHandler = oldHandler;
        }

        /**
         * Marks the request as forwarded and records this node as the forwarder, so the new
         * mediator's Arrival never holds it, then sends it to the new mediator.
         */
        @Override
        public void processMediationRequest(Message msg) {
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) 
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION forwarding request for departed segment: segment="+segment+"; handover="+uid+"; to="+newMediator+"; user="+msg.getHeader(Dmn1MessageFactory.USER_HEADER));
            msg.addHeader(Dmn1MessageFactory.FORWARDED_PROPERTY, Boolean.TRUE.toString());
            msg.addHeader(Dmn1MessageFactory.FORWARDED_BY_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(node.getAddress()));
            node.getCommunications().sendMessage(msg, newMediator);
        }

        /**
         * The segment's last stats are reported by the holder that replaces this once the
         * handover is complete.
         */
        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            return null;
        }

        @Override
        public boolean isDeparting() {
            return true;
        }
    }

    /**
     * A segment arriving here: requests that came straight from a router are held until the old
     * mediator says that router has switched (all requests it passed on from there are then
     * processed).
     */
    private class Arrival {
        private final String uid;
        private final String segment;
        /**
         * Receives cross-stream-complete once every router has completed.
         */
        private final NodeId oldMediator;
        /**
         * Routers not yet confirmed by the old mediator, copied from upstreamRouters when the
         * state arrives.
         */
        private final Set<NodeId> pendingRouters;
        /**
         * Held requests per router, each list in the order its requests were held; each router's
         * list is released on its own when that router completes.
         */
        private final Map<NodeId, List<Message>> held = new LinkedHashMap<NodeId, List<Message>>();

        Arrival(String uid, String segment, NodeId oldMediator, Collection<NodeId> routers) {
            this.uid = uid;
            this.segment = segment;
            this.oldMediator = oldMediator;
            this.pendingRouters = new LinkedHashSet<NodeId>(routers);
        }

        /**
         * Returns true when the request has been held and must not be processed now. For example,
         * with R1 and R2 pending, a request routed by R1 without a forwarded header is held. The
         * same request with the forwarded header, or routed by R3, or sent after R1 completes,
         * returns false and is processed at once.
         */
        boolean holdIfNecessary(Message msg) {
            if (msg.getHeader(Dmn1MessageFactory.FORWARDED_PROPERTY) != null) return false;
            String routedBy = msg.getHeader(Dmn1MessageFactory.ROUTED_BY_PROPERTY);
            if (routedBy == null) return false;
            NodeId router = toNodeId(routedBy);
            if (!pendingRouters.contains(router)) return false;
            List<Message> msgs = held.get(router);
            if (msgs == null) held.put(router, msgs = new ArrayList<Message>());
            msgs.add(msg);
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) 
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION holding request until router complete: segment="+segment+"; handover="+uid+"; router="+router+"; user="+msg.getHeader(Dmn1MessageFactory.USER_HEADER));
            return true;
        }

        /**
         * @return the requests held for that router, to be processed now
         */
        List<Message> onRouterComplete(NodeId router) {
            // Completing a router that is not pending yields an empty list and leaves the other
            // routers waiting.
            pendingRouters.remove(router);
            List<Message> result = held.remove(router);
            return (result != null) ? result : new ArrayList<Message>();
        }

        /**
         * Also true straight away when there were no upstream routers, so such an arrival
         * completes as soon as the state is accepted.
         */
        boolean isComplete() {
            return pendingRouters.isEmpty();
        }
    }

    /**
     * At the old mediator: starts a handover.
     */
    private class HandoverBeginProcessor extends ControlMessageProcessorForType {
        HandoverBeginProcessor() {
            super(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_BEGIN_MESSAGE_TYPE);
        }

        /**
         * Runs on the control thread and fails unless a client handler really masters the segment
         * here. The handler is shut down first to yield its state, then resilience and metric
         * state are taken. The Forwarder replaces the handler in segmentsHere before any message
         * goes out, so requests arriving after this point are forwarded instead of reaching a
         * stopped handler.
         */
        @Override
        public void processMessage(Message msg) {
            assert node.isControlThread();
            PropertiesContext props = instantiateProperties(msg);
            String uid = props.getProperty(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID);
            String segment = props.getProperty(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT);
            NodeId mOld = (NodeId) instantiateProperty(props, Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_OLD);
            NodeId mNew = (NodeId) instantiateProperty(props, Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW);
            BasicControlMessageFactory.TransitionId transitionId = new BasicControlMessageFactory.TransitionId(uid);

            MediationSegmentHandler handler = segmentsHere.get(segment);
            if (handler == null || !handler.isReallyHere() || !(handler instanceof HandlerForClientProcessor)) {
                throw new IllegalStateException("Cannot hand over segment not mastered here: segment="+segment+"; mediator="+node.getAddress()+"; handler="+handler+"; handover="+uid);
            }
            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) 
                DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION mediator handing over segment: segment="+segment+"; handover="+uid+"; old="+mOld+"; new="+mNew);

            Serializable state = handler.shutdown();
            ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState resilienceState = resilience.onStoppedMasteringSegment(segment);
            MetricHandoverState metricState = ((HandlerForClientProcessor) handler).getMetricHandoverState();

            // Registered under the handover id in departures so cross-stream-complete can find it,
            // and under the segment in segmentsHere so new requests reach it.
            Forwarder forwarder = new Forwarder(uid, segment, mNew, handler);
            departures.put(uid, forwarder);
            segmentsHere.put(segment, forwarder);

            // The state goes first to the new mediator. Then last-from-old goes downstream
            // directly, untagged and outside resilience, and last of all the monitor learns the
            // segment departed.
            node.getCommunications().sendMessage(
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverState(transitionId, mOld, mNew, segment, state, resilienceState, metricState), mNew);
            sendDownstreamDirect(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamLastFromOld(transitionId, uid, segment));
            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentDepartedStatusMessage(segment, mOld, mNew), NodeCommunications.ControlDestination.MONITOR);
        }
    }

    /**
     * At the new mediator: the segment's state has arrived.
     */
    private class HandoverStateProcessor extends DataplaneProcessorForType {
        HandoverStateProcessor() {
            super(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_STATE_MESSAGE_TYPE);
        }

        /**
         * The Arrival is registered before the handler enters segmentsHere, so the handler's first
         * request already finds it and can be held. If resilience or handler creation throws, the
         * Arrival is removed again so the segment does not stay marked as arriving.
         */
        @Override
        public void processMessage(Message msg) {
            Dmn1MessageFactory.StateTransferRecord record = (Dmn1MessageFactory.StateTransferRecord) instantiatePayload(msg);
            String uid = record.getId();
            String segment = record.getSegment();
            NodeId mOld = record.getSourceNode();
            BasicControlMessageFactory.TransitionId transitionId = new BasicControlMessageFactory.TransitionId(uid);
            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) 
                DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION mediator accepting segment: segment="+segment+"; handover="+uid+"; old="+mOld+"; new="+node.getAddress()+"; routers="+upstreamRouters);

            Arrival arrival = new Arrival(uid, segment, mOld, upstreamRouters);
            arrivals.put(segment, arrival);
            try {
                resilience.onMasteringSegment(segment, record.getResilienceState(), record.getState());
                HandlerForClientProcessor handler = newClientProcessor(SegmentProcessorState.handoverState(record));
                handler.setActiveHandover(uid);
                segmentsHere.put(segment, handler);
            } catch (RuntimeException e) {
                arrivals.remove(segment);
                throw e;
            }

            // First-from-new goes downstream only once the handler is in place; the handler's
            // later responses carry the handover id set above.
            sendDownstreamDirect(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamFirstFromNew(transitionId, uid, segment));
            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentArrivedStatusMessage(segment, mOld, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);

            // Each pending router gets a router-update naming the old and new mediator. The router
            // passes it on to the old mediator, whose answer comes back here as router-complete.
            for (NodeId router : arrival.pendingRouters) {
                node.getCommunications().sendMessage(
                        Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverUpdateRouter(transitionId, router, segment, mOld, node.getAddress()), router);
            }
            // With no upstream routers no router-complete will ever arrive, so the arrival is
            // completed here.
            if (arrival.isComplete()) onArrivalComplete(arrival);
        }
    }

    /**
     * At the old mediator: a router has switched the segment to the new mediator (and passed the
     * update on after every request it sent here).
     */
    private class HandoverRouterUpdatedProcessor extends DataplaneProcessorForType {
        HandoverRouterUpdatedProcessor() {
            super(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_UPDATE_ROUTER_MESSAGE_TYPE);
        }

        /**
         * Turns the router's update into a router-complete for the new mediator. As a dataplane
         * message it is handled after the requests that router sent here before the update, so
         * those have already been forwarded.
         */
        @Override
        public void processMessage(Message msg) {
            PropertiesContext props = instantiateProperties(msg);
            String uid = props.getProperty(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID);
            String segment = props.getProperty(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT);
            NodeId router = (NodeId) instantiateProperty(props, Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_ROUTER);
            NodeId mNew = (NodeId) instantiateProperty(props, Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW);
            node.getCommunications().sendMessage(
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCompleteForUpstreamRouter(new BasicControlMessageFactory.TransitionId(uid), uid, segment, router), mNew);
        }
    }

    /**
     * At the new mediator: the old mediator has passed on every request of that router.
     */
    private class HandoverRouterCompleteProcessor extends DataplaneProcessorForType {
        HandoverRouterCompleteProcessor() {
            super(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_COMPLETE_FOR_UPSTREAM_ROUTER);
        }

        /**
         * Releases the held requests of that router into the segment's current handler, in the
         * order they were held, after the requests the old mediator forwarded from it. A segment
         * that is not arriving is an error, and the router that completes last triggers
         * onArrivalComplete.
         */
        @Override
        public void processMessage(Message msg) {
            PropertiesContext props = instantiateProperties(msg);
            String segment = props.getProperty(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT);
            NodeId router = (NodeId) instantiateProperty(props, Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_UPSTREAM_ROUTER);
            Arrival arrival = arrivals.get(segment);
            if (arrival == null) {
                throw new IllegalStateException("Router complete for segment not arriving here: segment="+segment+"; router="+router+"; mediator="+node.getAddress());
            }
            List<Message> held = arrival.onRouterComplete(router);
            MediationSegmentHandler handler = segmentsHere.get(segment);
            for (Message m : held) {
                handler.processMediationRequest(m);
            }
            if (arrival.isComplete()) onArrivalComplete(arrival);
        }
    }

    /**
     * Removes the Arrival first, so isArriving turns false and nothing more is held. One
     * cross-stream-complete message is sent to every upstream router and to the old mediator, then
     * the manager is told the new side is complete.
     */
    private void onArrivalComplete(Arrival arrival) {
        arrivals.remove(arrival.segment);
        BasicControlMessageFactory.TransitionId transitionId = new BasicControlMessageFactory.TransitionId(arrival.uid);
        Message complete = Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamComplete(transitionId, arrival.segment);
        for (NodeId router : upstreamRouters) {
            node.getCommunications().sendMessage(complete, router);
        }
        node.getCommunications().sendMessage(complete, arrival.oldMediator);
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamCompleteAtNew(transitionId, arrival.uid, arrival.segment, node.getAddress()), 
                NodeCommunications.ControlDestination.MANAGER);
        if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) 
            DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION mediator completed arrival of segment: segment="+arrival.segment+"; handover="+arrival.uid+"; mediator="+node.getAddress());
    }

    /**
     * At the old mediator: no more requests for the departed segment will come here.
     */
    private class HandoverCrossStreamCompleteProcessor extends ControlMessageProcessorForType {
        HandoverCrossStreamCompleteProcessor() {
            super(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_MESSAGE_TYPE);
        }

        /**
         * Retires the Forwarder for the handover id; an unknown id is only logged, so a repeated
         * completion does nothing more. Under the segmentsHere lock, the Forwarder is swapped for
         * a plain workrate holder only if it is still the segment's entry, so an entry that has
         * since changed is kept. The manager is then told the old side is complete.
         */
        @Override
        public void processMessage(Message msg) {
            PropertiesContext props = instantiateProperties(msg);
            String uid = props.getProperty(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID);
            Forwarder forwarder = departures.remove(uid);
            if (forwarder == null) {
                DmnLoggers.POLICY_CONFLICT_AT_NODE.info("no departing handover known at "+node.getAddress()+" when told "+uid+" was complete");
                return;
            }
            synchronized (segmentsHere) {
                if (segmentsHere.get(forwarder.segment) == forwarder) {
                    segmentsHere.put(forwarder.segment, new WorkrateHolderOnly(forwarder.segment, forwarder.oldHandler));
                }
            }
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamCompleteAtOld(new BasicControlMessageFactory.TransitionId(uid), uid, forwarder.segment, node.getAddress()), 
                    NodeCommunications.ControlDestination.MANAGER);
        }
    }

    /**
     * A planned switchover of the downstream router (TP): goodbye to the old router after all
     * sent there so far, then everything goes to the new router, which is told hello.
     */
    private class RouterSwitchoverProcessor extends ControlMessageProcessorForType {
        RouterSwitchoverProcessor() {
            super(Dmn1MessageFactory.ROUTER_SWITCHOVER_INITIATE_MESSAGE_TYPE);
        }

        /**
         * Check, goodbye, reset and hello all happen while routingLock is held, and the new route
         * id also serves as the transition id. For example, with current router R1, a request
         * naming old R1 and new R2 switches to R2. A request naming old R0, or new R1, is refused.
         * Goodbye goes to the old router before the reset, and hello to the new one after it.
         */
        @Override
        public void processMessage(Message msg) {
            PropertiesContext props = instantiateProperties(msg);
            String newRouteId = props.getProperty(Dmn1MessageFactory.ROUTE_ID_PROPERTY);
            NodeId suggestedOldRouter = (NodeId) instantiateProperty(props, Dmn1MessageFactory.ROUTER_SWITCHOVER_OLD_ROUTER_ADDRESS_PROPERTY);
            NodeId newRouter = (NodeId) instantiateProperty(props, Dmn1MessageFactory.ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY);
            BasicControlMessageFactory.TransitionId transitionId = new BasicControlMessageFactory.TransitionId(newRouteId);
            synchronized (routingLock) {
                NodeId oldRouter = getDownstreamRouter();
                if (newRouter.equals(oldRouter) || !suggestedOldRouter.equals(oldRouter)) {
                    throw new IllegalStateException("Cannot switch router of mediator "+node.getAddress()+": id="+newRouteId+"; old="+oldRouter+"; suggested-old="+suggestedOldRouter+"; new="+newRouter);
                }
                node.getCommunications().sendMessage(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverGoodbyeRouterMessage(transitionId, newRouteId), oldRouter);
                resetDownstreamRouter(newRouter, newRouteId);
                node.getCommunications().sendMessage(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverHelloRouterMessage(transitionId, newRouteId), newRouter);
            }
        }
    }

    /**
     * A switchover after the old router failed, or the recovery of one: no goodbye to the old
     * router.
     */
    private class RouterResetProcessor extends ControlMessageProcessorForType {
        RouterResetProcessor(String type) {
            super(type);
        }

        /**
         * Switches the downstream router with no check and no goodbye to the old one, then lets
         * resilience deal with the lost router, both under routingLock.
         */
        @Override
        public void processMessage(Message msg) {
            PropertiesContext props = instantiateProperties(msg);
            synchronized (routingLock) {
                resetDownstreamRouter((NodeId) instantiateProperty(props, Dmn1MessageFactory.ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY), props.getProperty(Dmn1MessageFactory.ROUTE_ID_PROPERTY));
                resilience.onOldRouterFailed();
            }
        }
    }
}
