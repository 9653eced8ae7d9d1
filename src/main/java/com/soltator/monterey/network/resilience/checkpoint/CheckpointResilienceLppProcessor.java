/*
 * Checkpoints an lpp's state and replicates it to replica nodes. The constructor registers two
 * processors on the node: MasterProcessor handles replica-set changes for the master side, and
 * ReplicantProcessor creates, updates, discards and promotes the backups this node holds as a
 * replica. On the master, the lpp's context handler copies each checkpoint or delta, applies it to
 * the local state backup on the node's high-priority resilience thread, hands an event record to
 * the Replicator, and blocks the lpp until the replication callback completes. A node acts as
 * master through the lppMaster field and as a replica through the lppBackups map, and promotion
 * switches from the second role to the first. Mediation requests are sent to whichever router
 * onRouterChanged recorded last.
 */
package com.soltator.monterey.network.resilience.checkpoint;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.resilience.AbstractReplicator;
import com.soltator.monterey.network.resilience.AbstractResilienceMasterProcessor;
import com.soltator.monterey.network.resilience.AbstractResilienceReplicantLppProcessor;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resilience for an lpp by checkpointing and replicating deltas of its state to replicas.
 * 
 * Mediation requests sent by the master are treated as potential-duplicates.
 */
public class CheckpointResilienceLppProcessor implements ResilienceProcessor.LppResilienceProcessor {

    private static final Logger LOG = DmnLoggers.RESILIENCE;

    private final BasicNode node;

    private final NodeMessageWriter nodeMessageWriter;
    
    private final DelegatingLppNodeProcessor lppNodeProcessor;
    
    private final LppClientGatewayFactory appFactory;
    
    private final Replicator replicator;

    private final MasterProcessor masterProcessor;

    private final ReplicantProcessor replicantProcessor;

    /**
     * Volatile because it is written by router-change notifications and read on the lpp's thread
     * when sending mediation requests. It stays null until onRouterChanged is first called.
     */
    private volatile NodeId router;
    
    /**
     * Null until initAsMaster or a promotion runs. A non-null value marks this node as the lpp
     * master; getLppContextHandler and doPromoteBackup test it, and the Replicator reads it to
     * build full backups.
     */
    private LppCheckpointingResilienceMaster lppMaster;
    
    /**
     * Backups this node holds as a replica, one per lpp id. A plain HashMap that the replica
     * handlers and getDescription use without locking. A promotion clears it.
     */
    private final Map<SourceId, LppCheckpointingResilienceBackup> lppBackups = new HashMap<SourceId, LppCheckpointingResilienceBackup>();

    public CheckpointResilienceLppProcessor(ResilienceProcessor.LppResilienceProcessorInitializationRecord record) {
        // A null record fails fast here, before any processor is registered on the node.
        if (record == null) throw new NullPointerException("Record must not be null");
        
        node = (BasicNode) record.getNode();
        nodeMessageWriter = node.getCommunications();
        lppNodeProcessor = record.getLppNodeProcessor();
        appFactory = record.getAppFactory();
        
        // The Replicator's full-backup hook reads lppMaster, so it can only produce a backup once
        // this node is master.
        replicator = new Replicator(node, record.getReplicationMode());
        
        masterProcessor = new MasterProcessor();
        replicantProcessor = new ReplicantProcessor();
        
        // Registering both processors lets the node pass master-side and replica-side resilience
        // messages to this instance.
        node.addProcessor(masterProcessor);
        node.addProcessor(replicantProcessor);
    }
    
    public void release() {
    }

    public ResilienceProcessor.ResilienceDescription getDescription() {
        // The description constructor takes unmodifiable copies, so later replica or backup
        // changes do not show in a returned description.
        return new CheckpointResilienceLppDescription(replicator.getReplicants(), lppBackups.keySet());
    }

    @Override
    public void onRouterChanged(NodeId router, String routeIdUnused) {
        // Only the router id is kept; the route id is dropped.
        this.router = router;
    }

