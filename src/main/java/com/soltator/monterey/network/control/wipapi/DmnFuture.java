package com.soltator.monterey.network.control.wipapi;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * When a task is asynchronous, returns a future which acts as a handle to that task.
 */
public interface DmnFuture<V> extends Future<V> {

    /**
     * Gets the monterey-specific {@code TaskId} for this future task.
     */
    TaskId getTaskId();

    /**
     * Waits without fetching the result; the boolean tells the caller whether the task finished
     * within the timeout.
     */
    boolean waitForDone(long timeout, TimeUnit timeUnit) throws InterruptedException;
}
