/*
 * Spreads tasks over worker threads by category without a manager thread. Submitters and the
 * workers themselves update the shared maps and queues while holding one non-blocking
 * compare-and-set lock. A task goes to the thread that owns its category, else to an idle or newly
 * started thread, else into nextTasksBlocked. A worker that drains its queue gives up its category
 * under the lock, then takes a pending doCategoryFirst request or the oldest blocked task, or goes
 * idle and waits to be woken. doCategoryFirst queues a takeover of one category, optionally with a
 * new worker, which the next free thread carries out.
 */
package com.soltator.util.executors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import com.soltator.util.executors.SingleThreadTieredExecutorService.IWorker;

public class ManagerlessCategoryExecutor<C, RGen, R extends RGen> implements ICategoryExecutor<C, R> {
    
    String name;
    
    /**
     * Uses the one handler for every category. update throws, so doCategoryFirst with a non-null
     * worker fails with this constructor.
     */
    public ManagerlessCategoryExecutor(String name, int numMaxThreads, ICategoriser<C, R> categoriser, SingleThreadTieredExecutorService.IWorker<RGen> handler) {
        this.name = name;
        this.numMaxThreads = numMaxThreads;
        this.handlers = new IHandlerByCategory<C, RGen>() {

            public IWorker<RGen> getWorker(C cat) {
                return handler;
            }

            public void update(C cat, IWorker<RGen> worker) {
                throw new UnsupportedOperationException();
            }
            
        };
        this.categoriser = categoriser;
    }

    public ManagerlessCategoryExecutor(String name, int numMaxThreads, ICategoriser<C, R> categoriser, IHandlerByCategory<C, RGen> handlers) {
        this.name = name;
        this.numMaxThreads = numMaxThreads;
        this.handlers = handlers;
        this.categoriser = categoriser;
    }
    
    
    /**
     * Tasks that found no thread, oldest first. Submitters stop dispatching directly while it is
     * non-empty, so new tasks queue behind the blocked ones.
     */
    ConcurrentLinkedQueue<R> nextTasksBlocked = new ConcurrentLinkedQueue<R>(); 
    List<HandlerThread> allThreads = new ArrayList<HandlerThread>();
    /**
     * Owner of each category. The run loop, despatchTask and doCategoryFirst touch this HashMap
     * while holding lock.
     */
    Map<C, HandlerThread> activeThreadsByCat = new HashMap<C, HandlerThread>();
    ConcurrentLinkedQueue<HandlerThread> idleThreads = new ConcurrentLinkedQueue<HandlerThread>();
    /**
     * Counts every submission, including ones that end up blocked.
     */
    int numExIn = 0;
    public IHandlerByCategory<C, RGen> handlers=null;
    ICategoriser<C, R> categoriser = null;

    AtomicReference<Object> lock = new AtomicReference<Object>(null);
    /**
     * Returns false at once if any owner holds the lock. releaseLock clears it whoever the owner
     * is.
     */
    boolean getLock(Object locker) { if (!lock.compareAndSet(null, locker)) return false; return true; }
    void releaseLock() { lock.set(null); }

    public class HandlerThread extends Thread {
        
        /**
         * Must be set through resetQueue before add or start, as despatchTask and doCategoryFirst
         * do for new threads.
         */
        Queue<R> q = null;
        C cat = null;
        public IWorker<? super R> handler = null;
        
        volatile boolean isIdle = false;
        volatile boolean isWaiting = false;
        boolean isEnding = false;
        
        long numIn = 0;
        long numRun = 0;
        
        boolean informOnFinish = false;
        
        /**
         * The first category sets cat and fetches its worker. A task of another category is still
         * queued and runs with that first category's worker.
         */
        public void add(C cat, R task) {
            if (this.cat==null) {
                this.cat = cat;
                this.handler = (IWorker<? super R>) handlers.getWorker(cat);
            } else if (!this.cat.equals(cat)) {
                // tasks of another category are accepted as well
            }
            
            // Throws if the queue refuses the task. numIn counts accepted tasks only.
            if (!q.offer(task)) throw new RuntimeException("queue buffer overflow");
            numIn++;
        }
        
        public void notifyIfWaiting() {
            // The unsynchronized read skips the monitor when the thread is not waiting, and the
            // read inside the monitor confirms it.
            if (isWaiting) synchronized (this) {
                if (isWaiting) notifyAll();
            }
        }

        public boolean isEmpty() {
            return (q.peek()==null);
        }

