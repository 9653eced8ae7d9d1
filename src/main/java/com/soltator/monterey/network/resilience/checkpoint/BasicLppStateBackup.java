/*
 * Keeps only the latest full state in memory: initialize and onCheckpoint each replace it,
 * getState reads it back, and deltas are rejected.
 */
package com.soltator.monterey.network.resilience.checkpoint;

import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.util.annotation.StagingApi;

import java.io.Serializable;

@StagingApi
public class BasicLppStateBackup implements LppStateBackup {

    /**
     * Volatile so a state written on one thread is visible to getState on another without locking.
     */
    private volatile Serializable state;
    
    @Override
    public void shutdown() {}
    
    public void initialize(Serializable state) {
        this.state = state;
    }
    
    public Serializable getState() {
        return state;
    }

    public void onCheckpoint(Serializable state) {
        this.state = state;
    }

    /**
     * Any delta throws, so this backup works only with checkpoint-based replication.
     */
    public void onDelta(StateBackup.StateDelta delta) {
        throw new UnsupportedOperationException();
    }
}
