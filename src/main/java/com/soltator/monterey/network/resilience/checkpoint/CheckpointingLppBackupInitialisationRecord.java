/*
 * Backup initialisation record for an LPP; on top of the master node and LPP id kept by the parent
 * record, it carries a serializable state object that travels with the record.
 */
package com.soltator.monterey.network.resilience.checkpoint;

import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

public class CheckpointingLppBackupInitialisationRecord extends ResilienceEventRecords.LppBackupInitialisationRecord {

    private static final long serialVersionUID = 8565618124197626947L;

    /**
     * Stored as passed in; the constructor does not copy it.
     */
    private final Serializable state;

    public CheckpointingLppBackupInitialisationRecord(NodeId master,
            SourceId lppId, Serializable state) {
        super(master, lppId);
        this.state = state;
    }

    public Serializable getState() {
        return state;
    }
}
