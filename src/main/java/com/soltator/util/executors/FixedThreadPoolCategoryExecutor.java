/*
 * Runs submitted items on a bounded set of threads so that the items of one category are handled
 * in order by whichever thread currently owns that category. A single-threaded manager handles two
 * kinds of message. Receipts of new items assign each item to its category's thread, an idle
 * thread or a new thread, or else park it in blockedByNoThreads. Completion notices from handler
 * threads free a drained thread and hand it parked items. The receipt and completion workers read
 * and change activeThreads, idleThreads and the parked list, while handler threads only drain
 * their own queues.
 */
package com.soltator.util.executors;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/** Manages a queue per category (and a thread for the queue).
 * When a thread's queue is drained it is handed the next blocked category or returned to the idle pool.
 */
public class FixedThreadPoolCategoryExecutor<C, R> extends AbstractCategoryExecutor<C, R> {
    
    /**
     * Upper bound on allThreads.size(). Once it is reached, OnReceipt makes no new thread and
     * further items wait in blockedByNoThreads.
     */
    int numMaxThreads;
    
    public FixedThreadPoolCategoryExecutor(int numMaxThreads, ICategoriser<C, R> categoriser, SingleThreadTieredExecutorService.IWorker<R> handler) {
    	super(categoriser, handler);
        this.numMaxThreads = numMaxThreads;
        SingleThreadTieredExecutorService.IWorker<Object> onReceipt = new OnReceipt();
        SingleThreadTieredExecutorService.IWorker<Object> onComplete = new OnComplete();
        
        // Tier 0 carries receipts and tier 1 carries completion notices, matching the order of the
        // worker array.
        messageManager = new SingleThreadTieredExecutorService<Object>(mgrPriority, new SingleThreadTieredExecutorService.IWorker[] { onReceipt, onComplete } ) {
            public boolean runNext() {
                // While items are parked, this polls the receipt tier and then the completion
                // tier, and runs whichever message it finds. Otherwise the base runNext decides.
                if (!blockedByNoThreads.isEmpty()) {
                    int i = 0;
                    Object msg = queueByTier[i].poll();
                    if (msg==null) msg = queueByTier[++i].poll();
                    if (msg!=null) {
                        workersByTier[i].run(msg);
                        numRun++;
                        return true;
                    }
                    return false;
                }
                return super.runNext();
            }
        };
    }
    
    /**
     * Items that found no thread, in arrival order. While it is non-empty OnReceipt appends every
     * new item here, so a new item does not jump ahead of parked ones.
     */
    LinkedList<R> blockedByNoThreads = new LinkedList<R>();
    
    public class OnComplete implements SingleThreadTieredExecutorService.IWorker<Object> {
        public void run(Object _ht) {
            HandlerThread ht = (HandlerThread)_ht;
            
            // A thread posts a completion after draining, but more items may be added before this
            // message runs. numIn then exceeds numRun and the thread keeps its category.
            if (ht.numIn!=ht.numRun) {
                // completed thread not actually complete so do nothing
                return;
            }
            
            // Adds only the items finished since the last counted completion. For example, numIn
            // 10 with 4 already counted adds 6, then records 10.
            numRun += ht.numIn - ht.numCompleteCounted;
            ht.numCompleteCounted = ht.numIn;
            
            // Removing by category releases it, so the next item of this category can go to any
            // thread.
            AbstractHandlerThread t = activeThreads.remove(ht.cat);
            if (t==null) {
                // already removed so do nothing
                return;
            }

            // The freed thread takes the category of the oldest parked item. Later parked items
            // for categories that now have a thread are queued on that thread.
            R next = blockedByNoThreads.poll();
            if (next==null) {
                idleThreads.add(t);
            } else {
                C c = categoriser.getCategoryOf(next);
                activeThreads.put(c, t);
                t.add(c, next);
                t.notifyIfWaiting();
                next = blockedByNoThreads.poll();
                while (next!=null) {
                    c = categoriser.getCategoryOf(next);
                    t = activeThreads.get(c);
                    // The first parked item whose category has no thread goes back to the head. If
                    // an idle thread exists, it is bound to that category and the same item is
                    // retried, and now finds the thread. Otherwise redistribution stops with the
                    // order kept.
                    if (t==null) {
                        blockedByNoThreads.addFirst(next);
                        if (idleThreads.size()>0) {
                            System.err.println("got "+idleThreads.size()+" idle threads while "+blockedByNoThreads.size()+" items blocked");
                            t = idleThreads.remove(0);
                            activeThreads.put(c, t);
                        } else {
                            next = null;
                        }
                    } else {
                        t.add(c, next);
                        t.notifyIfWaiting();
                        next = blockedByNoThreads.poll();
                    }
                }
                
            }
        }
    }

