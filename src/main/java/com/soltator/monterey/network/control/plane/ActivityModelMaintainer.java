/*
 * Maintains a control-plane activity model, fed by node lifecycle events, workrate and
 * machine-load reports, and segment handover and route switchover events. It answers per-node,
 * all-node and per-subgroup queries from the model's predicted group behaviour. The constructor
 * registers this object as handover and switchover listener on the topology's event dispatcher. It
 * also gives the model an adapter that answers network queries from that topology. Node records
 * live in a concurrent map keyed by node id. A record must be created by nodeAdded or
 * expectedAddition before nodeRemoved, nodeTypeChanged or expectedRemoval, which throw
 * IllegalStateException for an unknown node.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.stats.CdmGlobalNodeGroupActivityModelSet;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.WorkInProgressException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps track of activity stats for the node group.
 * 
 * Code design note: a number of hooks into this class are still stubbed-out.
 */
class ActivityModelMaintainer implements CdmControlClientAspects.HandoverListener, CdmControlClientAspects.SwitchoverListener {
    
    private static final Logger LOG = Loggers.getLogger(ActivityModelMaintainer.class);

    /**
     * Records are only added here, never removed: nodeRemoved leaves the entry in place, so a node
     * that is added again gets its earlier record back.
     */
    private final Map<NodeId, NodeRecord> nodeRecords = new ConcurrentHashMap<NodeId, NodeRecord>();
    /**
     * Held as the topology passed to the constructor; only the network-info adapter reads it.
     */
    private final Dmn1NetworkInfo networkInfo;
    private final CdmGlobalNodeGroupActivityModelSet activityModel;

    ActivityModelMaintainer(ManagementNodeObservedTopology networkInfo) {
        networkInfo.getEventDispatcher().addHandoverListener(this);
        networkInfo.getEventDispatcher().addSwitchoverListener(this);

        this.networkInfo = networkInfo;
        // The model asks the adapter for nodes, types, routes and segments, so the adapter must be
        // set before any event reaches the model.
        activityModel = new CdmGlobalNodeGroupActivityModelSet("ControlPlane");
        activityModel.setCdmNetworkInfo(new CdmNetworkInfoAdapter());
    }
    
    public CdmGlobalNodeGroupActivityModelSet getModel() {
        return activityModel;
    }
    
    /**
     * Returns null when the predicted group behaviour has no activity for the node.
     */
    public MachineLoadReport getMachineLoadReport(NodeId node) {
        NodeActivityModel activity = activityModel.getGroupBehaviourPredicted().getActivity(node);
        return (activity != null) ? activity.getMachineLoad() : null;
    }
    
    public WorkrateReport getWorkrateReport(NodeId node) {
        NodeActivityModel activity = activityModel.getGroupBehaviourPredicted().getActivity(node);
        WorkrateReport result = (activity != null) ? activity.getNodeWorkrate() : null;
        return result;
    }
    
