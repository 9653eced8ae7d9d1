/*
 * Read-only view of the network's expected layout: node ids grouped by type, per-node and
 * per-segment summaries, the node each segment is allocated to, segments currently in flight, the
 * input and target links between nodes, LPP source ids and backup nodes. Only declarations appear
 * here, so the rules behind each answer belong to whichever class implements the interface.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.annotation.StagingApi;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

@StagingApi
public interface ExpectedNetworkTopology {
    
    Collection<NodeId> getAllLpps();
    Collection<NodeId> getAllMRs();
    Collection<NodeId> getAllMs();
    Collection<NodeId> getAllTPs();
    Collection<NodeId> getAllBots();
    Collection<NodeId> getAllSpares();
    Collection<NodeId> getAllLppBackups();
    Collection<NodeId> getAllOfType(Dmn1NodeType type);
    Collection<NodeId> getAllNodes();
    Map<NodeId,NodeSummary> getNodeSummaries();
    NodeSummary getNodeSummary(NodeId node);
    Dmn1NodeType getType(NodeId node);
    
    Collection<String> getAllSegments();
    Map<String,SegmentSummary> getSegmentSummaries();
    SegmentSummary getSegmentSummary(String segment);
    Map<String,NodeId> getSegmentAllocations();
    NodeId getSegmentAllocation(String segment);
    Collection<String> getSegmentsAtNode(NodeId node);
    Collection<SegmentSummary> getUnallocatedSegmentSummaries();
    Collection<String> getSegmentsInFlight();
    NodeId getInFlightSegmentOldMaster(String segment);
    
    Collection<NodeId> getInputsTo(NodeId node);
    Collection<NodeId> getTargetsOf(NodeId node);
    
    /**
     * getLppId maps one LPP node to its source id, while getLppIds returns the whole mapping keyed
     * the other way, from source id to node.
     */
    SourceId getLppId(NodeId lpp);
    Map<SourceId,NodeId> getLppIds();
    
    Set<NodeId> getBackupNodesFor(NodeId node);
    
    boolean contains(NodeId node);
}
