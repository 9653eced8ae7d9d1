/*
 * Backup side of replication: checkpoints replace the state, deltas change it, and getState reads
 * the result, for example when a backup is promoted.
 */
package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * Rebuilds application state on a backup node from the checkpoints and deltas of its master.
 */
public interface StateBackup {

    /**
     * The current reconstructed state.
     */
    public Serializable getState();

    /**
     * Replaces the state.
     */
    public void onCheckpoint(Serializable state);

    /**
     * Applies an incremental change.
     */
    public void onDelta(StateDelta delta);

    /**
     * Ends the backup; what it releases is up to each implementation.
     */
    public void shutdown();

    /**
     * Marker for application-defined incremental changes.
     */
    public interface StateDelta extends Serializable {
    }
}
