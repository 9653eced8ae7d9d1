/*
 * Gives a mediation node lossless resilience by keeping one SegmentLosslessResilienceMaster per
 * segment it serves and one SegmentLosslessResilienceBackup per segment it backs up for another
 * node. Dataplane calls (pre-process, post-process, send, checkpoint, delta) hand their work to
 * the node's resilience thread and block until the segment master completes a callback. The
 * master's records reach other nodes through the Replicator. On those nodes ReplicantProcessor
 * routes each incoming record to the matching backup. MasterProcessor handles control traffic:
 * replica-set changes, node failures, acks and missed-message exchanges. The two segment maps and
 * the volatile router and route id are the state these paths share; doPromoteBackup moves a
 * segment from the backup map to the master map.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.SegmentStateBackup;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.m.AbstractMediationNodeProcessor;
import com.soltator.monterey.network.resilience.AbstractReplicator;
import com.soltator.monterey.network.resilience.AbstractResilienceMasterProcessor;
import com.soltator.monterey.network.resilience.AbstractResilienceReplicantMediationProcessor;
import com.soltator.monterey.network.resilience.MissedMessagesRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.checkpoint.BasicSegmentStateBackup;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Callbacks;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lossless resilience for a mediation node: the mediator counterpart of
 * {@link LosslessResilienceLppProcessor}. It needs the LPPs to run lossless resilience too, since
 * the two ends number, acknowledge and replay each other's messages.
 * <p>
 * For each segment mastered here a {@link SegmentLosslessResilienceMaster} records and replicates
 * each request before the segment service processes it, numbers and replicates each response and
 * broadcast before it is sent, and keeps private responses until the LPP acknowledges them. For
 * the segments of other masters this node holds backups ({@link SegmentLosslessResilienceBackup}),
 * fed by the master's replicated records, until one is promoted after its master failed; the
 * promoted master replays the requests that were not finished and asks the LPPs for those it
 * missed.
 */
public class LosslessResilienceMediationProcessor implements ResilienceProcessor.MediationResilienceProcessor {

    private static final Logger LOG = DmnLoggers.RESILIENCE;

    /**
     * A snapshot of this node's resilience state for reporting: the replicants it replicates to,
     * the descriptors of every unacked response across all segments mastered here, and the names
     * of the segments it backs up. Each collection goes through unmodifiableCopy, so later changes
     * to the live maps do not show in a description already taken.
     */
    public static class LosslessResilienceMediatorDescription implements ResilienceProcessor.ResilienceDescription {
        private static final long serialVersionUID = 3974100436651853640L;

        public final Collection<NodeId> backups;
        public final Collection<MessageDescriptor> unackedOutbounds;
        public final Collection<String> replicatedSegments;

        LosslessResilienceMediatorDescription(Collection<NodeId> backups, Collection<MessageDescriptor> unackedOutbounds, Collection<String> replicatedSegments) {
            this.backups = CollectionsUtils.unmodifiableCopy(backups);
            this.unackedOutbounds = CollectionsUtils.unmodifiableCopy(unackedOutbounds);
            this.replicatedSegments = CollectionsUtils.unmodifiableCopy(replicatedSegments);
        }
    }
    
    /**
     * Kept after construction so that newSegmentStateBackup can look up each segment's application
     * factory whenever a master or backup is created.
     */
    private final ResilienceProcessor.MediationResilienceProcessorInitializationRecord record;
    private final BasicNode node;
    private final NodeMessageWriter nodeMessageWriter;
    private final AbstractMediationNodeProcessor mediationNodeProcessor;
    private final Replicator replicator;
    private final MasterProcessor masterProcessor;
    private final ReplicantProcessor replicantProcessor;
    /**
     * Set by onRouterChanged and read by other threads at the moment of each send. Volatile, so a
     * response sent after a router change goes to the new router.
     */
    private volatile NodeId router;
    private volatile String routeId;
    
    /**
     * Keyed by segment. Read on the dataplane thread and changed on the control and replication
     * threads, hence concurrent maps.
     */
    private final Map<String, SegmentLosslessResilienceMaster> segmentMasters = new ConcurrentHashMap<String, SegmentLosslessResilienceMaster>();
    /**
     * Segments mastered on other nodes, each fed by its master's replicated records.
     * doCreateBackup adds an entry or replaces one wholesale, doDiscardBackup and doPromoteBackup
     * remove it, and the replicant callbacks read it.
     */
    private final Map<String, SegmentLosslessResilienceBackup> segmentBackups = new ConcurrentHashMap<String, SegmentLosslessResilienceBackup>();

