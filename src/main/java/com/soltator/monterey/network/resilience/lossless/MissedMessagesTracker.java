/*
 * Decides whether an inbound message may be out of order after recovery, and buffers such messages
 * per source until that source's missed messages arrive. expectMissedMessages starts the phase and
 * marks every source as not up to date; callers then test isPotentiallyOutOfOrder, buffer flagged
 * messages, record which sources they asked, and on receivedMissedMessages get back the buffered
 * messages newer than what the source resent. One mutex object guards all of this state.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.util.Loggers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MissedMessagesTracker implements Serializable {

    private static final long serialVersionUID = 2853702457789137229L;

    private static final Logger LOG = Loggers.getLogger(MissedMessagesTracker.class);

    /**
     * Supplies the last pre-processed sequence number for each source.
     */
    private final InboundMessageTracker inboundTracker;
    private volatile boolean expectMissedMessages;
    /**
     * Sources that have delivered their missed messages since the last expectMissedMessages call.
     */
    private final Collection<SourceId> upToDateSources = new HashSet<SourceId>();
    private final Collection<SourceId> askedForSources = new HashSet<SourceId>();
    /**
     * Per-source buffers in arrival order; a source's buffer is dropped once its missed messages
     * arrive.
     */
    private final Map<SourceId, Map<MessageDescriptor, Message>> bufferedMsgs = new HashMap<SourceId, Map<MessageDescriptor, Message>>();

    /** synchronize on this to guard the tracker's state */
    private final AtomicReference<?> mutex = new AtomicReference<Object>();

    private volatile String idForLogging = "";

    public MissedMessagesTracker(InboundMessageTracker inboundTracker, String idForLogging) {
        this.inboundTracker = inboundTracker;
        this.idForLogging = idForLogging;
    }

    private MissedMessagesTracker(MissedMessagesTracker orig) {
        // Flags and source sets are copied under the original's lock so they match each other; the
        // inbound tracker itself is shared.
        synchronized (orig.mutex) {
            inboundTracker = orig.inboundTracker;
            expectMissedMessages = orig.expectMissedMessages;
            upToDateSources.addAll(orig.upToDateSources);
            askedForSources.addAll(orig.askedForSources);
        }
    }

    MissedMessagesTracker copy() {
        return new MissedMessagesTracker(this);
    }

    void setIdForLogging(String idForLogging) {
        this.idForLogging = idForLogging;
    }

    /**
     * Starts expecting missed messages; every source counts as not up-to-date until its missed messages are received.
     */
    void expectMissedMessages() {
        synchronized (mutex) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("MissedMessagesTracker expect missed messages " + idForLogging);
            }
            expectMissedMessages = true;
            // Clearing both sets makes every source count as out of date and not yet asked.
            upToDateSources.clear();
            askedForSources.clear();
        }
    }

    List<Message> receivedMissedMessages(SourceId source, SequenceNumber lastSeqNum, List<MessageDescriptor> missedMessages) {
        synchronized (mutex) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("MissedMessagesTracker received missed messages " + idForLogging + ": source=" + source + "; lastSeqNum=" + lastSeqNum + "; numMsgs=" + missedMessages.size());
            }

            // Marking the source up to date first means later messages from it are no longer
            // flagged.
            upToDateSources.add(source);
            // The buffer is removed, so a second call for the same source returns an empty list.
            Map<MessageDescriptor, Message> bufferedMsgsFromSource = bufferedMsgs.remove(source);
            if (bufferedMsgsFromSource == null) {
                return Collections.emptyList();
            }
            // only take buffered msgs that are more recent than lastSeqNum
            List<Message> result = new ArrayList<Message>();
            for (Map.Entry<MessageDescriptor, Message> entry : bufferedMsgsFromSource.entrySet()) {
                // Example: with lastSeqNum 7 and buffered 6, 8, 9, the messages for 8 and 9 come
                // back in buffering order and 6 is dropped.
                if (entry.getKey().sequenceNumber.compareTo(lastSeqNum) > 0) {
                    result.add(entry.getValue());
                }
            }
            return result;
        }
    }

    /**
     * Returns true if still expecting missed messages, and we are not yet up-to-date with given source.
     */
    boolean isPotentiallyOutOfOrder(MessageDescriptor descriptor) {
        SourceId source = descriptor.source;

        synchronized (mutex) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("MissedMessagesTracker.isPotentiallyOutOfOrder " + idForLogging + ": source=" + source + "; expectedMissedMessages=" + expectMissedMessages + "; upToDateSource=" + upToDateSources.contains(source) + "; msg=" + descriptor);
            }
            // The flag is never cleared here, so the answer turns false source by source as each
            // one reports.
            return expectMissedMessages && !upToDateSources.contains(source);
        }
    }

    SequenceNumber getLastGuaranteedInOrderFrom(SourceId source) {
        synchronized (mutex) {
            // Read under this tracker's lock, so it cannot interleave with the other state changes
            // guarded by the same mutex.
            return inboundTracker.getLastPreProcessedFrom(source);
        }
    }

    void askedForMissedMessages(SourceId source) {
        synchronized (mutex) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("MissedMessagesTracker.askedForMissedMessages " + idForLogging + ": source=" + source);
            }
            // hasAskedForMissingMessages reports this source until the next expectMissedMessages
            // call.
            askedForSources.add(source);
        }
    }

    boolean hasAskedForMissingMessages(SourceId source) {
        synchronized (mutex) {
            boolean result = askedForSources.contains(source);
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("MissedMessagesTracker.hasAskedForMissedMessages " + idForLogging + ": source=" + source + "; result=" + result);
            }
            return result;
        }
    }

    void bufferMessage(MessageDescriptor descriptor, Message msg) {
        synchronized (mutex) {
            // Callers must buffer only messages for which isPotentiallyOutOfOrder is true; this is
            // checked only with assertions enabled.
            assert expectMissedMessages && !upToDateSources.contains(descriptor.source) : idForLogging + "; " + descriptor + "; expectMissedMessages=" + expectMissedMessages
                + "; upToDateSources=" + upToDateSources + "; msg=" + msg;

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("MissedMessagesTracker.bufferMessage " + idForLogging + ": " + descriptor + "; msg=" + msg);
            }
            Map<MessageDescriptor, Message> bufferedMsgsFromSource = bufferedMsgs.get(descriptor.source);
            if (bufferedMsgsFromSource == null) {
                bufferedMsgsFromSource = new LinkedHashMap<MessageDescriptor, Message>();
                bufferedMsgs.put(descriptor.source, bufferedMsgsFromSource);
            }
            // An equal descriptor replaces the earlier message but keeps its first position.
            bufferedMsgsFromSource.put(descriptor, msg);
        }
    }
}
