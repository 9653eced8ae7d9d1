package com.soltator.monterey.network.resilience;

import java.io.Serializable;

/**
 * Markup interface for a resilience event, and other info that needs to be replicated.
 */
public interface ResilienceEventRecord extends Serializable {

    /**
     * Markup interface for an initializer event, used to start a backup on a node that doesn't
     * yet know anything about it.
     */
    public static interface ResilienceInitRecord extends ResilienceEventRecord {
    }
}
