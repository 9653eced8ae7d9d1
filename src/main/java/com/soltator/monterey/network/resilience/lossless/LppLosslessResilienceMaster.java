/*
 * Lossless resilience master for an LPP node. It tracks inbound private messages (mediation
 * responses) and broadcasts so duplicates can be dropped, and keeps outbound mediation requests
 * until they are acked. It replicates these steps to replicants through the processor before
 * processing continues. Both constructors set up the trackers, initialise the state backup and
 * then send a full initialisation record to replicants on the resilience thread. After recovery,
 * node failure or router failure, unacked outbounds are resent, and missed inbound messages are
 * requested from the router and then reinjected in order under the replay tracker. State
 * checkpoints and deltas are applied to the local state backup and then replicated.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.resilience.MissedMessagesRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.executors.Callbacks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Master side of lossless LPP resilience, built either fresh (first constructor) or from a
 * replicant's backup when it is promoted (second constructor).
 */
class LppLosslessResilienceMaster extends BaseLosslessResilienceMaster {

    private static final Logger LOG = Loggers.getLogger(LppLosslessResilienceMaster.class);

    /**
     * Outbound mediation requests not yet acked, keyed by descriptor. They are resent on failures
     * and serve as the source when a peer asks for missed messages.
     */
    final MessageStore unackedOutbounds;
    /**
     * Records inbound mediation responses for duplicate detection and pre/post-processing. Its
     * sources decide whom onRecovery asks for missed messages.
     */
    private final InboundMessageTracker receivedPrivates;
    /**
     * Kept apart from receivedPrivates, so broadcasts are deduplicated on their own; broadcasts
     * are never acked or checked for order.
     */
    private final InboundMessageTracker receivedBroadcasts;
    private final LosslessResilienceLppProcessor processor;
    private final DelegatingLppNodeProcessor lppNodeProcessor;

