/*
 * Provides a no-resilience processor for mediation nodes: segments are tracked by name but their
 * state is never checkpointed or replicated. The set of mastered segments is filled by
 * onMasteringSegment, emptied by onStoppedMasteringSegment, and read by the registered
 * control-message processor to answer is-master queries and to choose a log level during handover
 * recovery. Promotion and handover-failure messages make the mediation node processor become
 * master of the named segments at once, so they restart with no recovered state.
 * Backup-address-list updates are acknowledged as successful without adding any replicas, and
 * every message is reported as a potential duplicate.
 */
package com.soltator.monterey.network.resilience.noop;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.StateBackup.StateDelta;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory.BackupAddressesRecord;
import com.soltator.monterey.network.m.AbstractMediationNodeProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessorInitializationRecord;
import com.soltator.monterey.network.resilience.ResilienceProcessor.ResilienceDescription;
import com.soltator.monterey.node.api.MessageProcessor.ControlMessageProcessor;
import com.soltator.monterey.node.api.NodeCommunications.ControlDestination;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.exception.ExceptionUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

/**
 * For when there is no resilience required
 */
public final class NoopResilienceMediationProcessor implements MediationResilienceProcessor {

    private static final Logger LOG = Loggers.getLogger(NoopResilienceMediationProcessor.class);
    
    private final BasicNode node;
    /**
     * Taken from the node once in the constructor; the shared context handler sends through it.
     */
    private final NodeMessageWriter nodeMessageWriter;

    /**
     * Receives the becomeMasterImmediately calls that promotion and handover recovery make.
     */
    private AbstractMediationNodeProcessor mediationNodeProcessor;
    /**
     * Set by onRouterChanged and read by the context handler's send, possibly from another thread;
     * volatile keeps the latest value visible.
     */
    private volatile NodeId router;
    /**
     * A HashSet, so mastering a segment twice stores it once, and a single
     * onStoppedMasteringSegment then removes it entirely.
     */
    private final Collection<String> masteredSegments = new HashSet<String>();

    private final SegmentContextHandler noopContextHandler = new SegmentContextHandler() {
        @Override
        public void send(Message msg) {
            // Every segment shares this handler, so all output goes to the one current router;
            // send before the first onRouterChanged uses a null router.
            nodeMessageWriter.sendMessage(msg, router);
        }
        @Override
        public void checkpoint(Serializable state) {
            // no-op
        }
        @Override
        public void replicateDelta(StateDelta delta) {
            // no-op
        }
        @Override
        public boolean isCurrentPotentialDuplicate() {
            // Nothing is backed up, so a duplicate can never be ruled out
            return true;
        }
    };

    public NoopResilienceMediationProcessor(MediationResilienceProcessorInitializationRecord record) {
        // The cast throws ClassCastException unless the record's node is a BasicNode, which
        // addProcessor below requires.
        this.node = (BasicNode) record.getNode();
        this.nodeMessageWriter = node.getCommunications();
        this.mediationNodeProcessor = record.getMediationNodeProcessor();
        
        // Registering here means control messages can arrive as soon as construction finishes,
        // before any router has been set.
        node.addProcessor(new PromotionProcessor());
    }
    
    @Override
    public void release() {
    }

    @Override
    public ResilienceDescription getDescription() {
        return ResilienceDescription.NONE;
    }

    @Override
    public void onRouterChanged(NodeId router, String routeId) {
        this.router = router;
    }
    
    @Override
    public void onOldRouterFailed() {
    }

    @Override
    public void onMasteringSegment(String segment, ResilienceHandoverState resilienceHandoverState, Serializable state) {
        // The handover state and segment state are dropped; only the segment name is kept, for the
        // is-master check.
        masteredSegments.add(segment);
    }

    @Override
    public ResilienceHandoverState onStoppedMasteringSegment(String segment) {
        masteredSegments.remove(segment);
        // Returns null because no state is held to hand over to the next master.
        return null;
    }
    
    @Override
    public SegmentContextHandler getSegmentContextHandler(String segment) {
        // The same handler instance is returned whatever the segment, including one not in
        // masteredSegments.
        return noopContextHandler;
    }

    @Override
    public boolean preProcessMessage(Message msg) {
        // Always false, with no inspection of the message, because there is no replicated state to
        // check against.
        return false;
    }

    @Override
    public void postProcessMessage(Message msg) {
    }
    
