/*
 * Keeps a mediation node's segment state recoverable by copying it to replicant nodes as whole
 * checkpoints and as deltas. When this node masters a segment, it keeps a local copy of that
 * segment's state and sends each change to the replicants. When it is a replicant, it holds
 * backups of segments mastered elsewhere and can promote one into a master. The constructor
 * registers a master-side processor and a replicant-side processor on the node, and both work on
 * the shared segmentMasters and segmentBackups maps, keyed by segment name. Checkpoint and delta
 * calls copy their argument, run the replication on the node's resilience thread and block the
 * caller until the replicator's callback succeeds or the task's future is cancelled.
 */
package com.soltator.monterey.network.resilience.checkpoint;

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
import com.soltator.monterey.network.resilience.lossless.MessageDescriptor;
import com.soltator.monterey.network.resilience.lossless.SequenceNumber;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Callbacks;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mediation resilience processor for checkpoint mode; it owns one replicator and one master or
 * backup object per segment, and serves both roles on the same node.
 */
public class CheckpointResilienceMediationProcessor implements ResilienceProcessor.MediationResilienceProcessor {

    private static final Logger LOG = DmnLoggers.RESILIENCE;

    /**
     * Source of the node, the mediation node processor, the replication mode and the per-segment
     * application factories that create state backups.
     */
    private final ResilienceProcessor.MediationResilienceProcessorInitializationRecord record;
    private final BasicNode node;
    private final NodeMessageWriter nodeMessageWriter;
    private final AbstractMediationNodeProcessor mediationNodeProcessor;
    /**
     * Sends init, checkpoint and delta records to the current replicant set; its newEntireBackup
     * override reads segmentMasters.
     */
    private final Replicator replicator;
    private final MasterProcessor masterProcessor;
    private final ReplicantProcessor replicantProcessor;
    
    /**
     * Volatile because onRouterChanged writes it and the context handler's send reads it, possibly
     * on another thread; it stays null until the first router change.
     */
    private volatile NodeId router;
    
    /**
     * Segments this node currently masters; a key being present is what getSegmentContextHandler,
     * doIsSegmentMaster and handover recovery use to decide that this node is master.
     */
    private final Map<String, CheckpointingSegmentResilienceMaster> segmentMasters = new HashMap<String, CheckpointingSegmentResilienceMaster>();
    /**
     * Backups held for segments mastered by other nodes; entries are added by doCreateBackup and
     * removed when discarded or promoted.
     */
    private final Map<String, CheckpointingSegmentResilienceBackup> segmentBackups = new HashMap<String, CheckpointingSegmentResilienceBackup>();

    /**
     * Fails fast with NullPointerException on a null record; the node must be a BasicNode or the
     * cast throws, and both processors are registered so the node can deliver master-side and
     * replica-side messages to them.
     */
    public CheckpointResilienceMediationProcessor(ResilienceProcessor.MediationResilienceProcessorInitializationRecord record) {
        if (record == null) throw new NullPointerException("Record must not be null");
        this.record = record;
        this.node = (BasicNode) record.getNode();
        this.nodeMessageWriter = node.getCommunications();
        this.mediationNodeProcessor = record.getMediationNodeProcessor();
        this.replicator = new Replicator(node, record.getReplicationMode());
        this.masterProcessor = new MasterProcessor();
        this.replicantProcessor = new ReplicantProcessor();
        
        node.addProcessor(masterProcessor);
        node.addProcessor(replicantProcessor);
    }
    
    @Override
    public void release() {
    }
    
    @Override
    public ResilienceProcessor.ResilienceDescription getDescription() {
        // Builds a snapshot of the replicants known to the replicator at the moment of the call.
        return new CheckpointResilienceMediatorDescription(replicator.getReplicants());
    }

    @Override
    public void onRouterChanged(NodeId router, String routeIdUnused) {
        // Only the router address is kept; the route id is ignored.
        this.router = router;
    }

    @Override
    public void onOldRouterFailed() {
        // TODO need to get replay messages from log
    }

