/*
 * Mediator for pub-sub comms. Each handler subscribes to its segment's topic when created and
 * unsubscribes in shutdown. It publishes responses to the requesting LPP's private topic and
 * everything else to the broadcast topic. pubSubComms is built in the init from the node's
 * communications, downstream router and upstream routers, and the handler constructor uses it, so
 * the init must run before any segment is mastered. Handover is a single exchange. The old side
 * shuts down, keeps only a workrate holder, sends the state with its upstream router list and
 * reports complete at once. The new side creates a handler and reports complete as well, with no
 * forwarding or holding of requests.
 */
package com.soltator.monterey.network.pubsub;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.m.AbstractMediationNodeProcessor;
import com.soltator.monterey.network.m.MetricHandoverState;
import com.soltator.monterey.network.m.SegmentProcessorState;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodePubSubCommunications;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.util.Loggers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mediator role on pub-sub comms. A segment's requests are published on "segments.&lt;segment&gt;"
 * and this mediator subscribes to that topic for each segment it masters; responses are published
 * on the requesting LPP's private topic, and broadcasts on "LPP.broadcast".
 * <p>
 * On handover the old mediator stops its service and unsubscribes, sends the state to the new
 * mediator and publishes last-from-old; the new mediator subscribes, resumes the service and
 * publishes first-from-new (its responses carry the handover id until the next handover, so LPPs
 * buffer them until last-from-old). Each side reports completion to the manager.
 */
public class MediationNodeProcessorForPubSub extends AbstractMediationNodeProcessor {

    private static final Logger LOG = Loggers.getLogger(MediationNodeProcessorForPubSub.class);

    /**
     * A segment's request topic is this prefix plus the segment name, so segment "s1" uses
     * "segments.s1".
     */
    private static final String SEGMENT_TOPIC_PREFIX = "segments.";
    /**
     * Responses go to this prefix plus the LPP's node id, taken from its SourceId.
     */
    private static final String LPP_PRIVATE_TOPIC_PREFIX = "LPP.private.";
    private static final String LPP_BROADCAST_TOPIC = "LPP.broadcast";
    /** Length of the "lpp-XXXX-" prefix that SourceId.fromLpp puts before the LPP's node id. */
    private static final int LPP_SOURCE_ID_PREFIX_LENGTH = "lpp-XXXX-".length();

    /**
     * Set once by the init and closed on detach; volatile so handlers created on other threads see
     * it.
     */
    private volatile SimplePubSubCommunications pubSubComms;

    public MediationNodeProcessorForPubSub() {
    }

    @Override
    public void preAttach(Node node) {
        super.preAttach(node);
        this.node.addProcessor(new HandoverBeginProcessor());
        this.node.addProcessor(new HandoverStateProcessor());
    }

    /**
     * Closes the pub-sub comms even if the base detach throws; nothing is closed when the init
     * never ran.
     */
    @Override
    public void postDetach(Node node) {
        try {
            super.postDetach(node);
        } finally {
            if (pubSubComms != null) pubSubComms.close();
        }
    }

    /**
     * Builds the pub-sub comms before announcing the mediator role. The comms object keeps the
     * upstream routers, which later go out with each handover and into each unsubscribe.
     */
    @Override
    protected InitProcessor newInitProcessor() {
        return new InitProcessor() {
            @Override
            protected void doInit(PropertiesContext props) {
                List<NodeId> upstreamRouters = new ArrayList<NodeId>();
                for (String address : props.getProperties().getAll(Dmn1MessageFactory.MEDIATION_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY)) {
                    upstreamRouters.add((NodeId) instantiate(address));
                }
                SimplePubSubCommunications comms = new SimplePubSubCommunications((NodePubSubCommunications) node.getCommunications());
                comms.setDefaultDownstreamRouter(getDownstreamRouter());
                comms.addUpstreamRouters(upstreamRouters);
                pubSubComms = comms;
                node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.M, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
            }
        };
    }

    @Override
    protected HandlerForClientProcessor newClientProcessor(SegmentProcessorState processorState) {
        return new PubSubSegmentHandler(processorState);
    }

    /**
     * Same steps as on socket comms: an already-mastered segment is only logged. Otherwise the new
     * handler subscribes to the segment topic as it is created.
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
     * A segment mastered here: subscribed to the segment's topic while here.
     */
    public class PubSubSegmentHandler extends HandlerForClientProcessor {
        /**
         * Handover id stamped onto published messages; volatile so a change is seen by whichever
         * thread publishes.
         */
        private volatile String activeHandoverId;

        public PubSubSegmentHandler(SegmentProcessorState processorState) {
            super(processorState);
            pubSubComms.addSubscriptions(SEGMENT_TOPIC_PREFIX+segmentName);
        }

