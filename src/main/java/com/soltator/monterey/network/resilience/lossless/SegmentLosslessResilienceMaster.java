/*
 * Masters one segment's lossless resilience on a mediator. Inbound mediation requests pass through
 * preProcessMessage, which drops duplicates, buffers possibly out-of-order requests and keeps
 * replays in order, and then through postProcessMessage, which replicates the processed record and
 * acks the LPP. Outbound responses and broadcasts go through preSend, which numbers them, keeps
 * them if needed and replicates them. The trackers, the unacked-outbound store and the sequence
 * generators come from a handover state or a promoted backup, and copies of them go into each
 * backup or handover record. onRecovery starts the replay and the missed-request asks, and the
 * answers come back through onMissingMessages.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.SegmentStateBackup;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.m.AbstractMediationNodeProcessor;
import com.soltator.monterey.network.resilience.MissedMessagesRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.executors.Callbacks;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The master side of lossless resilience for one segment on a mediator: the counterpart of
 * {@link LppLosslessResilienceMaster}.
 * <p>
 * Inbound mediation requests are recorded (pre-processed) and replicated before the segment
 * service sees them, and acknowledged to the sending LPP only once their processed-record has been
 * replicated. Outbound responses and broadcasts are numbered with this segment's sequence numbers
 * and replicated before they are sent; private responses are kept until the LPP acknowledges them,
 * so they can be resent after a router fails or given to an LPP that asks for them after its own
 * failover. After promotion from a backup, partly processed requests are replayed and every LPP
 * source is asked for the requests this segment may have missed.
 * <p>
 * As for the LPP, the calls are serialized by the node's threads (resilience thread for
 * pre/post-processing and sends, control thread for router and recovery events).
 */
class SegmentLosslessResilienceMaster extends BaseLosslessResilienceMaster {

    private static final Logger LOG = Loggers.getLogger(SegmentLosslessResilienceMaster.class);

    /**
     * The segment name, carried in every replicated record and in the log ids.
     */
    final String segment;
    /**
     * Private responses waiting for an LPP ack. preSend adds to it and onAck removes from it; it
     * is resent in full after a router or node failure and on recovery, and copied into backup and
     * handover records.
     */
    final MessageStore unackedOutbounds;
    /**
     * Tracks each inbound request through pre- and post-processing. Its isDuplicate check drives
     * preProcessMessage and the filtering in onMissingMessages, and its sources decide which LPPs
     * onRecovery asks.
     */
    private final InboundMessageTracker receivedRequests;
    /**
     * Numbers the responses of the partly processed requests replayed after a promotion, as long
     * as they stay below the numbers the old master used.
     */
    private final SequenceNumberGenerator replaySequenceNumbers;
    /**
     * Used for replication and for the current router and route id.
     */
    private final LosslessResilienceMediationProcessor processor;
    /**
     * Receives reinjected requests when they are not put back on the comms queue.
     */
    private final AbstractMediationNodeProcessor mediationNodeProcessor;

