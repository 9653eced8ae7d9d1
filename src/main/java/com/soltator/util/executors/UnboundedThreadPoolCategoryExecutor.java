/*
 * Runs each submitted item on a handler thread bound to its category, so items of one category run
 * in order while different categories run in parallel. A manager SingleThreadTieredExecutorService
 * does all bookkeeping on its own thread. OnReceipt (tier 0) gives an item to its category's
 * active thread, or reuses an idle thread, or starts a new one. OnComplete (tier 1) moves a
 * drained thread back to the idle list. Since both run only on the manager thread, activeThreads
 * and idleThreads change there without locks. A handler pauses when the manager falls
 * managerPriority items behind.
 */
package com.soltator.util.executors;

import java.util.NoSuchElementException;

public class UnboundedThreadPoolCategoryExecutor<C,R> extends AbstractCategoryExecutor<C,R> {

    /**
     * This is how far numToFirstHandle may lag numIn before handlers pause; 0 or less turns the
     * pause off.
     */
    int managerPriority = 1;
    
    /**
     * A handler waits this many ms after draining before it reports completion; 0 or less reports
     * right after each non-empty drain.
     */
    int completionDelay = 100;

    public UnboundedThreadPoolCategoryExecutor(ICategoriser<C,R> categoriser, SingleThreadTieredExecutorService.IWorker<R> handler) {
        super(categoriser, handler);
        SingleThreadTieredExecutorService.IWorker<Object> onReceipt = new OnReceipt();
        SingleThreadTieredExecutorService.IWorker<Object> onComplete = new OnComplete();
        // runNext polls lower tiers first, so receipts always run before pending completions.
        messageManager = new SingleThreadTieredExecutorService<>(mgrPriority, new SingleThreadTieredExecutorService.IWorker[] { onReceipt, onComplete });
    }

    /** note assumes worker running in the single manager thread */
    public class OnComplete implements SingleThreadTieredExecutorService.IWorker<Object> {
        @Override 
        public void run(Object ooo) {
            HandlerThread ht = (HandlerThread)ooo;
            // If an item arrived after the completion was sent, the thread keeps its category, so
            // that category's order is kept.
            if (ht.numIn != ht.numRun) {
                // only complete it if it has nothing new
                // (may get a complete message after submitting something!)
                return;
            }
            // Counts each item once. For example, numIn 7 with numCompleteCounted 4 adds 3 and
            // sets the count to 7.
            numRun += ht.numIn - ht.numCompleteCounted;
            ht.numCompleteCounted = ht.numIn;
            AbstractHandlerThread t = activeThreads.remove(ht.cat);
            // A second completion for the same thread finds no entry, so the thread is not added
            // to the idle list twice.
            if (t==null) {
                // already done
                return;
            }
            idleThreads.add(t);
        }
    }
    
    /** note assumes worker running in the single manager thread */
    public class OnReceipt implements SingleThreadTieredExecutorService.IWorker<Object> {
        @SuppressWarnings("unchecked")
        @Override
        public void run(Object oo) {
            C c = categoriser.getCategoryOf((R)oo);
            AbstractHandlerThread t = activeThreads.get(c);
            if (t==null) {
                // need a new thread
                if (idleThreads.size()>0) {
                    // The reused thread is already running, so it is only bound to the new
                    // category and not started.
                    t = idleThreads.remove(0);
                    activeThreads.put(c,t);
                    t.add(c, (R)oo);
                } else {
                    t = new HandlerThread();
                    AbstractHandlerThread dup = activeThreads.put(c, t);
                    if (dup!=null) {
                        // actually had a thread for this cat
                        System.err.println("already had a thread for "+c);
                        dup.add(c, (R)oo);
                        return;
                    }
                    allThreads.add(t);
                    t.add(c, (R)oo);
                    t.start();
                }
            } else {
                // just add
                t.add(c, (R)oo);
            }
            t.notifyIfWaiting();
            
            numToFirstHandle++;
            // With managerPriority 1 and numIn 10, handlers are woken when numToFirstHandle
            // reaches 9. The wait condition in the handler is strict, so at equality they go on.
            if (managerPriority > 0 && numToFirstHandle + managerPriority == numIn) {
                // notify if manager is waiting
                synchronized (messageManager) {
                    messageManager.notifyAll();
                }
            }
        }
    }