        /**
         * isEnding stops the run loop after its current pass. nowOrWhenIdle also interrupts, which
         * ends the thread if it is waiting.
         */
        public void shutdown(boolean nowOrWhenIdle) {
            isEnding=true;
            synchronized (this) {
                notifyAll();
                if (nowOrWhenIdle) interrupt();
            }
        }

        public void run() {
            R task = null;
            boolean hasLock = false;
            try { while (!isEnding) { try {
                // A task taken under the lock during the previous pass runs first, before the
                // queue.
                if (task!=null) {
                    handler.run(task);
                    numRun++;
                }
                while ((task = q.poll())!=null) { 
                    handler.run(task);
                    numRun++;
                }
                
                // Spins for the lock while the queue stays empty. A task arriving meanwhile breaks
                // out so that it is run without the lock.
                while (!(hasLock = getLock(this)) && isEmpty()) {
                    Thread.yield();
                    if (!isEmpty()) break;
                }
                
                if (hasLock) {
                    if (isEmpty()) {
                        // The category is given up under the lock. A PriorityCategoryWorker
                        // flagged by a takeover is told once that category has drained.
                        if (cat!=null) {
                            //null category means a runnable from someone else
                            if (informOnFinish) {
                                ((PriorityCategoryWorker)handler).noteAllPriorityCategoryFinished();
                                informOnFinish = false;
                            }
                            
                            activeThreadsByCat.remove(cat);
                            handler = null;
                            cat = null;
                        }
                        // A task may have arrived after the first emptiness check. The thread then
                        // reclaims a category for it and runs the task in the next pass.
                        if (!isEmpty()) {
                            task = q.poll();
                            cat = categoriser.getCategoryOf(task);
                            activeThreadsByCat.put(cat, this);
                            handler = (IWorker<? super R>) handlers.getWorker(cat);
                            releaseLock();
                        } else if (despatchAllCategory.peek()!=null) {
                            // Carries out a doCategoryFirst request. An existing owner gets the
                            // new worker plus the tasks detached from its old queue. Without an
                            // owner, this thread adopts the category and any detached queue.
                            CatAndQueue cq = despatchAllCategory.poll();
                            HandlerThread ht = activeThreadsByCat.get(cq.cat);
                            if (ht!=null) {
                                ht.handler = (IWorker<? super R>) handlers.getWorker(cq.cat);
                                if (cq.q!=null) {
                                    for (Iterator<R> ti = cq.q.iterator(); ti.hasNext(); ) {
                                        ht.add(cq.cat, ti.next());
                                    }
                                }
                            } else {
                                ht = this;
                                if (cq.q!=null) ht.q = cq.q;
                                ht.cat = cq.cat;
                                activeThreadsByCat.put(cq.cat, ht);
                                ht.handler = (IWorker<? super R>) handlers.getWorker(ht.cat);
                            }
                            
                            // move any blocked tasks of this category to its thread
                            for (Iterator<R> ti = nextTasksBlocked.iterator(); ti.hasNext(); ) {
                                R t = ti.next();
                                if (categoriser.getCategoryOf(t).equals(cq.cat)) {
                                    ht.add(cq.cat, t);
                                    ti.remove();
                                }
                            }
                            // Marks the thread to notify the worker when this category next
                            // drains.
                            if (ht.handler instanceof PriorityCategoryWorker) ht.informOnFinish = true;
                            
                            releaseLock();
                        } else {
                            task = nextTasksBlocked.poll();
                            if (task!=null) {
                                cat = categoriser.getCategoryOf(task);
                                // If the blocked task's category is already owned, the task is
                                // appended to the owner's queue, and this thread goes round again
                                // with nothing claimed.
                                if (activeThreadsByCat.get(cat)!=null) { 
                                    activeThreadsByCat.get(cat).q.add(task);
                                    cat = null; task = null; //will get poached
                                    releaseLock();
                                } else {
                                    // Otherwise this thread claims the category and runs the task
                                    // in its next pass, after first trying to place the remaining
                                    // blocked tasks.
                                    handler = (IWorker<? super R>) handlers.getWorker(cat);
                                    activeThreadsByCat.put(cat, this);
                                    despatchBlocked();
                                    releaseLock();
                                }
                            } else {
                                // Registers as idle before releasing the lock. A submitter that
                                // polls this thread sets isIdle false and notifies it, so each
                                // check below avoids waiting once work has been handed over.
                                isIdle = true;
                                idleThreads.add(this);
                                releaseLock();
                                if (isEmpty() && isIdle) {
                                    Thread.yield();
                                    if (isEmpty() && isIdle) {
                                        synchronized (this) {
                                            if (isEmpty() && isIdle) {
                                                isWaiting= true; 
                                                if (isEmpty() && isIdle && !isEnding) 
                                                    wait(); 
                                                isWaiting = false;
                                            } else {
                                                isIdle = false;
                                            }
                                        }
                                    } else {
                                        isIdle = false;
                                    }
                                } else {
                                    isIdle = false;
                                }
                            }
                        }                        
                    } else {
                        releaseLock();
                    }
                }
                
                
            } catch (InterruptedException e) {
                // Rethrown to the outer catch, which ends the thread.
                throw e;
            } catch (Exception e) {
                // a failed task is dropped and the lock given up, so the thread keeps serving
                task = null;
                // Releases only if this thread holds the lock, so another owner's lock is left
                // alone.
                lock.compareAndSet(this, null);
            } } } catch (InterruptedException e) {
            } catch (Exception e) {
                // the thread ends silently on any other error
            }
        }

