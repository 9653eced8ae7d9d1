/*
 * Keeps in memory the ids of transitions reported as superseded, logging each one the first time
 * it is recorded.
 */
package com.soltator.monterey.node.basic;

import com.soltator.util.Loggers;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

class SupersededTransitionsRecorder {
    private static final Logger LOG = Loggers.getLogger(SupersededTransitionsRecorder.class);

    private final Set<String> failedTransitionIds = new HashSet<String>();
    
    /**
     * A repeated report for an already recorded id is ignored without logging. The superseding
     * transitionId is used only in the log message.
     */
    public void recordSuperseded(String transitionId, String supersededTransitionId) {
        if (failedTransitionIds.contains(supersededTransitionId)) {
            return;
        }
        LOG.info("Notified that transition " + supersededTransitionId + " has been superseded by " + transitionId);
        failedTransitionIds.add(supersededTransitionId);
    }
    
    public boolean isSuperseded(String id) {
        return failedTransitionIds.contains(id);
    }
}
