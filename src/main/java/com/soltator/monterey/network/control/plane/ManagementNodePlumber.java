/*
 * Turns every management request into transitions that the TransitionManager runs. Each request
 * checks its arguments at once and throws before anything starts, then either executes a single
 * Transition or wraps tasklets into a CompoundTransition. The steps of a compound are made by step
 * and LazyTasklet, which build their transitions only when they run, so later steps see what
 * earlier ones changed in the expected topology. Handover and switchover transitions carry
 * listeners that mirror their begin, completion, failure and supersession into the observed
 * topology. One volatile disposed flag shuts off the processors, new operations and delayed kill
 * reports together; a private single-thread scheduler serves only those delayed reports.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.PropertiesWorkrateItem;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.api.MetricSupport;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.bot.BotBehaviourForStopping;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.deployment.ExternalLppsMode;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.network.deployment.ResilienceMode;
import com.soltator.monterey.network.deployment.UseHubLpps;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Tasklets;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Carries out every plumbing operation of the management node while an application is deployed:
 * rollout of TPs, MRs, mediators, LPPs, LPP backups and bots; adding, allocating and migrating
 * segments; router switchover; offloading, reverting, releasing and killing nodes; settings sent
 * to the nodes; and the reaction to nodes going down.
 * <p>
 * Each operation is turned into transitions (built by the {@link PlumbersAssistant} for the
 * deployment's transport, or by the handover and switchover controllers), run and supervised by
 * the {@link TransitionManager}. Multi-step operations are compound transitions, whose steps are
 * built only when they run, so each step sees the network as the previous steps left it.
 * <p>
 * Operations check their arguments before anything starts, so a request about an unknown node or
 * segment fails at once with an exception, rather than leaving a transition hanging.
 * <p>
 * The operations themselves take no lock: callers that need a settled network run them through
 * {@link #runWithMutex}, which waits until no transition is active (and holds off others until the
 * operation has started its transitions). Node processors of the management node must not call
 * runWithMutex, since transitions complete on receipts that those same processors handle.
 */
public class ManagementNodePlumber {

    private static final Logger LOG = Loggers.getLogger(ManagementNodePlumber.class);

    /**
     * How long a released node is left out of node-down detection while it shuts down (its
     * NODE_OFFLINE then removes it for good).
     */
    private static final long RELEASE_GRACE_PERIOD_MS = 60*1000;
    
    /**
     * How long after killing a node it is reported to node-down detection as suspect.
     */
    private static final long KILL_SUSPECT_DELAY_MS = 1000;
    
    /**
     * The metric by which a hub LPP that serves satellites reports its server's address.
     */
    private static final String HUB_SERVER_ADDRESS_PROPERTY = "LPP-HUB-SERVER_ADDRESS";

    /**
     * What LegacyNetworkInfoAdapter needs from the plumber: the transaction lock and the state of
     * transitions.
     */
    interface TransitionMutexHandler {
        void runTransactionWithLockOnScope(String name, Object description, LegacyDmn1NetworkInfo.MutexScope scope, Runnable task);
        boolean hasActiveMigration(String idOrSegment);
        boolean hasActiveTransition(NodeId node);
    }
    
    /**
     * Builds the management messages that have no factory method of their own.
     */
    private static class PlumberMessageFactory extends Dmn1MessageFactory {
        static final String WORKRATE_REPORTING_CONFIG_TYPE = "WORKRATE_REPORTING_CONFIG";
        static final String MACHINE_LOAD_REPORTING_CONFIG_TYPE = "MACHINE_LOAD_REPORTING_CONFIG";
        /**
         * The reporting period travels as a decimal string under this key, for example 5000 ms is
         * sent as "5000".
         */
        static final String REPORTING_PERIOD_PROPERTY = "reportingPeriodMilliseconds";
        
        /**
         * Builds a typed control message with one property, the period; reportingConfigTasklet
         * calls it once per node for each of the two config types.
         */
        Message newReportingConfigMessage(String type, long periodMillis) {
            return newTypedControlMessageWithProperties(type, StringKeyValuePair.pair(REPORTING_PERIOD_PROPERTY, Long.toString(periodMillis)));
        }
    }
    
    /**
     * Keeps one of the plumber's processors on the control node only until the plumber is
     * disposed (a node's processors cannot be removed).
     */
    private class PlumberProcessor implements MessageProcessor.ControlMessageProcessor, NodeAttachable {
        /**
         * The handover or switchover processor this wrapper forwards to.
         */
        private final MessageProcessor delegate;
        
        PlumberProcessor(MessageProcessor delegate) {
            this.delegate = delegate;
        }
        @Override public boolean acceptsMessage(Message msg) {
            // Reads the plumber's volatile disposed flag, so once dispose has run the node no
            // longer hands messages to this processor through the accept check; processMessage
            // itself does not check the flag.
            return !disposed && delegate.acceptsMessage(msg);
        }
        @Override public void processMessage(Message msg) {
            delegate.processMessage(msg);
        }
        @Override public void preAttach(Node node) {
            // Attach and detach hooks are forwarded only when the delegate implements
            // NodeAttachable; otherwise they do nothing.
            if (delegate instanceof NodeAttachable) ((NodeAttachable) delegate).preAttach(node);
        }
        @Override public void postDetach(Node node) {
            if (delegate instanceof NodeAttachable) ((NodeAttachable) delegate).postDetach(node);
        }
        @Override public String toString() {
            return delegate.toString();
        }
    }
    
    /**
     * One factory shared by all reporting-config messages the plumber sends.
     */
    private final PlumberMessageFactory messageFactory = new PlumberMessageFactory();
    private final BasicNode node;
    private final ManagementNodeSegmentInfo segmentInfo;
    private final ManagementNodeObservedTopology observedTopology;
    private final ManagementNodeExpectedTopology expectedTopology;
    private final NodeDownDetector nodeDownDetector;
    private final ResilienceManager resilienceManager;
    private final DisasterListener disasterListener;
    private final CdmClock clock;
    private final SimpleNodeComms comms;
    private final MontereyDeploymentDescriptor descriptor;
    private final NodeTransport transport;
    
    private final TransitionManager transitionManager;
    private final TransactionManager transactionManager;
    private final PlumbersAssistant assistant;
    private final BasicRolloutStrategy rolloutStrategy;
    private final HandoverControlProcessor handoverProcessor;
    private final RouterSwitchoverControlProcessor switchoverProcessor;
    private final ScheduledExecutorService scheduler;
    
    /**
     * Volatile because it is read by the wrapped processors, by the scheduler path in kill and by
     * callers on other threads; once true it never returns to false.
     */
    private volatile boolean disposed = false;

    ManagementNodePlumber(BasicNode node, ManagementNodeSegmentInfo segmentInfo, ManagementNodeObservedTopology observedTopology, ManagementNodeExpectedTopology expectedTopology,
            NodeDownDetector nodeDownDetector, ResilienceManager resilienceManager, DisasterListener disasterListener, CdmClock clock, SimpleNodeComms comms,
            ManagementNodeConfig.TransitionConfig transitionConfig, MontereyDeploymentDescriptor descriptor) {
        this.node = node;
        this.segmentInfo = segmentInfo;
        this.observedTopology = observedTopology;
        this.expectedTopology = expectedTopology;
        this.nodeDownDetector = nodeDownDetector;
        this.resilienceManager = resilienceManager;
        this.disasterListener = disasterListener;
        this.clock = clock;
        this.comms = comms;
        this.descriptor = descriptor;
        // A descriptor with no transport is treated as uni-directional; the chosen transport then
        // selects the assistant, the handover processor and the rollout strategy's behaviour.
        this.transport = (descriptor.getNodeTransport() != null) ? descriptor.getNodeTransport() : NodeTransport.UNI_DIR;
        
        // The transaction manager wraps the transition manager, so the transition manager must
        // exist first.
        this.transitionManager = new TransitionManager(expectedTopology, disasterListener, transitionConfig);
        this.transactionManager = new TransactionManager(transitionManager);
        // Pub-sub deployments get the pub-sub assistant; every other transport gets the
        // uni-directional one.
        PlumbersAssistant.Factory assistantFactory = (transport == NodeTransport.PUB_SUB) ? PlumbersAssistantForPubSub.FACTORY : PlumbersAssistantForUniDir.FACTORY;
        this.assistant = assistantFactory.newInstance(segmentInfo, expectedTopology, observedTopology, resilienceManager, descriptor.getApplicationDescriptor(), comms);
        this.rolloutStrategy = new BasicRolloutStrategy(expectedTopology, observedTopology, transport);
        this.handoverProcessor = (transport == NodeTransport.PUB_SUB) ? 
                new HandoverControlProcessorForPubSub(observedTopology) : 
                new HandoverControlProcessorForUniDir(comms, expectedTopology, resilienceManager);
        this.switchoverProcessor = new RouterSwitchoverControlProcessor(observedTopology, resilienceManager, comms);
        // Used only for the delayed suspect reports of kill; dispose shuts it down with
        // shutdownNow.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(CloudsoftThreadFactory.newThreadFactory("plumber-scheduler"));
        
        // Added once for the plumber's lifetime; the wrapper is what lets dispose switch them off,
        // since the node cannot remove them.
        node.addProcessor(new PlumberProcessor(handoverProcessor));
        node.addProcessor(new PlumberProcessor(switchoverProcessor));
        LOG.info("Plumber created for "+descriptor.getName()+" ("+transport+" transport)");
    }
    