    /**
     * Copies the model's current map into an insertion-ordered map wrapped as unmodifiable, so
     * later model changes do not show through the returned map.
     */
    public Map<NodeId, WorkrateReport> getAllWorkrateReports() {
        Map<NodeId, ? extends NodeActivityModel> activities = activityModel.getGroupBehaviourPredicted().getAllActivity();
        Map<NodeId, WorkrateReport> result = new LinkedHashMap<NodeId, WorkrateReport>();
        for (Map.Entry<NodeId, ? extends NodeActivityModel> entry : activities.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getNodeWorkrate());
        }
        return Collections.unmodifiableMap(result);
    }

    public Map<NodeId, MachineLoadReport> getAllMachineLoadReports() {
        Map<NodeId, ? extends NodeActivityModel> activities = activityModel.getGroupBehaviourPredicted().getAllActivity();
        Map<NodeId, MachineLoadReport> result = new LinkedHashMap<NodeId, MachineLoadReport>();
        for (Map.Entry<NodeId, ? extends NodeActivityModel> entry : activities.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getMachineLoad());
        }
        return Collections.unmodifiableMap(result);
    }
    
    /**
     * Each call adds a new subgroup to the model, selected by the filter over node records. The
     * returned summariser holds no values of its own. Every getter re-reads the subgroup's
     * predicted behaviour, so results reflect the model at call time.
     */
    public Dmn1ActivityInfo.NodeGroupActivitySummariser getGroupSummariser(String name, Filter<NodeRecord> nodeFilter) {
        final NodeGroupActivityModelSet subGroup = activityModel.addSubGroup(name, nodeFilter);
        
        return new Dmn1ActivityInfo.NodeGroupActivitySummariser() {
            @Override
            public int getNodeCount() {
                return subGroup.getGroupBehaviourPredicted().getNodes().size();
            }
            @Override
            public Collection<NodeId> getNodes() {
                // Builds a new list of node addresses on each call rather than exposing the
                // model's record collection.
                Collection<NodeRecord> nodeRecords = subGroup.getGroupBehaviourPredicted().getNodes();
                Collection<NodeId> nodes = new ArrayList<NodeId>();
                for (NodeRecord nodeRecord : nodeRecords) {
                    nodes.add(nodeRecord.getAddress());
                }
                return nodes;
            }
            @Override
            public double getTotalMsgsPerSecInbound() {
                return subGroup.getGroupBehaviourPredicted().getMsgsPerSecInbound().getTotal();
            }
            @Override
            public double getMaxCommsQueueLength() {
                return subGroup.getGroupBehaviourPredicted().getCommsQueueLength().getMax();
            }
            @Override
            public double getAverageMsgsPerSecInbound() {
                return subGroup.getGroupBehaviourPredicted().getMsgsPerSecInbound().getAverage();
            }
            @Override
            public double getAveageMachineLoad() {
                return subGroup.getGroupBehaviourPredicted().getMachineLoad().getAverage();
            }
        };
    }

    /**
     * Throws IllegalStateException if the node never had a record created.
     */
    void nodeRemoved(NodeId node) {
        activityModel.onNodeReleased(getNodeRecord(node));
    }
    
    void nodeAdded(final NodeId node, final MontereyActiveLocation location, final Dmn1NodeType type) {
        // An existing record is reused unchanged, so the location and type given here only take
        // effect the first time the node is seen.
        NodeRecord nodeRecord = getOrCreateNodeRecord(node, "my node name", location, type);
        activityModel.onNodeProvisioned(nodeRecord);
    }

    /**
     * The record's type is updated before the model is told, so the model sees the new type. If
     * the new type is SPARE and differs from the old one, the node is only released. Otherwise it
     * is released first when the old type was a non-spare type, then rolled out. For example, LPP
     * to MEDIATOR gives release then rollout, and null or SPARE to MEDIATOR gives rollout only.
     * SPARE to SPARE also falls into the rollout branch.
     */
    void nodeTypeChanged(NodeId node, Dmn1NodeType type, Dmn1NodeType oldType) {
        NodeRecord nodeRecord = getNodeRecord(node);
        nodeRecord.setNodeType(type.toLegacyType());
        
        if ((type == Dmn1NodeType.SPARE) && (type != oldType)) {
            activityModel.onNodeReleased(nodeRecord);
        } else {
            if ((oldType != null) && (oldType != Dmn1NodeType.SPARE)) {
                activityModel.onNodeReleased(nodeRecord);
            }
            activityModel.onNodeRolledOut(nodeRecord);
        }
    }

    void outputConnectionChanged(NodeId source, NodeId oldTarget, NodeId newTarget) {
        // not yet tracked by the activity model
    }

    void segmentMoved(String segment, NodeId oldMediator, NodeId newMediator) {
        // not yet tracked by the activity model
    }

    void segmentAdded(SegmentSummary segmentSummary, NodeId mediator) {
        // not yet tracked by the activity model
    }

    /**
     * Reports are passed straight to the model without checking that their node has a record here.
     */
    void workrateReported(WorkrateReport report) {
        activityModel.onWorkrateReport(report);
    }

    void machineLoadReported(MachineLoadReport report) {
        activityModel.onMachineLoadReport(report);
    }

    /**
     * Creates the record if needed, so an expected node can be counted before nodeAdded arrives
     * for it.
     */
    void expectedAddition(final NodeId node, final MontereyActiveLocation location, final Dmn1NodeType type) {
        NodeRecord nodeRecord = getOrCreateNodeRecord(node, "my node name", location, type);
        activityModel.adjustForExpectedAddition(nodeRecord);
    }
    
    void expectedRemoval(NodeId node) {
        activityModel.adjustForExpectedRemoval(getNodeRecord(node));
    }
    
    private NodeRecord getNodeRecord(NodeId node) {
        NodeRecord nodeRecord;
        // The lock makes lookups consistent with getOrCreateNodeRecord's check-then-insert, which
        // the concurrent map alone would not make atomic.
        synchronized (nodeRecords) {
            nodeRecord = nodeRecords.get(node);
            if (nodeRecord == null) {
                throw new IllegalStateException("Unknown node: "+node);
            }
        }
        return nodeRecord;
    }
    
    /**
     * The name, location and type are used only when no record exists yet; an existing record is
     * returned as it stands.
     */
    private NodeRecord getOrCreateNodeRecord(NodeId node, String name, MontereyActiveLocation location, Dmn1NodeType type) {
        synchronized (nodeRecords) {
            NodeRecord nodeRecord = nodeRecords.get(node);
            if (nodeRecord == null) {
                nodeRecord = new NodeRecord("dummy session id", name, node, location);
                nodeRecord.setNodeType(type.toLegacyType());
                nodeRecords.put(node, nodeRecord);
            }
            return nodeRecord;
        }
    }
    
    /**
     * Translates the model's network queries into topology calls. Topics map to segments, and
     * routers to the topology's inputs and targets.
     */
    private class CdmNetworkInfoAdapter implements CdmNetworkInfo {

        @Override
        public Collection<NodeId> getAllNodes() {
            return networkInfo.getAllNodes();
        }

        @Override
        public Set<NodeId> getInputsToRouter(NodeId sourceNodeId) {
            // Copied into a LinkedHashSet to meet the Set return type while keeping the topology's
            // order.
            return new LinkedHashSet<NodeId>(networkInfo.getTopology().getInputsTo(sourceNodeId));
        }

        @Override
        public NodeId getNodeForTopic(String topic) {
            return networkInfo.getSegmentAllocation(topic);
        }

        @Override
        public Collection<NodeId> getNodesOfType(NodeType t) {
            // Type tests are checked in this order and the first match wins. Any type none of them
            // accepts throws IllegalArgumentException.
            if (Dmn1NodeTypes.isSpare(t)) {
                return networkInfo.getAllSpares();
            } else if (Dmn1NodeTypes.isLpp(t)) {
                return networkInfo.getAllLpps();
            } else if (Dmn1NodeTypes.isMRouter(t)) {
                return networkInfo.getAllMRs();
            } else if (Dmn1NodeTypes.isMediator(t)) {
                return networkInfo.getAllMs();
            } else if (Dmn1NodeTypes.isTProxy(t)) {
                return networkInfo.getAllTPs();
            } else if (Dmn1NodeTypes.isSatelliteLpp(t)) {
                return networkInfo.getAllBots();
            } else {
                throw new IllegalArgumentException("Unexpected node type: "+t);
            }
        }

        @Override
        public List<NodeId> getNodesOfTypeInOrder(NodeType t) {
            // Order is whatever iteration order the matching topology collection has.
            return new ArrayList<NodeId>(getNodesOfType(t));
        }

        @Override
        public String getRollOutInstanceId(NodeId node) {
            // Only nodes the topology lists as SPARE get the unknown-node string; nodes with no
            // summary fall through to the general string.
            NodeSummary nodeSummary = networkInfo.getNodeSummaries().get(node);
            if (nodeSummary != null) {
                if (nodeSummary.getType() == Dmn1NodeType.SPARE) {
                    return "unknown node " + node;
                }
            }
            return  "dummy rollout instance id for "+node;
        }

        @Override
        public NodeId getTargetRouter(NodeId actorNodeId) {
            Collection<NodeId> targets = networkInfo.getTopology().getTargetsOf(actorNodeId);
            // Uses only the first target when a node has several; returns null when it has none.
            return (targets.isEmpty()) ? null : targets.iterator().next();
        }

        @Override
        public Set<String> getTopics() {
            return new LinkedHashSet<String>(networkInfo.getAllSegments());
        }

        @Override
        public Collection<String> getTopicsAtNode(NodeId node) {
            return networkInfo.getSegmentsAtNode(node);
        }
        
    }

    @Override
    public void onHandoverComplete(String transitionId) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("onHandoverComplete(id="+transitionId+")");

        // The model pairs this completion with the begin call below through the transition id.
        activityModel.adjustForSegmentTransitionCompleted(transitionId);
    }

    @Override
    public void onHandoverStart(String transitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("onHandoverStart(id="+transitionId+", segment="+segmentName+", old="+oldMediator+", new="+newMediator+")");

        activityModel.adjustForSegmentTransitionBegin(segmentName, oldMediator, newMediator, transitionId);
    }

    @Override
    public void onHandoverFailure(String transitionId, String reason) {
        // Failures change nothing in the model; its adjustment stays in place until the matching
        // completion arrives.
        LOG.info("onHandoverFailure(id="+transitionId+")");

        // don't care - wait for transition to complete
    }

    @Override
    public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        new WorkInProgressException();
        
        // TODO If something is done asynchronously later on, should really handle this.
    }

    @Override
    public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("onSwitchoverStart(id="+transitionId+", node="+nodeBeingReRouted+", old="+oldRouter+", new="+newRouter+")");

        // Switchovers with no new router are not passed to the model as a route transition.
        if (newRouter != null) {
            activityModel.adjustForRouteTransitionBegin(nodeBeingReRouted, oldRouter, newRouter, transitionId);
        }
    }

    @Override
    public void onSwitchoverComplete(String transitionId) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("onSwitchoverComplete(id="+transitionId+")");

        activityModel.adjustForRouteTransitionCompleted(transitionId);
    }

    @Override
    public void onSwitchoverFailure(String transitionId, String reason) {
        LOG.info("onSwitchoverFailure(id="+transitionId+", reason="+reason+")");

        // don't care - wait for transition to complete
    }

    @Override
    public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        new WorkInProgressException();
        
        // TODO If something is done asynchronously later on, should really handle this.
    }
}
