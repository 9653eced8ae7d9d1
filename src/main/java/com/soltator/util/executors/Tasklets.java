package com.soltator.util.executors;

import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Various possible implementations of the {@link Tasklet} abstract class. Also supports combining
 * multiple tasklets into more complicated (e.g. parallel) combinations.
 */
public class Tasklets {

    private static final Logger LOG = Loggers.getLogger(Tasklets.class);
    
    public static Tasklet noopTasklet() {
        return new NoopTasklet();
    }
    
    /**
     * On failure the callback is told and the error is rethrown unchecked. Tasklet.run then
     * catches it, logs it and calls onFailure again.
     */
    public static Tasklet synchronousTasklet(final Runnable work) {
        return new Tasklet() {
            public void doRun(Callback callback) {
                try {
                    work.run();
                    callback.onSuccess();
                } catch (Throwable t) {
                    callback.onFailure(t);
                    throw ExceptionUtils.throwRuntime(t);
                }
            }
            
            @Override
            public String toString() {
                return "Tasklet(" + work + ")";
            }
        };
    }

    /**
     * A Tasklet with no-op action, which is immediately a success.
     */
    public static final class NoopTasklet extends Tasklet {
        private final String description;
        public NoopTasklet() {
            this.description = null;
        }
        public NoopTasklet(String description) {
            this.description = description;
        }
        @Override
        public void doRun(Callback callback) {
            callback.onSuccess();
        }
        @Override
        public String toString() {
            return "no-op" + ((description != null) ? ("(" + description + ")") : "");
        }
    }
    
    /**
     * A Tasklet does some work and then provides feedback to given {@link Callback}, describing
     * whether the work was a success or failure, and allowing for obsolete results to be filtered
     * out.
     * 
     * Once run it is expected to trigger a success or failure callback. If it has become obsolete,
     * then obsolete() should be called, which will pretend success.
     */
    public static abstract class Tasklet {
        
        private final String description;

        private volatile Callback callback;

        private volatile boolean obsolete = false;
        
        public Tasklet() {
            this.description = null;
        }

        public Tasklet(String description) {
            this.description = description;
        }
        
        /**
         * Does the work of this tasklet, and notifies the callback either when succeeded 
         * or when aborted or failed.
         */
        public abstract void doRun(Callback callback);

        /**
         * Wrapping means that we implement doRun instead to provide more flexiblity to the doRun implementations.
         */
        public final void run(Callback delegateCallback) {
            if (callback != null) {
                throw new IllegalStateException("Tasklet "+this+" should not be run multiple times!");
            }
            callback = new Callbacks.CallbackAtMostOnce(delegateCallback);
            if (obsolete) {
                // pretend success, because given work is obsolete
                callback.onSuccess();
                return;
            }
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Running tasklet "+this);
            
            try {
                doRun(callback);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Exception e) {
                // Re-set the interrupt status so that code further up still sees the interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOG.log(Level.WARNING, "Error during execution of tasklet: "+toString(), e);
                callback.onFailure(e);
            }
        }
        
        /**
         * Before run, this makes run report success without calling doRun. After run, it reports
         * success at once, whatever doRun later reports.
         */
        public void obsolete() {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Marking tasklet obsolete; pretending success: "+this);
            obsolete = true;

            if (callback != null) {
                callback.onSuccess();
            }
        }
        
        public void abort() {
            // no-op
        }
        
        @Override
        public String toString() {
            return (description != null) ? "Tasklet("+description+")" : super.toString();
        }
    }

    /**
     * Tasklets that execute in the given order sequentially. If an action fails, then fail and stop everything.
     */
    public static Tasklet makeSequential(Tasklet ...parts) {
        return makeSequential(Arrays.asList(parts));
    }
    
    public static Tasklet makeSequential(final Collection<Tasklet> parts) {
        // A copy, so later changes to the caller's collection do not affect the sequence. An empty
        // list reports success as soon as it runs.
        final List<Tasklet> immutableParts = new ArrayList<Tasklet>(parts);
    
        return new Tasklet() {
            private AtomicInteger nextIndex = new AtomicInteger(0);
            private AtomicReference<Callback> maincallback = new AtomicReference<Callback>();
            private final AtomicBoolean aborted = new AtomicBoolean();
            // Each success starts the next part from inside the previous part's callback, so
            // synchronous parts nest the call stack one level per part.
            private final Callback subcallback = new Callback() {
                @Override public void onSuccess() {
                    runNext(this);
                }
                @Override public void onFailure(Throwable error) {
                    maincallback.get().onFailure(error);
                }
            };
    
            public void doRun(Callback maincallback) {
                if (this.maincallback.get() != null) {
                    throw new IllegalStateException("Tasklet should not be run multiple times!");
                }
                this.maincallback.set(maincallback);
                
                // run the first one
                runNext(subcallback);
            }
    
            @Override
            public void abort() {
                aborted.set(true);
                // abort the part most recently started; later parts will not be run
                if (nextIndex.get() > 0) {
                    immutableParts.get(nextIndex.get()-1).abort();
                }
            }
            
            private void runNext(Callback subcallback) {
                if (nextIndex.get() >= immutableParts.size()) {
                    maincallback.get().onSuccess();
                } else if (aborted.get()) {
                    // abort; don't execute the next, and report the sequence as cancelled
                    maincallback.get().onFailure(new CancellationException("Tasklet aborted: " + this));
                } else {
                    final Tasklet part = immutableParts.get(nextIndex.getAndIncrement());
                    try {
                        part.run(subcallback);
                    } catch (RuntimeInterruptedException e) {
                        throw e;
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Error executing tasklet " + part, e);
                        // The failure is reported to the main callback and also rethrown unchecked
                        // to whoever ran this part.
                        maincallback.get().onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }
            }
    
            @Override
            public String toString() {
                return "Sequential(nextIndex="+nextIndex+",parts="+immutableParts+")";
            }
        };
    }
    
    /**
     * Execute the actions all in parallel, reporting to the main callback through a latching callback.
     */
    public static Tasklet makeParallel(Tasklet ...parts) {
        return makeParallel(Arrays.asList(parts));
    }
    
    public static Tasklet makeParallel(Collection<Tasklet> col1, Collection<Tasklet> col2, Collection<Tasklet> ...cols) {
        return makeParallel(CollectionsUtils.union(col1, col2, cols));
    }

    public static Tasklet makeParallel(final Collection<Tasklet> parts) {
        final List<Tasklet> immutableParts = new ArrayList<Tasklet>(parts);
        
        return new Tasklet() {
            public void doRun(Callback maincallback) {
                // One shared callback, sized to the number of parts, collects every part's result
                // for the main callback.
                Callback subcallback = new Callbacks.CallbackWithLatchAndDelegate(immutableParts.size(), maincallback);
                for (Tasklet part : immutableParts) {
                    // Parts are started in order on the calling thread; they overlap only if their
                    // doRun returns before finishing.
                    part.run(subcallback);
                }
            }
            @Override
            public String toString() {
                return "Parallel(parts="+immutableParts+")";
            }
            @Override
            public void abort() {
                // Abort is passed to every part, including those that have already finished.
                for (Tasklet part : immutableParts) {
                    part.abort();
                }
            }
        };
    }
}