    // ------------------------------------------------------------------------------------------
    // Locking and lifecycle

    void runWithMutex(String name, Runnable task) {
        // By default a thread that already holds the lock does not wait again for active
        // transitions.
        runWithMutex(name, task, false);
    }
    
    /**
     * @param waitEvenIfWeHaveMutex whether a thread already holding the lock still waits for
     *        active transitions to complete
     */
    void runWithMutex(String name, Runnable task, boolean waitEvenIfWeHaveMutex) {
        // The boolean picks between the two global-lock scopes, and the name doubles as the
        // description.
        runWithMutex(name, name, (waitEvenIfWeHaveMutex ? LegacyDmn1NetworkInfo.BasicMutexScope.GLOBAL_LOCK_REENTRANCY_MUST_WAIT : LegacyDmn1NetworkInfo.BasicMutexScope.GLOBAL_LOCK_REENTRANCY_DOESNT_WAIT), task);
    }
    
    void runWithMutex(String name, String description, LegacyDmn1NetworkInfo.MutexScope scope, Runnable task) {
        // A disposed plumber refuses the task before any lock is taken.
        checkNotDisposed();
        transactionManager.runTransactionWithLockOnScope(name, description, scope, task);
    }
    
    TransitionMutexHandler getTransitionMutexHandler() {
        // A fresh adapter each call, but all of them share this plumber's transaction and
        // transition managers, so state seen through any of them is the same.
        return new TransitionMutexHandler() {
            @Override public void runTransactionWithLockOnScope(String name, Object description, LegacyDmn1NetworkInfo.MutexScope scope, Runnable task) {
                checkNotDisposed();
                transactionManager.runTransactionWithLockOnScope(name, description, scope, task);
            }
            @Override public boolean hasActiveMigration(String idOrSegment) {
                return transitionManager.hasActiveMigration(idOrSegment);
            }
            @Override public boolean hasActiveTransition(NodeId node) {
                return transitionManager.hasActiveTransition(node);
            }
        };
    }
    
    /**
     * The rollout strategy, for policies that pick nodes.
     */
    OptimalNodeUtil getOptimalNodeUtil() {
        // The same strategy instance the plumber rolls out with, so nodes picked through it
        // reflect the plumber's own view of the network.
        return rolloutStrategy;
    }
    
