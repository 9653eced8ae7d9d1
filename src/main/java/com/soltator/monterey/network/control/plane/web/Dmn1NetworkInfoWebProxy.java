/*
 * Answers each network-info question with one query to the management node's /root/status
 * endpoints, through the inherited util. Each call names the path, an optional single parameter
 * and the gson Type to read the answer as. Parameters are built by param, which JSON-encodes the
 * value with the shared gson, so a NodeId or node type is sent in the form that gson writes.
 * Collection and map answers pass through nonNull, so callers get an empty result instead of null,
 * while single-value lookups return whatever the query gives. The activity model is one fixed
 * inner proxy over the same util, and getTopology wraps a single answer in an immutable snapshot.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.Dmn1Topology;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.condition.Filter;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the web-equivalent of the management node's network info, over /root/status/...
 * Every call makes one HTTP query, so the answers are fresh but not consistent with one another.
 */
public class Dmn1NetworkInfoWebProxy extends AbstractWebProxy implements Dmn1NetworkInfo {

    /**
     * The Type fields are built once per proxy. The TypeToken subclasses capture generic arguments
     * such as Map<NodeId, NodeSummary>, which a Class literal cannot, so gson reads keys and
     * values as those types instead of as plain strings and maps.
     */
    private final Type nodeTypeType = Dmn1NodeType.class;
    private final Type nodeIdType = NodeId.class;
    private final Type nodeSummaryType = NodeSummary.class;
    private final Type segmentSummaryType = SegmentSummary.class;
    private final Type nodeIdCollectionType = new TypeToken<List<NodeId>>(){}.getType();
    private final Type stringCollectionType = new TypeToken<List<String>>(){}.getType();
    private final Type nodeSummariesType = new TypeToken<Map<NodeId, NodeSummary>>(){}.getType();
    private final Type backupsType = new TypeToken<Map<NodeId, Collection<NodeId>>>(){}.getType();
    private final Type lppMastersType = new TypeToken<Map<NodeId, SourceId>>(){}.getType();
    private final Type targetsType = new TypeToken<Map<NodeId, Collection<NodeId>>>(){}.getType();
    private final Type segmentSummariesType = new TypeToken<Map<String, SegmentSummary>>(){}.getType();
    private final Type segmentAllocationsType = new TypeToken<Map<String, NodeId>>(){}.getType();
    private final Type usersType = new TypeToken<Map<NodeId, Map<String, Boolean>>>(){}.getType();
    private final Type locationsType = new TypeToken<List<MontereyActiveLocation>>(){}.getType();
    private final Type workrateReportType = WorkrateReport.class;
    private final Type workrateReportsType = new TypeToken<Map<NodeId, WorkrateReport>>(){}.getType();
    private final Type machineLoadReportType = MachineLoadReport.class;
    private final Type machineLoadReportsType = new TypeToken<Map<NodeId, MachineLoadReport>>(){}.getType();
    
    /**
     * A single non-static inner instance, so it uses this proxy's util, param and Type fields, and
     * getActivityModel always hands out the same object.
     */
    private final Dmn1ActivityInfo activityInfo = new ActivityInfoWebProxy();

    /**
     * The url, gson and credentials go to the base class, where the util and gson used by every
     * method below come from.
     */
    public Dmn1NetworkInfoWebProxy(String url, Gson gson, CredentialsConfig credentials) {
        super(url, gson, credentials);
    }

