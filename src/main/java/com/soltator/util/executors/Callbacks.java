/*
 * Implementations of Callback and CallbackWithResult that either wrap other callbacks or let a
 * thread block until an outcome arrives. The wrappers include an at-most-once guard, compound
 * callbacks that hand out one part per item and report their own outcome once every part has
 * succeeded, and an adapter that feeds a fixed result to a result callback. CallbackWithLatch
 * counts down a CountDownLatch on each call and collects failures, which await rethrows once the
 * count reaches zero. Blocking and BlockingWithResult take a single outcome and offer timed waits,
 * or waits that can be cut short by a Future being cancelled, logging at intervals while still
 * blocked.
 */
package com.soltator.util.executors;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Callbacks {

    private static final Logger LOG = Loggers.getLogger(Callbacks.class);

    
    /**
     * Private so the class is used only as a holder for its nested types.
     */
    private Callbacks() {
        
    }
    
    /**
     * Forwards only the first outcome to the delegate, whether that is a success or a failure;
     * every later call is dropped without notice.
     */
    public static class CallbackAtMostOnce implements Callback {
        private final Callback delegate;
        private final AtomicBoolean isDone = new AtomicBoolean(false);
        
        public CallbackAtMostOnce(Callback delegate) {
            this.delegate = delegate;
        }
        
        @Override
        public void onSuccess() {
            // compareAndSet lets exactly one of several racing threads win, so the delegate cannot
            // see both a success and a failure.
            if (isDone.compareAndSet(false, true)) {
                delegate.onSuccess();
            }
        }
        @Override
        public void onFailure(Throwable error) {
            if (isDone.compareAndSet(false, true)) {
                delegate.onFailure(error);
            }
        }
    }
    
    /**
     * Fan-in callback: each newPart callback stands for one of the expected parts, and the
     * subclass's onSuccess runs when the last part succeeds.
     */
    public static abstract class CompoundCallback<T> implements Callback.MultiItemCallback<T> {
        /**
         * Parts still expected to succeed; it starts at the constructor argument and is forced to
         * zero by any failure.
         */
        private final AtomicInteger count;
        
        public CompoundCallback(int parts) {
            count = new AtomicInteger(parts);
        }
        
        /**
         * Parts are not counted when they are created, so making more parts than the constructor's
         * count lets onSuccess fire before all of them finish.
         */
        public Callback newPart(final T item) {
            Callback result = new Callback() {
                @Override public void onSuccess() {
                    onItemComplete(item);
                    // Only the decrement that lands exactly on zero fires the compound success.
                    // With parts=3, the third success takes the count from 1 to 0; a fourth would
                    // reach -1 and fire nothing.
                    if (count.decrementAndGet() == 0) CompoundCallback.this.onSuccess();
                }
    
                @Override public void onFailure(Throwable error) {
                    // Setting zero means any later part success decrements to a negative value, so
                    // the compound onSuccess is never fired after a failure. Each failing part
                    // still reaches onFailure.
                    count.set(0);
                    CompoundCallback.this.onFailure(error);
                }
            };
            return result;
        }
    }
    
    /**
     * Compound callback that passes its overall outcome to one delegate, leaving onItemComplete to
     * the subclass.
     */
    public static abstract class CompoundDelegatingCallback<T> extends CompoundCallback<T> {
        private final Callback delegate;
        
        public CompoundDelegatingCallback(int parts, Callback delegate) {
            super(parts);
            this.delegate = delegate;
        }
        
        @Override public void onSuccess() {
            delegate.onSuccess();
        }
        
        @Override public void onFailure(Throwable error) {
            delegate.onFailure(error);
        }

    }
    
    /**
     * Compound callback keyed by String items that logs each step under the msg prefix before
     * passing the overall outcome to the delegate.
     */
    public static class CompoundDelegatingLoggingCallback extends CompoundCallback<String> {
        private final Callback delegate;
        private final String msg;
        private final Logger logger;
        
        public CompoundDelegatingLoggingCallback(int parts, Callback delegate, String msg, Logger logger) {
            super(parts);
            this.delegate = delegate;
            this.msg = msg;
            this.logger = logger;
        }

        @Override public void onItemComplete(String item) {
            // The isLoggable check skips building the message string when FINE is turned off.
            if (logger.isLoggable(Level.FINE)) logger.fine(msg + " notified of part-completion: "+item);
        }

        @Override public void onSuccess() {
            if (logger.isLoggable(Level.FINE)) logger.fine(msg + " notified of success");
            delegate.onSuccess();
        }

        @Override public void onFailure(Throwable error) {
            // Failures are always logged at WARNING with the throwable attached, whatever the FINE
            // setting.
            logger.log(Level.WARNING, msg + " notified of failure", error);
            delegate.onFailure(error);
        }
        
    }
    
    /**
     * Callback that expects count calls in all, successes and failures alike. await returns once
     * all have arrived, or throws if any of them was a failure.
     */
    public static class CallbackWithLatch implements Callback {
        /**
         * Protected so that CallbackWithLatchAndDelegate can reach the collected errors.
         */
        protected final CallBackCountDownLatch latch;

        public CallbackWithLatch() {
            this(1);
        }
        
        public CallbackWithLatch(int count) {
            latch = new CallBackCountDownLatch(count);
        }

        @Override
        public void onFailure(Throwable error) {
            LOG.log(Level.WARNING, "Error reported to callback: "+error, error);
            // The failure still counts down, so waiters are released even when parts fail; the
            // error is rethrown from await.
            latch.countDownWithError(error);
        }

        @Override
        public void onSuccess() {
            latch.countDown();
        }

        public boolean isDone() {
            // Compared with <= rather than ==, although CountDownLatch.getCount never drops below
            // zero.
            return latch.getRemaining() <= 0;
        }
        
        public void await() {
            latch.await();
        }

        /**
         * Pairs a CountDownLatch with a synchronized list of errors that any thread may append to.
         */
        private static class CallBackCountDownLatch {
            private final CountDownLatch latch;
            private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

            public CallBackCountDownLatch(int count) {
                latch = new CountDownLatch(count);
            }

            public long getRemaining() {
                return latch.getCount();
            }

            public void await() {
                try {
                    latch.await();
                    // Checked only after the count reaches zero, so await throws one combined
                    // runtime exception covering every failure reported.
                    if (errors.size() > 0) throw getWrappedException();
                } catch (InterruptedException e) {
                    // Interruption while waiting is turned into a runtime exception, so callers of
                    // await need not declare InterruptedException.
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            private RuntimeException getWrappedException() {
                return ExceptionUtils.toRuntime(errors);
            }

            public void countDown() {
                latch.countDown();
            }

            public void countDownWithError(Throwable t) {
                // The error is added before counting down, so a thread released by await finds it
                // in the list.
                errors.add(t);
                latch.countDown();
            }
        }
    }
    
    /**
     * A callback whose completion (as success or failure) can be waited for.
     */
    public static class Blocking implements Callback {
        /**
         * Released once by the first outcome. Any later onSuccess or onFailure still sets its
         * flag, but the countdown has no further effect.
         */
        private final CountDownLatch signal = new CountDownLatch(1);
        private final AtomicBoolean success = new AtomicBoolean(false);
        private final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        private final String description;
        
        public Blocking(String description) {
            this.description = description;
        }

        public Blocking() {
            this(null);
        }
        
        @Override public String toString() {
            return "BlockingCallback("+description+")";
        }
        
        @Override public void onFailure(Throwable error) {
            failure.set(error);
            signal.countDown();
        }

        @Override public void onSuccess() {
            success.set(true);
            signal.countDown();
        }

        /**
         * Waits with no time limit until an outcome arrives or the given future is cancelled. It
         * rethrows a failure and throws CancellationException if the future was cancelled first.
         */
        public void waitForeverForSuccessOrFutureCancelled(Future<?> future) {
            long LOG_PERIOD = 5000l;
            long CHECK_FUTURE_PERIOD = 1000l;
            
            long startTime = System.currentTimeMillis();
            long nextLogTime = System.currentTimeMillis() + LOG_PERIOD;
            // This is 1000 ms, so cancellation of the future is noticed within about a second of
            // it happening.
            long waitTime = Math.min(LOG_PERIOD, CHECK_FUTURE_PERIOD);

            try {
                while (isBlocked() && !future.isCancelled()) {
                    signal.await(waitTime, TimeUnit.MILLISECONDS);

                    long now = System.currentTimeMillis();
                    // Logs at most once per LOG_PERIOD while still blocked. For example, after 5.2
                    // s it logs and moves nextLogTime to about 10.2 s.
                    if (isBlocked() && now > nextLogTime) {
                        LOG.info("Still waiting after "+TimeUtils.makeTimeString(now-startTime)+" for callback: "+description+"; future="+(future.isDone() ? "done" : (future.isCancelled() ? "cancelled" : "not done or cancelled")));
                        nextLogTime = now + LOG_PERIOD;
                    }
                    // Shortens the next wait so that it ends at nextLogTime if that comes before
                    // the next one-second future check.
                    waitTime = Math.min(CHECK_FUTURE_PERIOD, nextLogTime-now);
                }
            } catch (InterruptedException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
            // The outcome is checked in this order: still blocked, then success, then failure. If
            // both onSuccess and onFailure were called, success wins.
            if (isBlocked()) {
                assert future.isCancelled();
                throw new CancellationException((description != null ? description : "") + " cancelled after " + TimeUtils.makeTimeString(System.currentTimeMillis()-startTime));
            } else if (success.get()) {
                return;
            } else if (failure.get() != null) {
                if (description != null) throw ExceptionUtils.throwWrappedRuntime(description + " failed", failure.get());
                else throw ExceptionUtils.throwRuntime(failure.get());
            } else {
                throw new IllegalStateException((description != null ? description : "") + " failed with unknown cause");
            }
        }

        /**
         * Long.MAX_VALUE makes the timeout unreachable in practice, so the TimeoutException branch
         * is only there to satisfy the compiler.
         */
        public void waitForeverForSuccess() {
            try {
                waitForSuccess(Long.MAX_VALUE);
            } catch (TimeoutException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        /**
         * Returns when success is reported, rethrows a reported failure, and throws
         * TimeoutException if no outcome arrives within timeoutMillis. A timeout of zero or less
         * skips the loop, so an unfinished callback times out at once.
         */
        public void waitForSuccess(long timeoutMillis) throws TimeoutException {
            long LOG_PERIOD = 5000l;
            long startTime = System.currentTimeMillis();
            long nextLogTime = startTime + LOG_PERIOD;
            long timeRemaining = timeoutMillis;
            // Each await lasts at most LOG_PERIOD so the still-waiting log can run. With a 12000
            // ms timeout the waits are about 5000, 5000 and then 2000 ms.
            long waitTime = timeRemaining > LOG_PERIOD ? LOG_PERIOD : timeRemaining;

            try {
                while (isBlocked() && timeRemaining > 0) {
                    signal.await(waitTime, TimeUnit.MILLISECONDS);

                    long now = System.currentTimeMillis();
                    if (isBlocked() && now > nextLogTime) {
                        LOG.info("Still waiting after "+TimeUtils.makeTimeString(now-startTime)+" for callback: "+description);
                        nextLogTime = now + LOG_PERIOD;
                    }
                    // Computed from the clock rather than by subtracting waitTime, because await
                    // can return early on a spurious wake-up or on release.
                    timeRemaining = timeoutMillis - (System.currentTimeMillis() - startTime);
                    waitTime = Math.min(timeRemaining, LOG_PERIOD);
                }
            } catch (InterruptedException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
            if (isBlocked()) {
                throw new TimeoutException((description != null ? description : "") + " timed out after " + TimeUtils.makeTimeString(timeoutMillis));
            } else if (success.get()) {
                return;
            } else if (failure.get() != null) {
                if (description != null) throw ExceptionUtils.throwWrappedRuntime(description + " failed", failure.get());
                else throw ExceptionUtils.throwRuntime(failure.get());
            } else {
                throw new IllegalStateException((description != null ? description : "") + " failed with unknown cause");
            }
        }
        
        /**
         * True until the first onSuccess or onFailure call.
         */
        public boolean isBlocked() {
            return signal.getCount() > 0;
        }
    }

    /**
     * Latch callback that also notifies a delegate once the expected number of calls has arrived:
     * with success if none failed, otherwise with the combined exception.
     */
    public static class CallbackWithLatchAndDelegate extends CallbackWithLatch {
        private final Callback delegate;

        public CallbackWithLatchAndDelegate(int count, Callback delegate) {
            super(count);
            this.delegate = delegate;
            // Called here so that a count of zero, which is already done, notifies the delegate at
            // construction time.
            callDelegate();
        }

        @Override
        public void onSuccess() {
            // The latch is counted down before callDelegate checks isDone, so the call that
            // finishes the latch is the one that notifies the delegate.
            super.onSuccess();
            callDelegate();
        }

        @Override
        public void onFailure(Throwable e) {
            super.onFailure(e);
            callDelegate();
        }

        private void callDelegate() {
            // This check runs on every call, not only on the call that reaches zero.
            if (isDone()) {
                if (latch.errors.isEmpty()) {
                    delegate.onSuccess();
                } else {
                    delegate.onFailure(latch.getWrappedException());
                }
            }
        }
    }
    
    /**
     * Same waiting behaviour as Blocking, but onSuccess carries a value that the wait methods
     * return.
     */
    public static class BlockingWithResult<T> implements CallbackWithResult<T> {
        private final CountDownLatch signal = new CountDownLatch(1);
        private final AtomicBoolean success = new AtomicBoolean(false);
        private final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        private final String description;
        /**
         * Volatile and written before success and signal, so a thread released by the latch reads
         * the stored value.
         */
        private volatile T result;
        
        public BlockingWithResult(String description) {
            this.description = description;
        }

        public BlockingWithResult() {
            this(null);
        }
        
        @Override public String toString() {
            return "BlockingWithResultCallback("+description+")";
        }
        
        @Override public void onFailure(Throwable error) {
            failure.set(error);
            signal.countDown();
        }

        @Override public void onSuccess(T result) {
            this.result = result;
            success.set(true);
            signal.countDown();
        }

        public T waitForeverForSuccessOrFutureCancelled(Future<?> future) {
            long LOG_PERIOD = 5000l;
            long CHECK_FUTURE_PERIOD = 1000l;
            
            long startTime = System.currentTimeMillis();
            long nextLogTime = System.currentTimeMillis() + LOG_PERIOD;
            long waitTime = Math.min(LOG_PERIOD, CHECK_FUTURE_PERIOD);

            try {
                while (isBlocked() && !future.isCancelled()) {
                    signal.await(waitTime, TimeUnit.MILLISECONDS);

                    long now = System.currentTimeMillis();
                    if (isBlocked() && now > nextLogTime) {
                        LOG.info("Still waiting after "+TimeUtils.makeTimeString(now-startTime)+" for callback: "+description+"; future="+(future.isDone() ? "done" : (future.isCancelled() ? "cancelled" : "not done or cancelled")));
                        nextLogTime = now + LOG_PERIOD;
                    }
                    waitTime = Math.min(CHECK_FUTURE_PERIOD, nextLogTime-now);
                }
            } catch (InterruptedException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
            if (isBlocked()) {
                assert future.isCancelled();
                throw new CancellationException((description != null ? description : "") + " cancelled after " + TimeUtils.makeTimeString(System.currentTimeMillis()-startTime));
            } else if (success.get()) {
                // Returns whatever value onSuccess stored, including null if null was passed in.
                return result;
            } else if (failure.get() != null) {
                if (description != null) throw ExceptionUtils.throwWrappedRuntime(description + " failed", failure.get());
                else throw ExceptionUtils.throwRuntime(failure.get());
            } else {
                throw new IllegalStateException((description != null ? description : "") + " failed with unknown cause");
            }
        }

        /**
         * As with Blocking, the Long.MAX_VALUE timeout makes the TimeoutException path unreachable
         * in practice.
         */
        public T waitForeverForSuccess() {
            try {
                return waitForSuccess(Long.MAX_VALUE);
            } catch (TimeoutException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        public T waitForSuccess(long timeoutMillis) throws TimeoutException {
            long LOG_PERIOD = 5000l;
            long startTime = System.currentTimeMillis();
            long nextLogTime = startTime + LOG_PERIOD;
            long timeRemaining = timeoutMillis;
            long waitTime = timeRemaining > LOG_PERIOD ? LOG_PERIOD : timeRemaining;

            try {
                while (isBlocked() && timeRemaining > 0) {
                    signal.await(waitTime, TimeUnit.MILLISECONDS);

                    long now = System.currentTimeMillis();
                    if (isBlocked() && now > nextLogTime) {
                        LOG.info("Still waiting after "+TimeUtils.makeTimeString(now-startTime)+" for callback: "+description);
                        nextLogTime = now + LOG_PERIOD;
                    }
                    timeRemaining = timeoutMillis - (System.currentTimeMillis() - startTime);
                    waitTime = Math.min(timeRemaining, LOG_PERIOD);
                }
            } catch (InterruptedException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
            if (isBlocked()) {
                // The message reports the requested timeout rather than the time that actually
                // elapsed.
                throw new TimeoutException((description != null ? description : "") + " timed out after " + TimeUtils.makeTimeString(timeoutMillis));
            } else if (success.get()) {
                return result;
            } else if (failure.get() != null) {
                if (description != null) throw ExceptionUtils.throwWrappedRuntime(description + " failed", failure.get());
                else throw ExceptionUtils.throwRuntime(failure.get());
            } else {
                throw new IllegalStateException((description != null ? description : "") + " failed with unknown cause");
            }
        }
        
        public boolean isBlocked() {
            return signal.getCount() > 0;
        }
    }
    
    /**
     * Callback that passes a fixed result to a {@link CallbackWithResult} on success,
     * and forwards failures to it unchanged.
     * 
     * @param <T>
     */
    public static class CallbackWithDelegateResult<T> implements Callback {
        /**
         * Receives the fixed result on success and any failure unchanged.
         */
        private final CallbackWithResult<T> delegate;
        /**
         * Stored at construction and passed to every onSuccess call; it may be null.
         */
        private final T result;
        
        public CallbackWithDelegateResult(CallbackWithResult<T> delegate, T result) {
            this.delegate = delegate;
            this.result = result;
        }
        
        @Override public void onSuccess() {
            delegate.onSuccess(result);
        }
        
        @Override public void onFailure(Throwable error) {
            delegate.onFailure(error);
        }
    }
}
