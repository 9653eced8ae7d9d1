/*
 * Applies the same buffering scheme to router switchover, driven by three control messages. The
 * routeId key serves both as the data-message header and as the payload property that names the
 * buffer. Once both start and end markers have arrived, onBufferingComplete replays the held
 * messages through the wrapped processor and sends a downstream-stable message to the monitor.
 * Unlike the handover variant, it tracks no segment, and preAttach keeps the node only if it is a
 * BasicNode.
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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BufferSwitchoverControlProcessor implements MessageProcessor.ControlMessageProcessor, MessageBufferingSupport.BufferingCompleteCallback, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(BufferSwitchoverControlProcessor.class);

    /**
     * These are the control message types that acceptsMessage and processMessage match against.
     */
    private final String bufferingStartMessageType = "cloudsoft.dmn1.FirstViaNew";
    private final String bufferingEndMessageType = "cloudsoft.dmn1.LastViaOld";
    private final String bufferingAbortedMessageType = "cloudsoft.dmn1.RouterSwitchoverAborted";
    /**
     * The header and the property share the key routeId, so data messages and markers resolve to
     * the same buffer.
     */
    private final String bufferIdHeader = "routeId";
    private final String bufferIdProperty = "routeId";

    private final MessageProcessor wrappedMessageProcessor;
    private final EventRecorder recorder;
    private final MessageBufferingSupport bufferingSupport;

    /**
     * Assigned only when the attached node is a BasicNode.
     */
    private BasicNode node;
    
    public BufferSwitchoverControlProcessor(String label, @NonNull MessageProcessor wrappedMessageProcessor, EventRecorder recorder) {
        this.wrappedMessageProcessor = wrappedMessageProcessor;
        this.recorder = recorder;
        this.bufferingSupport = new MessageBufferingSupport(label);
    }
    
    @Override
    public void preAttach(@NonNull Node node) {
        // Any other kind of node is ignored, and the field is left unchanged.
        if (node instanceof BasicNode) {
            this.node = (BasicNode) node;
        }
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
            PropertiesContext props = node.getProperties().instantiateProperties(message.getPayload());
            // For start and end markers, routeId names the buffer.
            String bufferId = props.getProperty(bufferIdProperty);

            if (bufferingStartMessageType.equals(type)) {
                // If the end marker came first, onBufferingComplete runs synchronously here with
                // an empty list.
                bufferingSupport.startBuffering(bufferId, this);
                if (recorder != null) recorder.markTransition("TRANSITION BEGIN BUFFERING", Level.FINE, bufferId);
            } else if (bufferingEndMessageType.equals(type)) {
                bufferingSupport.stopBuffering(bufferId, this);
                if (recorder != null) recorder.markTransition("TRANSITION END BUFFERING", Level.FINE, bufferId);
            } else if (bufferingAbortedMessageType.equals(type)) {
                // failedRouteId names the buffer to discard. routeId here is the recovery id,
                // which abortBuffering only logs.
                String failedBufferId = props.getProperty("failedRouteId");
                String recoveryId = props.getProperty("routeId");
                bufferingSupport.abortBuffering(failedBufferId, recoveryId, this);
                if (recorder != null) recorder.markTransition("TRANSITION END BUFFERING", Level.FINE, failedBufferId);
            }
        } catch (Exception e) {
            // Any exception, including one thrown from a synchronous callback, goes to node.error
            // instead of the caller.
            node.error(e);
        }
    }

    @Override
    public void onBufferingComplete(String bufferId, List<Message> messages) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Switchover-buffer complete: bufferId="+bufferId+"; numMsgs="+messages.size()+(LOG.isLoggable(Level.FINEST) ? "; msgs="+messages : ""));
        }
        // Messages are replayed in queued order before the stable message is sent.
        for (Message m : messages) {
            wrappedMessageProcessor.processMessage(m);
        }
        // The buffer id is used both as the transition id and as the route id in the stable
        // message.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newRouterSwitchoverDownstreamStableMessage(new BasicControlMessageFactory.TransitionId(bufferId), bufferId, node.getAddress()), 
                NodeCommunications.ControlDestination.MONITOR);
    }
    
    @Override
    public void onBufferingAborted(String bufferId, List<Message> messages) {
        // Only logs; the discarded messages are dropped.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Switchover-buffer aborted: bufferId="+bufferId+"; numMsgs="+messages.size()+(LOG.isLoggable(Level.FINEST) ? "; msgs="+messages : ""));
        }
    }
    
    /**
     * Returns true if the caller must not process the message now, either because it was queued or
     * because it was swallowed for an aborted route.
     */
    public boolean bufferIfNecessary(Message msg) {
        return bufferingSupport.bufferIfNecessary(msg, msg.getHeader(bufferIdHeader));
    }

    public Collection<String> getActiveBufferIds() {
        return bufferingSupport.getActiveBufferIds();
    }
}
