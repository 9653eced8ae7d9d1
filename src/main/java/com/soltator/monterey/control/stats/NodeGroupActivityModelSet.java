/*
 * Declares the three non-null views of a node group's aggregate activity (last known, recent
 * rolled-up and predicted), plus nested interfaces for groups that can hold filtered subgroups and
 * also take and provide network info.
 */
package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.condition.Filter;

/**
 * For describing the overall behaviour of a set of nodes.
 */
public interface NodeGroupActivityModelSet {

	@NonNull
	NodeGroupActivityModel getGroupBehaviourLastKnown();
	
	@NonNull
	NodeGroupActivityModel getGroupBehaviourRecentRolled();
	
	@NonNull
	NodeGroupActivityModel getGroupBehaviourPredicted();
	
	/**
	 * In the global implementation, a new subgroup is first filled with every existing node its
	 * filter accepts.
	 */
	interface WithSubGroups extends NodeGroupActivityModelSet {
		// Allows for multiple subareas to be defined
		@NonNull
		NodeGroupActivityModelSet addSubGroup(String name, Filter<NodeRecord> nodeRecordFilter);
		/**
		 * The global implementation asserts that the subgroup was present.
		 */
		void removeSubGroup(NodeGroupActivityModelSet subArea);
	}
	
	public interface WithSubGroupsAndNetworkInfo extends WithSubGroups, CdmNetworkInfo.CdmNetworkInfoInjectable, CdmNetworkInfo.CdmNetworkInfoProvider{
	}
}
