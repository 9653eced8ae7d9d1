/*
 * Turns resilience decisions into transitions for the plumber to run. Each recovery class plans in
 * its constructor from the expected topology while the failed node is still recorded, then writes
 * the expected outcome into the canonical topology in doStart. Its work is a sequence or parallel
 * set of tasklets that send control messages through SimpleNodeComms with receipts. Most steps are
 * built lazily, so each one reads the topology and state as earlier steps left them.
 * ResilienceTransition records which nodes each send targets, so a node-down either marks those
 * sends obsolete or, for an essential node, reports the transition as possibly affected.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.network.control.resilience.api.ResilienceStrategy;
import com.soltator.monterey.network.deployment.ResilienceConfig;
import com.soltator.monterey.network.deployment.ResilienceMode;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.checkpoint.CheckpointResilienceLppProcessor;
import com.soltator.monterey.network.resilience.checkpoint.CheckpointResilienceMediationProcessor;
import com.soltator.monterey.network.resilience.lossless.LosslessResilienceLppProcessor;
import com.soltator.monterey.network.resilience.lossless.LosslessResilienceMediationProcessor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.network.resilience.noop.NoopResilienceLppProcessor;
import com.soltator.monterey.network.resilience.noop.NoopResilienceMediationProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.executors.Tasklets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resilience at the management node: which resilience processors the LPPs and mediators run (from
 * the deployment's {@link ResilienceMode}), which nodes back up which masters, and how the network
 * recovers when the node-down detector reports a node gone.
 * <p>
 * Masters replicate to backups: a mediator's segments to other mediators, an LPP to LPP-backup
 * nodes. The backups are chosen by the {@link ResilienceStrategy} from the live nodes of the
 * expected topology, and each master is told its full backup list (it answers once its new backups
 * hold its state). With mode NONE there are no backups.
 * <p>
 * Recovery of a failed node ({@link #newFailureRecoveryTransition(NodeId)}):
 * <ul>
 *   <li>mediator: its segments are promoted at a live backup (state kept) or, when there is none,
 *       recreated empty at another mediator (state lost); the MRs route the segments to their new
 *       mediators, stale backups are discarded, the masters are told of the node-down (lossless
 *       LPPs resend what was not acknowledged) and the mediators' backups are re-assigned;
 *   <li>LPP: a live backup is promoted (the TPs deliver its responses to the new node), or its
 *       state is reported lost; satellites move to another hub;
 *   <li>MR or TP: every node sending through it is switched to an alternative router;
 *   <li>LPP backup: the masters it backed up are given other backups.
 * </ul>
 * The {@link DisasterListener} hears what was recovered and what was lost, too little resilience
 * when there are not enough nodes for the backups wanted, and failures that could not be
 * recovered.
 */
class ResilienceManager implements NetworkRecovery {

    private static final Logger LOG = Loggers.getLogger(ResilienceManager.class);

    /**
     * A failed recovery step, or a node that could not be recovered.
     */
    public static class RecoveryException extends Exception {
        private static final long serialVersionUID = -4101868937017006453L;
        
        public RecoveryException(String msg) {
            super(msg);
        }
    }
    
    /**
     * Recovery of a segment whose handover between two mediators failed.
     */
    public static class SegmentHandoverRecoveryDescriptor extends TransitionDescriptors.TransitionDescriptor {
        private static final long serialVersionUID = -1208398893813962207L;
        
        private final String segment;
        private final NodeId oldMediator;
        private final NodeId newMediator;
        private final BasicControlMessageFactory.TransitionId failedHandoverId;
        
        /**
         * Copies the segment, both mediators and the failed handover's id out of the failed
         * descriptor. HandoverRecovery passes that id to its base as the superseded transition and
         * names it again in the abort messages sent to the MRs and LPPs.
         */
        public SegmentHandoverRecoveryDescriptor(TransitionDescriptors.SegmentHandoverDescriptor failedHandover) {
            this.segment = failedHandover.getSegment();
            this.oldMediator = failedHandover.getOldMediator();
            this.newMediator = failedHandover.getNewMediator();
            this.failedHandoverId = failedHandover.getId();
        }
        
        public String getSegment() {
            return segment;
        }
        
        public NodeId getOldMediator() {
            return oldMediator;
        }
        
        public NodeId getNewMediator() {
            return newMediator;
        }
        
        public BasicControlMessageFactory.TransitionId getFailedHandoverId() {
            return failedHandoverId;
        }
        
        @Override public String getKind() {
            return "segment-handover-recovery";
        }
        
        /**
         * Lists each mediator once, old first, leaving out nulls. old=A, new=B gives [A, B];
         * old=A, new=A gives [A]; old=null, new=B gives [B].
         */
        @Override public Collection<NodeId> getNodes() {
            List<NodeId> result = new ArrayList<NodeId>();
            if (oldMediator != null) result.add(oldMediator);
            if (newMediator != null && !newMediator.equals(oldMediator)) result.add(newMediator);
            return result;
        }
        
        @Override protected String describeDetails() {
            return "segment="+segment+"; old="+oldMediator+"; new="+newMediator+"; failed="+failedHandoverId.getTransitionIdAsString();
        }
    }
    
    /**
     * The backups of all masters are brought into line with the strategy.
     */
    public static class BackupsRebalanceDescriptor extends TransitionDescriptors.TransitionDescriptor {
        private static final long serialVersionUID = 5634716934402766164L;

        @Override public String getKind() {
            return "backups-rebalance";
        }
    }
    
    private final BasicNode node;
    /**
     * Read for planning (types, liveness, segments, backups, inputs) and also written as steps are
     * reached: expected backups in changeBackups, and the segment move or unallocation in
     * HandoverRecovery. Each transition's doStart writes into the canonicalTopology it is given.
     */
    private final ManagementNodeExpectedTopology expectedTopology;
    private final ResilienceConfig config;
    private final SimpleNodeComms comms;
    /**
     * Asked for every placement. The single-node pick methods below wrap each call so that an
     * exception or an unusable answer falls back to the first candidate; pickBackupsChanges only
     * replaces a null answer.
     */
    private final ResilienceStrategy strategy;
    /**
     * Reached only through checkResilience and reportSafely, both of which log and swallow its
     * RuntimeExceptions.
     */
    private final DisasterListener disasterListener;
    
    /**
     * The backup count last reported as too low for each master, so a shortfall is reported once
     * (and again only if it changes).
     */
    private final Map<NodeId, Integer> reportedInsufficientResilience = new ConcurrentHashMap<NodeId, Integer>();

    /**
     * Only config is checked for null, since its mode and numReplicas are read by almost every
     * method; the other collaborators are stored as given.
     */
    ResilienceManager(BasicNode node, ManagementNodeExpectedTopology expectedTopology, ResilienceConfig config, SimpleNodeComms comms, ResilienceStrategy strategy, DisasterListener disasterListener) {
        if (config == null) throw new NullPointerException("Resilience config must not be null");
        this.node = node;
        this.expectedTopology = expectedTopology;
        this.config = config;
        this.comms = comms;
        this.strategy = strategy;
        this.disasterListener = disasterListener;
    }
    
    // ------------------------------------------------------------------------------------------
    // Configuration

    ResilienceConfig getResilienceConfig() {
        return config;
    }
    
    ResilienceMode getMode() {
        return config.mode;
    }
    
    /**
     * The number of backups wanted for each master (0 for NONE).
     */
    int getNumReplicas() {
        return config.numReplicas;
    }
    
    ResilienceReplicationMode getReplicationMode() {
        return config.replicationMode;
    }
    
    private boolean isResilient() {
        // Both conditions are needed. CHECKPOINT or LOSSLESS with numReplicas 0 is not resilient:
        // as with NONE, no backups are picked, no backup is promoted and no shortfall is reported.
        return config.mode != ResilienceMode.NONE && config.numReplicas > 0;
    }

    /**
     * The resilience processor an LPP (or LPP backup) is initialised with.
     */
    Class<? extends ResilienceProcessor.LppResilienceProcessor> getLppResilienceClass() {
        // The default branch throws for any mode without a case here; a null mode throws
        // NullPointerException from the switch itself.
        switch (config.mode) {
        case NONE: return NoopResilienceLppProcessor.class;
        case CHECKPOINT: return CheckpointResilienceLppProcessor.class;
        case LOSSLESS: return LosslessResilienceLppProcessor.class;
        default: throw new IllegalStateException("Unknown resilience mode "+config.mode);
        }
    }
    
    /**
     * The resilience processor a mediator is initialised with.
     */
    Class<? extends ResilienceProcessor.MediationResilienceProcessor> getMediationResilienceClass() {
        // Uses the same mode mapping as getLppResilienceClass, so LPPs and mediators always get
        // processors of the same kind.
        switch (config.mode) {
        case NONE: return NoopResilienceMediationProcessor.class;
        case CHECKPOINT: return CheckpointResilienceMediationProcessor.class;
        case LOSSLESS: return LosslessResilienceMediationProcessor.class;
        default: throw new IllegalStateException("Unknown resilience mode "+config.mode);
        }
    }
    
    // ------------------------------------------------------------------------------------------
    // Choosing nodes