        /**
         * Swaps in an empty queue and returns the old one. doCategoryFirst uses this to detach an
         * owner's pending tasks.
         */
        public Queue<R> resetQueue() {
            Queue<R> oldQ = q;
            q = new ConcurrentLinkedQueue<R>();
            return oldQ;
        }

        @Override
        public String toString() {
            return super.toString()+"-"+name;
        }
        
    }

    /**
     * Places blocked tasks in order until one cannot get a thread, leaving it and the rest
     * blocked. The caller holds lock.
     */
    void despatchBlocked() {
        R task;
        while ((task = nextTasksBlocked.peek())!=null) {
            if (despatchTask(task)) {
                nextTasksBlocked.poll();
            } else {
                // no available threads
                return;
            }
        }
    }
    
    /**
     * Returns false only when the category has no owner, no thread is idle and no more threads may
     * be made. The caller holds lock.
     */
    boolean despatchTask(R task) {
        C cat = categoriser.getCategoryOf(task);
        HandlerThread ht = activeThreadsByCat.get(cat);
        if (ht!=null) {
            ht.add(cat, task);
            return true;
        }
        
        // A polled idle thread is bound to the category and woken. Clearing isIdle keeps it from
        // going back to waiting.
        ht = idleThreads.poll();
        if (ht!=null) {
            ht.add(cat, task);
            activeThreadsByCat.put(cat, ht);
            ht.isIdle = false;
            ht.notifyIfWaiting();
            return true;
        }
        
        ht = tryMakeNewThread();
        if (ht!=null) {
            // A new thread has no queue until this call.
            ht.resetQueue();
            ht.add(cat, task);
            activeThreadsByCat.put(cat, ht);
            ht.start();
            return true;
        }

        return false;
    }
    
    /**
     * Returns true once the lock is taken, whether the task was dispatched or blocked. Returns
     * false when tasks are already blocked or the lock is busy.
     */
    private boolean submitTryLock(R task) {
        numExIn++;
        if (nextTasksBlocked.isEmpty() && getLock(this)) {
            if (despatchTask(task)) {
                releaseLock();
                return true;
            } else {
                nextTasksBlocked.add(task);
                releaseLock();
                return true;
            }
        }
        return false;
    }

    private void submitNoLock(R task) {
        // Loops while this task is at the head. Waking an idle thread is enough, because that
        // thread takes blocked tasks when its own queue is empty. Under the lock, a changed head
        // means another thread took the task. Otherwise the task stays blocked for the next thread
        // that drains.
        nextTasksBlocked.add(task);
        //the ++ is in submitTryLock

        while (nextTasksBlocked.peek()==task) {
            HandlerThread at = idleThreads.poll();
            if (at!=null) {
                at.isIdle = false;
                at.notifyIfWaiting();
                return;
            }
            
            if (getLock(this)) {
                if (nextTasksBlocked.peek()!=task) {
                    releaseLock();
                    return;
                }
                
                at = idleThreads.poll();
                if (at!=null) {
                    at.isIdle = false;
                    releaseLock();
                    at.notifyIfWaiting();
                    return;
                }
                
                releaseLock();
                return;
                
            } else {
                Thread.yield();
            }
        }
        return;
    }