    /**
     * A null record is rejected at once, and the node must be a BasicNode or the cast fails. Both
     * inner processors are registered with the node before the constructor returns, so control and
     * replication traffic for this node can reach them from then on.
     */
    public LosslessResilienceMediationProcessor(ResilienceProcessor.MediationResilienceProcessorInitializationRecord record) {
        if (record == null) throw new NullPointerException("Record must not be null");
        this.record = record;
        this.node = (BasicNode) record.getNode();
        this.nodeMessageWriter = node.getCommunications();
        this.mediationNodeProcessor = record.getMediationNodeProcessor();
        // The Replicator reads segmentMasters whenever it needs an entire backup, so it always
        // reflects the masters present at that moment rather than any set fixed at construction.
        this.replicator = new Replicator(node, record.getReplicationMode());
        this.masterProcessor = new MasterProcessor();
        this.replicantProcessor = new ReplicantProcessor();
        
        node.addProcessor(masterProcessor);
        node.addProcessor(replicantProcessor);
    }
    
    @Override
    public void release() {
        // nothing to do
    }
    
    @Override
    public ResilienceProcessor.ResilienceDescription getDescription() {
        // segmentMasters is a ConcurrentHashMap, so this loop sees a weakly consistent view: a
        // segment added or removed during the call may or may not be counted.
        Collection<MessageDescriptor> unackedOutbounds = new ArrayList<MessageDescriptor>();
        for (SegmentLosslessResilienceMaster master : segmentMasters.values()) {
            unackedOutbounds.addAll(master.getUnackedOutboundDescriptors());
        }
        // keySet() is a live view of the concurrent map; the description's constructor copies it
        // so that the snapshot stays fixed.
        return new LosslessResilienceMediatorDescription(replicator.getReplicants(), unackedOutbounds, segmentBackups.keySet());
    }

    @Override
    public void onRouterChanged(NodeId router, String routeId) {
        this.router = router;
        this.routeId = routeId;
    }
    
    /**
     * Package-private accessors for code handed this processor, such as the segment masters
     * constructed with this as an argument.
     */
    NodeId getRouter() {
        return router;
    }
    
    String getRouteId() {
        return routeId;
    }

    /**
     * The router the responses went to has failed (and the new router is already set): every
     * unacked response is sent again.
     */
    @Override
    public void onOldRouterFailed() {
        for (SegmentLosslessResilienceMaster master : segmentMasters.values()) {
            master.onOldRouterFailed();
        }
    }

    /**
     * A segment arriving by handover carries on from the old master's handover state; one added or
     * recreated afresh starts empty. Blocks until the replicants have been sent the new master's
     * backup.
     */
    @Override
    public void onMasteringSegment(String segment, ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState handoverState, Serializable state) {
        // A repeat call for a segment already mastered returns at once, without waiting on
        // replicants, and the given handover state and state are ignored.
        if (segmentMasters.containsKey(segment)) {
            return; // already mastering (e.g. promoted from a backup here)
        }
        
        LosslessResilienceHandoverState losslessState;
        // instanceof is false for null, so a null handoverState takes the else branch and gets an
        // empty lossless state without a warning. A state of another kind is logged and replaced
        // the same way.
        if (handoverState instanceof LosslessResilienceHandoverState) {
            losslessState = (LosslessResilienceHandoverState) handoverState;
        } else {
            if (handoverState != null) {
                LOG.warning("Resilience-mediator ignoring non-lossless handover state: segment="+segment+"; node="+node.getAddress()+"; state="+handoverState);
            }
            losslessState = LosslessResilienceHandoverState.newEmpty(segment, "master "+node.getAddress());
        }
        
        // The callback goes to the new master, which completes it; waitForeverForSuccess has no
        // timeout, so this call returns only once the master reports success.
        Callbacks.Blocking callback = new Callbacks.Blocking("on-master-segment: segment="+segment+"; node="+node.getAddress());
        // The master is put in the map before the wait, so that while replicants are being
        // initialised it already counts as mastered here and newEntireBackup includes it.
        segmentMasters.put(segment, new SegmentLosslessResilienceMaster(this, node, mediationNodeProcessor, segment, state, losslessState, callback, newSegmentStateBackup(segment)));
        callback.waitForeverForSuccess();
    }

    /**
     * Hands the segment's trackers and unacked responses on to the next master.
     */
    @Override
    public ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState onStoppedMasteringSegment(String segment) {
        // Removing first means any later dataplane call for this segment fails in getMasterFor. A
        // segment not mastered here gives a null handover state.
        SegmentLosslessResilienceMaster master = segmentMasters.remove(segment);
        return (master != null) ? master.newHandoverState() : null;
    }

    @Override
    public ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler getSegmentContextHandler(String segment) {
        // The master is checked only once, when the handler is created; the handler itself looks
        // the master up again on every call.
        SegmentLosslessResilienceMaster master = segmentMasters.get(segment);
        if (master == null) {
            throw new IllegalStateException("No segment-master replication state stored: segment="+segment+"; node="+node.getAddress());
        }
        return new SegmentContextHandlerImpl(segment);
    }

