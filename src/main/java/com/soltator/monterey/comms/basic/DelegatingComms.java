/*
 * Forwards every Communications call to a wrapped InjectableCommunications, while keeping its own
 * count of sent messages. Subclasses raise that count through noteMessageSent. getMessageCounts
 * takes the local count and resets it, while peekMessageCounts leaves it alone. The workrate
 * methods use one each, so contributing a report starts a new counting period and peeking does
 * not.
 */
package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicTotalMessageWorkrateItem;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.CallbackWithResult;

import java.util.Collection;
import java.util.Collections;

public class DelegatingComms implements Communications {

    protected final InjectableCommunications comms;

    public DelegatingComms(InjectableCommunications comms) {
        this.comms = comms;
    }
    
    public void dispose() {
        comms.dispose();
    }

    public Address getAddress() {
        return comms.getAddress();
    }

    public int getIncomingQueueLength() {
        return comms.getIncomingQueueLength();
    }

    /**
     * Sends noted here since the last getMessageCounts, added on top of whatever the wrapped comms
     * reports.
     */
    int sentMessageCount = 0;
    
    protected void noteMessageSent() {
        sentMessageCount++;
    }
    
    public MessageCounts getMessageCounts() {
        // The local count is copied before being zeroed, so the returned object stays fixed. For
        // example, 5 sent reported by the wrapped comms plus 3 noted here gives 8, and the local
        // count is then 0.
        final MessageCounts messageCounts = comms.getMessageCounts();
        final int oldSentMessageCount = sentMessageCount;
        sentMessageCount = 0;
        return new MessageCounts() {
            public int getSentMessageCount() {
                return messageCounts.getSentMessageCount() + oldSentMessageCount;
            }
            public int getReceivedMessageCount() {
                return messageCounts.getReceivedMessageCount();
            }
        };
    }

    public MessageCounts peekMessageCounts() {
        final MessageCounts counts = comms.peekMessageCounts();
        return new MessageCounts() {
            public int getSentMessageCount() {
                // Reads the field when called, not when peekMessageCounts ran, so later
                // noteMessageSent calls show up in an object already returned.
                return counts.getSentMessageCount() + sentMessageCount;
            }
            public int getReceivedMessageCount() {
                return counts.getReceivedMessageCount();
            }
        };
    }

    public Message nextMessage() {
        return comms.nextMessage();
    }

    public void sendMessage(Message message, Address destination) {
        comms.sendMessage(message, destination);
    }

    public void sendMessageExpectingResponse(Message m, Address dest, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
        comms.sendMessageExpectingResponse(m, dest, responseFilter, callback);
    }
    
    public void addUnqueuedMessageConsumer(Filter<Message> filter, Consumer<Message> consumer) {
        comms.addUnqueuedMessageConsumer(filter, consumer);
    }
    
    public void contributeWorkrateItems(WorkrateReport report) {
        // Uses the resetting read, so sends counted here are not reported again by the next
        // contribution.
        MessageCounts counts = getMessageCounts();
        report.addItem(new BasicTotalMessageWorkrateItem(counts.getReceivedMessageCount(), counts.getSentMessageCount(), 0));
    }

    public Collection<WorkrateItem> peekWorkrateItems() {
        // Uses the non-resetting read, so it can run between contributions without losing counts.
        MessageCounts counts = peekMessageCounts();
        return Collections.<WorkrateItem>singleton(new BasicTotalMessageWorkrateItem(counts.getReceivedMessageCount(), counts.getSentMessageCount(), 0));
    }
}