    @Override
    public void onOldRouterFailed() {
        // do nothing
    }
    
    public ResilienceProcessor.LppResilienceProcessor.LppContextHandler getLppContextHandler() {
        // Only a master has a context handler, so an lpp on a replica that tries to checkpoint or
        // mediate gets an IllegalStateException.
        if (lppMaster == null) throw new IllegalStateException("Attempt to send mediation request by non-master LPP: node="+node.getAddress());
        return lppMaster.contextHandler;
    }

    public void initAsMaster(SourceId lppId) {
        // A fresh master starts from a null state and a no-op callback, so nothing waits for or
        // hears about the initial replication to replicas.
        Serializable initialState = null;
        Callback callback = Callback.NOOP;
        lppMaster = new LppCheckpointingResilienceMaster(initialState, lppId, callback);
    }

    public boolean preProcessMessage(Message msg) {
        // nothing
        return false;
    }

    public void postProcessMessage(Message msg) {
        // nothing
    }

    public void onProcessMessageError(Message msg, Throwable t) {
        // nothing
    }
    
    /**
     * The application factory may supply its own state backup. If it returns null, the default
     * BasicLppStateBackup is used, which the log message describes as supporting checkpoints only.
     */
    private LppStateBackup newStateBackup() {
        LppStateBackup result = appFactory.newClientGatewayBackup();
        if (result == null) {
            LOG.info("No lpp-state backup class specified; using default supporting checkpointing only");
            result = new BasicLppStateBackup();
        }
        return result;
    }
    
    /**
     * Every value that moves between the lpp and the resilience structures passes through here:
     * initial state, checkpoints, deltas, and the state handed to promote.
     */
    private <T> T copy(T orig) {
        return node.getProperties().getClassloadingContext().copy(orig);
    }

    /**
     * A snapshot of the replica nodes and of the lpps this node backs up. Its serialVersionUID
     * pins the serialized form.
     */
    public static class CheckpointResilienceLppDescription implements ResilienceProcessor.ResilienceDescription {
        private static final long serialVersionUID = -3668246273040458273L;

        public final Collection<NodeId> backups;

        public final Collection<SourceId> replicatedLpps;

        CheckpointResilienceLppDescription(Collection<NodeId> backups, Collection<SourceId> replicatedLpps) {
            this.backups = CollectionsUtils.unmodifiableCopy(backups);
            this.replicatedLpps = CollectionsUtils.unmodifiableCopy(replicatedLpps);
        }
    }

    /**
     * The master side for one lpp. It keeps the authoritative local state backup and pushes every
     * change to the replicas through the Replicator.
     */
    private class LppCheckpointingResilienceMaster {
        private final SourceId lppId;

        private final LppCheckpointingContextHandler contextHandler;
        
        private final LppStateBackup stateMaster;

        private class LppCheckpointingContextHandler implements ResilienceProcessor.LppResilienceProcessor.LppContextHandler {
            /**
             * The state is copied on the lpp's thread. The checkpoint is then applied and
             * replicated on the resilience thread, and the lpp stays blocked until the callback
             * succeeds or the future is cancelled. A failure inside the task both fails the
             * callback and rethrows the exception, which also fails the future.
             */
            public void checkpoint(final Serializable state) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp checkpointing: master="+node.getAddress());
                final Serializable stateCopy = copy(state);
                final Callbacks.Blocking callback = new Callbacks.Blocking("lpp-checkpoint: node="+node.getAddress());
                Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                    @Override public void run() {
                        try {
                            checkpointNow(stateCopy, callback);
                        } catch (Exception e) {
                            callback.onFailure(e);
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }
                });
                // The wait has no timeout. If the replicator never calls back and the future is
                // never cancelled, the lpp thread stays blocked.
                callback.waitForeverForSuccessOrFutureCancelled(future);
            }

