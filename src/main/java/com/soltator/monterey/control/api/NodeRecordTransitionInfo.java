package com.soltator.monterey.control.api;

import com.soltator.monterey.node.api.NodeType;

/**
 * Immutable before and after types of a node. setNodeType creates one with a null target when a
 * changing type is set.
 */
public class NodeRecordTransitionInfo {
    
    /**
     * The nodes type prior to the transition starting.
     */
    private final NodeType previousType;

    /**
     * The type that the node is in the (slow) process of transitioning to.
     */
    private final NodeType targetType;

    public NodeRecordTransitionInfo(NodeType previousType, NodeType targetType) {
        this.previousType = previousType;
        this.targetType = targetType;
    }

    public NodeType getPreviousType() {
        return previousType;
    }

    public NodeType getTargetType() {
        return targetType;
    }
}
