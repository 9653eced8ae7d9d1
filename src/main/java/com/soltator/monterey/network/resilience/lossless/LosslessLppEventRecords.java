/*
 * LPP counterparts of the segment lossless event records, with the same four kinds and fields.
 * Each is keyed by the LPP's SourceId through LppEventRecord rather than by a segment name.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.NodeId;

public class LosslessLppEventRecords {
    
	/**
	 * Private constructor: the class only holds the nested record types.
	 */
	private LosslessLppEventRecords() {}
	
    /**
     * Carries only the acknowledged message's descriptor, not the message itself.
     */
    public static class AckRecord extends ResilienceEventRecords.LppEventRecord {

        private static final long serialVersionUID = 5005857704124246331L;

        final MessageDescriptor descriptor;

        public AckRecord(NodeId master, SourceId lppId, MessageDescriptor descriptor) {
            super(master, lppId);

            this.descriptor = descriptor;
        }

        public String toString() {
            return super.toString()+" original=("+descriptor+")";
        }
    }

    /**
     * Keeps both descriptor and message; toString shows only the descriptor, tagged inbound.
     */
    public static class InboundPreProcessedRecord extends ResilienceEventRecords.LppEventRecord {

        private static final long serialVersionUID = 13244083829679580L;

        final MessageDescriptor descriptor;

        final Message msg;

        public InboundPreProcessedRecord(NodeId master, SourceId lppId, MessageDescriptor descriptor, Message msg) {
            super(master, lppId);

            this.descriptor = descriptor;
            this.msg = msg;
        }

        public String toString() {
            return super.toString()+" inbound=("+descriptor+")";
        }
    }

    /**
     * Same layout as the pre-processed record; only the type tells the two events apart.
     */
    public static class InboundProcessedRecord extends ResilienceEventRecords.LppEventRecord {

        private static final long serialVersionUID = 3083920544433030264L;

        final MessageDescriptor descriptor;

        final Message msg;

        public InboundProcessedRecord(NodeId master, SourceId lppId, MessageDescriptor descriptor, Message msg) {
            super(master, lppId);
            this.descriptor = descriptor;
            this.msg = msg;
        }

        public String toString() {
            return super.toString()+" inbound=("+descriptor+")";
        }
    }

    /**
     * Same layout as the inbound records; toString tags the descriptor as outbound.
     */
    public static class OutboundSentRecord extends ResilienceEventRecords.LppEventRecord {

        private static final long serialVersionUID = -2773694822802796797L;

        final MessageDescriptor descriptor;

        final Message msg;

        public OutboundSentRecord(NodeId master, SourceId lppId, MessageDescriptor descriptor, Message msg) {
            super(master, lppId);
            this.descriptor = descriptor;
            this.msg = msg;
        }

        public String toString() {
            return super.toString()+" outbound=("+descriptor+")";
        }
    }
}
