/*
 * Receives events from a node: plain marks, or transition marks tagged with a transition id.
 */
package com.soltator.monterey.node.basic;

import java.util.logging.Level;

public interface EventRecorder {

    /** marks an event at the node at the given level */
    public void mark(String message, Level level);

    /** marks that the node has performed a transition for the given transitionId */
    public void markTransition(String message, Level level, String transitionId);

}
