/*
 * Synchronous or asynchronous replication, each with a display name; ResilienceConfig forces SYNC
 * whenever mode is NONE.
 */
package com.soltator.monterey.network.deployment;

public enum ResilienceReplicationMode {
    SYNC("Synchronous"),
    ASYNC("Asynchronous");

    private final String displayName;

    private ResilienceReplicationMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
