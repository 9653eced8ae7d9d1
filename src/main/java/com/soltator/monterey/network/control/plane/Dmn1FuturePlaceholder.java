/*
 * Gives callers a future per operation even though completion is only known for all transitions
 * together. Futures from newFuture or newVoidFuture are passed to addTask. A single-thread
 * scheduler checks every 100 ms whether the plumber reports all transitions complete. When it
 * does, every queued future is marked successful and removed. release stops that checker, and
 * newDoneFuture returns an already finished future that needs no tracking.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.util.TimeUtils;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Dmn1FuturePlaceholder {
    
    /**
     * Simple way to convert from "wait-for-all" into a Future for each operation.
     * More sensible/sane would be to give TTP/LPP feedback for specific items when they finish. 
     *
     */
    private static class DmnFutureWaitingForAll<V> implements DmnFuture<V> {

        private final TaskId taskId;
        /**
         * A latch of one opens on the first onSuccess or onFailure call and stays open after that.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile boolean isSuccessful;
        private volatile Throwable error;
        
        DmnFutureWaitingForAll() {
            taskId = TaskId.Factory.newId();
        }
        
        void onSuccess() {
            isSuccessful = true;
            latch.countDown();
        }
        
        void onFailure(Throwable error) {
            this.error = error;
            latch.countDown();
        }

        @Override
        public TaskId getTaskId() {
            return taskId;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            // The count reaches zero once either completion method has run.
            return (latch.getCount() <= 0);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            latch.await();
            if (isSuccessful) {
                // Success carries no value, so get yields null for any V.
                return null;
            } else {
                throw new ExecutionException(error);
            }
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // The await result is not used; isDone decides. A completion that lands after the wait
            // ends but before the check still returns normally.
            latch.await(timeout, unit);
            if (!isDone()) {
                throw new TimeoutException("Timeout waiting for task "+taskId+" after "+TimeUtils.makeTimeString(timeout, unit));
            } else {
                if (isSuccessful) {
                    return null;
                } else {
                    throw new ExecutionException(error);
                }
            }
        }

        @Override
        public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException {
            latch.await(timeout, unit);
            return isDone();
        }
    }
    
    /**
     * A concurrent queue, because addTask runs on callers' threads while the checker iterates and
     * removes on its own thread.
     */
    private final Collection<DmnFutureWaitingForAll<?>> tasks = new LinkedBlockingQueue<DmnFutureWaitingForAll<?>>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(CloudsoftThreadFactory.newThreadFactory("dmn-future-completion-checker"));
    
    Dmn1FuturePlaceholder(final ManagementNodePlumber plumber) {
        // The first check runs at once, then every 100 ms until release shuts the executor down.
        executor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // With nothing queued, the plumber isn't asked.
                if (tasks.isEmpty()) return;
                
                // Called with a zero timeout. Futures are completed only when it returns true;
                // otherwise they stay queued for the next tick.
                boolean completed = plumber.waitForAllTransitionsComplete(0);
                if (completed) {
                    allCompleted();
                }
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }
    
    void release() {
        executor.shutdownNow();
    }
    
    void addTask(DmnFuture<?> task) {
        // Only futures from newFuture or newVoidFuture can be added; a Dmn1DoneFuture fails this
        // cast with ClassCastException.
        tasks.add((DmnFutureWaitingForAll<?>)task);
    }
    
    void allCompleted() {
        for (Iterator<DmnFutureWaitingForAll<?>> iter = tasks.iterator(); iter.hasNext(); ) {
            DmnFutureWaitingForAll<?> task = iter.next();
            task.onSuccess();
            // Each future is removed right after it is completed, so a later tick doesn't complete
            // it again.
            iter.remove();
        }
    }
    
    public static <V> DmnFuture<V> newFuture() {
        return new DmnFutureWaitingForAll<V>();
    }
    
    public static DmnFuture<Object> newVoidFuture() {
        return new DmnFutureWaitingForAll<Object>();
    }
    
    public static <V> DmnFuture<V> newDoneFuture(V result) {
        return new Dmn1DoneFuture<V>(result);
    }
}
