/*
 * Turns the polling waits inherited from ConditionalWaits into test assertions that report
 * failures through a FailureHandler instead of returning false. Each assert method calls fail,
 * which hands the message to the handler given at construction or, by default, one that logs and
 * throws AssertionError. The checks cover a condition becoming true, staying true, a monitor being
 * notified and a Runnable finishing on another thread; interruption surfaces as
 * RuntimeInterruptedException.
 */
package com.soltator.util.wait;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.condition.Condition;
import com.soltator.util.condition.Conditions;
import com.soltator.util.condition.Functor;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public class TimedAssertions extends ConditionalWaits {

    private static final Logger LOG = Loggers.getLogger(TimedAssertions.class);

    protected final boolean doOptionalWaits;

    protected final FailureHandler failureHandler;

    public TimedAssertions() {
        this(50, null, true);
    }

    public TimedAssertions(long pollPeriod) {
        this(pollPeriod, null, true);
    }

    public TimedAssertions(long pollPeriod, FailureHandler failureHandler, boolean doOptionalWaits) {
        super(pollPeriod);
        this.doOptionalWaits = doOptionalWaits;
        // The default handler always throws AssertionError: with -ea the assert statement throws
        // it, otherwise the explicit throw does.
        this.failureHandler = (failureHandler == null) ? new FailureHandler() {
            @Override
            public void fail(String message) {
                LOG.warning("failing test due to: "+message);
                assert false : message;
                throw new AssertionError(message);
            } } : failureHandler;
    }

    /**
     * A handler that returns instead of throwing lets the asserting method continue past fail.
     */
    public interface FailureHandler {
        void fail(String message);
    }

    /** ensures the #wait has completed before the timeout */
    public void assertNotifiedBefore(Object obj, int millis) throws InterruptedException {
        assertNotifiedBefore("'wait' was not notified in time", obj, millis);
    }
    
    public void assertNotifiedBefore(String failMessage, Object obj, int millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        // The caller must hold obj's monitor, or Object.wait throws IllegalMonitorStateException.
        // Success is judged only by elapsed time, so any earlier return, including a spurious
        // wakeup, passes.
        obj.wait(millis);
        long end = System.currentTimeMillis();

        if (end-start >= millis) {
            fail(failMessage);
        }
    }
    
    /**
     * Every assertion reports through here, so a subclass can override this to change all of them
     * at once.
     */
    protected void fail(String message) {
        failureHandler.fail(message);
    }

    /** fails if the condition is not true within the given amount of time */
    public void assertTrueWithin(long timeMillis, Condition expected) {
        try {
            // waitFor's timeout rules apply: DONT_WAIT checks once, FOREVER never gives up.
            boolean success = waitFor(timeMillis, expected);
            if (!success) {
                fail("Expected within "+TimeUtils.makeTimeString(timeMillis)+": "+Conditions.toString(expected));
            }
        } catch (InterruptedException e) {
            throw new RuntimeInterruptedException("Interrupted condition "+Conditions.toString(expected)+": "+e);
        }
    }

    /** fails if the condition is not true within the given amount of time */
    public void assertTrueWithin(String failureMessage, long timeMillis, Condition expected) {
        assertTrueWithin(timeMillis, Conditions.DESCRIBED(failureMessage, true, expected));
    }

    /** fails if condition is not true throughout the interval of length timeMillis */
    public void assertContinuallyTrueFor(long timeMillis, Functor<Boolean> expected) {
        if (timeMillis<=0) {
            throw new IllegalArgumentException("timeout should be positive");
        } 
        long endTime = System.currentTimeMillis() + timeMillis;
        try {
            do {
                if (!expected.evaluate()) {
                    // Elapsed time is timeMillis minus the time left: with 1000 and 700 left,
                    // makeTimeString gets 300. If the handler does not throw, polling continues
                    // and fail may run on each later false check.
                    fail("Expected for "+timeMillis+" but failed after "+TimeUtils.makeTimeString(timeMillis-(endTime-System.currentTimeMillis()))+": "+Conditions.toString(expected));
                }
                
                long sleepTime = endTime - System.currentTimeMillis();
                if (sleepTime > pollPeriodMillis) {
                    sleepTime = pollPeriodMillis;
                }
                if (sleepTime>0) {
                    Thread.sleep(sleepTime);
                }
            } while (endTime>System.currentTimeMillis());
        } catch (InterruptedException e) {
            throw new RuntimeInterruptedException("Interrupted condition "+Conditions.toString(expected)+": "+e);
        }
    }

    /**
     * Executes the given runnable in a new thread. Fails if it takes longer than the specified
     * number of milliseconds to complete.
     * 
     * @throws Exception an Exception thrown by r 
     */
    public void assertCompletesWithin(int timeout, final Runnable r) throws Exception {
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        
        final Runnable rwrapped = new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Exception t) {
                    error.set(t);
                }
            }
        };
        
        final Thread t = CloudsoftThreadFactory.createThread("assert-completes", rwrapped, true);
        try {
            // join(0) waits without limit, so a timeout of 0 never fails.
            t.join(timeout);
            
            if (t.isAlive()) {
                fail("Failed to complete within "+TimeUtils.makeTimeString(timeout)+"; runnable="+r+"; stack="+Arrays.toString(t.getStackTrace()));
            }
            // Also reached after a timeout if the handler returned, so an exception recorded so
            // far still propagates.
            if (error.get() != null) {
                throw error.get();
            }
        } finally {
            // Runs in every case, so a runnable still going when the assertion ends is
            // interrupted.
            t.interrupt();
        }
    }

    /**
     * fails if condition is not true.
     */
    public void assertTrue(Condition condition) {
        // A single evaluation with no waiting or polling.
        if (!condition.evaluate()) {
            fail("Expected: "+Conditions.toString(condition));
        }
    }
}
