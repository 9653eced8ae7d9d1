/*
 * Holds the management node's expected topology as insertion-ordered maps guarded by one monitor:
 * node summaries, output routes, segment allocations, segments in flight, backups, LPP source ids
 * and nodes reported down. The expect methods change these maps as changes are planned; queries
 * return copies or unmodifiable snapshots taken under the lock, so callers iterate without holding
 * it. Segment metadata itself comes from the segment info; only allocation is kept here. Reverting
 * or removing a node goes through clearRolesOf, which strips every entry referring to that node.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The "canonical" view of the network: what the management node expects the network to be once
 * the changes it has started are complete. It is updated before the messages of a change are sent,
 * whereas {@link ManagementNodeObservedTopology} is updated as the nodes report what they did.
 * <p>
 * A node rolling out to a type is expected to be of that type from the moment its rollout starts;
 * a node reverting is expected to be a spare; a node being released or that went down is no longer
 * expected at all. A segment being moved is expected at its new mediator, and is listed as in
 * flight, with its old master, until the move finishes.
 * <p>
 * All state is guarded by one lock, so every read sees a consistent topology.
 */
class ManagementNodeExpectedTopology implements ExpectedNetworkTopology {

    private static final Logger LOG = Loggers.getLogger(ManagementNodeExpectedTopology.class);

    private final ManagementNodeSegmentInfo segmentInfo;
    private final NodeId monitorNode;
    private final NodeId managerNode;
    /**
     * Produces each node's display name from its id, location, type and external flag; it is told
     * of removals, and names are regenerated whenever a node's expected type changes.
     */
    private final Namer namer = new Namer();
    
    /**
     * Guards every map below; nested use relies on Java monitors being reentrant, as when nodeDown
     * calls expectNodeRemoving inside its own synchronized block.
     */
    private final Object mutex = new Object();
    /**
     * Insertion order here fixes the order of getAllOfType, getAllNodes and getNodeSummaries
     * results.
     */
    private final Map<NodeId, NodeSummary> nodes = new LinkedHashMap<NodeId, NodeSummary>();
    /** Each node's single output router (LPP to MR, mediator to TP, bot to hub LPP) */
    private final Map<NodeId, NodeId> outputConnections = new LinkedHashMap<NodeId, NodeId>();
    /**
     * Segment uid to expected mediator; a moving segment is already listed under its new mediator.
     */
    private final Map<String, NodeId> segmentAllocations = new LinkedHashMap<String, NodeId>();
    /** Segments being moved, with the mediator they are moving away from */
    private final Map<String, NodeId> segmentsInFlight = new LinkedHashMap<String, NodeId>();
    /**
     * Master to its backups; sets stored by expectBackupsChanging are copies of the caller's set.
     */
    private final Map<NodeId, Set<NodeId>> backups = new LinkedHashMap<NodeId, Set<NodeId>>();
    /**
     * LPP source id to the node mastering it; getLppId searches it by value.
     */
    private final Map<SourceId, NodeId> lppIds = new LinkedHashMap<SourceId, NodeId>();
    /** Nodes that went down, with their creation uid; they are ignored until they come back as new nodes */
    private final Map<NodeId, String> downNodes = new LinkedHashMap<NodeId, String>();

    ManagementNodeExpectedTopology(ManagementNodeSegmentInfo segmentInfo, NodeId monitorNode, NodeId managerNode) {
        this.segmentInfo = segmentInfo;
        this.monitorNode = monitorNode;
        this.managerNode = managerNode;
    }
    
    NodeId getMonitorNode() {
        return monitorNode;
    }
    
    NodeId getManagerNode() {
        return managerNode;
    }

    // ------------------------------------------------------------------------------------------
    // Queries
    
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

