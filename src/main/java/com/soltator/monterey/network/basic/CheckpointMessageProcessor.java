/*
 * Declines every message in acceptsMessage, and processMessage throws if it is called anyway.
 */
package com.soltator.monterey.network.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.MessageProcessor;

/**
 * Checkpoint handling at the management node. Checkpoints of segments and LPPs are replicated
 * between the network nodes themselves (see the resilience processors), and their replies to the
 * manager are handled by its resilience manager, so no checkpoint message is addressed to this
 * processor: it accepts none.
 */
public class CheckpointMessageProcessor implements MessageProcessor.ControlMessageProcessor {

    /**
     * Holds no state, so every instance behaves the same.
     */
    public CheckpointMessageProcessor() {}

    @Override
    public boolean acceptsMessage(Message msg) {
        return false;
    }

    @Override
    public void processMessage(Message msg) {
        // Reaching this means a caller skipped or ignored acceptsMessage. Failing here keeps such
        // a message from being dropped without notice.
        throw new IllegalStateException("Unexpected message for checkpoint processor: "+msg);
    }
}
