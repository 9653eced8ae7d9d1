/*
 * Tracks, per buffer id, whether the first-from-new (start) and last-from-old (end) markers have
 * arrived; they may come in either order. Between start and end, bufferIfNecessary queues messages
 * tagged with that id. Whichever marker arrives second removes the state and passes the queued
 * messages to onBufferingComplete, so end-then-start completes at once with an empty list.
 * abortBuffering adds the id to abortedBuffers, removes its state and reports the queued messages
 * through onBufferingAborted; from then on, messages with that id are swallowed. Both maps are
 * thread-safe, and each BufferState's own lock guards its message list and its status changes.
 */
package com.soltator.monterey.network.dynamic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.collections.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Buffers messages per buffer id between receipt of first-from-new and last-from-old,
 * releasing them to the callback once both have been received. Messages for aborted
 * buffers are swallowed.
 */
public class MessageBufferingSupport {

	/**
	 * Live states keyed by buffer id. getBuffer creates them on the first marker, and completion
	 * or abort removes them. ConcurrentHashMap rejects null keys.
	 */
	private final Map<String,BufferState> buffers = new ConcurrentHashMap<String,BufferState>();
    /**
     * Checked before any lookup. Nothing in this class removes ids from it, so an aborted id stays
     * swallowed.
     */
    private final Collection<String> abortedBuffers = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Used only in log text.
     */
    private final String name;
	
	public MessageBufferingSupport(String name) {
        this.name = name;
	}
	
    public Collection<String> getActiveBufferIds() {
        // Copied so that callers get a fixed snapshot while buffers change underneath.
        return CollectionsUtils.unmodifiableCopy(buffers.keySet());
    }
    
	public boolean bufferIfNecessary(@NonNull Message msg, String bufferId) {
        // Aborted ids are checked first: their messages return true and are dropped, even though
        // their state has already been removed.
        if (isAborted(bufferId)) {
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("Message ignored because "+name+" buffer is aborted: "+
                        "buffer="+bufferId+
                        "; segment="+msg.getHeader("MediationSegment")+
                        "; user="+msg.getHeader("UserReference")+
                        "; msg="+msg);
            }
            return true;
        }
        
