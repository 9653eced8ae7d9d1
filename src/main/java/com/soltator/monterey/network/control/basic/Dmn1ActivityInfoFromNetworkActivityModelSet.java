/*
 * Adapts a node-group activity model set to Dmn1ActivityInfo, reading either its last-known or its
 * predicted group behaviour, as fixed at construction. Per-node and all-node queries go through
 * getGroupBehaviour. getGroupSummariser registers a filtered subgroup on the shared model and
 * returns a view that re-reads that subgroup's behaviour on every call.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.stats.NodeGroupActivityModel;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.condition.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Dmn1ActivityInfoFromNetworkActivityModelSet implements Dmn1ActivityInfo {

    public enum BehaviorType {
        LAST_KNOWN,
        PREDICTED
    }
    
    /**
     * Shared with callers; getGroupSummariser adds subgroups to it.
     */
    private final NodeGroupActivityModelSet.WithSubGroups model;
    private final BehaviorType behaviorType;
    
    public Dmn1ActivityInfoFromNetworkActivityModelSet(NodeGroupActivityModelSet.WithSubGroups model) {
        // Defaults to last-known behaviour.
        this(model, BehaviorType.LAST_KNOWN);
    }
    
    public Dmn1ActivityInfoFromNetworkActivityModelSet(NodeGroupActivityModelSet.WithSubGroups model, BehaviorType behaviorType) {
        this.model = model;
        this.behaviorType = behaviorType;
    }
    
    /**
     * Fetched afresh on each query, so results follow the model's current state rather than a
     * snapshot.
     */
    private NodeGroupActivityModel getGroupBehaviour() {
        switch (behaviorType) {
        case LAST_KNOWN:
            return model.getGroupBehaviourLastKnown();
        case PREDICTED:
            return model.getGroupBehaviourPredicted();
        default:
            throw new IllegalStateException("Unexpected behavior type: "+behaviorType);
        }
    }
    
    @Override
    public MachineLoadReport getMachineLoadReport(NodeId node) {
        // Null when the model has no activity for the node.
        NodeActivityModel activity = getGroupBehaviour().getActivity(node);
        return (activity != null) ? activity.getMachineLoad() : null;
    }

    @Override
    public WorkrateReport getWorkrateReport(NodeId node) {
        NodeActivityModel activity = getGroupBehaviour().getActivity(node);
        return (activity != null) ? activity.getNodeWorkrate() : null;
    }

    @Override
    public Map<NodeId, WorkrateReport> getAllWorkrateReports() {
        Map<NodeId, ? extends NodeActivityModel> activities = getGroupBehaviour().getAllActivity();
        // LinkedHashMap keeps the model's node order in the returned copy.
        Map<NodeId, WorkrateReport> result = new LinkedHashMap<NodeId, WorkrateReport>();
        
        for (Map.Entry<NodeId, ? extends NodeActivityModel> entry : activities.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getNodeWorkrate());
        }
        
        return result;
    }

    @Override
    public Map<NodeId, MachineLoadReport> getAllMachineLoadReports() {
        Map<NodeId, ? extends NodeActivityModel> activities = getGroupBehaviour().getAllActivity();
        // Built like getAllWorkrateReports, but with each node's machine load instead of its
        // workrate.
        Map<NodeId, MachineLoadReport> result = new LinkedHashMap<NodeId, MachineLoadReport>();
        
        for (Map.Entry<NodeId, ? extends NodeActivityModel> entry : activities.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getMachineLoad());
        }
        
        return result;
    }

    @Override
    public NodeGroupActivitySummariser getGroupSummariser(String name, Filter<NodeRecord> nodeFilter) {
        // Each call adds another subgroup to the model; the anonymous summariser reads only that
        // subgroup.
        final NodeGroupActivityModelSet subGroup = model.addSubGroup(name, nodeFilter);
        return new NodeGroupActivitySummariser() {
            private NodeGroupActivityModel getSubGroupBehaviour() {
                // Uses the same behaviour type as the outer object, re-read on every call.
                switch (behaviorType) {
                case LAST_KNOWN:
                    return subGroup.getGroupBehaviourLastKnown();
                case PREDICTED:
                    return subGroup.getGroupBehaviourPredicted();
                default:
                    throw new IllegalStateException("Unexpected behavior type: "+behaviorType);
                }
            }
            @Override
            public int getNodeCount() {
                // Counts node records currently in the subgroup.
                return getSubGroupBehaviour().getNodes().size();
            }
            @Override
            public Collection<NodeId> getNodes() {
                // Builds a new list of node addresses on each call, so changes to it do not affect
                // the model.
                Collection<NodeRecord> nodeRecords = getSubGroupBehaviour().getNodes();
                Collection<NodeId> nodes = new ArrayList<NodeId>();
                for (NodeRecord nodeRecord : nodeRecords) {
                    nodes.add(nodeRecord.getAddress());
                }
                return nodes;
            }
            @Override
            public double getTotalMsgsPerSecInbound() {
                // The total is the sum of the inbound message-rate statistic.
                return getSubGroupBehaviour().getMsgsPerSecInbound().getTotal();
            }
            @Override
            public double getMaxCommsQueueLength() {
                // Largest comms queue length among the subgroup's nodes.
                return getSubGroupBehaviour().getCommsQueueLength().getMax();
            }
            @Override
            public double getAverageMsgsPerSecInbound() {
                return getSubGroupBehaviour().getMsgsPerSecInbound().getAverage();
            }
            @Override
            public double getAveageMachineLoad() {
                // Mean of the machine-load statistic over the subgroup.
                return getSubGroupBehaviour().getMachineLoad().getAverage();
            }
        };
    }
}
