/*
 * Connects an LPP node to lossless resilience, either as master of one LPP or as a replica holding
 * backups of other LPPs. On the master side, each data-plane call (context-handler sends,
 * checkpoints, deltas, and the pre/post-process hooks) is handed to the node's high-priority
 * resilience thread, where lppMaster does the work, while the caller blocks on a callback until
 * the work succeeds or the future is cancelled. MasterProcessor takes control traffic such as
 * replica-set changes, acks, node-down notices and missed-message requests, and forwards it to
 * lppMaster. ReplicantProcessor takes replicated event records and files them into the per-LPP
 * backups in lppBackups. Promotion turns one backup into lppMaster, drops all backups, hands the
 * restored state to the node processor and replays messages that were only partly processed.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.CommsException;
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
import com.soltator.monterey.network.resilience.checkpoint.BasicLppStateBackup;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.StringUtils;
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
 * One instance serves one node; the constructor registers both inner processors with that node, so
 * it receives master and replica traffic whichever role it currently holds.
 */
public class LosslessResilienceLppProcessor implements ResilienceProcessor.LppResilienceProcessor {

    private static final Logger LOG = DmnLoggers.RESILIENCE;
    
    // TODO Sensor feed to tell clients/managers about failover? For debugging/info. 
    
    public static class LosslessResilienceLppDescription implements ResilienceProcessor.ResilienceDescription {
        private static final long serialVersionUID = -71575517029157815L;

        /**
         * Snapshot built only by getDescription. Each collection is wrapped by
         * CollectionsUtils.unmodifiableCopy in the constructor, so callers cannot change it
         * through these public fields.
         */
        public final Collection<NodeId> backups;
        public final Collection<MessageDescriptor> unackedOutbounds;
        public final Collection<SourceId> replicatedLpps;

        /**
         * Package-private, so the only construction shown is in getDescription, which passes the
         * replica set, the master's unacked outbounds (or an empty list) and the keys of
         * lppBackups.
         */
        LosslessResilienceLppDescription(Collection<NodeId> backups, Collection<MessageDescriptor> unackedOutbounds, Collection<SourceId> replicatedLpps) {
            this.backups = CollectionsUtils.unmodifiableCopy(backups);
            this.unackedOutbounds = CollectionsUtils.unmodifiableCopy(unackedOutbounds);
            this.replicatedLpps = CollectionsUtils.unmodifiableCopy(replicatedLpps);
        }
    }
    
    private final BasicNode node;
    private final DelegatingLppNodeProcessor lppNodeProcessor;
    private final LppClientGatewayFactory appFactory;
    private final NodeMessageWriter nodeMessageWriter;
    /**
     * Written by onRouterChanged and read on other threads: the data-plane thread in
     * sendMediationRequest and the replication thread in doOnAskForMissedMessages. Volatile makes
     * the latest write visible to those readers.
     */
    private volatile NodeId router;
    /**
     * Sent with wrong-node replies so the mediator can match them to the route this router was
     * learned on.
     */
    private volatile String routeId; // relates to lppId that got this router-node information
    private final Replicator replicator;
    private final MasterProcessor masterProcessor; // the processor receiving lpp-request etc as master
    private final ReplicantProcessor replicantProcessor; // the processor receiving resilience "events" as a replicant
    /**
     * Null until initAsMaster or doPromoteBackup runs. checkpoint, replicateDelta,
     * isCurrentPotentialDuplicate, the pre/post-process hooks and doOnMissedMessages dereference
     * it without a check, so they must only be reached once this node is master.
     */
    private LppLosslessResilienceMaster lppMaster; // TODO Do thread-safe?
    /**
     * Keyed by the id of the LPP being backed up. Filled by doCreateBackup, trimmed by
     * doDiscardBackup, and cleared entirely on promotion.
     */
    private final Map<SourceId, LppLosslessResilienceBackup> lppBackups = new HashMap<SourceId, LppLosslessResilienceBackup>();
    /**
     * Built once in the constructor and returned by getLppContextHandler. Its methods run on the
     * caller's thread and block until the resilience thread finishes.
     */
    private final ResilienceProcessor.LppResilienceProcessor.LppContextHandler contextHandler;
    