    /**
     * Runs on the dataplane thread for each mediation request; blocks until the request has been
     * recorded (or rejected) by the segment's master.
     * 
     * @return true if the request must not be processed (a duplicate, or held back for now)
     */
    @Override
    public boolean preProcessMessage(final Message msg) {
        // Fails with IllegalStateException before anything is scheduled if the message's segment
        // is not mastered here, so an unknown segment never reaches the resilience thread.
        final SegmentLosslessResilienceMaster master = getMasterFor(msg);
        final MessageDescriptor descriptor = MessageDescriptor.fromMediationRequest(msg);
        
        // The dataplane thread blocks on this callback while the master runs on the resilience
        // thread; the master completes the callback with whether processing must be skipped.
        final Callbacks.BlockingWithResult<Boolean> callback = new Callbacks.BlockingWithResult<Boolean>("pre-process: mediator="+node.getAddress()+"; segment="+master.segment);
        Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
            public void run() {
                try {
                    // On an exception the callback is failed first, so the waiting dataplane
                    // thread wakes, and then the exception is rethrown so that it also ends the
                    // task's Future.
                    master.preProcessMessage(callback, msg, descriptor);
                } catch (Exception e) {
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }}
            public String toString() {
                return "resilience-pre-process-msg="+msg;
            }});
        
        // Waits with no timeout for the callback, or for the future to be cancelled. The returned
        // Boolean becomes the skip decision the mediation node acts on.
        Boolean result = callback.waitForeverForSuccessOrFutureCancelled(future);
        return result.booleanValue();
    }

    @Override
    public void postProcessMessage(final Message msg) {
        // Same hand-off as preProcessMessage, but the master marks the request finished and the
        // callback carries no result.
        final SegmentLosslessResilienceMaster master = getMasterFor(msg);
        final MessageDescriptor descriptor = MessageDescriptor.fromMediationRequest(msg);
        
        final Callbacks.Blocking callback = new Callbacks.Blocking("post-process: mediator="+node.getAddress()+"; segment="+master.segment);
        Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
            public void run() {
                try {
                    master.postProcessMessage(callback, msg, descriptor);
                } catch (Exception e) {
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }}
            public String toString() {
                return "resilience-post-process-msg="+msg;
            }});
        callback.waitForeverForSuccessOrFutureCancelled(future);
    }

    /**
     * Processing errors are not recorded: the request stays partly processed, so it is replayed if
     * a backup is promoted, and it is not acked.
     */
    @Override
    public void onProcessMessageError(Message msg, Throwable cause) {
    }

    private SegmentLosslessResilienceMaster getMasterFor(Message msg) {
        // The segment is taken from the message's tag. A message without a tag, or one for a
        // segment not mastered here, ends in IllegalStateException on the calling thread.
        String segment = Dmn1MessageFactory.getTagOfMessage(msg);
        SegmentLosslessResilienceMaster master = (segment != null) ? segmentMasters.get(segment) : null;
        if (master == null) {
            throw new IllegalStateException("Message for segment not mastered here: mediator="+node.getAddress()+"; segment="+segment+"; msg="+msg);
        }
        return master;
    }
    
    /**
     * Pass-throughs to the Replicator, for code that holds this processor, such as the segment
     * masters, to send initialisation and event records to the current replicants.
     */
    void initReplicants(ResilienceEventRecord.ResilienceInitRecord record, Callback callback) {
        replicator.initReplicants(record, callback);
    }
    
    void replicate(ResilienceEventRecord record, Callback callback) {
        replicator.replicate(record, callback);
    }

    /**
     * Falls back to BasicSegmentStateBackup when the application factory supplies none.
     */
    private SegmentStateBackup newSegmentStateBackup(String segment) {
        // Each call returns a new backup object, used once by each master and by each
        // replicant-side backup. The application factory may decline by returning null.
        MediationSegmentServiceFactory factory = record.getAppFactory(segment);
        SegmentStateBackup result = factory.newSegmentBackup(segment);
        if (result == null) {
            result = new BasicSegmentStateBackup();
        }
        return result;
    }
    
    /**
     * Passes the value through the node's classloading context's copy, so the master and the
     * promoted segment service receive that copy instead of the caller's own object.
     */
    private <T> T copy(T orig) {
        return node.getProperties().getClassloadingContext().copy(orig);
    }

    /**
     * The segment's view of resilience, given to its service. Each call looks up the segment's
     * current master, so a handler kept across a promotion still reaches the right one.
     */
    private class SegmentContextHandlerImpl implements ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler {
        /**
         * Only the segment name is kept, never a master reference, so each call uses the master
         * that serves the segment at that moment.
         */
        private final String segment;
        
        SegmentContextHandlerImpl(String segment) {
            this.segment = segment;
        }
        
        private SegmentLosslessResilienceMaster getMaster() {
            SegmentLosslessResilienceMaster master = segmentMasters.get(segment);
            if (master == null) {
                throw new IllegalStateException("Segment no longer mastered here: segment="+segment+"; node="+node.getAddress());
            }
            return master;
        }
        
        /**
         * The response or broadcast is numbered, stored and replicated on the resilience thread
         * before it goes to the router; if the send fails it is resent on recovery.
         */
        @Override
        public void send(final Message msg) {
            // Looking the master up before scheduling means a send for a segment no longer
            // mastered here fails at once and is never numbered or stored.
            final SegmentLosslessResilienceMaster master = getMaster();
            final Callbacks.Blocking callback = new Callbacks.Blocking("send: segment="+segment+"; mediator="+node.getAddress());
            Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                public void run() {
                    try {
                        master.preSend(msg, callback);
                    } catch (Exception e) {
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }
                public String toString() {
                    return "resilience-pre-send-msg="+msg;
                }});
            // The message is sent only after preSend has completed the callback. The order
            // matters: if this node fails after the send, a backup already holds the response and
            // can resend it.
            callback.waitForeverForSuccessOrFutureCancelled(future);
            
            try {
                // The router is read at send time from the volatile field. A CommsException is
                // only logged, so the service's send returns normally and the stored copy is
                // relied on for a later resend.
                nodeMessageWriter.sendMessage(msg, router);
            } catch (CommsException e) {
                LOG.log(Level.WARNING, "Error sending mediation-response; message is stored and replicated, and will be re-sent on recovery: segment="+segment+"; mediator="+node.getAddress(), e);
            }
        }

        @Override
        public void checkpoint(Serializable state) {
            final SegmentLosslessResilienceMaster master = getMaster();
            // The copy is made on the calling thread before the hand-off, so the resilience thread
            // and the replicas work on a value separate from the object the service keeps
            // changing.
            final Serializable stateCopy = copy(state);
            final Callbacks.Blocking callback = new Callbacks.Blocking("checkpoint: segment="+segment+"; mediator="+node.getAddress());
            Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                public void run() {
                    try {
                        master.stateCheckpoint(stateCopy, callback);
                    } catch (Exception e) {
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }});
            callback.waitForeverForSuccessOrFutureCancelled(future);
        }

        @Override
        public void replicateDelta(StateBackup.StateDelta delta) {
            final SegmentLosslessResilienceMaster master = getMaster();
            // Copied for the same reason as a checkpoint's state, then recorded and replicated by
            // the master on the resilience thread while the caller blocks.
            final StateBackup.StateDelta deltaCopy = copy(delta);
            final Callbacks.Blocking callback = new Callbacks.Blocking("delta: segment="+segment+"; mediator="+node.getAddress());
            Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                public void run() {
                    try {
                        master.stateDelta(deltaCopy, callback);
                    } catch (Exception e) {
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }});
            callback.waitForeverForSuccessOrFutureCancelled(future);
        }

        @Override
        public boolean isCurrentPotentialDuplicate() {
            // Unlike the other handler calls, this runs directly on the calling thread, with no
            // hand-off to the resilience thread.
            return getMaster().isCurrentPotentialDuplicate();
        }
    }
    
    /**
     * Lets the base replicator obtain the whole state to send to new or refreshed replicants. A
     * replicant receives one lossless initialisation record for each segment mastered here, and
     * doCreateBackup on that node turns each record into a SegmentLosslessResilienceBackup.
     */
    private class Replicator extends AbstractReplicator {

        protected Replicator(BasicNode node, ResilienceReplicationMode replicationMode) {
            super(node, replicationMode);
        }

        @Override
        protected List<? extends ResilienceEventRecord.ResilienceInitRecord> newEntireBackup() {
            List<LosslessEventRecords.LosslessSegmentBackupInitialisationRecord> result = new ArrayList<LosslessEventRecords.LosslessSegmentBackupInitialisationRecord>();
            for (SegmentLosslessResilienceMaster master : segmentMasters.values()) {
                result.add(master.newEntireBackup());
            }
            return result;
        }
    }
    
    /**
     * The backup of one segment mastered elsewhere. Events from a master other than the expected
     * one are dropped (a new master re-initialises the backup with its own record).
     */
    class SegmentLosslessResilienceBackup {
        /**
         * The trackers and the outbound store are taken as they come in the initialisation record
         * rather than copied, and a promoted master is built from this backup.
         */
        final String segment;
        final SourceId sourceId;
        final InboundMessageTracker receivedRequests;
        final MessageStore unackedOutbounds;
        /**
         * Advanced by every replicated response or broadcast, so it holds the most recent number
         * the old master used for this segment.
         */
        final SequenceNumberGenerator.MostRecentSequenceNumberTracker sequenceNumberTracker;
        final MissedMessagesTracker missedMessagesTracker;
        final SegmentStateBackup stateBackup;
        /**
         * Numbers from where the latest request began, so that a promoted master replaying it (it
         * is still partly processed if its master died in it) gives its responses the numbers they
         * were first sent with, which the LPP discards as duplicates if it already has them.
         */
        volatile SequenceNumberGenerator replaySequenceNumbers;
        /**
         * The state records of the latest request, applied once it is processed (or the next one
         * begins): a promoted master replays it from the state it began with.
         */
        private final List<Runnable> stateOfLatestRequest = new ArrayList<Runnable>();
        /**
         * Set only by the constructor; a different master replaces the whole backup through
         * doCreateBackup, so records sent to this object by any other node are refused.
         */
        private volatile NodeId expectedMaster;

        SegmentLosslessResilienceBackup(LosslessEventRecords.LosslessSegmentBackupInitialisationRecord record) {
            this.segment = record.segment;
            this.sourceId = record.sourceId;
            this.expectedMaster = record.master;
            this.receivedRequests = record.recentInbounds;
            this.unackedOutbounds = record.unackedOutbounds;
            this.missedMessagesTracker = record.missedMessagesTracker;
            this.sequenceNumberTracker = new SequenceNumberGenerator.MostRecentSequenceNumberTracker(record.mostRecentUsedSequenceNumber);
            // Starts at the record's most recent number, so a promotion before any request arrives
            // replays from the point where the initialisation record left off.
            this.replaySequenceNumbers = new SequenceNumberGenerator(record.mostRecentUsedSequenceNumber);
            this.stateBackup = newSegmentStateBackup(segment);
            // The state backup starts from the state carried in the initialisation record; later
            // checkpoints and deltas are applied on top of it.
            stateBackup.initialize(segment, record.state);
            
            // Both trackers log under the same id, which names this replica and the segment.
            String idForLogging = "replica "+node.getAddress()+" segment "+segment;
            receivedRequests.setIdForLogging(idForLogging);
            missedMessagesTracker.setIdForLogging(idForLogging);
        }
        
        NodeId getExpectedMaster() {
            return expectedMaster;
        }
        
        private boolean isFromExpectedMaster(NodeId master, String what) {
            // Compares with equals on the master named in the record. A mismatch is logged and the
            // caller drops the record.
            if (master.equals(expectedMaster)) {
                return true;
            } else {
                LOG.warning("Resilience-mediator replica discarding "+what+" from unexpected master: segment="+segment+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+master);
                return false;
            }
        }
        
        void storePreInbound(NodeId master, MessageDescriptor descriptor, Message msg) {
            if (isFromExpectedMaster(master, "pre-inbound "+descriptor)) {
                // The order of these steps matters. State held back for the previous request is
                // applied first, because a new request starting means the previous one's state is
                // final. Sequence numbers are then captured at this request's start. For example,
                // if responses up to 7 were replicated, the replay generator continues from 7, so
                // a replay numbers this request's first response as the original did.
                applyStateOfLatestRequest();
                replaySequenceNumbers = new SequenceNumberGenerator(sequenceNumberTracker);
                receivedRequests.preProcess(descriptor, msg);
            }
        }

        void storePostInbound(NodeId master, MessageDescriptor descriptor) {
            if (isFromExpectedMaster(master, "post-inbound "+descriptor)) {
                // The request is marked finished before the pending state is applied; once it is
                // no longer partly processed, later checkpoints and deltas are applied as they
                // arrive.
                receivedRequests.postProcess(descriptor);
                applyStateOfLatestRequest();
            }
        }
        
        /**
         * Synchronized with storeStateOfLatestRequest, so the runnables are run and the list is
         * cleared as one step and no update is lost or run twice.
         */
        private synchronized void applyStateOfLatestRequest() {
            for (Runnable r : stateOfLatestRequest) r.run();
            stateOfLatestRequest.clear();
        }
        
        /**
         * Broadcasts are never acked, so only private responses are kept; both advance the
         * sequence number a promoted master continues from.
         */
        void storeOutbound(NodeId master, MessageDescriptor descriptor, Message msg) {
            if (isFromExpectedMaster(master, "outbound "+descriptor)) {
                // Both kinds advance the tracker, which keeps the numbering continuous, but only
                // PRIVATE messages are stored for a possible resend.
                sequenceNumberTracker.onOutboundMessage(descriptor);
                if (descriptor.type == MessageDescriptor.MediationMessageType.PRIVATE) {
                    unackedOutbounds.addMessage(descriptor, msg);
                }
            }
        }
        
        void discardOutbound(MessageDescriptor descriptor) {
            // Removes the acked response from the store, so a master later promoted from this
            // backup does not resend it. Unlike the other store methods, it takes no master
            // argument.
            unackedOutbounds.onAck(descriptor);
        }
        
        void storeCheckpoint(NodeId master, final Serializable state) {
            if (isFromExpectedMaster(master, "state-checkpoint")) {
                // The checkpoint is wrapped rather than applied, so storeStateOfLatestRequest
                // decides whether it can be applied yet.
                storeStateOfLatestRequest(new Runnable() { public void run() { stateBackup.onCheckpoint(state); }});
            }
        }
        
        void storeDelta(NodeId master, final StateBackup.StateDelta delta) {
            if (isFromExpectedMaster(master, "state-delta")) {
                storeStateOfLatestRequest(new Runnable() { public void run() { stateBackup.onDelta(delta); }});
            }
        }
        
        /**
         * While a request is partly processed, an update waits in the list. With none in progress
         * it is applied at once. For example, a checkpoint that arrives between requests lands
         * immediately, but a delta sent during a request waits until that request's post-inbound
         * or the next pre-inbound record.
         */
        private synchronized void storeStateOfLatestRequest(Runnable update) {
            stateOfLatestRequest.add(update);
            if (receivedRequests.getPartlyProcessed().isEmpty()) applyStateOfLatestRequest();
        }

        /**
         * Requests recorded as begun but not finished; doPromoteBackup hands them to the new
         * master to replay.
         */
        List<Message> getPartlyProcessedInboundMsgs() {
            return receivedRequests.getPartlyProcessed();
        }
    }

    /**
     * Receives the replication stream on this node as a replica. Each lossless record is matched
     * to its segment's backup, and every record type not handled here goes to the base class.
     */
    private class ReplicantProcessor extends AbstractResilienceReplicantMediationProcessor {
        
        ReplicantProcessor() {
            super(LosslessResilienceMediationProcessor.this.node);
        }
        
        @Override
        protected void doHandleReplicationEvent(ResilienceEventRecord rawRecord) throws IOException, ClassNotFoundException {
            // Each branch follows the same path: find the backup for the record's segment,
            // silently skip it after a warning if none exists, and otherwise let the backup check
            // the sending master.
            if (rawRecord instanceof LosslessEventRecords.InboundPreProcessedRecord) {
                LosslessEventRecords.InboundPreProcessedRecord r = (LosslessEventRecords.InboundPreProcessedRecord) rawRecord;
                SegmentLosslessResilienceBackup backup = getBackup(r.segment, r.master, "pre-inbound");
                if (backup != null) backup.storePreInbound(r.master, r.descriptor, r.msg);
                
            } else if (rawRecord instanceof LosslessEventRecords.InboundProcessedRecord) {
                LosslessEventRecords.InboundProcessedRecord r = (LosslessEventRecords.InboundProcessedRecord) rawRecord;
                SegmentLosslessResilienceBackup backup = getBackup(r.segment, r.master, "post-inbound");
                if (backup != null) backup.storePostInbound(r.master, r.descriptor);
                
            } else if (rawRecord instanceof LosslessEventRecords.OutboundSentRecord) {
                LosslessEventRecords.OutboundSentRecord r = (LosslessEventRecords.OutboundSentRecord) rawRecord;
                SegmentLosslessResilienceBackup backup = getBackup(r.segment, r.master, "outbound");
                if (backup != null) backup.storeOutbound(r.master, r.descriptor, r.msg);
                
            } else if (rawRecord instanceof LosslessEventRecords.AckRecord) {
                LosslessEventRecords.AckRecord r = (LosslessEventRecords.AckRecord) rawRecord;
                SegmentLosslessResilienceBackup backup = getBackup(r.segment, r.master, "ack");
                if (backup != null) backup.discardOutbound(r.descriptor);
                
            } else {
                // Record types other than the four lossless event records are left to the base
                // class.
                super.doHandleReplicationEvent(rawRecord);
            }
        }
        
        private SegmentLosslessResilienceBackup getBackup(String segment, NodeId master, String what) {
            // Logs and returns null for an unknown segment, for example a record that arrives
            // after the backup was discarded or promoted; callers then drop the record.
            SegmentLosslessResilienceBackup result = segmentBackups.get(segment);
            if (result == null) {
                LOG.warning("Resilience-mediator replica received "+what+" for unknown segment: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
            }
            return result;
        }
        
        @Override
        protected void doCreateBackup(ResilienceEventRecords.SegmentBackupInitialisationRecord rawRecord) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received init-segment: replica="+node.getAddress()+"; "+rawRecord);
            // Only lossless initialisation records are accepted; any other type, null included,
            // fails with IllegalArgumentException.
            if (!(rawRecord instanceof LosslessEventRecords.LosslessSegmentBackupInitialisationRecord)) {
                throw new IllegalArgumentException("Unexected type for initialise segment backup: replica="+node.getAddress()+"; type="+((rawRecord != null) ? rawRecord.getClass().getCanonicalName() : "null")+"; "+rawRecord);
            }
            LosslessEventRecords.LosslessSegmentBackupInitialisationRecord record = (LosslessEventRecords.LosslessSegmentBackupInitialisationRecord) rawRecord;
            if (segmentBackups.containsKey(record.segment)) {
                LOG.info("Resilience-mediator replica replacing backup of segment: replica="+node.getAddress()+"; "+record);
            }
            // An existing backup is replaced wholesale, not merged, which is how a new master's
            // initialisation resets the expected master and every tracker.
            segmentBackups.put(record.segment, new SegmentLosslessResilienceBackup(record));
        }
        
        @Override
        protected void doStoreCheckpoint(NodeId master, String segment, Serializable state) {
            SegmentLosslessResilienceBackup backup = getBackup(segment, master, "checkpoint");
            if (backup != null) backup.storeCheckpoint(master, state);
        }
        
        @Override
        protected void doStoreDelta(NodeId master, String segment, StateBackup.StateDelta delta) {
            SegmentLosslessResilienceBackup backup = getBackup(segment, master, "delta");
            if (backup != null) backup.storeDelta(master, delta);
        }
        
        @Override
        protected void doDiscardBackup(String segment, NodeId expectedMaster) {
            // The backup is removed only if the request names its expected master. A mismatch is
            // reported as a node error and the backup is kept; an unknown segment is just logged.
            SegmentLosslessResilienceBackup backup = segmentBackups.get(segment);
            if (backup == null) {
                LOG.info("Resilience-mediator received request to discard unknown segment-backup: segment="+segment+"; expectedMaster="+expectedMaster);
            } else if (expectedMaster.equals(backup.getExpectedMaster())) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator discarding segment-backup: segment="+segment+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster);
                segmentBackups.remove(segment);
            } else {
                node.error("Segment backup has unexpected master: segment="+segment+"; master="+backup.getExpectedMaster()+"; suggested="+expectedMaster);
            }
        }
        
        @Override
        protected void doPreRecoverSegmentOnHandoverFailure(String segment, String transitionId) {
            // Only logs whether the segment is currently mastered or backed up here; no state
            // changes before recovery.
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator pre-recover: segment="+segment+"; node="+node.getAddress()+"; isMaster="+segmentMasters.containsKey(segment)+"; isBackup="+segmentBackups.containsKey(segment));
        }
        
        @Override
        protected void doRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            // Three cases. If this node already masters the segment, nothing is done. If it holds
            // a backup, that backup is promoted. If it holds neither, the segment cannot be
            // recovered here and IllegalStateException is thrown.
            if (segmentMasters.containsKey(segment)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator promotion on handover-failure not required as already master: segment="+segment+"; master="+node.getAddress());
            } else if (segmentBackups.containsKey(segment)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica received promote on handover-failure: segment="+segment+"; master="+node.getAddress());
                doPromoteBackup(segment, transitionId);
            } else {
                throw new IllegalStateException("Failed to promote segment on handover-failure as no backup state available: segment="+segment+"; replica="+node.getAddress());
            }
        }
        
        /**
         * The master is registered before the mediation node promotes the segment, so the segment's
         * handler finds it; once the segment is served here, the unfinished requests are replayed
         * and the LPPs asked for what was missed.
         */
        @Override
        protected void doPromoteBackup(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            // Removing the backup first means replication records that arrive for this segment
            // afterwards find no backup and are dropped by getBackup.
            SegmentLosslessResilienceBackup backup = segmentBackups.remove(segment);
            if (backup == null) {
                throw new IllegalStateException("Failed to promote segment as no backup state available: segment="+segment+"; replica="+node.getAddress());
            }
            
            List<Message> partlyProcessedMsgs = backup.getPartlyProcessedInboundMsgs();
            NodeId oldMaster = backup.getExpectedMaster();
            // Built from the backup's trackers, store and replay numbers. Callback.NOOP means,
            // unlike onMasteringSegment, nothing waits here for the replicants to take the new
            // master's state.
            SegmentLosslessResilienceMaster master = new SegmentLosslessResilienceMaster(LosslessResilienceMediationProcessor.this, node, mediationNodeProcessor, 
                    backup, Callback.NOOP, newSegmentStateBackup(segment));
            segmentMasters.put(segment, master);
            
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica promoting backup: segment="+segment+"; replica="+node.getAddress()+"; oldMaster="+oldMaster+"; numPartlyProcessed="+partlyProcessedMsgs.size());
            
            // The segment service starts from a copy of the master's latest state, with no
            // handover state, and is told which node mastered the segment before.
            mediationNodeProcessor.promoteSegment(segment, copy(master.getLatestState()), (ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState)null, oldMaster, transitionId);
            // Replay and the missed-message requests start only after promoteSegment, once the
            // segment is served here and the replayed requests can be processed.
            master.onRecovery(partlyProcessedMsgs);
        }

        @Override
        protected Collection<String> findSementBackupsFromMaster(NodeId master) {
            // A linear scan over all backups, returning the segments whose expected master equals
            // the given node.
            Collection<String> result = new ArrayList<String>();
            for (SegmentLosslessResilienceBackup backup : segmentBackups.values()) {
                if (master.equals(backup.getExpectedMaster())) {
                    result.add(backup.segment);
                }
            }
            return result;
        }
    }
    
    /**
     * Handles control traffic aimed at this node as a master: replica-set updates, node failures,
     * acks from LPPs and the missed-message exchange.
     */
    private class MasterProcessor extends AbstractResilienceMasterProcessor {
        
        MasterProcessor() {
            super(LosslessResilienceMediationProcessor.this.node);
        }

        @Override
        protected void doUpdateReplicaSet(Dmn1MessageFactory.BackupAddressesRecord record, final String correlationId, boolean forceResend) {
            // Must run on the replication thread. The manager receives the correlation id together
            // with true or false, depending on whether the Replicator reports success or failure
            // for the new replica set.
            assert node.isReplicationThread();
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator master received update-replica-set: master="+node.getAddress()+"; "+record+"; forceResend="+forceResend);
            
            Callback callback = new Callback() {
                @Override public void onSuccess() {
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true), NodeCommunications.ControlDestination.MANAGER);
                }
                @Override public void onFailure(Throwable error) {
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), false), NodeCommunications.ControlDestination.MANAGER);
                }
            };
            replicator.changeReplicaSet(record, forceResend, callback);
        }
        
        @Override
        protected boolean doIsSegmentMaster(String segment) {
            // Answers from segmentMasters alone, so a segment still held only as a backup counts
            // as not mastered.
            boolean result = segmentMasters.containsKey(segment);
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator asked if segment-master: segment="+segment+"; node="+node.getAddress()+"; result="+result);
            return result;
        }

        /**
         * Responses go out through the TP (or broker): when one fails, the unacked responses are
         * resent through the current router. Other failures need nothing here.
         */
        @Override
        protected void doOnNodeDown(NodeId failedNode, Dmn1NodeType nodeType) {
            // Only TP and JMS_BROKER failures are passed to the masters; other node types are only
            // logged at FINE.
            if (nodeType == Dmn1NodeType.TP || nodeType == Dmn1NodeType.JMS_BROKER) {
                LOG.info("Resilience-mediator master notified of significant node-down: master="+node.getAddress()+"; failedNode="+failedNode+"; type="+nodeType);
                for (SegmentLosslessResilienceMaster master : segmentMasters.values()) {
                    master.onNodeDown(failedNode, nodeType);
                }
            } else {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator master notified of irrelevant node-down: master="+node.getAddress()+"; failedNode="+failedNode+"; type="+nodeType);
            }
        }
        
        @Override
        protected void doOnAck(MessageDescriptor descriptor) {
            // The segment comes from the ack's own descriptor. An ack for a segment not mastered
            // here, for example one handed over meanwhile, is logged and ignored.
            SegmentLosslessResilienceMaster master = segmentMasters.get(descriptor.segment);
            if (master == null) {
                LOG.info("Resilience-mediator received response-ack for segment not mastered here: node="+node.getAddress()+"; "+descriptor);
            } else {
                master.onAck(descriptor);
            }
        }

        @Override
        protected void doOnMissedMessages(MissedMessagesRecord record) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator master received missing-messages: master="+node.getAddress()+"; "+record);
            // The segment is taken from the record's destination source id; the master receives
            // the source, the sequence range and the missed messages.
            SegmentLosslessResilienceMaster master = segmentMasters.get(SourceId.toSegment(record.destination));
            if (master == null) {
                LOG.warning("Resilience-mediator received missed-messages for segment not mastered here: node="+node.getAddress()+"; "+record);
            } else {
                master.onMissingMessages(record.source, record.sinceSequenceNumber, record.lastSequenceNumber, record.missedMessages);
            }
        }
        
        @Override
        protected void doOnMissedMessagesWrongNode(MissedMessagesRecord record) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator master received missing-messages-wrong-node: master="+node.getAddress()+"; "+record);
            // Same lookup by destination. The master is told only which source found it was the
            // wrong node.
            SegmentLosslessResilienceMaster master = segmentMasters.get(SourceId.toSegment(record.destination));
            if (master == null) {
                LOG.warning("Resilience-mediator received missed-messages-wrong-node for segment not mastered here: node="+node.getAddress()+"; "+record);
            } else {
                master.onMissingMessagesWrongNode(record.source);
            }
        }
        
        /**
         * An LPP that failed over asks segment "from" for the responses since sinceSeqNum.
         */
        @Override
        protected void doOnAskForMissedMessages(SourceId from, SourceId requester, SequenceNumber sinceSeqNum) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator master received ask-for-missed-messages: master="+node.getAddress()+"; requester="+requester+"; from="+from+"; sinceSeqNum="+sinceSeqNum);
            // If the segment is not mastered here, a wrong-node reply goes back to the requester
            // through the current router and route id, so the LPP can ask elsewhere.
            SegmentLosslessResilienceMaster master = segmentMasters.get(SourceId.toSegment(from));
            if (master == null) {
                LOG.warning("Resilience-mediator received ask-for-missing-messages for unmastered segment: node="+node.getAddress()+"; segment="+from+"; requester="+requester);
                nodeMessageWriter.sendMessage(
                        Dmn1MessageFactory.INSTANCE.newMissedMessagesWrongNodeToLpp(from, requester, routeId), 
                        router);
            } else {
                master.onAskForMissedMessages(requester, sinceSeqNum);
            }
        }
    }
}
