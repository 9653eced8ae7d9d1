/*
 * Pairs the type a node is changing from with the type it is changing to, and converts both ways
 * to the legacy NodeRecordTransitionInfo. A null type on either side stays null across conversion
 * instead of failing.
 */
package com.soltator.monterey.network.control.api;

import com.soltator.monterey.control.api.NodeRecordTransitionInfo;

public class NodeTransitionInfo {

    private final Dmn1NodeType previousType;
    private final Dmn1NodeType targetType;
    
    public NodeTransitionInfo(Dmn1NodeType previousType, Dmn1NodeType targetType) {
        this.previousType = previousType;
        this.targetType = targetType;
    }
    
    public NodeTransitionInfo(NodeRecordTransitionInfo transitionInfo) {
        // Legacy types are strings; valueOf throws IllegalArgumentException for a name with no
        // matching constant.
        this.previousType = (transitionInfo.getPreviousType()!=null ? Dmn1NodeType.valueOf(transitionInfo.getPreviousType()) : null);
        this.targetType = (transitionInfo.getTargetType()!=null ? Dmn1NodeType.valueOf(transitionInfo.getTargetType()) : null);
    }
    
    public NodeRecordTransitionInfo toLegacy() {
        return new NodeRecordTransitionInfo(previousType!=null ? previousType.toLegacyType() : null, targetType!=null ? targetType.toLegacyType() : null);
    }
    
    public Dmn1NodeType getPreviousType() {
        return previousType;
    }
    
    public Dmn1NodeType getTargetType() {
        return targetType;
    }

}
