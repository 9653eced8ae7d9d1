/*
 * Creates threads that share a naming scheme, a non-daemon setting, an uncaught-exception handler
 * and optional tracking. These are available through the ThreadFactory interface or through static
 * helpers. The static helpers go through getInstance(), which returns the instance installed by
 * setInstance or else a built-in default, so installing an instance changes how every later helper
 * call builds threads. Every thread creation, from any instance, draws its number from one static
 * counter. One helper starts a daemon that exits the JVM after a timeout; another wraps a Runnable
 * in a loop that sleeps and reruns it until interrupted.
 */
package com.soltator.util.proc;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.UncaughtHandlerFactory;
import com.soltator.util.exception.UncaughtHandlerLogging;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the recommended way of getting threads inside the com.soltator.* code.
 * 
 * Threads are named with the factory's prefix, given the factory's uncaught exception handler,
 * and optionally tracked as active threads.
 * 
 * It implements ThreadFactory, so it can be used wherever a ThreadFactory is expected.
 * 
 * Can also be manually invoked using newThread(..). 
 *  
 */
public class CloudsoftThreadFactory implements ThreadFactory {
    
    private static final Logger LOG = Loggers.getLogger(CloudsoftThreadFactory.class);
    
    private final String threadPrefix;
    /**
     * Null when tracking is off; otherwise each thread this instance creates is added when it is
     * created, before it is started.
     */
    private final ConcurrentLinkedQueue<Thread> activeThreads;
    
    @Nullable private final UncaughtHandlerFactory uncaughtHandlerFactory;
    
    /**
     * Static, so numbering is shared across all instances; a number is taken for every thread,
     * even when no prefix is used.
     */
    private static AtomicInteger nextNum = new AtomicInteger(0);
    
    private static CloudsoftThreadFactory CURRENT_INSTANCE = null;
    /**
     * Fallback that getInstance returns while no special instance is set: prefix
     * "CloudsoftThread", no tracking, and a logging uncaught-exception handler.
     */
    private static final CloudsoftThreadFactory DEFAULT_INSTANCE = new CloudsoftThreadFactory("CloudsoftThread", false, new UncaughtHandlerLogging.Factory(null));
    
    public CloudsoftThreadFactory(
            @Nullable(value="null means use default thread name") String threadPrefix, 
            boolean trackThreads,
            @NonNull UncaughtHandlerFactory optionalUncaughtHandlerFactory) {
        this.threadPrefix = threadPrefix;
        this.activeThreads = trackThreads ? new ConcurrentLinkedQueue<Thread>() : null;
        this.uncaughtHandlerFactory = optionalUncaughtHandlerFactory;
    }
    
    @NonNull
    public static CloudsoftThreadFactory getInstance() {
        // Reads the field once so the null check and the returned value cannot disagree if
        // setInstance runs in between.
        CloudsoftThreadFactory x = CURRENT_INSTANCE;
        if (x!=null) return x;
        return DEFAULT_INSTANCE;
    }
    
    public static void setInstance(
            @Nullable(value="null will clear any special default instance, returning to the original default") 
            CloudsoftThreadFactory specialDefaultInstance) {
        CURRENT_INSTANCE = specialDefaultInstance;
    }
    
    @NonNull
    public UncaughtHandlerFactory getUncaughtHandlerFactory() {
        return uncaughtHandlerFactory;
    }
    
    public Collection<Thread> getActiveThreads() {
        return activeThreads;
    }
    
