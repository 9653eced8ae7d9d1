package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * Lets application code replicate its state to backups.
 */
public interface ResilienceSupport {

    /**
     * Replicates the full state.
     */
    public void checkpoint(Serializable state);

    /**
     * Replicates an incremental change; needs a StateBackup that applies deltas.
     */
    public void delta(StateBackup.StateDelta delta);

    /**
     * True if the message being processed may be a replay.
     */
    public boolean isCurrentPotentialDuplicate();
}
