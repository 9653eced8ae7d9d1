/*
 * Sends replication messages (single events, event batches and init records) from this node to its
 * current backup nodes and reports completion to the caller through a Callback. Each send is
 * handled by a tracker made by a factory chosen once from the replication mode: async trackers
 * send and report success at once, while sync trackers wait for a matching ack or a failure from
 * each replicant. Trackers stay in activeTrackers from creation until their wrapper callback
 * removes them. This lets changeReplicaSet point pending sends at the new replica set and credit
 * them with the results of the full-backup send to new members. Most public send and change
 * methods assert that they run on the node's replication thread.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.javalang.ReflectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replicates events to the backup nodes (replicants), tracking which of them
 * have acknowledged each replicated message.
 */
public abstract class AbstractReplicator {

    private static final Logger LOG = Loggers.getLogger(AbstractReplicator.class);

    private final BasicNode node;
    private final ReplicationTrackerFactory trackerFactory;

    /**
     * Insertion-ordered synchronized set of trackers whose callback has not fired yet. A tracker
     * is added before run() and removed by its wrapper callback. Code that iterates it copies it
     * first, as changeReplicaSet does.
     */
    private final Collection<ReplicationTracker> activeTrackers = Collections.synchronizedSet(new LinkedHashSet<ReplicationTracker>());
    
    /**
     * Starts empty, so a replicate call before the first changeReplicaSet sends to nobody. A sync
     * tracker then has minReplicants 0 and reports success from the checkIfDone at the end of
     * run().
     */
    private volatile Collection<NodeId> replicaSet = Collections.emptyList();
    
    protected AbstractReplicator(BasicNode node) {
        // Defaults to synchronous, ack-waiting replication.
        this(node, ResilienceReplicationMode.SYNC);
    }
    
    protected AbstractReplicator(BasicNode node, ResilienceReplicationMode mode) {
        this.node = node;
        
        // The factory is fixed here, so every tracker this replicator creates uses the same mode.
        // Switching on a null enum throws NullPointerException before any case is reached.
        switch(mode) {
        case ASYNC:
            this.trackerFactory = new AsyncReplicationTrackerFactory();
            break;
        case SYNC:
            this.trackerFactory = new SyncReplicationTrackerFactory();
            break;
        default:
            throw new IllegalStateException("Unhandled replication mode: "+mode);
        }
    }
    
    /**
     * Subclasses supply the full set of records a fresh replicant needs. This is called on every
     * changeReplicaSet, even when no replicant is new.
     */
    protected abstract List<? extends ResilienceEventRecord.ResilienceInitRecord> newEntireBackup();
    
    /**
     * Returns the replicants (i.e. backups)
     */
    public Collection<NodeId> getReplicants() {
        return replicaSet;
    }

    /**
     * Sends the resilience-init record to all replicants.
     */ 
    public void initReplicants(ResilienceEventRecord.ResilienceInitRecord record, Callback callback) {
        assert node.isReplicationThread();
        // The message goes to whatever replicaSet holds when replicateToAll reads it.
        replicateToAll(Dmn1MessageFactory.INSTANCE.newReplicateEventMessage(record), record.toString(), callback);
    }
    
    /** 
     * Replicates the given event to the replicants.
     */ 
    public void replicate(ResilienceEventRecord record, Callback callback) {
        assert node.isReplicationThread();
        replicateToAll(Dmn1MessageFactory.INSTANCE.newReplicateEventMessage(record), record.toString(), callback);
    }
    
    /**
     * Replicates the given event-batch to the replicants.
     */ 
    public void replicate(ResilienceEventRecords.EventBatchRecord<? extends ResilienceEventRecord> batch, Callback callback) {
        assert node.isReplicationThread();
        replicateToAll(Dmn1MessageFactory.INSTANCE.newReplicateEventBatchMessage(batch), batch.toString(), callback);
    }

    /**
     * Updates the set of replicants, sending the entire backup to the new ones
     * (or to all of them if forceResend).
     */
    public void changeReplicaSet(Dmn1MessageFactory.BackupAddressesRecord record, boolean forceResend, final Callback callback) {
        // The record works out the new address set from the current replicaSet.
        changeReplicaSet(record.getNewAddressSet(replicaSet), forceResend, callback);
    }
    
