/*
 * Most changes are built as TaskletTransition subclasses. Each one's prepare records the change in
 * the expected topology and composes sequential and parallel tasklets from send calls. send also
 * files each part under its destination node, so that a later node-down event can drop the parts
 * waiting on that node. Whether a lost node breaks the transition depends on the essential set
 * chosen at construction, while the affected set is built with the nodes and union helpers.
 * newSegments is a plain Transition that completes at once, and the two backup changes are
 * delegated wholesale to the resilience manager.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.UseHubLpps;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.m.MediationNodeProcessor;
import com.soltator.monterey.network.mr.RoutingNodeProcessor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.network.tp.ProxyNodeProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.executors.Tasklets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Uni-directional variant of PlumbersAssistant: LPPs send requests to an MR, which routes each
 * segment to its mediator; mediators send responses and broadcasts to a TP, which delivers them to
 * the LPPs.
 * <p>
 * So every MR holds the whole segment-to-mediator table, and every TP knows every LPP (by its
 * source id). Each transition keeps these up to date: a new MR is given the table, a new TP the
 * LPPs, a new LPP is announced to every TP before it starts, and segments are routed by every MR
 * once their mediator has them.
 * <p>
 * Each transition records its change in the expected topology when it starts, then sends its
 * messages with receipts, in order, and succeeds when every receipt has arrived.
 */
class PlumbersAssistantForUniDir implements PlumbersAssistant {
    
    private static final Logger LOG = Loggers.getLogger(PlumbersAssistantForUniDir.class);

    /**
     * Consulted only by newSegments, to skip segments that are already known.
     */
    private final ManagementNodeSegmentInfo segmentInfo;
    /**
     * The observed topology. unregisterExternalLpp, revert and newSegments update it directly as
     * they start, without waiting for receipts.
     */
    private final ManagementNodeObservedTopology networkInfo;
    /**
     * Supplies the resilience class and replication mode put into the init messages, and builds
     * the backup-change transitions.
     */
    private final ResilienceManager resilienceManager;
    private final MontereyApplicationDescriptor appDescriptor;
    private final SimpleNodeComms comms;

    /**
     * The expected topology is not held here; each transition receives it when it starts.
     */
    public static final PlumbersAssistant.Factory FACTORY = new PlumbersAssistant.Factory() {
        @Override
        public PlumbersAssistant newInstance(ManagementNodeSegmentInfo segmentInfo, ManagementNodeExpectedTopology canonicalTopology, ManagementNodeObservedTopology networkInfo, 
                ResilienceManager resilienceManager, MontereyApplicationDescriptor appDescriptor, SimpleNodeComms comms) {
            return new PlumbersAssistantForUniDir(segmentInfo, networkInfo, resilienceManager, appDescriptor, comms);
        }
    };
    
    PlumbersAssistantForUniDir(ManagementNodeSegmentInfo segmentInfo, ManagementNodeObservedTopology networkInfo,
            ResilienceManager resilienceManager, MontereyApplicationDescriptor appDescriptor, SimpleNodeComms comms) {
        this.segmentInfo = segmentInfo;
        this.networkInfo = networkInfo;
        this.resilienceManager = resilienceManager;
        this.appDescriptor = appDescriptor;
        this.comms = comms;
    }
    
    /**
     * A transition whose work is a tasklet (built when it starts) over the affected nodes. The
     * work's part for a node that goes down is no longer waited for, unless the node is one of
     * the essential nodes, whose loss breaks the transition. A broken transition is fixed by
     * doing nothing more: what it changed is left for node-down recovery.
     */
    private abstract class TaskletTransition extends Transition {
        /**
         * A copy made at construction, kept in insertion order and unmodifiable, so later changes
         * to the caller's set don't reach it.
         */
        private final Set<NodeId> affectedNodes;
        /**
         * Held as given, not copied. Losing any of these nodes makes doOnNodeDown report
         * POSSIBLY_AFFECTED; an empty set means node loss never breaks the transition.
         */
        private final Set<NodeId> essentialNodes;
        /**
         * The tasklets created by send, grouped by destination. All access is synchronized on the
         * map itself.
         */
        private final Map<NodeId, List<Tasklets.Tasklet>> partsByNode = new LinkedHashMap<NodeId, List<Tasklets.Tasklet>>();
        