    /**
     * Stops supervising transitions and handling their messages; waiters are released.
     */
    void dispose() {
        // Later calls return at once, so releasing the managers and the scheduler happens once.
        if (disposed) return;
        disposed = true;
        LOG.info("Plumber disposing for "+descriptor.getName());
        // Transitions are released first, then waiters on the transaction lock; shutdownNow also
        // drops any kill suspect reports still pending.
        transitionManager.release();
        transactionManager.release();
        scheduler.shutdownNow();
    }
    
    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("Plumber for "+descriptor.getName()+" has been disposed");
    }
    
    /**
     * The node went down: the active transitions are told (and fixed or given up), the node
     * leaves the expected topology, and the resilience manager's recovery (if any) runs. The
     * recovery is built first, while the expected topology still shows what the node did.
     */
    void onNodeDown(NodeId failed) {
        if (disposed) return;
        // The type is read before expectedTopology.nodeDown below removes the node; a node that
        // only the observed topology knows gets null and no recovery.
        Dmn1NodeType type = expectedTopology.contains(failed) ? expectedTopology.getType(failed) : null;
        LOG.info("Plumber notified of node-down: node="+failed+"; type="+type);
        
        Transition recovery = null;
        // Spares carry no role to recover, and recovery is attempted only when the resilience
        // manager also implements NetworkRecovery.
        if (type != null && type != Dmn1NodeType.SPARE && resilienceManager instanceof NetworkRecovery) {
            try {
                recovery = ((NetworkRecovery) resilienceManager).newFailureRecoveryTransition(failed);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Unable to recover from failure of "+failed, e);
                disasterListener.onUnrecoverableNodeDown(failed, type, e);
            }
        }
        // The failed node leaves the expected topology before the transition manager hears of it,
        // and the manager gets the recovery (possibly null) in the same call.
        expectedTopology.nodeDown(failed);
        transitionManager.onNodeDown(Collections.singleton(failed), recovery);
    }
    
    /**
     * @param timeoutMs 0 checks without waiting
     * @return true if no transition is active
     */
    boolean waitForAllTransitionsComplete(long timeoutMs) {
        // A timeout of 0 gives an instant check; the result is false if transitions are still
        // active when the wait ends.
        return transitionManager.waitForAllTransitionsComplete(timeoutMs);
    }
    
    void dumpDiagnostics() {
        // Only logs at INFO; it changes no state and starts nothing.
        LOG.info("Plumber diagnostics for "+descriptor.getName()+":"
                +"\n\texpected: "+expectedTopology
                +"\n\tobserved nodes: "+observedTopology.getNodeSummaries().values()
                +"\n\tobserved segments: "+observedTopology.getSegmentAllocations()
                +"\n\ttransitions: "+transitionManager.getBlockageDescription());
    }
    
    // ------------------------------------------------------------------------------------------
    // Helpers for running transitions
    
    /**
     * Builds a transition when a step of a compound transition runs.
     */
    private interface TransitionFactory {
        Transition newTransition();
    }
    
    /**
     * The factory is called inside doRun, so the transition is built only when this step is
     * reached in its compound, not when the compound is put together.
     */
    private Tasklets.Tasklet step(final String description, final TransitionFactory factory) {
        return new Tasklets.Tasklet(description) {
            @Override public void doRun(Callback callback) {
                Transition t = factory.newTransition();
                // The transition is handed to the transition manager and the tasklet's callback
                // fires when it finishes, which is what lets the next sequential step start.
                TaskletHelpers.newTransition(transitionManager, t).run(callback);
            }
        };
    }
    
    /**
     * Builds its tasklet (and so its transitions) only when it runs.
     */
    private abstract class LazyTasklet extends Tasklets.Tasklet {
        LazyTasklet(String description) {
            super(description);
        }
        protected abstract Tasklets.Tasklet build();
        /**
         * build runs at this point, for example allocateUnallocatedSegments then sees the
         * mediators created by the steps before it.
         */
        @Override public void doRun(Callback callback) {
            build().run(callback);
        }
    }
    
    private void executeCompound(String description, Tasklets.Tasklet work, final Callback callback) {
        // A disposed plumber throws here, before the compound is created or any listener added.
        checkNotDisposed();
        CompoundTransition compound = TaskletHelpers.toCompoundTransition(work);
        if (callback != null) {
            // Success and unrecoverable failure of the whole compound are mapped onto the caller's
            // callback; with a null callback nothing is told, and onBegin is ignored.
            compound.addTransitionListener(new CompoundTransition.CompoundTransitionListener() {
                @Override public void onBegin(CompoundTransition transition) {}
                @Override public void onSuccess(CompoundTransition transition) {
                    callback.onSuccess();
                }
                @Override public void onUnrecoverableFailure(CompoundTransition transition, Throwable e) {
                    callback.onFailure(e);
                }
            });
        }
        // The level check avoids building the description string of the compound when FINE logging
        // is off.
        if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
            DmnLoggers.TRANSITIONS_AT_CONTROL.fine("Plumber starting "+description+": "+compound);
        }
        transitionManager.executeCompound(compound);
    }
    
    private void execute(Transition t, Callback callback) {
        checkNotDisposed();
        // The callback is attached before the transition is executed, so its completion cannot be
        // missed.
        if (callback != null) t.addCallback(callback);
        transitionManager.executeTransition(t);
    }
    
    private void checkKnown(Collection<NodeId> nodes) {
        for (NodeId n : nodes) {
            // A node counts as known if either topology holds it; null is rejected, and the first
            // unknown node throws before any transition starts.
            if (n == null || !(expectedTopology.contains(n) || observedTopology.contains(n))) {
                throw new IllegalArgumentException("Unknown node "+n);
            }
        }
    }
    
    private Dmn1NodeType expectedTypeOf(NodeId n) {
        // Null for a node that only the observed topology knows.
        return expectedTopology.contains(n) ? expectedTopology.getType(n) : null;
    }
    
    // ------------------------------------------------------------------------------------------
    // Segments

    void addSegments(Collection<SegmentSummary> segments) {
        // Without a callback the caller is not told when the segments are allocated.
        addSegments(segments, null);
    }
    
    /**
     * The segments become known, then are allocated to mediators (if there are any yet; otherwise
     * they are allocated when mediators are rolled out).
     */
    void addSegments(final Collection<SegmentSummary> segments, Callback callback) {
        // A private copy, so later changes to the caller's collection cannot reach the lazy steps;
        // a null segment or uid throws before anything runs.
        final List<SegmentSummary> copy = new ArrayList<SegmentSummary>(segments);
        for (SegmentSummary segment : copy) {
            if (segment == null || segment.getUid() == null) throw new NullPointerException("Segment must not be null: "+segment);
        }
        // The segments are registered first; allocation is built only after that step succeeds, so
        // it sees them.
        Tasklets.Tasklet work = Tasklets.makeSequential(
                step("new segments", new TransitionFactory() {
                    @Override public Transition newTransition() {
                        return assistant.newSegments(copy);
                    }
                }),
                new LazyTasklet("allocate segments") {
                    @Override protected Tasklets.Tasklet build() {
                        return allocateUnallocatedSegments(copy);
                    }
                });
        executeCompound("add segments "+copy, work, callback);
    }
    
    /**
     * Allocates those of the given segments that have no mediator yet, spreading them over the
     * mediators.
     */
    private Tasklets.Tasklet allocateUnallocatedSegments(Collection<? extends SegmentSummary> segments) {
        List<SegmentSummary> unallocated = new ArrayList<SegmentSummary>();
        for (SegmentSummary segment : segments) {
            // Only segments with no mediator in the expected topology are taken; already allocated
            // ones are left where they are.
            if (expectedTopology.getSegmentAllocation(segment.getUid()) == null) {
                // The summary held by segmentInfo is preferred over the caller's, so the stored
                // location constraint is used when the segment is already known.
                unallocated.add(segmentInfo.hasSegment(segment.getUid()) ? segmentInfo.getSegmentSummary(segment.getUid()) : segment);
            }
        }
        // With nothing to allocate or no mediator, a no-op step is returned, so the enclosing
        // compound still succeeds and the segments wait for a later mediator rollout.
        if (unallocated.isEmpty() || rolloutStrategy.getFilteredNodes(Dmn1NodeType.M, null, null, null, null).isEmpty()) {
            return new Tasklets.NoopTasklet("no segments to allocate, or no mediators");
        }
        // The strategy decides which mediator takes each segment; a segment it cannot place is
        // absent from the map.
        Map<SegmentSummary, NodeId> assignments = rolloutStrategy.assignSegments(unallocated, null, true);
        Map<NodeId, Set<String>> byMediator = new LinkedHashMap<NodeId, Set<String>>();
        for (SegmentSummary segment : unallocated) {
            NodeId mediator = assignments.get(segment);
            // An unplaceable segment is reported to the disaster listener and skipped, and the
            // remaining segments are still allocated.
            if (mediator == null) {
                disasterListener.onSegmentLocationConstraintUnsatisfiable(segment, "No mediator at a location accepted by the segment's constraint");
                continue;
            }
            Set<String> forMediator = byMediator.get(mediator);
            // Segments are grouped per mediator in first-seen order: with a, b, c assigned to M1,
            // M2, M1, this builds M1 to {a, c} and M2 to {b}, giving two steps.
            if (forMediator == null) byMediator.put(mediator, forMediator = new LinkedHashSet<String>());
            forMediator.add(segment.getUid());
        }
        List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
        for (final Map.Entry<NodeId, Set<String>> entry : byMediator.entrySet()) {
            parts.add(step("allocate "+entry.getValue()+" to "+entry.getKey(), new TransitionFactory() {
                @Override public Transition newTransition() {
                    // The set of MRs is read when the step runs, so MRs added by earlier steps are
                    // included.
                    return assistant.allocateSegments(entry.getKey(), entry.getValue(), new LinkedHashSet<NodeId>(expectedTopology.getAllMRs()));
                }
            }));
        }
        // The per-mediator allocations run in parallel, and the result fails if any of them fails.
        return Tasklets.makeParallel(parts);
    }

    /**
     * Moves the segment to the mediator, as a handover whose id is the given id.
     * 
     * @throws IllegalArgumentException if the segment is unknown or unallocated, or the mediator
     *         is not a mediator believed up
     */
    void migrateSegment(String segment, NodeId newMediator, String id, Callback callback) {
        // Segment checks come first, so an unknown, unallocated or already moving segment is
        // rejected before the target is looked at.
        NodeId oldMediator = checkMigratable(segment);
        // The target must be believed up and be a mediator in the expected topology; a node known
        // only to the observed topology is refused.
        if (newMediator == null || !expectedTopology.isBelievedUp(newMediator) || expectedTopology.getType(newMediator) != Dmn1NodeType.M) {
            throw new IllegalArgumentException("Cannot migrate segment "+segment+" to "+newMediator+": not a mediator in the network");
        }
        // Migrating to the current mediator starts no transition and reports success to the
        // callback at once.
        if (oldMediator.equals(newMediator)) {
            LOG.info("Segment "+segment+" already at "+newMediator+"; no migration needed");
            if (callback != null) callback.onSuccess();
            return;
        }
        // The id may be null, as it is when setSegmentLocationConstraints calls this method.
        TransitionDescriptors.SegmentHandoverDescriptor descriptor = new TransitionDescriptors.SegmentHandoverDescriptor(id, segment, oldMediator, newMediator);
        Transition t = newHandover(descriptor);
        execute(t, callback);
    }
    
    /**
     * Moves the segment to the least loaded mediator at the location (that its constraint
     * accepts). Nothing happens if it is already at that location.
     * 
     * @throws IllegalArgumentException if there is no such mediator
     */
    void migrateSegment(String segment, CloudProviderAccountAndLocationId location, String id, Callback callback) {
        // The segment is validated before the location is searched, so an unknown segment fails
        // with the same exceptions as the other overload.
        NodeId oldMediator = checkMigratable(segment);
        SegmentSummary summary = segmentInfo.getSegmentSummary(segment);
        // A segment with no summary or no constraint accepts every mediator at the location.
        LocationConstraint constraint = (summary != null) ? summary.getLocationConstraint() : null;
        List<NodeId> candidates = new ArrayList<NodeId>();
        for (NodeSummary mediator : rolloutStrategy.getNodesAt(Dmn1NodeType.M, location)) {
            // If the current mediator is one of those at the location, success is reported at
            // once, whether or not its location satisfies the constraint.
            if (mediator.getNodeId().equals(oldMediator)) {
                LOG.info("Segment "+segment+" already at "+oldMediator+", in "+location+"; no migration needed");
                if (callback != null) callback.onSuccess();
                return;
            }
            if (constraint == null || constraint.accepts(mediator.getMontereyLocation())) {
                candidates.add(mediator.getNodeId());
            }
        }
        // Only mediators at the location that the constraint accepts compete; an empty candidate
        // list leads to the exception below.
        NodeId target = rolloutStrategy.findLeastLoadedMediator(candidates);
        if (target == null) {
            throw new IllegalArgumentException("Cannot migrate segment "+segment+" to "+location+": no mediator there");
        }
        // The chosen mediator goes through the other overload, which validates the segment again
        // and starts the handover.
        migrateSegment(segment, target, id, callback);
    }
    
    private NodeId checkMigratable(String segment) {
        if (segment == null || !segmentInfo.hasSegment(segment)) {
            throw new IllegalArgumentException("Unknown segment "+segment);
        }
        NodeId current = expectedTopology.getSegmentAllocation(segment);
        if (current == null) {
            throw new IllegalArgumentException("Segment "+segment+" is not allocated to a mediator");
        }
        // A segment whose handover is still under way is refused with IllegalStateException rather
        // than IllegalArgumentException.
        if (expectedTopology.getSegmentsInFlight().contains(segment)) {
            throw new IllegalStateException("Segment "+segment+" is already being migrated");
        }
        return current;
    }
    
    /**
     * A handover whose progress is reported to the observed topology (and so to the activity
     * model and the listeners of the event dispatcher).
     */
    private Transition newHandover(TransitionDescriptors.SegmentHandoverDescriptor descriptor) {
        Transition t = handoverProcessor.createHandover(descriptor);
        // The forwarder reports the handover's start as well as its end, because this transition
        // is a new handover.
        t.addTransitionListener(new HandoverEventForwarder(true));
        return t;
    }
    
    /**
     * Mirrors a handover's progress into the observed topology; reportBegin is false for recovery
     * handovers, whose start is already reported as a supersession.
     */
    private class HandoverEventForwarder implements Transition.TransitionListener {
        private final boolean reportBegin;
        HandoverEventForwarder(boolean reportBegin) {
            this.reportBegin = reportBegin;
        }
        @Override public void onBegin(Transition t) {
            if (!reportBegin) return;
            TransitionDescriptors.SegmentHandoverDescriptor d = (TransitionDescriptors.SegmentHandoverDescriptor) t.getDescriptor();
            observedTopology.onHandoverStart(idOf(t), d.getSegment(), d.getOldMediator(), d.getNewMediator());
        }
        @Override public void onSuccess(Transition t) {
            observedTopology.onHandoverComplete(idOf(t));
        }
        /**
         * Recoverable failures are not reported; only the final outcome reaches the observed
         * topology.
         */
        @Override public void onFailure(Transition t, Throwable e) {}
        @Override public void onUnrecoverableFailure(Transition t, Throwable e) {
            // After an unrecoverable failure the handover is marked failed and then completed, so
            // the observed topology does not keep it as in progress.
            observedTopology.onHandoverFailure(idOf(t), String.valueOf(e));
            observedTopology.onHandoverComplete(idOf(t));
        }
        @Override public void onSuperseded(Transition t, Transition recovery, String description) {
            // When the recovery is itself a handover, the topology records the handover as
            // superseded and follows the recovery with a new forwarder that skips its begin; any
            // other recovery just closes the original handover.
            if (recovery.getDescriptor() instanceof TransitionDescriptors.SegmentHandoverDescriptor) {
                TransitionDescriptors.SegmentHandoverDescriptor d = (TransitionDescriptors.SegmentHandoverDescriptor) recovery.getDescriptor();
                observedTopology.onHandoverSuperseded(idOf(t), idOf(recovery), d.getSegment(), d.getOldMediator(), d.getNewMediator());
                recovery.addTransitionListener(new HandoverEventForwarder(false));
            } else {
                observedTopology.onHandoverComplete(idOf(t));
            }
        }
    }
    
    private static String idOf(Transition t) {
        // The observed topology tracks handovers and switchovers by this string form of the
        // transition id.
        return t.getId().getTransitionIdAsString();
    }

    /**
     * Sets the segments' location constraints, then moves each segment whose mediator's location
     * the new constraint does not accept to the least loaded mediator it does accept; a segment
     * with no such mediator is reported as unsatisfiable.
     */
    void setSegmentLocationConstraints(Map<String, LocationConstraint> constraints) {
        // Every key is checked before any constraint changes, so one unknown segment leaves all
        // constraints untouched.
        for (String segment : constraints.keySet()) {
            if (!segmentInfo.hasSegment(segment)) throw new IllegalArgumentException("Unknown segment "+segment);
        }
        for (Map.Entry<String, LocationConstraint> entry : constraints.entrySet()) {
            // The new constraints are recorded before any migration, so later moves and rollouts
            // use them.
            segmentInfo.segmentLocationConstraintChanged(entry.getKey(), entry.getValue());
        }
        // One snapshot of node summaries is used to find the location of every segment's current
        // mediator.
        Map<NodeId, NodeSummary> summaries = expectedTopology.getNodeSummaries();
        for (Map.Entry<String, LocationConstraint> entry : constraints.entrySet()) {
            String segment = entry.getKey();
            LocationConstraint constraint = entry.getValue();
            NodeId current = expectedTopology.getSegmentAllocation(segment);
            NodeSummary currentSummary = (current != null) ? summaries.get(current) : null;
            // Unallocated segments, mediators with no summary, and mediators whose location the
            // new constraint accepts are left alone.
            if (currentSummary == null || constraint.accepts(currentSummary.getMontereyLocation())) continue;
            
            SegmentSummary summary = segmentInfo.getSegmentSummary(segment);
            disasterListener.onSegmentLocationConstraintViolation(summary, "Segment at "+current+" ("+currentSummary.getMontereyLocation().getId()+") outside its new constraint");
            // The current mediator is excluded, and the least loaded of the mediators the
            // constraint accepts is taken.
            NodeId target = rolloutStrategy.findLeastLoadedMediator(rolloutStrategy.getFilteredNodes(Dmn1NodeType.M, constraint, null, null, Collections.singleton(current)));
            if (target == null) {
                disasterListener.onSegmentLocationConstraintUnsatisfiable(summary, "No mediator at a location accepted by the constraint");
            } else if (!expectedTopology.getSegmentsInFlight().contains(segment)) {
                // Started with no id and no callback; the caller is not told when these moves
                // finish.
                migrateSegment(segment, target, null, null);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Routers

    /**
     * Switches the node (an LPP, LPP backup or mediator) to the new router, under the given id.
     * 
     * @throws IllegalArgumentException if the node or router is unknown, or the router is not of a
     *         kind the node can send to
     */
    void routerSwitchover(NodeId subject, NodeId newRouter, String id, Callback callback) {
        // The subject must be believed up in the expected topology; the router may instead be a
        // node only the observed topology holds.
        if (subject == null || !expectedTopology.isBelievedUp(subject)) {
            throw new IllegalArgumentException("Unknown node "+subject);
        }
        if (newRouter == null || !(expectedTopology.isBelievedUp(newRouter) || observedTopology.contains(newRouter))) {
            throw new IllegalArgumentException("Unknown router "+newRouter);
        }
        Dmn1NodeType type = expectedTopology.getType(subject);
        // The router's type comes from the expected topology when it is there, otherwise from the
        // observed topology.
        Dmn1NodeType routerType = expectedTopology.contains(newRouter) ? expectedTopology.getType(newRouter) : observedTopology.getType(newRouter);
        // Only LPPs, LPP backups and mediators may be switched, and only to a router type their
        // own type accepts as a target.
        if (!(type == Dmn1NodeType.LPP || type == Dmn1NodeType.LPP_BACKUP || type == Dmn1NodeType.M) || !type.isValidTarget(routerType)) {
            throw new IllegalArgumentException("Cannot switch "+type+" "+subject+" to "+routerType+" "+newRouter);
        }
        NodeId oldRouter = expectedTopology.getTargetOf(subject);
        // Switching to the router already in use starts nothing and reports success at once.
        if (newRouter.equals(oldRouter)) {
            LOG.info("Node "+subject+" already routes to "+newRouter+"; no switchover needed");
            if (callback != null) callback.onSuccess();
            return;
        }
        execute(newSwitchover(id, subject, type, oldRouter, newRouter), callback);
    }
    
    private Transition newSwitchover(String id, NodeId subject, Dmn1NodeType type, NodeId oldRouter, NodeId newRouter) {
        TransitionDescriptors.SwitchoverDescriptor descriptor = new TransitionDescriptors.SwitchoverDescriptor(id, subject, type, oldRouter, newRouter);
        Transition t = switchoverProcessor.createSwitchover(descriptor);
        // As with handovers, the forwarder reports the start because this is a new switchover.
        t.addTransitionListener(new SwitchoverEventForwarder(true));
        return t;
    }
    
    /**
     * Mirrors a switchover's progress into the observed topology; unlike handovers, an
     * unrecoverable failure is reported only as a failure, with no separate completion.
     */
    private class SwitchoverEventForwarder implements Transition.TransitionListener {
        private final boolean reportBegin;
        SwitchoverEventForwarder(boolean reportBegin) {
            this.reportBegin = reportBegin;
        }
        @Override public void onBegin(Transition t) {
            if (!reportBegin) return;
            TransitionDescriptors.SwitchoverDescriptor d = (TransitionDescriptors.SwitchoverDescriptor) t.getDescriptor();
            observedTopology.onSwitchoverStart(idOf(t), d.getNode(), d.getOldTarget(), d.getNewTarget());
        }
        @Override public void onSuccess(Transition t) {
            observedTopology.onSwitchoverComplete(idOf(t));
        }
        @Override public void onFailure(Transition t, Throwable e) {}
        @Override public void onUnrecoverableFailure(Transition t, Throwable e) {
            observedTopology.onSwitchoverFailure(idOf(t), String.valueOf(e));
        }
        /**
         * A recovery that is itself a switchover is recorded as a supersession and then followed;
         * any other recovery closes the original as failed, with the supersession description.
         */
        @Override public void onSuperseded(Transition t, Transition recovery, String description) {
            if (recovery.getDescriptor() instanceof TransitionDescriptors.SwitchoverDescriptor) {
                TransitionDescriptors.SwitchoverDescriptor d = (TransitionDescriptors.SwitchoverDescriptor) recovery.getDescriptor();
                observedTopology.onSwitchoverSuperseded(idOf(t), idOf(recovery), d.getNode(), d.getOldTarget(), d.getNewTarget());
                recovery.addTransitionListener(new SwitchoverEventForwarder(false));
            } else {
                observedTopology.onSwitchoverFailure(idOf(t), description);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Node rollout

    void rolloutNodes(NodesRolloutDeclarativeConfiguration config) {
        // The declarative config is turned into concrete node assignments, and the strategy's
        // reporting period is used.
        NodesRolloutProceduralConfiguration procedural = rolloutStrategy.assignNodes(config);
        rolloutNodes(procedural, procedural.workrateReportingPeriod);
    }

    void rolloutNodes(NodesRolloutConfiguration config) {
        NodesRolloutProceduralConfiguration procedural = rolloutStrategy.assignNodes(config);
        // A positive reporting period in the config overrides the strategy's; zero or negative
        // keeps the strategy's value.
        rolloutNodes(procedural, (config.workrateReporting > 0 ? config.workrateReporting : procedural.workrateReportingPeriod));
    }
    
    /**
     * TPs, then MRs, then mediators (which then take any unallocated segments), then LPPs and LPP
     * backups; finally the new nodes are told to report their workrate.
     */
    private void rolloutNodes(final NodesRolloutProceduralConfiguration config, final long workrateReportingPeriod) {
        // All three checks run before anything is built, so a refused rollout starts no
        // transition.
        checkNotDisposed();
        if (transport == NodeTransport.PUB_SUB && (!config.newTps.isEmpty() || !config.newMrs.isEmpty())) {
            throw new IllegalArgumentException("Cannot roll out TPs or MRs in a pub-sub network: "+config);
        }
        // A deployment that allows only external LPPs cannot have LPPs or LPP backups rolled out
        // internally.
        if (!descriptor.getExternalLppsMode().allowsInternalLpps() && (!config.newLpps.isEmpty() || !config.newLppBackups.isEmpty())) {
            throw new IllegalArgumentException("The deployment allows only external LPPs ("+ExternalLppsMode.EXCLUSIVE+"): "+config);
        }
        LOG.info("Plumber rolling out nodes: "+config);
        // The descriptor's boolean is turned into the enum the assistant's LPP steps take.
        final UseHubLpps useHubLpps = descriptor.getUseHubLpps() ? UseHubLpps.TRUE : UseHubLpps.FALSE;
        
        List<Tasklets.Tasklet> tps = new ArrayList<Tasklets.Tasklet>();
        for (final NodeId tp : config.newTps) {
            tps.add(step("new TP "+tp, new TransitionFactory() {
                @Override public Transition newTransition() {
                    return assistant.newTp(tp);
                }
            }));
        }
        List<Tasklets.Tasklet> mrs = new ArrayList<Tasklets.Tasklet>();
        for (final NodeId mr : config.newMrs) {
            mrs.add(step("new MR "+mr, new TransitionFactory() {
                @Override public Transition newTransition() {
                    return assistant.newMr(mr);
                }
            }));
        }
        List<Tasklets.Tasklet> ms = new ArrayList<Tasklets.Tasklet>();
        for (final NodeId m : config.newMs) {
            ms.add(step("new M "+m, new TransitionFactory() {
                @Override public Transition newTransition() {
                    // The mediator's target comes from the assignments the strategy made for this
                    // rollout.
                    return assistant.newMediator(m, config.targets.get(m));
                }
            }));
        }
        List<Tasklets.Tasklet> lpps = new ArrayList<Tasklets.Tasklet>();
        for (final NodeId lpp : config.newLpps) {
            lpps.add(step("new LPP "+lpp, new TransitionFactory() {
                @Override public Transition newTransition() {
                    NodeId mr = config.targets.get(lpp);
                    // The LPP's MR comes from the assignments; the affected set holds the LPP,
                    // that MR and, in a uni-directional network, every TP.
                    return assistant.newLpp(lpp, mr, useHubLpps, affectedByNewLpp(lpp, mr));
                }
            }));
        }
        for (final NodeId backup : config.newLppBackups) {
            lpps.add(step("new LPP backup "+backup, new TransitionFactory() {
                @Override public Transition newTransition() {
                    NodeId mr = config.targets.get(backup);
                    // A backup with no assigned MR gets one chosen when its step runs, so MRs
                    // rolled out earlier in this compound can be picked.
                    if (mr == null) mr = rolloutStrategy.findAppropriateMrTarget(backup, null, null);
                    return assistant.newLppBackup(backup, mr, useHubLpps, Collections.singleton(mr));
                }
            }));
        }
        // The list of new nodes is fixed now, so workrate reporting later reaches exactly the
        // nodes of this rollout.
        final Collection<NodeId> newNodes = new ArrayList<NodeId>();
        newNodes.addAll(config.newTps);
        newNodes.addAll(config.newMrs);
        newNodes.addAll(config.newMs);
        newNodes.addAll(config.newLpps);
        newNodes.addAll(config.newLppBackups);
        
        // Each kind of node is rolled out in parallel within its group, and the groups run in
        // order; a group with no nodes leaves an empty parallel step.
        Tasklets.Tasklet work = Tasklets.makeSequential(
                Tasklets.makeParallel(tps),
                Tasklets.makeParallel(mrs),
                Tasklets.makeParallel(ms),
                new LazyTasklet("allocate unallocated segments") {
                    @Override protected Tasklets.Tasklet build() {
                        return allocateUnallocatedSegments(segmentInfo.getSegmentSummaries().values());
                    }
                },
                Tasklets.makeParallel(lpps),
                backupsRebalanceTasklet(),
                new LazyTasklet("set workrate reporting") {
                    @Override protected Tasklets.Tasklet build() {
                        return reportingConfigTasklet(newNodes, workrateReportingPeriod);
                    }
                });
        // No callback, so the caller is not told when the rollout completes.
        executeCompound("rollout "+config, work, null);
    }
    
    /**
     * With resilience, the masters' backups are brought into line with the changed network.
     */
    private Tasklets.Tasklet backupsRebalanceTasklet() {
        // With no resilience the step is a no-op, so the sequences using it still succeed.
        if (resilienceManager.getMode() == ResilienceMode.NONE) {
            return new Tasklets.NoopTasklet("no resilience");
        }
        return step("rebalance backups", new TransitionFactory() {
            @Override public Transition newTransition() {
                // The rebalance transition is built when the step runs, so it sees the network the
                // previous steps left.
                return resilienceManager.newBackupsRebalanceTransition();
            }
        });
    }
    
    /**
     * An LPP's rollout affects its MR and, in a uni-directional network, the TPs that learn it.
     */
    private Set<NodeId> affectedByNewLpp(NodeId lpp, NodeId mr) {
        // For example, LPP L on MR R with TPs T1 and T2 in a uni-directional network gives {L, R,
        // T1, T2}; in pub-sub it gives {L, R}, and a null MR is left out.
        Set<NodeId> result = new LinkedHashSet<NodeId>();
        result.add(lpp);
        if (mr != null) result.add(mr);
        if (transport != NodeTransport.PUB_SUB) result.addAll(expectedTopology.getAllTPs());
        return result;
    }

    /**
     * Registers an external node (not provisioned by the management node) as an LPP at the
     * location best matching the ISO 3166 code.
     * 
     * @param creationUid identifies the external node's incarnation
     * @throws IllegalStateException if the deployment does not allow external LPPs, or there is no MR
     */
    void registerExternalLpp(NodeId lpp, String iso3166Code, String creationUid) {
        // External LPPs must be allowed by the deployment; the null and role checks follow.
        if (descriptor.getExternalLppsMode() == ExternalLppsMode.NONE) {
            throw new IllegalStateException("The deployment of "+descriptor.getName()+" does not allow external LPPs");
        }
        if (lpp == null) throw new NullPointerException("Node must not be null");
        // A spare may be registered again as an LPP; a node with any other role is refused.
        if (expectedTopology.contains(lpp) && expectedTopology.getType(lpp) != Dmn1NodeType.SPARE) {
            throw new IllegalStateException("Node "+lpp+" is already a "+expectedTopology.getType(lpp));
        }
        // The MR is looked up before the node is recorded, so a network with no MR refuses the
        // request without changing any topology.
        NodeId mr = rolloutStrategy.findAppropriateMrTarget(lpp, null, null);
        if (mr == null) {
            throw new IllegalStateException("Cannot register external LPP "+lpp+": no MR in the network");
        }
        if (!expectedTopology.contains(lpp)) {
            // Without a code or a match, the node gets the shared placeholder location, which
            // location listings leave out.
            MontereyActiveLocation location = (iso3166Code != null) ? LocationUtils.findBestLocationByIso3166Code(observedTopology.getActiveLocations(), iso3166Code) : null;
            if (location == null) location = MontereyActiveLocationImpl.NULL_LOCATION;
            // A new node is recorded as a spare in both topologies and watched by the node-down
            // detector before its LPP role is set up.
            expectedTopology.expectNodeRegistered(lpp, location, Dmn1NodeType.SPARE, creationUid);
            observedTopology.nodeRegistered(lpp, location, Dmn1NodeType.SPARE, null, null, creationUid);
            nodeDownDetector.addNode(lpp);
            // the MR is now chosen by location
            mr = rolloutStrategy.findAppropriateMrTarget(lpp, null, null);
        }
        // once initialised, it reports its workrate as a rolled-out LPP does (follow-the-sun reads it)
        executeCompound("register external LPP "+lpp, Tasklets.makeSequential(
                TaskletHelpers.newTransition(transitionManager, assistant.registerExternalLpp(lpp, mr, affectedByNewLpp(lpp, mr))),
                reportingConfigTasklet(Collections.singleton(lpp), 1000)), null);
    }
    
    /**
     * Chooses the hub LPP (one serving satellites: it reports its server address as an LPP
     * metric) nearest the location best matching the ISO 3166 code.
     * 
     * @return the address to connect to, or null if no hub LPP serves satellites
     */
    InetSocketAddress registerExternalSatelliteLpp(String iso3166Code, String creationUid) {
        MontereyActiveLocation location = (iso3166Code != null) ? LocationUtils.findBestLocationByIso3166Code(observedTopology.getActiveLocations(), iso3166Code) : null;
        InetSocketAddress best = null;
        // No location means every distance is 0, so the first hub with an address wins; strict
        // less-than also keeps the first of equal distances, for example 5, 3, 3 picks the second
        // hub.
        int bestDistance = Integer.MAX_VALUE;
        for (NodeId lpp : observedTopology.getAllLpps()) {
            InetSocketAddress address = getHubServerAddress(lpp);
            // LPPs that report no hub address are skipped, so with no hub at all the result is
            // null.
            if (address == null) continue;
            MontereyActiveLocation lppLocation = observedTopology.getNodeSummary(lpp).getMontereyActiveLocation();
            int distance = (location != null) ? LocationUtils.distanceToLocation(location, lppLocation) : 0;
            if (best == null || distance < bestDistance) {
                best = address;
                bestDistance = distance;
            }
        }
        LOG.info("Registering external satellite LPP "+creationUid+" near "+iso3166Code+": hub "+best);
        return best;
    }
    
    /**
     * Parses the address (an InetSocketAddress's string form, "host/ip:port") that a hub LPP
     * reports among its metrics; null if it reports none.
     */
    private InetSocketAddress getHubServerAddress(NodeId lpp) {
        // Without a workrate report, or without a properties item for the LPP, the node is treated
        // as not a hub.
        WorkrateReport report = observedTopology.getActivityModel().getWorkrateReport(lpp);
        if (report == null) return null;
        WorkrateItem item = report.getWorkrateItem(MetricSupport.PropertiesWorkrateItemNameFactory.forLpp());
        if (!(item instanceof PropertiesWorkrateItem)) return null;
        String address = ((PropertiesWorkrateItem) item).getProperties().get(HUB_SERVER_ADDRESS_PROPERTY);
        if (address == null) return null;
        try {
            // The port is taken after the last colon; with no colon the whole string is parsed as
            // the port, which fails and yields null.
            int colon = address.lastIndexOf(':');
            int port = Integer.parseInt(address.substring(colon+1));
            String host = address.substring(0, colon);
            int slash = host.indexOf('/');
            if (slash >= 0) host = (slash+1 < host.length()) ? host.substring(slash+1) : host.substring(0, slash);
            return new InetSocketAddress(host, port);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Invalid hub server address reported by "+lpp+": "+address, e);
            return null;
        }
    }

    /**
     * The TPs forget the external LPP, which leaves the network.
     */
    void unregisterExternalLpp(NodeId lpp) {
        // The node must be known to one of the topologies, and it leaves node-down detection
        // before the TPs forget it, so its going is not treated as a failure.
        checkKnown(Collections.singleton(lpp));
        nodeDownDetector.removeNode(lpp);
        execute(assistant.unregisterExternalLpp(lpp), null);
    }
    
    // ------------------------------------------------------------------------------------------
    // Offload, revert, release, kill

    /**
     * Moves what depends on the nodes elsewhere: segments off mediators, LPPs off MRs, mediators
     * off TPs.
     * 
     * @throws IllegalArgumentException for an unknown node
     * @throws IllegalStateException if the rest of the network cannot take over
     */
    void offload(Collection<NodeId> nodes) {
        // A private copy, so later changes to the caller's collection do not reach the lazily
        // built steps.
        final List<NodeId> copy = new ArrayList<NodeId>(nodes);
        checkKnown(copy);
        // Offloading is refused up front when the strategy says the rest of the network cannot
        // take over, and nothing starts.
        if (!rolloutStrategy.isNetworkOffloadableFor(copy)) {
            throw new IllegalStateException("Cannot offload "+copy+": the rest of the network cannot take over");
        }
        executeCompound("offload "+copy, offloadTasklet(copy), null);
    }
    
    private Tasklets.Tasklet offloadTasklet(final Collection<NodeId> nodes) {
        // Built when the step runs, so it sees the segments and inputs the nodes have at that
        // time.
        return new LazyTasklet("offload "+nodes) {
            @Override protected Tasklets.Tasklet build() {
                List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
                Map<NodeId, NodeSummary> summaries = expectedTopology.getNodeSummaries();
                for (NodeId n : nodes) {
                    Dmn1NodeType type = expectedTypeOf(n);
                    if (type == Dmn1NodeType.M) {
                        for (final String segment : expectedTopology.getSegmentsAtNode(n)) {
                            SegmentSummary summary = segmentInfo.getSegmentSummary(segment);
                            LocationConstraint constraint = (summary != null) ? summary.getLocationConstraint() : null;
                            final NodeId from = n;
                            // The target must be accepted by the segment's constraint and must not
                            // be one of the nodes being offloaded; if none is, the constraint is
                            // ignored, and only then does building fail.
                            NodeId to = rolloutStrategy.findLeastLoadedMediator(rolloutStrategy.getFilteredNodes(Dmn1NodeType.M, constraint, null, null, nodes));
                            if (to == null) to = rolloutStrategy.findLeastLoadedMediator(rolloutStrategy.getFilteredNodes(Dmn1NodeType.M, null, null, null, nodes));
                            // Thrown while the compound is running, so the compound fails rather
                            // than the offload call.
                            if (to == null) throw new IllegalStateException("No mediator to take segment "+segment+" from "+n);
                            final NodeId target = to;
                            parts.add(step("migrate "+segment+" off "+n, new TransitionFactory() {
                                @Override public Transition newTransition() {
                                    return newHandover(new TransitionDescriptors.SegmentHandoverDescriptor(null, segment, from, target));
                                }
                            }));
                        }
                    } else if (type == Dmn1NodeType.MR || type == Dmn1NodeType.TP) {
                        for (final NodeId input : expectedTopology.getInputsTo(n)) {
                            // Inputs that are being offloaded too are not moved, and inputs that
                            // the expected topology has no type or summary for are skipped.
                            if (nodes.contains(input)) continue;
                            final Dmn1NodeType inputType = expectedTypeOf(input);
                            if (inputType == null || summaries.get(input) == null) continue;
                            final NodeId oldRouter = n;
                            // An MR's inputs get another MR and a TP's inputs another TP, neither
                            // chosen from the nodes being offloaded.
                            final NodeId newRouter = (type == Dmn1NodeType.MR) ? 
                                    rolloutStrategy.findAppropriateMrTarget(input, null, nodes) : 
                                    rolloutStrategy.findAppropriateTpTarget(input, null, nodes);
                            if (newRouter == null) throw new IllegalStateException("No router to take "+input+" from "+n);
                            parts.add(step("switch "+input+" off "+n, new TransitionFactory() {
                                @Override public Transition newTransition() {
                                    return newSwitchover(null, input, inputType, oldRouter, newRouter);
                                }
                            }));
                        }
                    }
                }
                // Nodes of other types, such as LPPs and bots, add no steps; all moves run in
                // parallel.
                return Tasklets.makeParallel(parts);
            }
        };
    }

    /**
     * Offloads the nodes, then has them drop their roles: they become spares.
     */
    void revert(Collection<NodeId> nodes) {
        final List<NodeId> copy = new ArrayList<NodeId>(nodes);
        checkKnown(copy);
        if (!rolloutStrategy.isNetworkRevertableFor(copy)) {
            throw new IllegalStateException("Cannot revert "+copy+": the rest of the network cannot take over");
        }
        // Offload, then revert, then backup rebalance, in order, each built when it runs.
        executeCompound("revert "+copy, Tasklets.makeSequential(offloadTasklet(copy), revertTasklet(copy), backupsRebalanceTasklet()), null);
    }
    
    private Tasklets.Tasklet revertTasklet(final Collection<NodeId> nodes) {
        return new LazyTasklet("revert "+nodes) {
            @Override protected Tasklets.Tasklet build() {
                List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
                for (final NodeId n : nodes) {
                    Dmn1NodeType type = expectedTypeOf(n);
                    // Spares and nodes missing from the expected topology have no role to drop and
                    // get no step.
                    if (type == null || type == Dmn1NodeType.SPARE) continue;
                    parts.add(step("revert "+n, new TransitionFactory() {
                        @Override public Transition newTransition() {
                            return assistant.revert(n);
                        }
                    }));
                }
                return Tasklets.makeParallel(parts);
            }
        };
    }

    void release(NodeId n) {
        // Wraps the node in a singleton collection, so the checks of the collection form apply.
        release(Collections.singleton(n));
    }
    
    /**
     * Reverts the nodes (offloading them first), then shuts them down; each leaves the network when
     * its NODE_OFFLINE arrives.
     */
    void release(Collection<NodeId> nodes) {
        final List<NodeId> copy = new ArrayList<NodeId>(nodes);
        checkKnown(copy);
        if (!rolloutStrategy.isNetworkRevertableFor(copy)) {
            // Release uses the same revertability check as revert, and fails before anything
            // starts.
            throw new IllegalStateException("Cannot release "+copy+": the rest of the network cannot take over");
        }
        // The shutdown step runs only after rebalance succeeds, and shutdown failures fail the
        // compound, since ignoreErrors is false.
        executeCompound("release "+copy, Tasklets.makeSequential(offloadTasklet(copy), revertTasklet(copy), backupsRebalanceTasklet(), shutdownTasklet(copy, false)), null);
    }
    
    /**
     * Stops the nodes at once, as a crash would: no offload or revert. Node-down detection then
     * notices, and recovery follows as for any failure.
     */
    void kill(Collection<NodeId> nodes) {
        final List<NodeId> copy = new ArrayList<NodeId>(nodes);
        checkKnown(copy);
        for (final NodeId n : copy) {
            LOG.info("Plumber killing node "+n);
            // A kill is the adding of the Kill shutdown processor on the node, under a fresh
            // transition id; no transition tracks it.
            Message msg = BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(TransitionDescriptors.newTransitionId(), NodeShutdownProcessor.Kill.class);
            try {
                comms.sendMessage(msg, n);
            } catch (RuntimeException e) {
                // A failed send is logged and the suspect report is still scheduled, so node-down
                // detection decides the outcome.
                LOG.log(Level.INFO, "Unable to send kill to "+n, e);
            }
            // After dispose the scheduler is shut down, so no report is scheduled; the message is
            // still sent.
            if (!disposed) {
                scheduler.schedule(new Runnable() {
                    @Override public void run() {
                        nodeDownDetector.reportSuspect(n);
                    }
                }, KILL_SUSPECT_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        }
    }
    
    /**
     * Each node is left out of node-down detection while it goes, leaves the expected topology,
     * and is told to shut down (its NODE_OFFLINE then removes it from the observed topology).
     */
    private Tasklets.Tasklet shutdownTasklet(final Collection<NodeId> nodes, final boolean ignoreErrors) {
        return new LazyTasklet("shutdown "+nodes) {
            @Override protected Tasklets.Tasklet build() {
                List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
                for (NodeId n : nodes) {
                    // These side effects happen when the step is built at run time, not when
                    // release is called; the grace period keeps the node's shutdown from counting
                    // as a failure.
                    nodeDownDetector.ignoreNodeFor(n, RELEASE_GRACE_PERIOD_MS, TimeUnit.MILLISECONDS);
                    // The node is marked as leaving in the expected topology before the shutdown
                    // message goes out.
                    expectedTopology.expectNodeRemoving(n);
                    Message msg = BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(TransitionDescriptors.newTransitionId(), NodeShutdownProcessor.class);
                    // With ignoreErrors a node that fails to acknowledge does not fail the
                    // parallel step.
                    parts.add(ignoreErrors ? 
                            TaskletHelpers.sendMessageWithReceiptIgnoringErrors(comms, msg, n, "shutdown "+n) :
                            TaskletHelpers.sendMessageWithReceipt(comms, msg, n, "shutdown "+n));
                }
                return Tasklets.makeParallel(parts);
            }
        };
    }
    
    /**
     * Reverts every node at once (without offloading anything), then shuts them all down. A node
     * that fails to revert is shut down all the same.
     */
    void shutdownAllNodes() {
        List<NodeId> all = getAllReleasableNodes();
        LOG.info("Plumber shutting down all nodes: "+all);
        // tolerant lets the shutdown run even if some reverts fail, and the shutdown itself
        // ignores errors.
        executeCompound("shutdown all", Tasklets.makeSequential(tolerant(revertTasklet(all)), shutdownTasklet(all, true)), null);
    }
    
    /**
     * Reports success whatever the tasklet reports, so what follows it runs anyway.
     */
    private static Tasklets.Tasklet tolerant(final Tasklets.Tasklet tasklet) {
        // The wrapper keeps the wrapped tasklet's description as its own.
        return new Tasklets.Tasklet(tasklet.toString()) {
            @Override public void doRun(final Callback callback) {
                tasklet.run(new Callback() {
                    @Override public void onSuccess() {
                        callback.onSuccess();
                    }
                    // A failure is logged at INFO and reported onward as success, so the next
                    // sequential step still starts.
                    @Override public void onFailure(Throwable error) {
                        LOG.log(Level.INFO, "Continuing after failure of "+tasklet, error);
                        callback.onSuccess();
                    }
                });
            }
        };
    }
    
    /**
     * Reverts the nodes in order (bots and LPPs, then mediators, then MRs and TPs), so no traffic
     * is left in flight, then shuts them all down. A node that fails to revert is shut down all
     * the same.
     */
    void shutdownAllNodesGracefully() {
        List<NodeId> all = getAllReleasableNodes();
        LOG.info("Plumber gracefully shutting down all nodes: "+all);
        List<NodeId> edge = new ArrayList<NodeId>();
        List<NodeId> mediators = new ArrayList<NodeId>();
        List<NodeId> routers = new ArrayList<NodeId>();
        for (NodeId n : all) {
            // Nodes only the observed topology holds have no type here and, like spares, are not
            // reverted but are still shut down below.
            Dmn1NodeType type = expectedTypeOf(n);
            if (type == null || type == Dmn1NodeType.SPARE) continue;
            if (type == Dmn1NodeType.M) {
                mediators.add(n);
            } else if (type == Dmn1NodeType.MR || type == Dmn1NodeType.TP) {
                routers.add(n);
            } else {
                // Every remaining type, such as LPPs, LPP backups and bots, goes in the first
                // group reverted.
                edge.add(n);
            }
        }
        executeCompound("shutdown all gracefully", Tasklets.makeSequential(
                tolerant(revertTasklet(edge)), tolerant(revertTasklet(mediators)), tolerant(revertTasklet(routers)), shutdownTasklet(all, true)), null);
    }
    
    /**
     * Every node, expected or observed, except JMS brokers (which are not nodes of ours).
     */
    private List<NodeId> getAllReleasableNodes() {
        // Expected nodes are taken without the broker check; observed nodes are added only when
        // not JMS brokers, and the set removes duplicates while keeping order.
        Set<NodeId> result = new LinkedHashSet<NodeId>(expectedTopology.getAllNodes());
        for (NodeId n : observedTopology.getAllNodes()) {
            if (observedTopology.contains(n) && observedTopology.getType(n) != Dmn1NodeType.JMS_BROKER) result.add(n);
        }
        return new ArrayList<NodeId>(result);
    }

    // ------------------------------------------------------------------------------------------
    // Settings

    /**
     * Tells every node to report its workrate (and machine load) at the given period.
     */
    void setWorkrateReporting(long periodMs) {
        Collection<NodeId> all = getAllReleasableNodes();
        // Every node expected or observed gets the new period, except JMS brokers; a period of
        // zero or less sends nothing.
        executeCompound("workrate reporting every "+periodMs+"ms", reportingConfigTasklet(all, periodMs), null);
    }
    
    private Tasklets.Tasklet reportingConfigTasklet(Collection<NodeId> nodes, long periodMs) {
        List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
        // With a positive period each node gets two messages, so three nodes mean six sends, all
        // in parallel and with errors ignored.
        if (periodMs > 0) {
            for (NodeId n : nodes) {
                parts.add(TaskletHelpers.sendMessageWithReceiptIgnoringErrors(comms, messageFactory.newReportingConfigMessage(PlumberMessageFactory.WORKRATE_REPORTING_CONFIG_TYPE, periodMs), n, "workrate reporting"));
                parts.add(TaskletHelpers.sendMessageWithReceiptIgnoringErrors(comms, messageFactory.newReportingConfigMessage(PlumberMessageFactory.MACHINE_LOAD_REPORTING_CONFIG_TYPE, periodMs), n, "machine-load reporting"));
            }
        }
        // Parallel steps with no parts make an empty parallel step.
        return Tasklets.makeParallel(parts);
    }

    /**
     * Sets this management node's clock, and sends it to the bots and LPPs (whose clients keep
     * time by it).
     */
    void syncClock(CdmClock newClock) {
        // The local clock is synced first, and the synced clock object itself is the payload sent
        // out.
        clock.sync(newClock);
        // A node that is both a bot and an LPP is sent the clock once, thanks to the set.
        Collection<NodeId> targets = new LinkedHashSet<NodeId>(expectedTopology.getAllBots());
        targets.addAll(expectedTopology.getAllLpps());
        // Nothing is sent when there are no bots or LPPs.
        if (!targets.isEmpty()) {
            sendManagementMessageWithReceipt(targets, clock, "sync-clock");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Bots

    /**
     * Sends the behaviour to every bot, and to every LPP (whose client may run bots).
     */
    void configureAllBots(BotBehaviour<?, ?> behaviour) {
        Collection<NodeId> targets = new LinkedHashSet<NodeId>(expectedTopology.getAllBots());
        targets.addAll(expectedTopology.getAllLpps());
        // Unlike syncClock, this sends even when there are no targets.
        sendManagementMessageWithReceipt(targets, behaviour, "configure-bots");
    }

    void configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour) {
        // Every given node must be known to one of the topologies, or nothing is sent.
        checkKnown(bots);
        sendManagementMessageWithReceipt(bots, behaviour, "configure-bots");
    }
    
    void stopBotActivity(Collection<NodeId> bots) {
        checkKnown(bots);
        // Stopping is sent as a behaviour of its own, under a description distinct from
        // configuring.
        sendManagementMessageWithReceipt(bots, new BotBehaviourForStopping(), "stop-bots");
    }

    void rolloutBots(int numBots, CloudProviderAccountAndLocationId location) {
        // A null location means any location.
        rolloutBots(rolloutStrategy.assignBots(numBots, (location != null ? location : CloudProviderAccountAndLocationId.ANY)));
    }

    void rolloutBots(Collection<NodeId> nodes, long workrateReportingPeriod) {
        rolloutBots(rolloutStrategy.assignBots(nodes, workrateReportingPeriod));
    }
    
    private void rolloutBots(final BotsRolloutProceduralConfiguration config) {
        // A disposed plumber throws before any bot is assigned a step.
        checkNotDisposed();
        LOG.info("Plumber rolling out bots: "+config);
        List<Tasklets.Tasklet> parts = new ArrayList<Tasklets.Tasklet>();
        for (final NodeId bot : config.bots) {
            parts.add(step("new bot "+bot, new TransitionFactory() {
                @Override public Transition newTransition() {
                    NodeId hub = config.targets.get(bot);
                    // A bot's hub comes from the strategy's assignments, and the affected set
                    // holds only that hub.
                    return assistant.newBot(bot, hub, new LinkedHashSet<NodeId>(Collections.singleton(hub)));
                }
            }));
        }
        final Collection<NodeId> bots = config.bots;
        executeCompound("rollout "+config, Tasklets.makeSequential(
                Tasklets.makeParallel(parts),
                new LazyTasklet("set workrate reporting") {
                    @Override protected Tasklets.Tasklet build() {
                        // The reporting config is sent only once all bots in the compound have
                        // been rolled out.
                        return reportingConfigTasklet(bots, config.workrateReportingPeriod);
                    }
                }), null);
    }

    // ------------------------------------------------------------------------------------------
    // Management messages

    void sendManagementMessageWithReceipt(NodeId target, Serializable payload, String description) {
        // Wraps the target in a singleton collection and delegates to the collection form.
        sendManagementMessageWithReceipt(Collections.singleton(target), payload, description);
    }

    /**
     * Sends the payload to each node as a management message, as one transition that completes
     * when every node has received it.
     */
    void sendManagementMessageWithReceipt(Collection<NodeId> targets, final Serializable payload, final String description) {
        // A copy, so the affected nodes and the recipients stay those of this call.
        final List<NodeId> copy = new ArrayList<NodeId>(targets);
        final Map<NodeId, Tasklets.Tasklet> parts = new LinkedHashMap<NodeId, Tasklets.Tasklet>();
        Transition t = new Transition(new TransitionDescriptors.ManagementMessageDescriptor(copy, description)) {
            // Every recipient counts as affected, so the transition manager ties this transition
            // to those nodes.
            @Override public Set<NodeId> getAffectedNodes() {
                return new LinkedHashSet<NodeId>(copy);
            }
            @Override protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                // The lock guards the map between doStart filling it and doOnNodeDown reading it.
                synchronized (parts) {
                    for (NodeId target : copy) {
                        // Each recipient gets its own message built from the same payload.
                        Message msg = Dmn1MessageFactory.INSTANCE.newMediationManagementMessage(payload);
                        parts.put(target, TaskletHelpers.sendMessageWithReceipt(comms, msg, target, description));
                    }
                }
                // The transition completes through its own callback when every receipt arrives, or
                // fails if any send fails.
                Tasklets.makeParallel(parts.values()).run(createCallback());
            }
            @Override protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
                synchronized (parts) {
                    for (NodeId n : nodes) {
                        Tasklets.Tasklet part = parts.get(n);
                        // Only a recipient that has a part is affected; nodes that are not
                        // recipients, or arrive before doStart, are ignored.
                        if (part != null) part.obsolete();
                    }
                }
                // A node going down never fails or supersedes this transition itself.
                return EventHandleResult.OK;
            }
        };
        // Executed without a callback, so callers learn nothing of delivery.
        execute(t, null);
    }
    
    @Override
    public String toString() {
        return "ManagementNodePlumber["+descriptor.getName()+"; "+transport+"]";
    }
}
