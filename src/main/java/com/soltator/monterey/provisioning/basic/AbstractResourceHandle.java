/*
 * Tracks the outcome of one asynchronous resource creation, identified by a creation id and a
 * location. The creator reports the outcome through onSuccess or onFailure, and each of those
 * releases a one-shot latch. waitForDone blocks on that latch in short slices so that it can log
 * progress and honour its timeout. Equality and hash use only the concrete class, location and
 * creation id, so a handle works as a map key regardless of its completion state.
 */
package com.soltator.monterey.provisioning.basic;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public abstract class AbstractResourceHandle implements ResourceHandle {

    private static final Logger LOG = Loggers.getLogger(AbstractResourceHandle.class);

    private final String creationId;
    private final MontereyLocation location;
    /**
     * Counted down by whichever report comes first; later countDown calls leave it at zero.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Volatile so a thread in waitForDone sees the outcome set by the reporting thread without
     * locking.
     */
    private volatile boolean isSuccessful;
    private volatile Exception exception;
    
    public AbstractResourceHandle(String creationId, MontereyLocation location) {
        if (creationId == null) throw new IllegalArgumentException("creationId must not be null");
        if (location == null) throw new IllegalArgumentException("location must not be null");
        this.creationId = creationId;
        this.location = location;
    }
    
    @Override
    public void onSuccess() {
        isSuccessful = true;
        latch.countDown();
    }
    
    @Override
    public void onFailure(Exception e) {
        if (e == null) throw new IllegalArgumentException("exception must not be null");
        this.exception = e;
        latch.countDown();
    }
    
    @Override
    public boolean isDone() {
        // If both success and failure were reported, this is true, but waitForDone still throws
        // because it checks the exception first.
        return isSuccessful || exception != null;
    }
    
    @Override
    public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException {
        // Waits in slices of at most 500 ms and logs at most about once per 10 s; for example, a 2
        // s timeout gives four 500 ms waits, or fewer if the latch opens early.
        final long POLL_PERIOD = 500; 
        final long LOG_PERIOD = 10*1000; 
        final long startTime = System.currentTimeMillis();
        long nextLogTime = startTime + LOG_PERIOD;
        long timeRemaining = unit.toMillis(timeout);
        long waitTime = Math.min(POLL_PERIOD, timeRemaining);
        
        try {
            do {
                if (!isDone()) {
                    // Don't spam the logs; ~One message every 10s should be ok!
                    long now = System.currentTimeMillis();
                    if (now > nextLogTime) {
                        LOG.info("Still waiting after "+TimeUtils.makeTimeString(now-startTime)+" for resource "+creationId);
                        nextLogTime = now + LOG_PERIOD;
                    }
                    
                    // A zero or negative timeout skips the await, so the loop body runs once and
                    // the current state is returned.
                    if (waitTime > 0) {
                        latch.await(waitTime, TimeUnit.MILLISECONDS);
                    }
                    // TODO To avoid clock changes, could have internal counter!
                    timeRemaining = TimeUtils.timeRemaining(startTime, unit.toMillis(timeout));
                    waitTime = Math.min(POLL_PERIOD, timeRemaining);
                }
            } while (!isDone() && timeRemaining > 0);
        } catch (RuntimeInterruptedException e) {
            // Restore the interrupt status and stop waiting
            Thread.currentThread().interrupt();
        } catch (InterruptedException e) {
            // Restore the interrupt status and stop waiting
            Thread.currentThread().interrupt();
        }
        
        // A reported failure surfaces as ExecutionException even when the wait ended by timeout or
        // interrupt.
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        
        // False means the wait timed out or was interrupted before any outcome was reported.
        return isDone();
    }
    
    @Override
    public String getCreationId() {
        return creationId;
    }

    @Override
    public MontereyLocation getMontereyLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "creationId=" + creationId + ", location=" + location;
    }
    
    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, keeping hash and equality
        // consistent.
        return location.hashCode() + (31 * creationId.hashCode());
    }
    
    @Override
    public boolean equals(Object other) {
        if (other == null || !getClass().equals(other.getClass())) return false;
        AbstractResourceHandle otherHandle = (AbstractResourceHandle) other;
        return location.equals(otherHandle.location) && creationId.equals(otherHandle.creationId);
    }
}
