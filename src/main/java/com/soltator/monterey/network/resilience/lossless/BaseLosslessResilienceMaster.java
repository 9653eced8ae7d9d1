/*
 * Abstract base whose constructor wires together the shared collaborators, while every event hook
 * is left to subclasses. The hooks cover pre- and post-processing of each message through executor
 * callbacks, departure of a node, recovery and re-sending of missed messages, reinjection of a
 * message list, and persisting a checkpoint or delta with a callback once persisted. All fields
 * are protected, so subclasses read and change them directly rather than through accessors.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.resilience.MissedMessagesRecord;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Base for the master side of lossless resilience: it holds the node, its message writer, the
 * sequence number generator, a replay tracker and the state backup.
 */
public abstract class BaseLosslessResilienceMaster {

    protected final BasicNode node;

    protected final NodeMessageWriter nodeMessageWriter;

    protected final SourceId sourceId;

    /**
     * Not final and not assigned by this constructor, so it holds null until a subclass sets it.
     */
    protected MissedMessagesTracker missedMessagesTracker;

    protected final ReplayTracker replayTracker;

    /**
     * Generates sequence numbers for outgoing messages.
     */
    protected final SequenceNumberGenerator sequenceNumberGenerator;

    protected boolean reExecutingPartlyProcessedMsgs;

    protected final StateBackup stateMaster;

    /**
     * The message writer is fetched from the node once, here, and kept for the master's lifetime.
     */
    protected BaseLosslessResilienceMaster(BasicNode node, SequenceNumberGenerator sequenceNumberGenerator, SourceId sourceId, StateBackup stateBackup) {
        this.node = node;
        this.nodeMessageWriter = node.getCommunications();
        this.sequenceNumberGenerator = sequenceNumberGenerator;
        this.sourceId = sourceId;
        // Each master builds its own tracker, labelled with "master " followed by the node's
        // address.
        replayTracker = new ReplayTracker("master " + node.getAddress());
        this.stateMaster = stateBackup;
    }

    /**
     * Delegates to the classloading context from the node's properties, so what kind of copy comes
     * back depends on that context.
     */
    protected <T> T copy(T orig) {
        return node.getProperties().getClassloadingContext().copy(orig);
    }
    
    /**
     * Reads whatever the state backup holds at the time of the call; nothing is cached here.
     */
    Serializable getLatestState() {
        return stateMaster.getState();
    }

    public abstract void onOldRouterFailed();

    abstract void preProcessMessage(CallbackWithResult<Boolean> executor,
                                    Message msg,
                                    MessageDescriptor msgDescriptor) throws ReflectionUtils.ReflectionNotFoundException;

    abstract void postProcessMessage(Callback executor, Message msg, MessageDescriptor msgDescriptor);

    abstract void onNodeDown(NodeId departedNode, Dmn1NodeType type);

    abstract void onRecovery(List<Message> missedMessages);

    abstract void onMissingMessagesWrongNode(SourceId firstMissing);

    abstract void onMissingMessages(SourceId lastPreProcessed,
                                    SequenceNumber firstMissing,
                                    SequenceNumber lastMissing,
                                    List<Message> missedMessagesToSpoof);

    abstract void onAskForMissedMessages(SourceId lastPreProcessedFromSource, SequenceNumber lastPreProcessedSeqNum);

    abstract void onPotentiallyOutOfOrder(Message potentialReplay, MessageDescriptor descriptor) throws ReflectionUtils.ReflectionNotFoundException;

    abstract boolean isCurrentPotentialDuplicate();

    abstract void reinjectMessages(List<Message> msgs);

    abstract void stateCheckpoint(Serializable state, Callback persisted);

    abstract void stateDelta(StateBackup.StateDelta delta, Callback persisted);

    abstract void sendMissedMessages(MissedMessagesRecord record);
}
