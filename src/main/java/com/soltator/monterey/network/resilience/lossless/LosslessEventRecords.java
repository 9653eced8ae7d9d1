/*
 * Groups serializable records of lossless events for a segment: acknowledgements, inbound
 * pre-processed and processed messages, outbound sends, and one record holding a backup's initial
 * lossless state. Each event record adds a descriptor, and where needed the full message, to the
 * master and segment kept by the parent record. Fields are package-private and final, so code in
 * this package reads them directly.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

public class LosslessEventRecords {
    
	/**
	 * Private constructor: the class only groups the nested record types.
	 */
	private LosslessEventRecords() {}
	
    /**
     * A record of an acknowledgement for the message with the given descriptor.
     */
    public static class AckRecord extends ResilienceEventRecords.SegmentEventRecord {

        private static final long serialVersionUID = -395545110251345520L;

        /**
         * Descriptor of the acknowledged message only; toString labels it as the original.
         */
        final MessageDescriptor descriptor;

        public AckRecord(NodeId master, String segment, MessageDescriptor descriptor) {
            super(master, segment);
            this.descriptor = descriptor;
        }

        public String toString() {
            return super.toString()+" original=("+descriptor+")";
        }
    }

    /**
     * A record of a new receipt.
     */
    public static class InboundPreProcessedRecord extends ResilienceEventRecords.SegmentEventRecord {

        private static final long serialVersionUID = 8419990295293113914L;

        /**
         * The whole message is kept alongside its descriptor, so the record carries the content
         * and not just its identity.
         */
        final MessageDescriptor descriptor;

        final Message msg;

        public InboundPreProcessedRecord(NodeId master, String segment, MessageDescriptor descriptor, Message msg) {
            super(master, segment);
            this.descriptor = descriptor;
            this.msg = msg;
        }

        public String toString() {
            return super.toString()+" inbound=("+descriptor+")";
        }
    }

    /**
     * The corresponding record of the completed processing of an inbound msg.
     */
    public static class InboundProcessedRecord extends ResilienceEventRecords.SegmentEventRecord {

        private static final long serialVersionUID = 9104960374748208573L;

        /**
         * Same fields as the pre-processed record; only the record type tells the two events
         * apart.
         */
        final MessageDescriptor descriptor;

        final Message msg;

        public InboundProcessedRecord(NodeId master, String segment, MessageDescriptor descriptor, Message msg) {
            super(master, segment);
            this.descriptor = descriptor;
            this.msg = msg;
        }

        public String toString() {
            return super.toString()+" inbound=("+descriptor+")";
        }
    }

    /**
     * A record of a sent outbound message.
     */
    public static class OutboundSentRecord extends ResilienceEventRecords.SegmentEventRecord {

        private static final long serialVersionUID = -7661975043155248786L;

        final MessageDescriptor descriptor;

        final Message msg;

        public OutboundSentRecord(NodeId master, String segment, MessageDescriptor descriptor, Message msg) {
            super(master, segment);
            this.descriptor = descriptor;
            this.msg = msg;
        }

        public String toString() {
            return super.toString()+" outbound=("+descriptor+")";
        }
    }

    /**
     * Initial lossless state for a segment backup.
     */
    public static class LosslessSegmentBackupInitialisationRecord extends ResilienceEventRecords.SegmentBackupInitialisationRecord {

        private static final long serialVersionUID = 2016430933028843105L;
        
        final SourceId sourceId;

        final InboundMessageTracker recentInbounds;

        final MessageStore unackedOutbounds;

        final Serializable state;

        /**
         * A raw long rather than a SequenceNumber.
         */
        final long mostRecentUsedSequenceNumber;
        
        final MissedMessagesTracker missedMessagesTracker;
        
        public LosslessSegmentBackupInitialisationRecord(NodeId master, String segment, SourceId sourceId, InboundMessageTracker recentInbounds, MessageStore unackedOutbounds, Serializable state, long mostRecentUsedSequenceNumber, MissedMessagesTracker missedMessagesTracker) {
            super(master, segment);
            this.sourceId = sourceId;
            this.recentInbounds = recentInbounds;
            this.unackedOutbounds = unackedOutbounds;
            this.state = state;
            this.mostRecentUsedSequenceNumber = mostRecentUsedSequenceNumber;
            this.missedMessagesTracker = missedMessagesTracker;
        }
        
        /**
         * Only the sequence number is added to the text; the trackers, store and state are left
         * out.
         */
        public String toString() {
            return super.toString() + "; seqNum=" + mostRecentUsedSequenceNumber;
        }
    }
}