        // Fast path when no buffer is live.
        if (buffers.isEmpty()) {
            return false;
        }
        // Needed before get, which throws NullPointerException for a null key on a
        // ConcurrentHashMap.
        if (bufferId == null) {
            return false;
        }
        // A null state means no marker has been seen for this id, or the buffer was already
        // released, so the message passes through.
        BufferState state = buffers.get(bufferId);
        boolean queued = false;
        if (state != null) {
            synchronized (state) {
                // abortBuffering adds the id before touching the state, so this recheck under the
                // lock catches an abort that happened after the first check.
                if (isAborted(bufferId)) {
                    return true;
                }
                // Messages are queued only when status is exactly 4 (start seen, end not). At 1
                // (end came first) or 5 (done) they pass through. The check runs under the lock
                // that onLastFromOld takes, so once status reaches 5 nothing more is queued.
                if (state.status.get() == BufferState.FIRST_RECEIVED) {
                    state.messages.add(msg);
                    queued = true;
                }
            }
        }
        if (queued) {
            
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION "+name+" BUFFERHIT ON "+
                        msg.getHeader("MediationSegment")+" AT buffer("+bufferId+") FOR "+msg.getHeader("UserReference"));
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                // Appends to a comma-separated trace header: no header gives BUFFERRHIT, and "X"
                // gives "X,BUFFERRHIT".
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old == null) ? "" : old+",";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"BUFFERRHIT");
            }
            return true;
        } else { 
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION "+name+" BUFFERNEAR ON "+
                        msg.getHeader("MediationSegment")+" AT buffer FOR "+msg.getHeader("UserReference"));
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old == null) ? "" : old+",";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"BUFFERRNEAR");
            }
            return false;
        }
	}
	
	public void startBuffering(@NonNull String bufferId, @NonNull BufferingCompleteCallback callback) {
        // Creates the state if this is the first marker for the id.
        BufferState buffer = getBuffer(bufferId);
        
        // onFirstFromNew adds 4. If end had already set 1, the result is 5 and the buffer
        // completes.
        if (buffer.onFirstFromNew()) { // last-from-old already received
            // Nothing was buffered, so buffering is complete straight away
            buffers.remove(bufferId);
            // Status was never exactly 4, so bufferIfNecessary cannot have queued anything.
            assert buffer.messages.isEmpty();

            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_NODES.finer("TRANSITION skipping buffer (received last-from-old then first-from-new) for "+name+" bufferId="+bufferId);
            }
            // The callback runs on the thread that delivered the start marker.
            callback.onBufferingComplete(bufferId, Collections.<Message>emptyList());
        } else {
            assert buffer.hasFirstFromNew() && (!buffer.hasLastFromOld());

            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_NODES.finer("TRANSITION BEGIN starting to buffer (received first-from-new before last-from-old) for "+name+" bufferId="+bufferId);
            }
        }
	}
	
	public void stopBuffering(@NonNull String bufferId, @NonNull BufferingCompleteCallback callback) {
	    BufferState buffer = getBuffer(bufferId);
        
        // With start first, the sequence is 4, then 4 + 1 = 5, which releases the buffer.
        if (buffer.onLastFromOld()) {
            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_NODES.finer("TRANSITION releasing buffer (received first-from-new then last-from-old) for "+name+" bufferId="+bufferId);
            }

            buffers.remove(bufferId);

            List<Message> released;
            // The copy is taken under the state lock, so it cannot interleave with an add, and the
            // callback receives its own list.
            synchronized (buffer) {
                released = new ArrayList<Message>(buffer.messages);
            }
            callback.onBufferingComplete(bufferId, released);
        } else {
            // Status is 1 here. A later start brings it to 5 and completes with an empty list.
            assert buffer.hasLastFromOld() && (!buffer.hasFirstFromNew());

            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_NODES.finer("TRANSITION not buffering (received last-from-old before first-from-new) for "+name+" bufferId="+bufferId);
            }
        }
	}
	
    public void abortBuffering(String bufferId, String recoveryId, @NonNull BufferingCompleteCallback callback) {
        // The id is recorded before the state is removed, so rechecks in bufferIfNecessary see the
        // abort.
        abortedBuffers.add(bufferId);
        
        // If no marker has been seen for this id, this creates a fresh state only to discard it.
        BufferState buffer = getBuffer(bufferId);
        if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
            DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION aborting and discarding buffer for "+name+" bufferId="+bufferId+"; recoveryId="+recoveryId+"; size="+buffer.messages.size());
        }
        
        buffers.remove(bufferId);
        buffer.abort();
        List<Message> discarded;
        synchronized (buffer) {
            discarded = new ArrayList<Message>(buffer.messages);
        }
        callback.onBufferingAborted(bufferId, discarded);
    }
    
    /**
     * (lazily) creates a buffer
     */
    private synchronized BufferState getBuffer(String bufferId) {
        // The method lock makes get-then-put atomic, so two markers racing on a new id share one
        // state and neither one's bit is lost.
        BufferState buffer = buffers.get(bufferId);
        if (buffer == null) {
            buffers.put(bufferId, buffer = new BufferState());
        }
        return buffer;
    }

    private boolean isAborted(String bufferId) {
        return abortedBuffers.contains(bufferId);
    }
    
    /**
     * Both methods are called synchronously on the thread that delivered the marker.
     */
    public static interface BufferingCompleteCallback {
        public void onBufferingComplete(@NonNull String bufferId, List<Message> messages);
        public void onBufferingAborted(@NonNull String bufferId, List<Message> messages);
    }
    
    private static class BufferState {
        /**
         * Distinct bits, so one start plus one end sums to 5 in either order. A second start adds
         * 4 again, giving 8 or 9, which never equals 5.
         */
        private static final int LAST_RECEIVED = 0x1; // == 1
        private static final int FIRST_RECEIVED = 0x4; // == 4
        private static final int BUFFERING_COMPLETE = LAST_RECEIVED | FIRST_RECEIVED; // == 5

        /**
         * Changed only by addAndGet inside the synchronized marker methods.
         */
        final AtomicInteger status = new AtomicInteger(0);
        /**
         * Guarded by this state's own lock.
         */
        final List<Message> messages = new LinkedList<Message>();

        synchronized void abort() {
        }
        
        synchronized boolean onFirstFromNew() {
            // Returns true only for the marker that brings the total to exactly 5.
            return status.addAndGet(FIRST_RECEIVED) == BUFFERING_COMPLETE;
        }
        
        synchronized boolean onLastFromOld() {
            return status.addAndGet(LAST_RECEIVED) == BUFFERING_COMPLETE;
        }
        
        boolean hasLastFromOld() {
            // Tests the end bit. For example, status 5 & 1 is 1, so the result is true.
            return (status.get() & LAST_RECEIVED) > 0;
        }
        
        boolean hasFirstFromNew() {
            return (status.get() & FIRST_RECEIVED) > 0;
        }
    }
}