            /**
             * Works like checkpoint, but carries an incremental delta instead of a whole state.
             */
            public void replicateDelta(final StateBackup.StateDelta delta) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp delta: master="+node.getAddress());
                final StateBackup.StateDelta deltaCopy = copy(delta);
                final Callbacks.Blocking callback = new Callbacks.Blocking("lpp-delta: node="+node.getAddress());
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

            public void sendMediationRequest(Message msg, String segment) {
                // The segment is ignored; requests always go to the current router
                nodeMessageWriter.sendMessage(msg, router);
            }

            public boolean isCurrentPotentialDuplicate() {
                // Returns true whatever message is current, so every mediation request from this
                // master counts as a potential duplicate.
                return true;
            }
        }

        /**
         * Seeds the local backup with a copy of the initial state, then queues the first full
         * backup to the replicas and returns without waiting for it. The queued task calls
         * newEntireBackup only when it runs, so it sends the state current at that moment.
         */
        LppCheckpointingResilienceMaster(Serializable initialState, SourceId lppId, final Callback callback) {
            this.lppId = lppId;
            this.contextHandler = new LppCheckpointingContextHandler();
            this.stateMaster = newStateBackup();
            this.stateMaster.initialize(copy(initialState));
            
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

        /**
         * The promotion path is seeded from the replica's last stored state. Its own lpp id comes
         * from the backup, and it re-initialises the current replica set from that state.
         */
        public LppCheckpointingResilienceMaster(LppCheckpointingResilienceBackup backup, final Callback callback) {
            this.lppId = backup.sourceId;
            this.contextHandler = new LppCheckpointingContextHandler();
            this.stateMaster = newStateBackup();
            this.stateMaster.initialize(copy(backup.stateBackup.getState()));
            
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

        CheckpointingLppBackupInitialisationRecord newEntireBackup() {
            // Names this node as master, so replicas that load this record take it as their
            // expectedMaster.
            return new CheckpointingLppBackupInitialisationRecord(node.getAddress(), lppId, getLatestState());
        }
        
        Serializable getLatestState() {
            return stateMaster.getState();
        }
        
        /**
         * Runs on the resilience thread. The local backup is updated before replicating, so a
         * later full backup already contains this checkpoint. The callback passed on is the one
         * the blocked lpp thread is waiting on.
         */
        private void checkpointNow(Serializable state, Callback callback) {
            ResilienceEventRecords.LppStateCheckpointRecord record = new ResilienceEventRecords.LppStateCheckpointRecord(node.getAddress(), lppId, state);
            stateMaster.onCheckpoint(state);
            replicator.replicate(record, callback);
        }

        private void deltaNow(StateBackup.StateDelta delta, Callback callback) {
            ResilienceEventRecords.LppStateDeltaRecord record = new ResilienceEventRecords.LppStateDeltaRecord(node.getAddress(), lppId, delta);
            stateMaster.onDelta(delta);
            replicator.replicate(record, callback);
        }
    }
    
    /**
     * Replica-side copy of one lpp's state, plus the node it last heard from as master.
     */
    private class LppCheckpointingResilienceBackup {
        private final SourceId sourceId;
        
        private final LppStateBackup stateBackup;
        
        /**
         * Set from the init record and then from each checkpoint or delta sender. Discard
         * matching, findLppBackupsFromMaster and promotion all rely on it.
         */
        private volatile NodeId expectedMaster;

        LppCheckpointingResilienceBackup(CheckpointingLppBackupInitialisationRecord record) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("New replica: replica="+node.getAddress()+"; "+record);
            sourceId = record.lppId;
            expectedMaster = record.master;
            stateBackup = newStateBackup();
            stateBackup.initialize(record.getState());
        }

        /**
         * A sender other than expectedMaster is logged but still accepted, and becomes the new
         * expectedMaster. For example, a backup expecting A that gets a checkpoint from B stores
         * it and then expects B, so a later discard naming A is refused.
         */
        void storeCheckpoint(NodeId master, Serializable state) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica storing checkpoint: lpp-id="+sourceId+"; replica="+node.getAddress()+"; master="+master+"; previousMaster="+this.expectedMaster);
            if (!master.equals(this.expectedMaster)) {
                LOG.info("Resilience-lpp replica detected chance of master: lpp-id="+sourceId+"; replica="+node.getAddress()+"; oldMaster="+expectedMaster+"; newMaster="+master);
            }
            stateBackup.onCheckpoint(state);
            expectedMaster = master;
        }

        /**
         * Same master-tracking rule as storeCheckpoint, applied to a delta.
         */
        void storeDelta(NodeId master, StateBackup.StateDelta delta) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica storing delta: lpp-id="+sourceId+"; replica="+node.getAddress()+"; master="+master+"; previousMaster="+this.expectedMaster);
            if (!master.equals(this.expectedMaster)) {
                LOG.info("Resilience-lpp replica detected chance of master: lpp-id="+sourceId+"; replica="+node.getAddress()+"; oldMaster="+expectedMaster+"; newMaster="+master);
            }
            stateBackup.onDelta(delta);
            expectedMaster = master;
        }
    }

    /**
     * Supplies AbstractReplicator with the full-backup list: a single init record for this node's
     * lpp. It depends on lppMaster being set.
     */
    private class Replicator extends AbstractReplicator {
        protected Replicator(BasicNode node, ResilienceReplicationMode replicationMode) {
            super(node, replicationMode);
        }

        @Override
        protected List<? extends ResilienceEventRecord.ResilienceInitRecord> newEntireBackup() {
            return Collections.singletonList(lppMaster.newEntireBackup());
        }
    }

    private class ReplicantProcessor extends AbstractResilienceReplicantLppProcessor {

        ReplicantProcessor() {
            super(node);
        }

        @Override
        protected void doPromoteBackup(SourceId lppId, NodeId oldMaster) {
            if (lppMaster!= null) {
                throw new IllegalStateException("Failed to promote lpp as already a master: " +
                        "this.master="+node.getAddress()+"; this.sourceId="+lppMaster.lppId+"; backup.lppId="+lppId+"; backup.oldMaster="+oldMaster);

            } else if (!lppBackups.containsKey(lppId)) {
                throw new IllegalStateException("Failed to promote lpp as no backup available: sourceId="+lppId+"; oldMaster="+oldMaster+"; replica="+node.getAddress());
            }

            LppCheckpointingResilienceBackup backup = lppBackups.get(lppId);
            Callback callback = Callback.NOOP;
            lppMaster = new LppCheckpointingResilienceMaster(backup, callback);
            // Every backup is removed here, including those of other lpps, so after promotion this
            // node acts only as a master.
            lppBackups.clear();

            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp replica promoting backup: sourceId="+backup.sourceId+"; replica="+node.getAddress()+"; oldMaster="+backup.expectedMaster);
            // The old master reported to the lpp is the backup's last known sender, not the
            // oldMaster argument.
            lppNodeProcessor.promote(copy(lppMaster.getLatestState()), backup.expectedMaster, lppMaster.lppId);
        }

        @Override
        protected void doCreateBackup(ResilienceEventRecords.LppBackupInitialisationRecord rawRecord) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received init-backup: replica="+node.getAddress()+"; "+rawRecord);
            if (!(rawRecord instanceof CheckpointingLppBackupInitialisationRecord)) {
                throw new IllegalArgumentException("Unexected type for initialise segment backup: replica="+node.getAddress()+"; type="+ ((rawRecord != null) ? rawRecord.getClass().getCanonicalName() : "null") + "; "+rawRecord);
            }
            CheckpointingLppBackupInitialisationRecord record = ((CheckpointingLppBackupInitialisationRecord)rawRecord);
            
            if (lppBackups.containsKey(record.lppId)) {
                LOG.warning("Resilience-lpp replica already has backup of lpp: replica="+node.getAddress()+"; "+record);
            }
            lppBackups.put(record.lppId, new LppCheckpointingResilienceBackup(record));
        }

        @Override
        protected void doDiscardBackup(SourceId lppId, NodeId expectedMaster) {
            if (!lppBackups.containsKey(lppId)) {
                LOG.info("Resilience-lpp replica received discard for unknown segment: replica="+node.getAddress()+"; lppId="+lppId+"; expectedMaster="+expectedMaster);
                
            } else if (expectedMaster.equals(lppBackups.get(lppId).expectedMaster)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp replica received discard lpp-backup: lppId="+lppId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster);
                lppBackups.remove(lppId);
                
            } else {
                node.error("LPP backup has unexpected master: lppId="+lppId+"; master="+lppBackups.get(lppId).expectedMaster+"; expected="+expectedMaster);
            }
        }

        @Override
        protected void doStoreDelta(NodeId master, SourceId lppId, StateBackup.StateDelta delta) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received state-delta: replica="+node.getAddress()+"; master="+master);
            if (lppBackups.containsKey(lppId)) {
                LppCheckpointingResilienceBackup backup = lppBackups.get(lppId);
                backup.storeDelta(master, delta);
            } else {
                LOG.warning("Resilience-lpp replica received state-delta: replica="+node.getAddress()+"; master="+master);
            }
         }

        @Override
        protected void doStoreCheckpoint(NodeId master, SourceId lppId, Serializable state) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received state-checkpoint: replica="+node.getAddress()+"; master="+master);
            if (lppBackups.containsKey(lppId)) {
                LppCheckpointingResilienceBackup backup = lppBackups.get(lppId);
                backup.storeCheckpoint(master, state);
            } else {
                LOG.warning("Resilience-lpp replica received state-checkpoint: replica="+node.getAddress()+"; master="+master);
            }
        }

        @Override
        protected Collection<SourceId> findLppBackupsFromMaster(NodeId master) {
            Collection<SourceId> result = new ArrayList<SourceId>();
            for (LppCheckpointingResilienceBackup backup : lppBackups.values()) {
                if (master.equals(backup.expectedMaster)) {
                    result.add(backup.sourceId);
                }
            }
            // at most one lpp is expected to be backed up per master
            assert result.size() < 2 : "master=" + master + "; lppIds=" + result + "; lppBackups=" + lppBackups;
            return result;
        }
    }
    /**
     * The master side acts only on replica-set updates. Segment-master queries and requests for
     * missed messages throw UnsupportedOperationException, because this processor serves an lpp
     * and not segments; acks, node-down events and missed-message records are ignored.
     */
    private class MasterProcessor extends AbstractResilienceMasterProcessor {

        MasterProcessor() {
            super(node);
        }

        @Override
        protected void doUpdateReplicaSet(Dmn1MessageFactory.BackupAddressesRecord record, final String correlationId, boolean forceResend) {
            assert node.isReplicationThread();
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator master received update-replica-set: master="+node.getAddress()+"; "+record+"; forceResend="+forceResend);
            
            Callback callback = new Callback() {
                @Override public void onSuccess() {
                    node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true), NodeCommunications.ControlDestination.MANAGER);
                }
                @Override public void onFailure(Throwable error) {
                    node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), false), NodeCommunications.ControlDestination.MANAGER);
                }
            };
            replicator.changeReplicaSet(record, forceResend, callback);
        }
        
        @Override
        protected boolean doIsSegmentMaster(String segment) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        protected void doOnAck(MessageDescriptor descriptor) {
            // nothing
        }
        
        @Override
        protected void doOnAskForMissedMessages(SourceId from, SourceId requester, SequenceNumber sinceSeqNum) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        protected void doOnNodeDown(NodeId failedNode, Dmn1NodeType nodeType) {
            // nothing
        }

        @Override
        protected void doOnMissedMessages(MissedMessagesRecord record) {
            // nothing
        }
        
        @Override
        protected void doOnMissedMessagesWrongNode(MissedMessagesRecord record) {
            // nothing
        }
    }
}
