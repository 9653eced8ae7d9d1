/*
 * Adds a getAddress method, returning a NodeId, to SegmentServiceContext.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.network.api.SegmentServiceContext;
import com.soltator.monterey.node.api.NodeId;

public interface SegmentServiceContextInternal extends SegmentServiceContext {
	public NodeId getAddress();
}
