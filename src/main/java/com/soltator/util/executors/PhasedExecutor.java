/*
 * Runs tasks submitted per phase on one background thread, which the constructor starts, and
 * finishes each phase before starting the next. A phase ends only when its queue is empty and
 * noteAllSubmittedForPhase has been called for it. Until then the thread waits on itself and is
 * woken by submissions to the current phase or by that mark. After the last phase, or when a
 * worker throws an Exception, onFinished sets isFinished and wakes callers blocked in
 * waitForFinished, so overrides of onFinished must call super.
 */
package com.soltator.util.executors;

import java.util.concurrent.ConcurrentLinkedQueue;

/** a class that submits in phases, ensuring each phase is complete before the next is started */
public class PhasedExecutor<R> implements IPhasedExecutor<R> {

    protected int numPhases;
    /**
     * One queue per phase index from 0 to numPhases-1; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    ConcurrentLinkedQueue<R>[] q;
    protected SingleThreadTieredExecutorService.IWorker<R> worker;
    protected boolean[] isAllSubmittedForPhase;
    PhasedExecutor<R>.ExecutingThread ex;
    boolean isFinished = false;

    public PhasedExecutor(int phases, SingleThreadTieredExecutorService.IWorker<R> worker) {
        this.numPhases = phases;
        this.worker = worker;
        
        q = new ConcurrentLinkedQueue[numPhases];
        isAllSubmittedForPhase = new boolean[numPhases];
        for (int i=0; i<numPhases; i++) {
            isAllSubmittedForPhase[i] = false;
            q[i] = new ConcurrentLinkedQueue<R>();
        }
        
        ex = new ExecutingThread();
        ex.start();
    }

    class ExecutingThread extends Thread {
        /**
         * Volatile so that submitForPhase on other threads sees the current phase when it decides
         * whether to notify.
         */
        volatile int phase = 0;
        int isWaiting = 0;
        
        @Override
        public void run() {
            onStart();
            Throwable exception = null;
            try {
                main: do {
                    R o;
                    while ((o = q[phase].poll()) != null) {
                        worker.run(o);
                    }
                    
                    // Re-checks the queue after reading the mark, because the last tasks may be
                    // added just before the mark is set.
                    if (isAllSubmittedForPhase[phase] && q[phase].peek()==null) {
                        // phase completely finished
                        onPhaseCompleted(phase);
                        phase++;
                        // With 3 phases, finishing phase 2 makes phase 3 and ends the loop.
                        if (phase>=numPhases) break;
                        
                    } else {
                        // wait for next phase, or for more tasks to be submitted
                        isWaiting = 1;
                        if (q[phase].peek()!=null) { isWaiting = 0; continue main; }
                        synchronized (this) {
                            isWaiting++;
                            // Checked again while holding the monitor that notifyIfWaiting also
                            // takes, so a submission or mark made after this check can only notify
                            // once wait has released it, and the wake-up is not lost.
                            if (q[phase].peek()==null && !isAllSubmittedForPhase[phase]) {
                                wait();
                                isWaiting = 0;
                            } else {
                                isWaiting = 0;
                            }
                        }
                    }
                } while (true);
            } catch (Exception e) {
                // Only Exceptions are caught; an Error ends the thread without calling onFinished.
                exception = e;
            }
            

            onFinished(exception);
        }
        public void notifyIfWaiting() {
            synchronized (this) { notify(); }
        }
    }

    public void submitForPhase(R task, int phase) {
        q[phase].add(task);
        // Tasks for a later phase send no notify; they run when the thread reaches that phase, and
        // tasks for a phase already passed are never polled.
        if (phase==ex.phase) ex.notifyIfWaiting();
    }

    public void noteAllSubmittedForPhase(int phase) {
        isAllSubmittedForPhase[phase] = true;
        ex.notifyIfWaiting();
    }

    public void onPhaseCompleted(int phase) {
    }

    public void onStart() {
    }

    public void onFinished(Throwable error) {
        isFinished = true;
        synchronized (finishedMonitor) {
            finishedMonitor.notifyAll();
        }
    }

    Object finishedMonitor = new Object();
    /**
     * A timeout above zero waits up to that many ms, below zero waits with no limit, and zero
     * returns the current state at once; an interrupt just returns the current state.
     */
    public boolean waitForFinished(int timeoutMillis) {
        if (isFinished) return true;
        
        try {
            synchronized (finishedMonitor) {
                // Checked again under the lock that onFinished notifies on, so finishing between
                // the first check and the wait is not missed.
                if (isFinished) return true;
                
                if (timeoutMillis>0)
                    finishedMonitor.wait(timeoutMillis);
                else if (timeoutMillis<0)
                    finishedMonitor.wait();
            }
        } catch (InterruptedException ie) {
        }
        return isFinished;
    }
}
