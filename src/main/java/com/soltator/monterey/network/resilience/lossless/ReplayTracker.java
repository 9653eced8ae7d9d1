/*
 * Keeps an ordered queue of descriptors that must be processed in replay order, so inbound
 * handling can tell whether a message is the next replayed one, a duplicate of one still queued,
 * or one that has jumped ahead. expectReplay seeds the queue, addToReplay appends to it, and
 * postProcess consumes the head and fires any callback registered for it through
 * notifyPostReplayed. expectReplay and postProcess set isReplaying from whether the queue still
 * holds anything, and one mutex guards all state.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.util.Loggers;
import com.soltator.util.executors.Callback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReplayTracker implements Serializable {

    private static final long serialVersionUID = 6733128139845500040L;

    private static final Logger LOG = Loggers.getLogger(ReplayTracker.class);

    private volatile boolean isReplaying;
    /**
     * Pending replays, head first; matching against them ignores route.
     */
    private final List<MessageDescriptor> msgs = new ArrayList<MessageDescriptor>();

    /** synchronize on this to guard the replay state */
    private final AtomicReference<?> mutex = new AtomicReference<Object>();

    private final String idForLogging;

    /**
     * One callback per descriptor, looked up by descriptor equality, so route and destination do
     * not matter.
     */
    private Map<MessageDescriptor,Callback> postReplayListeners = new HashMap<MessageDescriptor,Callback>();

    public ReplayTracker(String idForLogging) {
        this.idForLogging = idForLogging;
    }

    void expectReplay(List<MessageDescriptor> toReplay) {
        synchronized (mutex) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("ReplayTracker expect replay "+idForLogging+": " +
                        "thread="+Thread.currentThread()+"; " +
                        "alreadyReplaying="+isReplaying+"; " +
                        "existingMsgs="+msgs.size()+"; " +
                        "numNewMsgs="+toReplay.size()+""+
                        (LOG.isLoggable(Level.FINEST) ? 
                                "; existingMsgs="+msgs+"; newMsgs="+toReplay 
                                : ""));
            }
            // An empty list ends any replay and drops whatever was still queued.
            if (toReplay.isEmpty()) {
                isReplaying = false;
                msgs.clear();
            } else {
                // only take those that aren't already in our replay-msgs
                isReplaying = true;
                // The flag is set first so isDuplicateOfReplay consults the queue; example: queue
                // [A] and toReplay [A, B, B] leave [A, B], since each addition is checked against
                // the growing queue.
                for (MessageDescriptor descriptor : toReplay) {
                    if (!isDuplicateOfReplay(descriptor)) {
                        msgs.add(descriptor);
                    }
                }
                isReplaying = !msgs.isEmpty();
            }
        }
    }

    boolean isReplaying() {
        synchronized (mutex) {
            return isReplaying;
        }
    }

    boolean isNextInReplay(MessageDescriptor descriptor) {
        synchronized (mutex) {
            // isReplaying is tested first so the head is not read when replay is off.
            return isReplaying && descriptor.equalsIgnoringRoute(msgs.get(0));
        }
    }

    boolean isDuplicateOfReplay(MessageDescriptor descriptor) {
        synchronized (mutex) {
            return isReplaying && MessageDescriptor.containsMsgIgnoringRoute(msgs, descriptor);
        }
    }

    /**
     * False when not replaying or when the message is the head; any other message, even one queued
     * further back, counts as having overtaken the replay.
     */
    boolean hasOvertakenCurrentReplay(MessageDescriptor descriptor) {
        synchronized (mutex) {
            if (!isReplaying) {
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("ReplayTracker.hasOvertakenReplay " + idForLogging + ": " + "thread=" + Thread.currentThread() + "; replay=false; msg=" + descriptor);
                }
                return false;
            } else if (descriptor.equalsIgnoringRoute(msgs.get(0))) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("ReplayTracker.hasOvertakenReplay " + idForLogging + ": " + "thread=" + Thread.currentThread() + "; replay=match; msg=" + descriptor);
                }
                return false;
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("ReplayTracker.hasOvertakenReplay " + idForLogging + ": " + "thread=" + Thread.currentThread() + "; replay=differs; msg=" + descriptor);
                }
                return true;
            }
        }
    }

    /**
     * Accepts a message to be replayed.
     */
    public void addToReplay(MessageDescriptor descriptor) {
        synchronized (mutex) {
            // The caller must already be in a replay and the descriptor must not be queued yet;
            // both are checked only with assertions enabled.
            assert isReplaying && !isDuplicateOfReplay(descriptor) : "isReplaying="+isReplaying
                +"; thread="+Thread.currentThread()+"; msg="+descriptor
                +"; isDup="+isDuplicateOfReplay(descriptor)+"; replay="+msgs;
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("ReplayTracker.addToReplay " + idForLogging + ": thread=" + Thread.currentThread() + "; msg=" + descriptor + "; after="+msgs.get(msgs.size()-1));
            }
            msgs.add(descriptor);
        }
    }

    void postProcess(MessageDescriptor descriptor) {
        synchronized (mutex) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("ReplayTracker.postProcess " + idForLogging + ": "+
                        "thread="+Thread.currentThread()+"; "+
                        descriptor+"; " +
                        "isReplaying="+isReplaying+"; " +
                        "replaySize="+msgs.size());
            }
            // Messages processed outside a replay leave the queue and listeners untouched.
            if (isReplaying) {
                // consume the head of the replay
                assert descriptor.equalsIgnoringRoute(msgs.get(0)) : descriptor+"; expectedReplayMsgs="+msgs;
                // The head is removed whichever descriptor was passed; only the assertion compares
                // the two.
                msgs.remove(0);
                isReplaying = !msgs.isEmpty();
                
                // notify listeners
                if (postReplayListeners.containsKey(descriptor)) {
                    // The listener is removed before it runs, so it fires at most once, and it
                    // runs while the mutex is held.
                    postReplayListeners.remove(descriptor).onSuccess();
                }
            }
        }
    }
    
    /**
     * Registers a one-shot callback that runs when postProcess consumes an equal descriptor during
     * replay; a second registration for an equal descriptor throws IllegalStateException.
     */
    public void notifyPostReplayed(MessageDescriptor descriptor, Callback callback) {
        synchronized (mutex) {
            if (postReplayListeners.containsKey(descriptor)) {
                throw new IllegalStateException("Attempt to register two post-replay listeners for msg="+descriptor);
            }
            postReplayListeners.put(descriptor, callback);
        }
    }
}