    /**
     * Fresh start: the sequence number generator starts new, and the state backup is initialised
     * from copy(initialState).
     */
    LppLosslessResilienceMaster(LosslessResilienceLppProcessor processor, BasicNode node, DelegatingLppNodeProcessor lppNodeProcessor, Serializable initialState, SourceId lppId, final Callback callback, LppStateBackup stateBackup) {
        super(node, new SequenceNumberGenerator(), lppId, stateBackup);

        this.processor = processor;
        this.lppNodeProcessor = lppNodeProcessor;
        this.receivedPrivates = new InboundMessageTracker("master "+node.getAddress());
        this.receivedBroadcasts = new InboundMessageTracker("master "+node.getAddress());
        // The missed-messages tracker is given receivedPrivates, so its order checks work from the
        // same record of inbound responses.
        this.missedMessagesTracker = new MissedMessagesTracker(receivedPrivates, "master "+node.getAddress());
        this.unackedOutbounds = new MessageStore();
        
        ((LppStateBackup) stateMaster).initialize(copy(initialState));

        // Replicant initialisation runs later at high priority on the resilience thread. On
        // failure the caller's callback gets the error, and the exception is rethrown so the task
        // itself fails too.
        node.executeInResilienceThreadHighPriority(new Runnable() {
            public void run() {
                try {
                    processor.initReplicants(newEntireBackup(), callback);
                } catch (Exception e) {
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            public String toString() {
                return "initReplicas";
            }
        });
    }

    /**
     * Promotion: the trackers and the unacked store are taken over from the backup, and the
     * generator resumes from the backup's sequence tracker, so outbound numbering continues
     * without reuse.
     */
    LppLosslessResilienceMaster(final LosslessResilienceLppProcessor processor, BasicNode node, DelegatingLppNodeProcessor lppNodeProcessor, LosslessResilienceLppProcessor.LppLosslessResilienceBackup backup, final Callback callback, LppStateBackup stateBackup) {
        super(node, new SequenceNumberGenerator(backup.sequenceNumberTracker), backup.sourceId, stateBackup);

        this.processor = processor;
        this.lppNodeProcessor = lppNodeProcessor;
        this.receivedPrivates = backup.receivedPrivates;
        this.receivedBroadcasts = backup.receivedBroadcasts;
        this.missedMessagesTracker = backup.missedPrivatesTracker;
        this.unackedOutbounds = backup.unackedOutbounds;
        
        ((LppStateBackup) stateMaster).initialize(copy(backup.stateBackup.getState()));

        // Trackers carried over from the backup get their logging id reset to this node's address.
        receivedPrivates.setIdForLogging("master "+node.getAddress());
        receivedBroadcasts.setIdForLogging("master "+node.getAddress());
        missedMessagesTracker.setIdForLogging("master "+node.getAddress());

        node.executeInResilienceThreadHighPriority(new Runnable() {
            public void run() {
                try {
                    processor.initReplicants(newEntireBackup(), callback);
                } catch (Exception e) {
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            public String toString() {
                return "initReplicas on promote";
            }
        });
    }

    /**
     * Snapshot sent to replicants by both constructors: copies of both inbound trackers, the
     * unacked store and the missed-messages tracker, plus the latest state and the most recent
     * outbound sequence number.
     */
    LosslessLppBackupInitialisationRecord newEntireBackup() {
        return new LosslessLppBackupInitialisationRecord(node.getAddress(), sourceId, 
                    receivedPrivates.copy(), receivedBroadcasts.copy(), 
                    unackedOutbounds.copy(), getLatestState(), 
                    sequenceNumberGenerator.getMostRecent(), 
                    missedMessagesTracker.copy());
    }

    @Override
    public void onOldRouterFailed() {
        // A new router may lack requests that the old one held, so every unacked outbound is sent
        // again.
        resendUnackedOutbounds();
    }
    
    /**
     * Will reject it if it is a duplicate. 
     * 
     * Assumes that the duplicate has been sent: so just needs to send the ack as normal.
     */
    @Override
    void preProcessMessage(CallbackWithResult<Boolean> callback, Message msg, MessageDescriptor descriptor) {
        // Responses are checked in a fixed order: duplicate, then possibly out of order, then
        // replay handling, then normal. Branches that stop here complete the callback with true.
        // Proceeding branches pass false through CallbackWithDelegateResult after replicating the
        // pre-processed record.
        if (isMediationResponse(msg)) {
            if (receivedPrivates.isDuplicate(descriptor)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp discarding duplicate private-message: master="+node.getAddress()+"; msg="+msg);
                // A duplicate still gets an ack, so a sender that resent because it never saw the
                // first ack gets its answer.
                sendAck(descriptor.segment, descriptor);
                callback.onSuccess(true);
                
            } else if (missedMessagesTracker.isPotentiallyOutOfOrder(descriptor)) {
                // A gap is suspected: the message is buffered and a missed-message request may be
                // sent. It returns later through onMissingMessages.
                onPotentiallyOutOfOrder(msg, descriptor);
                callback.onSuccess(true);
                
            } else if (replayTracker.isReplaying()) {
                if (replayTracker.isNextInReplay(descriptor)) {
                    if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-lpp pre-response: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
                    
                    receivedPrivates.preProcess(descriptor, msg);
                    processor.replicate(
                            new LosslessLppEventRecords.InboundPreProcessedRecord(node.getAddress(), sourceId, descriptor, msg),
                            new Callbacks.CallbackWithDelegateResult(callback, false));
                    
                } else if (replayTracker.isDuplicateOfReplay(descriptor)) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator ignoring message that is already in replay: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
                    callback.onSuccess(true);
                    
                } else if (replayTracker.hasOvertakenCurrentReplay(descriptor)) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator reinjecting message that overtook replay: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
                    replayTracker.addToReplay(descriptor);
                    reinjectMessages(Collections.singletonList(msg));
                    callback.onSuccess(true);
                }
            } else {
                if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-lpp pre-response: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
                
                // Pre-processing is recorded locally before replication starts, so a copy arriving
                // meanwhile is already seen as a duplicate.
                receivedPrivates.preProcess(descriptor, msg);
                
                processor.replicate(
                        new LosslessLppEventRecords.InboundPreProcessedRecord(node.getAddress(), sourceId, descriptor, msg),
                        new Callbacks.CallbackWithDelegateResult(callback, false));
            }
            
        } else if (isMediationBroadcast(msg)) {
            // Broadcasts skip order and replay checks; only duplicates are filtered.
            if (receivedBroadcasts.isDuplicate(descriptor)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp discarding duplicate broadcast-message: master="+node.getAddress()+"; msg="+msg);
                callback.onSuccess(true);
            } else {
                if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-lpp pre-broadcast: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
                receivedBroadcasts.preProcess(descriptor, msg);
                
                processor.replicate(
                        new LosslessLppEventRecords.InboundPreProcessedRecord(node.getAddress(), sourceId, descriptor, msg), 
                        new Callbacks.CallbackWithDelegateResult(callback, false));
            }
        } else {
            // Only responses and broadcasts reach this master; any other type is rejected.
            throw new IllegalStateException("Unexpected message: lpp="+node.getAddress()+"; type="+Dmn1MessageFactory.INSTANCE.getType(msg)+"; msg="+msg);
        }
    }

    @Override
    void postProcessMessage(final Callback callback, Message msg, final MessageDescriptor descriptor) {
        // The segment is read here because the ack is sent later from the asynchronous replication
        // callback.
        final String segment = msg.getHeader("MediationSegment");
        
        if (isMediationResponse(msg)) {
            // The message is marked processed in both the inbound tracker and the replay tracker
            // before replication. The replay tracker's post-processing is what fires the
            // notifyPostReplayed callback set in onRecovery.
            receivedPrivates.postProcess(descriptor);
            replayTracker.postProcess(descriptor);
            processor.replicate(
                    new LosslessLppEventRecords.InboundProcessedRecord(node.getAddress(), sourceId, descriptor, msg),
                    new Callback() {
                        @Override public void onSuccess() {
                            callback.onSuccess();

                            // The ack goes out only after replicants hold the processed record, so
                            // a message is never acked while only this node knows it was
                            // processed.
                            sendAck(segment, descriptor);
                        }
                        @Override public void onFailure(Throwable cause) {
                            callback.onFailure(cause);
                        }
                    });
        } else if (isMediationBroadcast(msg)) {
            receivedBroadcasts.postProcess(descriptor);
            // Broadcasts are not acked, so the caller's callback is handed straight to
            // replication.
            processor.replicate(
                    new LosslessLppEventRecords.InboundProcessedRecord(node.getAddress(), sourceId, descriptor, msg),
                    callback);
        } else {
            throw new IllegalStateException("Unexpected message: lpp="+node.getAddress()+"; msg="+msg);
        }
    }

    void preSendMediationRequest(Message msg, String segment, Callback callback) {
        // Each request gets the next outbound sequence number. That ordering relies on calls being
        // made in the same order as their replication records.
        MessageDescriptor descriptor = MessageDescriptor.annotateRequest(
                msg, 
                sourceId, 
                segment, 
                sequenceNumberGenerator.nextSequenceNumber(), 
                processor.getRouteId());
        
        // TODO Assumes that we only have one io-thread, because it uses a sequence-number (and 
        //      want to guarantee the ordering of the calls to preSendMediationRequest() will 
        //      match the ordering of replication records.
        assert segment.equals(msg.getHeader("MediationSegment")) : "expected="+segment+"; actual="+msg.getHeader("MediationSegment")+"; msg="+msg;
        
        // The request is stored before replication, so a resend triggered by a failure during
        // replication still includes it.
        unackedOutbounds.addMessage(descriptor, msg);
        
        processor.replicate(
                new LosslessLppEventRecords.OutboundSentRecord(node.getAddress(), sourceId, descriptor, msg), 
                callback);
    }
    
    /**
     * The ack is removed from the local store at once. Its replication is queued on the resilience
     * thread with a no-op callback, so a failure there only surfaces as the task's exception.
     */
    void onAck(final MessageDescriptor descriptor) {
        unackedOutbounds.onAck(descriptor);

        node.executeInResilienceThreadHighPriority(new Runnable() {
            public void run() {
                try {
                    processor.replicate(
                            new LosslessLppEventRecords.AckRecord(node.getAddress(), sourceId, descriptor), 
                            Callback.NOOP);
                } catch (Exception e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            public String toString() {
                return "replicate ack="+descriptor;
            }
        });
    }

    @Override
    void onNodeDown(NodeId failedNode, Dmn1NodeType nodeType) {
        // A failed node may have held outbounds in flight, so all unacked outbounds are resent.
        resendUnackedOutbounds();
    }

    @Override
    void onRecovery(List<Message> partlyProcessedMsgs) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp re-executing partly-processed-inbound messages (marking as potential duplicates): master="+node.getAddress()+"; numMsgs="+partlyProcessedMsgs.size()+(LOG.isLoggable(Level.FINEST)?"; msgs="+partlyProcessedMsgs:""));
        if (partlyProcessedMsgs.size() > 0) {
            // While set, isCurrentPotentialDuplicate reports true, so reinjected messages are
            // handled as possible duplicates.
            reExecutingPartlyProcessedMsgs = true;
            
            List<MessageDescriptor> toReplayDescriptors = MessageDescriptor.fromMediationResponses(partlyProcessedMsgs);
            replayTracker.expectReplay(toReplayDescriptors);
            // The flag is cleared once the last descriptor has been post-processed. For example,
            // with partly processed messages at sequence numbers 7, 8 and 9, it is cleared after 9
            // passes postProcessMessage.
            replayTracker.notifyPostReplayed(toReplayDescriptors.get(toReplayDescriptors.size()-1), new Callback() {
                @Override public void onSuccess() {
                    reExecutingPartlyProcessedMsgs = false;
                }
                @Override public void onFailure(Throwable error) {
                    // A failed notification is turned into an exception rather than leaving the
                    // flag set.
                    throw new IllegalStateException(error);
                }});
            reinjectMessages(partlyProcessedMsgs);
        }
        
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp finished re-executing partly-processed-inbound messages (clearing mark of potential duplicates): master="+node.getAddress());

        // The tracker is told to expect missed messages before any requests go out.
        missedMessagesTracker.expectMissedMessages();
        
        Collection<SourceId> sources = receivedPrivates.getSources();
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp requesting potentially missed inbound messages: master="+node.getAddress()+"; inbound-sources="+sources);
        for (SourceId source : sources) {
            // Each source is marked as asked before its request is sent, so
            // onPotentiallyOutOfOrder won't ask again for it. The request carries the last
            // sequence number known to be in order from that source.
            missedMessagesTracker.askedForMissedMessages(source);
            SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(source);

            // TODO Could be headers from message that caused it to be lost?
            nodeMessageWriter.sendMessage(
                    Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromMediator(source, sourceId, lastSeqNum), 
                    processor.getRouter());
        }
        
        resendUnackedOutbounds();
    }
    
    @Override
    void onMissingMessagesWrongNode(SourceId source) {
        // The request reached the wrong node, so it is sent again to the current router with the
        // same last in-order sequence number.
        SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(source);

        nodeMessageWriter.sendMessage(
                Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromMediator(source, sourceId, lastSeqNum), 
                processor.getRouter());
    }
    
    @Override
    void onMissingMessages(SourceId source, SequenceNumber sinceSeqNum, SequenceNumber lastSeqNum, List<Message> missedMessages) {
        // The missed messages are merged with those buffered since the last in-order one. For
        // example, if 6 and 7 arrive as missed and 8 was buffered, all three are replayed unless
        // receivedPrivates already counts one as a duplicate.
        List<Message> bufferedMsgsSinceLast = missedMessagesTracker.receivedMissedMessages(
                source, lastSeqNum, MessageDescriptor.fromMediationResponses(missedMessages));
        List<Message> msgsToInject = new ArrayList<>();
        List<MessageDescriptor> descriptorsToReplay = new ArrayList<>();
        
        for (Message msg : CollectionsUtils.union(missedMessages, bufferedMsgsSinceLast)) {
            MessageDescriptor descriptor = MessageDescriptor.fromMediationResponse(msg);
            
            // Messages already recorded in receivedPrivates are dropped, so only new ones are
            // expected in the replay and reinjected.
            if (!receivedPrivates.isDuplicate(descriptor)) {
                descriptorsToReplay.add(descriptor);
                msgsToInject.add(msg);
            }
        }
        
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp received missed-messages: master="+node.getAddress()+"; source="+source+"; sinceSeqNum="+sinceSeqNum+"; numMissed="+missedMessages.size()+"; numBufferedSinceLast="+bufferedMsgsSinceLast.size()+"; numInjecting="+msgsToInject.size());
        // The replay is registered before reinjection, so preProcessMessage recognises each
        // reinjected message as the next in replay.
        replayTracker.expectReplay(descriptorsToReplay);
        reinjectMessages(msgsToInject);
    }

    @Override
    void onAskForMissedMessages(SourceId destination, SequenceNumber sinceSeqNum) {
        // The reply is built from unacked outbounds to that destination after sinceSeqNum.
        // lastSeqNum is the sequence number of the last one, or NONE when there are none.
        List<Message> missedMessages = unackedOutbounds.allMessagesSince(destination, sinceSeqNum);
        SequenceNumber lastSeqNum = (missedMessages.isEmpty()) ? SequenceNumber.NONE : MessageDescriptor.fromMediationRequest(missedMessages.get(missedMessages.size()-1)).sequenceNumber;
        
        MissedMessagesRecord record = new MissedMessagesRecord(sourceId, destination, processor.getRouteId(), sinceSeqNum, lastSeqNum, missedMessages);
        sendMissedMessages(record);
    }
    
    @Override
    void onPotentiallyOutOfOrder(Message msg, MessageDescriptor descriptor) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp buffering potentially-out-of-order message: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
        // The message is held until the gap before it is filled by onMissingMessages.
        missedMessagesTracker.bufferMessage(descriptor, msg);
        
        // Only one request per source is sent; further out-of-order messages are buffered without
        // asking again.
        if (!missedMessagesTracker.hasAskedForMissingMessages(descriptor.source)) {
            missedMessagesTracker.askedForMissedMessages(descriptor.source);
            SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(descriptor.source);
            
            // TODO Could be headers from message that caused it to be lost?
            nodeMessageWriter.sendMessage(
                    Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromMediator(descriptor.source, sourceId, lastSeqNum), 
                    processor.getRouter());
        }
    }

    @Override
    boolean isCurrentPotentialDuplicate() {
        // True only between the start of reinjection in onRecovery and the post-processing of the
        // last partly processed message.
        return reExecutingPartlyProcessedMsgs;
    }

    @Override
    void reinjectMessages(List<Message> msgs) {
        // Assertions check that each message is a response or broadcast addressed to this master's
        // source id before the batch is handed to the node processor.
        for (Message msg : msgs) {
            assert isMediationResponse(msg) || isMediationBroadcast(msg) : "node="+node.getAddress()+"; msg="+msg;
            assert sourceId.equals(MessageDescriptor.fromMediationResponse(msg).destination);
        }
        lppNodeProcessor.injectMessages(msgs);
    }
    
    /**
     * Replicates the "opaque" state checkpoint.
     */
    @Override
    void stateCheckpoint(Serializable state, Callback callback) {
        // The local state backup is updated before replication, so newEntireBackup sends the
        // checkpointed state to any replicant set up later.
        ResilienceEventRecords.LppStateCheckpointRecord record = new ResilienceEventRecords.LppStateCheckpointRecord(node.getAddress(), sourceId, state);
        ((LppStateBackup) stateMaster).onCheckpoint(state);
        processor.replicate(record, callback);
    }

    @Override
    void stateDelta(StateBackup.StateDelta delta, Callback callback) {
        // Deltas follow the same order as checkpoints: apply to the local backup, then replicate.
        ResilienceEventRecords.LppStateDeltaRecord record = new ResilienceEventRecords.LppStateDeltaRecord(node.getAddress(), sourceId, delta);
        ((LppStateBackup) stateMaster).onDelta(delta);        
        processor.replicate(record, callback);
    }

    private void resendUnackedOutbounds() {
        // Must run on the control thread; each caller invokes it from failure or recovery
        // handling.
        assert node.isControlThread();
        
        List<Message> toResend = unackedOutbounds.allMessages();
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp master resending unacked outbounds: master="+node.getAddress()+"; router="+processor.getRouter()+"; routeId="+processor.getRouteId()+"; numMsgs="+toResend.size()+"; lowestSeqNum="+(toResend.isEmpty() ? SequenceNumber.NONE : MessageDescriptor.fromMediationRequest(toResend.get(0)).sequenceNumber)+"; highestSeqNum="+(toResend.isEmpty() ? SequenceNumber.NONE : MessageDescriptor.fromMediationRequest(toResend.get(toResend.size()-1)).sequenceNumber)+(LOG.isLoggable(Level.FINER)?"; msgs="+toResend:""));
        for (Message msg : toResend) {
            // TODO Is this always the correct routeId?
            msg.getEnvelope().replaceAtEnd("resilience.route", processor.getRouteId());
            msg.getEnvelope().replaceAtEnd("routeId", processor.getRouteId());
            
            // TODO Delay a little if/until we know that the mediator node has a mapping?
            nodeMessageWriter.sendMessage(msg, processor.getRouter());
        }
    }
    
    private void sendAck(String segment, MessageDescriptor descriptor) {
        if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-lpp sending ack: lpp="+node.getAddress()+"; "+descriptor);
        
        // Acks go to the current router with the response's segment and descriptor.
        nodeMessageWriter.sendMessage(
                Dmn1MessageFactory.INSTANCE.newAckToMediator(segment, descriptor), 
                processor.getRouter());
    }

    @Override
    void sendMissedMessages(MissedMessagesRecord record) {
        if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-lpp sending missed-messages: lpp="+node.getAddress()+"; "+record);
        
        // Missed-message replies go to the current router, as acks do.
        nodeMessageWriter.sendMessage(
                Dmn1MessageFactory.INSTANCE.newMissedMessagesToMediator(record), 
                processor.getRouter());
    }

    /**
     * Both type checks compare against a fixed message type name from the control message factory.
     */
    private static boolean isMediationResponse(final Message msg) {
        return BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Response", msg);
    }
    
    private static boolean isMediationBroadcast(final Message msg) {
        return BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Broadcast", msg);
    }
}
