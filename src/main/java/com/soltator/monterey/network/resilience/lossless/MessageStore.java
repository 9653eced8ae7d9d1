/*
 * Holds outbound messages until they are acknowledged, keyed by descriptor in insertion order, so
 * that they can be sent again. The map is a synchronized LinkedHashMap: single operations lock
 * internally, while copies and iterations hold the map's lock themselves, as
 * Collections.synchronizedMap requires. Acknowledgements remove entries by descriptor equality,
 * which ignores route and destination.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageStore implements Serializable {

    private static final long serialVersionUID = -3608505436225666610L;

    private static final Logger LOG = Loggers.getLogger(MessageStore.class);

    /**
     * Range queries and lastMessageSequenceNumber rely on insertion order; putting an equal
     * descriptor again replaces the message but keeps its first position.
     */
    private final Map<MessageDescriptor, Message> unackedOutbounds = Collections.synchronizedMap(new LinkedHashMap<MessageDescriptor, Message>());

    public MessageStore() {
    }

    private MessageStore(Map<MessageDescriptor, Message> copy) {
        unackedOutbounds.putAll(copy);
    }

    public MessageStore copy() {
        // Holding the lock while putAll walks the map gives the copy one consistent state; the
        // stored Message objects are shared between both stores.
        synchronized (unackedOutbounds) {
            return new MessageStore(unackedOutbounds);
        }
    }

    void addMessage(MessageDescriptor descriptor, Message msg) {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.log(Level.FINEST, "MessageStore.addMessage: msg=" + descriptor);
        }
        unackedOutbounds.put(descriptor, msg);
    }

    void onAck(MessageDescriptor descriptor) {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("MessageStore.onAck: msg=" + descriptor);
        }
        // An ack for an unknown or already removed descriptor changes nothing.
        unackedOutbounds.remove(descriptor);
    }

    public List<Message> allMessages() {
        synchronized (unackedOutbounds) {
            return new ArrayList<Message>(unackedOutbounds.values());
        }
    }

    public boolean isEmpty() {
        return unackedOutbounds.isEmpty();
    }

    public List<MessageDescriptor> allMessageDescriptors() {
        synchronized (unackedOutbounds) {
            return new ArrayList<MessageDescriptor>(unackedOutbounds.keySet());
        }
    }

    /**
     * Example: for destination D since 5, entries to D numbered 6 and 7 are returned, while 5 and
     * entries to other destinations are not; broadcast entries never match because their
     * destination is null.
     */
    public List<Message> allMessagesSince(SourceId destination, SequenceNumber sinceSeqNum) {
        List<Message> result = new ArrayList<Message>();
        synchronized (unackedOutbounds) {
            for (Map.Entry<MessageDescriptor, Message> entry : unackedOutbounds.entrySet()) {
                MessageDescriptor descriptor = entry.getKey();
                if (destination.equals(descriptor.destination) && descriptor.sequenceNumber.compareTo(sinceSeqNum) > 0) {
                    result.add(entry.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Walks in insertion order and stops at the first number above the limit, so entries 3, 4, 9,
     * 5 with limit 5 return only 3 and 4; the result covers every lower entry only when entries
     * were added in ascending order.
     */
    public List<Message> allMessagesBeforeAndIncluding(SequenceNumber beforeSeqNum) {
        List<Message> result = new ArrayList<Message>();
        synchronized (unackedOutbounds) {
            for (Map.Entry<MessageDescriptor, Message> entry : unackedOutbounds.entrySet()) {
                MessageDescriptor descriptor = entry.getKey();
                if (descriptor.sequenceNumber.compareTo(beforeSeqNum) > 0) {
                    break;
                } else {
                    result.add(entry.getValue());
                }
            }
        }
        return result;
    }

    public SequenceNumber lastMessageSequenceNumber() {
        synchronized (unackedOutbounds) {
            // The last inserted key is the highest number only if entries arrive in ascending
            // order; an empty store gives SequenceNumber.NONE, whose value is -1.
            MessageDescriptor msg = unackedOutbounds.isEmpty() ? null : CollectionsUtils.getLast(unackedOutbounds.keySet());
            return msg == null ? SequenceNumber.NONE : msg.sequenceNumber;
        }
    }
}
