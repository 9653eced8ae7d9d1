/*
 * Extends the base topology view with a text description and, for each node, the nodes feeding it
 * and the nodes it targets.
 */
package com.soltator.monterey.network.control.legacy;

import com.soltator.monterey.control.apiinternal.CdmTopologyInfo;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;

public interface Dmn1TopologyInfo extends CdmTopologyInfo {

	String getTopologyDescription();

	Collection<NodeId> getInputsTo(NodeId node);

	Collection<NodeId> getTargetsOf(NodeId node);

}
