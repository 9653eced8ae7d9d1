/*
 * Keeps a registry of active transitions and compound transitions, guarded by one mutex, and
 * answers from it whether the network is idle. executeTransition registers a transition and
 * attaches a listener that removes it on success, supersession or unrecoverable failure, and
 * queues a fix on failure. Fixes, node-down handling and timeout-triggered fixes all run as tasks
 * on one scheduled thread. Those tasks are counted in pendingTasks, so the manager never looks
 * idle while a fix is waiting or running. Each fix deactivates the broken transition and registers
 * its replacement with one more attempt. Every change to the registry calls notifyAll, which wakes
 * the waiting methods so they can re-check isIdle.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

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
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs and supervises the transitions of the management node.
 * <p>
 * A transition is active from {@link #executeTransition(Transition)} until it succeeds, is
 * superseded by a fixing transition, or is given up as unrecoverable. A compound transition (a
 * sequence of transitions run by one tasklet) is active from
 * {@link #executeCompound(CompoundTransition)} until its tasklet reports the outcome; this keeps
 * the gaps between its steps covered.
 * <p>
 * While anything is active, no new transaction may start (see
 * {@link TransactionManager.BlockageManager}): plumbing operations are applied one at a time to a
 * settled network.
 * <p>
 * A transition that fails, times out ({@link ManagementNodeConfig.TransitionConfig#transitionTimeout},
 * checked every {@link ManagementNodeConfig.TransitionConfig#transitionTimeoutCheckPeriod}), or is
 * possibly broken by a node going down, is superseded by the fixing transition it generates, at
 * most {@link ManagementNodeConfig.TransitionConfig#maxNumFixingAttempts} times along one chain of
 * fixes. A transition that cannot generate a fix, or whose chain ran out of attempts, is
 * unrecoverable: its listeners hear {@code onUnrecoverableFailure} (so callbacks registered on it
 * fail) and the disaster listener hears {@code onUnrecoverableTransition}.
 * <p>
 * Fixes and node-down notifications are handled on one thread, in order, and a failure is fixed
 * only after a short settling delay, so that a node-down which caused the failure (reported first
 * through failed receipts) is known to the expected topology before the fix is generated.
 */
class TransitionManager implements TransactionManager.BlockageManager {

    private static final Logger LOG = Loggers.getLogger(TransitionManager.class);
    
    /**
     * Upper bound on the settling delay: settleDelay is min(100, transitionTimeoutCheckPeriod), so
     * a 50 ms check period gives 50 ms and a 1000 ms period gives 100 ms.
     */
    private static final long MAX_SETTLE_DELAY_MS = 100;

    /**
     * Bookkeeping for one registered transition. startTime is taken when it is registered and
     * feeds both the timeout check and the blockage description. fixAttempts is its depth in a
     * chain of fixes. fixQueued is volatile because listener threads, the timeout check and fixNow
     * set or read it without holding the mutex; once set, no further fix is queued for this entry.
     */
    private static class ActiveTransition {
        final Transition transition;
        final long startTime = System.currentTimeMillis();
        final int fixAttempts;
        volatile boolean fixQueued;
        
        ActiveTransition(Transition transition, int fixAttempts) {
            this.transition = transition;
            this.fixAttempts = fixAttempts;
        }
    }
    
    private final ManagementNodeExpectedTopology expectedTopology;
    private final DisasterListener disasterListener;
    private final ManagementNodeConfig.TransitionConfig config;
    
    /** Guards the collections below; notified on every change */
    private final Object mutex = new Object();
    /**
     * An entry exists exactly while its transition is active; insertion order gives a stable
     * iteration order for snapshots and descriptions.
     */
    private final Map<Transition, ActiveTransition> activeTransitions = new LinkedHashMap<Transition, ActiveTransition>();
    private final Set<CompoundTransition> activeCompounds = new LinkedHashSet<CompoundTransition>();
    /**
     * Tasks scheduled through submit that have not finished yet. It is part of isIdle, so the gap
     * in fixNow between removing a broken transition and registering its fix never looks idle.
     */
    private int pendingTasks = 0;
    /**
     * Volatile because submit reads it outside the mutex after a rejected schedule.
     */
    private volatile boolean released = false;
    
    private final ScheduledExecutorService executor;
    private final long settleDelay;

