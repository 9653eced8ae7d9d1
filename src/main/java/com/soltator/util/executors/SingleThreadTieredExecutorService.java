/*
 * Runs submitted items on one dedicated thread, which the constructor starts, with one FIFO queue
 * and one worker per tier. A worker's tier is its position in the constructor arguments, and lower
 * tiers go first: runNext polls from tier 0 upward, so a tier-1 item runs only when tier 0 is
 * empty. When two tries, split by a yield, find nothing, the main loop waits on lock for up to
 * DELAY ms. execute takes the lock only while isWaiting is set, so producers usually avoid
 * locking. shutdown clears isEnabled; however the thread ends, it clears isRunning and notifies
 * waiters on shutdownNotifier().
 */
package com.soltator.util.executors;

import com.soltator.util.Loggers;
import com.soltator.util.proc.ThreadStack;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * submits items to this, and they get executed on a single thread with tiers of priority.
 * bit of a class of specialised purpose.
 */
public class SingleThreadTieredExecutorService<O> {

    private static final Logger LOG = Loggers.getLogger(SingleThreadTieredExecutorService.class);

    
    public static interface IWorker<OO> {
        void run(OO task);
    };

    /** if no jobs to be run on this thread, will time out after DELAY and re-run main loop */
    long DELAY = 5000;
    
    int numTiers;
    IWorker<O>[] workersByTier;
    /** number of items submitted per tier */ 
    int[] countsByTier;
    int threadPriority = Thread.NORM_PRIORITY;
    /**
     * The number of workers sets the number of tiers. The cast is unchecked, so each worker must
     * accept the item type O that is submitted for its tier.
     */
    public SingleThreadTieredExecutorService(int threadPriority, IWorker<?> ...w) {
        this.numTiers = w.length;
        this.workersByTier = (IWorker<O>[]) w;
        this.queueByTier = new Queue[numTiers];
        for (int i=0; i<numTiers; i++) this.queueByTier[i] = new ConcurrentLinkedQueue<O>();
        this.countsByTier = new int[numTiers];
        this.threadPriority = threadPriority;
        myThread = new Thread(main);
        myThread.setName(myThread.getName()+"SingleThreadTieredExecutorService-by-"+ThreadStack.thisCallerMethodSimple());
        // Must be set before start, or the loop's while (isEnabled) test would end the thread
        // after its first pass.
        isEnabled = true;
        myThread.start();
    }
    public SingleThreadTieredExecutorService(IWorker<?> ...w) {
        this(Thread.NORM_PRIORITY, w);
    }

    public void shutdown(boolean interrupt) {
        isEnabled=false;
        // Wakes a waiting loop at once so it sees isEnabled false, instead of sleeping out the
        // rest of DELAY.
        if (isWaiting) { synchronized (lock) { if (isWaiting) { lock.notifyAll(); } } }
        // An interrupt ends a wait or sleep with InterruptedException, which ends the thread.
        if (interrupt) myThread.interrupt();
    }
    
    Thread myThread = null;
    
    Queue<O>[] queueByTier;

    long numRun = 0;
    
    /** optimised for case where many threads do this.execute(..) and single thread calls this.runNext()
     * - so we avoid using synchronized(lock) unless the runner is waiting */
    Object lock = new Object();

    boolean isEnabled = false;
    public boolean isEnabled() { return isEnabled; }
    
    boolean isRunning = false;
    public boolean isRunning() { return isRunning; }

    boolean isWaiting = false;

    /**
     * Runs at most one item and returns whether it did. For example, with tier 0 empty and item X
     * in tier 1, the loop stops at i=1 and calls workersByTier[1].run(X).
     */
    public boolean runNext() {
        O next = null;
        int i;
        for (i=0; i<numTiers; i++) {
            next = queueByTier[i].poll();
            if (next!=null) break;
        }
        if (next!=null) {
            // If the worker throws, numRun is not increased and the exception reaches the main
            // loop's handlers.
            workersByTier[i].run(next);
            numRun++;
            return true;
        } else {
            return false;
        }
    }
    
    Runnable main = new Runnable() {
        @Override
        public void run() {
            try {
                isRunning = true;
                Thread.currentThread().setPriority(threadPriority);
                mainloop: do {
                    try {
                        if (!runNext()) {
                            // Gives producers a chance to queue work before the loop pays for the
                            // lock and a wait.
                            Thread.yield();
                            if (!runNext()) {
                                synchronized (lock) {
                                    isWaiting = true;
                                    boolean ready = false;
                                    // execute adds to a queue before it tests isWaiting, so an
                                    // item added just before isWaiting was set is found here; one
                                    // added later triggers a notify that can only land once wait
                                    // releases the lock.
                                    for (int i=0; i<numTiers && !ready; i++) {
                                        if (!queueByTier[i].isEmpty()) ready=true;
                                    }
                                    // Once disabled the loop does not wait, so it ends at the next
                                    // loop test.
                                    if (!ready && isEnabled()) lock.wait(DELAY);
                                    isWaiting = false;
                                }
                            }
                        }
                        
                    } catch (NoSuchElementException e) {
                        LOG.log(Level.SEVERE, "SingleThread queue problem:  ("+e+")", e);
                        Thread.sleep(5);
                        
                    } catch (ArrayIndexOutOfBoundsException e) {
                        LOG.log(Level.SEVERE, "SingleThread queue empty:  ("+e+")", e);
                        Thread.sleep(5);
                        
                    } catch (RuntimeException e) {
                        // A worker's RuntimeException is logged and the loop goes on to the next
                        // item.
                        LOG.log(Level.SEVERE, "SingleThread worker failed:  ("+e+")", e);
                    }
                    
                } while (isEnabled);
            } catch (InterruptedException e) {
                isEnabled=false;
                isRunning = false;
                synchronized (shutdownNotifier()) { shutdownNotifier().notifyAll(); }
                return;
            } catch (Throwable e) {
                isEnabled=false;
                isRunning = false;
                synchronized (shutdownNotifier()) { shutdownNotifier().notifyAll(); }
                // An Error or other throwable is rethrown only after the state is cleared and
                // waiters are notified.
                throw e;
            }
            isEnabled=false;
            isRunning = false;
            synchronized (shutdownNotifier()) { shutdownNotifier().notifyAll(); }
        }
    };
    public void execute(O o, int tier) {
        queueByTier[tier].add(o);
        countsByTier[tier]++;
        if (isWaiting)
            synchronized (lock) {
                if (isWaiting) lock.notify();
            }
    }
    
    public int[] getQueueLengthByTier() {
        int[] n = new int[numTiers];
        for (int i=0; i<numTiers; i++) n[i] = queueByTier[i].size();
        return n;
    }

    public long getTotalRun() {
        return numRun;
    }
    
    /**
     * Notified when the executor thread ends; waiters must synchronize on this object.
     */
    Object shutdownNotifier = new Object();
    public Object shutdownNotifier() { return shutdownNotifier; }
}
