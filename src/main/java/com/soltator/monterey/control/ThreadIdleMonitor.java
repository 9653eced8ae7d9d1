package com.soltator.monterey.control;

import com.soltator.util.exception.ExceptionUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Monitors the time spent in a Callable.
 */
public class ThreadIdleMonitor<T> {

    private AtomicLong messageBlockTime = new AtomicLong();
    private AtomicLong preMessageTime = new AtomicLong();
    private AtomicBoolean blocking = new AtomicBoolean();
    private final Callable<T> delegate;

    public ThreadIdleMonitor(Callable<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * Calls the delegate, adding the time spent in it to the blocked total.
     */
    public T call() {
        try {
            // The start time is set before the blocking flag, so a concurrent getIdleTime that
            // sees blocking true reads this call's start time.
            preMessageTime.set(System.currentTimeMillis());
            blocking.set(true);
            T result = delegate.call();
            blocking.set(false);
            // This uses preMessageTime, which getIdleTime(true) moves to the reset moment. For
            // example, a call starts at 1000 and a reset at 1500 reports 500; when the call ends
            // at 1800 it adds 300, not 800.
            messageBlockTime.getAndAdd(System.currentTimeMillis() - preMessageTime.get());
            return result;
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        } finally {
            blocking.set(false);
        }
    }

    /**
     * Get the total ms spent blocked in the delegate, including any call
     * still in progress.
     * 
     * @param andReset If true then reset the "total" to 0.
     */
    public long getIdleTime(boolean andReset) {
        long result = messageBlockTime.get();
        long now = System.currentTimeMillis();
        if (blocking.get()) {
            result += now - preMessageTime.get();
        }
        if (andReset) {
            messageBlockTime.set(0);
            preMessageTime.set(now);
        }
        return result;
    }
}
