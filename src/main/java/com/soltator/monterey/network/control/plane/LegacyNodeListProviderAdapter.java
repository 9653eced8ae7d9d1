/*
 * Serves the legacy node-record list from the observed topology, caching one mutable NodeRecord
 * per node. getAllNodes and lookup both go through recordFor, which builds a record from a node's
 * summary the first time and afterwards copies a fresh record's name, type and transition info
 * into the cached one. getAllNodes also prunes records of nodes no longer present, so a departed
 * node stays resolvable by lookup only until the next full listing.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Presents the observed topology as the legacy list of node records.
 * <p>
 * There is one record per node, kept for as long as the node is known, and refreshed from the
 * node's current summary on each lookup. Listeners that were handed a record therefore see the
 * node's later type and name through the same object. A removed node's record is still returned
 * by lookup, so the release event for it can be dispatched with the record listeners already hold.
 */
class LegacyNodeListProviderAdapter implements CdmControlClientAspects.NodeListProvider {

    private final ManagementNodeObservedTopology observedTopology;
    /**
     * Node to its cached record; creation and refresh happen under this map's monitor in
     * recordFor, so two threads never create two records for one node.
     */
    private final Map<NodeId, NodeRecord> records = new ConcurrentHashMap<NodeId, NodeRecord>();

    LegacyNodeListProviderAdapter(ManagementNodeObservedTopology observedTopology) {
        this.observedTopology = observedTopology;
    }

    /**
     * Records of the nodes currently in the observed topology, in its order. Records of nodes that
     * have left the topology are dropped here.
     */
    @Override
    public List<NodeRecord> getAllNodes() {
        Map<NodeId, NodeSummary> summaries = observedTopology.getNodeSummaries();
        // Pruning bounds the cache to current nodes; after this, lookup of a removed node returns
        // null.
        records.keySet().retainAll(summaries.keySet());
        List<NodeRecord> result = new ArrayList<NodeRecord>(summaries.size());
        for (NodeSummary summary : summaries.values()) {
            result.add(recordFor(summary));
        }
        return result;
    }

    /**
     * Returns null for a node that was never known.
     */
    @Override
    public NodeRecord lookup(NodeId nodeId) {
        if (nodeId == null) return null;
        // A node absent from the topology falls through to its cached record, which is returned as
        // last refreshed, without updating it.
        NodeSummary summary = observedTopology.contains(nodeId) ? observedTopology.getNodeSummaries().get(nodeId) : null;
        if (summary != null) {
            return recordFor(summary);
        } else {
            return records.get(nodeId);
        }
    }

    @Override
    public NodeGroupActivityModelSet.WithSubGroups getNetworkActivityModelSet() {
        return observedTopology.getNodeGroupActivityModelSet();
    }

    @Override
    public List<NodeRecord> getNodesInLocation(MontereyActiveLocation loc) {
        List<NodeRecord> result = new ArrayList<NodeRecord>();
        // Goes through getAllNodes, so this also prunes departed nodes and refreshes every current
        // record, not only those in the location.
        for (NodeRecord record : getAllNodes()) {
            if (LocationUtils.containsNode(loc, record)) {
                result.add(record);
            }
        }
        return result;
    }
    
    private NodeRecord recordFor(NodeSummary summary) {
        NodeId node = summary.getNodeId();
        // Locking on the map makes the get-then-put atomic and keeps two concurrent refreshes from
        // interleaving their three field copies.
        synchronized (records) {
            NodeRecord record = records.get(node);
            if (record == null) {
                record = summary.toNodeRecord();
                records.put(node, record);
            } else {
                // The fresh record is built only to read its fields; the cached object is kept so
                // references listeners already hold stay current.
                NodeRecord fresh = summary.toNodeRecord();
                record.setName(fresh.getName());
                record.setNodeType(fresh.getNodeType());
                record.setTransitionInfo(fresh.getTransitionInfo());
            }
            return record;
        }
    }
}
