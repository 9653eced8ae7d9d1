/*
 * Keeps per-receiver bookkeeping for lossless delivery. A message enters a pending map on
 * pre-processing and leaves it on post-processing, when its number becomes the source's processed
 * mark, so each source must go through both steps in rising sequence order. The pending map keeps
 * insertion order, which getPartlyProcessed and getLastPreProcessedFrom rely on. Methods needing
 * both maps lock the pending map first, then the processed map; new code must keep that order to
 * avoid deadlock.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.util.Loggers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks inbound messages that have been pre-processed but not yet post-processed, and the last
 * processed sequence number per source, so that duplicates can be detected.
 * <p>
 * Thread safe.
 */
public class InboundMessageTracker implements Serializable {

    private static final long serialVersionUID = 8191569033263077449L;
    
    private static final Logger LOG = Loggers.getLogger(InboundMessageTracker.class);
    
    /**
     * Implementation detail: see actual map type. The order in which the iterator enumerates an
     * item is determined by order when the item was put in.
     */
    private final Map<MessageDescriptor,Message> recentUnprocessed = Collections.synchronizedMap(new LinkedHashMap<MessageDescriptor,Message>());

    /** 
     * Last processed sequence number, keyed per source.
     */
    private final Map<SourceId,SequenceNumber> recentProcessed = Collections.synchronizedMap(new HashMap<SourceId,SequenceNumber>());
    
    /**
     * Used only in log text; volatile so a value set through setIdForLogging is seen by other
     * threads.
     */
    private volatile String idForLogging = "";
    
    public InboundMessageTracker(String idForLogging) {
        this.idForLogging = idForLogging;
    }
    
    /**
     * Takes the source's locks in the usual order, so the snapshot is consistent with concurrent
     * pre- and post-processing; the logging id is not carried over and must be set with
     * setIdForLogging.
     */
    private InboundMessageTracker(InboundMessageTracker orig) {
        synchronized (orig.recentUnprocessed) {
            synchronized (orig.recentProcessed) {
                recentUnprocessed.putAll(orig.recentUnprocessed);
                recentProcessed.putAll(orig.recentProcessed);
            }
        }
    }
    
    public InboundMessageTracker copy() {
        return new InboundMessageTracker(this);
    }
    
    void setIdForLogging(String val) {
        idForLogging = val;
    }
    
    /**
     * A message is a duplicate when its number is not above the last one post-processed from its
     * source; pending messages are ignored here. Example: last processed 5 gives true for 4 or 5
     * and false for 6.
     */
    boolean isDuplicate(MessageDescriptor msgDescriptor) {
        synchronized (recentProcessed) {
            if (LOG.isLoggable(Level.FINEST)) LOG.finest("InboundMessageTracker.isDuplicate "+idForLogging+": previousSeqNum="+recentProcessed.get(msgDescriptor.source)+"; received="+msgDescriptor);
            SequenceNumber previousSeqNum = getLastProcessedFrom(msgDescriptor.source);
            return (previousSeqNum.compareTo(msgDescriptor.sequenceNumber) >= 0);
        }
    }
    
    /**
     * A message already pending, even if it arrived by another route, is ignored; otherwise its
     * number must exceed everything processed or pending from that source. Example: processed 3
     * with 4 and 5 pending: a repeat of 5 returns quietly, 3 throws, 6 is appended.
     */
    void preProcess(MessageDescriptor msgDescriptor, Message msg) {
        synchronized (recentUnprocessed) {
            if (isPartlyProcessed(msgDescriptor)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("InboundMessageTracker.preProcess "+idForLogging+" ignoring duplicate (due to promotion?): received="+msgDescriptor);
                return;
            }
            if (msgDescriptor.sequenceNumber.compareTo(getLastPreProcessedFrom(msgDescriptor.source)) <= 0) {
                throw new IllegalStateException("Out-of-order pre-process: "+
                    "source="+msgDescriptor.source+"; "+
                    "processed="+recentProcessed.get(msgDescriptor.source)+"; "+
                    "preProcssed="+getLastPreProcessedFrom(msgDescriptor.source)+"; "+
                    "received="+msgDescriptor+
                    (LOG.isLoggable(Level.FINEST) ? "; recentUnprocessed="+recentUnprocessed+"; recentProcessed="+recentProcessed : ""));
            }
            if (LOG.isLoggable(Level.FINEST)) LOG.finest("InboundMessageTracker.preProcess "+idForLogging+": received="+msgDescriptor);
            recentUnprocessed.put(msgDescriptor, msg);
        }
    }
    