    /**
     * A null record fails fast with NullPointerException before any field is set.
     */
    public LosslessResilienceLppProcessor(ResilienceProcessor.LppResilienceProcessorInitializationRecord record) {
        if (record == null) throw new NullPointerException("Record must not be null");
        // The cast requires the record's node to be a BasicNode; any other node type fails here
        // with ClassCastException.
        this.node = (BasicNode) record.getNode();
        this.lppNodeProcessor = record.getLppNodeProcessor();
        this.appFactory = record.getAppFactory();
        this.nodeMessageWriter = node.getCommunications();
        // The replicator gets the record's replication mode. Its full-backup source is lppMaster,
        // so a full backup can only be taken after this node is master.
        this.replicator = new Replicator(node, record.getReplicationMode());
        this.masterProcessor = new MasterProcessor();
        this.replicantProcessor = new ReplicantProcessor();
        
        this.contextHandler = new ResilienceProcessor.LppResilienceProcessor.LppContextHandler() {
            @Override
            public void sendMediationRequest(final Message msg, final String segment) {
                // The check reads lppMaster on the calling thread before any hand-off, so a
                // replica fails immediately instead of queuing work on the resilience thread.
                if (lppMaster == null) {
                    /* Can only send mediation-requests once have a master. Therefore should be a client gateway.
                     * Do not allow to happen concurrently with replication (e.g. when creating a new LppContext
                     * and simultaneously replicating an old LppContext), to avoid out of sequence-numbers.
                     */
                    throw new IllegalStateException("Attempt to send mediation request by non-master LPP: node="+node.getAddress()+"; segment="+segment);
                }
                
                // The random id appears only in the callback name and the three log lines, so the
                // start, end and failure of one send can be matched in logs.
                final String randomString = StringUtils.makeRandomId(8);
                final Callbacks.Blocking callback = new Callbacks.Blocking("send: segment="+segment+"; lpp="+node.getAddress()+"; random="+randomString);
                // The message is first passed to the master on the resilience thread, and only
                // after that step completes is it sent. This keeps the master's record of the
                // message ahead of the actual send.
                Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                    public void run() {
                        try {
                            LOG.fine("executing pre-send-mediation: segment="+segment+"; lpp="+node.getAddress()+"; random="+randomString);
                            // lppMaster is responsible for completing the callback. If it never
                            // does and the future is not cancelled, the wait below does not
                            // return.
                            lppMaster.preSendMediationRequest(msg, segment, callback);
                            LOG.fine("finished executing pre-send-mediation: segment="+segment+"; lpp="+node.getAddress()+"; random="+randomString);
                        } catch (Exception e) {
                            // The callback is failed before the rethrow so that the data-plane
                            // thread blocked on it wakes up. The rethrow then also marks the
                            // future as failed.
                            LOG.log(Level.WARNING, "exception executing pre-send-mediation: segment="+segment+"; lpp="+node.getAddress()+"; random="+randomString);
                            callback.onFailure(e);
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }});
                
                // Returns once the callback reports success, or when the future is cancelled.
                callback.waitForeverForSuccessOrFutureCancelled(future);

                /* Synchronous send. So msg cannot be mangled after this method returns.
                 * TODO Will block o data-plane thread. 
                 * TODO Do we need a NoReplyRequired flag instead here? This means we do not get information about the 
                 *      message being received (but won't be any immediate problem, as we'll receive a backup soon anyway).
                 *      Means fewer messages going up and down... but this is an optimisation, can we defer?
                 */
                try {
                    // The destination is whatever router was last set by onRouterChanged, read at
                    // send time.
                    nodeMessageWriter.sendMessage(msg, router);
                } catch (CommsException e) { 
                    // will be re-sent when we switch to a backup router, as this is a replicated message.
                    LOG.log(Level.WARNING, "Error sending mediation-request; message is stored and replicated, and will be re-sent on recovery", e);
                }
            }

            @Override
            public void checkpoint(final Serializable state) {
                // The state goes through copy() on the caller's thread before the hand-off, so the
                // resilience thread works only on that result and not on the reference the caller
                // keeps.
                final Serializable stateCopy = copy(state);

                Callbacks.Blocking callback = new Callbacks.Blocking("checkpoint: lpp="+node.getAddress());
                Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                    public void run() {
                        try {
                            // Runs the checkpoint on the resilience thread. Any failure is routed
                            // to the callback and rethrown, as in sendMediationRequest.
                            lppMaster.stateCheckpoint(stateCopy, callback);
                        } catch (Exception e) {
                            callback.onFailure(e);
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }});
                
                callback.waitForeverForSuccessOrFutureCancelled(future);
            }