    /**
     * As in the observed topology, a JMS broker counts both as an MR and as a TP.
     */
    @Override
    public Collection<NodeId> getAllOfType(Dmn1NodeType type) {
        // A LinkedHashSet keeps node insertion order; with the broker clause, asking for MR
        // returns every MR and every JMS broker, and asking for TP returns every TP and those same
        // brokers.
        Collection<NodeId> result = new LinkedHashSet<NodeId>();
        synchronized (mutex) {
            for (NodeSummary summary : nodes.values()) {
                Dmn1NodeType nodeType = summary.getType();
                if (nodeType == type || ((type == Dmn1NodeType.MR || type == Dmn1NodeType.TP) && nodeType == Dmn1NodeType.JMS_BROKER)) {
                    result.add(summary.getNodeId());
                }
            }
        }
        return Collections.unmodifiableCollection(result);
    }

    @Override
    public Collection<NodeId> getAllNodes() {
        synchronized (mutex) {
            // The copy is made inside the lock, so the caller gets a consistent snapshot
            // unaffected by later changes.
            return Collections.unmodifiableList(new ArrayList<NodeId>(nodes.keySet()));
        }
    }
    
    /**
     * Every expected node that is not a spare; the network is "empty" when this is.
     */
    Collection<NodeId> getAllActiveNodes() {
        Collection<NodeId> result = new ArrayList<NodeId>();
        synchronized (mutex) {
            for (NodeSummary summary : nodes.values()) {
                // Down nodes are already removed from nodes, so they never count as active.
                if (summary.getType() != Dmn1NodeType.SPARE) result.add(summary.getNodeId());
            }
        }
        return Collections.unmodifiableCollection(result);
    }

    @Override
    public Map<NodeId, NodeSummary> getNodeSummaries() {
        synchronized (mutex) {
            return Collections.unmodifiableMap(new LinkedHashMap<NodeId, NodeSummary>(nodes));
        }
    }

    /**
     * @throws IllegalArgumentException if the node is not expected
     */
    @Override
    public NodeSummary getNodeSummary(NodeId node) {
        synchronized (mutex) {
            NodeSummary result = nodes.get(node);
            // Unlike contains, this treats an unknown node as a caller error.
            if (result == null) throw new IllegalArgumentException("Unknown node "+node);
            return result;
        }
    }

    /**
     * @throws IllegalArgumentException if the node is not expected
     */
    @Override
    public Dmn1NodeType getType(NodeId node) {
        return getNodeSummary(node).getType();
    }

    @Override
    public boolean contains(NodeId node) {
        synchronized (mutex) {
            return nodes.containsKey(node);
        }
    }
    
    /**
     * True if the node is expected and has not been reported down.
     */
    boolean isBelievedUp(NodeId node) {
        synchronized (mutex) {
            return nodes.containsKey(node) && !downNodes.containsKey(node);
        }
    }

    @Override
    public Collection<String> getAllSegments() {
        // Segment lists and summaries are answered by the segment info without taking this
        // topology's lock.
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
        synchronized (mutex) {
            return Collections.unmodifiableMap(new LinkedHashMap<String, NodeId>(segmentAllocations));
        }
    }

    @Override
    public NodeId getSegmentAllocation(String segment) {
        synchronized (mutex) {
            return segmentAllocations.get(segment);
        }
    }