        TaskletTransition(TransitionDescriptors.TransitionDescriptor descriptor, Set<NodeId> affectedNodes, Set<NodeId> essentialNodes) {
            super(descriptor);
            this.affectedNodes = Collections.unmodifiableSet(new LinkedHashSet<NodeId>(affectedNodes));
            this.essentialNodes = essentialNodes;
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }
        
        /**
         * Called once, from doStart. It must record its expected-topology changes and return the
         * whole work as one tasklet, built from send so that every part is tracked per node.
         */
        protected abstract Tasklets.Tasklet prepare(ManagementNodeExpectedTopology canonicalTopology);
        
        @Override
        protected final void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // The tasklet runs with the callback from createCallback, through which its completion
            // reaches this transition.
            prepare(canonicalTopology).run(createCallback());
        }
        
        /**
         * Sends the message with a receipt, as a step of this transition's work.
         */
        protected Tasklets.Tasklet send(Message msg, NodeId destination, String description) {
            Tasklets.Tasklet result = TaskletHelpers.sendMessageWithReceipt(comms, msg, destination, description);
            synchronized (partsByNode) {
                // The list for a destination is created on its first send. Two sends to the same
                // TP, for example, leave one list holding two parts.
                List<Tasklets.Tasklet> parts = partsByNode.get(destination);
                if (parts == null) {
                    parts = new ArrayList<Tasklets.Tasklet>();
                    partsByNode.put(destination, parts);
                }
                parts.add(result);
            }
            return result;
        }
        
        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            // Essential nodes are checked across the whole batch first. If any of them is down,
            // the result is POSSIBLY_AFFECTED and no part is obsoleted.
            for (NodeId node : nodes) {
                if (essentialNodes.contains(node)) return EventHandleResult.POSSIBLY_AFFECTED;
            }
            synchronized (partsByNode) {
                for (NodeId node : nodes) {
                    List<Tasklets.Tasklet> parts = partsByNode.get(node);
                    if (parts != null) {
                        // Parts addressed to a lost non-essential node are marked obsolete so
                        // their receipts stop being awaited. Downed nodes that were never sent
                        // anything are ignored.
                        for (Tasklets.Tasklet part : parts) part.obsolete();
                    }
                }
            }
            return EventHandleResult.OK;
        }
        
        @Override
        protected Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            // Nothing is undone or retried here.
            return new Transition.NoopTransition();
        }
    }
    
    private Tasklets.Tasklet addProcessor(TaskletTransition t, NodeId node, Class<? extends MessageProcessor> clazz) {
        // The add-processor control message names the processor class and carries the transition
        // id.
        Message msg = BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(t.getId(), clazz);
        return t.send(msg, node, "add "+clazz.getSimpleName()+" to "+node);
    }
    
    /**
     * Every TP learns the LPP's source id, so it can deliver responses to it.
     */
    private Tasklets.Tasklet announceLppToTps(TaskletTransition t, ManagementNodeExpectedTopology canonicalTopology, SourceId lppId, NodeId lpp) {
        // One add-delta message goes to each TP in the expected topology, and all are sent in
        // parallel.
        List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
        for (NodeId tp : canonicalTopology.getAllTPs()) {
            parts.add(t.send(Dmn1MessageFactory.INSTANCE.newDownstreamSetAddDeltaMessage(t.getId(), lppId, lpp), tp, "add LPP "+lpp+" at TP "+tp));
        }
        return Tasklets.makeParallel(parts);
    }
    
    private Tasklets.Tasklet withdrawLppFromTps(TaskletTransition t, ManagementNodeExpectedTopology canonicalTopology, SourceId lppId, NodeId lpp) {
        List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
        // A null id means the expected topology has no source id for the node, as for a reverting
        // non-LPP. Then no TP is contacted and the parallel list stays empty.
        if (lppId != null) {
            for (NodeId tp : canonicalTopology.getAllTPs()) {
                parts.add(t.send(Dmn1MessageFactory.INSTANCE.newDownstreamSetRemoveDeltaMessage(t.getId(), lppId, lpp), tp, "remove LPP "+lpp+" at TP "+tp));
            }
        }
        return Tasklets.makeParallel(parts);
    }
    
    /**
     * Drops nulls and duplicates and keeps argument order. For example, nodes(m, null) gives {m},
     * and nodes(a, a) gives {a}.
     */
    private static Set<NodeId> nodes(NodeId... nodes) {
        Set<NodeId> result = new LinkedHashSet<NodeId>();
        for (NodeId node : nodes) {
            if (node != null) result.add(node);
        }
        return result;
    }
    
    /**
     * b may be null, in which case the result is just a copy of a.
     */
    private static Set<NodeId> union(Set<NodeId> a, Set<NodeId> b) {
        Set<NodeId> result = new LinkedHashSet<NodeId>(a);
        if (b != null) result.addAll(b);
        return result;
    }
    
    @Override
    public Transition newTp(final NodeId node) {
        // The node is both the only affected node and the only essential one.
        return new TaskletTransition(new TransitionDescriptors.RolloutDescriptor(node, Dmn1NodeType.TP, null), nodes(node), nodes(node)) {
            @Override
            protected Tasklets.Tasklet prepare(ManagementNodeExpectedTopology canonicalTopology) {
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.TP);
                // The LPP table is read once, when the transition starts.
                Map<SourceId, NodeId> lpps = canonicalTopology.getLppIds();
                // The proxy processor is attached before the LPP table is sent to it, so the two
                // steps run in order.
                return Tasklets.makeSequential(
                        addProcessor(this, node, ProxyNodeProcessor.class),
                        send(Dmn1MessageFactory.INSTANCE.newProxySetDownstreamRecipientsMessage(getId(), lpps), node, "set LPPs of TP "+node));
            }
        };
    }

    @Override
    public Transition newMr(final NodeId node) {
        return new TaskletTransition(new TransitionDescriptors.RolloutDescriptor(node, Dmn1NodeType.MR, null), nodes(node), nodes(node)) {
            @Override
            protected Tasklets.Tasklet prepare(ManagementNodeExpectedTopology canonicalTopology) {
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.MR);
                List<Dmn1MessageFactory.RouterUpdateEntry> entries = new ArrayList<Dmn1MessageFactory.RouterUpdateEntry>();
                // One router entry is built per current segment allocation. For example, {a→M1,
                // b→M2} gives two entries in a single update message.
                for (Map.Entry<String, NodeId> entry : canonicalTopology.getSegmentAllocations().entrySet()) {
                    entries.add(Dmn1MessageFactory.RouterUpdateEntry.create(entry.getKey(), entry.getValue()));
                }
                return Tasklets.makeSequential(
                        addProcessor(this, node, RoutingNodeProcessor.class),
                        send(Dmn1MessageFactory.INSTANCE.newRouterUpdateMessage(getId(), entries.toArray(new Dmn1MessageFactory.RouterUpdateEntry[entries.size()])), node, "set routes of MR "+node));
            }
        };
    }

    @Override
    public Transition newMediator(final NodeId node, final NodeId tp) {
        return new TaskletTransition(new TransitionDescriptors.RolloutDescriptor(node, Dmn1NodeType.M, tp), nodes(node, tp), nodes(node, tp)) {
            @Override
            protected Tasklets.Tasklet prepare(ManagementNodeExpectedTopology canonicalTopology) {
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.M);
                // The mediator's output connection is recorded as going from none to the TP.
                canonicalTopology.expectOutputConnectionChanging(node, null, tp);
                // The init message carries the TP, the resilience settings and every MR known at
                // the time of the start.
                Message init = Dmn1MessageFactory.INSTANCE.newMediatorInitMessage(getId(), appDescriptor, tp, 
                        resilienceManager.getMediationResilienceClass(), resilienceManager.getReplicationMode(), canonicalTopology.getAllMRs());
                return Tasklets.makeSequential(
                        addProcessor(this, node, MediationNodeProcessor.class),
                        send(init, node, "setup-"+Dmn1NodeType.M+"-"+node));
            }
        };
    }

    @Override
    public Transition newLpp(final NodeId node, final NodeId mr, final UseHubLpps useHubLpps, Set<NodeId> affectedNodes) {
        // The affected set is node, MR and the caller's nodes, but only node and MR are essential.
        // Losing another node just obsoletes its parts.
        return new TaskletTransition(new TransitionDescriptors.RolloutDescriptor(node, Dmn1NodeType.LPP, mr), union(nodes(node, mr), affectedNodes), nodes(node, mr)) {
            @Override
            protected Tasklets.Tasklet prepare(ManagementNodeExpectedTopology canonicalTopology) {
                // The LPP's source id is derived from its own node id, and recorded below with the
                // node as its master.
                SourceId lppId = SourceId.fromLpp(node);
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.LPP);
                canonicalTopology.expectOutputConnectionChanging(node, null, mr);
                canonicalTopology.expectLppMaster(lppId, node);
                // Only UseHubLpps.TRUE selects the hub init message; every other value sends the
                // plain LPP init.
                Message init = (useHubLpps == UseHubLpps.TRUE) ?
                        Dmn1MessageFactory.INSTANCE.newHubLppInitMessage(getId(), appDescriptor, mr, resilienceManager.getLppResilienceClass(), resilienceManager.getReplicationMode(), lppId) :
                        Dmn1MessageFactory.INSTANCE.newLppInitMessage(getId(), appDescriptor, mr, resilienceManager.getLppResilienceClass(), resilienceManager.getReplicationMode(), lppId);
                // The processor is attached first, then the TPs are told in parallel, and the init
                // message is sent last.
                return Tasklets.makeSequential(
                        addProcessor(this, node, DelegatingLppNodeProcessor.class),
                        announceLppToTps(this, canonicalTopology, lppId, node),
                        send(init, node, "setup-"+Dmn1NodeType.LPP+"-"+node));
            }
        };
    }

    @Override
    public Transition newLppBackup(final NodeId node, final NodeId mr, final UseHubLpps useHubLpps, Set<NodeId> affectedNodes) {
        // Only the backup node is essential. The MR is affected but is sent nothing, so losing it
        // returns OK.
        return new TaskletTransition(new TransitionDescriptors.RolloutDescriptor(node, Dmn1NodeType.LPP_BACKUP, mr), union(nodes(node, mr), affectedNodes), nodes(node)) {
            @Override
            protected Tasklets.Tasklet prepare(ManagementNodeExpectedTopology canonicalTopology) {
                // No source id is recorded and no TP is told, unlike newLpp.
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.LPP_BACKUP);
                canonicalTopology.expectOutputConnectionChanging(node, null, mr);
                Message init = (useHubLpps == UseHubLpps.TRUE) ?
                        Dmn1MessageFactory.INSTANCE.newHubLppBackupInitMessage(getId(), appDescriptor, mr, resilienceManager.getLppResilienceClass(), resilienceManager.getReplicationMode()) :
                        Dmn1MessageFactory.INSTANCE.newLppBackupInitMessage(getId(), appDescriptor, mr, resilienceManager.getLppResilienceClass(), resilienceManager.getReplicationMode());
                return Tasklets.makeSequential(
                        addProcessor(this, node, DelegatingLppNodeProcessor.class),
                        send(init, node, "setup-"+Dmn1NodeType.LPP_BACKUP+"-"+node));
            }
        };
    }

    @Override
    public Transition newBot(final NodeId node, final NodeId hub, Set<NodeId> affectedNodes) {
        return new TaskletTransition(new TransitionDescriptors.RolloutDescriptor(node, Dmn1NodeType.SATELLITE_BOT, hub), union(nodes(node, hub), affectedNodes), nodes(node, hub)) {
            @Override
            protected Tasklets.Tasklet prepare(ManagementNodeExpectedTopology canonicalTopology) {
                // The source id goes into the satellite init message, but it is neither announced
                // to TPs nor recorded as an LPP master.
                SourceId lppId = SourceId.fromLpp(node);
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.SATELLITE_BOT);
                canonicalTopology.expectOutputConnectionChanging(node, null, hub);
                return Tasklets.makeSequential(
                        addProcessor(this, node, DelegatingLppNodeProcessor.class),
                        send(Dmn1MessageFactory.INSTANCE.newSatelliteLppInitMessage(getId(), appDescriptor, hub, lppId), node, "setup-"+Dmn1NodeType.SATELLITE_BOT+"-"+node));
            }
        };
    }

    /**
     * The external node already runs its LPP processor; it is only announced to the TPs and
     * initialised, with the addresses of this management node.
     */
    @Override
    public Transition registerExternalLpp(final NodeId node, final NodeId mr, Set<NodeId> affectedNodes) {
        return new TaskletTransition(new TransitionDescriptors.RegisterExternalLppDescriptor(node, mr), union(nodes(node, mr), affectedNodes), nodes(node, mr)) {
            @Override
            protected Tasklets.Tasklet prepare(ManagementNodeExpectedTopology canonicalTopology) {
                SourceId lppId = SourceId.fromLpp(node);
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.LPP);
                canonicalTopology.expectOutputConnectionChanging(node, null, mr);
                canonicalTopology.expectLppMaster(lppId, node);
                // Unlike the other LPP inits, this one carries no application descriptor. It does
                // carry the manager and monitor nodes from the expected topology.
                Message init = Dmn1MessageFactory.INSTANCE.newExternalLppInitMessage(getId(), mr, resilienceManager.getLppResilienceClass(), resilienceManager.getReplicationMode(), 
                        canonicalTopology.getManagerNode(), canonicalTopology.getMonitorNode(), lppId);
                // There is no add-processor step, and the TP announcement comes before the init
                // message.
                return Tasklets.makeSequential(
                        announceLppToTps(this, canonicalTopology, lppId, node),
                        send(init, node, "setup-external-"+Dmn1NodeType.LPP+"-"+node));
            }
        };
    }

    /**
     * The TPs forget the LPP, and the LPP leaves both topologies; nothing is sent to the LPP.
     */
    @Override
    public Transition unregisterExternalLpp(final NodeId node) {
        // The essential set is empty, so losing the node only obsoletes the TP withdrawals
        // addressed to it, if any.
        return new TaskletTransition(new TransitionDescriptors.UnregisterExternalLppDescriptor(node), nodes(node), Collections.<NodeId>emptySet()) {
            @Override
            protected Tasklets.Tasklet prepare(ManagementNodeExpectedTopology canonicalTopology) {
                // The source id is read and the withdrawal built before expectNodeRemoving is
                // called.
                SourceId lppId = canonicalTopology.getLppId(node);
                Tasklets.Tasklet result = withdrawLppFromTps(this, canonicalTopology, lppId, node);
                canonicalTopology.expectNodeRemoving(node);
                // The observed topology drops the node at start, before any TP has confirmed.
                networkInfo.nodeRemoved(node);
                return result;
            }
        };
    }

    /**
     * The segments become known (unallocated) in the observed topology, whose listeners hear of
     * them.
     */
    @Override
    public Transition newSegments(final Collection<? extends SegmentSummary> segments) {
        // This is a plain Transition with no affected nodes; it finishes inside doStart.
        return new Transition(new TransitionDescriptors.NewSegmentsDescriptor(segments)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return Collections.emptySet();
            }
            @Override
            protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                for (SegmentSummary segment : segments) {
                    // A segment whose uid segmentInfo already has is logged and skipped, not
                    // re-added.
                    if (segmentInfo.hasSegment(segment.getUid())) {
                        LOG.info("Segment "+segment.getUid()+" already known; not adding again");
                    } else {
                        networkInfo.segmentAdded(segment);
                    }
                }
                // Success is reported at once, since no message is sent.
                onSuccess();
            }
            @Override
            protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
                return EventHandleResult.OK;
            }
        };
    }

    /**
     * The mediator creates the segments, then every MR routes them to it.
     */
    @Override
    public Transition allocateSegments(final NodeId mediator, final Set<String> segments, Set<NodeId> affectedNodes) {
        // Only the mediator is essential. A lost MR just has its route delta obsoleted.
        return new TaskletTransition(new TransitionDescriptors.AllocateSegmentsDescriptor(mediator, segments), union(nodes(mediator), affectedNodes), nodes(mediator)) {
            @Override
            protected Tasklets.Tasklet prepare(ManagementNodeExpectedTopology canonicalTopology) {
                // Every segment is recorded as allocated to the mediator before any message is
                // sent.
                for (String segment : segments) {
                    canonicalTopology.expectSegmentAllocation(segment, mediator);
                }
                List<Tasklets.Tasklet> routes = new ArrayList<Tasklets.Tasklet>();
                // One route delta per MR known at start. With two MRs, for example, that is one
                // mediator message followed by two parallel deltas.
                for (NodeId mr : canonicalTopology.getAllMRs()) {
                    routes.add(send(Dmn1MessageFactory.INSTANCE.newRouterUpdateMessageDelta(getId(), mediator, segments), mr, "route segments to "+mediator+" at MR "+mr));
                }
                return Tasklets.makeSequential(
                        send(Dmn1MessageFactory.INSTANCE.newMediatorAddSegmentMessage(getId(), segments), mediator, "M add segment entry"),
                        Tasklets.makeParallel(routes));
            }
        };
    }

    /**
     * The node drops its role. An LPP is first withdrawn from the TPs.
     */
    @Override
    public Transition revert(final NodeId node) {
        // The type is read from the observed topology when the transition is built, is null for an
        // unknown node, and is used only in the descriptor.
        Dmn1NodeType type = (networkInfo.contains(node)) ? networkInfo.getType(node) : null;
        return new TaskletTransition(new TransitionDescriptors.RevertDescriptor(node, type), nodes(node), nodes(node)) {
            @Override
            protected Tasklets.Tasklet prepare(ManagementNodeExpectedTopology canonicalTopology) {
                // A null id means the node is not an LPP, so the withdrawal step sends nothing.
                SourceId lppId = canonicalTopology.getLppId(node);
                Tasklets.Tasklet withdraw = withdrawLppFromTps(this, canonicalTopology, lppId, node);
                canonicalTopology.expectNodeReverting(node);
                // The observed topology marks the node SPARE at start, before the node confirms
                // the revert.
                networkInfo.nodeTypeChanging(node, Dmn1NodeType.SPARE);
                // The TP withdrawals complete before the revert message is sent to the node.
                return Tasklets.makeSequential(
                        withdraw,
                        send(BasicControlMessageFactory.INSTANCE.newRevertMessage(getId()), node, "revert-node-"+node));
            }
        };
    }

    /**
     * As the resilience manager sets backups.
     */
    @Override
    public Transition changeSegmentBackups(NodeId node, Set<NodeId> newBackups) {
        // The returned transition is built entirely by the resilience manager, not as a
        // TaskletTransition here.
        return resilienceManager.newChangeSegmentBackupsTransition(node, newBackups);
    }

    @Override
    public Transition changeLppBackups(NodeId master, Set<NodeId> newBackups) {
        // Built entirely by the resilience manager, as changeSegmentBackups is.
        return resilienceManager.newChangeLppBackupsTransition(master, newBackups);
    }
}
