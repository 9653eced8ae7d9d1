/*
 * Runs a single tasklet as one transition and reports its lifecycle to listeners. start moves the
 * state from NOT_STARTED to IN_PROGRESS under the mutex and notifies onBegin. It then hands the
 * tasklet a callback that records SUCCESS or FAILURE and notifies the listeners. A listener added
 * later is replayed the events already reached, so it still sees begin and the outcome. abort sets
 * ABORTED and asks the tasklet to stop. State and failure are written under the mutex, while
 * listeners are notified outside it.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Tasklets;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Encapsulates a bigger transition that is made up from one or more sub-actions,
 * run by a single tasklet.
 */
public class CompoundTransition {
    
    public interface CompoundTransitionListener {
        public void onBegin(CompoundTransition transition);
        /**
         * Called when transition completed successfully
         */
        public void onSuccess(CompoundTransition transition);
        /**
         * Called when transitions fails - it makes no attempt to retry, etc.
         */
        public void onUnrecoverableFailure(CompoundTransition transition, Throwable e);
    }
    
    private static enum CompoundTransitionState {
        NOT_STARTED,
        IN_PROGRESS,
        SUCCESS,
        FAILURE,
        ABORTED;
    }
    
    private static final Logger LOG = Loggers.getLogger(CompoundTransition.class);
    
    private final BasicControlMessageFactory.TransitionId transitionId;
    private final long timeCreated;
    private final Tasklets.Tasklet tasklet;
    /**
     * Copy-on-write, so each notification loop iterates a snapshot and a listener added during a
     * loop causes no ConcurrentModificationException.
     */
    private final List<CompoundTransitionListener> listeners = new CopyOnWriteArrayList<CompoundTransitionListener>();
    private volatile Throwable failure;
    private volatile CompoundTransitionState state = CompoundTransitionState.NOT_STARTED;
    private final Object mutex = new Object();

    public CompoundTransition(Tasklets.Tasklet tasklet) {
        this.tasklet = tasklet;
        // The id is a random 8-character string made once per instance; getId and toString expose
        // it.
        this.transitionId = new BasicControlMessageFactory.TransitionId(StringUtils.makeRandomId(8));
        this.timeCreated = System.currentTimeMillis();
    }
    
    /**
     * TODO Does a fire-and-forget for now; but should add support for futures - e.g.
     *      wait for completion? 
     */
    public void start(final ManagementNodeExpectedTopology canonicalTopology) {
        synchronized(mutex) {
            // The check and the move to IN_PROGRESS share one lock, so of two concurrent calls
            // only one starts the tasklet. The other gets IllegalStateException, as does any call
            // after the transition has finished or been aborted.
            if (state != CompoundTransitionState.NOT_STARTED) { throw new IllegalStateException("Cannot start compound transition when in state "+state); }
            state = CompoundTransitionState.IN_PROGRESS;
        }
        
        // Listeners already registered hear onBegin before the tasklet is handed its callback, so
        // an outcome can't reach them ahead of the begin event.
        onBegin();
        tasklet.doRun(new Callback() {
            @Override public void onSuccess() {
                synchronized(mutex) {
                    // The state is set before listeners are told, so a listener added from inside
                    // a notification is replayed the final outcome.
                    state = CompoundTransitionState.SUCCESS;
                }
                CompoundTransition.this.onSuccess();
            }
            @Override public void onFailure(Throwable e) {
                synchronized(mutex) {
                    // Both fields change under the mutex, so addTransitionListener never sees
                    // FAILURE with the throwable still unset.
                    failure = e;
                    state = CompoundTransitionState.FAILURE;
                }
                onUnrecoverableFailure(e);
            }
        });
    }
    
    public BasicControlMessageFactory.TransitionId getId() {
        return transitionId;
    }
    
    public void addTransitionListenerAtStart(CompoundTransitionListener listener) {
        addTransitionListener(listener, true);
    }

    public void addTransitionListener(CompoundTransitionListener listener) {
        addTransitionListener(listener, false);
    }

    private void addTransitionListener(CompoundTransitionListener listener, boolean atStart) {
        // Holding the mutex keeps the state fixed while it is read. A listener therefore either
        // gets the outcome replayed now or is queued to receive it from the callback, never both.
        synchronized (mutex) {
            // Any state past NOT_STARTED, ABORTED included, replays onBegin.
            if (isBegun()) {
                listener.onBegin(this);
            }
            if (isSuccess()) {
                listener.onSuccess(this);
            } else if (isFailure()) {
                listener.onUnrecoverableFailure(this, failure);
            } else {
                // A listener is kept only while no outcome is known. Adding it "at start" puts it
                // at index 0, so it is notified before the others.
                if (atStart) {
                    listeners.add(0, listener);
                } else {
                    listeners.add(listener);
                }
            }
        }
    }
    /**
     * Time transition was created, in local system time.
     */
    public long getCreateTimeMs() {
        return timeCreated;
    }

    private boolean isBegun() {
        return state != CompoundTransitionState.NOT_STARTED;
    }
    
    private boolean isSuccess() {
        return state == CompoundTransitionState.SUCCESS;
    }
    
    private boolean isFailure() {
        return state == CompoundTransitionState.FAILURE;
    }
    
    public void abort() {
        LOG.info("Transition " + this + " aborting");
        
        // abort notifies no listeners itself; any outcome is reported only if the tasklet later
        // invokes the callback.
        synchronized(mutex) {
            state = CompoundTransitionState.ABORTED;
        }
        
        tasklet.abort();
    }
    
    /**
     * Node failures are ignored here, and the result is OK for any input.
     */
    public Transition.EventHandleResult onNodeDown(Collection<NodeId> nodeIds) {
        // we don't directly care if nodes are down
        return Transition.EventHandleResult.OK;
    }

    private void onBegin() {
        for (CompoundTransitionListener l : listeners) {
            l.onBegin(this);
        }
    }
    
    private void onSuccess() {
        for (CompoundTransitionListener l : listeners) {
            l.onSuccess(this);
        }
    }
    
    private void onUnrecoverableFailure(Throwable t) {
        for (CompoundTransitionListener l : listeners) {
            l.onUnrecoverableFailure(this, t);
        }
    }
    
    @Override
    public String toString() {
        return "CompoundTransition(id="+transitionId+"; "+tasklet.toString()+")";
    }

}
