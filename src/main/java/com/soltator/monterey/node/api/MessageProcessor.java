package com.soltator.monterey.node.api;

import com.soltator.monterey.comms.api.Message;

/**
 * 
 * This is the interface provided by components that are able to process messages received by a
 * monterey node.
 * 
 * Implementations of ControlMessageProcessor mark a message processor as acting on control
 * messages.
 * 
 */
public interface MessageProcessor {

    /**
     * Process the given message.
     */
    public void processMessage(Message msg);

    /**
     * Returns true if this processor should process the given message.
     */
    public boolean acceptsMessage(Message msg);

    /**
     * Marker interface to identify a MessageProcessor as acting on control messages.
     */
    public static interface ControlMessageProcessor extends MessageProcessor {
    }
}
