/*
 * Keeps the management node's picture of the network. It builds that picture from node, segment,
 * user, load and switchover events reported by machines, and serves read-only views of it.
 * Package-private mutators such as nodeAdded, nodeTypeChanged, outputConnectionChanged and
 * segmentMoved update concurrent maps keyed by NodeId or segment name. They then forward each
 * change to the activity model maintainer and to the inner event dispatcher, which fans it out to
 * registered listeners. Ids reported down are held in downNodes, and most events naming them are
 * dropped until nodeAdded or nodeRegistered reports the id again. Switchovers are tracked by
 * transition id from start to completion, and completion is turned into an output-connection
 * change.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicSegmentRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.HandoverListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.NodeLifecycleListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.NodeLoadListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.PoliciesChangeListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.SegmentChangeListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.SwitchoverListener;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.Dmn1Topology;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.api.NodeTransitionInfo;
import com.soltator.monterey.network.lpp.SegmentLppWorkrateItem;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.condition.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interprets and collates the events coming from each node as they trickle up from individual machines.
 * Provides read-only access thereto.
 */
class ManagementNodeObservedTopology implements Dmn1NetworkInfo,
                                                CdmControlClientAspects.HandoverListener, 
                                                CdmControlClientAspects.SwitchoverListener {
    
    private static final Logger LOG = Loggers.getLogger(ManagementNodeObservedTopology.class);

    private final EventDispatcherImpl eventDispatcher = new EventDispatcherImpl();
    private final Namer namer = new Namer();
    /**
     * The central node table, which every type query scans. The dispatcher looks ids up through
     * nodeListProvider, which is built over this object, and through getType, which throws for an
     * id missing here. So mutators put a node here before dispatching its addition or type change,
     * and remove it only after dispatching its removal.
     */
    private final Map<NodeId, NodeSummary> nodes = new ConcurrentHashMap<NodeId, NodeSummary>();
    /**
     * Each source node has at most one output target, and TopologySnapshot turns this into the
     * targets map and its inverse inputs map. As a ConcurrentHashMap it cannot hold a null target,
     * so a dropped connection is expressed by removing the key.
     */
    private final Map<NodeId, NodeId> outputConnections = new ConcurrentHashMap<NodeId, NodeId>();
    
    /**
     * Maps a segment name to the node now mediating it. segmentMoved and segmentAllocated fill it.
     * A node's entries are purged when it goes spare, is removed or goes down, and the whole map
     * is cleared on undeploy.
     */
    private final Map<String, NodeId> segmentMediators = new ConcurrentHashMap<String, NodeId>();

    /** keys are the nodes on which the users (booleans are the bots) are believed to be online */
    private final Map<NodeId, Map<String, Boolean>> usersByNode = new ConcurrentHashMap<NodeId, Map<String, Boolean>>();

    private final ActivityModelMaintainer activityModelMaintainer = new ActivityModelMaintainer(this);
    
    /**
     * Maps a node to its backup list. backupsChanged replaces a list wholesale, and noLongerBackup
     * rewrites any list from which a departing backup must be dropped.
     */
    private final Map<NodeId, Collection<NodeId>> nodeBackups = new ConcurrentHashMap<NodeId, Collection<NodeId>>();

    /**
     * Keyed by the node rather than by the source id, so one node holds one LPP source id and a
     * later lppMasterChanged for that node overwrites it.
     */
    private final Map<NodeId,SourceId> lppMasters = new ConcurrentHashMap<NodeId,SourceId>();

    /** The creation-uids of nodes we believe to be down, we ignore the nodes until they have new identities */
    private final Map<NodeId, String> downNodes = new ConcurrentHashMap<NodeId, String>();

    /**
     * Holds switchovers that have started but not yet completed, failed or been superseded, keyed
     * by transition id. onSwitchoverComplete reads its entry to learn which connection to change.
     */
    private final Map<String,ActiveSwitchover> activeSwitchovers = new ConcurrentHashMap<String, ActiveSwitchover>();
    
    /**
     * Handed out by getNodeListProvider and used by the dispatcher to turn a NodeId into the
     * NodeRecord given to lifecycle listeners.
     */
    private final CdmControlClientAspects.NodeListProvider nodeListProvider;

    private final ManagementNodeLocationInfo locationInfo;

    private final ManagementNodeSegmentInfo segmentInfo;
    
    /**
     * The node list provider wraps this very object, so it works over the same live maps rather
     * than a separate copy.
     */
    public ManagementNodeObservedTopology(ManagementNodeLocationInfo locationInfo, ManagementNodeSegmentInfo segmentInfo) {
        this.nodeListProvider = new LegacyNodeListProviderAdapter(this);
        this.locationInfo = locationInfo;
        this.segmentInfo = segmentInfo;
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
    public Collection<NodeId> getAllLppBackups() {
        return getAllOfType(Dmn1NodeType.LPP_BACKUP);
    }
    @Override
    public Collection<NodeId> getAllSpares() {
        return getAllOfType(Dmn1NodeType.SPARE);
    }
    @Override
    public Collection<NodeId> getAllOfType(Dmn1NodeType type) {
        // MR and TP queries also include every JMS_BROKER node, so a broker counts as both; all
        // other types are matched exactly. Example: nodes a:MR, b:JMS_BROKER and c:TP give
        // getAllMRs {a, b} and getAllTPs {c, b}.
        Collection<NodeId> result = getAllOfRealType(type);
        if (type == Dmn1NodeType.MR || type == Dmn1NodeType.TP) {
            result = CollectionsUtils.union(result, getAllOfRealType(Dmn1NodeType.JMS_BROKER));
        }
        return result;
    }
    /**
     * Keeps ids whose current type equals type exactly, so a node in the CHANGING state matches
     * none of the named types until nodeTypeChanged sets its final type. The LinkedHashSet keeps
     * the map's iteration order, and the result is a fresh set wrapped read-only.
     */
    private Collection<NodeId> getAllOfRealType(Dmn1NodeType type) {
        Collection<NodeId> result = new LinkedHashSet<NodeId>();
        for (Map.Entry<NodeId, NodeSummary> entry : nodes.entrySet()) {
            if (entry.getValue().getType() == type) result.add(entry.getKey());
        }
        return Collections.unmodifiableCollection(result);
    }
    @Override
    public Collection<NodeId> getBackupsOf(NodeId node) {
        // Returns the stored list itself for a node with backups and an empty list otherwise, so
        // callers never get null.
        Collection<NodeId> result = nodeBackups.get(node);
        return (result != null) ? result : Collections.<NodeId>emptyList();
    }
    @Override
    public Map<NodeId, Collection<NodeId>> getBackups() {
        return CollectionsUtils.unmodifiableCopy(nodeBackups);
    }

    @Override
    public Map<NodeId,SourceId> getLppMasters() {
    	return CollectionsUtils.unmodifiableCopy(lppMasters);
    }
    
    @Override
    public Collection<NodeId> getAllNodes() {
        // The key set is copied so the caller's collection stays fixed while nodes keep changing.
        return Collections.unmodifiableCollection(new ArrayList<NodeId>(nodes.keySet()));
    }
    
    public Collection<NodeId> getAllActiveNodes() {
        // Active means every node not of type SPARE, nor a JMS broker (offered to the network, not
        // one of its nodes). A node still CHANGING toward SPARE counts as active.
        return CollectionsUtils.findExtras(nodes.keySet(), CollectionsUtils.union(this.getAllSpares(), getAllOfRealType(Dmn1NodeType.JMS_BROKER)));
    }

    @Override
    public Map<NodeId, NodeSummary> getNodeSummaries() {
        // Copied into a LinkedHashMap, so this is a point-in-time snapshot, unlike
        // getSegmentAllocations, which is a live view.
        return Collections.unmodifiableMap(new LinkedHashMap<NodeId,NodeSummary>(nodes));
    }

    @Override
    public NodeSummary getNodeSummary(NodeId node) {
        // An unknown id throws rather than returning null, unlike getSegmentAllocation, which
        // returns null for an unallocated segment.
        NodeSummary result = nodes.get(node);
        if (result == null) throw new IllegalArgumentException("Unknown node " + node);
        return result;
    }

    @Override
    public boolean contains(NodeId node) {
        return nodes.containsKey(node);
    }

    @Override
    public Dmn1NodeType getType(NodeId node) {
        if (nodes.containsKey(node)) return nodes.get(node).getType();
        throw new IllegalArgumentException("Node " + node + " is not known");
    }
    
    @Override
    public Collection<String> getAllSegments() {
        return segmentInfo.getAllSegments();
    }
    @Override
    public Map<String, SegmentSummary> getSegmentSummaries() {
        return segmentInfo.getSegmentSummaries();
    }
    @Override
    public SegmentSummary getSegmentSummary(String segment) {
        return segmentInfo.getSegmentSummary(segment);
    }

    @Override
    public Map<String, NodeId> getSegmentAllocations() {
        // Wraps the live map without copying, so the returned view shows later moves, purges and
        // clears.
        return Collections.unmodifiableMap(segmentMediators);
    }
    @Override
    public NodeId getSegmentAllocation(String segment) {
        return segmentMediators.get(segment);
    }
    @Override
    public Collection<String> getSegmentsAtNode(NodeId node) {
        // Scans every allocation. A node that mediates nothing, or is unknown, yields an empty
        // set, and the set is detached from the map.
        Collection<String> result =  new LinkedHashSet<String>();
        for (Map.Entry<String, NodeId> entry : segmentMediators.entrySet()) {
            if (entry.getValue().equals(node)) result.add(entry.getKey());
        }
        return result;
    }

    @Override
    public Map<NodeId, Map<String, Boolean>> getAllUsers() {
        // Deep copy: each node's user map is copied and wrapped as well as the outer map, so
        // neither level changes under the caller or can be changed by it.
        Map<NodeId, Map<String, Boolean>> copy = new LinkedHashMap<NodeId, Map<String, Boolean>>();
        for (Map.Entry<NodeId, Map<String, Boolean>> entry : usersByNode.entrySet()) {
            Map<String, Boolean> usersOnNode = Collections.unmodifiableMap(new LinkedHashMap<String, Boolean>(entry.getValue()));
            copy.put(entry.getKey(), usersOnNode);
        }
        return Collections.unmodifiableMap(copy);
    }

    @Override
    public Dmn1Topology getTopology() {
        // Built eagerly from the current nodes and outputConnections; the snapshot does not follow
        // later changes.
        return new TopologySnapshot(this);
    }
    @Override
    public Dmn1ActivityInfo getActivityModel() {
        // The returned object holds no state and delegates each call to activityModelMaintainer
        // when made, so its answers stay current instead of being frozen like getTopology.
        return new Dmn1ActivityInfo() {
            @Override
            public MachineLoadReport getMachineLoadReport(NodeId node) {
                return activityModelMaintainer.getMachineLoadReport(node);
            }
            @Override
            public WorkrateReport getWorkrateReport(NodeId node) {
                return activityModelMaintainer.getWorkrateReport(node);
            }
            @Override
            public Map<NodeId, WorkrateReport> getAllWorkrateReports() {
                return activityModelMaintainer.getAllWorkrateReports();
            }
            @Override
            public Map<NodeId, MachineLoadReport> getAllMachineLoadReports() {
                return activityModelMaintainer.getAllMachineLoadReports();
            }
            @Override
            public NodeGroupActivitySummariser getGroupSummariser(String name, Filter<NodeRecord> nodeFilter) {
                return activityModelMaintainer.getGroupSummariser(name, nodeFilter);
            }
        };
    }
    
    NodeGroupActivityModelSet.WithSubGroups getNodeGroupActivityModelSet() {
        return activityModelMaintainer.getModel();
    }
    
    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        // The location helper receives a copy of the current summaries, so it works over a
        // consistent set even while events arrive.
        return locationInfo.getActiveLocations(this.getNodeSummaries().values());
    }

    void outputConnectionChanging(NodeId source, NodeId newTarget) {
        // Not tracked; the change is applied once outputConnectionChanged is reported
    }

    /**
     * A removal first shows as a move toward SPARE. The node stays in nodes as CHANGING until a
     * later type change or removal event replaces or removes its summary.
     */
    void nodeRemoving(NodeId node) {
        nodeTypeChanging(node, Dmn1NodeType.SPARE);
    }

    /**
     * Marks the node CHANGING with targetType recorded, but tells neither the activity model nor
     * the listeners; connections, segments and users react only to nodeTypeChanged. An unknown id
     * that is not marked down gets a fresh summary with NULL_LOCATION, no machine or creation uid,
     * and external set to false.
     */
    void nodeTypeChanging(NodeId node, Dmn1NodeType targetType) {
        final Dmn1NodeType newType = Dmn1NodeType.CHANGING;
        Dmn1NodeType oldType;
        NodeSummary newSummary;
        if (nodes.containsKey(node)) {
            NodeSummary old = nodes.get(node);
            oldType = old.getType();
            // The name is generated from the target type rather than CHANGING, so the node already
            // carries its future name. The location and external flag are kept from the old
            // summary.
            String name = namer.generateName(node, old.getMontereyActiveLocation(), targetType, old.isExternal());
            newSummary = new NodeSummary.Builder(old)
                    .type(newType)
                    .targetType(targetType)
                    .name(name)
                    .build();
        } else {
            // A down id is not in nodes; recreating it here would bring back an entry for a node
            // whose cleanup has already run.
            if (downNodes.containsKey(node)) {
                LOG.info("Control plane ignoring nodeTypeChanging for node believe to be down"
                        +": node="+node+"; type="+newType);
                return;
            }
            LOG.warning("Notified of node type changing for unknown node"
                    +": "+node+" of new type "+newType+"; assuming no location/geography");
            oldType = null;
            String name = namer.generateName(node, MontereyActiveLocationImpl.NULL_LOCATION, targetType, false);
            String machine = null;
            String creationUid = null;
            newSummary = new NodeSummary(node, newType, new NodeTransitionInfo(null,targetType),
                    MontereyActiveLocationImpl.NULL_LOCATION, name, machine, creationUid, false);
        }
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Node type changed"
                +": node="+node+"; type="+newType+"; target="+targetType+"; old="+oldType);
        nodes.put(node, newSummary);
    }
    
    void lppMasterChanged(SourceId lppId, NodeId node) {
        // Both values must be present because ConcurrentHashMap rejects null keys and values.
        if (lppId==null || node==null) throw new NullPointerException("Must not be null: lppId="+lppId+"; node="+node);
        lppMasters.put(node, lppId);
    }
    
    void backupsChanged(NodeId node, Collection<NodeId> backups) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Control plane detected backupsChanged"
                +": node="+node+"; backups="+backups);
        // Null input is rejected before any state changes, including a null member inside the
        // list.
        if (node == null || backups == null || backups.contains(null)) {
            throw new NullPointerException("Must not be null: node="+node+"; backups="+backups);
        }
        // An unknown node or unknown backups only produce a warning; the list is still stored
        // unless the node is down.
        if (!nodes.containsKey(node)) {
            LOG.warning("Notified of backups for unknown node"
                    +": node="+node+"; backups="+backups);
        }
        if (!nodes.keySet().containsAll(backups)) {
            LOG.warning("Notified of unknown backups"
                    +": node="+node+"; unknown="+CollectionsUtils.findExtras(backups, nodes.keySet())+"; backups="+backups);
        }
        if (downNodes.containsKey(node)) {
            LOG.info("Control plane ignoring backupsChanged for node believe to be down"
                    +": node="+node+"; backups="+backups);
            return;
        }
        // Replaces rather than merges the node's previous list.
        nodeBackups.put(node, CollectionsUtils.unmodifiableCopy(backups));
    }
    
    void noLongerBackup(NodeId node) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Control plane detected noLongerBackup"
                +": node="+node);
        if (node == null) {
            throw new NullPointerException("Must not be null: node="+node);
        }
        if (!nodes.containsKey(node)) {
            LOG.warning("Notified of noLongerBackup for unknown node"
                    +": node="+node);
        }
        if (downNodes.containsKey(node)) {
            LOG.info("Control plane ignoring noLongerBackup for node believe to be down"
                    +": node="+node);
            return;
        }
        // Rewrites each backup list that contains node with the findExtras result against node
        // alone, and leaves other lists untouched. Putting to existing keys while iterating a
        // ConcurrentHashMap is allowed and does not throw ConcurrentModificationException.
        for (Map.Entry<NodeId, Collection<NodeId>> entry : nodeBackups.entrySet()) {
            Collection<NodeId> backups = entry.getValue();
            if (backups.contains(node)) {
                nodeBackups.put(entry.getKey(), CollectionsUtils.findExtras(backups, Collections.singleton(node)));
            }
        }
    }

    /**
     * A repeat add only warns and then replaces the summary wholesale. The node is marked not
     * external, unlike nodeRegistered.
     */
    NodeSummary nodeAdded(NodeId node, MontereyActiveLocation location, Dmn1NodeType type,
            String machine, String creationUid) {
        LOG.info("Control plane detected nodeAdded"
                +": node="+node+"; location="+location+"; type="+type
                +"; machine="+machine+"; creationUid="+creationUid);
        if (node == null || type == null || location == null) {
            throw new NullPointerException("Must not be null: node="+node+"; type="+type+"; location="+location);
        }
        if (nodes.containsKey(node)) {
            LOG.warning("Notified of node-added for known node"
                    +": node="+node+"; type="+type+"; location="+location);
        }
        
        // The reappearance of a down id ends its ignored state, so later events for it are
        // accepted; the old creation uid is only logged.
        if (downNodes.containsKey(node)) {
            LOG.info("Control plane notified of nodeAdded for node id that was previously down"
                    +": node="+node+"; newCreationUid="+creationUid+"; oldCreationId="+downNodes.get(node));
            downNodes.remove(node);
        }
        String name = namer.generateName(node, location, type, false);
        // The summary is put before the maintainer and dispatcher are called, so the node is
        // already known when they run.
        NodeSummary nodeSummary = new NodeSummary(node, type, location, name, machine, creationUid);
        nodes.put(node, nodeSummary);
        activityModelMaintainer.nodeAdded(node, location, type);
        eventDispatcher.nodeAdded(node, type);
        
        return nodeSummary;
    }

    /**
     * Follows the same flow as nodeAdded, but the summary keeps the given transitionInfo and is
     * flagged external, and its name is generated with that flag set.
     */
    public NodeSummary nodeRegistered(NodeId node, MontereyActiveLocation location, Dmn1NodeType type,
            NodeTransitionInfo transitionInfo, String machine, String creationUid) {
        LOG.info("Control plane detected nodeRegistered"
                +": node="+node+"; location="+location+"; type="+type
                +"; machine"+machine+"; creationUid="+creationUid);
        if (node == null || type == null || location == null) {
            throw new NullPointerException("Must not be null: node="+node+"; type="+type+"; location="+location);
        }
        if (nodes.containsKey(node)) {
            LOG.warning("Notified of node-registered for known node"
                    +": node="+node+"; type="+type+"; location="+location);
        }
        
        if (downNodes.containsKey(node)) {
            LOG.info("Control plane notified of nodeRegistered for node id that was previously down"
                    +": node="+node+"; newCreationUid="+creationUid+"; oldCreationId="+downNodes.get(node));
            downNodes.remove(node);
        }
        String name = namer.generateName(node, location, type, true);
        NodeSummary nodeSummary = new NodeSummary(node, type, transitionInfo, location, name, machine, creationUid, true);
        nodes.put(node, nodeSummary);
        activityModelMaintainer.nodeAdded(node, location, type);
        eventDispatcher.nodeAdded(node, type);
        
        return nodeSummary;
    }

    /**
     * Finishes a type change by renaming for the new type while keeping the old summary's location
     * and external flag. For an unknown id that is not down, it builds a fresh summary with
     * NULL_LOCATION, as nodeTypeChanging does.
     */
    void nodeTypeChanged(NodeId node, Dmn1NodeType type) {
        LOG.info("Control plane detected nodeTypeChanged"
                +": node="+node+"; type="+type);
        if (node == null || type == null) throw new NullPointerException("Must not be null: node="+node+"; type="+type);
        Dmn1NodeType oldType;
        NodeSummary newSummary;
        if (nodes.containsKey(node)) {
            NodeSummary old = nodes.get(node);
            oldType = old.getType();
            String name = namer.generateName(node, old.getMontereyActiveLocation(), type, old.isExternal());
            newSummary = new NodeSummary.Builder(old)
                    .type(type)
                    .name(name)
                    .build();
        } else {
            if (downNodes.containsKey(node)) {
                LOG.info("Control plane ignoring nodeTypeChanged for node believe to be down"
                        +": node="+node+"; type="+type);
                return;
            }
            LOG.warning("Notified of node type change for unknown node"
                    +": "+node+" of type "+type+"; assuming no geography");
            oldType = null;
            String name = namer.generateName(node, MontereyActiveLocationImpl.NULL_LOCATION, type, false);
            String machine = null;
            String creationUid = null;
            newSummary = new NodeSummary(node, type, (NodeTransitionInfo)null, MontereyActiveLocationImpl.NULL_LOCATION, name, machine, creationUid, false);
        }
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Node type changed"
                +": node="+node+"; type="+type+"; old="+oldType);
        nodes.put(node, newSummary);
        // Going SPARE drops everything the node served: its users, its own outgoing connection,
        // its LPP mastership, its backup list, its place in other nodes' backup lists and every
        // segment it mediated.
        if (type == Dmn1NodeType.SPARE) {
            usersByNode.remove(node);
            outputConnections.remove(node);
            lppMasters.remove(node);
            nodeBackups.remove(node);
            noLongerBackup(node);
            // Removing through the values view deletes every segment entry mediated by this node,
            // however many there are.
            segmentMediators.values().removeAll(Collections.singleton(node));
        }
        // Both calls receive the old type, which is null for a fresh summary. The dispatcher reads
        // the new type back through getType, which works only because the summary was put above.
        activityModelMaintainer.nodeTypeChanged(node, type, oldType);
        eventDispatcher.nodeTypeChanged(node, oldType);
    }
    
    /**
     * Records a source's new output target, warns when the report disagrees with the believed
     * state, and passes real changes on to the maintainer and listeners.
     */
    void outputConnectionChanged(NodeId source, NodeId oldTarget, NodeId newTarget) {
        LOG.info("Control plane detected outputConnectionChanged"
                +": source="+source+"; oldTarget="+oldTarget+"; newTarget="+newTarget);
        if (source == null) {
            throw new NullPointerException("Source must not be null: source="+source+"; target="+newTarget);
        }
        // The event is dropped if either end is believed down. newTarget must also be non-null,
        // since ConcurrentHashMap.containsKey throws NullPointerException for a null key.
        if (downNodes.containsKey(source) || downNodes.containsKey(newTarget)) {
            LOG.info("Control plane ignoring outputConnectionChanged involving node believe to be down"
                    +": "+(downNodes.containsKey(source) ? "source-down="+source : "")
                    +(downNodes.containsKey(newTarget) ? "target-down="+newTarget : ""));
            return;
        }
        
        // An unknown end only produces a warning; the connection is still recorded.
        if (!nodes.containsKey(source)) {
            LOG.warning("Control plane notified of connection from unknown source node"
                    +": "+source+"->"+newTarget);
        }
        if (!nodes.containsKey(newTarget)) {
            LOG.warning("Control plane notified of connection to unknown target node"
                    +": "+source+"->"+newTarget);
        }
        // Warns only when the believed target matches neither the reported new target nor the
        // reported old one. Example: believed A with old A and new B passes; believed B, already
        // applied, passes; believed C with old A and new B warns.
        if ((newTarget != null ? !newTarget.equals(outputConnections.get(source)) : outputConnections.get(source) != null)
                && (oldTarget != null ? !oldTarget.equals(outputConnections.get(source)) : outputConnections.get(source) != null)) {
            LOG.warning("Notified of connection change, inconsistent with previous state"
                    +": source="+source+"; new="+newTarget+"; reported_old="+oldTarget
                    +"; believed_old="+outputConnections.get(source));
        }
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Output connection changed"
                +": node="+source+"; target="+newTarget+"; oldTarget="+outputConnections.get(source));
        outputConnections.put(source, newTarget);
        
        // A source's first connection, reported with oldTarget null, is recorded here but not
        // passed on; only a change away from a known target reaches the maintainer and listeners.
        if (oldTarget != null) {
            activityModelMaintainer.outputConnectionChanged(source, oldTarget, newTarget);
            eventDispatcher.outputConnectionChanged(source, oldTarget, newTarget);
        }
    }
    

    /**
     * Removal and going down share the same cleanup; only nodeDown also records the id in
     * downNodes.
     */
    void nodeRemoved(NodeId node) {
        LOG.info("Control plane detected nodeRemoved"
                +": node="+node);
        nodeRemovedOrDown(node);
    }

    void nodeDown(NodeId node) {
        // The creation uid has to be read before nodeRemovedOrDown drops the summary it comes
        // from.
        String creationUid = (nodes.containsKey(node)) ? nodes.get(node).getCreationUid() : null;
        LOG.info("Control plane detected nodeDown"
                +": node="+node+"; creationUid="+creationUid);
        
        nodeRemovedOrDown(node);
        // downNodes is filled after the cleanup because noLongerBackup, called inside it, returns
        // early for down ids; in the other order the node would stay in other nodes' backup lists.
        // A fixed text is stored when no uid is known, because ConcurrentHashMap rejects null
        // values.
        downNodes.put(node, (creationUid != null ? creationUid : "unknown-creation-uid"));
    }

    /**
     * Removes the node's own outgoing entry and, through the values iterator, every connection
     * that points at it, so no source is left targeting it. It then clears the node from users,
     * names, the activity model, LPP masters, backups and segment allocations.
     */
    private void nodeRemovedOrDown(NodeId node) {
        outputConnections.remove(node);
        Iterator<NodeId> iter = outputConnections.values().iterator();
        while (iter.hasNext()) {
            NodeId target = iter.next();
            if (node.equals(target)) iter.remove();
        }
        usersByNode.remove(node);
        namer.nodeRemoved(node);
        activityModelMaintainer.nodeRemoved(node);
        // Listeners are told before nodes.remove at the end, so the node's record can still be
        // looked up through nodeListProvider during dispatch.
        eventDispatcher.nodeRemoved(node);
        lppMasters.remove(node);
        nodeBackups.remove(node);
        segmentMediators.values().removeAll(Collections.singleton(node));
        noLongerBackup(node);
        // Removing from nodes comes last, so every step above still finds the node known.
        nodes.remove(node);
    }  
    
    /**
     * The segment and new mediator are required, while the old mediator may be null. A move for a
     * segment that segmentInfo does not report only warns and is still recorded.
     */
    void segmentMoved(String segment, NodeId oldMediator, NodeId newMediator) {
        LOG.info("Control plane detected segmentMoved"
                +": segment="+segment+"; old="+oldMediator+"; new="+newMediator);
        if (segment == null || newMediator == null) {
            throw new NullPointerException("Segment and mediator must not be null: segment="+segment+"; new="+newMediator);
        }
        
        // Only moves onto a down node are dropped; a move away from a down node is accepted.
        if (downNodes.containsKey(newMediator)) {
            LOG.info("Control plane ignoring segmentMoved involving new mediator node believe to be down"
                    +": segment="+segment+"; new="+newMediator);
            return;
        }
        
        if (!segmentInfo.hasSegment(segment)) {
            LOG.warning("Notified of move for unknown segment"
                    +"="+segment+"; old="+oldMediator+"; new="+newMediator);
        } else if (oldMediator != null ? !oldMediator.equals(segmentMediators.get(segment)) : segmentMediators.get(segment) != null) {
            LOG.warning("Notified of segment move, inconsistent with previous state"
                    +": segment="+segment+"; new="+newMediator+"; reported_old="+oldMediator
                    +"; believed_old="+segmentMediators.get(segment));
        }
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Segment moved"
                +": segment="+segment+"; mediator="+newMediator+"; oldMediator="+oldMediator);
        segmentMediators.put(segment, newMediator);
        
        activityModelMaintainer.segmentMoved(segment, oldMediator, newMediator);
        eventDispatcher.segmentMoved(segment, oldMediator, newMediator);
    }
 
    /**
     * Registers the segment with segmentInfo before anything else, because segmentAllocated drops
     * allocations for segments that segmentInfo does not report. Listeners get a record whose
     * mediator is null.
     */
    void segmentAdded(SegmentSummary segmentSummary) {
        segmentInfo.segmentAdded(segmentSummary);
        activityModelMaintainer.segmentAdded(segmentSummary, null);
        eventDispatcher.segmentAdded(segmentSummary, null);
    }
    
    /**
     * Unlike segmentMoved, an allocation for an unknown segment is dropped, not just logged.
     */
    void segmentAllocated(String segment, NodeId mediator) {
        LOG.info("Control plane detected segmentAllocated"
                +": segment="+segment+"; mediator="+mediator);
        if (segment == null || mediator == null) {
            throw new NullPointerException("Segment and mediator must not be null: segment="+segment+"; mediator="+mediator);
        }
        
        if (mediator != null && downNodes.containsKey(mediator)) {
            LOG.warning("Control plane ignoring segment-allocated involving new mediator node believe to be down"
                    +": segment="+segment+"; mediator="+mediator);
            return;
        }
        
        if (!segmentInfo.hasSegment(segment)) {
            LOG.warning("Control plane ignoring segment-allocation for unknown segment"
                    +": segment="+segment+"; mediator="+mediator);
            return;
        }

        // An existing allocation is overwritten either way; the log level only shows whether the
        // previous mediator was down (info) or not (warning).
        if (segmentMediators.containsKey(segment)) {
            NodeId oldMediator = segmentMediators.get(segment);
            if (oldMediator != null && downNodes.containsKey(oldMediator)) {
                LOG.info("Control plane notified of segment-allocation when already exists (presumably due to failure of old mediator)"
                        +": segment="+segment+"; oldMediator="+oldMediator+"; newMediator="+mediator);
            } else {
                LOG.warning("Control plane notified of segment-allocation when already exists"
                        +": segment="+segment+"; oldMediator="+oldMediator+"; newMediator="+mediator);
            }
        }
        
        segmentMediators.put(segment, mediator);
        // The maintainer and listeners see a move from null, not from any mediator replaced just
        // above.
        activityModelMaintainer.segmentMoved(segment, null, mediator);
        eventDispatcher.segmentMoved(segment, null, mediator);
    }
    
    /**
     * Records a user as online on a node, creating the per-node map the first time that node gains
     * a user.
     */
    public void userOnline(String userId, boolean isBot, NodeId node) {
        if (userId == null || node == null) {
            throw new NullPointerException("User id and node must not be null: userId="+userId+"; isBot="+isBot+"; node="+node);
        }
        if (downNodes.containsKey(node)) {
            LOG.info("Control plane ignoring userOnline involving node believe to be down"
                    +": userId="+userId+"; isBot="+isBot+"; node="+node);
            return;
        }
        
        Map<String, Boolean> usersOnNode = usersByNode.get(node);
        if (usersOnNode == null) {
            usersOnNode = new ConcurrentHashMap<String, Boolean>();
            usersByNode.put(node, usersOnNode);
        }
        // A repeated online message for the same id warns and then overwrites the bot flag with
        // the latest value.
        if (usersOnNode.containsKey(userId)) {
            LOG.warning("Multiple online messages from same user"
                    +": node="+node+"; id="+userId+"; bot="+isBot);                    
        } else {
            LOG.info("Control plane detected user online"
                    +": node="+node+"; user="+userId+"; bot="+isBot);
        }
        usersOnNode.put(userId, isBot);
    }

    /**
     * Reports from nodes believed down are dropped before they reach the maintainer or listeners.
     */
    public void workrateReported(WorkrateReport report) {
        if (report == null || report.getSourceNodeAddress() == null) {
            throw new NullPointerException("Workrate report and source must not be null: report="+report+(report != null ? "; source="+report.getSourceNodeAddress(): ""));
        }
        if (downNodes.containsKey(report.getSourceNodeAddress())) {
            LOG.info("Control plane ignoring workrateReported from node believed to be down"
                    +": source="+report.getSourceNodeAddress()+"; report="+report);
            return;
        }
        // The per-item summary is built only when FINER is enabled, which avoids a pass over the
        // report otherwise; SegmentLppWorkrateItem entries add the segment and the sent-request
        // count.
        if (LOG.isLoggable(Level.FINER)) {
            StringBuilder reportTypes = new StringBuilder();
            for (WorkrateItem item : report) {
                String detail = null;
                if (item instanceof SegmentLppWorkrateItem) {
                    SegmentLppWorkrateItem swi = (SegmentLppWorkrateItem) item;
                    detail = swi.getSegment()+"="+swi.getSentRequestCount();
                }
                reportTypes.append(item.getClass().getSimpleName()+(detail != null ? "("+detail+")": "")+",");
            }
            LOG.finer("Control plane detected workrate report"
                    +": node="+report.getSourceNodeAddress()+"; types="+reportTypes);
        }
        activityModelMaintainer.workrateReported(report);
        eventDispatcher.workrateReported(report);
    }
    
    /**
     * Follows the same pattern as workrateReported: null checks, then a drop for down sources,
     * then the maintainer and listeners.
     */
    public void machineLoadReported(MachineLoadReport report) {
        if (report == null || report.getSourceNodeAddress() == null) {
            throw new NullPointerException("Machine load report and source must not be null: report="+report+(report != null ? "; source="+report.getSourceNodeAddress(): ""));
        }
        if (downNodes.containsKey(report.getSourceNodeAddress())) {
            LOG.info("Control plane ignoring machineLoadReported from node believed to be down"
                    +": source="+report.getSourceNodeAddress()+"; report="+report);
            return;
        }
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Control plane detected machine load report"
                    +": node="+report.getSourceNodeAddress());
        }
        activityModelMaintainer.machineLoadReported(report);
        eventDispatcher.machineLoadReported(report);
    }
    
    CdmControlClientAspects.CdmEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }
    
    CdmControlClientAspects.NodeListProvider getNodeListProvider() {
        return nodeListProvider;
    }
    
    /**
     * Fans events out to per-kind listener sets. Each set is a CopyOnWriteArraySet, so registering
     * one listener twice has no effect. Adding or removing a listener during a dispatch also
     * leaves the loop in progress undisturbed, since that loop iterates a snapshot.
     */
    private class EventDispatcherImpl implements CdmControlClientAspects.CdmEventDispatcher, CdmControlClientAspects.HandoverListener, CdmControlClientAspects.SwitchoverListener {
        // CdmEventDispatcher
        private final Collection<HandoverListener> handoverListeners = new CopyOnWriteArraySet<HandoverListener>();
        private final Collection<PoliciesChangeListener> policiesChangeListeners = new CopyOnWriteArraySet<PoliciesChangeListener>();
        private final Collection<NodeLoadListener> loadListeners = new CopyOnWriteArraySet<NodeLoadListener>();
        private final Collection<NodeLifecycleListener> nodeLifecycleListeners = new CopyOnWriteArraySet<NodeLifecycleListener>();
        private final Collection<SegmentChangeListener> segmentChangeListeners = new CopyOnWriteArraySet<SegmentChangeListener>();
        private final Collection<SwitchoverListener> switchoverListeners = new CopyOnWriteArraySet<SwitchoverListener>();

        /**
         * Holds one mutable record per segment name, reused for every later event on that segment
         * and kept in a plain HashMap.
         */
        private final Map<String,BasicSegmentRecord> segmentRecords = new HashMap<String,BasicSegmentRecord>();
                
        @Override
        public void addHandoverListener(HandoverListener listener) {
            handoverListeners.add(listener);
        }
        @Override
        public void removeHandoverListener(HandoverListener listener) {
            handoverListeners.remove(listener);
        }
        @Override
        public void addPoliciesChangeListener(PoliciesChangeListener listener) {
            policiesChangeListeners.add(listener);
        }
        
        @Override
        public void removePoliciesChangeListener(PoliciesChangeListener listener) {
            policiesChangeListeners.remove(listener);
        }
        @Override
        public void addLoadListener(NodeLoadListener listener) {
            loadListeners.add(listener);
        }
        @Override
        public void removeLoadListener(NodeLoadListener listener) {
            loadListeners.remove(listener);
        }
        @Override
        public void addNodeLifecycleListener(NodeLifecycleListener listener) {
            nodeLifecycleListeners.add(listener);
        }
        @Override
        public void removeNodeLifecycleListener(NodeLifecycleListener listener) {
            nodeLifecycleListeners.remove(listener);
        }
        @Override
        public void addSegmentChangeListener(SegmentChangeListener listener) {
            segmentChangeListeners.add(listener);
        }
        @Override
        public void removeSegmentChangeListener(SegmentChangeListener listener) {
            segmentChangeListeners.remove(listener);
        }
        @Override
        public void addSwitchoverListener(SwitchoverListener listener) {
            switchoverListeners.add(listener);
        }
        @Override
        public void removeSwitchoverListener(SwitchoverListener listener) {
            switchoverListeners.remove(listener);
        }

        /**
         * Every listener gets onNodeProvisioned. Each listener also gets onNodeRolledOut when the
         * node was added as anything other than SPARE, with the same record both times.
         */
        void nodeAdded(NodeId node, Dmn1NodeType type) {
            NodeRecord record = nodeListProvider.lookup(node);
            for (NodeLifecycleListener listener : nodeLifecycleListeners) {
                listener.onNodeProvisioned(record);
                if (type != Dmn1NodeType.SPARE) listener.onNodeRolledOut(record);
            }
        }
        
        void nodeRemoved(NodeId node) {
            NodeRecord record = nodeListProvider.lookup(node);
            for (NodeLifecycleListener listener : nodeLifecycleListeners) {
                listener.onNodeReleased(record);
            }
        }

        /**
         * The type parameter holds the old type and is not read; the current type comes from
         * getType. A change to SPARE therefore gives only onNodeReverted, and any other type gives
         * onNodeReverted followed by onNodeRolledOut.
         */
        void nodeTypeChanged(NodeId node, Dmn1NodeType type) {
            NodeRecord record = nodeListProvider.lookup(node);
            for (NodeLifecycleListener listener : nodeLifecycleListeners) {
                listener.onNodeReverted(record);
                if (getType(node) != Dmn1NodeType.SPARE) listener.onNodeRolledOut(record);
            }
        }
        
        void outputConnectionChanged(NodeId source, NodeId oldTarget, NodeId newTarget) {
           // no notification is sent for connection changes
        }

        /**
         * Every listener receives the same cached record, now pointing at newMediator; oldMediator
         * is not passed on.
         */
        void segmentMoved(String segment, NodeId oldMediator, NodeId newMediator) {
            SegmentRecord segmentRecord = getSegmentRecord(segment, newMediator);
            for (SegmentChangeListener listener : segmentChangeListeners) {
                listener.onSegmentChangeMediator(segmentRecord);
            }
        }
        
        void segmentAdded(SegmentSummary segmentSummary, NodeId mediator) {
            // A new segment's record has its node set to the given mediator, null when called from
            // segmentAdded, and is delivered in a one-element array.
            SegmentRecord[] records = new SegmentRecord[] { getSegmentRecord(segmentSummary.getUid(), mediator) };
            for (SegmentChangeListener listener : segmentChangeListeners) {
                listener.onSegmentsAdded(records);
            }
        }

        void machineLoadReported(MachineLoadReport report) {
            for (NodeLoadListener listener : loadListeners) {
                listener.onMachineLoadReport(report);
            }
        }

        void workrateReported(WorkrateReport report) {
            for (NodeLoadListener listener : loadListeners) {
                listener.onWorkrateReport(report);
            }
        }
        
        /**
         * Creates the record the first time a name is seen and sets its node on every call. A
         * listener that kept an earlier record therefore holds the same instance, later updated.
         */
        private SegmentRecord getSegmentRecord(String segment, NodeId newMediator) {
            BasicSegmentRecord record = segmentRecords.get(segment);
            if (record == null) {
                record = new BasicSegmentRecord(segment);
                segmentRecords.put(segment, record);
            }
            record.setNode(newMediator);
            return record;
        }

        /**
         * Handover events are relayed unchanged to each registered handover listener, in the set's
         * insertion order.
         */
        @Override
        public void onHandoverStart(String transitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
            for (HandoverListener listener : handoverListeners) {
                listener.onHandoverStart(transitionId, segmentName, oldMediator, newMediator);
            }
        }

        @Override
        public void onHandoverComplete(String transitionId) {
            for (HandoverListener listener : handoverListeners) {
                listener.onHandoverComplete(transitionId);
            }
        }

        @Override
        public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segment, NodeId oldMediator, NodeId newMediator) {
            for (HandoverListener listener : handoverListeners) {
                listener.onHandoverSuperseded(transitionId, recoveryTransitionId, segment, oldMediator, newMediator);
            }
        }

        @Override
        public void onHandoverFailure(String transitionId, String reason) {
            for (HandoverListener listener : handoverListeners) {
                listener.onHandoverFailure(transitionId, reason);
            }
        }

        /**
         * Switchover events are relayed unchanged as well. The outer class updates its own
         * switchover tracking before calling these methods.
         */
        @Override
        public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
            for (SwitchoverListener listener : switchoverListeners) {
                listener.onSwitchoverStart(transitionId, nodeBeingReRouted, oldRouter, newRouter);
            }
        }

        @Override
        public void onSwitchoverComplete(String transitionId) {
            for (SwitchoverListener listener : switchoverListeners) {
                listener.onSwitchoverComplete(transitionId);
            }
        }

        @Override
        public void onSwitchoverFailure(String transitionId, String reason) {
            for (SwitchoverListener listener : switchoverListeners) {
                listener.onSwitchoverFailure(transitionId, reason);
            }
        }

        @Override
        public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
            for (SwitchoverListener listener : switchoverListeners) {
                listener.onSwitchoverSuperseded(transitionId, recoveryTransitionId, nodeBeingReRouted, oldRouter, newRouter);
            }
        }
    }

    /**
     * A fixed view of the connections taken at construction. targets maps each known node to a
     * singleton or an empty list, and inputs is its inverse.
     */
    private static class TopologySnapshot implements Dmn1Topology {
        private final Map<NodeId, Collection<NodeId>> targets;
        private final Map<NodeId, Collection<NodeId>> inputs;
        
        TopologySnapshot(ManagementNodeObservedTopology impl) {
            Map<NodeId, Collection<NodeId>> targetsMutable = new LinkedHashMap<NodeId, Collection<NodeId>>();
            Map<NodeId, Collection<NodeId>> inputsMutable = new LinkedHashMap<NodeId, Collection<NodeId>>();
            for (Map.Entry<NodeId, NodeSummary> entry : impl.nodes.entrySet()) {
                final NodeId node = entry.getKey();
                NodeId nodeTarget = impl.outputConnections.get(node);
                Collection<NodeId> nodeTargets = (nodeTarget != null) ? Collections.singleton(nodeTarget) : Collections.<NodeId>emptyList();
                targetsMutable.put(node, nodeTargets);
                // This guard is needed because an earlier node may already have created this
                // node's inputs set as its target. Example: with A visited before B and A
                // connected to B, A creates inputs[B]={A}, and when B is reached the guard keeps
                // {A}.
                if (!inputsMutable.containsKey(node)) {
                    inputsMutable.put(node, new LinkedHashSet<NodeId>());
                }
                // A target that is not itself in nodes still gets an inputs entry, while it has no
                // targets entry.
                if (nodeTarget != null) {
                    Collection<NodeId> nodeTargetInputs = inputsMutable.get(nodeTarget);
                    if (nodeTargetInputs == null) {
                        nodeTargetInputs = new LinkedHashSet<NodeId>();
                        inputsMutable.put(nodeTarget, nodeTargetInputs);
                    }
                    nodeTargetInputs.add(node);
                }
            }
            // The inner sets are wrapped only after the loop above, which still adds to them while
            // it runs.
            for (Map.Entry<NodeId, Collection<NodeId>> entry : inputsMutable.entrySet()) {
                entry.setValue(Collections.unmodifiableCollection(entry.getValue()));
            }
            this.targets = Collections.unmodifiableMap(targetsMutable);
            this.inputs = Collections.unmodifiableMap(inputsMutable);
        }
        
        @Override
        public Map<NodeId, Collection<NodeId>> getAllTargets() {
            return CollectionsUtils.unmodifiableCopy(targets);
        }
        @Override
        public Collection<NodeId> getInputsTo(NodeId target) {
            // Unknown ids give an empty set rather than null.
            Collection<NodeId> result = inputs.get(target);
            if (result == null) {
                result = Collections.emptySet();
            }
            return result;
        }
        @Override
        public Collection<NodeId> getTargetsOf(NodeId source) {
            Collection<NodeId> result = targets.get(source);
            if (result == null) {
                result = Collections.emptySet();
            }
            return result;
        }
        
    }

    /**
     * Only segment allocations are cleared; nodes, connections, users, backups and LPP masters
     * remain.
     */
    void undeployed() {
        LOG.info("Control plane notified of undeploying application");
        segmentMediators.clear();
    }

    /* (non-Javadoc)
     * @see com.soltator.monterey.control.controltool.CdmControlClientAspects.HandoverListener#onHandoverStart(java.lang.String, java.lang.String, com.soltator.monterey.node.api.NodeId, com.soltator.monterey.node.api.NodeId)
     */
    @Override
    public void onHandoverStart(String transitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        // Handover events change no state here and are only passed to the dispatcher's listeners.
        eventDispatcher.onHandoverStart(transitionId, segmentName, oldMediator, newMediator);
    }

    /* (non-Javadoc)
     * @see com.soltator.monterey.control.controltool.CdmControlClientAspects.HandoverListener#onHandoverComplete(java.lang.String)
     */
    @Override
    public void onHandoverComplete(String transitionId) {
        eventDispatcher.onHandoverComplete(transitionId);
    }

    /* (non-Javadoc)
     * @see com.soltator.monterey.control.controltool.CdmControlClientAspects.HandoverListener#onHandoverSuperseded(java.lang.String, java.lang.String, java.lang.String, com.soltator.monterey.node.api.NodeId, com.soltator.monterey.node.api.NodeId)
     */
    @Override
    public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segment, NodeId oldMediator, NodeId newMediator) {
        eventDispatcher.onHandoverSuperseded(transitionId, recoveryTransitionId, segment, oldMediator, newMediator);
    }

    /* (non-Javadoc)
     * @see com.soltator.monterey.control.controltool.CdmControlClientAspects.HandoverListener#onHandoverFailure(java.lang.String, java.lang.String)
     */
    @Override
    public void onHandoverFailure(String transitionId, String reason) {
        eventDispatcher.onHandoverFailure(transitionId, reason);
    }

    @Override
    public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        // The switchover is recorded before it is relayed, so completion can apply it later. A
        // repeated start with the same id replaces the earlier entry.
        activeSwitchovers.put(transitionId, new ActiveSwitchover(transitionId, nodeBeingReRouted, oldRouter, newRouter));
        eventDispatcher.onSwitchoverStart(transitionId, nodeBeingReRouted, oldRouter, newRouter);
    }

    @Override
    public void onSwitchoverComplete(String transitionId) {
        // Completion removes the entry and, when it is known, applies the node's move from old to
        // new router through outputConnectionChanged before listeners hear of it. An unknown id,
        // or one without a new router, only warns, and listeners are told in both cases.
        ActiveSwitchover activeSwitchover = activeSwitchovers.remove(transitionId);
        if (activeSwitchover == null || activeSwitchover.newTarget == null) {
            LOG.warning("Notified of unknown switchover complete (id="+transitionId+")");
        } else {
            outputConnectionChanged(activeSwitchover.node, activeSwitchover.oldTarget, activeSwitchover.newTarget);
        }
        eventDispatcher.onSwitchoverComplete(transitionId);
    }

    @Override
    public void onSwitchoverFailure(String transitionId, String reason) {
        // A failure drops the entry without changing any connection; for an unknown id the log
        // shows null.
        ActiveSwitchover activeSwitchover = activeSwitchovers.remove(transitionId);
        LOG.warning("Switchover failed: "+activeSwitchover);
        eventDispatcher.onSwitchoverFailure(transitionId, reason);
    }

    @Override
    public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        // The pending switchover moves to the recovery id with this event's routers, so completing
        // the recovery id applies them. Example: if T1 moved X from A to B and T2 supersedes it
        // with A to C, onSwitchoverComplete(T2) calls outputConnectionChanged(X, A, C), and a late
        // completion for T1 finds nothing and only warns.
        ActiveSwitchover activeSwitchover = activeSwitchovers.remove(transitionId);
        ActiveSwitchover supersedingSwitchover = new ActiveSwitchover(recoveryTransitionId, nodeBeingReRouted, oldRouter, newRouter);
        LOG.info("Switchover superseded: old="+activeSwitchover+"; new="+supersedingSwitchover);
        activeSwitchovers.put(recoveryTransitionId, supersedingSwitchover);
        eventDispatcher.onSwitchoverSuperseded(transitionId, recoveryTransitionId, nodeBeingReRouted, oldRouter, newRouter);
    }

    /**
     * An immutable record of one pending switchover. onSwitchoverComplete reads node, oldTarget
     * and newTarget as the source, old target and new target of a connection change.
     */
    private static class ActiveSwitchover {
        final String transitionId;
        final NodeId node;
        final NodeId oldTarget;
        final NodeId newTarget;

        ActiveSwitchover(String transitionId, NodeId node, NodeId oldTarget, NodeId newTarget) {
            this.transitionId = transitionId;
            this.node = node;
            this.oldTarget = oldTarget;
            this.newTarget = newTarget;
        }
        
        public String toString() {
            return "id="+transitionId+"; node="+node+"; old="+oldTarget+"; new="+newTarget;
        }
    }
}
