package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.node.api.NodeId;

/**
 * Supplies transitions that restore the network after a node fails.
 */
interface NetworkRecovery {

    /**
     * Creates a transition that recovers from the failure of the given node.
     */
    public Transition newFailureRecoveryTransition(NodeId failedNode);
}