            @Override
            public void replicateDelta(final StateBackup.StateDelta delta) {
                // The delta goes through copy() before the hand-off for the same reason as the
                // checkpoint state.
                final StateBackup.StateDelta deltaCopy = copy(delta);

                Callbacks.Blocking callback = new Callbacks.Blocking("delta: lpp="+node.getAddress());
                Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                    public void run() {
                        try {
                            lppMaster.stateDelta(deltaCopy, callback);
                        } catch (Exception e) {
                            callback.onFailure(e);
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }});
                // The caller stays blocked until lppMaster completes the callback for this delta.
                callback.waitForeverForSuccessOrFutureCancelled(future);
            }
            
            @Override
            public boolean isCurrentPotentialDuplicate() {
                // Unlike the other handler methods, this runs directly on the caller's thread with
                // no hand-off to the resilience thread.
                return lppMaster.isCurrentPotentialDuplicate();
            }
        };
        
        // Both processors are registered whatever role this node starts in, so a replica can later
        // be promoted without any re-registration.
        node.addProcessor(masterProcessor);
        node.addProcessor(replicantProcessor);
    }
    
    /**
     * Nothing is unregistered here, so the two processors added in the constructor stay with the
     * node.
     */
    public void release() {
        // nothing to do
    }

    /**
     * Creates the master with no initial state, a no-op completion callback and a fresh state
     * backup. Any existing master is overwritten without a check.
     */
    public void initAsMaster(SourceId lppId) {
        Serializable initialState = null;
        Callback callback = Callback.NOOP;
        lppMaster = new LppLosslessResilienceMaster(this, node, lppNodeProcessor, initialState, lppId, callback, newStateBackup());
    }
    
    public ResilienceProcessor.ResilienceDescription getDescription() {
        // A node that is not master reports no unacked outbounds rather than failing.
        Collection<MessageDescriptor> unackedOutbounds = (lppMaster != null) ?
                lppMaster.unackedOutbounds.allMessageDescriptors() : 
                Collections.<MessageDescriptor>emptyList();
        return new LosslessResilienceLppDescription(replicator.getReplicants(), unackedOutbounds, lppBackups.keySet());
    }
    
    /**
     * The replicate and initReplicants methods only delegate. Ordering and completion of
     * replication are handled inside the replicator.
     */
    public void initReplicants(ResilienceEventRecord.ResilienceInitRecord record, Callback callback) {
        replicator.initReplicants(record, callback);
    }
    
    public void replicate(ResilienceEventRecord record, Callback callback) {
        replicator.replicate(record, callback);
    }

    public void replicate(ResilienceEventRecords.EventBatchRecord<? extends ResilienceEventRecord> batch, Callback callback) {
        replicator.replicate(batch, callback);
    }
    
    /**
     * Must run on the data-plane thread. Only mediation responses and broadcasts are accepted, and
     * anything else throws IllegalStateException before any work is queued.
     */
    public boolean preProcessMessage(final Message msg) {
        assert node.isDataplaneThread();
        if (!(isMediationResponse(msg) || isMediationBroadcast(msg))) {
            throw new IllegalStateException("Unexpected message: lpp="+node.getAddress()+"; type="+Dmn1MessageFactory.INSTANCE.getType(msg)+"; msg="+msg);
        }

        // The descriptor is built with fromMediationResponse for broadcasts as well. It is made on
        // the calling thread and passed with the message to the master.
        final MessageDescriptor descriptor = MessageDescriptor.fromMediationResponse(msg);

        Callbacks.BlockingWithResult<Boolean> callback = new Callbacks.BlockingWithResult<Boolean>("pre-process: lpp="+node.getAddress());
        Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
            public void run() {
                try {
                    // lppMaster completes the callback with the Boolean that this method returns.
                    // What true or false means is decided inside preProcessMessage.
                    lppMaster.preProcessMessage(callback, msg, descriptor);
                } catch (Exception e) {
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }}
            // Gives the queued task a readable description in the executor's diagnostics.
            public String toString() {
                return "resilience-pre-process-msg="+msg;
            }});
        
        // The result is unboxed, so the master must complete the callback with a non-null Boolean;
        // a null would throw NullPointerException here.
        Boolean result = callback.waitForeverForSuccessOrFutureCancelled(future);
        return result.booleanValue();
    }
    
    /**
     * Mirrors preProcessMessage: it has the same thread assertion and the same type check, but
     * returns no result.
     */
    public void postProcessMessage(final Message msg) {
        assert node.isDataplaneThread();
        if (!(isMediationResponse(msg) || isMediationBroadcast(msg))) {
            throw new IllegalStateException("Unexpected message: lpp="+node.getAddress()+"; type="+Dmn1MessageFactory.INSTANCE.getType(msg)+"; msg="+msg);
        }
        
        final MessageDescriptor descriptor = MessageDescriptor.fromMediationResponse(msg);
        Callbacks.Blocking callback = new Callbacks.Blocking("post-message: lpp="+node.getAddress());
        Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
            public void run() {
                try {
                    lppMaster.postProcessMessage(callback, msg, descriptor);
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
     * Processing errors are ignored by this processor.
     */
    public void onProcessMessageError(Message msg, Throwable cause) { }
    
    @Override
    public void onRouterChanged(NodeId router, String routeId) {
        // The two fields are written separately, so a reader on another thread can briefly see the
        // new router together with the old routeId.
        this.router = router;
        this.routeId = routeId;
    }
    
    public NodeId getRouter() {
        return router;
    }

    public String getRouteId() {
        return routeId;
    }

    /**
     * Only a master reacts. On a replica the call is a no-op.
     */
    @Override
    public void onOldRouterFailed() {
        if (lppMaster != null) {
            lppMaster.onOldRouterFailed();
        }
    }
    
    @Override
    public ResilienceProcessor.LppResilienceProcessor.LppContextHandler getLppContextHandler() {
        return contextHandler;
    }
    
    /**
     * Matches by the control message factory's type name. Together with the broadcast check, this
     * decides which messages the pre/post-process hooks accept.
     */
    private static boolean isMediationResponse(Message msg) {
        return BasicControlMessageFactory.INSTANCE.isType(
                "cloudsoft.dmn1.mediation.Response", msg);
    }

    private static boolean isMediationBroadcast(Message msg) {
        return BasicControlMessageFactory.INSTANCE.isType(
                "cloudsoft.dmn1.mediation.Broadcast", msg);
    }
    
    /**
     * The application's factory may supply its own backup. If it returns null, BasicLppStateBackup
     * is used. This applies both to a master's backup and to each replica backup.
     */
    private LppStateBackup newStateBackup() {
        LppStateBackup result = appFactory.newClientGatewayBackup();
        return (result != null) ? result : new BasicLppStateBackup();
    }
    
    /**
     * Copies go through the node's classloading context, so application classes in the value
     * resolve in that context.
     */
    private <T> T copy(T orig) {
        return node.getProperties().getClassloadingContext().copy(orig);
    }
    
    /**
     * Connects AbstractReplicator to this processor's master. Replica-set changes and event
     * replication use the replicator's own logic.
     */
    private class Replicator extends AbstractReplicator {

        protected Replicator(BasicNode node, ResilienceReplicationMode replicationMode) {
            super(node, replicationMode);
        }

        @Override
        protected List<? extends ResilienceEventRecord.ResilienceInitRecord> newEntireBackup() {
            // The full backup is always one initialisation record from lppMaster. A
            // NullPointerException is thrown if this runs before the node is master.
            return Collections.singletonList(lppMaster.newEntireBackup());
        }
    }
    
    /**
     * The current and threads to use for interacting with the real processor are serialized, so no 
     * synchronization required here in the master.
     */
    private class MasterProcessor extends AbstractResilienceMasterProcessor {
        /**
         * Binds the base master processor to the same node as the outer processor.
         */
        MasterProcessor() {
            super(LosslessResilienceLppProcessor.this.node);
        }

        @Override
        protected void doUpdateReplicaSet(Dmn1MessageFactory.BackupAddressesRecord record, String correlationId, boolean forceResend) {
            // Must run on the replication thread.
            assert node.isReplicationThread();
            
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Resilience-lpp master received update-replica-set: master="+node.getAddress()+"; "+record+"; forceResend="+forceResend);
            }
            
            Callback callback = Callback.NOOP;
            // The change is started with a no-op callback. The success response below is sent
            // right away, without waiting for the change to finish.
            replicator.changeReplicaSet(record, forceResend, callback);
            
            // The response is sent back to the manager
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true),
                    NodeCommunications.ControlDestination.MANAGER);
        }
        
        @Override
        protected void doOnAck(MessageDescriptor messageDescriptor) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-lpp master received request-ack: master="+node.getAddress()+"; "+messageDescriptor);
            }

            // An ack that arrives before promotion is logged and dropped, not queued.
            if (lppMaster == null) {
                LOG.info("Resilience-lpp received request-ack when not master (promoting soon?): node="+node.getAddress()+"; "+messageDescriptor);
            } else {
                lppMaster.onAck(messageDescriptor);
            }
        }

        @Override
        protected void doOnNodeDown(final NodeId failedNode, final Dmn1NodeType nodeType) {
            // Only failures of MR, M and JMS_BROKER nodes reach the master. Every other node type
            // is just logged at FINE.
            if (nodeType == Dmn1NodeType.MR || nodeType == Dmn1NodeType.M || nodeType == Dmn1NodeType.JMS_BROKER) {
                // TODO If the failed node is the client-machine machine, then ideally should fail over.
                // e.g. it may be an M that is failed vs another M that can replace it. Ultimately this LPP 
                // is handled by a map on the client machine.
                
                LOG.info("Resilience-lpp master notified of significant node-down: master="+node.getAddress()+"; failedNode="+failedNode+"; type="+nodeType);

                if (lppMaster != null) {
                    lppMaster.onNodeDown(failedNode, nodeType);
                }
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-lpp master notified of irrelevant node-down: master="+node.getAddress()+"; failedNode="+failedNode+"; type="+nodeType);
                }
            }
        }

        @Override
        protected void doOnMissedMessages(MissedMessagesRecord record) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-lpp master received missing-messages: master="+node.getAddress()+"; "+record);
            }
            // Passes the source, the range from sinceSequenceNumber to lastSequenceNumber, and the
            // recovered messages to the master. No null check is made on lppMaster.
            lppMaster.onMissingMessages(record.source, record.sinceSequenceNumber, record.lastSequenceNumber, record.missedMessages);
        }
        
        @Override
        protected void doOnMissedMessagesWrongNode(MissedMessagesRecord record) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Resilience-lpp master received missing-messages-wrong-node: master="+node.getAddress()+"; "+record);
            }
            // Only the source is passed on; the master decides how to react to having asked the
            // wrong node.
            lppMaster.onMissingMessagesWrongNode(record.source);
        }
        
        @Override
        protected void doOnAskForMissedMessages(SourceId from, SourceId requester, SequenceNumber sinceSeqNum) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-lpp master received ask-for-missed-messages: master="+node.getAddress()+"; requester="+requester+"; from="+from+"; sinceSeqNum="+sinceSeqNum);
            }

            // The request is answered only when this node is master for exactly the LPP named in
            // from. Otherwise a wrong-node reply goes to the current router, carrying the current
            // routeId.
            if (lppMaster == null || !lppMaster.sourceId.equals(from)) {
                LOG.warning("Resilience-lpp received ask-for-missing-messages for unmastered lpp: node="+node.getAddress()+"; lppId="+from+"; thisLpp="+((lppMaster != null) ? lppMaster.sourceId : "not-master"));
                nodeMessageWriter.sendMessage(
                        Dmn1MessageFactory.INSTANCE.newMissedMessagesWrongNodeToMediator(from, requester, routeId), 
                        router);
            } else {
                lppMaster.onAskForMissedMessages(requester, sinceSeqNum);
            }
        }

        @Override
        protected boolean doIsSegmentMaster(String segment) {
            // This processor does not answer segment-master queries; any call throws.
            throw new UnsupportedOperationException();
        }
    }


    /**
     * The current and threads to use for interacting with the real processor are serialized, so no 
     * synchronization required here in the replicant
     */
    private class ReplicantProcessor extends AbstractResilienceReplicantLppProcessor {

        ReplicantProcessor() {
            super(LosslessResilienceLppProcessor.this.node);
        }
        
        /**
         * Handles four lossless record types and passes any other record to the superclass. For
         * example, an OutboundSentRecord stores the message in the matching backup, and a later
         * AckRecord with the same descriptor discards it.
         */
        @Override
        protected void doHandleReplicationEvent(ResilienceEventRecord rawRecord) {
            if (rawRecord instanceof LosslessLppEventRecords.InboundPreProcessedRecord) {
                LosslessLppEventRecords.InboundPreProcessedRecord record = (LosslessLppEventRecords.InboundPreProcessedRecord)rawRecord;
                storePreInbound(record.lppId, record.master, record.descriptor, record.msg);
            } else if (rawRecord instanceof LosslessLppEventRecords.InboundProcessedRecord) {
                LosslessLppEventRecords.InboundProcessedRecord record = (LosslessLppEventRecords.InboundProcessedRecord)rawRecord;
                storePostInbound(record.lppId, record.master, record.descriptor, record.msg);
            } else if (rawRecord instanceof LosslessLppEventRecords.OutboundSentRecord) {
                LosslessLppEventRecords.OutboundSentRecord record = (LosslessLppEventRecords.OutboundSentRecord)rawRecord;
                storeOutboundMessage(record.lppId, record.master, record.descriptor, record.msg);
            } else if (rawRecord instanceof LosslessLppEventRecords.AckRecord) {
                LosslessLppEventRecords.AckRecord record = (LosslessLppEventRecords.AckRecord)rawRecord;
                discardOutboundMessage(record.lppId, record.master, record.descriptor);
            } else {
                super.doHandleReplicationEvent(rawRecord);
            }
        }
        
        @Override
        protected void doPromoteBackup(SourceId lppId, NodeId oldMaster) {
            // Promotion has two preconditions: this node must not already be master, and it must
            // hold a backup for the LPP. Breaking either throws IllegalStateException before any
            // state changes.
            if (lppMaster != null) {
                throw new IllegalStateException("Failed to promote lpp as already a master: this.master="+node.getAddress()+"; this.sourceId="+lppMaster.sourceId+"; backup.lppId="+lppId+"; backup.oldMaster="+oldMaster);
            }
            if (!lppBackups.containsKey(lppId)) {
                throw new IllegalStateException("Failed to promote lpp as no backup available: sourceId="+lppId+"; oldMaster="+oldMaster+"; replica="+node.getAddress());
            }
            
            LppLosslessResilienceBackup backup = lppBackups.get(lppId);
            // The partly processed messages are read from the backup before the master is built,
            // and are replayed only at the very end.
            List<Message> partlyProcessedMsgs = backup.getPartlyProcessedInboundMsgs();
            
            Callback callback = Callback.NOOP;
            lppMaster = new LppLosslessResilienceMaster(LosslessResilienceLppProcessor.this, node, lppNodeProcessor, backup, callback, newStateBackup());
            // Clears the whole map, not only the promoted entry, so backups held for any other LPP
            // are dropped and getDescription then reports no replicated LPPs.
            lppBackups.clear();

            // TODO Returning state will not be necessary (can delegate to myLppMap)
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica promoting backup: sourceId="+backup.sourceId+"; replica="+node.getAddress()+"; oldMaster="+backup.expectedMaster+"; seqNum="+backup.sequenceNumberTracker+"; partlyProcssedMsgs="+partlyProcessedMsgs);
            
            // The node processor receives a copy of the master's latest state, together with the
            // old expected master and the LPP id.
            lppNodeProcessor.promote(copy(lppMaster.getLatestState()), backup.expectedMaster, lppMaster.sourceId);

            // Replay comes after promote, so the partly processed messages are handled on top of
            // the restored state.
            lppMaster.onRecovery(partlyProcessedMsgs); // replays messages not finished processing
        }
        
        @Override
        protected void doCreateBackup(ResilienceEventRecords.LppBackupInitialisationRecord rawRecord) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-lpp replica received init-backup: replica="+node.getAddress()+"; "+rawRecord);
            }
            // Only the lossless initialisation record is accepted. Any other type, or null, throws
            // IllegalArgumentException naming the type.
            if (!(rawRecord instanceof LosslessLppBackupInitialisationRecord)) {
                throw new IllegalArgumentException("Unexected type for initialise segment backup: replica="+node.getAddress()+"; type="+((rawRecord != null) ? rawRecord.getClass().getCanonicalName() : "null")+"; "+rawRecord);
            }
            LosslessLppBackupInitialisationRecord record = (LosslessLppBackupInitialisationRecord) rawRecord;
            // A second initialisation for the same LPP is logged and then replaces the existing
            // backup, because put overwrites the earlier entry.
            if (lppBackups.containsKey(record.lppId)) {
                LOG.warning("Resilience-lpp replica already has backup of lpp: replica="+node.getAddress()+"; "+record);
            }
            lppBackups.put(record.lppId, new LppLosslessResilienceBackup(record));
        }
        
        @Override
        protected void doDiscardBackup(SourceId lppId, NodeId expectedMaster) {
            // A discard is applied only when the caller's expected master matches the backup's. An
            // unknown LPP is logged at info, while a mismatch is reported through node.error and
            // the backup is kept.
            if (!lppBackups.containsKey(lppId)) {
                LOG.info("Resilience-lpp replica received discard for unknown segment: replica="+node.getAddress()+"; lppId="+lppId+"; expectedMaster="+expectedMaster);
            } else if (expectedMaster.equals(lppBackups.get(lppId).expectedMaster)) {
                // TODO Maybe don't actually discard? Then would require we discard elsewhere too 
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-lpp replica received discard lpp-backup: lppId="+lppId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster);
                }
                lppBackups.remove(lppId);
            } else {
                node.error("LPP backup has unexpected master: lppId="+lppId+"; master="+lppBackups.get(lppId).expectedMaster+"; expected="+expectedMaster);
            }
        }

        /**
         * Each store helper follows the same rule: forward to the backup for lppId if one exists,
         * otherwise log a warning and drop the event. As a result, events that arrive before the
         * backup's initialisation record are lost.
         */
        private void storePreInbound(SourceId lppId, NodeId master, MessageDescriptor descriptor, Message msg) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-lpp replica received pre-inbound: replica="+node.getAddress()+"; "+descriptor);
            }
            if (lppBackups.containsKey(lppId)) {
                lppBackups.get(lppId).storePreInbound(master, descriptor, msg);        
            } else {
                LOG.warning("Resilience-lpp replica received pre-request for unknown master: replica="+node.getAddress()+"; "+descriptor);
            }
        }

        private void storePostInbound(SourceId lppId, NodeId master, MessageDescriptor descriptor, Message msg) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-lpp replica received post-inbound: replica="+node.getAddress()+"; "+descriptor);
            }
            if (lppBackups.containsKey(lppId)) {
                lppBackups.get(lppId).storePostInbound(master, descriptor, msg);
            } else {
                LOG.warning("Resilience-lpp replica received post-request for unknown master: replica="+node.getAddress()+"; "+descriptor);
            }
        }
        
        private void storeOutboundMessage(SourceId lppId, NodeId master, MessageDescriptor descriptor, Message msg) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-lpp replica received outbound: replica="+node.getAddress()+"; "+descriptor);
            }
            if (lppBackups.containsKey(lppId)) {
                lppBackups.get(lppId).storeOutbound(master, descriptor, msg);
            } else {
                LOG.warning("Resilience-lpp replica received outbound for unknown master: replica="+node.getAddress()+"; "+descriptor);
            }
        }

        /**
         * The ack is forwarded to the backup, which removes the matching message from its unacked
         * outbound store.
         */
        private void discardOutboundMessage(SourceId lppId, NodeId master, MessageDescriptor descriptor) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-lpp replica received discard-outbound: replica="+node.getAddress()+"; "+descriptor);
            }
            if (lppBackups.containsKey(lppId)) {
                lppBackups.get(lppId).discardOutbound(master, descriptor);
            } else {
                LOG.warning("Resilience-lpp replica received discard-outbound for unknown master: replica="+node.getAddress()+"; "+descriptor);
            }
        }
        
        @Override
        protected void doStoreDelta(NodeId master, SourceId lppId, StateBackup.StateDelta delta) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-lpp replica received state-delta: replica="+node.getAddress()+"; master="+master);
            }
            if (lppBackups.containsKey(lppId)) {
                lppBackups.get(lppId).storeStateDelta(master, delta);
            } else {
                LOG.warning("Resilience-lpp replica received state-delta: replica="+node.getAddress()+"; master="+master);
            }
        }

        @Override
        protected void doStoreCheckpoint(NodeId master, SourceId lppId, Serializable state) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-lpp replica received state-checkpoint: replica="+node.getAddress()+"; master="+master);
            }
            if (lppBackups.containsKey(lppId)) {
                lppBackups.get(lppId).storeStateCheckpoint(master, state);
            } else {
                LOG.warning("Resilience-lpp replica received state-checkpoint: replica="+node.getAddress()+"; master="+master);
            }
        }

        @Override
        protected Collection<SourceId> findLppBackupsFromMaster(NodeId master) {
            Collection<SourceId> result = new ArrayList<SourceId>();
            
            for (LppLosslessResilienceBackup backup : lppBackups.values()) {
                if (master.equals(backup.expectedMaster)) {
                    result.add(backup.sourceId);
                }
            }
            assert (result.size() <= 1) : "master="+master+"; lppIds="+result+"; lppBackups="+lppBackups;
            
            return result;
        }
    }

    /**
     * Stores the backup messages, which will only be used if the LPP is promoted.
     * There is extra logic around here to check that this backup isn't from a
     * different master LPP.
     * 
     * A call to a method on a backup record must either ensure that it runs on the
     * LPP's replication thread, or implement its own synchronization.
     */
    class LppLosslessResilienceBackup {
        /**
         * Set from the record, this id is both the key in lppBackups and the id a promoted master
         * takes.
         */
        final SourceId sourceId;
        final InboundMessageTracker receivedPrivates;
        final InboundMessageTracker receivedBroadcasts;
        final MessageStore unackedOutbounds;
        final SequenceNumberGenerator.MostRecentSequenceNumberTracker sequenceNumberTracker;
        final MissedMessagesTracker missedPrivatesTracker;
        final LppStateBackup stateBackup;
        /**
         * Set in the constructor from the record's master. Every store method except
         * discardOutbound compares the sender against it and drops events from any other master.
         */
        private volatile NodeId expectedMaster;

        /**
         * The trackers and the unacked store are taken from the record as given. The sequence
         * tracker starts from the record's most recently used sequence number.
         */
        LppLosslessResilienceBackup(LosslessLppBackupInitialisationRecord record) {
            this.sourceId = record.lppId;
            this.expectedMaster = record.master;
            this.receivedPrivates = record.receivedPrivates;
            this.receivedBroadcasts = record.receivedBroadcasts;
            this.missedPrivatesTracker = record.missedMessagesTracker;
            this.unackedOutbounds = record.unackedOutbounds;
            this.sequenceNumberTracker = new SequenceNumberGenerator.MostRecentSequenceNumberTracker(record.mostRecentUsedSequenceNumber);
            // A new state backup is created and initialized with the record's state, so later
            // deltas and checkpoints build on that starting point.
            this.stateBackup = newStateBackup();
            stateBackup.initialize(record.state);

            // The trackers log under this replica's address, which tells their log lines apart
            // from the master's.
            String idForLogging = "replica "+node.getAddress();
            receivedPrivates.setIdForLogging(idForLogging);
            receivedBroadcasts.setIdForLogging(idForLogging);
            missedPrivatesTracker.setIdForLogging(idForLogging);
        }
                
        /**
         * Files the message under private or broadcast tracking according to its descriptor type.
         * preProcess receives the message itself, and getPartlyProcessed on the same tracker
         * supplies the messages replayed on promotion.
         */
        void storePreInbound(NodeId master, MessageDescriptor descriptor, Message msg) {
            if (!master.equals(expectedMaster)) {
                LOG.warning("Resilience-lpp replica discarding pre-inbound from unexpected master: lppId="+sourceId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+master+"; "+descriptor);
                
            } else {
                if (descriptor.type == MessageDescriptor.MediationMessageType.PRIVATE) {
                    receivedPrivates.preProcess(descriptor, msg);
                    
                } else if (descriptor.type == MessageDescriptor.MediationMessageType.BROADCAST) {
                    receivedBroadcasts.preProcess(descriptor, msg);
                    
                } else {
                    // Any descriptor type other than PRIVATE or BROADCAST throws here instead of
                    // being dropped.
                    throw new IllegalStateException("Unexpected message type: replica="+node.getAddress()+"; master="+master+"; lppId="+sourceId+"; "+descriptor);
                }
            }
        }

        /**
         * Only the descriptor is passed to the tracker, because the message was already stored in
         * the pre-inbound step.
         */
        void storePostInbound(NodeId master, MessageDescriptor descriptor, Message msg) {
            if (!master.equals(expectedMaster)) {
                LOG.warning("Resilience-lpp replica discarding post-inbound from unexpected master: lppId="+sourceId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+master+"; "+descriptor);
            } else {
                if (descriptor.type == MessageDescriptor.MediationMessageType.PRIVATE) {
                    receivedPrivates.postProcess(descriptor);
                    
                } else if (descriptor.type == MessageDescriptor.MediationMessageType.BROADCAST) {
                    receivedBroadcasts.postProcess(descriptor);
                    
                } else {
                    throw new IllegalStateException("Unexpected message type: replica="+node.getAddress()+"; master="+master+"; lppId="+sourceId+"; "+descriptor);
                }
            }
        }
        
        void storeOutbound(NodeId master, MessageDescriptor descriptor, Message msg) {
            if (!master.equals(expectedMaster)) {
                LOG.warning("Resilience-lpp replica discarding pre-inbound from unexpected master: lppId="+sourceId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+master+"; "+descriptor);
            } else {
                // The sequence tracker is updated before the message is stored, so the most recent
                // used sequence number covers every outbound accepted from the expected master.
                sequenceNumberTracker.onOutboundMessage(descriptor);
                unackedOutbounds.addMessage(descriptor, msg);
            }
        }
        
        void discardOutbound(NodeId master, MessageDescriptor descriptor) {
            unackedOutbounds.onAck(descriptor);
        }
        
        void storeStateDelta(NodeId master, StateBackup.StateDelta delta) {
            if (!master.equals(expectedMaster)) {
                LOG.warning("Resilience-lpp replica discarding state-delta from unexpected master: lppId="+sourceId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+master);
            } else {
                // Only deltas from the expected master reach the state backup.
                stateBackup.onDelta(delta);
            }
        }

        void storeStateCheckpoint(NodeId master, Serializable state) {
            if (!master.equals(expectedMaster)) {
                LOG.warning("Resilience-lpp replica discarding state-checkpoint from unexpected master: lppId="+sourceId+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+master);
            } else {
                stateBackup.onCheckpoint(state);
            }
        }

        /**
         * Combines the partly processed messages of both trackers into one list, which
         * doPromoteBackup passes to onRecovery for replay.
         */
        List<Message> getPartlyProcessedInboundMsgs() {
            List<Message> result = CollectionsUtils.union(receivedPrivates.getPartlyProcessed(), receivedBroadcasts.getPartlyProcessed());
            return result;
        }
    }
}