    /**
     * A segment mastered afresh (handoverState empty) or arriving by handover, carrying on from
     * the old master's trackers and sequence numbers.
     */
    SegmentLosslessResilienceMaster(final LosslessResilienceMediationProcessor processor, BasicNode node, AbstractMediationNodeProcessor mediationNodeProcessor, 
            String segment, Serializable initialState, LosslessResilienceHandoverState handoverState, final Callback callback, SegmentStateBackup stateBackup) {
        // The main generator is seeded with the handover state's most recent number, so numbering
        // goes on from there.
        super(node, new SequenceNumberGenerator(handoverState.mostRecentSequenceNumber), SourceId.fromSegment(segment), stateBackup);
        
        this.processor = processor;
        this.mediationNodeProcessor = mediationNodeProcessor;
        this.segment = segment;
        this.receivedRequests = handoverState.recentInbounds;
        // Here both fields hold the same generator. The replay test in preSend therefore compares
        // a generator with itself and always picks sequenceNumberGenerator.
        this.replaySequenceNumbers = sequenceNumberGenerator;
        this.missedMessagesTracker = handoverState.missedMessagesTracker;
        this.unackedOutbounds = handoverState.unackedOutbounds;
        
        // The state backup is initialised at once, before the queued replica initialisation below
        // runs.
        stateBackup.initialize(segment, copy(initialState));
        // Must follow the tracker assignments above, since it sets ids on both trackers.
        setIdsForLogging();
        
        // Replica initialisation is queued on the resilience thread at high priority. The
        // entire-backup record is therefore built there, after the constructor returns.
        node.executeInResilienceThreadHighPriority(new Runnable() {
            public void run() {
                try {
                    processor.initReplicants(newEntireBackup(), callback);
                } catch (Exception e) {
                    // The failure is reported to the caller's callback and also rethrown on the
                    // resilience thread.
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            // Gives the queued task a readable name.
            public String toString() {
                return "initReplicas segment="+SegmentLosslessResilienceMaster.this.segment;
            }
        });
    }

    /**
     * A backup promoted to master: the trackers and unacked outbounds of the backup are carried
     * on, and sequence numbers continue from the most recent one the backup saw.
     */
    SegmentLosslessResilienceMaster(final LosslessResilienceMediationProcessor processor, BasicNode node, AbstractMediationNodeProcessor mediationNodeProcessor, 
            LosslessResilienceMediationProcessor.SegmentLosslessResilienceBackup backup, final Callback callback, SegmentStateBackup stateBackup) {
        // Numbering goes on from the backup's sequence tracker. Unlike the fresh constructor,
        // replaySequenceNumbers here is the backup's own generator, so preSend can draw from it
        // during a replay.
        super(node, new SequenceNumberGenerator(backup.sequenceNumberTracker), backup.sourceId, stateBackup);

        this.processor = processor;
        this.mediationNodeProcessor = mediationNodeProcessor;
        this.segment = backup.segment;
        this.receivedRequests = backup.receivedRequests;
        this.replaySequenceNumbers = backup.replaySequenceNumbers;
        this.missedMessagesTracker = backup.missedMessagesTracker;
        this.unackedOutbounds = backup.unackedOutbounds;
        
        // The state comes from the backup's own state store rather than from a caller argument.
        stateBackup.initialize(segment, copy(backup.stateBackup.getState()));
        setIdsForLogging();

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
                return "initReplicas on promote segment="+SegmentLosslessResilienceMaster.this.segment;
            }
        });
    }

    /**
     * Tags the log output of both trackers with this master's address and segment. Each
     * constructor calls it once the trackers are assigned.
     */
    private void setIdsForLogging() {
        String idForLogging = "master "+node.getAddress()+" segment "+segment;
        receivedRequests.setIdForLogging(idForLogging);
        missedMessagesTracker.setIdForLogging(idForLogging);
    }
    
    /**
     * Each part is copied, so later changes on this master do not alter a record already being
     * sent. The missed-messages tracker of the record is built over the record's own copy of the
     * inbound tracker; its expect/asked state only matters during a recovery, which starts afresh
     * on promotion.
     */
    LosslessEventRecords.LosslessSegmentBackupInitialisationRecord newEntireBackup() {
        InboundMessageTracker inboundsCopy = receivedRequests.copy();
        return new LosslessEventRecords.LosslessSegmentBackupInitialisationRecord(node.getAddress(), segment, sourceId, 
                inboundsCopy, unackedOutbounds.copy(), getLatestState(), 
                sequenceNumberGenerator.getMostRecent(),
                new MissedMessagesTracker(inboundsCopy, "replica"));
    }
    
    /**
     * What the next master of this segment needs to carry on: the same shape as the backup
     * record, without the state (which goes with the handover itself).
     */
    LosslessResilienceHandoverState newHandoverState() {
        // The missed-messages tracker is a new one over the inbound copy, not a copy of
        // missedMessagesTracker.
        InboundMessageTracker inboundsCopy = receivedRequests.copy();
        return new LosslessResilienceHandoverState(segment, inboundsCopy, unackedOutbounds.copy(), 
                sequenceNumberGenerator.getMostRecent(), new MissedMessagesTracker(inboundsCopy, "handover "+segment));
    }

    @Override
    public void onOldRouterFailed() {
        // Responses sent through the failed router may be lost, so every unacked private response
        // is sent again through the current router.
        resendUnackedOutbounds();
    }

    /**
     * A duplicate request is rejected and acked again (the LPP resending it suggests the earlier
     * ack was lost). Requests from a source whose missed requests are still awaited after a
     * promotion are buffered until those arrive. During a replay only the next replayed request is
     * accepted.
     */
    @Override
    void preProcessMessage(CallbackWithResult<Boolean> callback, Message msg, MessageDescriptor descriptor) throws ReflectionUtils.ReflectionNotFoundException {
        // Only mediation requests are expected here; any other type fails the call.
        if (!isMediationRequest(msg)) {
            throw new IllegalStateException("Unexpected message: mediator="+node.getAddress()+"; segment="+segment+"; type="+Dmn1MessageFactory.INSTANCE.getType(msg)+"; msg="+msg);
        }
        
        // This check comes first, so a resent request that was already seen is acked again even
        // during a replay or while its source awaits missed requests.
        if (receivedRequests.isDuplicate(descriptor)) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator discarding duplicate request: master="+node.getAddress()+"; "+descriptor);
            sendAck(descriptor);
            // Every branch that stops the request here completes with true. The branches that pass
            // it on to the segment complete with false, once the pre-processed record is
            // replicated.
            callback.onSuccess(true);
            
        } else if (missedMessagesTracker.isPotentiallyOutOfOrder(descriptor)) {
            // The request is buffered and may trigger an ask for missed requests.
            // onMissingMessages reinjects it later.
            onPotentiallyOutOfOrder(msg, descriptor);
            callback.onSuccess(true);
            
        } else if (replayTracker.isReplaying()) {
            // Only the request the replay tracker expects next is pre-processed and replicated, so
            // the replay keeps its order.
            if (replayTracker.isNextInReplay(descriptor)) {
                if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-mediator pre-request (replay): master="+node.getAddress()+"; "+descriptor);
                receivedRequests.preProcess(descriptor, msg);
                processor.replicate(
                        new LosslessEventRecords.InboundPreProcessedRecord(node.getAddress(), segment, descriptor, msg),
                        new Callbacks.CallbackWithDelegateResult<Boolean>(callback, false));
                
            } else if (replayTracker.isDuplicateOfReplay(descriptor)) {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator ignoring request that is already in replay: master="+node.getAddress()+"; "+descriptor);
                // The request is already queued in the replay, so this copy is dropped with no ack
                // here. Its ack is left to the post-processing of the replayed copy.
                callback.onSuccess(true);
                
            } else {
                // it has overtaken the replay: queue it behind the replay and process it in turn
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator reinjecting request that overtook replay: master="+node.getAddress()+"; "+descriptor);
                // The request is registered with the replay tracker before it is reinjected, so
                // the reinjected copy counts as part of the replay.
                replayTracker.addToReplay(descriptor);
                reinjectMessages(Collections.singletonList(msg));
                callback.onSuccess(true);
            }
        } else {
            if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-mediator pre-request: master="+node.getAddress()+"; "+descriptor);
            // The normal path records the pre-processing locally, then replicates it. The callback
            // gets false after replication, which lets the request on to the segment service.
            receivedRequests.preProcess(descriptor, msg);
            processor.replicate(
                    new LosslessEventRecords.InboundPreProcessedRecord(node.getAddress(), segment, descriptor, msg),
                    new Callbacks.CallbackWithDelegateResult<Boolean>(callback, false));
        }
    }

    /**
     * The ack goes to the LPP only once the processed-record is replicated: if this master fails
     * before that, the LPP still holds the request as unacked and a promoted backup gets it again.
     */
    @Override
    void postProcessMessage(final Callback callback, Message msg, final MessageDescriptor descriptor) {
        // Marks the request as finished in both the inbound tracker and the replay tracker before
        // the processed record is replicated.
        receivedRequests.postProcess(descriptor);
        replayTracker.postProcess(descriptor);
        processor.replicate(
                new LosslessEventRecords.InboundProcessedRecord(node.getAddress(), segment, descriptor, msg),
                new Callback() {
                    @Override public void onSuccess() {
                        // The caller is told first and the ack follows. On failure no ack is sent,
                        // so the LPP keeps the request as unacked.
                        callback.onSuccess();
                        sendAck(descriptor);
                    }
                    @Override public void onFailure(Throwable cause) {
                        callback.onFailure(cause);
                    }
                });
    }
    
    /**
     * Numbers the response or broadcast with this segment's next sequence number, keeps private
     * responses until acked, and replicates the outbound record. The caller sends it once the
     * callback succeeds.
     */
    void preSend(Message msg, Callback callback) throws ReflectionUtils.ReflectionNotFoundException {
        // Stays null for broadcasts, which have no single destination.
        SourceId destination = null;
        if (isMediationResponse(msg)) {
            // For a response, the destination LPP's source id is rebuilt from the
            // destination-address header through the node's properties.
            destination = (SourceId) node.getProperties().instantiate(msg.getHeader(Dmn1MessageFactory.DESTINATION_ADDRESS_HEADER));
        } else if (!isMediationBroadcast(msg)) {
            throw new IllegalStateException("Unexpected outbound message: mediator="+node.getAddress()+"; segment="+segment+"; type="+Dmn1MessageFactory.INSTANCE.getType(msg)+"; msg="+msg);
        }
        // While partly processed requests are being replayed, the replay generator is used as long
        // as its most recent number is below the main one. For example, with replay at 40 and main
        // at 45, a response takes the replay generator's next number rather than the main one's.
        // Once the replay generator is no longer below, or outside a replay, the main generator is
        // used.
        SequenceNumberGenerator generator = (reExecutingPartlyProcessedMsgs && replaySequenceNumbers.getMostRecent() < sequenceNumberGenerator.getMostRecent()) ? replaySequenceNumbers : sequenceNumberGenerator;
        MessageDescriptor descriptor = MessageDescriptor.annotateResponse(msg, sourceId, destination, 
                generator.nextSequenceNumber(), processor.getRouteId());
        
        // Only PRIVATE descriptors are kept, for resending and for onAskForMissedMessages.
        if (descriptor.type == MessageDescriptor.MediationMessageType.PRIVATE) {
            unackedOutbounds.addMessage(descriptor, msg);
        }
        // The message is stored before replication, and the callback fires only after replication.
        // Since the caller sends on that callback, an ack cannot arrive for a message that is not
        // yet stored.
        processor.replicate(
                new LosslessEventRecords.OutboundSentRecord(node.getAddress(), segment, descriptor, msg), 
                callback);
    }
    
    /**
     * Drops the acked response locally at once, then replicates the ack on the resilience thread
     * so backups drop it too. The replication result is ignored through Callback.NOOP, and an
     * exception there is rethrown on that thread.
     */
    void onAck(final MessageDescriptor descriptor) {
        unackedOutbounds.onAck(descriptor);

        node.executeInResilienceThreadHighPriority(new Runnable() {
            public void run() {
                try {
                    processor.replicate(
                            new LosslessEventRecords.AckRecord(node.getAddress(), segment, descriptor), 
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
        // Any node failure leads to a resend of all unacked outbounds, whatever the failed node
        // type.
        resendUnackedOutbounds();
    }

    /**
     * Replays the requests the old master had begun but not finished (marked as potential
     * duplicates while they run), then asks every known LPP source for the requests sent since the
     * last one seen in order, and resends the unacked responses.
     */
    @Override
    void onRecovery(List<Message> partlyProcessedMsgs) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator re-executing partly-processed requests (marking as potential duplicates): master="+node.getAddress()+"; segment="+segment+"; numMsgs="+partlyProcessedMsgs.size()+(LOG.isLoggable(Level.FINEST)?"; msgs="+partlyProcessedMsgs:""));
        // With nothing to replay, the flag stays unset and the replay tracker is untouched; the
        // missed-request asks below still go out.
        if (partlyProcessedMsgs.size() > 0) {
            // While this is set, isCurrentPotentialDuplicate returns true and preSend may draw
            // from the replay generator.
            reExecutingPartlyProcessedMsgs = true;
            
            List<MessageDescriptor> toReplayDescriptors = MessageDescriptor.fromMediationRequests(partlyProcessedMsgs);
            replayTracker.expectReplay(toReplayDescriptors);
            // The flag clears only once the last descriptor in the list is post-replayed, so the
            // list order must match the reinjection order. A failure there is rethrown as
            // IllegalStateException.
            replayTracker.notifyPostReplayed(toReplayDescriptors.get(toReplayDescriptors.size()-1), new Callback() {
                @Override public void onSuccess() {
                    reExecutingPartlyProcessedMsgs = false;
                }
                @Override public void onFailure(Throwable error) {
                    throw new IllegalStateException(error);
                }});
            // Reinjected only after the replay tracker expects them, so preProcessMessage admits
            // each one as next in replay.
            reinjectMessages(partlyProcessedMsgs);
        }
        
        // Puts the tracker into its expecting state before any ask is sent.
        missedMessagesTracker.expectMissedMessages();
        
        Collection<SourceId> sources = receivedRequests.getSources();
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator requesting potentially missed requests: master="+node.getAddress()+"; segment="+segment+"; inbound-sources="+sources);
        for (SourceId source : sources) {
            // Each source is marked as asked before its ask is sent, so onPotentiallyOutOfOrder
            // sends no second ask for it. The ask carries the last sequence number known to be in
            // order from that source.
            missedMessagesTracker.askedForMissedMessages(source);
            SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(source);
            nodeMessageWriter.sendMessage(
                    Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromLpp(source, sourceId, lastSeqNum), 
                    processor.getRouter());
        }
        
        // Runs on the control thread, as the assertion in resendUnackedOutbounds requires.
        resendUnackedOutbounds();
    }
    
    @Override
    void onMissingMessagesWrongNode(SourceId source) {
        // The earlier ask reached the wrong node, so it is sent again through the current router
        // with the same last in-order number. The asked state is left as it is.
        SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(source);
        nodeMessageWriter.sendMessage(
                Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromLpp(source, sourceId, lastSeqNum), 
                processor.getRouter());
    }
    
    @Override
    void onMissingMessages(SourceId source, SequenceNumber sinceSeqNum, SequenceNumber lastSeqNum, List<Message> missedMessages) {
        // The tracker takes the answer and returns the requests it buffered from this source since
        // lastSeqNum; these are merged with the missed ones.
        List<Message> bufferedMsgsSinceLast = missedMessagesTracker.receivedMissedMessages(
                source, lastSeqNum, MessageDescriptor.fromMediationRequests(missedMessages));
        List<Message> msgsToInject = new ArrayList<Message>();
        List<MessageDescriptor> descriptorsToReplay = new ArrayList<MessageDescriptor>();
        
        for (Message msg : CollectionsUtils.union(missedMessages, bufferedMsgsSinceLast)) {
            MessageDescriptor descriptor = MessageDescriptor.fromMediationRequest(msg);
            // Requests already seen, and further copies of one already kept (compared ignoring
            // route), are dropped. A request found both in the missed list and in the buffer is
            // therefore injected only once.
            if (!receivedRequests.isDuplicate(descriptor) && !MessageDescriptor.containsMsgIgnoringRoute(descriptorsToReplay, descriptor)) {
                descriptorsToReplay.add(descriptor);
                msgsToInject.add(msg);
            }
        }
        
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator received missed requests: master="+node.getAddress()+"; segment="+segment+"; source="+source+"; sinceSeqNum="+sinceSeqNum+"; numMissed="+missedMessages.size()+"; numBufferedSinceLast="+bufferedMsgsSinceLast.size()+"; numInjecting="+msgsToInject.size());
        // The kept descriptors are given to the replay tracker before reinjection, so
        // preProcessMessage admits them one by one. reExecutingPartlyProcessedMsgs is not set
        // here.
        replayTracker.expectReplay(descriptorsToReplay);
        reinjectMessages(msgsToInject);
    }

    /**
     * An LPP that failed over asks for the responses sent to it since the last it processed.
     */
    @Override
    void onAskForMissedMessages(SourceId destination, SequenceNumber sinceSeqNum) {
        List<Message> missedMessages = unackedOutbounds.allMessagesSince(destination, sinceSeqNum);
        // An empty answer carries SequenceNumber.NONE as its last number; otherwise it carries the
        // number of the last message in the list.
        SequenceNumber lastSeqNum = (missedMessages.isEmpty()) ? SequenceNumber.NONE : MessageDescriptor.fromMediationResponse(missedMessages.get(missedMessages.size()-1)).sequenceNumber;
        
        MissedMessagesRecord record = new MissedMessagesRecord(sourceId, destination, processor.getRouteId(), sinceSeqNum, lastSeqNum, missedMessages);
        sendMissedMessages(record);
    }
    
    @Override
    void onPotentiallyOutOfOrder(Message msg, MessageDescriptor descriptor) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator buffering potentially-out-of-order request: master="+node.getAddress()+"; "+descriptor);
        missedMessagesTracker.bufferMessage(descriptor, msg);
        
        // At most one ask per source is sent while the tracker reports it as already asked.
        if (!missedMessagesTracker.hasAskedForMissingMessages(descriptor.source)) {
            missedMessagesTracker.askedForMissedMessages(descriptor.source);
            SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(descriptor.source);
            nodeMessageWriter.sendMessage(
                    Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromLpp(descriptor.source, sourceId, lastSeqNum), 
                    processor.getRouter());
        }
    }

    @Override
    boolean isCurrentPotentialDuplicate() {
        // True only from the start of a non-empty replay in onRecovery until its last request is
        // post-replayed.
        return reExecutingPartlyProcessedMsgs;
    }

    /**
     * On the node's main thread the requests are processed at once. Elsewhere (the resilience
     * thread, when a request overtook a replay) they are put back on the node's incoming queue when
     * the comms allow it, so they are processed in turn on the main thread.
     */
    @Override
    void reinjectMessages(List<Message> msgs) {
        // Injection needs both conditions. On the main thread, or with comms that are not
        // injectable, the messages go straight to the mediation node processor on the calling
        // thread.
        if (!node.isMainThread() && node.getRawCommunications() instanceof Communications.InjectableCommunications) {
            for (Message msg : msgs) {
                ((Communications.InjectableCommunications) node.getRawCommunications()).injectMessage(msg);
            }
        } else {
            mediationNodeProcessor.injectMessages(msgs);
        }
    }
    
    @Override
    void stateCheckpoint(Serializable state, Callback callback) {
        // The local state backup takes the checkpoint at once, while the caller's callback waits
        // for replication.
        ResilienceEventRecords.StateCheckpointRecord record = new ResilienceEventRecords.StateCheckpointRecord(node.getAddress(), segment, state);
        ((SegmentStateBackup) stateMaster).onCheckpoint(state);
        processor.replicate(record, callback);
    }

    @Override
    void stateDelta(StateBackup.StateDelta delta, Callback callback) {
        // Same order as for checkpoints: the delta is applied locally first, then replicated.
        ResilienceEventRecords.StateDeltaRecord record = new ResilienceEventRecords.StateDeltaRecord(node.getAddress(), segment, delta);
        ((SegmentStateBackup) stateMaster).onDelta(delta);
        processor.replicate(record, callback);
    }

    Collection<MessageDescriptor> getUnackedOutboundDescriptors() {
        // Descriptors of private responses still waiting for an LPP ack.
        return unackedOutbounds.allMessageDescriptors();
    }
    
    private void resendUnackedOutbounds() {
        // Reached from the router-failure and node-failure handlers and from onRecovery, all on
        // the control thread.
        assert node.isControlThread();
        
        List<Message> toResend = unackedOutbounds.allMessages();
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator master resending unacked outbounds: master="+node.getAddress()+"; segment="+segment+"; router="+processor.getRouter()+"; routeId="+processor.getRouteId()+"; numMsgs="+toResend.size()+(LOG.isLoggable(Level.FINER)?"; msgs="+toResend:""));
        for (Message msg : toResend) {
            // The stored messages carry the route id of their first send. Both route entries are
            // replaced, so the resent copies travel on the current route.
            msg.getEnvelope().replaceAtEnd("resilience.route", processor.getRouteId());
            msg.getEnvelope().replaceAtEnd("routeId", processor.getRouteId());
            nodeMessageWriter.sendMessage(msg, processor.getRouter());
        }
    }
    
    private void sendAck(MessageDescriptor descriptor) {
        if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-mediator sending ack: mediator="+node.getAddress()+"; "+descriptor);
        // The ack goes to the request's source LPP through the router and names the request's
        // descriptor.
        nodeMessageWriter.sendMessage(
                Dmn1MessageFactory.INSTANCE.newAckToLpp(descriptor.source, descriptor), 
                processor.getRouter());
    }

    @Override
    void sendMissedMessages(MissedMessagesRecord record) {
        if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-mediator sending missed-messages: mediator="+node.getAddress()+"; "+record);
        // Missed responses always go through the current router, like acks and asks.
        nodeMessageWriter.sendMessage(
                Dmn1MessageFactory.INSTANCE.newMissedMessagesToLpp(record), 
                processor.getRouter());
    }

    private static boolean isMediationRequest(Message msg) {
        // preProcessMessage admits only this type, and preSend admits only responses and
        // broadcasts.
        return Dmn1MessageFactory.INSTANCE.isType(Dmn1MessageFactory.MEDIATION_REQUEST_MESSAGE_TYPE, msg);
    }
    
    private static boolean isMediationResponse(Message msg) {
        return Dmn1MessageFactory.INSTANCE.isType(Dmn1MessageFactory.MEDIATION_RESPONSE_MESSAGE_TYPE, msg);
    }
    
    private static boolean isMediationBroadcast(Message msg) {
        return Dmn1MessageFactory.INSTANCE.isType(Dmn1MessageFactory.MEDIATION_BROADCAST_MESSAGE_TYPE, msg);
    }
}