    public class OnReceipt implements SingleThreadTieredExecutorService.IWorker<Object> {
        public void run(Object _r) {
            R r = (R)_r;
            C c = categoriser.getCategoryOf(r);
            AbstractHandlerThread t = null;
            // Items are placed directly only when nothing is parked. Otherwise t stays null and
            // the item is appended behind the parked ones.
            if (blockedByNoThreads.isEmpty()) {
                t = activeThreads.get(c);
                if (t == null) {
                    if (idleThreads.size() > 0) {
                        t = idleThreads.remove(0);
                        activeThreads.put(c, t);
                        t.add(c, r);
                    } else {
                        if (allThreads.size()<numMaxThreads) {
                            t = new HandlerThread();
                            // put returns the previous owner if the category was claimed
                            // meanwhile. The item then goes to that owner, and the new thread is
                            // neither registered nor started.
                            AbstractHandlerThread dup = activeThreads.put(c, t);
                            if (dup!=null) {
                                System.err.println("already had a thread for "+c);
                                
                                dup.add(c, r);
                                dup.notifyIfWaiting();
                                
                                numToFirstHandle++;
                                return;
                            } else {
                                allThreads.add(t);
                                t.add(c, r);
                                t.start();
                            }
                        }
                    }
                } else {
                    t.add(c, r);
                }
            }
            // A null t means no active, idle or new thread was available.
            if (t!=null) {
                t.notifyIfWaiting();
            } else {
                blockedByNoThreads.add(r);
            }
    
            // Counts every receipt; the early return above counts its own.
            numToFirstHandle++;
        }
    }

    public class HandlerThread extends AbstractHandlerThread {
        public HandlerThread() {
        }

        @Override
        public void run() {
            // Records the first thread running this handler so that a second runner can be
            // reported.
            synchronized (this) {
                if (runnerThread==null) runnerThread = Thread.currentThread();
                else System.err.println("running "+this+" (count "+numRun+") from "+Thread.currentThread()+"; already running by "+runnerThread);
            }
            do { try { 
                R r=null;
                R lo=null;
                // Drains the queue. An exception from the handler is printed and the item still
                // counts as run, so numRun can later match numIn.
                while ((r=q.poll())!=null) { 
                    
                    try {
                        handler.run(r);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.err.println("CategoryExecutor("+this+") got error in nested code; resuming");
                    }
                    
                    numRun++;
                    lo = r;
                }
                // Posts a completion only if at least one item ran, letting OnComplete compare
                // numIn with numRun.
                if (lo!=null) messageManager.execute(this, COMPLETE);

                if (q.isEmpty()) {
                    // isWaiting tells notifyIfWaiting that this thread may be blocked in wait, and
                    // the queue is checked again under the monitor before waiting.
                    synchronized (this) { 
                        isWaiting = true; 
                        if (q.isEmpty() && !isEnding) wait(); 
                        isWaiting = false; 
                    }
                }
            } catch (InterruptedException e) {
            } catch (NoSuchElementException e) {
                // queue mismatch from a threading race; pause briefly and retry
                System.err.println("CategoryExecutor("+this+") thread queue mismatch at count "+numRun+"; size "+q.size());
                // After a NoSuchElementException the thread pauses 5 ms and loops again.
                try { Thread.sleep(5); } catch (InterruptedException e2) {}
            } catch (Exception e) {
                e.printStackTrace();
                if (!isEnding) {
                    // If the queue reports items but yields a null head, the thread ends and
                    // leaves its category unserved. Any other error lets it resume.
                    if (!q.isEmpty() && q.peek()==null) {
                        System.err.println("CategoryExecutor("+this+") got error and thread queue problem; exiting (category will not be handled!)");
                        isEnding = true;
                    } else {
                        System.err.println("CategoryExecutor("+this+") got error in nested code; resuming");
                    }
                }
            }} while (!isEnding);
        }
    }

    
}
