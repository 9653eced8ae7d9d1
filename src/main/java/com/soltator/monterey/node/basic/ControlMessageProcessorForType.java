/*
 * Base for control-message processors that accept exactly one message type, checked through the
 * shared control-message factory; subclasses only implement processMessage.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.util.annotation.NonNull;

public abstract class ControlMessageProcessorForType implements MessageProcessor.ControlMessageProcessor {

    private final String expectedType;
    
    public ControlMessageProcessorForType(@NonNull String expectedType) { 
        this.expectedType = expectedType; 
    }

    @Override
    public boolean acceptsMessage(Message msg) {
        // expectedType is fixed at construction.
        return BasicControlMessageFactory.INSTANCE.isType(expectedType, msg);
    }

}
