/*
 * Declares the package-private operations that plan a rollout: finding matching management-role,
 * transport and hub targets for a given node, turning declarative node configurations into
 * procedural ones, spreading bots over nodes or a provider location, and assigning segments to
 * nodes. It extends OptimalNodeUtil, so implementations also carry that interface's operations.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.annotation.Nullable;

import java.util.Collection;
import java.util.Map;

interface RolloutStrategy extends OptimalNodeUtil {

    NodeId findAppropriateMrTarget(
            NodeId tpToFind, 
            Collection<NodeId> existingMrTargets,
            Collection<NodeId> lppHubNodes);

    NodeId findAppropriateTpTarget(
            NodeId mrToFind, 
            Collection<NodeId> existingTpTargets, 
            Collection<NodeId> lppHubNodes);

    NodeId findAppropriateLppHubTarget(NodeId tpTarget);

    /**
     * Both overloads yield a procedural configuration; one takes node selectors, the other a
     * cluster rollout configuration.
     */
    NodesRolloutProceduralConfiguration assignNodes(NodesRolloutDeclarativeConfiguration nodeSelectors);

    NodesRolloutProceduralConfiguration assignNodes(NodesRolloutConfiguration declarativeClusterConfig);

    BotsRolloutProceduralConfiguration assignBots(
            Collection<NodeId> nodeSelectorsResult, 
            long numBots);

    /**
     * Counterpart of the node-collection overload, targeting a cloud provider account and location
     * with an int bot count instead.
     */
    BotsRolloutProceduralConfiguration assignBots(
            int numBots, 
            CloudProviderAccountAndLocationId rolloutTarget);

    /**
     * The node collection is annotated nullable, so implementations must accept null there; the
     * flag chooses whether to append to existing assignments.
     */
    Map<SegmentSummary, NodeId> assignSegments(
            Collection<? extends SegmentSummary> segmentsAssignments,
            @Nullable Collection<NodeId> nodeSelectorsResult, 
            boolean appendToExisting);

    boolean isNetworkOffloadableFor(Collection<NodeId> lppNodeExclusions);

    boolean isNetworkRevertableFor(Collection<NodeId> lppNodeExclusions);
}