    void postProcess(MessageDescriptor msgDescriptor) {
        synchronized (recentUnprocessed) {
            synchronized (recentProcessed) {
                // Only the processed mark is checked, so a message never pre-processed is still
                // accepted and simply advances the mark.
                if (msgDescriptor.sequenceNumber.compareTo(getLastProcessedFrom(msgDescriptor.source)) <= 0) {
                    throw new IllegalStateException("Out-of-order post-process: "+
                            "source="+msgDescriptor.source+"; "+
                            "processed="+recentProcessed.get(msgDescriptor.source)+"; "+
                            msgDescriptor);
                }
                if (LOG.isLoggable(Level.FINEST)) LOG.finest("InboundMessageTracker.postProcess "+idForLogging+": source="+msgDescriptor.source+"; previousSeqNum="+recentProcessed.get(msgDescriptor.source)+"; received="+msgDescriptor);

                // Both steps happen under both locks, so no reader sees the message as pending and
                // processed at once.
                removeUnprocessed(msgDescriptor);
                recentProcessed.put(msgDescriptor.source, msgDescriptor.sequenceNumber);
            }
        }
    }

    /**
     * Returns every source seen, whether its messages are processed or still pending.
     */
    Collection<SourceId> getSources() {
        synchronized (recentUnprocessed) {
            synchronized (recentProcessed) {
                // Processed sources come first, then sources with only pending messages, in
                // insertion order; the set drops repeats.
                LinkedHashSet<SourceId> result = new LinkedHashSet<SourceId>(recentProcessed.keySet());
                for (MessageDescriptor msgDescr : recentUnprocessed.keySet()) {
                    result.add(msgDescr.source);
                }
                return result;
            }
        }
    }

    /**
     * Snapshot in pre-processing order; later tracker changes don't show in it and callers cannot
     * modify it.
     */
    List<Message> getPartlyProcessed() {
        return Collections.unmodifiableList(new ArrayList<Message>(recentUnprocessed.values()));
    }

    /**
     * Starts from the processed mark and takes each pending number from the source; since
     * preProcess forces those into rising order, the last match is the highest. Example: processed
     * 3, pending 4 then 5 gives 5; with nothing pending it gives 3.
     */
    SequenceNumber getLastPreProcessedFrom(SourceId source) {
        synchronized (recentUnprocessed) {
            synchronized (recentProcessed) {
                SequenceNumber result = getLastProcessedFrom(source);
                for (MessageDescriptor msgDescr : recentUnprocessed.keySet()) {
                    if (source.equals(msgDescr.source)) {
                        assert msgDescr.sequenceNumber.compareTo(result) > 0 : "source="+source+"; processed="+recentProcessed.get(source)+"; unprocessed="+recentUnprocessed;
                        result = msgDescr.sequenceNumber;
                    }
                }
                return result;
            }
        }
    }
    
    /**
     * True if a message matching this descriptor, ignoring route, is pre-processed but not yet
     * post-processed.
     */
    private boolean isPartlyProcessed(MessageDescriptor msgDescriptor) {
        assert Thread.holdsLock(recentUnprocessed);
        return MessageDescriptor.containsMsgIgnoringRoute(recentUnprocessed.keySet(), msgDescriptor);
    }
    
    /**
     * Caller must hold the pending map's lock. Tries an exact match, then the first entry equal
     * ignoring route; breaking right after removal keeps the iterator from being used on a changed
     * map. With no match the map is unchanged.
     */
    private void removeUnprocessed(MessageDescriptor msgDescriptor) {
        Message found = recentUnprocessed.remove(msgDescriptor);
        if (found == null) {
            // No exact match: remove the first entry that matches ignoring route
            for (MessageDescriptor contender : recentUnprocessed.keySet()) {
                if (msgDescriptor.equalsIgnoringRoute(contender)) {
                    recentUnprocessed.remove(contender);
                    break;
                }
            }
        }
    }

    private SequenceNumber getLastProcessedFrom(SourceId source) {
        // Missing sources yield SequenceNumber.NONE, so callers never receive null.
        return (recentProcessed.containsKey(source)) ? recentProcessed.get(source) : SequenceNumber.NONE;
    }
}