    @Override
    public void onMasteringSegment(String segment, ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState resilienceState, Serializable state) {
        // A repeated call for a segment already mastered returns at once, so existing state is not
        // replaced and replicants are not re-initialised.
        if (segmentMasters.containsKey(segment)) {
            return; // ignore; we're already mastering
        }
        
        // The master's constructor schedules the replicant initialisation with this callback, and
        // this thread then stays blocked until that initialisation reports success.
        Callbacks.Blocking callback = new Callbacks.Blocking("on-master-segment: segment="+segment+"; node="+node.getAddress());
        segmentMasters.put(segment, new CheckpointingSegmentResilienceMaster(segment, state, callback));
        callback.waitForeverForSuccess();
    }

    @Override
    public ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState onStoppedMasteringSegment(String segment) {
        // After removal, getSegmentContextHandler throws for this segment and doIsSegmentMaster
        // answers false; no handover state is produced in this mode.
        segmentMasters.remove(segment);
        return null;
    }

    @Override
    public ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler getSegmentContextHandler(String segment) {
        // Only a segment mastered here has a handler; callers must invoke onMasteringSegment or
        // promotion first, or they get IllegalStateException.
        if (segmentMasters.containsKey(segment)) {
            return segmentMasters.get(segment).contextHandler;
        } else {
            throw new IllegalStateException("No segment-master replication state stored: segment="+segment+"; node="+node.getAddress());
        }
    }

    @Override
    public boolean preProcessMessage(Message msg) {
        return false;
    }

    @Override
    public void postProcessMessage(Message msg) {
    }

    @Override
    public void onProcessMessageError(Message msg, Throwable cause) {
    }

    /**
     * Master and backup both get their state holder here, so the two sides of a segment use the
     * type chosen by the segment's application factory, or BasicSegmentStateBackup when the
     * factory returns null.
     */
    private SegmentStateBackup newSegmentStateBackup(String segment) {
        MediationSegmentServiceFactory factory = record.getAppFactory(segment);
        SegmentStateBackup result = factory.newSegmentBackup(segment);
        if (result == null) {
            LOG.info("No segment-state backup class specified; using default supporting checkpointing only");
            result = new BasicSegmentStateBackup();
        }
        return result;
    }
    
    /**
     * Copies through the node's classloading context; callers use it so the value stored or
     * replicated is the result of this call, not the reference they were given.
     */
    private <T> T copy(T orig) {
        return node.getProperties().getClassloadingContext().copy(orig);
    }

    /**
     * Serializable description of this mode that exposes the replicant node ids current when it
     * was built.
     */
    public static class CheckpointResilienceMediatorDescription implements ResilienceProcessor.ResilienceDescription {

        private static final long serialVersionUID = 3528647173470122385L;

        public final Collection<NodeId> backups;

        CheckpointResilienceMediatorDescription(Collection<NodeId> backups) {
            // An unmodifiable copy, so later changes to the replicant set do not show through a
            // description already handed out.
            this.backups = CollectionsUtils.unmodifiableCopy(backups);
        }
    }
    
    /**
     * Replicator whose full-backup payload lists the latest state of the segments mastered on this
     * node.
     */
    private class Replicator extends AbstractReplicator {

        protected Replicator(BasicNode node, ResilienceReplicationMode replicationMode) {
            super(node, replicationMode);
        }

        @Override
        protected List<? extends ResilienceEventRecord.ResilienceInitRecord> newEntireBackup() {
            // One init record per entry in segmentMasters when the method runs; with no mastered
            // segments the list is empty.
            List<CheckpointingSegmentBackupInitialisationRecord> result = new ArrayList<CheckpointingSegmentBackupInitialisationRecord>();
            for (CheckpointingSegmentResilienceMaster master : segmentMasters.values()) {
                result.add(master.newEntireBackup());
            }
            return result;
        }
    }

    /**
     * Master-side state for one segment: the handler given to the application, plus the state
     * holder whose contents seed replicants and are kept current by checkpoints and deltas.
     */
    private class CheckpointingSegmentResilienceMaster {
        
