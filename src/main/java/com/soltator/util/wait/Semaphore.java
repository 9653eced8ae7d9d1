package com.soltator.util.wait;

import com.soltator.util.exception.RuntimeInterruptedException;

/** A thread semaphore, which signals for synchronization between threads
 * calling {@link #sendSignal}. Other threads may wait on this signal by
 * calling {@link #waitForSignal} or {@link #waitForSignals}. */
public class Semaphore  {

  /**
   * Only ever increases. Waiters compare it against a target instead of consuming signals, so one
   * signal can release every waiter whose target it reaches.
   */
  protected int signalCount = 0;

  /**
   * Blocks the calling thread until numAdditionalToWait further signals
   * have been sent.
   *
   */
  public synchronized void waitForSignals(int numAdditionalToWait) {

    // The target is relative to the count on entry: with a count of 5 and numAdditionalToWait of
    // 2, this returns once the count reaches 7.
    int releaseCount=signalCount+numAdditionalToWait;
    
    // The loop rechecks after each wakeup, because notifyAll also wakes waiters whose target is
    // not yet reached, and wakeups can be spurious.
    while (signalCount < releaseCount) {
      try {
        // wait releases this monitor, which lets sendSignal run while this thread blocks.
        wait();
      } catch (InterruptedException e) {
        throw new RuntimeInterruptedException("interrupted after "+(signalCount-releaseCount)+" signals (expected "+numAdditionalToWait+"): "+e, e);
      }
    }
  }

  /**
   * Blocks the calling thread until numAdditionalToWait further signals
   * have been sent, or until the timeout is reached.
   * 
   * @return true if the signals were received; false if the timeout
   *              occurred first
   *
   */
  public synchronized boolean waitForSignalsOrTimeout(long timeoutMillis, int numAdditionalToWait) {

    int releaseCount=signalCount+numAdditionalToWait;
    // The deadline is fixed once, so repeated wakeups do not extend the total wait.
    long endTime = System.currentTimeMillis() + timeoutMillis;
    
    while (signalCount < releaseCount) {
      try {
        long timeToWait = endTime - System.currentTimeMillis();
        // wait(0) would block with no limit, so a remainder of zero or less ends the loop.
        if (timeToWait>0)
            wait(timeToWait);
        else
            break;
        
      } catch (InterruptedException e) {
        throw new RuntimeInterruptedException("interrupted after "+(signalCount-releaseCount)+" signals (expected "+numAdditionalToWait+"): "+e, e);
      }
    }
    // The count is rechecked instead of tracked, so a signal that arrives right at the deadline
    // still counts as success.
    return signalCount >= releaseCount;
  }

  /**
   * Blocks the calling thread until one further signal has been sent.
   *
   */
  public synchronized void waitForSignal() {
    // The monitor is reentrant, so calling this synchronized helper while already holding the lock
    // does not block.
    waitForSignals(1);
  }

  /**
   * Blocks the calling thread until one further signal has been sent, or
   * until the timeout is reached.
   * 
   * @return true if signal was received; false if timeout occurred
   *
   */
  public synchronized boolean waitForSignalOrTimeout(long timeoutMillis) {
    return waitForSignalsOrTimeout(timeoutMillis, 1);
  }

  /** 
   * @return The current signal count
   */
  public synchronized int getSignalCount() {
    return signalCount;
  }

  /**
   * Waits until the total signal count has reached numTotalToWait.
   * Differs from waitForSignals in that it counts all signals sent so far,
   * not only those sent after the call. Useful for barriers that each may
   * receive signals multiple times.
   * 
   * waitUntilTotalSignals(1) means the thread is waiting at a barrier until at least 
   * one thread has reached the barrier.
   * waitUntilTotalSignals(2) means the thread is waiting at a barrier until at least 
   * two threads have reached the barrier.
   */
  public synchronized void waitUntilTotalSignals(int numTotalToWait) {

    // The target is absolute, so this returns at once if the count has already reached it.
    int releaseCount=numTotalToWait;
    
    while (signalCount < releaseCount) {
      try {
        wait();
      } catch (InterruptedException e) {
        throw new RuntimeInterruptedException("interrupted after "+signalCount+" total signals (expected "+numTotalToWait+"): "+e, e);
      }
    }
  }

  /**
   * Blocks the calling thread as long as signalCount is below the given
   * limit and no timeout has occurred.
   * Differs from waitForSignals in that it counts all signals sent so far,
   * not only those sent after the call.
   *         
   *         @see Semaphore#waitForSignals(int)
   *         @see Semaphore#waitUntilTotalSignals(int)
   *         @return false if waiting timed out -- true when the signal limit is reached.
   */
  public synchronized boolean waitUntilTotalSignalsOrTimeout(long timeoutMillis, int numTotalToWait) {

    int releaseCount=numTotalToWait;
    long endTime = System.currentTimeMillis() + timeoutMillis;
    
    while (signalCount < releaseCount) {
      try {
        long timeToWait = endTime - System.currentTimeMillis();
        if (timeToWait>0) 
            wait(timeToWait);
        else
            break;
        
      } catch (InterruptedException e) {
        throw new RuntimeInterruptedException("interrupted after "+signalCount+" total signals (expected "+numTotalToWait+"): "+e, e);
      }
    }
    return signalCount >= releaseCount;
  }

  /**
   * Increases signalCount and wakes the waiting threads.
   */
  public synchronized void sendSignal() {
    signalCount++;
    // notifyAll is used because waiters have different targets, and waking one arbitrary thread
    // might not release the one that is due.
    notifyAll();
  }
}