    @Override
    public Collection<String> getSegmentsAtNode(NodeId node) {
        Collection<String> result = new LinkedHashSet<String>();
        synchronized (mutex) {
            // Linear scan of all allocations; a segment in flight is reported only at its new
            // mediator, never at its old master.
            for (Map.Entry<String, NodeId> entry : segmentAllocations.entrySet()) {
                if (entry.getValue().equals(node)) result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * The known segments with no expected mediator, in the order they were added.
     */
    @Override
    public Collection<SegmentSummary> getUnallocatedSegmentSummaries() {
        Collection<SegmentSummary> result = new ArrayList<SegmentSummary>();
        synchronized (mutex) {
            // Summaries are matched to allocations by the summary's uid, read while this lock is
            // held so allocations cannot change during the comparison.
            for (SegmentSummary summary : segmentInfo.getSegmentSummaries().values()) {
                if (!segmentAllocations.containsKey(summary.getUid())) result.add(summary);
            }
        }
        return result;
    }

    @Override
    public Collection<String> getSegmentsInFlight() {
        synchronized (mutex) {
            return Collections.unmodifiableList(new ArrayList<String>(segmentsInFlight.keySet()));
        }
    }

    @Override
    public NodeId getInFlightSegmentOldMaster(String segment) {
        synchronized (mutex) {
            return segmentsInFlight.get(segment);
        }
    }

    @Override
    public Collection<NodeId> getInputsTo(NodeId node) {
        Collection<NodeId> result = new LinkedHashSet<NodeId>();
        synchronized (mutex) {
            // Reverse lookup of outputConnections: a router's inputs are the nodes whose single
            // output points at it, for example the mediators sending to one TP.
            for (Map.Entry<NodeId, NodeId> entry : outputConnections.entrySet()) {
                if (entry.getValue().equals(node)) result.add(entry.getKey());
            }
        }
        return result;
    }

    @Override
    public Collection<NodeId> getTargetsOf(NodeId node) {
        synchronized (mutex) {
            NodeId target = outputConnections.get(node);
            // At most one target, since each node has a single output router.
            return (target != null) ? Collections.singletonList(target) : Collections.<NodeId>emptyList();
        }
    }
    
    /**
     * The single output router of the node, or null if it has none.
     */
    NodeId getTargetOf(NodeId node) {
        synchronized (mutex) {
            return outputConnections.get(node);
        }
    }

    @Override
    public SourceId getLppId(NodeId lpp) {
        synchronized (mutex) {
            // Linear scan by value; if a node were mapped under several ids the first inserted
            // would be returned, and null means the node masters no LPP id.
            for (Map.Entry<SourceId, NodeId> entry : lppIds.entrySet()) {
                if (entry.getValue().equals(lpp)) return entry.getKey();
            }
            return null;
        }
    }

    @Override
    public Map<SourceId, NodeId> getLppIds() {
        synchronized (mutex) {
            return Collections.unmodifiableMap(new LinkedHashMap<SourceId, NodeId>(lppIds));
        }
    }

    @Override
    public Set<NodeId> getBackupNodesFor(NodeId node) {
        synchronized (mutex) {
            Set<NodeId> result = backups.get(node);
            // A copy, so callers cannot change the stored set; an unknown master gives an empty
            // set rather than null.
            return (result != null) ? Collections.unmodifiableSet(new LinkedHashSet<NodeId>(result)) : Collections.<NodeId>emptySet();
        }
    }
    
    // ------------------------------------------------------------------------------------------
    // Expectations, recorded before the messages that make them happen are sent

    /**
     * A node came online (normally as a spare). A node id that was down is accepted again as a new
     * node.
     */
    void expectNodeAdded(NodeId node, MontereyActiveLocation location, Dmn1NodeType type, String machine, String creationUid) {
        expectNodeAdded(node, location, type, machine, creationUid, false);
    }
    
    /**
     * An external node (registered rather than provisioned) joins with the given type.
     */
    void expectNodeRegistered(NodeId node, MontereyActiveLocation location, Dmn1NodeType type, String creationUid) {
        expectNodeAdded(node, location, type, null, creationUid, true);
    }
    
    private void expectNodeAdded(NodeId node, MontereyActiveLocation location, Dmn1NodeType type, String machine, String creationUid, boolean external) {
        // Node and type are required; a missing location becomes NULL_LOCATION so the namer and
        // summary always get one.
        if (node == null || type == null) throw new NullPointerException("Must not be null: node="+node+"; type="+type);
        if (location == null) location = MontereyActiveLocationImpl.NULL_LOCATION;
        synchronized (mutex) {
            // Re-adding a down node clears its down mark, so the same id is believed up again.
            if (downNodes.remove(node) != null) {
                LOG.info("Expected topology accepting node previously down: node="+node+"; creationUid="+creationUid);
            }
            // A duplicate add only logs: summary and name are replaced, while connections,
            // segments or backups already recorded for the node are left as they were.
            if (nodes.containsKey(node)) {
                LOG.warning("Expected topology notified of node-added for known node: node="+node+"; type="+type);
            }
            String name = namer.generateName(node, location, type, external);
            nodes.put(node, new NodeSummary(node, type, null, location, name, machine, creationUid, external));
        }
    }

    /**
     * The node is expected to have the target type from now on.
     */
    void expectNodeTypeChanging(NodeId node, Dmn1NodeType target) {
        synchronized (mutex) {
            NodeSummary old = nodes.get(node);
            if (old == null) {
                LOG.warning("Expected topology ignoring type change of unknown node: node="+node+"; type="+target);
                return;
            }
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Expecting node "+node+" to change from "+old.getType()+" to "+target);
            String name = namer.generateName(node, old.getMontereyActiveLocation(), target, old.isExternal());
            // The builder starts from the old summary and only type and name are set; the name is
            // regenerated because it depends on the type.
            nodes.put(node, new NodeSummary.Builder(old).type(target).name(name).build());
            if (target == Dmn1NodeType.SPARE) {
                // Only a change to SPARE drops roles; a change between working types keeps the
                // node's segments, routes and backups.
                clearRolesOf(node);
            }
        }
    }

    /**
     * The node is returning to being a spare: it keeps no segments, connections or backups.
     */
    void expectNodeReverting(NodeId node) {
        expectNodeTypeChanging(node, Dmn1NodeType.SPARE);
    }

    /**
     * The node is leaving the network (released, killed or unregistered).
     */
    void expectNodeRemoving(NodeId node) {
        synchronized (mutex) {
            // Roles are cleared before the summary goes; an unknown node simply has nothing to
            // clear.
            clearRolesOf(node);
            nodes.remove(node);
            namer.nodeRemoved(node);
        }
    }
    
    /**
     * The node went down. It is no longer expected, and its segments are left unallocated until
     * they are recovered elsewhere.
     */
    void nodeDown(NodeId node) {
        synchronized (mutex) {
            NodeSummary summary = nodes.get(node);
            // The creation uid is read before expectNodeRemoving deletes the summary; a node with
            // no summary or uid is recorded under a fixed placeholder.
            String creationUid = (summary != null && summary.getCreationUid() != null) ? summary.getCreationUid() : "unknown-creation-uid";
            downNodes.put(node, creationUid);
            // Called while already holding the mutex, so the down mark and the removal happen as
            // one step to readers.
            expectNodeRemoving(node);
        }
    }

    /**
     * Removes everything the node does for the network, keeping only its summary.
     */
    private void clearRolesOf(NodeId node) {
        assert Thread.holdsLock(mutex);
        outputConnections.remove(node);
        // Every route into the node is dropped as well as its own output; for example, if
        // mediators M1 and M2 sent to this TP, getTargetOf returns null for both until they are
        // reconnected.
        for (Iterator<NodeId> iter = outputConnections.values().iterator(); iter.hasNext();) {
            if (node.equals(iter.next())) iter.remove();
        }
        // Segments mastered by the node become unallocated and so appear in
        // getUnallocatedSegmentSummaries.
        segmentAllocations.values().removeAll(Collections.singleton(node));
        // In-flight entries whose old master is this node are dropped, leaving those segments
        // allocated at their new mediator with no move pending.
        for (Iterator<Map.Entry<String, NodeId>> iter = segmentsInFlight.entrySet().iterator(); iter.hasNext();) {
            if (node.equals(iter.next().getValue())) iter.remove();
        }
        lppIds.values().removeAll(Collections.singleton(node));
        backups.remove(node);
        // The node is also taken out of other masters' backup sets, not only removed as a master.
        for (Set<NodeId> nodeBackups : backups.values()) {
            nodeBackups.remove(node);
        }
    }

    void expectSegmentAllocation(String segment, NodeId mediator) {
        synchronized (mutex) {
            // A reallocation recorded this way only logs; it does not mark the segment in flight.
            NodeId old = segmentAllocations.put(segment, mediator);
            if (old != null && !old.equals(mediator)) {
                LOG.info("Expected topology re-allocating segment "+segment+" from "+old+" to "+mediator);
            }
        }
    }
    
    /**
     * The segment no longer has a mediator (e.g. its mediator failed and it awaits recovery).
     */
    void expectSegmentUnallocated(String segment) {
        synchronized (mutex) {
            segmentAllocations.remove(segment);
            // Any pending move is dropped too, so the segment is neither allocated nor in flight.
            segmentsInFlight.remove(segment);
        }
    }

    /**
     * The segment is expected at the new mediator, and is in flight until
     * {@link #finishedSegmentMoved(String, NodeId)}.
     */
    void expectSegmentMoving(String segment, NodeId oldMediator, NodeId newMediator) {
        synchronized (mutex) {
            NodeId believedOld = segmentAllocations.get(segment);
            // A mismatch with the recorded mediator only logs; the move is still applied.
            if (believedOld != null && oldMediator != null && !believedOld.equals(oldMediator)) {
                LOG.warning("Expected topology notified of segment move inconsistent with previous state: segment="+segment+"; reportedOld="+oldMediator+"; believedOld="+believedOld+"; new="+newMediator);
            }
            // With no old mediator the segment is simply allocated, not marked in flight.
            if (oldMediator != null) segmentsInFlight.put(segment, oldMediator);
            segmentAllocations.put(segment, newMediator);
        }
    }

    void finishedSegmentMoved(String segment, NodeId newMediator) {
        synchronized (mutex) {
            segmentsInFlight.remove(segment);
            // The allocation is written again, so the segment ends at newMediator even if it was
            // reallocated during the move.
            segmentAllocations.put(segment, newMediator);
        }
    }

    /**
     * The subject is expected to send to the new router (or to nothing, if null).
     */
    void expectOutputConnectionChanging(NodeId subject, NodeId oldRouter, NodeId newRouter) {
        synchronized (mutex) {
            NodeId believedOld = outputConnections.get(subject);
            // As with segment moves, a mismatch only logs and the new route is still recorded.
            if (oldRouter != null && believedOld != null && !oldRouter.equals(believedOld)) {
                LOG.warning("Expected topology notified of connection change inconsistent with previous state: source="+subject+"; reportedOld="+oldRouter+"; believedOld="+believedOld+"; new="+newRouter);
            }
            if (newRouter != null) {
                outputConnections.put(subject, newRouter);
            } else {
                outputConnections.remove(subject);
            }
        }
    }
    
    void expectLppMaster(SourceId lppId, NodeId node) {
        synchronized (mutex) {
            lppIds.put(lppId, node);
        }
    }
    
    void expectBackupsChanging(NodeId master, Set<NodeId> newBackups) {
        synchronized (mutex) {
            if (newBackups.isEmpty()) {
                backups.remove(master);
            } else {
                // Stored as a copy so later changes to the caller's set have no effect; an empty
                // set removes the entry instead of storing it.
                backups.put(master, new LinkedHashSet<NodeId>(newBackups));
            }
        }
    }
    
    /**
     * Clears the application's state (segment allocations, routes, LPP ids and backups); the nodes
     * stay, as spares do across deployments.
     */
    void undeployed() {
        synchronized (mutex) {
            LOG.info("Expected topology notified of undeploying application");
            // Nodes, down marks and names are untouched, so spares remain known after the
            // application is removed.
            segmentAllocations.clear();
            segmentsInFlight.clear();
            outputConnections.clear();
            lppIds.clear();
            backups.clear();
        }
    }
    
    @Override
    public String toString() {
        synchronized (mutex) {
            // The in-flight part is printed only when some segment is moving.
            return "ExpectedTopology[nodes="+nodes.values()+"; connections="+outputConnections+"; segments="+segmentAllocations+(segmentsInFlight.isEmpty() ? "" : "; inFlight="+segmentsInFlight)+"]";
        }
    }
}