    /**
     * Builds a one-entry query parameter whose value is the JSON of val, not its toString. For
     * example, a String segment name is sent as a quoted JSON string. A LinkedHashMap keeps
     * insertion order, though only one entry is ever added.
     */
    private Map<String, String> param(String name, Object val) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put(name, gson.toJson(val));
        return result;
    }
    
    /**
     * Swaps a null answer for the given default. Every collection and map query uses it, so
     * callers can iterate or call contains without a null check.
     */
    private <T> T nonNull(T val, T defaultVal) {
        return (val != null) ? val : defaultVal;
    }
    
    @Override
    public Dmn1NodeType getType(NodeId id) {
        // Uses the same endpoint as getAllNodes; the node parameter narrows the answer to one
        // node, read as a single Dmn1NodeType. A null answer is returned as it is.
        return util.query("/root/status/nodes", param("node", id), nodeTypeType);
    }

    @Override
    public Collection<NodeId> getAllNodes() {
        // A null answer becomes an empty list, so contains and the type filters never see null.
        return nonNull(util.<Collection<NodeId>>query("/root/status/nodes", nodeIdCollectionType), Collections.<NodeId>emptyList());
    }

    @Override
    public Map<NodeId, NodeSummary> getNodeSummaries() {
        return nonNull(util.<Map<NodeId, NodeSummary>>query("/root/status/nodes/summary", nodeSummariesType), Collections.<NodeId, NodeSummary>emptyMap());
    }

    @Override
    public NodeSummary getNodeSummary(NodeId id) {
        // Single-node form of the summary endpoint. Unlike the map form in getNodeSummaries, a
        // null answer is passed through unchanged.
        return util.query("/root/status/nodes/summary", param("node", id), nodeSummaryType);
    }

    @Override
    public Collection<NodeId> getAllOfType(Dmn1NodeType type) {
        // The type filter is applied by the server through the type parameter. The getAllLpps,
        // getAllMRs and similar methods below all delegate here, so each of them costs one query.
        return nonNull(util.<Collection<NodeId>>query("/root/status/nodes", param("type", type), nodeIdCollectionType), Collections.<NodeId>emptyList());
    }

    @Override
    public Collection<NodeId> getAllLpps() {
        return getAllOfType(Dmn1NodeType.LPP);
    }

    @Override
    public Collection<NodeId> getAllMRs() {
        return getAllOfType(Dmn1NodeType.MR);
    }

    @Override
    public Collection<NodeId> getAllMs() {
        return getAllOfType(Dmn1NodeType.M);
    }

    @Override
    public Collection<NodeId> getAllTPs() {
        return getAllOfType(Dmn1NodeType.TP);
    }

    @Override
    public Collection<NodeId> getAllBots() {
        return getAllOfType(Dmn1NodeType.SATELLITE_BOT);
    }

    @Override
    public Collection<NodeId> getAllSpares() {
        return getAllOfType(Dmn1NodeType.SPARE);
    }

    @Override
    public Collection<NodeId> getAllLppBackups() {
        return getAllOfType(Dmn1NodeType.LPP_BACKUP);
    }

    @Override
    public Collection<NodeId> getBackupsOf(NodeId lpp) {
        // With a node parameter, the backups endpoint answers with a list for that one node
        // instead of the whole map read by getBackups.
        return nonNull(util.<Collection<NodeId>>query("/root/status/backups", param("node", lpp), nodeIdCollectionType), Collections.<NodeId>emptyList());
    }

    @Override
    public Map<NodeId, Collection<NodeId>> getBackups() {
        return nonNull(util.<Map<NodeId, Collection<NodeId>>>query("/root/status/backups", backupsType), Collections.<NodeId, Collection<NodeId>>emptyMap());
    }

    @Override
    public Map<NodeId, SourceId> getLppMasters() {
        return nonNull(util.<Map<NodeId, SourceId>>query("/root/status/lppMasters", lppMastersType), Collections.<NodeId, SourceId>emptyMap());
    }

    /**
     * A snapshot of the topology at the time of the call.
     */
    @Override
    public Dmn1Topology getTopology() {
        // Reads the whole target map in one query, so the snapshot agrees with itself even though
        // it may differ from later calls. A null answer gives an empty topology.
        Map<NodeId, Collection<NodeId>> targets = nonNull(util.<Map<NodeId, Collection<NodeId>>>query("/root/status/topology", targetsType), Collections.<NodeId, Collection<NodeId>>emptyMap());
        return new TopologySnapshot(targets);
    }

    @Override
    public Collection<String> getAllSegments() {
        // The key set of a freshly queried summary map, so it costs a full summaries query. It is
        // empty when no summaries come back.
        return getSegmentSummaries().keySet();
    }

    @Override
    public Map<String, SegmentSummary> getSegmentSummaries() {
        return nonNull(util.<Map<String, SegmentSummary>>query("/root/status/segments/summary", segmentSummariesType), Collections.<String, SegmentSummary>emptyMap());
    }

    @Override
    public SegmentSummary getSegmentSummary(String segment) {
        return util.query("/root/status/segments/summary", param("segment", segment), segmentSummaryType);
    }

    @Override
    public Map<String, NodeId> getSegmentAllocations() {
        // The allocation endpoint has three forms: no parameter gives the whole segment-to-node
        // map, a segment parameter gives one NodeId, and a node parameter gives the list of
        // segments held there.
        return nonNull(util.<Map<String, NodeId>>query("/root/status/segments/allocation", segmentAllocationsType), Collections.<String, NodeId>emptyMap());
    }

    @Override
    public NodeId getSegmentAllocation(String segment) {
        return util.query("/root/status/segments/allocation", param("segment", segment), nodeIdType);
    }

    @Override
    public Collection<String> getSegmentsAtNode(NodeId node) {
        return nonNull(util.<Collection<String>>query("/root/status/segments/allocation", param("node", node), stringCollectionType), Collections.<String>emptyList());
    }

    @Override
    public Map<NodeId, Map<String, Boolean>> getAllUsers() {
        return nonNull(util.<Map<NodeId, Map<String, Boolean>>>query("/root/status/users", usersType), Collections.<NodeId, Map<String, Boolean>>emptyMap());
    }

    @Override
    public Dmn1ActivityInfo getActivityModel() {
        // Always the same inner proxy; each of its methods makes its own query.
        return activityInfo;
    }

    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        return nonNull(util.<Collection<MontereyActiveLocation>>query("/root/status/locations", locationsType), Collections.<MontereyActiveLocation>emptyList());
    }

    @Override
    public boolean contains(NodeId node) {
        // Fetches the full node list for every check, so it costs one query. A node that is not
        // listed, or a null answer (which becomes the empty list), gives false.
        return getAllNodes().contains(node);
    }
    
    /**
     * Workrate and machine-load reports from /root/status/activityModel/...
     */
    private class ActivityInfoWebProxy implements Dmn1ActivityInfo {
        @Override
        public WorkrateReport getWorkrateReport(NodeId id) {
            // The per-node and all-node forms share each activityModel endpoint and differ only in
            // whether the node parameter is sent. The Type passed in decides whether the answer is
            // read as one report or as a map.
            return util.query("/root/status/activityModel/workrate", param("node", id), workrateReportType);
        }

        @Override
        public MachineLoadReport getMachineLoadReport(NodeId id) {
            return util.query("/root/status/activityModel/machineLoad", param("node", id), machineLoadReportType);
        }

        @Override
        public Map<NodeId, WorkrateReport> getAllWorkrateReports() {
            return nonNull(util.<Map<NodeId, WorkrateReport>>query("/root/status/activityModel/workrate", workrateReportsType), Collections.<NodeId, WorkrateReport>emptyMap());
        }

        @Override
        public Map<NodeId, MachineLoadReport> getAllMachineLoadReports() {
            return nonNull(util.<Map<NodeId, MachineLoadReport>>query("/root/status/activityModel/machineLoad", machineLoadReportsType), Collections.<NodeId, MachineLoadReport>emptyMap());
        }

        /**
         * Group summaries come from the management node's activity model, which the web API
         * does not expose.
         */
        @Override
        public NodeGroupActivitySummariser getGroupSummariser(String name, Filter<NodeRecord> filter) {
            throw new UnsupportedOperationException("Group summaries are not available through the web API");
        }
    }
    
    /**
     * Immutable view of one targets map: each key is a node and its value the nodes listed as its
     * targets. Inputs are found on demand by inverting that map.
     */
    private static class TopologySnapshot implements Dmn1Topology {
        private final Map<NodeId, Collection<NodeId>> targets;
        
        TopologySnapshot(Map<NodeId, Collection<NodeId>> targets) {
            // Wraps without copying; getTopology passes a freshly read map that nothing else
            // holds. Only the outer map is made read-only, and the value collections are returned
            // as they were read.
            this.targets = Collections.unmodifiableMap(targets);
        }
        
        @Override
        public Map<NodeId, Collection<NodeId>> getAllTargets() {
            return targets;
        }

        @Override
        public Collection<NodeId> getInputsTo(NodeId node) {
            // Scans every entry, so the cost grows with the number of nodes. For example, targets
            // {A:[C], B:[C,D]} give [A, B] as the inputs to C, in the map's iteration order.
            // Entries with a null target list are skipped.
            Collection<NodeId> result = new ArrayList<NodeId>();
            for (Map.Entry<NodeId, Collection<NodeId>> entry : targets.entrySet()) {
                if (entry.getValue() != null && entry.getValue().contains(node)) {
                    result.add(entry.getKey());
                }
            }
            return result;
        }

        @Override
        public Collection<NodeId> getTargetsOf(NodeId node) {
            // A node missing from the map, or mapped to null, gets an empty list instead of null.
            Collection<NodeId> result = targets.get(node);
            return (result != null) ? result : Collections.<NodeId>emptyList();
        }
    }
}
