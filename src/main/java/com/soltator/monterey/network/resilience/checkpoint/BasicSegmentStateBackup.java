/*
 * Holds a segment's latest full state in memory. The state is replaced by initialize or
 * onCheckpoint and read through getState. Deltas and mediation records are rejected, and shutdown
 * does nothing.
 */
package com.soltator.monterey.network.resilience.checkpoint;

import com.soltator.monterey.network.api.SegmentStateBackup;
import com.soltator.monterey.network.api.SenderReference;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.util.annotation.StagingApi;

import java.io.Serializable;

@StagingApi
public class BasicSegmentStateBackup implements SegmentStateBackup {

    private volatile Serializable restoredState; 
    
    @Override
    public void shutdown() {}
    
    @Override
    public void initialize(String segmentId, Serializable state) {
        // The segmentId is not stored, so a later initialize for another segment overwrites this
        // state.
        this.restoredState = state;
    }
    
    @Override
    public Serializable getState() {
        return restoredState;
    }

    @Override
    public void onCheckpoint(Serializable state) {
        restoredState = state;
    }

    @Override
    public void onDelta(StateBackup.StateDelta delta) {
        throw new UnsupportedOperationException();
    }

    /**
     * Any mediation record throws UnsupportedOperationException, so this backup cannot track
     * mediations.
     */
    @Override
    public void onMediation(SenderReference ref, Object request) {
        throw new UnsupportedOperationException();
    }
    
}
