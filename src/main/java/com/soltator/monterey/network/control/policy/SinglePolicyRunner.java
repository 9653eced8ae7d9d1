/*
 * Runs one legacy policy on a dedicated thread that waits until work is queued. Callers queue
 * single node IDs or a whole-pool pass, and these requests wake the thread through wait and
 * notifyAll on updateNeeded. Each pass drains the queued set and hands it to the policy, then
 * sleeps checkPeriodMillis, so passes come at most once per period. Suspension is forwarded to the
 * policy, and dispose stops both the policy and the thread.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SinglePolicyRunner extends AbstractPolicyRunner {

    private final LegacyPolicy policy;
    private final long checkPeriodMillis;
    private Thread policyThread = null;
    private boolean disposed = false;
    
    public SinglePolicyRunner(LegacyPolicy policy, long checkPeriodMillis, boolean setActiveWhenStarted) {
        this.policy = policy;
        // Calls the policy's start or suspend at once, so policy must be assigned first.
        setSuspended(!setActiveWhenStarted);
        this.checkPeriodMillis = checkPeriodMillis;
    }
    
    public LegacyPolicy getPolicy() {
        return policy;
    }
    
    @Override
    public synchronized void start() {
        // A second call while a thread is held throws IllegalStateException.
        if (policyThread != null) {
            throw new IllegalStateException("policy already started ("+this+")");
        }

        policyThread = CloudsoftThreadFactory.getInstance().newThread(new Runnable() {
            @Override
            public void run() {
                doPolicyLoop();
            }
        });
        
        policyThread.start();
    }
    
    @Override
    public boolean isDisposed() {
        return disposed;
    }
    
    @Override
    public synchronized void dispose() {
        if (!isDisposed()) {
            disposed = true;
            policy.dispose();
            if (policyThread != null) {
                policyThread.interrupt();
                policyThread = null;
            }
        }
    }

    @Override
    public void setSuspended(boolean suspended) {
        super.setSuspended(suspended);
        
        if (suspended) {
            policy.suspend();
        } else {
            policy.start();
        }
    }

    protected void doPolicyLoop() {
        // Catching InterruptedException clears the interrupt status, so after dispose the loop
        // ends through the disposed check.
        while (!isDisposed() && !Thread.currentThread().isInterrupted()) {
            try {
                // The flag is cleared before processing, so anything queued during doUpdates sets
                // it again and triggers another pass after the sleep.
                if (!isSuspended() && updateNeeded.getAndSet(false)) {

                    doUpdates();
                    
                    Thread.sleep(checkPeriodMillis);
                } 
                synchronized (updateNeeded) {
                    // Rechecking under the lock avoids waiting through a notify, because
                    // queueUpdatePoolOnly sets the flag before it synchronizes.
                    if (!updateNeeded.get()) {
                        updateNeeded.wait();
                    }
                }
            } catch (RuntimeInterruptedException e) {
            } catch (InterruptedException e) {
            }
        }
    }
    protected void doUpdates() {
        Set<NodeId> updatesNeededNow;
        synchronized (updatesLock) {
            // Swapping in a fresh set under updatesLock lets queueUpdate keep adding while the
            // drained set is applied outside the lock.
            updatesNeededNow = this.updatesNeeded;
            this.updatesNeeded = new LinkedHashSet<NodeId>();
        }
        
        // A whole-pool request replaces the drained IDs with the provider's pool contents; it is
        // true at construction, so the first pass covers the pool. Without a provider the flag is
        // still cleared and only the queued IDs are used.
        if (updateAll.getAndSet(false)) {
            LegacyPolicySourceAndActor<?> dataProvider = policy.getDataProvider();
            if (dataProvider != null) updatesNeededNow = dataProvider.getPoolContents();
        }
        
        applyUpdates(updatesNeededNow);    // This could throw RuntimeInterruptedException
    }
    
    protected void applyUpdates(Collection<NodeId> dirtyNodes) {
        policy.checkAndApplyOn(dirtyNodes);
    }

    private final Object updatesLock = new Object();
    volatile Set<NodeId> updatesNeeded = new LinkedHashSet<NodeId>();
    AtomicBoolean updateNeeded = new AtomicBoolean(false);
    AtomicBoolean updateAll = new AtomicBoolean(true);
    
    @Override
    public void queueUpdatePoolOnly() {
        updateNeeded.set(true);
        synchronized (updateNeeded) {
            updateNeeded.notifyAll();
        }
    }
    
    @Override
    public void queueUpdate(NodeId nodeId) {
        // With no data provider every node ID is queued; otherwise IDs the provider is not
        // interested in are dropped without waking the thread.
        if (policy.getDataProvider() != null && !policy.getDataProvider().isInterestedIn(nodeId)) {
            return;
        }
        synchronized (updatesLock) {
            updatesNeeded.add(nodeId); // (LinkedHashSet avoids duplicates and maintains order)
        }
        
        queueUpdatePoolOnly();
    }
    
    @Override
    public void queueUpdateAllNodes() {
        updateAll.set(true);
        
        queueUpdatePoolOnly();
    }
    
    @Override
    public String getName() {
        return getPolicy().getName();
    }

    @Override
    public void updateConfiguration() {
        getPolicy().updateConfiguration();
    }
    
    @Override
    public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
        getPolicy().updateConfiguration(config);
    }

    @Override
    public String toString() {
        return "PolicyRunner("+policy+(isSuspended() ? ", suspended" : "")+(disposed ? ", disposed" : "")+")";
    }

}
