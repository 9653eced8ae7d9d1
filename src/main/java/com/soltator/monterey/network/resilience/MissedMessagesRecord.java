/*
 * A serializable value that carries the messages lost on one route from a source to a destination,
 * between a starting and a last sequence number. All fields are fixed at construction.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.resilience.lossless.SequenceNumber;
import com.soltator.monterey.network.resilience.lossless.SourceId;

import java.io.Serializable;
import java.util.List;

/**
 * Records the messages on a route from a source to a destination that were lost in transmission,
 * between two sequence numbers.
 */
public class MissedMessagesRecord implements Serializable {
    
    private static final long serialVersionUID = -1067924387437166561L;
    
    public final SourceId source;
    public final SourceId destination;
    public final String route;
    public final SequenceNumber sinceSequenceNumber;
    public final SequenceNumber lastSequenceNumber;
    public final List<Message> missedMessages;
    
    public MissedMessagesRecord(SourceId source, SourceId destination, String route, SequenceNumber sinceSequenceNumber, SequenceNumber lastSequenceNumber, List<Message> missedMessages) {
        this.source = source;
        this.destination = destination;
        this.route = route;
        this.sinceSequenceNumber = sinceSequenceNumber;
        this.lastSequenceNumber = lastSequenceNumber;
        // The list reference is stored as given, so later changes the caller makes to that list
        // show through this record.
        this.missedMessages = missedMessages;
    }

    @Override
    public String toString() {
        // Reports only the number of missed messages, not their contents; it throws
        // NullPointerException if missedMessages is null.
        return "MissedMessagesRecord source="+source+"; destination="+destination+"; route="+route+"; "+
                "sinceSeqNum="+sinceSequenceNumber+"; toSeqNum="+lastSequenceNumber+"; missed="+missedMessages.size();
    }
}
