/*
 * Socket-based Communications endpoint that pairs a SocketMessageReader for incoming traffic with
 * a SocketMessageWriter for outgoing traffic, and counts messages for workrate reports. Received
 * messages are pulled through a ThreadIdleMonitor wrapped around the reader, while injected
 * messages are pushed straight onto the reader's queue, and both raise the received count. The
 * writer reports lost remote peers through a CommsDownListener that forwards them to the reader.
 * Counts and written bytes are either read and reset (getMessageCounts, contributeWorkrateItems)
 * or only read (the peek methods), and dispose shuts down the writer before the reader.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.ThreadIdleMonitor;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicTotalMessageWorkrateItem;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.proc.ThreadStack;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicSocketCommunications implements Communications.InjectableCommunications, WorkrateContributor {
    
    private static final Logger LOG = Loggers.getLogger(BasicSocketCommunications.class);

    private final SocketAddress address;
    private final CommsDownListener commsDownListener;
    private final SocketMessageReader reader;
    private final SocketMessageWriter writer;
    /**
     * Counts since the last reset; only the synchronized getMessageCounts(boolean) reads and
     * zeroes them.
     */
    private int receivedMessageCount = 0;
    private int sentMessageCount = 0;
    ThreadIdleMonitor<Message> idleMonitor;
    
    /**
     * Inner class so it can reach the reader field; it is created before the reader exists but
     * only touches it when commsDown is called.
     */
    class CommsDownListener {
        void commsDown(Address remoteComms) {
            reader.onRemoteCommsDown(remoteComms);
        }
    }

    public BasicSocketCommunications() {
        this(null);
    }
    
    /**
     * @param address The address to listen on, or null.
     */
    public BasicSocketCommunications(@Nullable("to use any address")SocketAddress address) {
        this.commsDownListener = new CommsDownListener();
        this.reader = new SocketMessageReader(address);
        // The stored address is whatever the reader reports, so it can be filled in even when null
        // was passed, while the writer below still receives the argument as given.
        this.address = reader.getAddress();
        this.writer = new SocketMessageWriter(address, commsDownListener);
        if (LOG.isLoggable(Level.FINE)) LOG.fine(""+this+" created reader "+reader+" and writer "+writer);
        // Every nextMessage call goes through this monitor, which wraps the reader's own
        // nextMessage.
        this.idleMonitor = new ThreadIdleMonitor<Message>(new Callable<Message>() {
            @Override
            public Message call() throws Exception {
                return reader.nextMessage();
            }});
    }

    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"["+address+"]";
    }
    
    @Override
    public SocketAddress getAddress() {
        return address;
    }

    @Override
    public Message nextMessage() {
        Message m = idleMonitor.call();
        // Counted only after the monitor returns, so a call that throws adds nothing.
        receivedMessageCount++;
        return m;
    }

    @Override
    public void sendMessage(Message message, Address destination) {
        writer.sendMessage(message, destination);
        sentMessageCount++;
    }
    
    @Override
    public void sendMessageExpectingResponse(Message m, Address dest, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
        // Registers the expected response before sending, so a reply that arrives before
        // sendMessage returns can still be matched against responseFilter and handed to the
        // callback.
        reader.expectResponse(dest, responseFilter, callback);
        sendMessage(m, dest);
    }

    @Override
    public void addUnqueuedMessageConsumer(Filter<Message> filter, Consumer<Message> consumer) {
        reader.addUnqueuedMessageConsumer(filter, consumer);
    }

    @Override
    public void injectMessage(Message message) {
        // Injected messages join the reader's incoming queue and raise the received count at once.
        reader.addMessage(message);
        receivedMessageCount++;
    }

    @Override
    public Communications.MessageCounts getMessageCounts() {
        return getMessageCounts(true);
    }

    @Override
    public Communications.MessageCounts peekMessageCounts() {
        return getMessageCounts(false);
    }

    @Override
    public void dispose() {
        LOG.info("Shutting down comms "+address);
        writer.dispose();
        reader.dispose();
    }
    
    /**
     * Builds the snapshot and, when reset is true, zeroes both counters in one synchronized block,
     * so two resetting callers cannot both report the same messages. Example: with 5 received and
     * 3 sent, getMessageCounts returns 5/3 and leaves 0/0, while peekMessageCounts returns 5/3 and
     * leaves 5/3.
     */
    private synchronized Communications.MessageCounts getMessageCounts(boolean reset) {
        Communications.MessageCounts counts = new BasicMessageCounts(receivedMessageCount, sentMessageCount);
        if (reset) {
            receivedMessageCount = 0;
            sentMessageCount = 0;
        }
        return counts;
    }

    @Override
    public void contributeWorkrateItems(WorkrateReport report) {
        // Resets the message counts and the writer's byte count, so each report covers only
        // traffic since the previous one.
        Communications.MessageCounts m = getMessageCounts();
        report.addItem(new BasicTotalMessageWorkrateItem(m.getReceivedMessageCount(), m.getSentMessageCount(),
                getBytesWritten(true)));
    }
    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        // Peek counterpart of contributeWorkrateItems: it builds the same item but resets no
        // counter.
        Communications.MessageCounts m = getMessageCounts(false);
        return Collections.<WorkrateItem>singleton( new BasicTotalMessageWorkrateItem(m.getReceivedMessageCount(), m.getSentMessageCount(), getBytesWritten(false)) );
    }

    @Override
    public int getIncomingQueueLength() {
        return reader.getIncomingQueueLength();
    }
    
    public long getBytesWritten(boolean reset) {
        if (reset) {
            // getAndSet reads and zeroes the byte count in one call, so bytes written between a
            // separate read and reset cannot be lost.
            return this.writer.bytesOut.getAndSet(0L);
        } else {
            return this.writer.bytesOut.get();
        }
    }
}
