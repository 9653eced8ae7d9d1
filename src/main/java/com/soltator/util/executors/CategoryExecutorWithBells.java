package com.soltator.util.executors;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * To construct: CategoryExecutorWithBells.CategoryExecutorDefaultFactory.create(...)
 */
public class CategoryExecutorWithBells extends BasicCategoryExecutor {
    private static final Logger LOG = Loggers.getLogger(CategoryExecutorWithBells.class);

    public static class CategoryExecutorDefaultFactory {

        /**
         * A negative maxNumThreads gives an unbounded pool and 0 gives one thread per available
         * processor. A negative logTimeLimit disables slow-start warnings.
         */
        public static CategoryExecutorWithBells create(int maxNumThreads, long logTimeLimit, boolean dropIntermediate) {
            ICategoriser<Object,IRunnableWithCategory<Object>> categoriser = new RunnableWithCategoryCategoriser();
            SingleThreadTieredExecutorService.IWorker<IRunnableWithCategory<Object>> worker = new SimpleRunnableWithCategoryRunner();
            ICategoryExecutor<Object, IRunnableWithCategory<Object>> catEx = null; 
            if (maxNumThreads < 0 ) {
                catEx = new UnboundedThreadPoolCategoryExecutor<Object, IRunnableWithCategory<Object>>(categoriser, worker);
            } else {
                catEx = new FixedThreadPoolCategoryExecutor<Object, IRunnableWithCategory<Object>>(
                        maxNumThreads > 0 ? maxNumThreads : Runtime.getRuntime().availableProcessors(), categoriser, worker);
            }
            
            CategoryExecutorWithBells cwb = new CategoryExecutorWithBells(catEx);
            cwb.logTimeLimit = logTimeLimit;
            // A logTimeLimit of 0 warns for every task, since any start time is at or after the
            // submit time.
            cwb.logSlowStarts = logTimeLimit >= 0 ? true : false ;
            cwb.dropIntermediate = dropIntermediate;
            
            return cwb;
        }
        
    }
    
    protected CategoryExecutorWithBells(ICategoryExecutor<Object, IRunnableWithCategory<Object>> catEx) {
        super(catEx);
    }

    boolean logSlowStarts = false;
    long logTimeLimit = -1;
    boolean dropIntermediate = false;


    
    /**
     * Submits a task with {@link IRunnableWithCategory#getCategory()} as the category.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void run(IRunnableWithCategory<Object> r) {
        submit(r.getCategory(), r );
    }
    
    final public Object DEFAULT_CATEGORY = new Object();
    
    Map<Object,AtomicLong> lastForCategory = new ConcurrentHashMap<Object,AtomicLong>();
    /**
     * Submits a task under the given category; when dropping intermediate tasks, a task that has
     * been superseded by a later one in the same category is skipped.
     * 
     * @param category The category of the task
     * @param task The runnable of the task
     */
    @Override
    public void submit(final Object category, final Runnable task) {
        final AtomicLong globalId;
        final long localId;
        if (dropIntermediate) {
            AtomicLong lastI = lastForCategory.get(category);
            if (lastI == null) {
                // The lock stops two first submitters from each installing their own counter,
                // which would issue duplicate ids. Both maps are seeded together so schedule finds
                // a next id.
                synchronized (lastForCategory) {
                    lastI = lastForCategory.get(category);
                    if (lastI == null) {
                        lastI = new AtomicLong(0);
                        lastForCategory.put(category, lastI);
                        nextForCategory.put(category, 1L);
                    }
                }
            }
            globalId = lastI;
            // Ids per category run 1, 2, 3 and so on. For example, if three tasks are submitted
            // before any runs, ids 1 and 2 see a higher current id and return without running.
            localId = globalId.incrementAndGet(); 
        } else {
            localId = -1;
            globalId = null;
        }
        final long submitTime = System.currentTimeMillis();
        
        catEx.run(new IRunnableWithCategory<Object>() {
            @Override
            public Object getCategory() {
                return category;
            }
            
            @Override
            public void run() {
                // If we are supposed to drop intermediate tasks, this must have been superseded
                if (dropIntermediate && localId < globalId.get()) {
                    return;
                }
                
                // warn if the task started late, then run the actual runnable
                if (logSlowStarts && System.currentTimeMillis() >= submitTime + logTimeLimit) {
                    LOG.warning("Task in category "+getCategory()+" started "+TimeUtils.makeTimeString(System.currentTimeMillis()-submitTime)+" after submission: " + task.toString());
                }
                
                // Recorded just before running, so schedule no longer counts this task as pending.
                if (dropIntermediate) {
                    nextForCategory.put(category, localId+1);
                }
                
                task.run();
            }
        });
    }


