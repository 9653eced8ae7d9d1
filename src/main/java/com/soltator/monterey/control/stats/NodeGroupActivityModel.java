package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.annotation.Nullable;

import java.util.Collection;
import java.util.Map;

/**
 * For describing aggregate behaviour of a set of nodes. 
 */
public interface NodeGroupActivityModel {

	/**
	 * The members of the group. getAllActivity holds one activity per member, keyed by address.
	 */
	Collection<NodeRecord> getNodes();
	
	/** Beware, may be null (typically expected if that address is spare, or it may be predicted that's the result). */
	@Nullable("typically expected if address is spare, or predicted to be so")
	NodeActivityModel getActivity(NodeId node);
	
	/**  The activity for a node is created when it is added to the model and destroyed when removed. */
	Map<NodeId,? extends NodeActivityModel> getAllActivity();
	
	/**
	 * Machine load and inbound message rate are averaged across members, while comms queue length
	 * is the maximum across members.
	 */
	SetAverager getMachineLoad();
	SetAverager getMsgsPerSecInbound();
	SetMaxer getCommsQueueLength();
}
