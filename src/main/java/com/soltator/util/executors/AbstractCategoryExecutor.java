/*
 * Base for executors that pass each submitted item to messageManager as a RECEIPT-tier message. It
 * keeps handler threads, each owning its own queue, in allThreads, in activeThreads keyed by
 * category, and in idleThreads. Counters on the executor and on each handler thread feed the
 * statistics getters.
 */
package com.soltator.util.executors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AbstractCategoryExecutor<C,R> implements ICategoryExecutor<C,R> {
	
    public Queue<String> getEvents() {return null;}
    static int mgrPriority = 10;
	/**
	 * Tier values passed to messageManager.execute; run uses RECEIPT for each newly submitted
	 * item.
	 */
	int RECEIPT=0, COMPLETE=1;
	SingleThreadTieredExecutorService<Object> messageManager;
	
	public abstract class AbstractHandlerThread extends Thread {
		public AbstractHandlerThread() {
			// The name joins the default thread name, this executor's toString, and the number of
			// categories active when the thread is built.
			setName(getName()+"-"+AbstractCategoryExecutor.this+"["+activeThreads.size()+"]");
		}
		Queue<R> q = new ConcurrentLinkedQueue<R>();
		volatile boolean isWaiting=false;
		boolean isEnding=false;
		Thread accessorThread = null;
		long numRun = 0;
		/**
		 * Queues the item and records the category it came with; cat holds only the latest one.
		 */
		public void add(C c, R o) {
			q.add(o);
			numIn++;
			cat = c;
		}
		int numWaits1 = 0, numWaits2 = 0;
		/**
		 * Reads the volatile flag first to skip locking when nobody waits, then rechecks it under
		 * the monitor before notifyAll. numWaits1 counts the first check passing, numWaits2 the
		 * second.
		 */
		public void notifyIfWaiting() {
			 if (isWaiting) {
				 numWaits1++;
				synchronized(this) {
					if (isWaiting) {
						numWaits2++;
						notifyAll();
					}
				}
			}
		}
		public boolean isEmpty() {
			return q.isEmpty();
		}

		public abstract void run();
		Thread runnerThread = null;
		long numIn = 0; C cat = null;
		long numCompleteCounted = 0;
		/**
		 * Sets isEnding, then wakes any thread waiting on this handler's monitor. If interrupt is
		 * true, it also interrupts the handler thread.
		 */
		public void shutdown(boolean interrupt) {
			isEnding = true;
			synchronized(this) {
				notifyAll();
				if (interrupt) interrupt();
			}
		}
	}

	List<AbstractHandlerThread> allThreads = new ArrayList<AbstractHandlerThread>();
	/**
	 * Handler thread currently bound to each category; its size also feeds getNumActiveThreads and
	 * new thread names.
	 */
	Map<C, AbstractHandlerThread> activeThreads = new HashMap<C, AbstractHandlerThread>();
	List<AbstractHandlerThread> idleThreads = new ArrayList<AbstractHandlerThread>();
	public SingleThreadTieredExecutorService.IWorker<R> handler = null;
	ICategoriser<C,R> categoriser = null;

    public AbstractCategoryExecutor(ICategoriser<C, R> categoriser, SingleThreadTieredExecutorService.IWorker<R> handler) {
		this.handler = handler;
		this.categoriser = categoriser;
	}

	int numIn = 0, numToFirstHandle=0;
	long numRun = 0;

	public void run(R o) {
		numIn++;
		messageManager.execute(o,RECEIPT);
	}

	public int getNumThreads() {
		return allThreads.size();
	}

	public int getNumActiveThreads() {
		return activeThreads.size();
	}
	
	@Override
	public int getNumAliveThreads() {
		int i = 0;
		for (AbstractHandlerThread t : allThreads) if (t.isAlive()) i++;
		return i;
	}
	@Override
	public int getNumIn() {
		return numIn;
	}
	@Override
	public int getNumToFirstHandle() {
		return numToFirstHandle;
	}
	@Override
	public long getNumRun() {
		// Sums numRun over allThreads. If iterating fails, for example with a
		// ConcurrentModificationException when the list changes meanwhile, the executor's own
		// numRun is returned instead.
		try {
			long nr = 0;
			for (AbstractHandlerThread t : allThreads) nr += t.numRun;
			return nr;
		} catch (Exception e) {
			return numRun;
		}
	}

	@Override
	public void shutdown(boolean interrupt) {
		// Shuts down the message manager first, then each thread in allThreads, with the same
		// interrupt flag.
		messageManager.shutdown(interrupt);
		for (AbstractHandlerThread t : allThreads)
			t.shutdown(interrupt);
	}

}
