package com.soltator.util.executors;

/**
 * a worker that can pick up on an event that all priority categories have finished...
 * (for instance, prioritising management notifications whenever the system is idle)
 */
public interface PriorityCategoryWorker<RR> extends SingleThreadTieredExecutorService.IWorker<RR> {

    /** called after the last thread finished work that had priority */
    void noteAllPriorityCategoryFinished();
    
}
