/*
 * Runs tasks grouped by a category value by delegating to an ICategoryExecutor chosen by its
 * factory. The factory pairs that executor with a categoriser that reads each item's getCategory
 * and a worker that just calls run. Every statistics call, run and shutdown is forwarded unchanged
 * to the delegate. submit adapts a plain Runnable by wrapping it with the given category.
 */
package com.soltator.util.executors;

public class BasicCategoryExecutor implements ICategoryExecutor<Object, IRunnableWithCategory<Object>> {

    /**
     * Category comes straight from the item, so items reporting equal categories fall in the same
     * category.
     */
    static class RunnableWithCategoryCategoriser implements ICategoriser<Object, IRunnableWithCategory<Object>> {
        @Override
        public Object getCategoryOf(IRunnableWithCategory<Object> o) {
            return o.getCategory();
        }
    }
    
    /**
     * Worker that simply invokes the item's own run method in whichever thread the delegate
     * executor uses.
     */
    static class SimpleRunnableWithCategoryRunner implements SingleThreadTieredExecutorService.IWorker<IRunnableWithCategory<Object>> {
        @Override
        public void run(IRunnableWithCategory<Object> o) {
            o.run();
        }
    }
    
    /**
     * Creates the underlying CategoryExecutor implementation and the default way of categorising a Runnable and running a Runnable. 
     */
    public static class CategoryExecutorDefaultFactory {
        public static BasicCategoryExecutor create(int maxNumThreads) {
            ICategoriser<Object, IRunnableWithCategory<Object>> categoriser = new RunnableWithCategoryCategoriser();
            SingleThreadTieredExecutorService.IWorker<IRunnableWithCategory<Object>> worker = new SimpleRunnableWithCategoryRunner();
            ICategoryExecutor<Object, IRunnableWithCategory<Object>> catEx = null;
            // A negative count picks an unbounded pool. Zero picks a fixed pool sized to the
            // available processors, e.g. 8 on an eight-processor machine. A positive count, e.g.
            // 4, gives a fixed pool of exactly 4.
            if (maxNumThreads<0)
                catEx = new UnboundedThreadPoolCategoryExecutor<Object, IRunnableWithCategory<Object>>(categoriser, worker);
            else
                catEx = new FixedThreadPoolCategoryExecutor<Object, IRunnableWithCategory<Object>>(maxNumThreads>0? maxNumThreads : Runtime.getRuntime().availableProcessors(), categoriser, worker);
            return new BasicCategoryExecutor(catEx);
            
        }
    }
    

    final ICategoryExecutor<Object, IRunnableWithCategory<Object>> catEx;
    /**
     * Protected so instances come from CategoryExecutorDefaultFactory or subclasses, which supply
     * the delegate.
     */
    protected BasicCategoryExecutor(ICategoryExecutor<Object, IRunnableWithCategory<Object>> catEx) {
        this.catEx = catEx;
    }
    
    @Override
    public int getNumAliveThreads() {
        return catEx.getNumAliveThreads();
    }
    @Override
    public int getNumIn() {
        return catEx.getNumIn();
    }
    @Override
    public long getNumRun() {
        return catEx.getNumRun();
    }
    @Override
    public int getNumToFirstHandle() {
        return catEx.getNumToFirstHandle();
    }
    @Override
    public void shutdown(boolean interrupt) {
        catEx.shutdown(interrupt);
    }
    @Override
    public void run(IRunnableWithCategory<Object> r) {
        catEx.run(r);
    }
    
    /**
     * Executes the runnable in the thread for that category.
     */
    public void submit(final Object category, final Runnable task) {
        // The anonymous wrapper captures category and task. getCategory returns the same object on
        // every call, so the categoriser groups this task by it.
        catEx.run(new IRunnableWithCategory<Object>() {
            @Override public Object getCategory() {
                return category;
            }
            
            @Override public void run() {
                task.run();
            }
        });
    }
}