    @Override
    public void onProcessMessageError(Message msg, Throwable cause) {
    }
    
    private class PromotionProcessor implements ControlMessageProcessor {
        /**
         * The five types acceptsMessage lets through; processMessage handles each one and treats
         * anything else as an error.
         */
        private final Collection<String> ACCEPTED_TYPES = Arrays.asList(
                "resilience.master.isMaster",
                "resilience.promote.segment",
                "resilience.promote.segmentOnHandoverFailure",
                "resilience.promote.pre.segmentOnHandoverFailure",
                "resilience.master.addressList");

        @Override
        public boolean acceptsMessage(Message msg) {
            return ACCEPTED_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
        }
        
        @Override
        public void processMessage(@NonNull Message msg) {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            
            try {
                if ("resilience.master.isMaster".equals(type)) {
                    String segment = msg.getHeader("MediationSegment");
                    String correlationId = msg.getHeader("correlationId");
                    // Answered only from masteredSegments; a missing header gives a null segment,
                    // which the HashSet does not contain, so the reply says false.
                    boolean result = masteredSegments.contains(segment);
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newIsSegmentMasterResponse(segment, correlationId, node.getAddress(), result),
                            ControlDestination.MANAGER);
                } else if ("resilience.promote.segment".equals(type)) {
                    PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                    // getAll collects every "segmentName" value, so one message can promote
                    // several segments.
                    Collection<String> segments = props.getProperties().getAll("segmentName");
                    String transitionId = msg.getHeader("transitionId");
                    doRecreateSegmentsOnFailure(segments, transitionId);
                } else if ("resilience.promote.pre.segmentOnHandoverFailure".equals(type)) {
                    // Nothing to do here, because we will always become master if requested
                } else if ("resilience.promote.segmentOnHandoverFailure".equals(type)) {
                    PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                    String segment = props.getProperty("segmentName");
                    String transitionId = msg.getHeader("transitionId");
                    doRecoverSegmentOnHandoverFailure(segment, transitionId);
                } else if ("resilience.master.addressList".equals(type)) {
                    BackupAddressesRecord record = (BackupAddressesRecord) node.getProperties().instantiate(msg.getPayload());
                    doUpdateReplicaSet(record, msg.getHeader("correlationId"), false);
                } else {
                    throw new IllegalStateException("Unexpected message type at noop-resilience-mediator: node="+node.getAddress()+"; type="+type+"; msg="+msg);
                }
            } catch (Exception e) {
                // Any checked or unchecked failure, such as a bad payload cast, propagates to the
                // caller as a runtime exception.
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        /**
         * Every listed segment is made master with no restored state, whether or not it is already
         * in masteredSegments; an empty collection logs the message and promotes nothing.
         */
        private void doRecreateSegmentsOnFailure(Collection<String> segments, String transitionId) {
            LOG.severe("Resilience-mediator (no resilience) recovering from mediator-failure, "+
                    "recreating lost segments with empty state: mediator="+node.getAddress()+"; segments="+segments);
            for (String segment : segments) {
                mediationNodeProcessor.becomeMasterImmediately(segment, transitionId);
            }
        }
        
        private void doRecoverSegmentOnHandoverFailure(String segment, String transitionId) {
            // Both branches end in the same becomeMasterImmediately call; being master already
            // only lowers the log level from severe to info.
            if (masteredSegments.contains(segment)) {
                LOG.info("Resilience-mediator (no resilience) recovering from handover-failure, "+
                        "already master: mediator="+node.getAddress()+"; segment="+segment);
            } else {
                LOG.severe("Resilience-mediator (no resilience) recovering from handover-failure, "+
                        "not already master so creating new segment with empty state: mediator="+node.getAddress()+"; segment="+segment);
            }
            mediationNodeProcessor.becomeMasterImmediately(segment, transitionId);
        }

        private void doUpdateReplicaSet(BackupAddressesRecord record, String correlationId, boolean forceResend) {
            // A non-empty backup set cannot be honoured because no replicas exist, so it is only
            // logged at severe level and otherwise ignored.
            if (!record.isEmpty()) {
                LOG.severe("Resilience-mediator (no resilience) given a non-empty backup-set, ignoring: mediator="+node.getAddress()+"; record="+record);
            }
            
            // The response always reports success and echoes the request's correlationId so the
            // manager can match it to its request.
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true),
                    ControlDestination.MANAGER);
        }
    }
}
