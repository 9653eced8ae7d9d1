/*
 * Runs submitted Runnables one at a time on a single dedicated thread, choosing among three FIFO
 * queues in strict priority order: high first, then medium, then low. Callers on other threads
 * submit through the onPriority*Work methods. Each call wraps the task in a FutureTask that
 * reports failures to the NodeErrorHandler, enqueues it and releases one semaphore permit. The
 * runner thread acquires one permit per loop iteration through the idle monitor and runs exactly
 * one task. start() must be called before queued work runs; shutdown sets the stop flag,
 * interrupts the thread, waits for it and cancels whatever is still queued.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.control.ThreadIdleMonitor;
import com.soltator.monterey.node.api.NodeErrorHandler;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For executing work at a given priority.
 * 
 * Provides facilities for adding things to be done, sorting into multiple queues
 * by priority, and executing them.
 */
class PrioritisedWorker {

    private static final Logger LOG = Loggers.getLogger(PrioritisedWorker.class);

    /**
     * A bound of 0 or less gives an unbounded LinkedBlockingQueue, so with these values put never
     * waits for space. The bounds are read once, when each worker is constructed.
     */
    private static int QUEUE_BOUND_PRIORITY_LOW = 0;
    private static int QUEUE_BOUND_PRIORITY_MED = 0;
    private static int QUEUE_BOUND_PRIORITY_HIGH = 0;

    private final NodeErrorHandler errorHandler;
    private final Runner runner = new Runner();
    private final BlockingQueue<FutureTask<?>> priorityLowWork = QUEUE_BOUND_PRIORITY_LOW>0 ? new LinkedBlockingQueue<FutureTask<?>>(QUEUE_BOUND_PRIORITY_LOW) : new LinkedBlockingQueue<FutureTask<?>>();
    private final BlockingQueue<FutureTask<?>> priorityMedWork = QUEUE_BOUND_PRIORITY_MED>0 ? new LinkedBlockingQueue<FutureTask<?>>(QUEUE_BOUND_PRIORITY_MED) : new LinkedBlockingQueue<FutureTask<?>>();
    private final BlockingQueue<FutureTask<?>> priorityHighWork = QUEUE_BOUND_PRIORITY_HIGH>0 ? new LinkedBlockingQueue<FutureTask<?>>(QUEUE_BOUND_PRIORITY_HIGH) : new LinkedBlockingQueue<FutureTask<?>>();
    private volatile PausedRunnable pausedWork;
    /**
     * Holds one permit per task put on any of the three queues; the runner consumes one permit
     * before each poll.
     */
    private final Semaphore queueHasWork = new Semaphore(0);
    private final Thread thread;
    private final String description;
    private final AtomicBoolean toldToStop = new AtomicBoolean();

    /**
     * True only while the runner executes a high-priority task; read by isCurrentHighPriority from
     * any thread.
     */
    private final AtomicBoolean inHighPriority = new AtomicBoolean();

    /**
     * The runner's only wait for work goes through this monitor, which wraps the blocking
     * semaphore acquire; getIdleTime reads from it.
     */
    private final ThreadIdleMonitor<Object> idleMonitor = new ThreadIdleMonitor<Object>(new Callable<Object>() {
        public Object call() throws Exception {
            queueHasWork.acquire();
            return null;
        }
    });

