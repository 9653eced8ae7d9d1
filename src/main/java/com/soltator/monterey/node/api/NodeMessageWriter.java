package com.soltator.monterey.node.api;

import com.soltator.monterey.comms.api.Message;

/**
 * Node facade to the message writer done at the level of the comms.
 */
public interface NodeMessageWriter {

    /** Sends the message to the given destination node */
    public void sendMessage(Message msg, NodeId destinationNode);
}
