/*
 * Handles the three handover control messages (start, end, aborted) and drives a
 * MessageBufferingSupport with the buffer id and segment read from each message's payload
 * properties. Callers pass data messages to bufferIfNecessary, which holds back any message whose
 * handover.uid header names a buffer that has seen the start marker but not the end marker. When
 * both markers have arrived, onBufferingComplete replays the held messages through the wrapped
 * processor and then reports completion to the monitor, naming the segment that processMessage
 * stored in migrationIdToSegment. preAttach must run before any control message or callback,
 * because these use the node to read properties, report errors and send messages.
 */
package com.soltator.monterey.network.dynamic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.EventRecorder;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Buffers traffic destined for a set of mediation segments while handing over to another node.  
 * The callback is called once buffering is complete, allowing the node to process the messages
 * (from the appropriate segment).
 * 
 * Implements {@link NodeAttachable} so that 
 *  1) failures during processing in {@link #processMessage} can signal back {@link Node#error(Throwable)}
 *  2) can send a handover-downstream-complete message on completion of buffering.
 */
public class BufferHandoverControlProcessor implements MessageProcessor.ControlMessageProcessor, MessageBufferingSupport.BufferingCompleteCallback, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(BufferHandoverControlProcessor.class);

    /**
     * Prefixes for event-recorder transition marks; processMessage appends the buffer id and
     * segment to each, separated by spaces.
     */
    private static final String MARK_TRANSITION_LPP_BEGIN = "TRANSITION LPP BEGIN";
    private static final String MARK_TRANSITION_LPP_END = "TRANSITION LPP END";
    private static final String MARK_TRANSITION_LPP_ABORT = "TRANSITION LPP ABORTED";

    /**
     * acceptsMessage and processMessage compare the type that Dmn1MessageFactory reports against
     * these three strings.
     */
    private final String bufferingStartMessageType = "cloudsoft.dmn1.mediation.management.handover.DownstreamFirstFromNew";
    private final String bufferingEndMessageType = "cloudsoft.dmn1.mediation.management.handover.DownstreamLastFromOld";
    private final String bufferingAbortedMessageType = "cloudsoft.dmn1.mediation.management.handover.Aborted";
    /**
     * Payload property keys. The buffer id key has the same name as bufferIdHeader, so control
     * messages and data messages refer to the same id.
     */
    private final String bufferIdProperty = "handover.uid";
    private final String segmentIdProperty = "handover.segment";
    private final String bufferIdHeader = "handover.uid";

    /**
     * Receives the released messages in the order the buffer queued them.
     */
    private final MessageProcessor wrappedMessageProcessor;
    /**
     * Optional; every use is guarded by a null check.
     */
    private final EventRecorder recorder;
    private final MessageBufferingSupport bufferingSupport;
    
    // TODO leaky, because messages may not have their buffer signalled
    private final Map<String, String> migrationIdToSegment = new HashMap<String, String>();

    /**
     * Set in preAttach. processMessage and onBufferingComplete dereference it.
     */
    private BasicNode node;

    public BufferHandoverControlProcessor(String label, @NonNull MessageProcessor wrappedMessageProcessor, EventRecorder recorder) {
        this.wrappedMessageProcessor = wrappedMessageProcessor;
        this.recorder = recorder;
        this.bufferingSupport = new MessageBufferingSupport(label);
    }

    @Override
    public void preAttach(@NonNull Node node) {
        // The cast throws ClassCastException for any node that is not a BasicNode, so attachment
        // fails at once.
        this.node = (BasicNode) node;
    }

    @Override
    public void postDetach(@NonNull Node node) {
    }

    @Override
    public boolean acceptsMessage(@NonNull Message message) {
        String type = Dmn1MessageFactory.INSTANCE.getType(message);
        return bufferingStartMessageType.equals(type) || bufferingEndMessageType.equals(type) || bufferingAbortedMessageType.equals(type);
    }
    
    @Override
    public void processMessage(@NonNull Message message) {
        try {
            String type = Dmn1MessageFactory.INSTANCE.getType(message);
            // The payload is parsed through the attached node's properties, so this call needs
            // preAttach to have run.
            PropertiesContext props = node.getProperties().instantiateProperties(message.getPayload());
            String bufferId = props.getProperty(bufferIdProperty);
            String segment = props.getProperty(segmentIdProperty);
            // The entry is stored before branching, so all three message types record one. For an
            // aborted message the key is handover.uid, which is the recovery id.
            migrationIdToSegment.put(bufferId, segment);

            if (bufferingStartMessageType.equals(type)) {
                // If the end marker has already arrived, onBufferingComplete runs synchronously
                // inside this call, with an empty list.
                bufferingSupport.startBuffering(bufferId, this);
                if (recorder != null) recorder.markTransition(MARK_TRANSITION_LPP_BEGIN+" "+bufferId+" "+segment, Level.FINE, bufferId);
            } else if (bufferingEndMessageType.equals(type)) {
                // If the start marker has already arrived, the buffer is released and
                // onBufferingComplete runs inside this call.
                bufferingSupport.stopBuffering(bufferId, this);
                if (recorder != null) recorder.markTransition(MARK_TRANSITION_LPP_END+" "+bufferId+" "+segment, Level.FINE, bufferId);
            } else if (bufferingAbortedMessageType.equals(type)) {
                // An aborted message carries the failed buffer id, whose buffer is discarded, and
                // a recovery id, which abortBuffering only logs.
                String failedBufferId = props.getProperty("handover.faileduid");
                String recoveryId = props.getProperty("handover.uid");
                bufferingSupport.abortBuffering(failedBufferId, recoveryId, this);
                if (recorder != null) recorder.markTransition(MARK_TRANSITION_LPP_ABORT+" "+failedBufferId+" "+segment, Level.FINE, failedBufferId);
            }
        } catch (Exception e) {
            // Any exception is handed to the node rather than propagated. This includes one thrown
            // from a callback that ran inside startBuffering or stopBuffering.
            node.error(e);
        }
    }

    @Override
    public void onBufferingComplete(String migrationId, List<Message> messages) {
        if (LOG.isLoggable(Level.FINE)) {
            // At FINEST the whole message list is appended to the log line.
            LOG.fine("Handover-buffer complete: bufferId="+migrationId+"; numMsgs="+messages.size()+(LOG.isLoggable(Level.FINEST) ? "; msgs="+messages : ""));
        }
        // Messages are replayed before the completion message is sent, so the monitor hears of
        // completion only after the wrapped processor has handled them.
        for (Message m : messages) {
            wrappedMessageProcessor.processMessage(m);
        }
        
        // remove both reads the segment and drops the entry for this id.
        String segment = migrationIdToSegment.remove(migrationId);
        // The control message carries a transition id built from the buffer id, the segment and
        // this node's address, and goes to the monitor.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamComplete(new BasicControlMessageFactory.TransitionId(migrationId), segment, node.getAddress()), 
                NodeCommunications.ControlDestination.MONITOR);
    }
    
    @Override
    public void onBufferingAborted(String bufferId, List<Message> messages) {
        // On abort the discarded messages are only counted in the log; none is processed.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Handover-buffer aborted: bufferId="+bufferId+"; numMsgs="+messages.size()+(LOG.isLoggable(Level.FINEST) ? "; msgs="+messages : ""));
        }
    }
    
    /**
     * Returns true when the message was queued, or swallowed because its buffer was aborted; the
     * caller must then not process it. Returns false when the caller should process it now. This
     * includes messages that have no handover.uid header.
     */
    public boolean bufferIfNecessary(Message msg) {
        return bufferingSupport.bufferIfNecessary(msg, msg.getHeader(bufferIdHeader));
    }

    /**
     * A snapshot of the ids that still have live state, including ids that have seen only the end
     * marker.
     */
    public Collection<String> getActiveBufferIds() {
        return bufferingSupport.getActiveBufferIds();
    }
}
