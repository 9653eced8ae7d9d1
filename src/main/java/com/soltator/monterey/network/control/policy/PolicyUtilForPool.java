/*
 * Picks target nodes from a pool for policies. It reads per-node workrates, node records and
 * workrate reports from the one PolicyGenericNodeSource given at construction. The coldest-node
 * search skips excluded nodes, nodes outside an optional location constraint, nodes whose backlog
 * is over the limit, and nodes with a negative workrate. The hottest-node search applies only the
 * exclusion and negative-workrate checks. Backlog comes from the NodeCapacityItem in a node's
 * workrate report, and an optional set caches nodes already found overloaded.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.NodeCapacityItem;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.annotation.ReadOnly;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class PolicyUtilForPool<ItemOnNode> {

    /**
     * Fixed limits for node selection; the fields are instance constants, so every instance holds
     * the same values.
     */
    public static final class NodeFinderConfig {
        
        /**
         * A node counts as overloaded only when its aggregated queue length is above 20, so a
         * queue of exactly 20 is still accepted.
         */
        public final int MAX_SAFE_BACKLOG_QUEUE_LENGTH = 20;
        public final boolean COUNT_BACKLOG_AS_EXTRA_WORKRATE = true;
    }

    final NodeFinderConfig config = new NodeFinderConfig();

    private PolicyGenericSource.PolicyGenericNodeSource<ItemOnNode> dataProvider;

    public PolicyUtilForPool(PolicyGenericSource.PolicyGenericNodeSource<ItemOnNode> source) {
        this.dataProvider = source;
    }
    
    public PolicyGenericSource.PolicyGenericNodeSource<ItemOnNode> getDataProvider() {
        return dataProvider;
    }

    /**
     * Same search with no location constraint.
     */
    public NodeId findColdestNodeExcluding(@ReadOnly Set<NodeId> excludedNodes) {
        return findColdestNodeExcluding(excludedNodes, null);
    }

    /**
     * Finds the cold-most node in this node group.
     * 
     * Doesn't consider any nodes with queues that are too long.
     */
    public NodeId findColdestNodeExcluding(@ReadOnly Set<NodeId> excludedNodes, @Nullable @ReadOnly LocationConstraint additionalConstraint) {


        // Although min starts at Double.MAX_VALUE, the result == null check makes the first
        // eligible node win even if it reports exactly that value.
        NodeId result = null;
        double min = Double.MAX_VALUE;

        for (Map.Entry<NodeId, Double> entry : getDataProvider().makeWorkrateByNodeMap().entrySet()) {
            NodeId candidate = entry.getKey();

            // Short-circuit evaluation means the node record is looked up only when a constraint
            // is supplied.
            if ((excludedNodes != null && excludedNodes.contains(candidate)) || 
                    (additionalConstraint != null && !additionalConstraint.accepts(getDataProvider().getNodeRecord(candidate).getMontereyLocation()))) {
                continue;
            }
            // skip nodes whose backlog is too high
            if (isNodeBacklogTooHigh(entry.getKey()))
                continue;

            double value = entry.getValue();
            // A negative workrate marks a recent adjustment; the node is logged at FINER and
            // skipped rather than being picked as the coldest.
            if (value < 0.0) {
                DmnLoggers.POLICY_CORNER_CASES
                        .finer(MessageFormat
                                .format("searching for candidate node, {0} node {1} was subject to recent adjustment: skipping node",
                                        getDataProvider().getAbbr(), candidate));
                continue;
            }
            // Strict less-than keeps the first node seen among ties, so workrates 3.0, 1.0, 1.0
            // return the first 1.0 node; null means no node qualified.
            if (result == null || value < min) {
                result = candidate;
                min = value;
            }
        }

        return result;
    }

    /**
     * Finds the hot-most node in this group (excluding those in excludedNodes).
     */
    public NodeId findHottestNodeExcluding(Set<NodeId> excludedNodes) {
        NodeId result = null;
        // The result == null check takes the first eligible node even when every workrate is 0, so
        // a zero max is never returned as "no node".
        double max = 0;
        for (Map.Entry<NodeId, Double> entry : getDataProvider().makeWorkrateByNodeMap().entrySet()) {
            NodeId candidate = entry.getKey();
            if ((excludedNodes != null && excludedNodes.contains(candidate))) {
                continue;
            }
            double value = entry.getValue();
            if (value < 0.0) {
                DmnLoggers.POLICY_CORNER_CASES
                        .finer(MessageFormat
                                .format("searching for candidate node, {0} node {1} was subject to recent adjustment: skipping node",
                                        getDataProvider().getAbbr(), candidate));
                continue;
            }
            // Strict greater-than keeps the first node seen among equal workrates.
            if (result == null || value > max) {
                result = candidate;
                max = value;
            }
        }
        return result;
    }

    /**
     * Package-visible and null by default, which disables caching; when a set is assigned,
     * overloaded nodes are added and later answered true without reading their report again.
     */
    @Nullable
    Set<NodeId> optionalCachedNodesWithBacklogDetected = null;

    /**
     * Determine whether a node is too busy (backlog too long) to apply work.
     */
    public boolean isNodeBacklogTooHigh(NodeId node) {
        if (optionalCachedNodesWithBacklogDetected != null && optionalCachedNodesWithBacklogDetected.contains(node))
            return true;

        // The -1 returned for missing data never exceeds the limit, so nodes without a report or
        // capacity item are treated as not overloaded.
        int backlog = getBacklogQueueLength(node);
        if (backlog > config.MAX_SAFE_BACKLOG_QUEUE_LENGTH) {
            if (optionalCachedNodesWithBacklogDetected != null)
                optionalCachedNodesWithBacklogDetected.add(node);
                
            if (DmnLoggers.POLICY.isLoggable(Level.FINE)) 
                DmnLoggers.POLICY.log(Level.FINE, "policy disallowing " + getDataProvider().getNodeName(node)
                        + " as target because backlog is too great (queue length " + backlog + ")");
            return true;
        }
        return false;
    }

    /**
     * Returns the aggregated queue length from the NodeCapacityItem in the node's workrate report,
     * or -1 when either the report or the item is absent.
     */
    protected int getBacklogQueueLength(NodeId node) {
        WorkrateReport wr = getDataProvider().getWorkrateReport(node);
        if (wr != null) {
            NodeCapacityItem item = (NodeCapacityItem) wr.getWorkrateItem("NodeCapacityItem");
            if (item != null) {
                int result = item.getAggregatedQueueLength();
                return result;
            }
        }
        return -1;
    }
}
