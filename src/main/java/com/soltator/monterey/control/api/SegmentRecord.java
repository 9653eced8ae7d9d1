/*
 * Extends SegmentSummary with mutable segment state (hosting node, name, description, location
 * constraint, event history) and makes segment records comparable to one another.
 */
package com.soltator.monterey.control.api;

import com.soltator.monterey.node.api.NodeId;

public interface SegmentRecord extends Comparable<SegmentRecord>, SegmentSummary {

    public String getHistory();

    public NodeId getNode();

    public void setName(String string);

    public void setDescription(String string);

    public void setNode(NodeId address);

    public void addHistory(String event);

    public void setLocationConstraint(LocationConstraint locationConstraint);
    
    /** 
     * Update the segment's node information
     */
    public void updateNodeInformation(SegmentRecord segment);
}