    public class HandlerThread extends AbstractHandlerThread {

        public HandlerThread() {
            super();
        }
        
        /** This is the method that calls the handler for the thread */
        public void run() {
            // A second run of the same object only logs and then runs its loop too.
            synchronized (this) {
                if (runnerThread==null) { runnerThread = Thread.currentThread(); }
                else { System.err.println("running "+this+" (count "+numRun+") from "+Thread.currentThread()+"; already running by "+runnerThread); }
            }

            try {
                
                do {
                    try {
                        R o;
                        
                        R lo = null;
                        while ((o = q.poll()) != null) {
                            try {
                                // Handler Exceptions are printed and the item is still counted in
                                // numRun; an Error ends the thread.
                                handler.run(o);
                            } catch (Exception e) {
                                e.printStackTrace();
                                System.err.println("CategoryExecutor("+this+") got error in nested code; resuming");
                            }
                            numRun++;
                            // lo shows whether this pass ran anything, so an empty wake-up never
                            // sends a completion.
                            lo = o;
                        }
                        
                        if (managerPriority > 0 && UnboundedThreadPoolCategoryExecutor.this.numIn >= UnboundedThreadPoolCategoryExecutor.this.numToFirstHandle + managerPriority) {
                            synchronized (messageManager) {
                                // manager is behind with incoming messages; give it a chance to catch up
                                if (managerPriority>0 && UnboundedThreadPoolCategoryExecutor.this.numIn > UnboundedThreadPoolCategoryExecutor.this.numToFirstHandle + managerPriority)
                                    messageManager.wait(100);
                            }
                        }

                        if (lo!=null && completionDelay<=0) {
                            // submit complete message 
                            messageManager.execute(this, COMPLETE);
                        }
                        if (q.isEmpty()) {
                            synchronized (this) {
                                // check again, holding lock
                                isWaiting = true;
                                // A grace wait: with a delay of 100, an item arriving within 100
                                // ms wakes the thread through notifyIfWaiting, and it is drained
                                // without giving up the category.
                                if (completionDelay>0 && q.isEmpty() && !isEnding) wait(completionDelay);
                                if (q.isEmpty() && !isEnding) {
                                    // idle until more work arrives
                                    if (lo!=null && completionDelay>0) {
                                        // submit complete message
                                        messageManager.execute(this, COMPLETE);
                                    }
                                    // It sleeps until OnReceipt adds work and calls
                                    // notifyIfWaiting.
                                    wait();
                                }
                                isWaiting = false;
                            }
                        }
                        
                    } catch (InterruptedException e) {
                        // do nothing on interruption; just let it loop
                        
                    } catch (NoSuchElementException e) {
                        System.err.println("CategoryExecutor("+this+") thread queue mismatch at count "+numRun+"; size "+q.size());
                        try { Thread.sleep(5); } catch (InterruptedException e2) { }
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!isEnding) {
                            // Work resumes unless the queue says it is non-empty yet peek gives
                            // null; then isEnding is set, the thread exits, and its category is no
                            // longer served.
                            if (q.isEmpty() || q.peek()!=null) {
                                System.err.println("CategoryExecutor("+this+") got error in nested code; resuming");
                            } else {
                                System.err.println("CategoryExecutor("+this+") got error and thread queue problem; exiting (category will not be handled!)");
                                isEnding = true;
                            }
                        }
                    }
                } while (!isEnding);
            } catch (Throwable e) {
                throw e;
            }
        }
    }

}
