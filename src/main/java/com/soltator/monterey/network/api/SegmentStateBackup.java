/*
 * Backup of one segment's state that is given its segment id at initialize and can also record
 * each request the master processes.
 */
package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * Backup of one segment's state.
 */
public interface SegmentStateBackup extends StateBackup {

    public void initialize(String segmentId, Serializable state);

    /**
     * Records a processed request, for backups that replay requests.
     */
    public void onMediation(SenderReference ref, Object request);
}