    public void submitSync(R task) {
        if (submitTryLock(task)) return;
        submitNoLock(task);
    }
    Object asyncSubmitLock = new Object();
    /**
     * Same as submitSync, except that asyncSubmitLock lets only one async submitter at a time into
     * submitNoLock.
     */
    public void submitAsync(R task) {
        if (submitTryLock(task)) return;
        synchronized (asyncSubmitLock) {
            submitNoLock(task);
        }
    }
    
    /**
     * Zero or less means no limit.
     */
    int numMaxThreads = -1;
    boolean canMakeMoreThreads=true;
    
    private HandlerThread tryMakeNewThread() {
        if (!canMakeMoreThreads) return null;
        // Once the limit is hit, canMakeMoreThreads latches false. For example, with a limit of 4
        // and 4 threads, every later call returns null straight away.
        if (numMaxThreads > 0 && allThreads.size()>=numMaxThreads) {
            canMakeMoreThreads = false;
            return null;
        }

        // Returned unstarted and without a queue; the caller runs resetQueue and then start.
        HandlerThread ht = new HandlerThread();
        allThreads.add(ht);
        return ht;
    }

    boolean executorIsShutdown = false;    
    public void shutdown(boolean nowOrWhenIdle) {
        executorIsShutdown = true;
        
        List<HandlerThread> all = allThreads;
        
        // On immediate shutdown the shared structures are dropped first, and all keeps the thread
        // list for the loop.
        if (nowOrWhenIdle) {
            activeThreadsByCat = null;
            idleThreads = null;
            nextTasksBlocked = null;
        }
        for (HandlerThread t : all) {
            t.shutdown(nowOrWhenIdle);
        }
    }

    public void run(R r) {
        submitSync(r);
    }

    /**
     * Same value as getNumIn: the submission count.
     */
    public int getNumToFirstHandle() {
        return numExIn;
    }
    public int getNumIn() { return numExIn; }
    
    /**
     * Sums per-thread counts read without locking, and returns -1 if the iteration fails.
     */
    public long getNumRun() {
        try {
            long nr = 0;
            for (HandlerThread t : allThreads) {
                nr += t.numRun;
            }
            return nr;
        } catch (Exception e) {
            return -1;
        }
    }
    

    public int getNumActiveThreads() {
        return activeThreadsByCat.size();
    }

    public int getNumAliveThreads() {
        int i = 0;
        for (HandlerThread t : allThreads) {
            if (t.isAlive()) {
                i++;
            }
        }
        return i;
    }


    
    /**
     * A takeover request: the category plus the tasks detached from its previous owner, or null if
     * there are none.
     */
    class CatAndQueue {
        C cat = null;
        Queue<R> q = null;
        public CatAndQueue(C cat, Queue<R> q) {
            this.cat = cat;
            this.q = q;
        }
    }
    
    ConcurrentLinkedQueue<CatAndQueue> despatchAllCategory = new ConcurrentLinkedQueue<CatAndQueue>();
    
    /**
     * Registers newWorker, if given, and queues a takeover request for cat. If the lock is free
     * and cat has an owner, the owner's pending tasks are detached into the request, and the next
     * thread to drain processes it. Otherwise an idle thread is woken, or a new one started, to
     * process the request.
     */
    public void doCategoryFirst(C cat, PriorityCategoryWorker<RGen> newWorker) {
        HandlerThread ht;
        if (getLock(this)) {
            if (newWorker!=null) handlers.update(cat, newWorker);
            CatAndQueue cq = new CatAndQueue(cat, null);
            despatchAllCategory.offer(cq);
            ht = activeThreadsByCat.get(cat);
            if (ht!=null) {
                cq.q = ht.resetQueue();
                releaseLock();
                //already has the thread
                return;
            }
            releaseLock();

            //idle or new thread below
        } else {
            if (newWorker!=null) handlers.update(cat, newWorker);
            despatchAllCategory.offer(new CatAndQueue(cat, null));
        }
        if ((ht=idleThreads.poll())!=null) {
            ht.isIdle = false;
            ht.notifyIfWaiting();
            return;
        }
        while (!getLock(this)) Thread.yield();
        ht = tryMakeNewThread();
        releaseLock();
        if (ht!=null) {
            ht.resetQueue();
            ht.start();
            return;
        }        
    }

    @Override
    public String toString() {
        return super.toString()+"-"+name;
    }
    
    /**
     * Supplies the worker for each category. doCategoryFirst calls update to replace it.
     */
    public interface IHandlerByCategory<C, R> {

        public IWorker<? extends R> getWorker(C cat);

        public void update(C cat, IWorker<R> worker);

    }

}
