/*
 * Runs Runnables on one background thread, each after its own delay, in order of deadline.
 * schedule adds work to a priority queue under the signal lock and wakes the runner, which waits
 * until the earliest deadline, removes that entry and runs it outside the lock. shutdownNow clears
 * the running flag and interrupts the thread, so work still queued is never run.
 */
package com.soltator.monterey.comms.simlatency;

import com.soltator.util.Loggers;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DelayedExecutor {
    private static final Logger LOG = Loggers.getLogger(DelayedExecutor.class);

    private final PriorityQueue<DelayedWork> queue = new PriorityQueue<DelayedWork>();
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Object signal = new Object();
    private final Thread thread;

    public DelayedExecutor(String name) {
        this.thread = CloudsoftThreadFactory.createThread(name, new Runner(), true);
    }

    public void shutdownNow() {
        running.set(false);
        thread.interrupt();
    }

    public void schedule(Runnable work, long delay, TimeUnit unit) {
        synchronized (signal) {
            // The deadline is absolute wall-clock milliseconds, so a zero or negative delay is
            // already due and runs on the runner's next pass; notifyAll wakes the runner in case
            // the new job is earlier than the one it is waiting for.
            queue.add(new DelayedWork(work, System.currentTimeMillis() + unit.toMillis(delay)));
            signal.notifyAll();
        }
    }

    private class Runner implements Runnable {
        @Override
        public void run() {
            try {
                while ((running.get()) && (!Thread.currentThread().isInterrupted())) {
                    try {
                        DelayedWork delayedWork = null;

                        synchronized (signal) {
                            if (queue.isEmpty()) {
                                // After any wake-up, the loop starts again and re-checks the queue
                                // head instead of assuming it is due, because the wake may come
                                // from a new schedule call or be spurious.
                                signal.wait();
                            } else {
                                long delay = queue.peek().getTimeRemaining();
                                if (delay > 0) {
                                    signal.wait(delay);
                                } else {
                                    delayedWork = queue.remove();
                                }
                            }
                        }

                        if (delayedWork!=null) {
                            // The job runs outside the lock, so schedule can keep adding work
                            // while a slow job is running.
                            delayedWork.work.run();
                        }
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (RuntimeInterruptedException e) {
                        throw e;
                    } catch (Exception e) {
                        // Any other failure is logged and the loop continues, so one failing job
                        // does not stop later ones.
                        LOG.log(Level.WARNING, "Error executing delayed work", e);
                    }
                }
            } catch (InterruptedException e) {
                // no-op
            } catch (RuntimeInterruptedException e) {
                // no-op - just exit
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error executing delayed work", e);
            }
        }
    }

    private static class DelayedWork implements Comparable<DelayedWork> {
        private static final AtomicLong nextCount = new AtomicLong(0);

        private final Runnable work;
        private final long when;
        private final long count;

        public DelayedWork(Runnable work, long when) {
            this.work = work;
            this.when = when;
            this.count = nextCount.incrementAndGet();
        }

        public long getTimeRemaining() {
            return when - System.currentTimeMillis();
        }

        @Override
        public int compareTo(DelayedWork o) {
            if (when == o.when) {
                // The submission count breaks ties, so two jobs with the same deadline run in the
                // order they were scheduled, and distinct jobs never compare as 0; for example,
                // counts 5 and 6 both due at 1000 give -1, and job 5 runs first.
                assert count != o.count;
                return (count < o.count) ? -1 : 1;
            }
            return (when < o.when) ? -1 : 1;
        }
    }
}
