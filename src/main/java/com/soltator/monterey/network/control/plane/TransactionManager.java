/*
 * Serialises transactions across threads using one global monitor, letting a transaction start
 * only when no other thread holds one and the BlockageManager permits it.
 * runTransactionWithLockOnScope holds the monitor for the whole transaction, begins it, runs the
 * task and always ends it; the holding thread may nest further transactions, which are counted by
 * depth. Threads that must wait queue in waitingThreads in arrival order, and only the head of
 * that queue may proceed. When blocked, a waiter signals a background notifier thread, which
 * blocks in the BlockageManager and then wakes every waiter to re-check; waiters also re-check
 * every 10 seconds. release stops that notifier thread.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.util.proc.ThreadStack;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransactionManager {

    private static final Logger LOG = Loggers.getLogger(TransactionManager.class);
    
    /**
     * canStartNewTransaction is polled on each wait-loop pass, waitForMaybeNotBlocked is called
     * only by the notifier thread, and getBlockageDescription only feeds log messages.
     */
    public static interface BlockageManager {
        boolean canStartNewTransaction();
        void waitForMaybeNotBlocked(long timeoutMillis) throws InterruptedException;
        String getBlockageDescription();
    }
    
    /** LinkedHashSet since we want predictable iteration order, and iterate to find first */
    private final Set<Thread> waitingThreads = Collections.synchronizedSet(new LinkedHashSet<Thread>());
    /**
     * Monitor held for the whole of every transaction; waiters release it only while inside
     * wait(), and endTransaction and the notifier use it to wake them.
     */
    private final Object mutexForGlobalScope = new Object();
    private BlockageManager blockageManager = null; 
    /**
     * Number of nested begins by activeTransactionHolder that have not yet ended; it is reset to 0
     * and the holder cleared when it drops to 0 or below.
     */
    private volatile int activeTransactionDepth = 0;
    /**
     * Thread that currently owns the transaction, or null when none does; it is compared with the
     * current thread to detect re-entrant calls.
     */
    private volatile Thread activeTransactionHolder = null;
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Handshake flag between waiting threads and the notifier thread; its own monitor is used for
     * wait and notify, separately from mutexForGlobalScope.
     */
    private final AtomicBoolean requiresNotification = new AtomicBoolean();
    private final Thread notifierThread;

    /**
     * The notifier thread loops until release: it waits for a request, clears the flag, blocks in
     * the BlockageManager, then wakes every thread waiting on mutexForGlobalScope.
     */
    public TransactionManager(final BlockageManager blockageManager) {
        this.blockageManager = blockageManager;
        this.notifierThread = CloudsoftThreadFactory.createThread("transation-manager-notifier", new Runnable() {
            @Override
            public void run() {
                try {
                    while (running.get() && !Thread.currentThread().isInterrupted()) {
                        synchronized(requiresNotification) {
                            // The while loop guards against spurious wakeups and against requests
                            // already consumed by an earlier pass.
                            while (!requiresNotification.get()) {  
                                requiresNotification.wait();
                            }
                            requiresNotification.set(false);
                        }
                        // This is called after leaving the requiresNotification monitor, so
                        // waiters can post new requests while the notifier is blocked here, and
                        // the notifier never holds both monitors at once.
                        blockageManager.waitForMaybeNotBlocked(0);
                        
                        synchronized (mutexForGlobalScope) {
                            mutexForGlobalScope.notifyAll(); // wakes up beginTransactionWhenNoTransitions
                        }
                    }
                } catch (RuntimeInterruptedException e) {
                    // graceful
                } catch (InterruptedException e) {
                    // graceful
                }
            }
        }, true);
    }
    
    /**
     * Stops only the notifier thread; its wait throws InterruptedException, which ends the loop
     * quietly. Waiters then rely solely on their 10-second timed waits and on endTransaction.
     */
    public void release() {
        running.set(false);
        notifierThread.interrupt();
    }
    
    /**
     * Because the global monitor is held throughout, a nested call from inside the task by the
     * same thread re-enters it and, if the scope allows re-entry, only increases the transaction
     * depth.
     */
    public void runTransactionWithLockOnScope(String name, Object description, LegacyDmn1NetworkInfo.MutexScope scopeToLock, Runnable task) {
        synchronized (mutexForGlobalScope) {
            try {
                beginTransactionWhenNoTransitions(name, scopeToLock);
                
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINEST)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.finest("transaction "+name+" running, for "+description);
                }

            } catch (InterruptedException e) {
                // The InterruptedException from waiting is rethrown unchecked before the task
                // runs, so the task never runs without a begun transaction and endTransaction is
                // never called for it.
                throw ExceptionUtils.throwRuntime(e);
            }
            try {
                task.run();
            } finally {
                // Ending in finally keeps the depth balanced and wakes waiters even when the task
                // throws.
                endTransaction(name);
                
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINEST)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.finest("transaction "+name+" ending for "+description);
                }
            }
        }
    }

    /**
     * MUST be called when holding the lock {@link #mutexForGlobalScope}
     */
    private void beginTransactionWhenNoTransitions(String whoIsWaiting, LegacyDmn1NetworkInfo.MutexScope scope) throws InterruptedException {
        assert Thread.holdsLock(mutexForGlobalScope);
        
        // The scope is cast to BasicMutexScope, so any other MutexScope type fails here with a
        // ClassCastException; its flags choose whether a holder may re-enter, and if so whether it
        // must still wait for the BlockageManager.
        if (activeTransactionHolder == Thread.currentThread()) {
            if (!((LegacyDmn1NetworkInfo.BasicMutexScope)scope).canBeReEntrant) {
                throw new IllegalStateException("transaction '" + whoIsWaiting + "' may not be started while lock already owned by current thread " + Thread.currentThread());
            } else if (((LegacyDmn1NetworkInfo.BasicMutexScope)scope).waitIfReEntrant) {
                waitForNoTransitionsGlobalScopeInOrderCalledByBeginTransaction(whoIsWaiting);
            }
        } else {
            // A scope marked mustBeReEntrant may only nest inside a transaction this thread
            // already holds.
            if (((LegacyDmn1NetworkInfo.BasicMutexScope)scope).mustBeReEntrant) {
                throw new IllegalStateException("transaction may only be started while lock already owned");
            }
            waitForNoTransitionsGlobalScopeInOrderCalledByBeginTransaction(whoIsWaiting);
        }

        // A re-entering holder only deepens its count; any other thread takes ownership here,
        // after warning if state from a previous holder was left behind.
        if (activeTransactionHolder == Thread.currentThread()) {
            activeTransactionDepth++;
        } else {
            if (activeTransactionHolder != null) {
                LOG.warning("transaction mismatch, "+activeTransactionHolder+" had transaction, when "+Thread.currentThread()+" got signal to begin");
                ThreadStack.dumpAll(LOG);
            } else if (activeTransactionDepth != 0) {
                LOG.warning("transaction depth not zero: depth="+activeTransactionDepth+"; thread="+Thread.currentThread()+"; activeTransactionHolder="+activeTransactionHolder);
            }
            activeTransactionHolder = Thread.currentThread();
            activeTransactionDepth++;
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("transaction BEGIN when no transitions, for "+Thread.currentThread()+" to do "+whoIsWaiting);
            }
        }
    }

    /**
     * MUST be called when holding the lock {@link #mutexForGlobalScope}
     */
    private void endTransaction(String whoWasExecuting) {
        assert Thread.holdsLock(mutexForGlobalScope);
        
        // A mismatch is only logged; the depth is decremented regardless of which thread calls.
        if (activeTransactionHolder != Thread.currentThread()) {
            LOG.warning("transaction mismatch, "+activeTransactionHolder+" had transaction, when "+Thread.currentThread()+" released it for "+whoWasExecuting);
            ThreadStack.dumpAll(LOG);
        }
        activeTransactionDepth--;
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("transaction END when no transitions, for "+Thread.currentThread()+" doing "+whoWasExecuting+"; depth now "+activeTransactionDepth);
        }
        // A holder at depth 2 drops to 1 and keeps ownership; at depth 1 it drops to 0 and the
        // holder is cleared, and a negative count is logged and clamped back to 0.
        if (activeTransactionDepth <= 0) {
            if (activeTransactionDepth < 0) {
                LOG.warning("transaction count mismatch, "+Thread.currentThread()+"/"+activeTransactionHolder+" released too many times (for "+whoWasExecuting+")");
            }
            activeTransactionDepth = 0;
            activeTransactionHolder = null;
        }
        
        // Waiters wake but can only resume once the ending thread leaves the synchronized block in
        // runTransactionWithLockOnScope.
        mutexForGlobalScope.notifyAll(); // wakes up beginTransactionWhenNoTransitions
    }
    
    private void waitForNoTransitionsGlobalScopeInOrderCalledByBeginTransaction(String whoIsWaiting) throws InterruptedException {
        assert Thread.holdsLock(mutexForGlobalScope);
        
        // This fast path skips the queue, so a thread that gets the monitor while no one holds a
        // transaction and nothing blocks proceeds at once.
        if (activeTransactionHolder == null && blockageManager.canStartNewTransaction()) {
            return;
        }
        try {
            // Only the current holder counts as owner, since both other branches set false; owners
            // never join the queue and are never held back by it.
            boolean isMutexOwner;
            if (activeTransactionHolder == Thread.currentThread()) {
                isMutexOwner = true;
            } else if (activeTransactionHolder != null) {
                isMutexOwner = false;
            } else {
                isMutexOwner = false;
            }
            
            // waitingThreads keeps insertion order, so its first element is the longest-waiting
            // thread.
            synchronized (waitingThreads) {
                if (!isMutexOwner) {
                    waitingThreads.add(Thread.currentThread());
                }
            }
            
            long startTime = System.currentTimeMillis();
            long lastLogTime = startTime;
            int loopCount = 0;
            int waitCount = 0;
            boolean blockedByOtherMutexOwner = false;
            
            while (true) {
                if (!blockedByOtherMutexOwner && blockageManager.canStartNewTransaction()) {
                    synchronized (waitingThreads) {
                        if (!isMutexOwner) {
                            blockedByOtherMutexOwner = false;
                            // A non-owner is held back if another thread holds the transaction or
                            // if it is not at the head of the queue; only when neither applies
                            // does it leave the queue and proceed.
                            blockedByOtherMutexOwner |= (activeTransactionHolder != null && activeTransactionHolder != Thread.currentThread());
                            blockedByOtherMutexOwner |= !waitingThreads.iterator().next().equals(Thread.currentThread());
                            if (!blockedByOtherMutexOwner) {
                                waitingThreads.remove(Thread.currentThread());
                            }
                        }
                        loopCount++;
                        if (loopCount > waitCount+20 && loopCount - (waitCount % 20) == 0) {
                            DmnLoggers.TRANSITIONS_AT_CONTROL.log(Level.WARNING, whoIsWaiting+" looping, waiting for transitions/peers to complete ("+
                                    loopCount+" loops, "+waitCount+" waits;"+
                                    TimeUtils.makeTimeString(System.currentTimeMillis()-startTime)+" spent waiting so far"+":"+
                                    blockageManager.getBlockageDescription()+";blockedByOther="+blockedByOtherMutexOwner+")");
                        }
                    }
                    // Before returning, the remaining waiters are woken so that they re-check; the
                    // next one in the queue can become head.
                    if (!blockedByOtherMutexOwner) {
                        mutexForGlobalScope.notifyAll();
                        
                        // Logs at INFO if the wait took over 100ms
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        DmnLoggers.TRANSITIONS_AT_CONTROL.log(elapsedTime > 100 ? Level.INFO : Level.FINE, whoIsWaiting+" continuing after waiting for no transitions ("+TimeUtils.makeTimeString(elapsedTime)+" spent waiting)");
                        return;
                    }
                } else {
                    // Logs each blocked pass at FINER when enabled, and at INFO with the blockage
                    // description whenever more than 10 seconds have passed since the last INFO
                    // log; for example, a wait that has reached 10.5 seconds triggers one INFO log
                    // and restarts that 10-second count.
                    if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER) || System.currentTimeMillis() > lastLogTime + 10000) {
                        Level level = Level.FINER;
                        if (System.currentTimeMillis() > lastLogTime + 10000) {
                            lastLogTime = System.currentTimeMillis();
                            level = Level.INFO;
                        }
                        DmnLoggers.TRANSITIONS_AT_CONTROL.log(level, whoIsWaiting+" waiting for transitions/peers to complete"
                                +" ("+TimeUtils.makeTimeString(System.currentTimeMillis()-startTime)+" spent waiting so far"+
                                        (level.intValue() < Level.INFO.intValue() ? "" : ": "+blockageManager.getBlockageDescription())+";blockedByOther="+blockedByOtherMutexOwner+")");
                    }
                    
                    // Asks the notifier thread to wait on the BlockageManager, so that this thread
                    // is woken when the blockage may have cleared rather than only when a
                    // transaction ends.
                    requestNotificationForContinuation();
                    
                    // wait() releases mutexForGlobalScope, which lets the notifier thread and
                    // other transactions acquire it; the 10-second timeout bounds the sleep if no
                    // notification comes.
                    mutexForGlobalScope.wait(10000L); // will wake when running mutation completes
                    
                    // Clearing the flag makes the next pass re-evaluate the BlockageManager and
                    // the queue from scratch.
                    blockedByOtherMutexOwner = false;
                    waitCount++;
                }
            }
        } finally {
            // A thread leaving by exception could otherwise stay at the head of the queue and
            // block every later non-owner indefinitely.
            boolean removed = waitingThreads.remove(Thread.currentThread());
            if (removed && !Thread.currentThread().isInterrupted()) {
                LOG.warning("thread "+Thread.currentThread()+" was waiting on mutexes, leaving not interrupt, but needed extra removal from list");
            }
        }
    }

    /**
     * Will cause another thread to wake up and notify all threads in {@link #waitForNoTransitionsGlobalScopeInOrderCalledByBeginTransaction(String)}
     * that they should retry (e.g. send via {@link #mutexForGlobalScope}).
     * 
     * MUST be called when holding the lock {@link #mutexForGlobalScope}
     */
    private void requestNotificationForContinuation() {
        // Runs on a waiting thread while it holds mutexForGlobalScope; the requiresNotification
        // monitor is held only briefly here, and the notifier never holds it while taking
        // mutexForGlobalScope.
        assert Thread.holdsLock(mutexForGlobalScope);
        synchronized(requiresNotification) {
            requiresNotification.set(true);
            requiresNotification.notifyAll();
        }
    }
}
