/*
 * Tracks one control-plane change through NOT_STARTED, IN_PROGRESS and then SUCCESS or FAILURE, or
 * SUPERSEDED when a fixing transition replaces it. A caller invokes start, which runs the
 * subclass's doStart; the subclass later reports its outcome through onSuccess or onFailure,
 * either directly or through the Callback from createCallback. Each state change is made under
 * mutex, and registered listeners are told about it afterwards, outside the lock. Node failures
 * arrive through onNodeDown and can flag the transition as possibly broken; needsFixing then lets
 * a caller decide to call supersede, which aborts this transition and hands its listeners over to
 * the fixing one.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.executors.Callback;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Transition {
    private static final Logger LOG = Loggers.getLogger(Transition.class);

    /**
     * Any result other than OK makes onNodeDown set possiblyBroken.
     */
    public enum EventHandleResult {
        OK, POSSIBLY_AFFECTED
    };

    /**
     * Callbacks run on whichever thread changes the state, in list order; a listener added after a
     * change is also given the events it missed, replayed from addTransitionListener.
     */
    public interface TransitionListener {
        public void onBegin(Transition t);

        public void onSuccess(Transition t);

        public void onFailure(Transition t, Throwable e);
        
        public void onUnrecoverableFailure(Transition t, Throwable e);
        
        public void onSuperseded(Transition t, Transition recoveryTransition, String description);
    }

    private enum TransitionState {
        NOT_STARTED, IN_PROGRESS, SUCCESS, FAILURE, SUPERSEDED
    };

    /**
     * Affects no nodes and succeeds inside start itself; its fixing transition is simply another
     * no-op.
     */
    static final class NoopTransition extends Transition {
        public NoopTransition() {
            super(new TransitionDescriptors.NoopDescriptor());
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return Collections.emptySet();
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Runs while start is still executing, so listeners get onBegin and then onSuccess
            // before start returns.
            onSuccess();
        }

        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            return EventHandleResult.OK;
        }

        @Override
        protected Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            return new NoopTransition();
        }
        
        @Override
        protected void doAbort() {
            // no-op
        }
    }

    /**
     * Its doStart does nothing, so it stays IN_PROGRESS until someone calls onSuccess or
     * onFailure, for example through createCallback; it keeps the default node-down and fixing
     * behaviour, which throws unless the transition has succeeded.
     */
    static public class TransitionWithNodesAffected extends Transition {
        
        private final Set<NodeId> affectedNodes;
        
        public TransitionWithNodesAffected(TransitionDescriptors.TransitionDescriptor d, Set<NodeId> affectedNodes) {
            super(d);
            // The set is stored as given, and getAffectedNodes returns the same reference.
            this.affectedNodes = affectedNodes;
        }
        
        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // no-op
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }
    }
    
    private final TransitionDescriptors.TransitionDescriptor descriptor;

    private final BasicControlMessageFactory.TransitionId transitionId;

    private final long timeCreated;
    
    /**
     * Copy-on-write lets the notification loops iterate a snapshot outside mutex while other
     * threads add listeners.
     */
    private final List<TransitionListener> listeners = new CopyOnWriteArrayList<TransitionListener>();

    /**
     * Written only under mutex, but volatile so the unlocked reads in isSuccess, needsFixing and
     * supersede see the latest value.
     */
    private volatile TransitionState state = TransitionState.NOT_STARTED;

    /**
     * Set only by onFailure, under mutex and before listeners are told, so a listener replayed in
     * FAILURE state reads it as non-null.
     */
    private volatile Throwable failure;
    
    /**
     * Nothing in this class ever clears it, so once a node-down result is not OK, needsFixing
     * stays true.
     */
    private volatile boolean possiblyBroken;
    
    /**
     * Set by supersede before the state becomes SUPERSEDED; listeners and addCallback forward work
     * to it.
     */
    private volatile Transition recoveryTransition;

    private final Object mutex = new Object();
    
    public Transition(TransitionDescriptors.TransitionDescriptor d) {
        this.descriptor = d;
        this.transitionId = d.getId();
        this.timeCreated = System.currentTimeMillis();
    }

    /**
     * Builds an id that carries the id of the transition being replaced, linking a fixing
     * transition to its predecessor.
     */
    public Transition(TransitionDescriptors.TransitionDescriptor d, BasicControlMessageFactory.TransitionId supersededTransitionId) {
        this.descriptor = d;
        this.transitionId = new BasicControlMessageFactory.TransitionId(d.getId(), supersededTransitionId);
        this.timeCreated = System.currentTimeMillis();
    }
    
    public abstract Set<NodeId> getAffectedNodes();

    /**
     * Starts the transition, unless it has already been superseded.
     * 
     * @param canonicalTopology the expected topology passed on to doStart.
     * @throws RuntimeInterruptedException if doStart is interrupted.
     * @throws IllegalStateException if the transition has already been started.
     */
    public final void start(ManagementNodeExpectedTopology canonicalTopology) {
        // The check and the change happen under one lock, so if start is called twice, only one
        // call proceeds and the other gets IllegalStateException.
        synchronized (mutex) {
            if (state == TransitionState.SUPERSEDED) {
                LOG.info("Transition superseded before it even began: "+getDescriptor());
                return;
            } else if (state != TransitionState.NOT_STARTED) {
                throw new IllegalStateException("Cannot start transition when in state "+state);
            }
            state = TransitionState.IN_PROGRESS;
            mutex.notifyAll();
        }

        onBegin();
        
        try {
            doStart(canonicalTopology);
        } catch (RuntimeInterruptedException e) {
            // An interrupt propagates without a failure being recorded, leaving the state
            // IN_PROGRESS.
            throw e;
        } catch (Exception e) {
            // treat this like a reported failure; done synchronously, before start returns
            LOG.log(Level.WARNING, "Error executing transition "+descriptor, e);
            // A synchronous exception from doStart becomes an ordinary failure, unless the
            // transition has already been superseded.
            onFailure(e);
        }
    }
    
    /**
     * The asserts only run with assertions enabled; each listener receives its own Exception
     * carrying the description, and listeners from addCallback pass it on to their callback's
     * onFailure.
     */
    void cannotRecover(String description) {
        assert needsFixing() : getDescriptor()+" notified cannot recover, yet does not need fixing: state==" + state + "; possiblyBroken=" + possiblyBroken;
        assert failure != null : getDescriptor()+" notified cannot recover, yet failure=null, state="+state;
        for (TransitionListener l : listeners) {
            l.onUnrecoverableFailure(this, new Exception(description));
        }
    }
    
    public final TransitionDescriptors.TransitionDescriptor getDescriptor() {
        return descriptor;
    }

    public final BasicControlMessageFactory.TransitionId getId() {
        return transitionId;
    }

    public final void addTransitionListenerAtStart(TransitionListener listener) {
    	addTransitionListener(listener, true);
    }

    public final void addTransitionListener(TransitionListener listener) {
    	addTransitionListener(listener, false);
    }

    private void addTransitionListener(TransitionListener listener, boolean atStart) {
        TransitionState s;
        synchronized (mutex) {
            s = state;
            // Only a transition that is not yet finished keeps the listener; in a terminal state
            // the listener is not stored and only gets the replay below.
            if (s == TransitionState.NOT_STARTED || s == TransitionState.IN_PROGRESS) {
                // State changes are made under mutex before listeners are notified, so a listener
                // added here is seen by the notification that follows the next state change.
                if (atStart) {
                    listeners.add(0, listener);
                } else {
                    listeners.add(listener);
                }
            }
        }
        // Replay uses the state read under the lock; for example, a listener added while
        // IN_PROGRESS gets onBegin at once and its outcome later from the list.
        if (s != TransitionState.NOT_STARTED) {
            listener.onBegin(this);
        }
        if (s == TransitionState.SUCCESS) {
            listener.onSuccess(this);
        } else if (s == TransitionState.FAILURE) {
            listener.onFailure(this, failure);
        } else if (s == TransitionState.SUPERSEDED) {
        	// A replayed supersede carries an empty description.
        	listener.onSuperseded(this, recoveryTransition, "");
        }
    }
    
    /**
     * The callback completes only on success or on unrecoverable failure; a plain onFailure is
     * ignored, because the transition can still be superseded, in which case the callback moves to
     * the recovery transition, following any chain of further supersedes.
     */
    public final void addCallback(final Callback callback) {
    	addTransitionListener(new TransitionListener() {
            @Override public void onBegin(Transition t) {}
            @Override public void onSuccess(Transition t) {
                callback.onSuccess();
            }
            @Override public void onSuperseded(Transition t, Transition recoveryTransition, String description) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Transition superseded; registering callback with superseding transition: t="+t.getDescriptor()+"; recovery="+recoveryTransition+"; callback="+callback+"; description"+description);
                }
                recoveryTransition.addCallback(callback);
            }
            @Override public void onUnrecoverableFailure(Transition t, Throwable e) {
                callback.onFailure(e);
            }
            @Override public void onFailure(Transition t, Throwable e) {}
        });
    }
    
    public final long getCreateTimeMs() {
        return timeCreated;
    }

    private boolean isSuccess() {
        return (state == TransitionState.SUCCESS);
    }

    private void abort() {
        doAbort();
    }
    
    private void superseded(final String description) {
        assert recoveryTransition != null : getDescriptor()+" being superseded ("+description+") but has null recovery transition";
        synchronized (mutex) {
            // The state is set whatever it was before, so later onSuccess or onFailure reports
            // from the aborted work return early and reach no listener.
            state = TransitionState.SUPERSEDED;
            mutex.notifyAll();
        }
        for (TransitionListener l : listeners) {
            l.onSuperseded(this, recoveryTransition, description);
        }
    }

    /**
     * Notifies the transition that nodes have gone down; unless the result is OK, the transition
     * is marked as possibly broken.
     */
    public final EventHandleResult onNodeDown(Collection<NodeId> nodes) {
        // Delegates to the subclass hook, then records any non-OK result as possible damage.
        EventHandleResult result = doOnNodeDown(nodes); 
        if (result != EventHandleResult.OK) {
            possiblyBroken = true;
        }
        return result;
    }
    
    protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
        // Once the transition has succeeded, nodes going down are not treated as affecting it.
        if (isSuccess()) {
            // ignore
            return EventHandleResult.OK;
        }
        // Any transition that has not succeeded must override this hook, or a node failure during
        // its run throws here.
        throw new WorkInProgressException("Cannot handle onNodeDown("+nodes+"), in "+getDescriptor());
    }

    /**
     * Indicates whether this transition may need fixing, as it has either failed or possibly been affected but the full effect unknown.
     */
    public boolean needsFixing() {
        // True after a reported failure or a non-OK node-down result, even if the transition later
        // reached SUCCESS.
        return (state == TransitionState.FAILURE) || possiblyBroken;
    }

    /**
     * Attempts to supersede the transition with a new transition to fix it.
     * 
     * If this fails part way through, e.g. due to nodes going down, and throws a RuntimeException then the
     * transition can be superseded again at a later point.
     */
    public Transition supersede(ManagementNodeExpectedTopology canonicalTopology) {
        // This check is made without the lock.
        if (state == TransitionState.SUPERSEDED) {
            throw new IllegalStateException("Cannot supersede transition "+getDescriptor()+" because it is already superseded by "+recoveryTransition);
        }
        // If generating the fixing transition throws, nothing has changed, so supersede can be
        // called again; if abort then throws, recoveryTransition is set but the state is
        // unchanged, and a retry generates a fresh one.
        this.recoveryTransition = generateFixingTransition(canonicalTopology);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Superseding "+this+", with "+recoveryTransition);
        }
        // Aborting comes before the state change, so the state only becomes SUPERSEDED after
        // doAbort returns normally.
        abort();
        superseded("Superseded by fixing-transition "+recoveryTransition);
        return recoveryTransition;
    }
    
    
    /**
     * The default throws, so only subclasses that override it can be superseded.
     */
    protected Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
        throw new WorkInProgressException("Cannot handle generateFixingTransition(), in "+getDescriptor());
    }

    protected abstract void doStart(ManagementNodeExpectedTopology canonicalTopology);
    
    protected void doAbort() {
        LOG.info("Transition "+this+" default doAbort; no-op");
    }
    
    protected final void onBegin() {
        for (TransitionListener l : listeners) {
            l.onBegin(this);
        }
    }

    protected final void onSuccess() {
        synchronized (mutex) {
            // A completion reported after supersede is dropped, so listeners are not told twice
            // about one transition.
            if (state == TransitionState.SUPERSEDED) {
                return;
            }
            state = TransitionState.SUCCESS;
            mutex.notifyAll();
        }
        for (TransitionListener l : listeners) {
            l.onSuccess(this);
        }
    }

    protected final void onFailure(Throwable t) {
        synchronized (mutex) {
            if (state == TransitionState.SUPERSEDED) {
                return;
            }
            state = TransitionState.FAILURE;
            failure = t;
            mutex.notifyAll();
        }
        for (TransitionListener l : listeners) {
            l.onFailure(this, t);
        }
    }
    
    /**
     * Connects asynchronous work to this transition's completion, turning the callback's results
     * into onSuccess or onFailure.
     */
    public Callback createCallback() {
        return new Callback() {
            @Override
            public void onSuccess() {
                Transition.this.onSuccess();
            }
            @Override
            public void onFailure(Throwable error) {
                Transition.this.onFailure(error);
            }
        };
    }
    
    @Override
    public String toString() {
        return descriptor.toString();
    }
}
