package com.soltator.monterey.network.control.api;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Map;

/**
 * Interfaces for getting data about the DMN1 network: its nodes and their types, the topology,
 * segment allocations, users and active locations.
 * 
 * Activity data from the nodes is available through the Dmn1ActivityInfo from getActivityModel().
 */
public interface Dmn1NetworkInfo {

    /**
     * Property keys for active-location data.
     */
    public static final String LOCATION_ACCOUNT_NAME_KEY = "ACCOUNT_NAME";
    public static final String LOCATION_SPARE_CAPACITY_KEY = "SPARE_CAPACITY";
	public static final String LOCATION_CURRENT_USAGE_KEY = "CURRENT_USAGE";

    Dmn1NodeType getType(NodeId id);
    Collection<NodeId> getAllNodes();
    Map<NodeId, NodeSummary> getNodeSummaries();
    NodeSummary getNodeSummary(NodeId id);
    Collection<NodeId> getAllOfType(Dmn1NodeType type);

    /**
     * One query per node type, alongside getAllOfType.
     */
    Collection<NodeId> getAllLpps();
    Collection<NodeId> getAllMRs();
    Collection<NodeId> getAllMs();
    Collection<NodeId> getAllTPs();
    Collection<NodeId> getAllBots();
    Collection<NodeId> getAllSpares();
    Collection<NodeId> getAllLppBackups();
    /**
     * Backups of one LPP; getBackups gives the same for every LPP, keyed by the LPP node.
     */
    Collection<NodeId> getBackupsOf(NodeId lpp);
    Map<NodeId, Collection<NodeId>> getBackups();
    Map<NodeId, SourceId> getLppMasters();
    
    Dmn1Topology getTopology();
    
    Collection<String> getAllSegments();
    Map<String, SegmentSummary> getSegmentSummaries();
    SegmentSummary getSegmentSummary(String segment);

    /**
     * Each segment maps to exactly one node; getSegmentsAtNode is the reverse lookup.
     */
    Map<String, NodeId> getSegmentAllocations();
    NodeId getSegmentAllocation(String segment);
    Collection<String> getSegmentsAtNode(NodeId node);
    
    /**
     * Users at the nodes.
     * The outer map is keyed by Node ID, the inner maps keys are user IDs and 
     * the inner map's values indicate if the user is a multi-casting or non-multi-casting user
     * at that node.
     */
    Map<NodeId, Map<String, Boolean>> getAllUsers();
    
    /**
     * Live activity figures come from this model rather than from this interface.
     */
    Dmn1ActivityInfo getActivityModel();
    Collection<MontereyActiveLocation> getActiveLocations();
    
    boolean contains(NodeId node);
}
