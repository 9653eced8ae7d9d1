/*
 * Checks MessageBufferingSupport when stopBuffering for a segment comes before startBuffering. A
 * message arriving between the two calls is not held. The later start then completes at once with
 * an empty batch. The callback records every completed batch and ignores aborts.
 */
package com.soltator.monterey.network.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MessageBufferingSupportTest {

    private final List<List<Message>> released = new ArrayList<List<Message>>();
    
    /**
     * Records each completed batch, in order, so the test can count them and see their contents.
     */
    private final MessageBufferingSupport.BufferingCompleteCallback callback = new MessageBufferingSupport.BufferingCompleteCallback() {
        @Override public void onBufferingComplete(String bufferId, List<Message> messages) {
            released.add(messages);
        }
        @Override public void onBufferingAborted(String bufferId, List<Message> messages) {
        }
    };

    @Test
    public void testMessageBetweenLastFromOldAndFirstFromNewIsProcessedNormally() {
        MessageBufferingSupport buffering = new MessageBufferingSupport("test");
        // Stopping before any start is the case under test.
        buffering.stopBuffering("s1", callback);
        
        // A false result means the message was not held for the buffer.
        assertFalse(buffering.bufferIfNecessary(new BasicMessage(null), "s1"));
        buffering.startBuffering("s1", callback);
        // Exactly one completion was reported, and it released no messages.
        assertEquals(Collections.singletonList(Collections.<Message>emptyList()), released);
    }
}
