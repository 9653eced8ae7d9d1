/*
 * Groups the serializable records that a master node replicates to backup nodes. There is a batch
 * wrapper that names its master, plus segment and LPP event families whose initialisation,
 * checkpoint and delta subclasses the two replicant processors tell apart with instanceof. Every
 * record carries its master node, which the processors use as the acknowledgement target.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.collections.CollectionsUtils;

import java.io.Serializable;
import java.util.List;

public class ResilienceEventRecords {

    /**
     * Private, so the class serves only as a namespace for the nested record types.
     */
    private ResilienceEventRecords() {}
    
    /**
     * A whole batch travels as one resilience.backup.eventbatch payload and is acknowledged once,
     * to master.
     */
    public static class EventBatchRecord<T extends ResilienceEventRecord> implements Serializable {
        private static final long serialVersionUID = 6452665253615965630L;
        
        public final NodeId master;
        private final List<T> records;

        public EventBatchRecord(NodeId master, List<? extends T> records) {
            this.master = master;
            // The records are passed through CollectionsUtils.unmodifiableCopy rather than stored
            // as given, and getRecords returns that same list.
            this.records = CollectionsUtils.unmodifiableCopy(records);
        }
        
        public List<T> getRecords() {
            return records;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+" master="+master+"; batch=["+records+"]";
        }
    }    
    
    public static abstract class SegmentEventRecord implements ResilienceEventRecord {
        private static final long serialVersionUID = 6787391786936846955L;
        
        /**
         * The node replicating this segment; the mediation processor sends the event
         * acknowledgement here and passes it to each store call.
         */
        public final NodeId master;
        /**
         * The segment type-name that the mediation processor passes to doStoreCheckpoint and
         * doStoreDelta.
         */
        public final String segment;

        public SegmentEventRecord(NodeId master, String segment) {
            this.master = master;
            this.segment = segment;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+" segment="+segment+", master="+master;
        }
    }
    
    public static abstract class LppEventRecord implements ResilienceEventRecord {
        private static final long serialVersionUID = -4173871280993235875L;
        
        public final NodeId master;
        public final SourceId lppId;

        /**
         * lppId is the key the LPP processor passes to its store calls, and master is where it
         * sends the acknowledgement.
         */
        public LppEventRecord(NodeId master, SourceId lppId) {
            this.master = master;
            this.lppId = lppId;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+" master="+master;
        }
    }
    
    
    
    /**
     * Record to initialise a segment backup on the mediator being notified. Handled by
     * {@link AbstractResilienceReplicantMediationProcessor}.
     */
    public static abstract class SegmentBackupInitialisationRecord extends SegmentEventRecord implements ResilienceEventRecord.ResilienceInitRecord {
        private static final long serialVersionUID = 4541985548801837635L;
                
        /**
         * Being abstract, only a concrete subclass can travel as a payload; doCreateBackup
         * receives it whole.
         */
        public SegmentBackupInitialisationRecord(NodeId master, String segment) {
            super(master, segment);
        }
    }
    
    /**
     * Record to initialise an LPP backup on the node being notified. Handled by
     * {@link AbstractResilienceReplicantLppProcessor}.
     */
    public static abstract class LppBackupInitialisationRecord extends LppEventRecord implements ResilienceEventRecord.ResilienceInitRecord {
        private static final long serialVersionUID = 3031857356317733273L;
                
        public LppBackupInitialisationRecord(NodeId master, SourceId sourceId) {
            super(master, sourceId);
        }
    }
    
    public static class StateCheckpointRecord extends SegmentEventRecord {
        private static final long serialVersionUID = 5717183273947244210L;
        
        /**
         * The full segment state, passed unchanged to doStoreCheckpoint.
         */
        public final Serializable state;
        
        public StateCheckpointRecord(NodeId master, String segment, Serializable state) {
            super(master, segment);
            this.state = state;
        }
    }
    
    public static class StateDeltaRecord extends SegmentEventRecord {
        private static final long serialVersionUID = 4771522573437233851L;
        
        /**
         * The change applied to the segment's backup through doStoreDelta.
         */
        public StateBackup.StateDelta delta;
        
        public StateDeltaRecord(NodeId master, String segment, StateBackup.StateDelta delta) {
            super(master, segment);
            this.delta = delta;
        }
    }
    
    public static class LppStateDeltaRecord extends LppEventRecord {
        private static final long serialVersionUID = 5190605501267147629L;
        
        /**
         * Package-private, so AbstractResilienceReplicantLppProcessor in the same package reads it
         * directly.
         */
        final StateBackup.StateDelta delta;
        
        public LppStateDeltaRecord(NodeId master, SourceId lppId, StateBackup.StateDelta delta) {
            super(master, lppId);
            this.delta = delta;
        }
    }
    
    public static class LppStateCheckpointRecord extends LppEventRecord {
        private static final long serialVersionUID = 1396931038868098641L;
        
        /**
         * Package-private like delta above; it is read by AbstractResilienceReplicantLppProcessor
         * and passed to doStoreCheckpoint.
         */
        final Serializable state;
        
        public LppStateCheckpointRecord(NodeId master, SourceId lppId, Serializable state) {
            super(master, lppId);
            this.state = state;
        }
    }
}
