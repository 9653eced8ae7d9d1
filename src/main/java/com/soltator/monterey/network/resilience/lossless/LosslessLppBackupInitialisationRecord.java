/*
 * Record giving an LPP backup its initial lossless state. Unlike the segment record, it holds two
 * inbound trackers, one for private messages and one for broadcasts. Alongside them it keeps the
 * unacknowledged outbound store, the state, the last used sequence number and the missed-message
 * tracker.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

/**
 * Initial lossless state for an LPP backup.
 */
public class LosslessLppBackupInitialisationRecord extends ResilienceEventRecords.LppBackupInitialisationRecord {

    private static final long serialVersionUID = 6172037352971179230L;

    final InboundMessageTracker receivedPrivates;

    final InboundMessageTracker receivedBroadcasts;
    
    final MissedMessagesTracker missedMessagesTracker;

    final MessageStore unackedOutbounds;

    final Serializable state;

    /**
     * A raw long rather than a SequenceNumber.
     */
    final long mostRecentUsedSequenceNumber;
    
    public LosslessLppBackupInitialisationRecord(NodeId master,
                                                 SourceId sourceId,
                                                 InboundMessageTracker receivedPrivates,
                                                 InboundMessageTracker receivedBroadcasts,
                                                 MessageStore unackedOutbounds,
                                                 Serializable state,
                                                 long mostRecentUsedSequenceNumber,
                                                 MissedMessagesTracker missedMessagesTracker) {
        // The LPP's source id goes to the parent; this class keeps no separate sourceId field.
        super(master, sourceId);
        this.receivedPrivates = receivedPrivates;
        this.receivedBroadcasts = receivedBroadcasts;
        this.unackedOutbounds = unackedOutbounds;
        this.state = state;
        this.mostRecentUsedSequenceNumber = mostRecentUsedSequenceNumber;
        this.missedMessagesTracker = missedMessagesTracker;
    }
}