    TransitionManager(ManagementNodeExpectedTopology expectedTopology, DisasterListener disasterListener, ManagementNodeConfig.TransitionConfig config) {
        this.expectedTopology = expectedTopology;
        this.disasterListener = disasterListener;
        this.config = config;
        this.settleDelay = Math.min(MAX_SETTLE_DELAY_MS, config.transitionTimeoutCheckPeriod);
        // A single thread, so fixes, node-down handling and timeout checks never run concurrently
        // with each other.
        this.executor = Executors.newSingleThreadScheduledExecutor(CloudsoftThreadFactory.newThreadFactory("transition-manager"));
        // A timeout of zero or less disables timeout supervision entirely; no periodic check is
        // scheduled.
        if (config.transitionTimeout > 0) {
            executor.scheduleWithFixedDelay(new Runnable() {
                @Override public void run() {
                    // scheduleWithFixedDelay stops all later runs once a run throws, so the
                    // exception is caught here to keep the periodic check alive.
                    try {
                        checkTimeouts();
                    } catch (RuntimeException e) {
                        LOG.log(Level.WARNING, "Error checking transition timeouts", e);
                    }
                }
            }, config.transitionTimeoutCheckPeriod, config.transitionTimeoutCheckPeriod, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Registers the transition and starts it against the expected topology. The transition may
     * complete (or fail) before this returns.
     */
    void executeTransition(Transition t) {
        executeTransition(t, 0);
    }
    
    private void executeTransition(final Transition t, int fixAttempts) {
        synchronized (mutex) {
            if (released) {
                throw new IllegalStateException("Transition manager released; cannot execute "+t.getDescriptor());
            }
            // Registered before the listener is added and before start. A transition that
            // completes inside start then finds its entry and removes it; if registered
            // afterwards, the entry would stay behind and block forever.
            activeTransitions.put(t, new ActiveTransition(t, fixAttempts));
            mutex.notifyAll();
        }
        if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
            DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION executing "+t.getDescriptor()+(fixAttempts > 0 ? " (fix attempt "+fixAttempts+")" : ""));
        }
        // onFailure does not deactivate: the failed transition stays active, and so keeps
        // blocking, until fixNow supersedes it or giveUp removes it. The onSuperseded and
        // onUnrecoverableFailure callbacks cover the removal on those paths.
        t.addTransitionListenerAtStart(new Transition.TransitionListener() {
            @Override public void onBegin(Transition t) {}
            @Override public void onSuccess(Transition t) {
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION succeeded "+t.getDescriptor());
                }
                deactivate(t);
            }
            @Override public void onFailure(Transition t, Throwable e) {
                LOG.log(Level.INFO, "Transition failed, will attempt to fix: "+t.getDescriptor(), e);
                queueFix(t, e);
            }
            @Override public void onUnrecoverableFailure(Transition t, Throwable e) {
                deactivate(t);
            }
            @Override public void onSuperseded(Transition t, Transition recoveryTransition, String description) {
                deactivate(t);
            }
        });
        // If start throws IllegalStateException, the entry is kept, so the transition is still
        // subject to timeouts and node-down handling.
        try {
            t.start(expectedTopology);
        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (IllegalStateException e) {
            // started already (or by someone else); it is supervised all the same
            LOG.log(Level.WARNING, "Transition "+t.getDescriptor()+" could not be started", e);
        }
    }
    
    /**
     * Registers the compound transition, so it counts as active until its tasklet completes, then
     * starts it.
     */
    void executeCompound(final CompoundTransition compound) {
        synchronized (mutex) {
            if (released) {
                throw new IllegalStateException("Transition manager released; cannot execute "+compound);
            }
            // Set semantics: adding the same compound twice keeps one entry, and one completion
            // removes it.
            activeCompounds.add(compound);
            mutex.notifyAll();
        }
        compound.addTransitionListenerAtStart(new CompoundTransition.CompoundTransitionListener() {
            @Override public void onBegin(CompoundTransition transition) {}
            @Override public void onSuccess(CompoundTransition transition) {
                deactivate(transition);
            }
            @Override public void onUnrecoverableFailure(CompoundTransition transition, Throwable e) {
                LOG.log(Level.WARNING, "Compound transition failed: "+transition, e);
                deactivate(transition);
            }
        });
        try {
            compound.start(expectedTopology);
        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Error starting compound transition "+compound, e);
            deactivate(compound);
            throw e;
        }
    }
    
    /**
     * Tells every active transition that the nodes went down; those possibly affected are fixed
     * (superseded) or given up.
     */
    void onNodeDown(final Collection<NodeId> nodes) {
        onNodeDown(nodes, null);
    }
    
    /**
     * As {@link #onNodeDown(Collection)}, then executes the given recovery transition (if not
     * null), once the active transitions have been fixed.
     */
    void onNodeDown(final Collection<NodeId> nodes, final Transition recovery) {
        // Runs on the manager thread with no delay. Its fixes are therefore serialised with queued
        // fixes and timeout fixes, and it counts as a pending task until it finishes.
        submit(new Runnable() {
            @Override public void run() {
                // Iterates a snapshot, so fixNow can remove entries and register replacements
                // meanwhile. Replacements registered during this loop are not visited.
                for (ActiveTransition active : getActive()) {
                    Transition t = active.transition;
                    Transition.EventHandleResult result;
                    // The default cause; it is replaced by the thrown exception when the
                    // transition could not judge the event itself and is found to involve the
                    // nodes.
                    Throwable cause = new ReceiptHandler.NodeDownException("Nodes down: "+nodes);
                    try {
                        result = t.onNodeDown(nodes);
                    } catch (RuntimeInterruptedException e) {
                        throw e;
                    } catch (RuntimeException e) {
                        // The transition cannot tell; it is broken only if it involves the nodes
                        result = involvesAny(t, nodes) ? Transition.EventHandleResult.POSSIBLY_AFFECTED : Transition.EventHandleResult.OK;
                        if (result != Transition.EventHandleResult.OK) cause = e;
                    }
                    // A transition is fixed if it reports itself possibly affected, or if it says
                    // it needs fixing regardless of these nodes.
                    if (result != Transition.EventHandleResult.OK || t.needsFixing()) {
                        // Called directly rather than through queueFix: the task is already on the
                        // manager thread, and no settling delay is wanted. fixNow itself skips
                        // entries removed meanwhile.
                        fixNow(active, cause);
                    }
                }
                if (recovery != null) {
                    // Started only after every affected transition has been handled above.
                    executeTransition(recovery);
                }
            }
        }, 0);
    }

    /**
     * @param timeoutMs 0 checks without blocking
     * @return true if nothing is active (no transition, compound transition or pending fix)
     */
    boolean waitForAllTransitionsComplete(long timeoutMs) {
        long start = System.currentTimeMillis();
        synchronized (mutex) {
            while (!isIdle()) {
                long remaining = TimeUtils.timeRemaining(start, timeoutMs);
                // With a timeout of zero, or once the time is spent or the manager is released,
                // the current state is returned instead of waiting.
                if (timeoutMs <= 0 || remaining <= 0 || released) {
                    return isIdle();
                }
                try {
                    // A wake-up may come from any change to the registry or be spurious, so the
                    // loop re-tests isIdle and recomputes the remaining time.
                    mutex.wait(remaining);
                } catch (InterruptedException e) {
                    throw new RuntimeInterruptedException(e);
                }
            }
            return true;
        }
    }
    
    /**
     * Looks only at single transitions, not compound ones. A node matches through involvesAny,
     * that is by affected nodes or by descriptor nodes.
     */
    boolean hasActiveTransition(NodeId node) {
        for (ActiveTransition active : getActive()) {
            if (involvesAny(active.transition, Collections.singleton(node))) return true;
        }
        return false;
    }
    
    /**
     * True if a segment handover is active with the given id, or for the given segment.
     */
    boolean hasActiveMigration(String idOrSegment) {
        for (ActiveTransition active : getActive()) {
            TransitionDescriptors.TransitionDescriptor descriptor = active.transition.getDescriptor();
            if (descriptor instanceof TransitionDescriptors.SegmentHandoverDescriptor) {
                // Matches either the handover's transition id as a string or its segment name, so
                // one argument serves both kinds of lookup.
                if (idOrSegment.equals(descriptor.getId().getTransitionIdAsString()) 
                        || idOrSegment.equals(((TransitionDescriptors.SegmentHandoverDescriptor)descriptor).getSegment())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    Collection<Transition> getActiveTransitions() {
        List<Transition> result = new ArrayList<Transition>();
        for (ActiveTransition active : getActive()) {
            result.add(active.transition);
        }
        return result;
    }
    
    @Override
    public boolean canStartNewTransaction() {
        // Idle means no active transition, no active compound and no pending task.
        synchronized (mutex) {
            return isIdle();
        }
    }

    /**
     * Returns once nothing is active, or on release. A timeout of 0 waits without limit.
     */
    @Override
    public void waitForMaybeNotBlocked(long timeoutMillis) throws InterruptedException {
        long start = System.currentTimeMillis();
        synchronized (mutex) {
            // Release ends the wait even while busy. When the time runs out it returns silently,
            // so the caller must check canStartNewTransaction again.
            while (!isIdle() && !released) {
                if (timeoutMillis > 0) {
                    long remaining = TimeUtils.timeRemaining(start, timeoutMillis);
                    if (remaining <= 0) return;
                    mutex.wait(remaining);
                } else {
                    mutex.wait();
                }
            }
        }
    }

    @Override
    public String getBlockageDescription() {
        synchronized (mutex) {
            if (isIdle()) return "no active transitions";
            // For example, one transition active for 1.5 s plus one pending task gives
            // "<descriptor> (<time string>), 1 pending fix(es)".
            StringBuilder result = new StringBuilder();
            long now = System.currentTimeMillis();
            for (ActiveTransition active : activeTransitions.values()) {
                if (result.length() > 0) result.append(", ");
                result.append(active.transition.getDescriptor()).append(" (").append(TimeUtils.makeTimeString(now - active.startTime)).append(")");
            }
            for (CompoundTransition compound : activeCompounds) {
                if (result.length() > 0) result.append(", ");
                result.append(compound);
            }
            if (pendingTasks > 0) {
                if (result.length() > 0) result.append(", ");
                result.append(pendingTasks).append(" pending fix(es)");
            }
            return result.toString();
        }
    }
    
    /**
     * Stops supervising: no more fixes or timeouts, and anyone waiting is woken.
     */
    void release() {
        synchronized (mutex) {
            // Once this is set, submit refuses new tasks and the execute methods throw. The
            // notifyAll wakes both wait loops, which test released.
            released = true;
            mutex.notifyAll();
        }
        // shutdownNow interrupts a running task; submit's wrapper catches the resulting
        // RuntimeInterruptedException.
        executor.shutdownNow();
    }

    private boolean isIdle() {
        // Every caller must already hold the mutex; the three collections are read without further
        // locking.
        assert Thread.holdsLock(mutex);
        return activeTransitions.isEmpty() && activeCompounds.isEmpty() && pendingTasks == 0;
    }
    
    private List<ActiveTransition> getActive() {
        synchronized (mutex) {
            // A copy taken under the lock, so callers iterate and call into transitions without
            // holding the mutex.
            return new ArrayList<ActiveTransition>(activeTransitions.values());
        }
    }
    
    private ActiveTransition getActive(Transition t) {
        synchronized (mutex) {
            return activeTransitions.get(t);
        }
    }
    
    /**
     * Removing an absent transition is a no-op, so success, supersession and giveUp can all call
     * this for the same transition.
     */
    private void deactivate(Transition t) {
        synchronized (mutex) {
            activeTransitions.remove(t);
            mutex.notifyAll();
        }
    }
    
    private void deactivate(CompoundTransition t) {
        synchronized (mutex) {
            activeCompounds.remove(t);
            mutex.notifyAll();
        }
    }
    
    /**
     * Checks the transition's affected nodes when it can report them, then falls back to its
     * descriptor's nodes. A node listed only in the descriptor still counts as involved.
     */
    private static boolean involvesAny(Transition t, Collection<NodeId> nodes) {
        try {
            Set<NodeId> affected = t.getAffectedNodes();
            if (affected != null) {
                for (NodeId node : nodes) {
                    if (affected.contains(node)) return true;
                }
            }
        } catch (RuntimeException e) {
            LOG.log(Level.FINE, "Unable to get affected nodes of "+t.getDescriptor(), e);
        }
        for (NodeId node : nodes) {
            if (t.getDescriptor().getNodes().contains(node)) return true;
        }
        return false;
    }
    
    private void submit(final Runnable task, long delay) {
        // The count is raised before scheduling, so the task counts as pending for its whole
        // delay. After release it is silently dropped.
        synchronized (mutex) {
            if (released) return;
            pendingTasks++;
        }
        try {
            executor.schedule(new Runnable() {
                @Override public void run() {
                    try {
                        task.run();
                    } catch (RuntimeInterruptedException e) {
                        // released
                    } catch (RuntimeException e) {
                        LOG.log(Level.WARNING, "Error in transition-manager task", e);
                    } finally {
                        synchronized (mutex) {
                            pendingTasks--;
                            mutex.notifyAll();
                        }
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // rejected after release
            synchronized (mutex) {
                pendingTasks--;
                mutex.notifyAll();
            }
            if (!released) throw e;
        }
    }
    
    private void queueFix(final Transition t, final Throwable cause) {
        final ActiveTransition active = getActive(t);
        // A null entry means the transition already finished or was replaced. A set flag means a
        // fix is already on its way, so repeated failure reports queue only one fix.
        if (active == null || active.fixQueued) return;
        active.fixQueued = true;
        submit(new Runnable() {
            @Override public void run() {
                fixNow(active, cause);
            }
        }, settleDelay);
    }
    
    private void checkTimeouts() {
        long now = System.currentTimeMillis();
        for (ActiveTransition active : getActive()) {
            // The test is strict: with a 30000 ms timeout, a transition started 30001 ms ago is
            // fixed and one started 30000 ms ago is not. Entries already awaiting a fix are
            // skipped.
            if (now - active.startTime > config.transitionTimeout && !active.fixQueued) {
                LOG.warning("Transition timed out after "+TimeUtils.makeTimeString(now - active.startTime)+": "+active.transition.getDescriptor());
                final TimeoutException cause = new TimeoutException("Transition "+active.transition.getDescriptor()+" not complete after "+TimeUtils.makeTimeString(config.transitionTimeout));
                active.fixQueued = true;
                final ActiveTransition timedOut = active;
                submit(new Runnable() {
                    @Override public void run() {
                        fixNow(timedOut, cause);
                    }
                }, 0);
            }
        }
    }
    
    /**
     * Supersedes the transition with its fixing transition, or gives it up. Runs on the manager
     * thread.
     */
    private void fixNow(ActiveTransition active, Throwable cause) {
        Transition t = active.transition;
        // Re-checked on the manager thread because the transition may have succeeded or been
        // superseded between queuing and now.
        if (getActive(t) == null) {
            return; // completed, superseded or given up meanwhile
        }
        // Set here as well so that the node-down path, which bypasses queueFix, stops timeout
        // checks from queuing a second fix.
        active.fixQueued = true;
        
        // The original transition has 0 attempts and each fix one more. With a maximum of 2, the
        // original's fix has 1 and that fix's fix has 2. If the transition at 2 also breaks, it is
        // given up instead of producing a third fix.
        if (active.fixAttempts >= config.maxNumFixingAttempts) {
            giveUp(t, cause, "Transition "+t.getDescriptor()+" not fixed after "+active.fixAttempts+" attempts, after: "+cause);
            return;
        }
        
        Transition recovery;
        try {
            recovery = t.supersede(expectedTopology);
        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (RuntimeException e) {
            LOG.log(Level.FINE, "No fix for transition "+t.getDescriptor(), e);
            giveUp(t, cause, "Transition "+t.getDescriptor()+" cannot be fixed ("+e+"), after: "+cause);
            return;
        }
        // The broken transition is removed before its replacement is registered. This running task
        // still counts in pendingTasks, so the manager is not idle in between.
        deactivate(t);
        DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+t.getDescriptor()+" superseded by "+recovery.getDescriptor()+" after: "+cause);
        try {
            executeTransition(recovery, active.fixAttempts + 1);
        } catch (IllegalStateException e) {
            LOG.log(Level.INFO, "Fixing transition not executed: "+recovery.getDescriptor(), e);
        }
    }
    
    /**
     * The transition stays active until everyone has been told, so no one sees the network idle
     * before then.
     */
    private void giveUp(Transition t, Throwable cause, String description) {
        LOG.log(Level.WARNING, "Transition unrecoverable: "+description, cause);
        try {
            // Record the failure (a transition that was only possibly broken has none), so that it
            // can be reported unrecoverable; listeners ignore a repeated failure.
            t.onFailure(cause != null ? cause : new Exception(description));
            try {
                // An AssertionError here reports a transition in an unexpected state; it is logged
                // so the disaster listener is still told.
                t.cannotRecover(description);
            } catch (AssertionError e) {
                LOG.log(Level.WARNING, "Transition "+t.getDescriptor()+" in unexpected state when given up", e);
            }
            try {
                // A failure in the listener is logged and does not stop the deactivation below.
                disasterListener.onUnrecoverableTransition(t.getDescriptor(), cause);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Error notifying disaster-listener of unrecoverable transition "+t.getDescriptor(), e);
            }
        } finally {
            // In a finally block, so the transition leaves the registry even if recording its
            // failure throws.
            deactivate(t);
        }
    }
}