    Map<Object,Long> nextForCategory = new ConcurrentHashMap<Object,Long>();
    
    /**
     * Schedules a task in the given category to start after the given delay.
     * <p>
     * If dropThisIfAlreadyScheduled is set and a task in this category is already waiting to run,
     * this task is dropped. When dropping intermediate tasks, a waiting task that is superseded by
     * a later one in the same category is skipped.
     */
    public void schedule(final Object category, final Runnable task, final long delay, final TimeUnit delayTimeUnit, final boolean dropThisIfAlreadyScheduled) {
        schedule(category, task, delay, delayTimeUnit, dropThisIfAlreadyScheduled, false);
    }
    
    private void schedule(final Object category, final Runnable task, final long delay, final TimeUnit delayTimeUnit, final boolean dropThisIfAlreadyScheduled, boolean replaceAnyWaitingWithThis_IGNORED) {
        final long scheduledStartTime = System.currentTimeMillis()+delayTimeUnit.toMillis(delay);
        AtomicLong lastI = lastForCategory.get(category);
        if (lastI == null) {
            synchronized (lastForCategory) {
                lastI = lastForCategory.get(category);
                if (lastI == null) {
                    lastI = new AtomicLong(0);
                    lastForCategory.put(category, lastI);
                    nextForCategory.put(category, 1L);
                }
            }
        }
        final AtomicLong globalId = lastI;
        if (dropThisIfAlreadyScheduled) {
            Long l = nextForCategory.get(category);
            // nextForCategory holds the id after the last scheduled task that began running. If an
            // id at or above it has been issued, a task is still pending and this one is dropped.
            // For example, next = 4 with last = 5 drops it, while next = 6 with last = 5 accepts
            // it. Ids issued by submit count as pending too.
            if (l != null && l <= globalId.get()) return;
        }
        final long localId =  globalId.incrementAndGet(); 
        // Wakes this category's tasks sleeping out their delay so they re-check whether they have
        // been superseded.
        synchronized (lastI) {
            lastI.notifyAll();
        }
        
        final long submitTime = System.currentTimeMillis();
        
        catEx.run(new IRunnableWithCategory<Object>() {
            @Override
            public Object getCategory() {
                return category;
            }
            
            @Override
            public void run() {
                if (dropIntermediate && localId < globalId.get()) return; // must have been superseded, so drop it

                // actually wait for the delayed time, check for superseding as we go
                long wait = 0;
                // Loops because wait can return early from notifyAll or spuriously. The remaining
                // delay is recomputed on each pass.
                while ((wait = scheduledStartTime - System.currentTimeMillis()) > 0) {
                    try {
                        synchronized (globalId) {
                            globalId.wait(wait);
                        }
                    } catch (InterruptedException e) { return; }
                    if (dropIntermediate && localId < globalId.get()) return;                    
                }
                
                // Now due to run: warn if late, and record the next expected id for this category
                if (logSlowStarts && System.currentTimeMillis() >= scheduledStartTime + logTimeLimit) {
                    LOG.warning("Task in category "+getCategory()+" started "+TimeUtils.makeTimeString(System.currentTimeMillis()-submitTime)+" after schedule: " + task.toString());
                }

                // Recorded just before running, so a task scheduled during this run is not dropped
                // as already scheduled.
                nextForCategory.put(getCategory(), localId+1);

                // now run the actual runnable
                task.run();
            }
        });
    }
}
