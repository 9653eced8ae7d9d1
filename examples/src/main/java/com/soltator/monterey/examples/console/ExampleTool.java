/*
 * Acts as the session's tool. The session delivers network events to the on... methods, and each
 * one updates the tool's records where needed, prints the notable events and hands the event to
 * the listeners registered through the add... methods. Node records are kept by address from
 * provisioning to release, and segment records by uid. Each mediator's latest request rate is held
 * until its node is released, and getRequestRate and getNodeCount read these maps for
 * ConsoleExample. Network, plumber and policy lookups pass straight through to the session.
 */
package com.soltator.monterey.examples.console;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.apiinternal.CdmActivityInfo;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.apiinternal.CdmPlumber;
import com.soltator.monterey.control.apiinternal.CdmPolicyManager;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.HandoverListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.NodeLifecycleListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.NodeLoadListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.PoliciesChangeListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.SegmentChangeListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.SwitchoverListener;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.m.MediationWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.javalang.ClassLoadingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The console's tool: prints the events of the network, keeps the node and segment records it is
 * told of, counts the requests the mediators report, and passes events on to the listeners the
 * session adds (such as its bot set).
 */
public class ExampleTool implements CdmControlClientTool {

    private final ControlClientSession session;
    /**
     * Keyed by node address: added when provisioned and removed when released, so its size is the
     * number of nodes online.
     */
    private final Map<NodeId, NodeRecord> nodes = new ConcurrentHashMap<NodeId, NodeRecord>();
    private final Map<String, SegmentRecord> segments = new ConcurrentHashMap<String, SegmentRecord>();
    /**
     * Used as a set of nodes that have sent a workrate report; entries are never removed, so each
     * node is announced once per tool.
     */
    private final Map<NodeId, Boolean> reportingNodes = new ConcurrentHashMap<NodeId, Boolean>();
    /**
     * Each mediator's latest rate in requests per second, replaced by each report with segment
     * items and removed when the node is released.
     */
    private final Map<NodeId, Double> mediatedRates = new ConcurrentHashMap<NodeId, Double>();
    /**
     * Copy-on-write sets: the dispatch loops iterate a snapshot without locking, so a listener may
     * add or remove listeners during an event, and adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<NodeLifecycleListener> lifecycleListeners = new CopyOnWriteArraySet<NodeLifecycleListener>();
    private final CopyOnWriteArraySet<NodeLoadListener> loadListeners = new CopyOnWriteArraySet<NodeLoadListener>();
    private final CopyOnWriteArraySet<SegmentChangeListener> segmentListeners = new CopyOnWriteArraySet<SegmentChangeListener>();
    private final CopyOnWriteArraySet<HandoverListener> handoverListeners = new CopyOnWriteArraySet<HandoverListener>();
    private final CopyOnWriteArraySet<SwitchoverListener> switchoverListeners = new CopyOnWriteArraySet<SwitchoverListener>();
    private final CopyOnWriteArraySet<PoliciesChangeListener> policiesListeners = new CopyOnWriteArraySet<PoliciesChangeListener>();

    public ExampleTool(ControlClientSession session) {
        this.session = session;
    }

    private static void print(String event) {
        System.out.println("[event] "+event);
    }

    /**
     * Requests per second received by the segment services, as the mediators' latest workrate
     * reports give them.
     */
    public double getRequestRate() {
        double result = 0;
        // With two mediators at 12.5 and 7.5 the sum is 20; with none it is 0.
        for (double rate : mediatedRates.values()) result += rate;
        return result;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    // Node lifecycle

    @Override public void onNodeProvisioned(NodeRecord node) {
        // Recorded before the listeners are told, so a listener that looks the node up finds it.
        nodes.put(node.getAddress(), node);
        // "?" is printed when the record has no location.
        print("node online: "+node.getName()+" at "+(node.getMontereyLocation() != null ? node.getMontereyLocation().getId() : "?"));
        for (NodeLifecycleListener l : lifecycleListeners) l.onNodeProvisioned(node);
    }

    @Override public void onNodeRolledOut(NodeRecord node) {
        print("node rolled out: "+node.getName()+" as "+node.getNodeType());
        for (NodeLifecycleListener l : lifecycleListeners) l.onNodeRolledOut(node);
    }

    @Override public void onNodeReverted(NodeRecord node) {
        print("node reverted: "+node.getName());
        for (NodeLifecycleListener l : lifecycleListeners) l.onNodeReverted(node);
    }

    @Override public void onNodeReleased(NodeRecord node) {
        nodes.remove(node.getAddress());
        // Dropping the rate too means a released mediator no longer counts toward getRequestRate.
        mediatedRates.remove(node.getAddress());
        // The count printed is taken after the removal.
        print("node released: "+node.getName()+" ("+nodes.size()+" left)");
        for (NodeLifecycleListener l : lifecycleListeners) l.onNodeReleased(node);
    }

    // Segments

    @Override public void onSegmentsAdded(SegmentRecord[] records) {
        for (SegmentRecord record : records) {
            // Stored before the listeners are told, each replacing any earlier record with the
            // same uid; listeners then get the whole array in one call.
            segments.put(record.getUid(), record);
            print("segment added: "+record.getUid());
        }
        for (SegmentChangeListener l : segmentListeners) l.onSegmentsAdded(records);
    }

    @Override public void onSegmentChangeMediator(SegmentRecord record) {
        segments.put(record.getUid(), record);
        // Resolves the mediator's name from the node records; for an unknown node the NodeId
        // itself is printed, and "null" when the record names no node.
        NodeRecord mediator = (record.getNode() != null) ? nodes.get(record.getNode()) : null;
        print("segment "+record.getUid()+" at mediator "+(mediator != null ? mediator.getName() : record.getNode()));
        for (SegmentChangeListener l : segmentListeners) l.onSegmentChangeMediator(record);
    }

    @Override public void onSegmentChangeColour(SegmentRecord record) {
        // Colour and general changes are only passed on; the stored record is not replaced.
        for (SegmentChangeListener l : segmentListeners) l.onSegmentChangeColour(record);
    }

    @Override public void onSegmentChanged(SegmentRecord record) {
        for (SegmentChangeListener l : segmentListeners) l.onSegmentChanged(record);
    }

    // Load: the first report of each kind per node is printed, the mediators' requests counted

    @Override public void onWorkrateReport(WorkrateReport report) {
        // put returns null only the first time a node is seen, so only its first report is
        // printed.
        if (reportingNodes.put(report.getSourceNodeAddress(), Boolean.TRUE) == null) {
            print("load: workrate reports from "+name(report.getSourceNodeAddress()));
        }
        double requests = 0;
        boolean mediator = false;
        // Only SegmentWorkrateItem entries add to the count, through their MediationWorkrateItem
        // received-request count, and they mark the report as a mediator's; other items are passed
        // over.
        for (WorkrateItem item : report) {
            if (item instanceof MediationWorkrateItem.SegmentWorkrateItem) {
                requests += ((MediationWorkrateItem) item).getReceivedRequestCount();
                mediator = true;
            }
        }
        // A report with no segment items leaves the node's earlier rate in place, and a zero
        // duration is skipped so no rate comes from dividing by zero. The factor 1000 turns a
        // millisecond period into seconds: 150 requests over 10000 give 150*1000/10000 = 15
        // requests/s.
        if (mediator && report.getReportPeriodDuration() > 0) {
            mediatedRates.put(report.getSourceNodeAddress(), requests*1000/report.getReportPeriodDuration());
        }
        // Listeners get every report, mediator or not.
        for (NodeLoadListener l : loadListeners) l.onWorkrateReport(report);
    }

    @Override public void onMachineLoadReport(MachineLoadReport report) {
        for (NodeLoadListener l : loadListeners) l.onMachineLoadReport(report);
    }

    private String name(NodeId node) {
        NodeRecord record = nodes.get(node);
        // Falls back to the NodeId's string, or "null" for a null id, when no record is held.
        return (record != null) ? record.getName() : String.valueOf(node);
    }

    // Transitions, errors and the rest

    @Override public void onHandoverStart(String segmentId, String handoverId, NodeId sourceNodeId, NodeId targetNodeId) {
        for (HandoverListener l : handoverListeners) l.onHandoverStart(segmentId, handoverId, sourceNodeId, targetNodeId);
    }

    @Override public void onHandoverComplete(String handoverId) {
        for (HandoverListener l : handoverListeners) l.onHandoverComplete(handoverId);
    }

    @Override public void onHandoverFailure(String handoverId, String reason) {
        print("handover failed: "+reason);
        for (HandoverListener l : handoverListeners) l.onHandoverFailure(handoverId, reason);
    }

    @Override public void onHandoverSuperseded(String segmentId, String handoverRef, String supersedingHandoverId, NodeId sourceNodeId, NodeId targetNodeId) {
        for (HandoverListener l : handoverListeners) l.onHandoverSuperseded(segmentId, handoverRef, supersedingHandoverId, sourceNodeId, targetNodeId);
    }

    @Override public void onSwitchoverStart(String segmentId, NodeId sourceNodeId, NodeId targetNodeId, NodeId mediatorNodeId) {
        for (SwitchoverListener l : switchoverListeners) l.onSwitchoverStart(segmentId, sourceNodeId, targetNodeId, mediatorNodeId);
    }

    @Override public void onSwitchoverComplete(String segmentId) {
        for (SwitchoverListener l : switchoverListeners) l.onSwitchoverComplete(segmentId);
    }

    @Override public void onSwitchoverFailure(String segmentId, String reason) {
        print("switchover failed: "+reason);
        for (SwitchoverListener l : switchoverListeners) l.onSwitchoverFailure(segmentId, reason);
    }

    @Override public void onSwitchoverSuperseded(String segmentId, String supersededSwitchoverId, NodeId sourceNodeId, NodeId targetNodeId, NodeId mediatorNodeId) {
        for (SwitchoverListener l : switchoverListeners) l.onSwitchoverSuperseded(segmentId, supersededSwitchoverId, sourceNodeId, targetNodeId, mediatorNodeId);
    }

    @Override public void onNodeError(String message, Throwable cause) {
        // The cause is appended only when present.
        print("node error: "+message+(cause != null ? " ("+cause+")" : ""));
    }

    @Override public void onNodeWarning(String message, Throwable cause) {
        print("node warning: "+message);
    }

    @Override public void onNodeQueueEvent(String queueName, NodeId nodeId, String details) {
        print("node queue "+queueName+" at "+name(nodeId)+": "+details);
    }

    @Override public void onError(String errorRef, String errorMsg, Throwable error) {
        // When an exception is given, its message is printed instead of errorMsg.
        print("error: "+errorRef+": "+(error != null ? error.getMessage() : errorMsg));
    }

    @Override public void onControlPlaneChanged() {
        print("control plane: "+session.getControlPlaneAccessor());
    }

    @Override public void onApplicationChanged() {
        print("application changed");
    }

    @Override public void onLocationTreeChanged() {
    }

    @Override public void onRolloutCompleted() {
    }

    @Override public void onPoliciesChanged(Map policies) {
        for (PoliciesChangeListener l : policiesListeners) l.onPoliciesChanged(policies);
    }

    // Dispatcher: the session's own listeners

    @Override public void addNodeLifecycleListener(NodeLifecycleListener listener) { lifecycleListeners.add(listener); }
    @Override public void removeNodeLifecycleListener(NodeLifecycleListener listener) { lifecycleListeners.remove(listener); }
    @Override public void addPoliciesChangeListener(PoliciesChangeListener listener) { policiesListeners.add(listener); }
    @Override public void removePoliciesChangeListener(PoliciesChangeListener listener) { policiesListeners.remove(listener); }
    @Override public void addLoadListener(NodeLoadListener listener) { loadListeners.add(listener); }
    @Override public void removeLoadListener(NodeLoadListener listener) { loadListeners.remove(listener); }
    @Override public void addHandoverListener(HandoverListener listener) { handoverListeners.add(listener); }
    @Override public void removeHandoverListener(HandoverListener listener) { handoverListeners.remove(listener); }
    @Override public void addSwitchoverListener(SwitchoverListener listener) { switchoverListeners.add(listener); }
    @Override public void removeSwitchoverListener(SwitchoverListener listener) { switchoverListeners.remove(listener); }
    @Override public void addSegmentChangeListener(SegmentChangeListener listener) { segmentListeners.add(listener); }
    @Override public void removeSegmentChangeListener(SegmentChangeListener listener) { segmentListeners.remove(listener); }

    // Lookups

    @Override public List<NodeRecord> getAllNodes() {
        // A copy, so callers may iterate it while nodes come and go.
        return new ArrayList<NodeRecord>(nodes.values());
    }

    @Override public NodeRecord lookup(NodeId nodeId) {
        return nodes.get(nodeId);
    }

    @Override public NodeGroupActivityModelSet.WithSubGroups getNetworkActivityModelSet() {
        // No activity model is kept; callers get null.
        return null;
    }

    @Override public List<NodeRecord> getNodesInLocation(MontereyActiveLocation loc) {
        List<NodeRecord> result = new ArrayList<NodeRecord>();
        for (NodeRecord node : nodes.values()) {
            // Filters only the node records held here, through LocationUtils.containsNode.
            if (LocationUtils.containsNode(loc, node)) result.add(node);
        }
        return result;
    }

    @Override public Map<String, SegmentRecord> getAllSegmentRecords() {
        // The live map, not a copy: callers see later additions and can change what
        // getSegmentRecord returns.
        return segments;
    }

    @Override public SegmentRecord getSegmentRecord(String segmentId) {
        return segments.get(segmentId);
    }

    @Override public CdmNetworkInfo getCdmNetworkInfo() {
        // Read from the session on each call, so these follow whatever the session holds at that
        // moment.
        return session.getNetworkInfo();
    }

    @Override public CdmPlumber getPlumber() {
        return session.getPlumber();
    }

    @Override public CdmActivityInfo getActivityInfo() {
        return session.getActivityInfo();
    }

    @Override public CdmPolicyManager getPolicyManager() {
        return session.getPolicyManager();
    }

    @Override public ControlClientSession getSession() {
        return session;
    }

    @Override public void addPropertiesForSlaveNode(PropertiesContext props) {
    }

    @Override public ClassLoadingContext getClassLoaderContext() {
        // The process-wide default context, not one tied to the session.
        return ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    }
}
