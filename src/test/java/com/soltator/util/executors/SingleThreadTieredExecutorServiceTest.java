/*
 * Checks that when the worker throws on one task, the executor's single runner still takes the
 * tasks queued after it.
 */
package com.soltator.util.executors;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SingleThreadTieredExecutorServiceTest {

    @Test(timeout = 10000)
    public void aTaskWhoseWorkerThrowsLeavesTheRunnerForTheTasksAfterIt() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        SingleThreadTieredExecutorService.IWorker<String> worker = task -> {
            if (task.equals("bad")) throw new IllegalStateException("worker failed on "+task);
            ran.countDown();
        };
        SingleThreadTieredExecutorService<String> executor = new SingleThreadTieredExecutorService<String>(worker);
        try {
            // Both tasks use the same second argument, and only the good task counts down the
            // latch, so the await passes only if it ran.
            executor.execute("bad", 0);
            executor.execute("good", 0);
            assertTrue("the task after the failing one never ran", ran.await(5, TimeUnit.SECONDS));
        } finally {
            // Called in finally so shutdown runs whether the assertion passes or not.
            executor.shutdown(true);
        }
    }
}
