package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that is complete from construction. Every get returns the stored result at once,
 * without blocking or throwing, waitForDone reports true, and cancel never succeeds. Its task id
 * comes from the caller or from TaskId.Factory.newId.
 */
class Dmn1DoneFuture<V> implements DmnFuture<V> {

    private final TaskId taskId;
    private volatile V result;
    
    Dmn1DoneFuture(V result) {
        this(TaskId.Factory.newId(), result);
    }
    
    Dmn1DoneFuture(TaskId taskId, V result) {
        this.taskId = taskId;
        this.result = result;
    }

    @Override
    public TaskId getTaskId() {
        return taskId;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false; // cannot cancel already done task
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return result;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The timeout is ignored because the result is already present.
        return result;
    }

    @Override
    public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns true for any timeout, zero included.
        return true;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

}