        /**
         * Responses go to the LPP's private topic. The destination header is read as a SourceId
         * and its string is cut after the first LPP_SOURCE_ID_PREFIX_LENGTH (9) characters, so
         * "lpp-ab12-node7" gives "LPP.private.node7". All other messages go to the broadcast
         * topic.
         */
        @Override
        public void sendDownstream(Message msg) {
            String handoverId = activeHandoverId;
            if (handoverId != null) msg.addHeader(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_UID_HEADER, handoverId);
            if (Dmn1MessageFactory.INSTANCE.isType(Dmn1MessageFactory.MEDIATION_RESPONSE_MESSAGE_TYPE, msg)) {
                SourceId lppId = (SourceId) instantiate(msg.getHeader(Dmn1MessageFactory.DESTINATION_ADDRESS_HEADER));
                pubSubComms.publish(LPP_PRIVATE_TOPIC_PREFIX+lppId.toString().substring(LPP_SOURCE_ID_PREFIX_LENGTH), msg);
            } else {
                pubSubComms.publish(LPP_BROADCAST_TOPIC, msg);
            }
        }

        /**
         * Drops the segment-topic subscription, passing the upstream routers as well, before the
         * base shutdown produces the state.
         */
        @Override
        public Serializable shutdown() {
            pubSubComms.removeSubscriptions(Collections.singleton(SEGMENT_TOPIC_PREFIX+segmentName), pubSubComms.getUpstreamRouters());
            return super.shutdown();
        }

        @Override
        public void setActiveHandover(String uid) {
            activeHandoverId = uid;
        }

        @Override
        public String getActiveHandoverId() {
            return activeHandoverId;
        }
    }

    /**
     * At the old mediator: hands the segment over.
     */
    private class HandoverBeginProcessor extends ControlMessageProcessorForType {
        HandoverBeginProcessor() {
            super(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_BEGIN_MESSAGE_TYPE);
        }

        /**
         * Replaces the handler with a workrate holder rather than a forwarder, because the new
         * mediator gets requests through its own subscription. The state goes to the new mediator
         * with the upstream router list, and last-from-old is published on the broadcast topic.
         * The old side reports complete to the manager straight away.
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
            resilience.onStoppedMasteringSegment(segment);
            MetricHandoverState metricState = ((HandlerForClientProcessor) handler).getMetricHandoverState();
            segmentsHere.put(segment, new WorkrateHolderOnly(segment, handler));

            node.getCommunications().sendMessage(
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverPrepareForAcceptingSegment(transitionId, mOld, mNew, segment, pubSubComms.getUpstreamRouters(), state, metricState), mNew);
            pubSubComms.publish(LPP_BROADCAST_TOPIC, Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamLastFromOld(transitionId, uid, segment));
            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentDepartedStatusMessage(segment, mOld, mNew), NodeCommunications.ControlDestination.MONITOR);
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamCompleteAtOld(transitionId, uid, segment, mOld), 
                    NodeCommunications.ControlDestination.MANAGER);
        }
    }

    /**
     * At the new mediator: takes the segment on.
     */
    private class HandoverStateProcessor extends ControlMessageProcessorForType {
        HandoverStateProcessor() {
            super(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_STATE_MESSAGE_TYPE);
        }

        /**
         * Accepting the state creates the handler, which subscribes to the segment topic.
         * First-from-new is then published and the new side reports complete without waiting for
         * routers. There is no Arrival here, so no request is held.
         */
        @Override
        public void processMessage(Message msg) {
            Dmn1MessageFactory.StateTransferRecord record = (Dmn1MessageFactory.StateTransferRecord) instantiatePayload(msg);
            String uid = record.getId();
            String segment = record.getSegment();
            BasicControlMessageFactory.TransitionId transitionId = new BasicControlMessageFactory.TransitionId(uid);
            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) 
                DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION mediator accepting segment: segment="+segment+"; handover="+uid+"; old="+record.getSourceNode()+"; new="+node.getAddress());

            resilience.onMasteringSegment(segment, record.getResilienceState(), record.getState());
            HandlerForClientProcessor handler = newClientProcessor(SegmentProcessorState.handoverState(record));
            handler.setActiveHandover(uid);
            segmentsHere.put(segment, handler);

            pubSubComms.publish(LPP_BROADCAST_TOPIC, Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamFirstFromNew(transitionId, uid, segment));
            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentArrivedStatusMessage(segment, record.getSourceNode(), node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamCompleteAtNew(transitionId, uid, segment, node.getAddress()), 
                    NodeCommunications.ControlDestination.MANAGER);
        }
    }
}
