/*
 * Read access to node links: every node's targets as a map, or one node's targets or inputs.
 */
package com.soltator.monterey.network.control.api;

import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Map;

public interface Dmn1Topology {

    Map<NodeId, Collection<NodeId>> getAllTargets();
    Collection<NodeId> getInputsTo(NodeId node);
    Collection<NodeId> getTargetsOf(NodeId node);
}