    public void changeReplicaSet(Collection<NodeId> newReplicaSet, final boolean forceResend, final Callback callback) {
        assert node.isReplicationThread();
        
        Collection<NodeId> oldReplicaSet = replicaSet;
        // The set is swapped before the backup is built, so replicate calls made after this point
        // target the new set.
        replicaSet = newReplicaSet;

        // Send complete backup to any new replicant (or all if forceResend)
        Collection<NodeId> toSendToNow = forceResend ? newReplicaSet : CollectionsUtils.findExtras(newReplicaSet, oldReplicaSet);
        // The backup is built and wrapped even when toSendToNow is empty. In that case the tracker
        // completes without sending anything.
        ResilienceEventRecords.EventBatchRecord<? extends ResilienceEventRecord.ResilienceInitRecord> batch = new ResilienceEventRecords.EventBatchRecord<>(node.getAddress(), newEntireBackup());
        final Message msg = Dmn1MessageFactory.INSTANCE.newReplicateEventBatchMessage(batch);
        final String description = batch.toString();
        // The copy is taken before the backup tracker is added. This keeps that tracker from
        // crediting itself in the callbacks below, and lets the loops run without holding the
        // set's lock.
        final Collection<ReplicationTracker> activeTrackersCopy = new LinkedHashSet<ReplicationTracker>(activeTrackers);
        
        for (ReplicationTracker tracker : activeTrackersCopy) {
            // Each pending tracker now needs as many responses as the new set has members. For
            // example, a sync tracker sent to {A,B} with A already acked and reset to a one-member
            // set gets minReplicants 1 and completes here.
            tracker.resetReplicants(replicaSet);
        }
        
        // The wrapper needs the tracker, and the tracker needs the wrapper, so the tracker is
        // passed through this reference. It is set before run(), which matters because an async
        // tracker calls onSuccess from inside run().
        final AtomicReference<ReplicationTracker> ref = new AtomicReference<ReplicationTracker>();
        Callback wrapper = new Callback() {
            @Override public void onSuccess() {
                // Pending messages were sent only to the old members and never to the new ones.
                // Crediting each pending tracker with the backup's per-replicant outcomes lets it
                // reach the new, larger minReplicants. Async trackers report empty outcome sets,
                // so they credit nothing.
                for (ReplicationTracker tracker : activeTrackersCopy) {
                    tracker.autoDoneReplicants(ref.get().getCompletedReplicants());
                    tracker.autoFailedReplicants(ref.get().getFailedReplicants());
                }
                activeTrackers.remove(ref.get());
                callback.onSuccess();
            }
            @Override public void onFailure(Throwable error) {
                for (ReplicationTracker tracker : activeTrackersCopy) {
                    tracker.autoDoneReplicants(ref.get().getCompletedReplicants());
                    tracker.autoFailedReplicants(ref.get().getFailedReplicants());
                }
                activeTrackers.remove(ref.get());
                callback.onFailure(error);
            }
        };
        // This tracker targets only toSendToNow, so its own minReplicants is the number of new
        // replicants (or all of them if forceResend), not the size of the whole set.
        ReplicationTracker tracker = trackerFactory.newInstance(msg, description, toSendToNow, wrapper);
        ref.set(tracker);
        activeTrackers.add(tracker);
        tracker.run();

        // Tell monitor that backups have changed
        node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newBackupsChangedStatusMessage(node.getAddress(), replicaSet), NodeCommunications.ControlDestination.MONITOR);
    }
    
    /**
     * Sends the given message to all current replicants.
     */ 
    public void replicateToAll(Message msg, String description, final Callback callback) {
        final AtomicReference<ReplicationTracker> ref = new AtomicReference<ReplicationTracker>();
        // The wrapper removes the tracker from activeTrackers before passing the outcome on. A
        // finished tracker therefore no longer receives resets or credits from a later
        // changeReplicaSet.
        Callback wrapper = new Callback() {
            @Override public void onSuccess() {
                activeTrackers.remove(ref.get());
                callback.onSuccess();
            }
            @Override public void onFailure(Throwable cause) {
                activeTrackers.remove(ref.get());
                callback.onFailure(cause);
            }
            @Override public String toString() {
                // Delegates so that FINEST logging of a tracker shows the caller's callback.
                return callback.toString();
            }
        };
        ReplicationTracker tracker = trackerFactory.newInstance(msg, description, replicaSet, wrapper);
        ref.set(tracker);
        
        activeTrackers.add(tracker);
        tracker.run();
    }

    /**
     * A replicant set can be replaced while a send is pending (resetReplicants), and a replicant
     * can be marked done or failed from outside the send (autoDoneReplicants and
     * autoFailedReplicants). The two getters expose the outcomes so they can be passed to other
     * trackers.
     */
    private interface ReplicationTracker {
        void run();

        void resetReplicants(Collection<NodeId> replicants);
        
        void autoFailedReplicants(Collection<NodeId> replicants);

        void autoDoneReplicants(Collection<NodeId> replicants);
        
        Collection<NodeId> getFailedReplicants();

        Collection<NodeId> getCompletedReplicants();
    }

    private interface ReplicationTrackerFactory {
        ReplicationTracker newInstance(Message msg, String description, Collection<NodeId> replicants, Callback callback);
    }

    private class SyncReplicationTrackerFactory implements ReplicationTrackerFactory {
        @Override
        public ReplicationTracker newInstance(Message msg, String description, Collection<NodeId> replicants, Callback callback) {
            return new SyncReplicationTracker(msg, description, replicants, callback);
        }
    }

    private class AsyncReplicationTrackerFactory implements ReplicationTrackerFactory {
        @Override
        public ReplicationTracker newInstance(Message msg, String description, Collection<NodeId> replicants, Callback callback) {
            return new AsyncReplicationTracker(msg, description, replicants, callback);
        }
    }

    /**
     * Send errors are only logged, the callback always gets onSuccess, and the reset and credit
     * methods do nothing. A send handled by this tracker therefore never waits on, or is affected
     * by, a replica-set change.
     */
    private class AsyncReplicationTracker implements ReplicationTracker {
        private final Message msg;
        private final String description;
        private final Collection<NodeId> replicants;
        private final Callback callback;

        AsyncReplicationTracker(Message msg, String description, Collection<NodeId> replicants, Callback callback) {
            this.msg = msg;
            this.description = description;
            this.replicants = replicants;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Replicator async sending "+description+": master="+node.getAddress()+
                        (LOG.isLoggable(Level.FINEST) ? "; replicants="+replicants : ""));
            }
            for (NodeId replicant : replicants) {
                try {
                    node.getCommunications().sendMessage(msg, replicant);
                } catch (CommsException e) {
                    LOG.log(Level.WARNING, "Error sending "+description+": master="+node.getAddress()+"; replica="+replicant, e);
                }
            }
            
            // This is called synchronously, so the callback runs before replicateToAll returns.
            callback.onSuccess();
        }

        @Override
        public void resetReplicants(Collection<NodeId> replicants) {
        }

        @Override
        public void autoDoneReplicants(Collection<NodeId> replicants) {
        }

        @Override
        public void autoFailedReplicants(Collection<NodeId> replicants) {
        }

        @Override
        public Collection<NodeId> getFailedReplicants() {
            return Collections.<NodeId>emptySet();
        }

        @Override
        public Collection<NodeId> getCompletedReplicants() {
            return Collections.<NodeId>emptySet();
        }
    }
    
    private class SyncReplicationTracker implements ReplicationTracker {

        private final Message msg;
        private final String description;
        /**
         * A random 8-character id per tracker. ReplicationAckFilter matches acks by this id and
         * the replicant's node id.
         */
        private final String correlationId;
        private final Callback callback;

        private final Collection<NodeId> completedReplicants = new LinkedHashSet<NodeId>();
        private final Collection<NodeId> failedReplicants = new LinkedHashSet<NodeId>();
        /**
         * Serves both as the lock guarding the outcome sets and replicants, and as the flag that
         * lets checkIfDone notify the callback only once.
         */
        private final AtomicBoolean notifiedCallback = new AtomicBoolean();

        /**
         * The replicants can change while this message is pending; changeReplicaSet
         * calls resetReplicants on all pending trackers, and minReplicants follows
         * the size of the new set.
         */
        private Collection<NodeId> replicants;
        /**
         * The number of responses (success or failure) needed before the callback is notified. It
         * starts as the initial set's size and is replaced by resetReplicants.
         */
        private int minReplicants;
        
        SyncReplicationTracker(Message msg, String description, Collection<NodeId> replicants, Callback callback) {
            this.msg = msg;
            this.description = description;
            this.replicants = replicants;
            this.minReplicants = replicants.size();
            this.callback = callback;
            this.correlationId = StringUtils.makeRandomId(8);
            
            // The header is added to the shared message once, so every replicant gets the same
            // correlationId.
            this.msg.addHeader("correlationId", correlationId);
        }

        @Override
        public void run() {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Replicator sync sending "+description+": master="+node.getAddress()+
                        "; replicaCount="+minReplicants+"; correlationId="+correlationId+"; msg="+msg+
                        (LOG.isLoggable(Level.FINEST) ? "; callback="+callback+"; replicants="+replicants : ""));
            }
            
            for (final NodeId replicant : replicants) {
                try {
                    ReplicationAckFilter responseFilter = new ReplicationAckFilter(correlationId, replicant);
                    node.getCommunications().sendMessageExpectingResponse(msg, replicant, responseFilter, new CallbackWithResult<Message>() {
                        @Override public void onSuccess(Message result) {
                            // Each replicant's ack or response failure lands in exactly one of the
                            // two outcome sets. checkIfDone then compares their combined size with
                            // minReplicants.
                            doneReplicant(replicant);
                        }
                        @Override public void onFailure(Throwable error) {
                            failedReplicant(replicant);
                        }
                        @Override public String toString() {
                            return "replication-ack(" + SyncReplicationTracker.this.description + "; " +
                            		SyncReplicationTracker.this.correlationId + ")";
                        }
                    });
                } catch (CommsException e) {
                    LOG.log(Level.WARNING, "Error sending "+description+": master="+node.getAddress()+"; replica="+replicant, e);
                    // A failed send counts as a failed response; otherwise the tracker could never
                    // reach minReplicants.
                    failedReplicant(replicant);
                }
            }
            
            // This covers an empty replicant set, where no response will ever arrive to trigger
            // completion.
            checkIfDone();
        }

        @Override
        public Collection<NodeId> getCompletedReplicants() {
            return completedReplicants;
        }

        @Override
        public Collection<NodeId> getFailedReplicants() {
            return failedReplicants;
        }
        
        @Override
        public void resetReplicants(Collection<NodeId> replicants) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("Replicator reset-replicants "+description+": master="+node.getAddress()+"; correlationId="+correlationId+"; replicants="+replicants);
            }
            synchronized (notifiedCallback) {
                this.replicants = replicants;
                this.minReplicants = replicants.size();
            }
            // The outcome sets are not trimmed to the new set, so responses from dropped
            // replicants still count. For example, with 2 responses in and a reset to a 2-member
            // set, the tracker completes here.
            checkIfDone();
        }
        
        @Override
        public void autoDoneReplicants(Collection<NodeId> replicants) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("Replicator receipt-auto-success "+description+": master="+node.getAddress()+"; correlationId="+correlationId+"; replicants="+replicants);
            }
            synchronized (notifiedCallback) {
                // Credited replicants go into a LinkedHashSet, so a replicant that was both
                // credited and acked directly is counted once.
                completedReplicants.addAll(replicants);
            }
            checkIfDone();
        }
        
        @Override
        public void autoFailedReplicants(Collection<NodeId> replicants) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Replicator receipt-auto-failed "+description+": master="+node.getAddress()+"; correlationId="+correlationId+"; replicants="+replicants);
            }
            synchronized (notifiedCallback) {
                failedReplicants.addAll(replicants);
            }
            checkIfDone();
        }

        private void doneReplicant(NodeId replicant) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("Replicator receipt-success "+description+": master="+node.getAddress()+"; correlationId="+correlationId+"; replicant="+replicant);
            }
            synchronized (notifiedCallback) {
                completedReplicants.add(replicant);
            }
            checkIfDone();
        }
        
        private void failedReplicant(NodeId replicant) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Replicator receipt-failed "+description+": master="+node.getAddress()+"; correlationId="+correlationId+"; replicant="+replicant);
            }
            synchronized (notifiedCallback) {
                failedReplicants.add(replicant);
            }
            checkIfDone();
        }

        /** 
         * Checks if replication is done, i.e. all replicants have responded (successfully or not).
         * The callback is notified only once; too few successes are logged as a warning
         * but still reported as success.
         */
        private void checkIfDone() {
            // Callbacks run outside the lock, so caller code cannot deadlock against tracker
            // updates.
            assert !Thread.holdsLock(notifiedCallback) : "Must not hold lock when calling alien-callback code";
            boolean isComplete = false;
            
            // compareAndSet lets only one thread through when several responses cross the
            // threshold at once. For example, with minReplicants 3, 2 acks and 1 failure give 3 ≥
            // 3 and complete.
            if (completedReplicants.size() + failedReplicants.size() >= minReplicants && notifiedCallback.compareAndSet(false, true)) {
                isComplete = true;
            }
            
            if (isComplete) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer(new StringBuilder()
                            .append("Replicator completed ").append(description).append(": ")
                            .append("master=").append(node.getAddress())
                            .append("; correlationId=").append(correlationId).append("; ")
                            .append("; minReplicants=").append(minReplicants)
                            .append("; completed-count=").append(completedReplicants.size())
                            .append("; failed-count=").append(failedReplicants.size())
                            .append((LOG.isLoggable(Level.FINEST)) ? "; completed="+completedReplicants+"; failed="+failedReplicants : "")
                            .toString());
                }
                
                // Continuing the example above, 2 completed is fewer than 3, so the warning branch
                // runs.
                if (completedReplicants.size() >= minReplicants) {
                    callback.onSuccess();
                } else {
                    LOG.warning("Insufficient successful replicant-acknowledgements: "
                        + "node="+node.getAddress()+"; " + description + "; "
                        + "expected-count=" + minReplicants + "; "
                        + "completed-count=" + completedReplicants + "; "
                        + "failed-count=" + failedReplicants + "; "
                        + "failed-replciants=" + failedReplicants);
                    
                    callback.onSuccess();
                }
            }
        }
    }

    /**
     * Accepts only a backup event-ack whose correlationId header matches this tracker's id and
     * whose nodeId header resolves to the replicant the message was sent to.
     */
    private class ReplicationAckFilter implements Filter<Message> {
        private final String correlationId;
        private final NodeId expectedNode;
        
        ReplicationAckFilter(String correlationId, NodeId expectedNode) {
            this.correlationId = correlationId;
            this.expectedNode = expectedNode;
        }
        
        @Override public boolean accept(Message val) {
            return Dmn1MessageFactory.INSTANCE.isType("resilience.backup.eventack", val) && 
                    correlationId.equals(val.getHeader("correlationId")) &&
                    matchesNode(val);
        }
        
        private boolean matchesNode(Message val) {
            String actualNodeStr = val.getHeader("nodeId");
            try {
                // The nodeId header holds a serialized NodeId that the node's properties rebuild
                // into an object for the equals check.
                NodeId actualNode = (NodeId) node.getProperties().instantiate(actualNodeStr);
                return expectedNode.equals(actualNode);
            } catch (ReflectionUtils.ReflectionNotFoundException e) {
                LOG.log(Level.WARNING, "Failed to get node id for correlation: "+actualNodeStr, e);
                // If the node id cannot be rebuilt, the message is rejected and the response is
                // not matched to this replicant.
                return false;
            }
        }
    }
}