    /**
     * Picks a router for the subject other than its current one (used when a switchover broke):
     * the live nodes that a node of that type may send to, excluding the subject itself.
     * 
     * @return null if there is no candidate
     */
    NodeId pickAlternativeTarget(NodeId subject, Dmn1NodeType subjectType) {
        // Passes no extra exclusion; contender.equals(null) is false, so only the subject is left
        // out.
        return pickAlternativeTarget(subject, subjectType, null);
    }
    
    private NodeId pickAlternativeTarget(NodeId subject, Dmn1NodeType subjectType, NodeId excluded) {
        // Candidates are the believed-up nodes from getAllNodes, in its order, other than the
        // subject and the excluded node, whose type is still known and which the subject's type
        // accepts through isValidTarget.
        Collection<NodeId> candidates = new ArrayList<NodeId>();
        for (NodeId contender : expectedTopology.getAllNodes()) {
            if (contender.equals(subject) || contender.equals(excluded) || !expectedTopology.isBelievedUp(contender)) continue;
            Dmn1NodeType contenderType = typeOf(contender);
            if (contenderType != null && subjectType.isValidTarget(contenderType)) {
                candidates.add(contender);
            }
        }
        // With no candidate the strategy is not consulted at all and null is returned;
        // RouterRecovery records such a subject as stranded.
        if (candidates.isEmpty()) {
            return null;
        }
        NodeId result = null;
        try {
            // The strategy is asked only while the subject is still in the expected topology. A
            // strategy exception is logged and, like a null answer, falls back to the first
            // candidate in topology order.
            if (expectedTopology.contains(subject)) {
                result = strategy.pickAlternativeTarget(subject, subjectType, candidates);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Resilience strategy failed to pick alternative target for "+subject+"; using first candidate", e);
        }
        return (result != null) ? result : candidates.iterator().next();
    }
    
    /**
     * Returns null only when there are no candidates. The strategy is asked only while the failed
     * mediator is still expected, and its answer is used only if it is one of the candidates. With
     * candidates [B, C], an answer of D, a null answer or an exception all give B.
     */
    private NodeId pickPromotableMediator(NodeId failedMediator, Collection<NodeId> candidates) {
        if (candidates.isEmpty()) return null;
        NodeId result = null;
        try {
            if (expectedTopology.contains(failedMediator)) {
                result = strategy.pickPromotableMediator(failedMediator, candidates);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Resilience strategy failed to pick promotable mediator for "+failedMediator+"; using first candidate", e);
        }
        return (result != null && candidates.contains(result)) ? result : candidates.iterator().next();
    }
    
    /**
     * Follows the same fallback rules as the failed-mediator variant, but is keyed by segment and
     * asks the strategy whatever the topology holds. Used to place recreated segments and the
     * segment of a failed handover.
     */
    private NodeId pickPromotableMediator(String segment, Collection<NodeId> candidates) {
        if (candidates.isEmpty()) return null;
        NodeId result = null;
        try {
            result = strategy.pickPromotableMediator(segment, candidates);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Resilience strategy failed to pick mediator for segment "+segment+"; using first candidate", e);
        }
        return (result != null && candidates.contains(result)) ? result : candidates.iterator().next();
    }
    
    /**
     * Follows the same rules as the failed-mediator picker. Returns null only when the LPP has no
     * live backup; otherwise the strategy's answer if it is a candidate, else the first candidate.
     */
    private NodeId pickPromotableLpp(NodeId failedLpp, Collection<NodeId> candidates) {
        if (candidates.isEmpty()) return null;
        NodeId result = null;
        try {
            if (expectedTopology.contains(failedLpp)) {
                result = strategy.pickPromotableLpp(failedLpp, candidates);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Resilience strategy failed to pick promotable LPP for "+failedLpp+"; using first candidate", e);
        }
        return (result != null && candidates.contains(result)) ? result : candidates.iterator().next();
    }
    
    /**
     * Called once for each live satellite of the failed LPP, always with the same candidates. With
     * no other live LPP it returns null, and that satellite is left without a new hub.
     */
    private NodeId pickAlternativeLppHub(NodeId failedLpp, Collection<NodeId> candidates) {
        if (candidates.isEmpty()) return null;
        NodeId result = null;
        try {
            if (expectedTopology.contains(failedLpp)) {
                result = strategy.pickAlternativeLppHub(failedLpp, candidates);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Resilience strategy failed to pick alternative hub for "+failedLpp+"; using first candidate", e);
        }
        return (result != null && candidates.contains(result)) ? result : candidates.iterator().next();
    }

    /**
     * The backup changes the strategy wants for the live mediators (each backed up by other
     * mediators): master to its full new backup set, only for masters whose set changes. Empty for
     * mode NONE.
     */
    Map<NodeId, Set<NodeId>> pickMediatorBackupsChanges() {
        // Mediators back each other up, so the backup type equals the master type, and each master
        // is removed from its own contenders. No master is excluded here.
        return pickBackupsChanges(Dmn1NodeType.M, Collections.<NodeId>emptySet());
    }
    
    /**
     * As {@link #pickMediatorBackupsChanges()}, for the live LPPs, backed up by LPP-backup nodes.
     */
    Map<NodeId, Set<NodeId>> pickLppBackupsChanges() {
        return pickBackupsChanges(Dmn1NodeType.LPP, Collections.<NodeId>emptySet());
    }
    
    /**
     * Maps every live, non-excluded master to all live nodes of the backup type except itself; the
     * strategy then returns only the masters whose backups should change. Live mediators M1, M2,
     * M3 give M1→{M2, M3}, M2→{M1, M3}, M3→{M1, M2}. LPPs L1, L2 with backups B1, B2 give each LPP
     * {B1, B2}. A null answer counts as no change; a strategy exception is not caught here.
     */
    private Map<NodeId, Set<NodeId>> pickBackupsChanges(Dmn1NodeType masterType, Collection<NodeId> excludedMasters) {
        if (!isResilient()) {
            return Collections.emptyMap();
        }
        Map<NodeId, Set<NodeId>> mastersAndContenders = new LinkedHashMap<NodeId, Set<NodeId>>();
        Collection<NodeId> backupCandidates = liveNodesOfType(backupTypeFor(masterType));
        for (NodeId master : liveNodesOfType(masterType)) {
            if (excludedMasters.contains(master)) continue;
            Set<NodeId> contenders = new LinkedHashSet<NodeId>(backupCandidates);
            contenders.remove(master);
            mastersAndContenders.put(master, contenders);
        }
        if (mastersAndContenders.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<NodeId, Set<NodeId>> result = (masterType == Dmn1NodeType.M) ? 
                strategy.pickMediatorBackupsChanges(mastersAndContenders) : 
                strategy.pickLppBackupsChanges(mastersAndContenders);
        return (result != null) ? result : Collections.<NodeId, Set<NodeId>>emptyMap();
    }
    
    /**
     * Only M backs itself up; any other master type maps to LPP_BACKUP, and callers here pass only
     * M or LPP.
     */
    private static Dmn1NodeType backupTypeFor(Dmn1NodeType masterType) {
        return (masterType == Dmn1NodeType.M) ? Dmn1NodeType.M : Dmn1NodeType.LPP_BACKUP;
    }

    /**
     * Live nodes of exactly that type (a JMS broker is not an MR or TP here).
     */
    private Collection<NodeId> liveNodesOfType(Dmn1NodeType type, NodeId... excluding) {
        Collection<NodeId> result = new ArrayList<NodeId>();
        List<NodeId> excluded = Arrays.asList(excluding);
        for (NodeId contender : expectedTopology.getAllOfType(type)) {
            if (excluded.contains(contender) || !expectedTopology.isBelievedUp(contender)) continue;
            if (typeOf(contender) == type) result.add(contender);
        }
        return result;
    }
    
    /**
     * The masters of the given type that have the node among their backups.
     */
    private Set<NodeId> mastersBackedUpBy(NodeId backup, Dmn1NodeType masterType) {
        // Reads the backup lists recorded in the expected topology, whether or not each master is
        // up. A master equal to the backup is skipped, so a mediator is never counted as backing
        // itself up.
        Set<NodeId> result = new LinkedHashSet<NodeId>();
        for (NodeId master : expectedTopology.getAllOfType(masterType)) {
            if (!master.equals(backup) && expectedTopology.getBackupNodesFor(master).contains(backup)) {
                result.add(master);
            }
        }
        return result;
    }
    
    /**
     * Callers treat null as not a candidate, or in newFailureRecoveryTransition as an unknown
     * node.
     */
    private Dmn1NodeType typeOf(NodeId node) {
        try {
            return expectedTopology.getType(node);
        } catch (IllegalArgumentException e) {
            return null; // no longer expected
        }
    }
    
    /**
     * Reports a master with fewer backups than wanted, once for each shortfall.
     */
    private void checkResilience(NodeId master, Dmn1NodeType masterType, int numBackups) {
        // Without resilience nothing is ever reported. Reaching the wanted count clears the
        // record, so a later shortfall is reported afresh.
        if (!isResilient()) return;
        if (numBackups >= config.numReplicas) {
            reportedInsufficientResilience.remove(master);
            return;
        }
        // put returns the earlier count, so recording and comparing happen in one call. With
        // numReplicas 2: one backup is reported, one again is silent, zero is reported, two clears
        // the entry, and one after that is reported again.
        Integer previous = reportedInsufficientResilience.put(master, numBackups);
        if (previous == null || previous.intValue() != numBackups) {
            LOG.warning("Insufficient resilience: master="+master+"; type="+masterType+"; backups="+numBackups+"; desired="+config.numReplicas);
            // A listener failure is logged and swallowed, so a shortfall report never fails the
            // step or transition that checked it.
            try {
                // As ManagementNode's listener reads them: available count, then desired count
                if (masterType == Dmn1NodeType.M) {
                    disasterListener.onInsufficientMediatorResilience(master, numBackups, config.numReplicas);
                } else {
                    disasterListener.onInsufficientLppResilience(master, numBackups, config.numReplicas);
                }
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Disaster listener failed on insufficient resilience of "+master, e);
            }
        }
    }
    
    // ------------------------------------------------------------------------------------------
    // Transitions offered to the plumber

    /**
     * Sets the backups of the segments mastered at the mediator.
     */
    Transition newChangeSegmentBackupsTransition(NodeId mediator, Set<NodeId> newBackups) {
        return newChangeBackupsTransition(mediator, Dmn1NodeType.M, newBackups);
    }
    
    /**
     * Sets the backups of the LPP.
     */
    Transition newChangeLppBackupsTransition(NodeId lpp, Set<NodeId> newBackups) {
        return newChangeBackupsTransition(lpp, Dmn1NodeType.LPP, newBackups);
    }
    
    /**
     * The master is essential, so losing it breaks the transition instead of the send simply being
     * skipped. The shortfall check uses the requested set before any message is sent, and the
     * master is not forced to republish.
     */
    private Transition newChangeBackupsTransition(final NodeId master, final Dmn1NodeType type, final Set<NodeId> newBackups) {
        return new ResilienceTransition(new TransitionDescriptors.ChangeBackupsDescriptor(master, type, newBackups)) {
            @Override
            protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                essential(master);
                checkResilience(master, type, newBackups.size());
                run(changeBackups(this, master, newBackups, false));
            }
        };
    }
    
    /**
     * Gives every live master (LPP and mediator) the backups the strategy wants, reporting
     * masters left with fewer backups than configured. Run it after the network changed, e.g.
     * after a rollout.
     */
    Transition newBackupsRebalanceTransition() {
        // Rebalances both master types in parallel with no excluded or forced masters, so only the
        // strategy's changes are sent; each failing change is tolerated inside rebalanceBackups.
        return new ResilienceTransition(new BackupsRebalanceDescriptor()) {
            @Override
            protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                run(Tasklets.makeParallel(
                        rebalanceBackups(this, Dmn1NodeType.M, Collections.<NodeId>emptySet(), Collections.<NodeId>emptySet()),
                        rebalanceBackups(this, Dmn1NodeType.LPP, Collections.<NodeId>emptySet(), Collections.<NodeId>emptySet())));
            }
        };
    }
    
    /**
     * Builds the recovery of the failed node, planned from the expected topology as it is now.
     * Call it before the failed node is removed from the expected topology (its segments, backups
     * and inputs are read here); the transition itself records the node as down when it starts.
     * An unknown node gives a no-op.
     */
    @Override
    public Transition newFailureRecoveryTransition(NodeId failedNode) {
        // A node that typeOf cannot resolve gets a no-op, since its recovery would need the
        // segments, backups and inputs recorded for it.
        Dmn1NodeType type = typeOf(failedNode);
        if (type == null) {
            LOG.info("No recovery for node not in expected topology: "+failedNode);
            return new Transition.NoopTransition();
        }
        if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
            DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION planning recovery of failed "+type+" "+failedNode);
        }
        // Mediators, LPPs and the two router types each have their own recovery. Every other type,
        // including LPP_BACKUP, JMS_BROKER and SATELLITE_BOT, goes to OtherNodeRecovery.
        switch (type) {
        case M:
            return new MediatorRecovery(failedNode);
        case LPP:
            return new LppRecovery(failedNode);
        case MR:
        case TP:
            return new RouterRecovery(failedNode, type);
        default:
            return new OtherNodeRecovery(failedNode, type);
        }
    }
    
    /**
     * Builds the recovery of a segment whose handover failed (for example because one of the two
     * mediators went down): the segment ends up mastered by one mediator, keeping its state if a
     * live mediator still masters it or holds a backup of it, and routers and LPPs abandon the
     * failed handover. Meant as the fixing transition of a failed handover.
     */
    Transition newSegmentHandoverRecoveryTransition(TransitionDescriptors.SegmentHandoverDescriptor failedHandover) {
        return new HandoverRecovery(failedHandover);
    }
    
    // ------------------------------------------------------------------------------------------
    // Steps

    /**
     * Creates tasklets on demand, when the step is reached.
     */
    private interface TaskletFactory {
        Tasklets.Tasklet newTasklet();
    }
    
    /**
     * The factory is called each time the tasklet runs, so a step built in doStart reads topology
     * and state as earlier steps in a sequence left them. For example, MediatorRecovery's
     * republish step reads the promotion target's backups only after the rebalance before it has
     * run.
     */
    private static Tasklets.Tasklet lazy(final String description, final TaskletFactory factory) {
        return new Tasklets.Tasklet(description) {
            @Override
            public void doRun(Callback callback) {
                factory.newTasklet().run(callback);
            }
        };
    }
    
    /**
     * Logs any failure at INFO and reports success instead, so one failed send does not fail the
     * parallel or sequential group around it. The error is not passed on.
     */
    private static Tasklets.Tasklet tolerant(final Tasklets.Tasklet tasklet, final String description) {
        return new Tasklets.Tasklet(description) {
            @Override
            public void doRun(final Callback callback) {
                tasklet.run(new Callback() {
                    @Override public void onSuccess() {
                        callback.onSuccess();
                    }
                    @Override public void onFailure(Throwable error) {
                        LOG.log(Level.INFO, "Resilience step failed; continuing: "+description, error);
                        callback.onSuccess();
                    }
                });
            }
        };
    }
    
    /**
     * Tells the master its full list of backups, and waits for the master to confirm its backups
     * hold its state. With forceRepublish every backup is sent the master's whole state again.
     */
    private Tasklets.Tasklet changeBackups(final ResilienceTransition t, final NodeId master, final Set<NodeId> newBackups, final boolean forceRepublish) {
        // Built only when reached: the expected backups are recorded at that point, and a fresh
        // correlation id ties the master's response to this request. failIfFalse is true, so a
        // master answering false fails the step; a master already down makes the step succeed
        // without sending.
        return lazy("change-backups("+master+")", new TaskletFactory() {
            @Override public Tasklets.Tasklet newTasklet() {
                expectedTopology.expectBackupsChanging(master, newBackups);
                String correlationId = StringUtils.makeRandomId(8);
                Dmn1MessageFactory.BackupAddressesRecord record = Dmn1MessageFactory.BackupAddressesRecord.newSnapshot(newBackups);
                Message msg = forceRepublish ?
                        Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListForcingRePublishMessage(t.getId(), record, correlationId) :
                        Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListMessage(t.getId(), record, correlationId);
                return t.sendExpectingResult(msg, master, "set backups of "+master+" to "+newBackups, 
                        Dmn1MessageFactory.CHANGE_BACKUP_ADDRESS_LIST_RESPONSE_TYPE, correlationId, null, true);
            }
        });
    }

    /**
     * Brings the backups of the live masters of the type in line with the strategy, skipping the
     * excluded masters. The forced masters are sent their backup list even if it looks unchanged:
     * a master whose backup went down must be told, or it waits for that backup's acks.
     */
    private Tasklets.Tasklet rebalanceBackups(final ResilienceTransition t, final Dmn1NodeType masterType, final Collection<NodeId> excludedMasters, final Collection<NodeId> forcedMasters) {
        return lazy("rebalance-"+masterType+"-backups", new TaskletFactory() {
            @Override public Tasklets.Tasklet newTasklet() {
                // Checked again at run time: with no resilience, nothing is sent and no shortfall
                // is checked.
                if (!isResilient()) {
                    return Tasklets.noopTasklet();
                }
                // Copied so that forced masters can be added without changing the map the strategy
                // returned.
                Map<NodeId, Set<NodeId>> changes = new LinkedHashMap<NodeId, Set<NodeId>>(pickBackupsChanges(masterType, excludedMasters));
                // A forced master that the strategy left unchanged is sent its current recorded
                // backups, unless it is excluded or down. If mediator M1 lost backup M2 and the
                // strategy changes only M3, the changes become {M3→its new set, M1→M1's current
                // backups}.
                for (NodeId master : forcedMasters) {
                    if (!changes.containsKey(master) && !excludedMasters.contains(master) && expectedTopology.isBelievedUp(master)) {
                        changes.put(master, expectedTopology.getBackupNodesFor(master));
                    }
                }
                // Every live, non-excluded master is checked against the backups it will have
                // after this step, changed or not, so shortfalls are reported even for masters
                // whose backups do not change.
                for (NodeId master : liveNodesOfType(masterType)) {
                    if (excludedMasters.contains(master)) continue;
                    Set<NodeId> backups = changes.containsKey(master) ? changes.get(master) : expectedTopology.getBackupNodesFor(master);
                    checkResilience(master, masterType, backups.size());
                }
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION "+t.getId()+" changing "+masterType+" backups: "+changes);
                }
                List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
                for (Map.Entry<NodeId, Set<NodeId>> change : changes.entrySet()) {
                    // Each change is tolerant, so one master failing neither stops the others nor
                    // fails the transition; each gets its own copy of its backup set.
                    parts.add(tolerant(changeBackups(t, change.getKey(), new LinkedHashSet<NodeId>(change.getValue()), false), "change backups of "+change.getKey()));
                }
                return Tasklets.makeParallel(parts);
            }
        });
    }
    
    /**
     * The MRs route the segments to their new mediators.
     */
    private Tasklets.Tasklet routerUpdates(final ResilienceTransition t, final Map<String, NodeId> allocations) {
        return lazy("router-update-recovery", new TaskletFactory() {
            @Override public Tasklets.Tasklet newTasklet() {
                List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
                // No allocation means no message. The snapshot makes every MR receive the same
                // map, even if allocations changes while the sends are being built.
                if (!allocations.isEmpty()) {
                    Map<String, NodeId> snapshot = new LinkedHashMap<String, NodeId>(allocations);
                    for (NodeId mr : liveNodesOfType(Dmn1NodeType.MR)) {
                        // Each MR's update is tolerant, so an MR that fails to answer still lets
                        // the other MRs and the later steps go ahead.
                        parts.add(tolerant(t.send(Dmn1MessageFactory.INSTANCE.newRouterUpdateRecoveryMessage(t.getId(), snapshot), mr, "route recovered segments at MR "+mr), 
                                "router-update at "+mr));
                    }
                }
                return Tasklets.makeParallel(parts);
            }
        });
    }
    
    /**
     * Tells the live masters (LPPs and mediators) that the node went down; a lossless master then
     * resends what was not acknowledged. Sent once traffic has been re-routed.
     */
    private Tasklets.Tasklet nodeDownNotifications(final ResilienceTransition t, final NodeId failedNode, final Dmn1NodeType type) {
        return lazy("node-down-notifications("+failedNode+")", new TaskletFactory() {
            @Override public Tasklets.Tasklet newTasklet() {
                List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
                // A set, so no node is told twice; the failed node is removed in case it is still
                // counted as live.
                Collection<NodeId> recipients = new LinkedHashSet<NodeId>(liveNodesOfType(Dmn1NodeType.LPP));
                recipients.addAll(liveNodesOfType(Dmn1NodeType.M));
                recipients.remove(failedNode);
                for (NodeId recipient : recipients) {
                    // sendIgnoringErrors, so a master that fails to answer does not fail the
                    // recovery.
                    parts.add(t.sendIgnoringErrors(Dmn1MessageFactory.INSTANCE.newNodeDownNotificationMessage(t.getId(), failedNode, type), recipient, "node-down("+failedNode+") to "+recipient));
                }
                return Tasklets.makeParallel(parts);
            }
        });
    }
    
    /**
     * Nodes still holding backups of the failed master drop them (the promoted node keeps its).
     */
    private Tasklets.Tasklet discardBackups(final ResilienceTransition t, final NodeId failedMaster, final Collection<NodeId> backups, final NodeId keeper) {
        return lazy("discard-backups-of("+failedMaster+")", new TaskletFactory() {
            @Override public Tasklets.Tasklet newTasklet() {
                List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
                for (NodeId backup : backups) {
                    // The keeper now masters that state and keeps its copy; the failed master is
                    // never sent anything. A null keeper skips no one.
                    if (backup.equals(keeper) || backup.equals(failedMaster)) continue;
                    parts.add(t.sendIgnoringErrors(Dmn1MessageFactory.INSTANCE.newDiscardBackupsFromMasterMessage(t.getId(), failedMaster), backup, "discard backups of "+failedMaster+" at "+backup));
                }
                return Tasklets.makeParallel(parts);
            }
        });
    }
    
    /**
     * The subject sends through the new router from now on; the old one is gone, so there is no
     * handshake with it.
     */
    private Tasklets.Tasklet switchRouterOnFailure(ResilienceTransition t, NodeId subject, NodeId oldRouter, NodeId newRouter) {
        // Each switchover gets its own random route id. Errors are ignored, so one subject failing
        // to switch does not stop the others.
        String routeId = StringUtils.makeRandomId(8);
        return t.sendIgnoringErrors(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverOnOldRouterFailureMessage(t.getId(), routeId, oldRouter, newRouter), 
                subject, "switch "+subject+" from failed "+oldRouter+" to "+newRouter);
    }
    
    /**
     * Runs a listener call and logs any RuntimeException, so one failing report neither stops the
     * reports after it nor stops the transition from completing.
     */
    private void reportSafely(String description, Runnable report) {
        try {
            report.run();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Disaster listener failed on "+description, e);
        }
    }
    
    // ------------------------------------------------------------------------------------------
    // Transitions

    /**
     * A transition whose work is a tasklet of message sends. Sends to nodes that are down are
     * skipped; when a node goes down its pending sends no longer count, except for essential nodes
     * (those taking over the failed node's work), whose loss breaks the transition. A broken
     * transition is fixed by doing nothing more: the new failure is recovered in its own right.
     */
    private abstract class ResilienceTransition extends Transition {
        /**
         * Synchronized because essential can be called while the transition runs (HandoverRecovery
         * marks its target only when its recover step is reached) while doOnNodeDown reads the
         * set. partsByNode is guarded by its own monitor instead.
         */
        private final Set<NodeId> essentialNodes = Collections.synchronizedSet(new LinkedHashSet<NodeId>());
        /**
         * Every send or request built by this transition, keyed by destination; parts are
         * registered when they are built, not when they run.
         */
        private final Map<NodeId, List<Tasklets.Tasklet>> partsByNode = new LinkedHashMap<NodeId, List<Tasklets.Tasklet>>();
        
        ResilienceTransition(TransitionDescriptors.TransitionDescriptor descriptor) {
            super(descriptor);
        }
        
        ResilienceTransition(TransitionDescriptors.TransitionDescriptor descriptor, BasicControlMessageFactory.TransitionId supersededTransitionId) {
            super(descriptor, supersededTransitionId);
        }
        
        /**
         * A null node is ignored, so callers may pass a target that was never found.
         */
        protected void essential(NodeId node) {
            if (node != null) essentialNodes.add(node);
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            // Essential nodes plus every destination registered so far; lazily built steps
            // register late, so the set can grow while the transition runs.
            Set<NodeId> result = new LinkedHashSet<NodeId>();
            synchronized (essentialNodes) {
                result.addAll(essentialNodes);
            }
            synchronized (partsByNode) {
                result.addAll(partsByNode.keySet());
            }
            return result;
        }
        
        /**
         * Runs the work, then reports (see {@link #onWorkDone()}) and completes the transition.
         */
        protected void run(Tasklets.Tasklet work) {
            // onWorkDone runs before the transition reports success, and onWorkFailed before it
            // reports failure, so listener reports always come before completion.
            work.run(new Callback() {
                @Override public void onSuccess() {
                    onWorkDone();
                    ResilienceTransition.this.onSuccess();
                }
                @Override public void onFailure(Throwable error) {
                    onWorkFailed(error);
                    ResilienceTransition.this.onFailure(error);
                }
            });
        }
        
        protected void onWorkDone() {
        }
        
        protected void onWorkFailed(Throwable error) {
            LOG.log(Level.WARNING, "Resilience transition failed: "+getDescriptor(), error);
        }
        
        private void register(NodeId node, Tasklets.Tasklet part) {
            synchronized (partsByNode) {
                List<Tasklets.Tasklet> parts = partsByNode.get(node);
                if (parts == null) {
                    parts = new ArrayList<Tasklets.Tasklet>();
                    partsByNode.put(node, parts);
                }
                // One node can receive several parts, such as a backup change and a node-down
                // notification, so each node keeps a list.
                parts.add(part);
            }
        }
        
        /**
         * Sends with a receipt; succeeds at once if the destination is down by then.
         */
        protected Tasklets.Tasklet send(final Message msg, final NodeId destination, final String description) {
            Tasklets.Tasklet result = new Tasklets.Tasklet("send to "+destination+":"+description) {
                @Override
                public void doRun(Callback callback) {
                    // Liveness is checked when the send runs, not when it is built, so a node lost
                    // during an earlier step is skipped and its send counts as done.
                    if (!expectedTopology.isBelievedUp(destination)) {
                        LOG.info("Skipping "+description+" as "+destination+" is down");
                        callback.onSuccess();
                    } else {
                        comms.sendMessageWithReceipt(msg, destination, description, callback);
                    }
                }
            };
            // Registering at build time lets doOnNodeDown mark the send obsolete even before it
            // has run.
            register(destination, result);
            return result;
        }
        
        protected Tasklets.Tasklet sendIgnoringErrors(Message msg, NodeId destination, String description) {
            return tolerant(send(msg, destination, description), description);
        }
        
        /**
         * Sends with a receipt and waits for the node's response, of the given type and with the
         * given correlation id, carrying a "result" property. The result goes into resultHolder
         * (if given); a false result fails the step if failIfFalse.
         */
        protected Tasklets.Tasklet sendExpectingResult(final Message msg, final NodeId destination, final String description,
                final String responseType, final String correlationId, final AtomicBoolean resultHolder, final boolean failIfFalse) {
            Tasklets.Tasklet result = new Tasklets.Tasklet("send/receive to "+destination+":"+description) {
                @Override
                public void doRun(final Callback callback) {
                    // As in send, a destination that is down succeeds at once and leaves
                    // resultHolder untouched.
                    if (!expectedTopology.isBelievedUp(destination)) {
                        LOG.info("Skipping "+description+" as "+destination+" is down");
                        callback.onSuccess();
                        return;
                    }
                    // Only a response of the expected type that carries this correlation id is
                    // accepted.
                    Filter<Message> responseFilter = new Filter<Message>() {
                        @Override public boolean accept(Message response) {
                            return Dmn1MessageFactory.INSTANCE.isType(responseType, response) && 
                                    correlationId.equals(response.getHeader(Dmn1MessageFactory.CORRELATION_ID_HEADER));
                        }
                        @Override public String toString() {
                            return responseType+"("+correlationId+")";
                        }
                    };
                    comms.sendMessageExpectingReceiptAndResponse(msg, destination, description, responseFilter, new CallbackWithResult<Message>() {
                        @Override public void onSuccess(Message response) {
                            boolean ok;
                            try {
                                // The payload is read as properties and RESULT_PROPERTY is parsed
                                // with Boolean.parseBoolean, so a missing or non-"true" value
                                // counts as false. A parse error fails the step.
                                PropertiesContext props = node.getProperties().instantiateProperties(response.getPayload());
                                ok = Boolean.parseBoolean(props.getProperty(Dmn1MessageFactory.RESULT_PROPERTY));
                            } catch (Exception e) {
                                callback.onFailure(e);
                                return;
                            }
                            // With failIfFalse false the step always succeeds once a response
                            // arrives and the answer is only stored; isMasterQuery relies on this.
                            if (resultHolder != null) resultHolder.set(ok);
                            if (ok || !failIfFalse) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure(new RecoveryException(description+": "+destination+" reported failure"));
                            }
                        }
                        @Override public void onFailure(Throwable error) {
                            callback.onFailure(error);
                        }
                    });
                }
            };
            register(destination, result);
            return result;
        }
        
        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            // Essential nodes are checked first: if any down node is essential, POSSIBLY_AFFECTED
            // is returned and nothing is obsoleted. Otherwise every part sent to a down node is
            // marked obsolete and OK is returned.
            for (NodeId node : nodes) {
                if (essentialNodes.contains(node)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" essential node "+node+" is down");
                    return EventHandleResult.POSSIBLY_AFFECTED;
                }
            }
            synchronized (partsByNode) {
                for (NodeId node : nodes) {
                    List<Tasklets.Tasklet> parts = partsByNode.get(node);
                    if (parts != null) {
                        // obsolete is called on every part registered for that node, whatever
                        // state the part is in.
                        for (Tasklets.Tasklet part : parts) part.obsolete();
                    }
                }
            }
            return EventHandleResult.OK;
        }
        
        @Override
        protected Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            return new Transition.NoopTransition();
        }
    }
    
    /**
     * Recovery of a failed mediator. Segments being handed over are left to the recovery of their
     * handover.
     */
    private class MediatorRecovery extends ResilienceTransition {
        private final NodeId failed;
        private final Set<NodeId> failedBackups;
        private final Set<NodeId> mastersBackedUpByFailed;
        /**
         * Null when nothing can be promoted: no resilience, no segments to take over, or no live
         * mediator among the failed node's backups.
         */
        private final NodeId promotionTarget;
        private final List<String> promotedSegments = new ArrayList<String>();
        private final Map<String, NodeId> recreatedSegments = new LinkedHashMap<String, NodeId>();
        private final List<String> unrecoverableSegments = new ArrayList<String>();
        
        /**
         * Filled while the transition runs: allocations in doStart, and lostSegments as recreate
         * steps are built, including inside failure callbacks. Both are copied in onWorkDone,
         * hence synchronized.
         */
        private final Map<String, NodeId> allocations = Collections.synchronizedMap(new LinkedHashMap<String, NodeId>());
        private final Set<String> lostSegments = Collections.synchronizedSet(new LinkedHashSet<String>());
        
        MediatorRecovery(NodeId failed) {
            super(new TransitionDescriptors.NodeRecoveryDescriptor(failed, Dmn1NodeType.M));
            this.failed = failed;
            // Read now, while the failed node is still recorded in the expected topology, as
            // newFailureRecoveryTransition requires.
            this.failedBackups = new LinkedHashSet<NodeId>(expectedTopology.getBackupNodesFor(failed));
            this.mastersBackedUpByFailed = mastersBackedUpBy(failed, Dmn1NodeType.M);
            
            // Segments in flight are skipped here; the recovery of their handover places them.
            Collection<String> inFlight = expectedTopology.getSegmentsInFlight();
            List<String> segments = new ArrayList<String>();
            for (String segment : expectedTopology.getSegmentsAtNode(failed)) {
                if (!inFlight.contains(segment)) segments.add(segment);
            }
            
            Collection<NodeId> liveMediators = liveNodesOfType(Dmn1NodeType.M, failed);
            NodeId target = null;
            // All segments go to one promotion target, chosen among the failed node's recorded
            // backups that are live mediators. M1 with segments s1, s2, backups {M2, M3} and M2
            // down gives liveBackups [M3], so both segments are promoted at M3.
            if (isResilient() && !segments.isEmpty()) {
                Collection<NodeId> liveBackups = new ArrayList<NodeId>(failedBackups);
                liveBackups.retainAll(liveMediators);
                target = pickPromotableMediator(failed, liveBackups);
            }
            this.promotionTarget = target;
            
            if (target != null) {
                promotedSegments.addAll(segments);
                essential(target);
            } else {
                // Without a promotion target each segment is placed separately among the live
                // mediators and starts empty; with no live mediator at all it is unrecoverable.
                // With mode NONE this is always the path taken.
                for (String segment : segments) {
                    NodeId recreator = pickPromotableMediator(segment, liveMediators);
                    if (recreator != null) {
                        recreatedSegments.put(segment, recreator);
                        essential(recreator);
                    } else {
                        unrecoverableSegments.add(segment);
                    }
                }
            }
            LOG.info("Planned recovery of failed mediator "+failed+": promote-at="+promotionTarget+"; promoted="+promotedSegments+"; recreated="+recreatedSegments+"; unrecoverable="+unrecoverableSegments);
        }
        
        @Override
        protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // The expected outcome is written into the canonical topology before any message is
            // sent: the node down, each segment's new mediator, and unrecoverable segments
            // unallocated.
            if (canonicalTopology.contains(failed)) canonicalTopology.nodeDown(failed);
            for (String segment : promotedSegments) {
                canonicalTopology.expectSegmentAllocation(segment, promotionTarget);
                allocations.put(segment, promotionTarget);
            }
            for (Map.Entry<String, NodeId> entry : recreatedSegments.entrySet()) {
                canonicalTopology.expectSegmentAllocation(entry.getKey(), entry.getValue());
                allocations.put(entry.getKey(), entry.getValue());
            }
            for (String segment : unrecoverableSegments) {
                canonicalTopology.expectSegmentUnallocated(segment);
            }
            
            // The LPPs' resends (lossless) must reach the new masters, so with lossless the routes
            // change before the promotion; otherwise the segment is served before it is routed to.
            boolean routeFirst = (config.mode == ResilienceMode.LOSSLESS);
            
            List<Tasklets.Tasklet> steps = new ArrayList<Tasklets.Tasklet>();
            // Rebalancing runs first and forces the masters the failed node backed up. After the
            // takeover and routing, stale backups are discarded and the masters notified; the
            // promotion target's backups are republished last.
            steps.add(rebalanceBackups(this, Dmn1NodeType.M, Collections.<NodeId>emptySet(), mastersBackedUpByFailed));
            if (routeFirst) steps.add(routerUpdates(this, allocations));
            steps.add(takeOverSegments());
            if (!routeFirst) steps.add(routerUpdates(this, allocations));
            steps.add(discardBackups(this, failed, failedBackups, promotionTarget));
            steps.add(nodeDownNotifications(this, failed, Dmn1NodeType.M));
            if (promotionTarget != null) {
                // Runs last and reads the target's backups only then, after the first rebalance;
                // forceRepublish sends them its whole state, which now includes the promoted
                // segments. Skipped when the target has no backups or is down, and tolerant of
                // failure.
                steps.add(lazy("republish-backups("+promotionTarget+")", new TaskletFactory() {
                    @Override public Tasklets.Tasklet newTasklet() {
                        Set<NodeId> backups = expectedTopology.getBackupNodesFor(promotionTarget);
                        if (backups.isEmpty() || !expectedTopology.isBelievedUp(promotionTarget)) return Tasklets.noopTasklet();
                        return tolerant(changeBackups(MediatorRecovery.this, promotionTarget, backups, true), "republish backups of "+promotionTarget);
                    }
                }));
            }
            // Sequential, so each step starts only after the one before it completes, which is
            // what the route-first ordering depends on.
            run(Tasklets.makeSequential(steps));
        }
        
        private Tasklets.Tasklet takeOverSegments() {
            List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
            // Each promoted segment is a separate step, so a failed promotion recreates only that
            // segment.
            for (String segment : promotedSegments) {
                parts.add(promoteOrRecreate(segment, promotionTarget));
            }
            // Recreated segments are grouped by mediator into one message each. {s1→M2, s2→M3,
            // s3→M2} sends M2 [s1, s3], described as "2 segments", and M3 [s2], described as
            // "segment s2".
            Map<NodeId, List<String>> byRecreator = new LinkedHashMap<NodeId, List<String>>();
            for (Map.Entry<String, NodeId> entry : recreatedSegments.entrySet()) {
                List<String> segments = byRecreator.get(entry.getValue());
                if (segments == null) byRecreator.put(entry.getValue(), segments = new ArrayList<String>());
                segments.add(entry.getKey());
            }
            for (Map.Entry<NodeId, List<String>> entry : byRecreator.entrySet()) {
                parts.add(recreate(entry.getValue(), entry.getValue().size() == 1 ? "segment "+entry.getValue().get(0) : entry.getValue().size()+" segments", entry.getKey()));
            }
            return Tasklets.makeParallel(parts);
        }
        
        /**
         * Segments with no backup are created afresh: with no resilience the promotion message makes
         * the mediator master them empty; otherwise they are added as new segments.
         */
        private Tasklets.Tasklet recreate(final List<String> segments, String what, final NodeId mediator) {
            // Marked lost as soon as the step is built, before the mediator answers; for planned
            // recreations that happens when doStart builds the takeover.
            lostSegments.addAll(segments);
            Message msg = (config.mode == ResilienceMode.NONE) ? 
                    Dmn1MessageFactory.INSTANCE.newPromoteSegmentBackupMessage(getId(), segments) :
                    Dmn1MessageFactory.INSTANCE.newMediatorAddSegmentMessage(getId(), segments);
            return send(msg, mediator, "recreate "+what+" of failed "+failed+" at "+mediator);
        }
        
        /**
         * Promotes the segment's backup at the target; if the target cannot (it holds no backup of
         * it), the segment is created there afresh and its state reported lost.
         */
        private Tasklets.Tasklet promoteOrRecreate(final String segment, final NodeId target) {
            // The promote send is built up front, so it is registered against the target from the
            // start. On failure the segment is recreated at the same target, and that send's
            // outcome becomes the step's.
            final Tasklets.Tasklet promote = send(Dmn1MessageFactory.INSTANCE.newPromoteSegmentBackupMessage(getId(), Collections.singleton(segment)), 
                    target, "promote segment "+segment+" of failed "+failed+" at "+target);
            return new Tasklets.Tasklet("promote-or-recreate("+segment+")") {
                @Override
                public void doRun(final Callback callback) {
                    promote.run(new Callback() {
                        @Override public void onSuccess() {
                            callback.onSuccess();
                        }
                        @Override public void onFailure(Throwable error) {
                            LOG.log(Level.WARNING, "Failed to promote backup of segment "+segment+" at "+target+"; recreating it with empty state", error);
                            recreate(Collections.singletonList(segment), "segment "+segment, target).run(callback);
                        }
                    });
                }
            };
        }
        
        @Override
        protected void onWorkDone() {
            // Copies give the listener fixed collections. Reports go in order: recovered
            // allocations, lost state, then either the unrecoverable segments or full recovery.
            final Map<String, NodeId> recovered = new LinkedHashMap<String, NodeId>(allocations);
            final List<String> lost = new ArrayList<String>(lostSegments);
            LOG.info("Recovered from failed mediator "+failed+": allocations="+recovered+"; state-lost="+lost+"; unrecoverable="+unrecoverableSegments);
            if (!recovered.isEmpty()) {
                reportSafely("mediator recovered", new Runnable() { public void run() {
                    disasterListener.onMediatorRecovered(failed, recovered);
                }});
            }
            if (!lost.isEmpty()) {
                reportSafely("segments state lost", new Runnable() { public void run() {
                    disasterListener.onSegmentsStateLost(lost);
                }});
            }
            // Any segment that could not be placed makes the whole mediator count as
            // unrecoverable, even when its other segments were recovered.
            if (!unrecoverableSegments.isEmpty()) {
                reportSafely("unrecoverable mediator", new Runnable() { public void run() {
                    disasterListener.onUnrecoverableNodeDown(failed, Dmn1NodeType.M, new RecoveryException("No mediator available to take over segments "+unrecoverableSegments+" of failed mediator "+failed));
                }});
            } else {
                reportSafely("recovered node", new Runnable() { public void run() {
                    disasterListener.onRecoveredFromNodeFailed(failed, Dmn1NodeType.M);
                }});
            }
        }
        
        @Override
        protected void onWorkFailed(final Throwable error) {
            // The base method logs the error; the failure is then reported as an unrecoverable
            // mediator with that error.
            super.onWorkFailed(error);
            reportSafely("unrecoverable mediator", new Runnable() { public void run() {
                disasterListener.onUnrecoverableNodeDown(failed, Dmn1NodeType.M, error);
            }});
        }
    }
    
    /**
     * Recovery of a failed LPP: its backup (if any) becomes the LPP.
     */
    private class LppRecovery extends ResilienceTransition {
        private final NodeId failed;
        private final SourceId lppId;
        private final Set<NodeId> failedBackups;
        private final NodeId promotionTarget;
        private final Map<NodeId, NodeId> satelliteHubs = new LinkedHashMap<NodeId, NodeId>();
        /**
         * Set only in the promotion step's success callback, and read in onWorkDone.
         */
        private final AtomicBoolean promoted = new AtomicBoolean();
        
        LppRecovery(NodeId failed) {
            super(new TransitionDescriptors.NodeRecoveryDescriptor(failed, Dmn1NodeType.LPP));
            this.failed = failed;
            // A null LPP id means neither a promotion nor any TP update is planned.
            this.lppId = expectedTopology.getLppId(failed);
            this.failedBackups = new LinkedHashSet<NodeId>(expectedTopology.getBackupNodesFor(failed));
            
            NodeId target = null;
            // Candidates are live LPP_BACKUP nodes, other than the failed LPP, that are among its
            // recorded backups; essential below accepts a null target.
            if (isResilient() && lppId != null) {
                Collection<NodeId> liveBackups = liveNodesOfType(Dmn1NodeType.LPP_BACKUP, failed);
                liveBackups.retainAll(failedBackups);
                target = pickPromotableLpp(failed, liveBackups);
            }
            this.promotionTarget = target;
            essential(target);
            
            Collection<NodeId> otherHubs = liveNodesOfType(Dmn1NodeType.LPP, failed);
            // Each live satellite sending to the failed LPP moves to the promotion target if there
            // is one, otherwise to a hub the strategy picks among the other live LPPs; a null hub
            // stays in the map.
            for (NodeId input : expectedTopology.getInputsTo(failed)) {
                if (typeOf(input) == Dmn1NodeType.SATELLITE_BOT && expectedTopology.isBelievedUp(input)) {
                    NodeId hub = (target != null) ? target : pickAlternativeLppHub(failed, otherHubs);
                    satelliteHubs.put(input, hub);
                }
            }
            LOG.info("Planned recovery of failed LPP "+failed+": lppId="+lppId+"; promote-at="+promotionTarget+"; satellites="+satelliteHubs);
        }
        
        @Override
        protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Before any message is sent, the node is recorded down, the target is expected to
            // become an LPP and the master of the LPP id, and each satellite's connection is
            // expected to move (to null where no hub was found).
            if (canonicalTopology.contains(failed)) canonicalTopology.nodeDown(failed);
            if (promotionTarget != null) {
                canonicalTopology.expectNodeTypeChanging(promotionTarget, Dmn1NodeType.LPP);
                canonicalTopology.expectLppMaster(lppId, promotionTarget);
            }
            for (Map.Entry<NodeId, NodeId> entry : satelliteHubs.entrySet()) {
                canonicalTopology.expectOutputConnectionChanging(entry.getKey(), failed, entry.getValue());
            }
            
            List<Tasklets.Tasklet> steps = new ArrayList<Tasklets.Tasklet>();
            // the other LPPs stop counting on the promoted node as a backup
            steps.add(rebalanceBackups(this, Dmn1NodeType.LPP, (promotionTarget != null) ? Collections.singleton(promotionTarget) : Collections.<NodeId>emptySet(), Collections.<NodeId>emptySet()));
            // With a target, the TPs are told first, then the promotion is sent, then the failed
            // LPP's other backups discard their copies. Without one, the TPs only forget the
            // failed LPP, and only when its id is known.
            if (promotionTarget != null) {
                steps.add(tpUpdates(true, promotionTarget));
                steps.add(promote());
                steps.add(discardBackups(this, failed, failedBackups, promotionTarget));
            } else if (lppId != null) {
                steps.add(tpUpdates(false, failed));
            }
            List<Tasklets.Tasklet> rehoming = new ArrayList<Tasklets.Tasklet>();
            for (Map.Entry<NodeId, NodeId> entry : satelliteHubs.entrySet()) {
                // Satellites with no hub get no switchover; the rest switch in parallel.
                if (entry.getValue() != null) {
                    rehoming.add(switchRouterOnFailure(this, entry.getKey(), failed, entry.getValue()));
                }
            }
            steps.add(Tasklets.makeParallel(rehoming));
            steps.add(nodeDownNotifications(this, failed, Dmn1NodeType.LPP));
            // the promoted LPP is given backups of its own
            steps.add(rebalanceBackups(this, Dmn1NodeType.LPP, Collections.<NodeId>emptySet(), Collections.<NodeId>emptySet()));
            run(Tasklets.makeSequential(steps));
        }
        
        /**
         * The TPs deliver the LPP's responses to the promoted node (before it starts, so that its
         * first responses find it), or forget the LPP.
         */
        private Tasklets.Tasklet tpUpdates(final boolean add, final NodeId lpp) {
            return lazy("tp-updates("+lppId+")", new TaskletFactory() {
                @Override public Tasklets.Tasklet newTasklet() {
                    List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
                    for (NodeId tp : liveNodesOfType(Dmn1NodeType.TP)) {
                        // add sends the add delta naming the given node for this LPP id, otherwise
                        // the remove delta; each TP's send is tolerant.
                        Message msg = add ? 
                                Dmn1MessageFactory.INSTANCE.newDownstreamSetAddDeltaMessage(getId(), lppId, lpp) :
                                Dmn1MessageFactory.INSTANCE.newDownstreamSetRemoveDeltaMessage(getId(), lppId, lpp);
                        parts.add(sendIgnoringErrors(msg, tp, (add ? "deliver " : "forget ")+lppId+" at TP "+tp));
                    }
                    return Tasklets.makeParallel(parts);
                }
            });
        }
        
        private Tasklets.Tasklet promote() {
            final Tasklets.Tasklet promote = send(Dmn1MessageFactory.INSTANCE.newPromoteLppBackupMessage(getId(), failed, lppId), promotionTarget, 
                    "promote LPP backup "+promotionTarget+" of failed "+failed);
            return new Tasklets.Tasklet("promote-lpp("+promotionTarget+")") {
                @Override
                public void doRun(final Callback callback) {
                    promote.run(new Callback() {
                        @Override public void onSuccess() {
                            promoted.set(true);
                            callback.onSuccess();
                        }
                        @Override public void onFailure(final Throwable error) {
                            LOG.log(Level.WARNING, "Failed to promote LPP backup "+promotionTarget+" of failed LPP "+failed, error);
                            // On failure, the target's expected type goes back to LPP_BACKUP if it
                            // is still up, and the TPs forget it. The step then fails with the
                            // promotion's error whatever the TP step did, so the transition fails
                            // and reports the LPP as unrecoverable.
                            if (expectedTopology.isBelievedUp(promotionTarget)) {
                                expectedTopology.expectNodeTypeChanging(promotionTarget, Dmn1NodeType.LPP_BACKUP);
                            }
                            tpUpdates(false, promotionTarget).run(new Callback() {
                                @Override public void onSuccess() {
                                    callback.onFailure(error);
                                }
                                @Override public void onFailure(Throwable ignored) {
                                    callback.onFailure(error);
                                }
                            });
                        }
                    });
                }
            };
        }
        
        @Override
        protected void onWorkDone() {
            // promoted stays false when there was no target or no LPP id, and the LPP's state is
            // then reported lost.
            if (promoted.get()) {
                LOG.info("Recovered from failed LPP "+failed+": promoted "+promotionTarget);
                reportSafely("LPP recovered", new Runnable() { public void run() {
                    disasterListener.onLppRecovered(failed, promotionTarget);
                }});
                reportSafely("recovered node", new Runnable() { public void run() {
                    disasterListener.onRecoveredFromNodeFailed(failed, Dmn1NodeType.LPP);
                }});
            } else {
                LOG.info("Failed LPP "+failed+" had no backup to promote; its state is lost");
                reportSafely("LPP state lost", new Runnable() { public void run() {
                    disasterListener.onLppStateLost(failed);
                }});
            }
        }
        
        @Override
        protected void onWorkFailed(final Throwable error) {
            // The base method logs the error; the LPP is then reported as unrecoverable.
            super.onWorkFailed(error);
            reportSafely("unrecoverable LPP", new Runnable() { public void run() {
                disasterListener.onUnrecoverableNodeDown(failed, Dmn1NodeType.LPP, error);
            }});
        }
    }
    
    /**
     * Recovery of a failed MR (its LPPs and LPP backups move) or TP (its mediators move).
     */
    private class RouterRecovery extends ResilienceTransition {
        private final NodeId failed;
        private final Dmn1NodeType type;
        private final Map<NodeId, NodeId> newRouters = new LinkedHashMap<NodeId, NodeId>();
        private final List<NodeId> stranded = new ArrayList<NodeId>();
        
        RouterRecovery(NodeId failed, Dmn1NodeType type) {
            super(new TransitionDescriptors.NodeRecoveryDescriptor(failed, type));
            this.failed = failed;
            this.type = type;
            // Every live input of the failed router whose type is known is moved, with the failed
            // router excluded from its candidates; a subject with no candidate is stranded.
            for (NodeId subject : expectedTopology.getInputsTo(failed)) {
                Dmn1NodeType subjectType = typeOf(subject);
                if (subjectType == null || !expectedTopology.isBelievedUp(subject)) continue;
                NodeId newRouter = pickAlternativeTarget(subject, subjectType, failed);
                if (newRouter != null) {
                    newRouters.put(subject, newRouter);
                } else {
                    stranded.add(subject);
                }
            }
            LOG.info("Planned recovery of failed "+type+" "+failed+": new-routers="+newRouters+"; stranded="+stranded);
        }
        
        @Override
        protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            if (canonicalTopology.contains(failed)) canonicalTopology.nodeDown(failed);
            for (Map.Entry<NodeId, NodeId> entry : newRouters.entrySet()) {
                canonicalTopology.expectOutputConnectionChanging(entry.getKey(), failed, entry.getValue());
            }
            // Stranded subjects are expected to lose the connection entirely (null new router);
            // new routers are recorded before any switchover is sent.
            for (NodeId subject : stranded) {
                canonicalTopology.expectOutputConnectionChanging(subject, failed, null);
            }
            List<Tasklets.Tasklet> switchovers = new ArrayList<Tasklets.Tasklet>();
            for (Map.Entry<NodeId, NodeId> entry : newRouters.entrySet()) {
                switchovers.add(switchRouterOnFailure(this, entry.getKey(), failed, entry.getValue()));
            }
            // All switchovers run in parallel, and the masters are notified only after they have
            // all finished.
            run(Tasklets.makeSequential(
                    Tasklets.makeParallel(switchovers),
                    nodeDownNotifications(this, failed, type)));
        }
        
        @Override
        protected void onWorkDone() {
            LOG.info("Recovered from failed "+type+" "+failed+": new-routers="+newRouters+"; stranded="+stranded);
            // Any stranded subject makes the router unrecoverable, even if every other subject was
            // moved.
            if (stranded.isEmpty()) {
                reportSafely("recovered node", new Runnable() { public void run() {
                    disasterListener.onRecoveredFromNodeFailed(failed, type);
                }});
            } else {
                reportSafely("unrecoverable router", new Runnable() { public void run() {
                    disasterListener.onUnrecoverableNodeDown(failed, type, new RecoveryException("No alternative "+type+" for "+stranded+" after failure of "+failed));
                }});
            }
        }
        
        @Override
        protected void onWorkFailed(final Throwable error) {
            super.onWorkFailed(error);
            reportSafely("unrecoverable router", new Runnable() { public void run() {
                disasterListener.onUnrecoverableNodeDown(failed, type, error);
            }});
        }
    }
    
    /**
     * Recovery of any other node: an LPP backup's masters get other backups; a JMS broker cannot be
     * recovered; for other nodes there is nothing to do beyond forgetting them.
     */
    private class OtherNodeRecovery extends ResilienceTransition {
        private final NodeId failed;
        private final Dmn1NodeType type;
        private final Set<NodeId> mastersBackedUpByFailed;
        
        OtherNodeRecovery(NodeId failed, Dmn1NodeType type) {
            super(new TransitionDescriptors.NodeRecoveryDescriptor(failed, type));
            this.failed = failed;
            this.type = type;
            // Only an LPP backup has masters to re-home; they are read now, while its backup role
            // is still recorded.
            this.mastersBackedUpByFailed = (type == Dmn1NodeType.LPP_BACKUP) ? mastersBackedUpBy(failed, Dmn1NodeType.LPP) : Collections.<NodeId>emptySet();
        }
        
        @Override
        protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Recorded down for every type, including those with nothing else to do.
            if (canonicalTopology.contains(failed)) canonicalTopology.nodeDown(failed);
            if (type == Dmn1NodeType.LPP_BACKUP) {
                // The affected LPPs are forced, so each is sent its backup list even if the
                // strategy leaves it unchanged.
                run(rebalanceBackups(this, Dmn1NodeType.LPP, Collections.<NodeId>emptySet(), mastersBackedUpByFailed));
            } else {
                run(Tasklets.noopTasklet());
            }
        }
        
        @Override
        protected void onWorkDone() {
            // Only the reporting differs by type: a JMS broker is unrecoverable, an LPP backup or
            // satellite is recovered, and any other type gets no report.
            if (type == Dmn1NodeType.JMS_BROKER) {
                reportSafely("unrecoverable broker", new Runnable() { public void run() {
                    disasterListener.onUnrecoverableNodeDown(failed, type, new RecoveryException("Cannot recover failed JMS broker "+failed));
                }});
            } else if (type == Dmn1NodeType.LPP_BACKUP || type == Dmn1NodeType.SATELLITE_BOT) {
                reportSafely("recovered node", new Runnable() { public void run() {
                    disasterListener.onRecoveredFromNodeFailed(failed, type);
                }});
            }
        }
    }
    
    /**
     * Recovery of a segment whose handover failed. The mediators involved are asked whether they
     * master it; if one does it stays there, otherwise a live mediator holding a backup of it is
     * told to recover it (with no resilience, the mediator masters it afresh); failing that it is
     * created afresh and its state reported lost. The MRs then route it there, and the MRs and LPPs
     * abandon the failed handover.
     */
    private class HandoverRecovery extends ResilienceTransition {
        private final SegmentHandoverRecoveryDescriptor descriptor;
        private final String segment;
        private final NodeId oldMediator;
        private final NodeId newMediator;
        private final Set<NodeId> backupHolders = new LinkedHashSet<NodeId>();
        /**
         * Set by the is-master queries through sendExpectingResult's resultHolder; a failed or
         * skipped query leaves them false.
         */
        private final AtomicBoolean newIsMaster = new AtomicBoolean();
        private final AtomicBoolean oldIsMaster = new AtomicBoolean();
        /**
         * Set when the segment ends with no mediator, when it is recovered with no resilience, or
         * when it is recreated empty; read in onWorkDone.
         */
        private final AtomicBoolean lost = new AtomicBoolean();
        /**
         * Chosen in recover, after the queries, and read by steps built or run afterwards, hence
         * volatile.
         */
        private volatile NodeId target;
        
        HandoverRecovery(TransitionDescriptors.SegmentHandoverDescriptor failedHandover) {
            this(new SegmentHandoverRecoveryDescriptor(failedHandover));
        }
        
        private HandoverRecovery(SegmentHandoverRecoveryDescriptor descriptor) {
            super(descriptor, descriptor.getFailedHandoverId());
            this.descriptor = descriptor;
            this.segment = descriptor.getSegment();
            this.oldMediator = descriptor.getOldMediator();
            this.newMediator = descriptor.getNewMediator();
            // backups of the new mediator first: they are the likeliest to hold the latest state
            if (newMediator != null) backupHolders.addAll(expectedTopology.getBackupNodesFor(newMediator));
            if (oldMediator != null) backupHolders.addAll(expectedTopology.getBackupNodesFor(oldMediator));
        }
        
        @Override
        protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            List<Tasklets.Tasklet> queries = new ArrayList<Tasklets.Tasklet>();
            if (newMediator != null) queries.add(isMasterQuery(newMediator, newIsMaster));
            if (oldMediator != null && !oldMediator.equals(newMediator)) queries.add(isMasterQuery(oldMediator, oldIsMaster));
            
            // The recover step is lazy, so it reads the query answers only after both queries have
            // finished.
            run(Tasklets.makeSequential(
                    Tasklets.makeParallel(queries),
                    lazy("recover-segment("+segment+")", new TaskletFactory() {
                        @Override public Tasklets.Tasklet newTasklet() {
                            return recover();
                        }
                    })));
        }
        
        private Tasklets.Tasklet isMasterQuery(NodeId mediator, AtomicBoolean result) {
            String correlationId = StringUtils.makeRandomId(8);
            return tolerant(sendExpectingResult(Dmn1MessageFactory.INSTANCE.newIsSegmentMasterMessage(getId(), segment, correlationId), mediator, 
                    "is "+mediator+" master of "+segment, Dmn1MessageFactory.IS_SEGMENT_MASTER_RESPONSE_TYPE, correlationId, result, false),
                    "is-master query at "+mediator);
        }
        
        private boolean isUp(NodeId node) {
            // Up means believed up and still known as a mediator.
            return node != null && expectedTopology.isBelievedUp(node) && typeOf(node) == Dmn1NodeType.M;
        }
        
        private Tasklets.Tasklet recover() {
            boolean alreadyMastered;
            // The new mediator wins over the old when both claim the segment; a mediator already
            // mastering it needs no recovery messages.
            if (newIsMaster.get() && isUp(newMediator)) {
                target = newMediator;
                alreadyMastered = true;
            } else if (oldIsMaster.get() && isUp(oldMediator)) {
                target = oldMediator;
                alreadyMastered = true;
            } else {
                alreadyMastered = false;
                // Candidate order: backup holders (only with resilience), then the new and old
                // mediators, then any live mediator. With new M2 down, old M1 up but not master,
                // and M2's backups {M3}, the candidates are [M3, M1], and the fallback is M3.
                Collection<NodeId> candidates = new ArrayList<NodeId>();
                if (isResilient()) {
                    for (NodeId holder : backupHolders) {
                        if (isUp(holder) && !candidates.contains(holder)) candidates.add(holder);
                    }
                }
                if (isUp(newMediator) && !candidates.contains(newMediator)) candidates.add(newMediator);
                if (isUp(oldMediator) && !candidates.contains(oldMediator)) candidates.add(oldMediator);
                if (candidates.isEmpty()) {
                    candidates.addAll(liveNodesOfType(Dmn1NodeType.M));
                }
                target = pickPromotableMediator(segment, candidates);
            }
            
            // With no mediator at all, the segment is expected unallocated and reported lost, and
            // no router update or abort is sent.
            if (target == null) {
                LOG.warning("No mediator available to recover segment "+segment+" after failed handover "+descriptor);
                expectedTopology.expectSegmentUnallocated(segment);
                lost.set(true);
                return Tasklets.noopTasklet();
            }
            // From here the target is essential, and the segment is recorded as moved to it before
            // any message is sent.
            essential(target);
            expectedTopology.finishedSegmentMoved(segment, target);
            LOG.info("Recovering segment "+segment+" after failed handover at "+target+" (already master: "+alreadyMastered+")");
            
            List<Tasklets.Tasklet> steps = new ArrayList<Tasklets.Tasklet>();
            if (!alreadyMastered) {
                // With no resilience, a newly chosen mediator holds no copy, so the state counts
                // as lost even if recovery succeeds.
                if (config.mode == ResilienceMode.NONE) lost.set(true);
                // Pre-recovery errors are tolerated; the recover step that follows is not, but it
                // falls back to recreating the segment.
                steps.add(sendIgnoringErrors(Dmn1MessageFactory.INSTANCE.newPreRecoverSegmentOnHandoverFailure(getId(), segment), target, "pre-recover "+segment+" at "+target));
                steps.add(recoverOrRecreate());
            }
            Map<String, NodeId> allocation = Collections.singletonMap(segment, target);
            // Routing and then the abort run for both outcomes, after any recovery.
            steps.add(routerUpdates(this, allocation));
            steps.add(abortHandover());
            return Tasklets.makeSequential(steps);
        }
        
        private Tasklets.Tasklet recoverOrRecreate() {
            // target is copied so the recover send and its fallback both go to the same mediator.
            final NodeId mediator = target;
            final Tasklets.Tasklet recover = send(Dmn1MessageFactory.INSTANCE.newRecoverSegmentOnHandoverFailure(getId(), segment), mediator, "recover "+segment+" at "+mediator);
            return new Tasklets.Tasklet("recover-or-recreate("+segment+")") {
                @Override
                public void doRun(final Callback callback) {
                    recover.run(new Callback() {
                        @Override public void onSuccess() {
                            callback.onSuccess();
                        }
                        @Override public void onFailure(Throwable error) {
                            LOG.log(Level.WARNING, "Failed to recover segment "+segment+" at "+mediator+"; recreating it with empty state", error);
                            // The segment is marked lost before the add-segment send, whose
                            // outcome becomes the step's.
                            lost.set(true);
                            send(Dmn1MessageFactory.INSTANCE.newMediatorAddSegmentMessage(getId(), Collections.singleton(segment)), mediator, "recreate "+segment+" at "+mediator).run(callback);
                        }
                    });
                }
            };
        }
        
        private Tasklets.Tasklet abortHandover() {
            return lazy("abort-handover("+segment+")", new TaskletFactory() {
                @Override public Tasklets.Tasklet newTasklet() {
                    Collection<NodeId> recipients = new LinkedHashSet<NodeId>(liveNodesOfType(Dmn1NodeType.MR));
                    recipients.addAll(liveNodesOfType(Dmn1NodeType.LPP));
                    List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
                    for (NodeId recipient : recipients) {
                        // Each message names this transition's id, the failed handover's id, the
                        // segment and its new mediator.
                        Message msg = Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverAbortedMessage(getId(), 
                                getId().getTransitionIdAsString(), descriptor.getFailedHandoverId().getTransitionIdAsString(), segment, target);
                        parts.add(sendIgnoringErrors(msg, recipient, "abort handover of "+segment+" at "+recipient));
                    }
                    return Tasklets.makeParallel(parts);
                }
            });
        }
        
        @Override
        protected void onWorkDone() {
            // Only lost state is reported; a segment kept with its state produces no listener
            // call.
            if (lost.get()) {
                reportSafely("segment state lost", new Runnable() { public void run() {
                    disasterListener.onSegmentsStateLost(Collections.singleton(segment));
                }});
            }
        }
    }
}
