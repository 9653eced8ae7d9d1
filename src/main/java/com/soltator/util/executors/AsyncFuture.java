/*
 * Future whose outcome is set by another party rather than by a running task. A one-shot latch
 * marks completion, and the three fields record which outcome won. The setters and cancel check
 * and count down under the object's lock, so only the first of them has any effect. The get
 * methods wait on the latch, then read the outcome under the same lock.
 */
package com.soltator.util.executors;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed from outside, by {@link #setResult(Object)} or {@link #setException(Throwable)}.
 * Only the first completion (or cancel) counts.
 */
public class AsyncFuture<T> implements Future<T> {

    /**
     * Count 1: the first completion drops it to zero, which releases every waiting get and makes
     * isDone true for good.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private T result;
    private Throwable exception;
    private boolean cancelled;

    public AsyncFuture() {
    }

    public void setResult(T result) {
        synchronized (this) {
            // The check and the countdown happen under one lock, so two racing completions cannot
            // both record a value. A null result still completes the future.
            if (isDone()) return;
            this.result = result;
            done.countDown();
        }
    }

    /** get then throws ExecutionException with this cause */
    public void setException(Throwable exception) {
        synchronized (this) {
            if (isDone()) return;
            this.exception = exception;
            done.countDown();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            // mayInterruptIfRunning is ignored, because there is no task thread to interrupt.
            if (isDone()) return false;
            cancelled = true;
            done.countDown();
            return true;
        }
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // Waits with no time limit. The wait can be interrupted.
        done.await();
        return getResult();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The latch wait returns false on timeout. That is turned into TimeoutException with the
        // wait length in the message.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("No result after "+timeout+" "+unit);
        }
        return getResult();
    }

    private synchronized T getResult() throws ExecutionException {
        // Cancellation is checked first, then a stored exception. If neither was set, the result
        // is returned, which may be null.
        if (cancelled) throw new CancellationException();
        if (exception != null) throw new ExecutionException(exception);
        return result;
    }
}