    private class Runner implements Runnable {
        @Override
        public void run() {
            // Exits when shutdown sets toldToStop or when the thread's interrupt flag is set, for
            // example by a task that was interrupted.
            while (!toldToStop.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    // wait till some work arrives - then start working
                    idleMonitor.call();

                    assert pausedWork == null : "pausedWork=" + pausedWork;

                    // Strict priority: with one high and two medium tasks queued, the next three
                    // iterations run high, medium, medium. A steady supply of high work keeps
                    // medium and low work waiting.
                    if (!priorityHighWork.isEmpty()) {
                        // A negative timeout makes poll return at once; the permit just acquired
                        // guarantees a task is present.
                        FutureTask<?> work = priorityHighWork.poll(-1, TimeUnit.MILLISECONDS);
                        if (LOG.isLoggable(Level.FINEST)) LOG.finest("node executing prioritised " + description + " work: work=" + work);
                        inHighPriority.set(true);
                        // FutureTask.run stores any exception in the future instead of throwing
                        // it, so task failures are reported by the wrapper from newSafeFuture, not
                        // by the catch below.
                        work.run();
                        inHighPriority.set(false);
                    } else if (!priorityMedWork.isEmpty()) {
                        FutureTask<?> work = priorityMedWork.poll(-1, TimeUnit.MILLISECONDS);
                        if (LOG.isLoggable(Level.FINEST)) LOG.finest("node executing normal-priority " + description + " work: work=" + work);
                        work.run();
                    } else if (!priorityLowWork.isEmpty()) {
                        FutureTask<?> work = priorityLowWork.poll(-1, TimeUnit.MILLISECONDS);
                        if (LOG.isLoggable(Level.FINEST)) LOG.finest("node executing low-priority " + description + " work: work=" + work);
                        work.run();
                    } else {
                        // Reached only if a permit existed with all queues empty; this is caught
                        // by the Throwable handler below and reported, and the loop continues.
                        throw new IllegalStateException("semaphore count mismatch - should be nonzero iff there is work in any of the queues");
                    }
                } catch (RuntimeInterruptedException e) {
                    // restore the interruption state so the loop terminates
                    Thread.currentThread().interrupt();
                } catch (InterruptedException e) {
                    // Re-setting the flag makes the loop condition false, so the thread ends.
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    // Any other failure is reported and the loop goes on with the next task, so
                    // one bad iteration does not stop the worker.
                    errorHandler.onNodeError("Error in " + description + " thread: " + t, t);
                }
                // Cleared after every iteration so that an exception between set(true) and
                // set(false) cannot leave the flag stuck at true.
                inHighPriority.set(false);
            }
        }
    }

    public interface PausedRunnable extends Runnable {
        @Override
        void run();

        boolean isUnBlocked();
    }
  
    PrioritisedWorker(NodeErrorHandler errorHandler, String description) {
        this.errorHandler = errorHandler;
        this.description = description;
        this.thread = CloudsoftThreadFactory.createThread(description, runner, false);
    }

    PrioritisedWorker start() {
        thread.start();
        return this;
    }
    
    boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }

    boolean isCurrentHighPriority() {
        return inHighPriority.get();
    }

    /**
     * New submissions see the stop flag and are rejected; the interrupt wakes the runner if it is
     * blocked waiting for a permit.
     */
    void shutdown(long timeout) throws InterruptedException {
        toldToStop.set(true);
        thread.interrupt();
        
        if (!awaitTermination(timeout)) {
            LOG.warning(description + " failed to shutdown " + description + "-thread within " + TimeUtils.makeTimeString(timeout) + "; continuing; "
                    + Arrays.toString(thread.getStackTrace()));
        }

        // Tasks never taken off the queues are cancelled, so anyone blocked on their futures gets
        // a cancellation instead of waiting forever.
        for (FutureTask<?> task : priorityHighWork)
            task.cancel(true);
        for (FutureTask<?> task : priorityMedWork)
            task.cancel(true);
        for (FutureTask<?> task : priorityLowWork)
            task.cancel(true);
    }
    
    /**
     * A negative timeout skips the join and only reports whether the thread has ended; 0 makes
     * join wait with no limit.
     */
    boolean awaitTermination(long timeout) throws InterruptedException {
        if (timeout >= 0) {
            thread.join(timeout);
        }
        return !thread.isAlive();
    }
    
    public long getIdleTime(boolean reset) {
        return idleMonitor.getIdleTime(reset);
    }

    public int getPriorityLowQueueLength() {
        return priorityLowWork.size();
    }
    
    public int getPriorityMedQueueLength() {
        return priorityMedWork.size();
    }
    
    public int getPriorityHighQueueLength() {
        return priorityHighWork.size();
    }
    
    /**
     * The three sizes are read one after another, so the sum can be off while work is being added
     * or taken concurrently.
     */
    public int getCombinedQueueLength() {
        return priorityLowWork.size()+priorityMedWork.size()+priorityHighWork.size();
    }
    
    Future<Object> onPriorityLowWork(final Runnable task) {
        // Checked before enqueueing so a stopped worker never queues the task at all.
        if (toldToStop.get()) throw new RejectedExecutionException("Executor " + description + " shutdown: task=" + task);
        // Submissions from the worker thread itself are refused with IllegalStateException.
        if (isCurrentThread()) throw new IllegalStateException("Attempt to add task to " + description + " while executing in that thread: task=" + task);

        if (LOG.isLoggable(Level.FINEST)) LOG.finest("node adding low-priority " + description + " work: task=" + task);
        
        FutureTask<Object> future = newSafeFuture(task);
        try {
            // An interrupt while waiting here is rethrown as an unchecked exception through
            // ExceptionUtils.throwRuntime.
            priorityLowWork.put(future);
        } catch (InterruptedException e) {
            throw ExceptionUtils.throwRuntime(e);
        }

        // Rechecked after the put. If shutdown began in the meantime, the caller gets a rejection
        // and no permit is released for this task.
        if (toldToStop.get()) throw new RejectedExecutionException("Executor " + description + " shutdown: task=" + task);
        // Releasing only after the put keeps the invariant that an acquired permit always finds a
        // queued task.
        queueHasWork.release();
        return future;
    }
    
    Future<Object> onPriorityMedWork(final Runnable task) {
        if (toldToStop.get()) throw new RejectedExecutionException("Executor " + description + " shutdown: task=" + task);
        if (isCurrentThread()) throw new IllegalStateException("Attempt to add task to " + description + " while executing in that thread: task=" + task);

        if (LOG.isLoggable(Level.FINEST)) LOG.finest("node adding normal-priority " + description + " work: task=" + task);

        FutureTask<Object> future = newSafeFuture(task);
        try {
            priorityMedWork.put(future);
        } catch (InterruptedException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
        
        if (toldToStop.get()) throw new RejectedExecutionException("Executor " + description + " shutdown: task=" + task);
        queueHasWork.release();
        return future;
    }
    
    /**
     * Unlike the low and medium paths, the stop flag is checked only after the task is queued.
     */
    Future<Object> onPriorityHighWork(final Runnable task) {
        if (isCurrentThread()) throw new IllegalStateException("Attempt to add task to " + description + " while executing in that thread: task=" + task);

        if (LOG.isLoggable(Level.FINEST)) LOG.finest("node adding high-priority " + description + " work: task=" + task);

       final FutureTask<Object> future = newSafeFuture(task);;
       try {
            priorityHighWork.put(future);
        } catch (InterruptedException e) {
            throw ExceptionUtils.throwRuntime(e);
        }

        if (toldToStop.get()) throw new RejectedExecutionException("Executor " + description + " shutdown: task=" + task);
        queueHasWork.release();
        return future;
    }
    
    /**
     * Wraps the task so failures are reported to the error handler and still recorded in the
     * returned future. Both toString overrides show the original task in log messages.
     */
    private FutureTask<Object> newSafeFuture(final Runnable task) {
        Runnable wrapped = new Runnable() {
            @Override public void run() {
                try {
                    task.run();
                } catch (RuntimeInterruptedException e) {
                    // set the interruption state and then propagate
                    Thread.currentThread().interrupt();
                    // The interrupt flag is set before rethrowing so the runner loop sees
                    // isInterrupted and stops.
                    throw e;
                } catch (Throwable t) {
                    // An InterruptedException is rethrown unchecked without being reported as a
                    // node error.
                    if (t instanceof InterruptedException) {
                        throw ExceptionUtils.throwRuntime(t);
                    }
                    // Reported before rethrowing; the rethrow makes FutureTask record the failure,
                    // so get() on the future throws ExecutionException.
                    errorHandler.onNodeError("Error executing " + description + " task "+task+": " + t, t);
                    throw ExceptionUtils.throwRuntime(t);
                }
            }
            public String toString() {
                return task.toString();
            }
        };
        // A null result means get() returns null when the task completes normally.
        return new FutureTask<Object>(wrapped, null) {
            public String toString() {
                return "Future(" + wrapped + ")";
            }
        };
    }
}