        /** TODO Need to get access to message log 
         * The message log could be an async append so that the node can immediately continue processing
         * messages, possibly even including processing of the replica requests. Preserving order is
         * then hard because of the async append. A master/replica processor that can add to the log would
         * be ideal; that way we can guarantee order for these messages. But then that processor in turn
         * needs to pass messages on to be processed... that approach may need to be rethought if we want
         * to do periodic message-logging which has non-trivial costs attached to it.
         * 
         * Options:
         *  <ol>
         *    <li>If the MessageDispatcher could do the appending to the log
         *    <li>or the StatefulMessageDispatcher could do the appending (maybe if we have a common base-class for the two)
         *    <li>If a MediationProcessor is added, then it might not run until after StatefulMessageDispatcher has mutated node context.
         *  </ol>
         */
        private final String segment;
        /**
         * Returned by getSegmentContextHandler; the application calls it to checkpoint, replicate
         * deltas and send messages.
         */
        private final CheckpointingSegmentContextHandler contextHandler;
        /**
         * Holds the latest state on the master; newEntireBackup reads it whenever replicants must
         * be rebuilt from scratch.
         */
        private final SegmentStateBackup stateMaster;
        // TODO need refs to message-log and persisted state appender

        private class CheckpointingSegmentContextHandler implements ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler {
            /**
             * Copies the state on the caller's thread before handing off, so changes the caller
             * makes after this point cannot alter what is stored or replicated.
             */
            @Override
            public void checkpoint(final Serializable state) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator checkpointing: segment="+segment+"; master="+node.getAddress());
                final Serializable stateCopy = copy(state);
                final Callbacks.Blocking callback = new Callbacks.Blocking("checkpoint: segment="+segment+"; node="+node.getAddress());
                // The update to stateMaster and the replication run on the resilience thread,
                // while the calling thread waits below.
                Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                    @Override public void run() {
                        try {
                            checkpointNow(stateCopy, callback);
                        } catch (Exception e) {
                            // Reporting the failure to the callback before rethrowing releases the
                            // waiting caller, and the rethrow makes the task's future fail.
                            callback.onFailure(e);
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }
                });
                // Returns once the replicator reports success, or once the future is cancelled, so
                // a cancelled task cannot block the caller forever.
                callback.waitForeverForSuccessOrFutureCancelled(future);
            }

