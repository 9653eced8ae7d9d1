/*
 * Three resilience modes, each with a display name; ResilienceConfig requires zero replicas for
 * NONE, one or more otherwise.
 */
package com.soltator.monterey.network.deployment;

public enum ResilienceMode {
    NONE("None"),
    CHECKPOINT("Checkpointing"),
    LOSSLESS("Lossless");

    private final String displayName;

    private ResilienceMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
