/*
 * Implements the category-executor interface by sending every item to one
 * SingleThreadTieredExecutorService with a single tier, so items run one at a time in the order
 * they are queued, whatever their category.
 */
package com.soltator.util.executors;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/** runs every submitted item on a single thread, ignoring categories */
public class SingleThreadCategoryExecutor<C,R> implements ICategoryExecutor<C,R> {

    public Queue<String> getEvents() {
        return null;
    }

    SingleThreadTieredExecutorService<R> ex;
    SingleThreadTieredExecutorService.IWorker<R> handler;
    public SingleThreadCategoryExecutor(SingleThreadTieredExecutorService.IWorker<R> handler) {
        this.handler = handler;
        ex = new SingleThreadTieredExecutorService<R>(new SingleThreadTieredExecutorService.IWorker[] { handler });
        System.err.println("using SingleThreadCategoryExecutor");
    }
    
    public void shutdown(boolean interrupt) {
        ex.shutdown(interrupt);
    }

    AtomicInteger numSubmitted = new AtomicInteger(0);
    
    /**
     * The count rises after queueing, so for a moment getNumRun can exceed getNumIn.
     */
    public void run(R r) {
        ex.execute(r, 0);
        numSubmitted.incrementAndGet();
    }

    /**
     * No per-category dispatch happens, so items count as first handled as soon as they are
     * submitted.
     */
    public int getNumToFirstHandle() {
        return numSubmitted.get();
    }

    public int getNumIn() {
        return numSubmitted.get();
    }

    public long getNumRun() {
        return ex.getTotalRun();
    }

    public int getNumAliveThreads() {
        // isRunning is true from the start of the service's main loop until it exits.
        if (ex.isRunning) return 1;
        return 0;
    }

}
