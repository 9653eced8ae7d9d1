/*
 * Names three message-spike policies: keep all, drop oldest, drop most recent.
 */
package com.soltator.monterey.network.deployment;

public enum MessageSpikeMode {
    KEEP_ALL,
    DROP_OLDEST,
    DROP_MOST_RECENT
}
