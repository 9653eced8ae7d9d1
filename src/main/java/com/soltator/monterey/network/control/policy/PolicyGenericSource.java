package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.proc.MachineLoadData;

import java.util.Map;
import java.util.Set;

/**
 * A set of methods that a policy source needs.
 * 
 * Please don't add any additional methods here - better 
 * to talk about it with the team if you think you really need 
 * them.
 */
public interface PolicyGenericSource <NodeInPool, ItemOnNode> {

    String getAbbr();
    String getNodeName(NodeInPool node);

    boolean isInterestedIn(NodeInPool node);

    /**
     * These are predicted values, separate from the current membership returned by
     * getPoolContents.
     */
    double getPoolPredictedWorkrateTotal();
    int getPoolPredictedSize();
    Set<NodeInPool> getPoolContents();
    
    double getWorkrateByNode(NodeInPool node);
    /**
     * Builds a new map of workrates keyed by pool node. getWorkrateByNode gives the same figure
     * for a single node.
     */
    Map<NodeInPool, Double> makeWorkrateByNodeMap();
    
    /**
     * Callers must handle null both for blocked nodes and for nodes that have not reported yet.
     */
    @Nullable("null if the node is prevented from reporting and/or being adjusted, or has no data yet")
    Map<ItemOnNode, Double> makeWorkrateByItemMap(NodeInPool node);
    
    /**
     * A source whose pool nodes are identified by {@link NodeId}.
     */
    public interface PolicyGenericNodeSource<ItemOnNode> extends PolicyGenericSource<NodeId, ItemOnNode> {
        /**
         * Pool nodes are NodeIds here, which allows these per-node record, load and workrate
         * lookups.
         */
        NodeRecord getNodeRecord(NodeId nodeId);
        MachineLoadData getMachineLoadData(NodeId nodeId);
        WorkrateReport getWorkrateReport(NodeId nodeId);
    }
    
}