    public static ThreadFactory newThreadFactory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Looks up the current instance on each call, not when this factory is built, and
                // never starts the thread.
                return createThread(name, r, false);
            }
        };
    }
    
    /** uses the set instance's {@link #newThread(String, Runnable, boolean)} */
    public static Thread createThread(
            @Nullable(value="null means to use caller location info from stack trace") 
            String name, 
            Runnable target, 
            boolean startNow) {
        return getInstance().newThread(name, target, startNow);
    }
    
    public Thread newThread(
            @Nullable(value="null means to use default naming strategy")
            String name,
            Runnable target,
            boolean startNow) {
        return internalNewThread(name, target, startNow);
    }
    
    private Thread internalNewThread(
            @Nullable(value="null means to use default naming strategy")
            String name,
            Runnable target,
            boolean startNow) {
        
        int num = nextNum.getAndIncrement();

        if (threadPrefix!=null) {
            // Without a caller-supplied name, the name is taken from a frame of the current stack,
            // formatted by ThreadStack.
            if (name==null) name = new ThreadStack().formatElementAtDepth(ThreadStack.SIMPLE_ELEMENT_FORMATTER, 5);
            // For example, prefix "CloudsoftThread", counter value 7 and name "poller" give
            // "CloudsoftThread7-poller"; with a null prefix the name is left as given.
            name = threadPrefix + num + "-"+name;
        }

        if (LOG.isLoggable(Level.FINE)) LOG.fine("Creating new cloudsoft thread: name="+name+"; target="+target);
        
        // A name that is still null here (null prefix and null argument) falls back to Thread's
        // own default naming.
        Thread t = (name==null ? new Thread(target) : new Thread(target, name));
        
        // A new thread would otherwise inherit daemon status from the thread creating it; this
        // forces non-daemon so the JVM waits for it.
        t.setDaemon(false);
        if (uncaughtHandlerFactory!=null) uncaughtHandlerFactory.applyUncaughtExceptionHandler(t);
        if (activeThreads!=null) activeThreads.add(t);
        // The handler and tracking are applied before start, so the thread cannot run or fail
        // without them.
        if (startNow) t.start();
        
        return t;
    }

    @Override
    public Thread newThread(Runnable r) {
        return newThread(null, r, false);
    }
    
    @Override
    public String toString() {
        return "CloudsoftThreadFactory["+threadPrefix+";"+nextNum.get()+"]";
    }
    
    public static void createTimeoutDaemonThread(final long timeoutMinutes) {
        if (timeoutMinutes>0) {
            Thread timeoutThread = CloudsoftThreadFactory.createThread("timeout of "+timeoutMinutes+" minutes", 
                    new Runnable() {
                        @Override
                        public void run() {
                            Loggers.RESOURCE_USAGE.info("Program will timeout after "+timeoutMinutes+" minutes");
                            // Converts minutes to milliseconds; for example, 2 minutes sleeps
                            // 120000 ms, and the product is a long because timeoutMinutes is a
                            // long.
                            TimeUtils.sleep(timeoutMinutes*1000*60);
                            Loggers.RESOURCE_USAGE.severe("Timed out after "+timeoutMinutes+" minutes, exiting program.");
                            System.exit(2);
                        }
                    }, false);
            // Must come before start(), which is why the thread is created unstarted; as a daemon
            // it does not keep the JVM alive on its own.
            timeoutThread.setDaemon(true);
            timeoutThread.start();
        }
    }    
    
    /**
     * Creates a thread which runs target.run() every periodMillis
     * (optionally once before the first delay).
     * If there is an interrupt, or the target.run() sets the interrupted flag,
     * then target is not run again, and the thread returns.
     * An exception thrown by target.run() ends the thread.
     */
    public static Thread createThreadRunningPeriodically(
            String name, 
            final Runnable target, 
            final int periodMillis, 
            boolean startThreadNow, 
            final boolean firstRunBeforeDelayPeriod) {
        
        return CloudsoftThreadFactory.createThread(name, new Runnable() {
            @Override
            public void run() {
                try {
                    if (firstRunBeforeDelayPeriod) target.run();
                    while (true) {
                        // Checked before each sleep, so an interrupt flag set by target.run()
                        // stops the loop; an interrupt during the sleep arrives as
                        // InterruptedException instead.
                        if (Thread.currentThread().isInterrupted()) return;
                        Thread.sleep(periodMillis);
                        target.run();
                    }
                    
                } catch (RuntimeInterruptedException e) {
                    // Ends the thread quietly; any other runtime exception from target.run()
                    // propagates out of run() to the thread's uncaught-exception handler.
                    return;
                    
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, startThreadNow);
    }
}
