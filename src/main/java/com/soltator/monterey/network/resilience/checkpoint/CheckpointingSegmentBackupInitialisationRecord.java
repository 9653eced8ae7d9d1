/*
 * Segment version of the LPP checkpointing record: the parent keeps the master node and segment
 * name, and this class adds one serializable state object carried with the record.
 */
package com.soltator.monterey.network.resilience.checkpoint;

import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

public class CheckpointingSegmentBackupInitialisationRecord extends
        ResilienceEventRecords.SegmentBackupInitialisationRecord {

    private static final long serialVersionUID = -6569970817152930670L;

    private final Serializable state;
    
    public CheckpointingSegmentBackupInitialisationRecord(NodeId master, String segment, Serializable state) {
        super(master, segment);
        this.state = state;
    }

    public Serializable getState() {
        return state;
    }
}