            /**
             * Same pattern as checkpoint, but only the change is replicated; the delta is copied
             * before the handoff.
             */
            @Override
            public void replicateDelta(final StateBackup.StateDelta delta) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator delta: segment="+segment+"; master="+node.getAddress());
                final StateBackup.StateDelta deltaCopy = copy(delta);
                final Callbacks.Blocking callback = new Callbacks.Blocking("delta: segment="+segment+"; node="+node.getAddress());
                Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                    @Override public void run() {
                        try {
                            deltaNow(deltaCopy, callback);
                        } catch (Exception e) {
                            callback.onFailure(e);
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }
                });
                callback.waitForeverForSuccessOrFutureCancelled(future);
            }

            /**
             * Sends straight to the router last set by onRouterChanged.
             */
            @Override
            public void send(Message msg) {
                // TODO Queue up if not "ready"
                nodeMessageWriter.sendMessage(msg, router);
            }

            @Override
            public boolean isCurrentPotentialDuplicate() {
                // In this mode every current message is reported as a possible duplicate.
                return true;
            }
        };
        
        /**
         * Fresh-master path: the state holder is initialised with a copy of the initial state
         * before replicant initialisation is scheduled, so the full backup built on the resilience
         * thread sees that state.
         */
        CheckpointingSegmentResilienceMaster(final String segment, final Serializable initialState, final Callback callback) {
           
            this.segment = segment;
            this.contextHandler = new CheckpointingSegmentContextHandler();
            this.stateMaster = newSegmentStateBackup(segment);
            stateMaster.initialize(segment, copy(initialState));
            
            node.executeInResilienceThreadHighPriority(new Runnable() {
                @Override public void run() {
                    try {
                        // newEntireBackup here is the replicator's version, so the records cover
                        // every segment in segmentMasters when the task runs, not just this one.
                        replicator.initReplicants(newEntireBackup(), callback);
                    } catch (Exception e) {
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }
            });
        }

        /**
         * Promotion path: the starting state is a copy of what the backup last stored, then
         * replicants are re-initialised in the same way as for a fresh master.
         */
        public CheckpointingSegmentResilienceMaster(final CheckpointingSegmentResilienceBackup backup, final Callback callback) {
            this.segment = backup.segment;
            this.contextHandler = new CheckpointingSegmentContextHandler();
            this.stateMaster = newSegmentStateBackup(segment);
            stateMaster.initialize(segment, copy(backup.stateBackup.getState()));
            
            node.executeInResilienceThreadHighPriority(new Runnable() {
                @Override public void run() {
                    try {
                        replicator.initReplicants(newEntireBackup(), callback);
                    } catch (Exception e) {
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }
            });
        }
        
        CheckpointingSegmentBackupInitialisationRecord newEntireBackup() {
            // Names this node as the master, which replicants record as the expectedMaster of
            // their backup.
            return new CheckpointingSegmentBackupInitialisationRecord(node.getAddress(), segment, getLatestState());
        }
        
        Serializable getLatestState() {
            return stateMaster.getState();
        }
        
        /**
         * Updates the local state holder first, so getLatestState already reflects the checkpoint
         * when the replicator runs; the callback completes through the replicator.
         */
        private void checkpointNow(Serializable state, Callback callback) {
            ResilienceEventRecords.StateCheckpointRecord record = new ResilienceEventRecords.StateCheckpointRecord(node.getAddress(), segment, state);

            stateMaster.onCheckpoint(state);
            replicator.replicate(record, callback);

            // TODO Publish checkpoint into the shared durable persistence layer
            // Should we wait for acknowledgement before deleting extra messages from message-log?
        }
        
        /**
         * Same order as checkpointNow: apply the delta locally, then send a delta record to the
         * replicants.
         */
        private void deltaNow(StateBackup.StateDelta delta, Callback callback) {
            ResilienceEventRecords.StateDeltaRecord record = new ResilienceEventRecords.StateDeltaRecord(node.getAddress(), segment, delta);

            stateMaster.onDelta(delta);
            replicator.replicate(record, callback);
            
            // TODO Should not remove delta from message-log until we get acknowledgement back?
            // TODO Publish persisted state into the shared durable persistence layer
        }
    }
    
    /**
     * Replica-side holder for one segment's state and the node it last heard from as master.
     */
    private class CheckpointingSegmentResilienceBackup {
        
        private final String segment;
        private final SegmentStateBackup stateBackup;
        /**
         * Set from the init record, then overwritten by the sender of each checkpoint or delta;
         * discard requests and the master lookup compare against it.
         */
        private volatile NodeId expectedMaster;
        
        /**
         * The segment name, master and starting state all come from the init record sent by the
         * master.
         */
        CheckpointingSegmentResilienceBackup(CheckpointingSegmentBackupInitialisationRecord record) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("New replica: replica="+node.getAddress()+"; "+record);
            segment = record.segment;
            expectedMaster = record.master;
            stateBackup = newSegmentStateBackup(segment);
            stateBackup.initialize(segment, record.getState());
        }
        
        /**
         * A checkpoint from a node other than the expected master is logged and still stored, and
         * that node becomes the expected master. For example, with expected master A, a checkpoint
         * from B is stored and expectedMaster becomes B, so a later discard naming A goes to the
         * error branch.
         */
        void storeCheckpoint(Serializable state, NodeId master) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica storing checkpoint: segment="+segment+"; replica="+node.getAddress()+"; master="+master+"; previousMaster="+expectedMaster);
            if (!master.equals(expectedMaster)) {
                LOG.info("Resilience-mediator replica detected chance of master: segment="+segment+"; replica="+node.getAddress()+"; oldMaster="+expectedMaster+"; newMaster="+master);
            }
            stateBackup.onCheckpoint(state);
            expectedMaster = master;
            // TODO Should now be able to delete more of the message-log?
        }
        
        /**
         * Same master-tracking rule as storeCheckpoint, applied to a delta.
         */
        void storeDelta(StateBackup.StateDelta delta, NodeId master) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica storing delta: segment="+segment+"; replica="+node.getAddress()+"; master="+master+"; previousMaster="+expectedMaster);
            if (!master.equals(expectedMaster)) {
                LOG.info("Resilience-mediator replica detected chance of master: segment="+segment+"; replica="+node.getAddress()+"; oldMaster="+expectedMaster+"; newMaster="+master);
            }
            stateBackup.onDelta(delta);
            expectedMaster = master;
            // TODO Should now be able to delete more of the message-log?
        }
    }

    /**
     * Replica-side processor that creates, updates, discards and promotes entries in
     * segmentBackups in response to records from masters.
     */
    private class ReplicantProcessor extends AbstractResilienceReplicantMediationProcessor {
        
        public ReplicantProcessor() {
            super(node);
        }
        
        @Override
        protected void doCreateBackup(ResilienceEventRecords.SegmentBackupInitialisationRecord rawRecord) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received init-segment: replica="+node.getAddress()+"; "+rawRecord);
            // A null record also fails here, because instanceof is false for null, so the message
            // reports "null" as the type.
            if (!(rawRecord instanceof CheckpointingSegmentBackupInitialisationRecord)) {
                throw new IllegalArgumentException("Unexected type for initialise segment backup: replica="+node.getAddress()+"; type="+((rawRecord != null) ? rawRecord.getClass().getCanonicalName() : "null")+"; "+rawRecord);
            }
            CheckpointingSegmentBackupInitialisationRecord record = (CheckpointingSegmentBackupInitialisationRecord) rawRecord;
            
            // A second init for the same segment is only warned about; the put below replaces the
            // old backup with fresh state.
            if (segmentBackups.containsKey(record.segment)) {
                LOG.warning("Resilience-mediator replica already has backup of segment: replica="+node.getAddress()+"; "+record);
            }
            
            segmentBackups.put(record.segment, new CheckpointingSegmentResilienceBackup(record));
        }
    
        @Override
        protected void doStoreCheckpoint(NodeId master, String segment, Serializable state) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received checkpoint: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
            // A checkpoint for a segment with no backup is logged and dropped, and no reply is
            // sent back from here.
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received checkpoint for unknown segment: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
                // TODO error back to master? otherwise they may wait forever at their end
                return;
            }

            segmentBackups.get(segment).storeCheckpoint(state, master);
        }
        
        @Override
        protected void doStoreDelta(NodeId master, String segment, StateBackup.StateDelta delta) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received delta: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
            // Same handling as for checkpoints: a delta for a segment with no backup is logged and
            // dropped.
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received delta for unknown segment: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
                // TODO error back to master? otherwise they may wait forever at their end
                return;
            }
            
            segmentBackups.get(segment).storeDelta(delta, master);
        }
        
        @Override
        protected void doDiscardBackup(String segment, NodeId expectedMaster) {
            // Three cases: an unknown segment is logged at info, a matching master removes the
            // backup, and a master mismatch is reported as a node error and the backup is kept.
            if (!segmentBackups.containsKey(segment)) {
                LOG.info("Resilience-mediator received request to discard unknown segment-backup: segment="+segment+"; expectedMaster="+expectedMaster);
            } else if (expectedMaster.equals(segmentBackups.get(segment).expectedMaster)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator discarding segment-backup: segment="+segment+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster);
                segmentBackups.remove(segment);
            } else {
                node.error("Segment backup has unexpected master: segment="+segment+"; master="+segmentBackups.get(segment).expectedMaster+"; suggested="+expectedMaster);
            }
        }
        
        @Override
        protected void doPreRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            // Only logs; in this mode no preparation is done before recovery.
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator pre-recover: segment="+segment+"; node="+node.getAddress()+"; isMaster="+segmentMasters.containsKey(segment));
        }
        
        @Override
        protected void doRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            // If this node already masters the segment, nothing is done; if it holds a backup, the
            // backup is promoted; with neither, recovery fails with IllegalStateException.
            boolean isMaster = segmentMasters.containsKey(segment);
            boolean isBackup = segmentBackups.containsKey(segment);
            
            if (isMaster) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator promotion on handover-failure not required as already master: segment="+segment+"; master="+node.getAddress());
            } else if (isBackup) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica received promote on handover-failure: segment="+segment+"; master="+node.getAddress());
                doPromoteBackup(segment, transitionId);
            } else {
                throw new IllegalStateException("Failed to promote segment on handover-failure as no backup state available: segment="+segment+"; replica="+node.getAddress());
            }
        }
        
        @Override
        protected void doPromoteBackup(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            // Promotion needs a stored backup; without one it throws before any map is changed.
            if (!segmentBackups.containsKey(segment)) {
                throw new IllegalStateException("Failed to promote segment as no backup state available: segment="+segment+"; replica="+node.getAddress());
            }
            
            // Removing the backup first means the segment is never listed as both backup and
            // master on this node.
            CheckpointingSegmentResilienceBackup backup = segmentBackups.remove(segment);
            // The application receives its own copy of the state; the new master separately copies
            // the same backup state for its holder.
            Serializable state = copy(backup.stateBackup.getState());
            NodeId oldMaster = backup.expectedMaster;
            // With a no-op callback the promoting thread does not wait for the new master's
            // replicants to be initialised.
            Callback callback = Callback.NOOP;
            // FIXME How to prevent resending of messages to the master, without having blocking behaviour?
            // Can just let the master resend duplicates
            
            CheckpointingSegmentResilienceMaster master = new CheckpointingSegmentResilienceMaster(backup, callback);
            
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica received promote: segment="+segment+"; replica="+node.getAddress()+"; oldMaster="+oldMaster);
            
            // Registered before promoteSegment is called, so getSegmentContextHandler already
            // resolves for this segment by then.
            segmentMasters.put(segment, master);

            mediationNodeProcessor.promoteSegment(segment, state, (ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState)null, oldMaster, transitionId);
        }

        /**
         * Lists the segments whose backup's expectedMaster equals the given node; the result is
         * empty when there are none.
         */
        @Override
        protected Collection<String> findSementBackupsFromMaster(NodeId master) {
            Collection<String> result = new ArrayList<String>();
            for (CheckpointingSegmentResilienceBackup backup : segmentBackups.values()) {
                if (master.equals(backup.expectedMaster)) {
                    result.add(backup.segment);
                }
            }
            return result;
        }
    }
    
    /**
     * Master-side processor that handles replica-set changes and mastership queries for this node.
     */
    private class MasterProcessor extends AbstractResilienceMasterProcessor {
        
        MasterProcessor() {
            super(node);
        }

        @Override
        protected void doUpdateReplicaSet(Dmn1MessageFactory.BackupAddressesRecord record, final String correlationId, boolean forceResend) {
            // Must run on the replication thread; this is only checked when assertions are
            // enabled.
            assert node.isReplicationThread();
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator master received update-replica-set: master="+node.getAddress()+"; "+record+"; forceResend="+forceResend);
            
            // Converts the replicator's outcome into a response to the manager, carrying the same
            // correlation id and a true or false success flag.
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true), NodeCommunications.ControlDestination.MANAGER);
                }
                
                @Override
                public void onFailure(Throwable error) {
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), false), NodeCommunications.ControlDestination.MANAGER);
                }
            };
            
            // forceResend is passed to the replicator along with the new backup addresses.
            replicator.changeReplicaSet(record, forceResend, callback);
        }
        
        @Override
        protected boolean doIsSegmentMaster(String segment) {
            // Mastership is answered only from segmentMasters, so a segment whose backup is being
            // promoted counts once its put has happened.
            boolean result = segmentMasters.containsKey(segment);
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica asked if segment-master: segment="+segment+"; replica="+node.getAddress()+"; result="+result);
            return result;
        }

        @Override
        protected void doOnNodeDown(NodeId failedNode, Dmn1NodeType nodeType) {
        }
        
        @Override
        protected void doOnAck(MessageDescriptor descriptor) {
        }

        @Override
        protected void doOnMissedMessages(MissedMessagesRecord record) {
        }
        
        @Override
        protected void doOnMissedMessagesWrongNode(MissedMessagesRecord record) {
        }

        @Override
        protected void doOnAskForMissedMessages(SourceId from, SourceId requester, SequenceNumber sinceSeqNum) {
            throw new UnsupportedOperationException();
        }
    }
}
