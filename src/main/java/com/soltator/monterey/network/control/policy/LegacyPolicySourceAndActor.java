/*
 * Combines the per-node item source and the node-item actor roles for legacy policies, and adds
 * access to the watermark configuration.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.node.api.NodeId;

public interface LegacyPolicySourceAndActor<ItemOnNode> extends PolicyGenericSource.PolicyGenericNodeSource<ItemOnNode>, PolicyGenericActor<NodeId, ItemOnNode> {

    WatermarksConfiguration getConfigurationAsWatermarks();

}
