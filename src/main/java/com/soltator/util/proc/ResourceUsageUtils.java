/*
 * Formats JVM memory and garbage-collection figures as short text, and starts background threads
 * that log them, or a heartbeat, at a fixed period. Each logger thread is started at most once per
 * JVM, guarded by its own AtomicBoolean, so repeated or concurrent calls start no second thread.
 * Both threads are daemons and never keep the JVM from exiting.
 */
package com.soltator.util.proc;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Describes and periodically logs memory, garbage collection and CPU use.
 */
public class ResourceUsageUtils {

    private ResourceUsageUtils() {}

    /** Period of the resource usage logger. */
    private static final int RESOURCE_USAGE_LOG_PERIOD_MILLIS = 10*1000;

    /**
     * Set by the first call that gets to start the thread and never reset, so the thread cannot be
     * started again.
     */
    private static final AtomicBoolean resourceUsageLoggerStarted = new AtomicBoolean();
    private static final AtomicBoolean heartbeatLoggerStarted = new AtomicBoolean();

    /** For example "512b", "1.2kb", "3.4mb" or "2.0gb". */
    public static String makeByteSizeString(long bytes) {
        if (bytes < 0) return "-"+makeByteSizeString(-bytes);
        if (bytes < 1024) return bytes+"b";
        String[] units = { "kb", "mb", "gb", "tb" };
        // Divides by 1024 until the value is below 1024 or the largest unit is reached: 1536 gives
        // 1.5 in kb, 5 times 1024 cubed gives 5.0gb, and anything past tb stays in tb, so 2048 tb
        // prints 2048.0tb.
        double size = bytes;
        int unit = -1;
        do {
            size /= 1024;
            unit++;
        } while (size >= 1024 && unit < units.length-1);
        // String.format uses the default locale, so the decimal mark may be a comma.
        return String.format("%.1f%s", size, units[unit]);
    }

    /** Used, total and maximum heap, e.g. "12.3mb used, 60.0mb total, 1.0gb max". */
    public static String getMemoryUsageString() {
        Runtime r = Runtime.getRuntime();
        // Used heap is derived as total minus free, and the two are read separately, so the figure
        // is an approximate snapshot.
        return makeByteSizeString(r.totalMemory()-r.freeMemory())+" used, "
                + makeByteSizeString(r.totalMemory())+" total, "
                + makeByteSizeString(r.maxMemory())+" max";
    }

    /** Collection count and time summed over all garbage collectors, e.g. "12 collections, 340ms". */
    public static String getGarbageCollectionInfo() {
        long count = 0;
        long time = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // -1 means undefined for that collector
            if (gc.getCollectionCount() > 0) count += gc.getCollectionCount();
            if (gc.getCollectionTime() > 0) time += gc.getCollectionTime();
        }
        return count+" collections, "+TimeUtils.makeTimeString(time);
    }

    /**
     * If {@link Loggers#RESOURCE_USAGE} is enabled at FINE, starts (once) a daemon thread logging
     * memory, garbage collection and CPU use there every 10 seconds.
     */
    public static void startResourceUsageLoggerIfRequired() {
        // The level is checked only at call time; if FINE is enabled later, another call is needed
        // for the logger to start.
        if (!Loggers.RESOURCE_USAGE.isLoggable(Level.FINE)) return;
        // compareAndSet lets exactly one caller through, even when several call at once.
        if (!resourceUsageLoggerStarted.compareAndSet(false, true)) return;
        // One load getter is created here and reused by every run of the periodic task.
        final MachineLoadGetter load = new MachineLoadGetter();
        Thread t = CloudsoftThreadFactory.createThreadRunningPeriodically("resource-usage-logger", new Runnable() {
            @Override
            public void run() {
                MachineLoadData data = load.get();
                Loggers.RESOURCE_USAGE.fine("Resource usage: mem "+getMemoryUsageString()
                        + "; gc "+getGarbageCollectionInfo()
                        + "; cpu "+data.getJavaCpuTimePercentageRaw()
                        + "; os load "+data.getOsLoadDampedAverage());
            }
        }, RESOURCE_USAGE_LOG_PERIOD_MILLIS, false, true);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Starts (once) a daemon thread logging a heartbeat to {@link Loggers#PERIODIC_HEARTBEAT_LOG}
     * at the given level every periodMillis, with the time since the previous beat, so that
     * pauses of the JVM show as gaps.
     */
    public static void startHeartbeatLogger(final long periodMillis, final Level level) {
        // Only the first call's period and level take effect; later calls return at once.
        if (!heartbeatLoggerStarted.compareAndSet(false, true)) return;
        Thread t = CloudsoftThreadFactory.createThreadRunningPeriodically("heartbeat-logger", new Runnable() {
            long last = System.currentTimeMillis();
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (Loggers.PERIODIC_HEARTBEAT_LOG.isLoggable(level)) {
                    Loggers.PERIODIC_HEARTBEAT_LOG.log(level, "heartbeat, "+TimeUtils.makeTimeString(now-last)+" since last");
                }
                // last moves forward on every run, whether or not anything was logged, so each gap
                // is measured from the previous run: with a 1000 ms period, a 5-second pause logs
                // an interval of about 5000 ms instead of 1000.
                last = now;
            }
        }, (int) periodMillis, false, false);
        t.setDaemon(true);
        t.start();
    }
}
