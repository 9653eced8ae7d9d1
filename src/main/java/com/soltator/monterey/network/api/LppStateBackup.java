package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * Backup of a client gateway's state.
 */
public interface LppStateBackup extends StateBackup {

    /**
     * Sets the initial (or promoted) state.
     */
    public void initialize(Serializable state);
}
