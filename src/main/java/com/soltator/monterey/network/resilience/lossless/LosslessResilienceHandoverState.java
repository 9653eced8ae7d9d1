/*
 * Holds, in final fields, a segment's lossless bookkeeping: inbound tracker, unacknowledged
 * outbound store, last used sequence number and missed-message tracker. newEmpty builds a starting
 * instance.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.network.resilience.ResilienceProcessor;

/**
 * Lossless resilience state of a segment, passed on at handover.
 */
public class LosslessResilienceHandoverState implements ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState {

    private static final long serialVersionUID = 2016430933028843105L;

    final String segment;
    
    final InboundMessageTracker recentInbounds;

    final MessageStore unackedOutbounds;

    final long mostRecentSequenceNumber;
    
    final MissedMessagesTracker missedMessagesTracker;
    
    /**
     * Creates fresh parts with the sequence number at 0. The missed-message tracker is given the
     * same inbound tracker that is stored in the state, so the two share one instance.
     */
    static LosslessResilienceHandoverState newEmpty(String segment, String idForLogging) {
        InboundMessageTracker recentInbounds = new InboundMessageTracker(idForLogging);
        MessageStore unackedOutbounds = new MessageStore();
        MissedMessagesTracker missedMessagesTracker = new MissedMessagesTracker(recentInbounds, idForLogging);
        
        return new LosslessResilienceHandoverState(segment, recentInbounds, unackedOutbounds, 0, missedMessagesTracker);
    }
    
    LosslessResilienceHandoverState(String segment, InboundMessageTracker recentInbounds, MessageStore unackedOutbounds, long mostRecentUsedSequenceNumber, MissedMessagesTracker missedMessagesTracker) {
        this.segment = segment;
        this.recentInbounds = recentInbounds;
        this.unackedOutbounds = unackedOutbounds;
        this.mostRecentSequenceNumber = mostRecentUsedSequenceNumber;
        this.missedMessagesTracker = missedMessagesTracker;
    }
    
    /**
     * Prints only the segment and sequence number.
     */
    public String toString() {
        return "segment="+segment+"; seqNum="+mostRecentSequenceNumber;
    }
}
