/*
 * Immutable snapshot of a received and a sent message count, fixed at construction.
 * BasicSocketCommunications builds one each time it reads or resets its counters, so later traffic
 * never changes a snapshot already returned.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.Communications;

public class BasicMessageCounts implements Communications.MessageCounts {

    private final int receivedMessageCount;
    private final int sentMessageCount;
    
    public BasicMessageCounts(int received, int sent) {
        this.receivedMessageCount = received;
        this.sentMessageCount = sent;
    }
    
    @Override
    public int getReceivedMessageCount() {
        return receivedMessageCount;
    }

    @Override
    public int getSentMessageCount() {
        return sentMessageCount;
    }
}
