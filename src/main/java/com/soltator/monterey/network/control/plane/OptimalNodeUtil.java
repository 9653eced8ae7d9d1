/*
 * Declares node-selection queries. Two methods filter nodes, or summaries of them, of one node
 * type by an optional location constraint, active location, target set and ignore set. The others
 * weight or pick mediators among given targets. Only the node type is required; every other filter
 * argument is marked nullable.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.WeightedObject;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

import java.util.Collection;
import java.util.List;

public interface OptimalNodeUtil {

	Collection<NodeId> getFilteredNodes(@NonNull Dmn1NodeType nodeType, @Nullable LocationConstraint preference,
			@Nullable MontereyActiveLocation locationRequest, @Nullable Collection<NodeId> target, @Nullable Collection<NodeId> toIgnore);

	Collection<NodeSummary> getFilteredNodeSummaries(@NonNull Dmn1NodeType nodeType, @Nullable LocationConstraint preference,
			@Nullable MontereyActiveLocation locationRequest, @Nullable Collection<NodeId> target, @Nullable Collection<NodeId> toIgnore);

	List<WeightedObject<NodeId>> getWeightedMediators(Collection<NodeId> targets);

	NodeId findLeastLoadedMediator(Collection<NodeId> targets);

}
