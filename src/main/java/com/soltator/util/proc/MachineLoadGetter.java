package com.soltator.util.proc;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Synchronous class for getting load data. Subsequent calls to {@link #get} 
 * give information about the load since the previous call.
 */
public class MachineLoadGetter {
    
    private static final Logger LOG = Logger.getLogger(MachineLoadGetter.class.getName());
    
    OperatingSystemMXBean osLoadBean = ManagementFactory.getOperatingSystemMXBean();
    
    /**
     * Records the time CPU time was last checked.
     */
    private long cpuLastTimeCheck;
    
    /**
     * Records the CPU time when it was last checked.
     */
    private long cpuLastTimeTotal;
    
    /**
     * Creates the MachineLoadGetter and subsequent data reports will give information
     * since the time of construction.
     */
    public MachineLoadGetter() {
        get();
    }
    
    /**
     * Static, so once unsupported CPU time has been detected, every instance returns -1 at once
     * without trying reflection again.
     */
    static boolean loggedNoMgmtOsMxBean = false;
    /**
     * @return cpu time in nanoseconds, or -1 in case unsupported on this platform
     * (having detected that case, caller can check again quickly on that basis)
     */
    public static long getCpuTime(OperatingSystemMXBean o) {
        if (loggedNoMgmtOsMxBean) return -1;
        try {
            // Throws when this class is absent on the platform, which falls through to the blind
            // reflection below.
            Class<?> mgmt = Class.forName("com.sun.management.OperatingSystemMXBean");
            if (mgmt.isAssignableFrom(o.getClass())) {
                // try call on the class if we recognise it
                Method methCpuTime = mgmt.getMethod("getProcessCpuTime");
                return (Long) methCpuTime.invoke(o);
            }
            if (!loggedNoMgmtOsMxBean) {
                loggedNoMgmtOsMxBean = true;
                LOG.warning("CPU load data will not be available because this platform's management class "+mgmt+" is not known to support that feature.");
            }
            return -1;
        } catch (Exception e) {
            // else try call blindly by reflection
            try {
                Method methCpuTime = o.getClass().getMethod("getProcessCpuTime");
                // The bean's implementation class may not be public, and invoking through it would
                // then fail without access being granted.
                methCpuTime.setAccessible(true);
                return (Long) methCpuTime.invoke(o);
            } catch (Exception e2) {
                if (!loggedNoMgmtOsMxBean) {
                    loggedNoMgmtOsMxBean = true;
                    LOG.warning("CPU load data will not be available because this platform's management class does not support that ("+e+", "+e2+")");
                }
                return -1;
            }
        }
    }
    
    /**
     * Returns a MachineLoadData report and updates the internal counters.
     */
    public MachineLoadData get() {
        return get(true);
    }
    
    /**
     * Returns a MachineLoadData report but does not update the internal counters.
     * To update them, call get().
     */
    public MachineLoadData peek() {
        return get(false);
    }
    
    /**
     * Synchronized so get and peek read and update the last-check time and CPU total as a
     * consistent pair.
     */
    private synchronized MachineLoadData get(boolean clear) {
        long cpuTimeCheck = System.currentTimeMillis();
        long cpuTimeTotalNow = getCpuTime(osLoadBean);
        // The constructor's first call runs with cpuLastTimeCheck at 0, so its interval spans the
        // whole epoch. The constructor makes that call only to set the baseline.
        long elapsedTimeMillis = cpuTimeCheck - cpuLastTimeCheck;
        // Two calls in the same millisecond would otherwise divide by zero.
        if (elapsedTimeMillis<=0) elapsedTimeMillis = 1;
        // CPU nanoseconds over wall millis, divided by 1e6, gives the cores' worth of CPU used.
        // For example, 1500000000 ns in 1000 ms gives 1.5. Any value above 1 means more than one
        // core was busy.
        double cpuTimePercentage = (cpuTimeTotalNow>0) ? ((1.d*cpuTimeTotalNow) - (1.d*cpuLastTimeTotal))/elapsedTimeMillis/1000000 : -1;
        MachineLoadData report = new MachineLoadData(
                getOsLoadBeanSystemLoadAverage(osLoadBean),
                cpuTimePercentage,
                elapsedTimeMillis);
        // peek leaves the baseline alone, so the next get still covers the whole interval.
        if (clear) {
            cpuLastTimeCheck = cpuTimeCheck;
            cpuLastTimeTotal = cpuTimeTotalNow;
        }
        return report;
    }
    
    /**
     * Divided by the processor count; for example, a load of 6.0 on 4 processors gives 1.5. A
     * negative load average from the platform stays negative.
     */
    private static double getOsLoadBeanSystemLoadAverage(OperatingSystemMXBean osLoadBean) {
        double load;
        try {
            load = (Double) OperatingSystemMXBean.class.getMethod("getSystemLoadAverage").invoke(osLoadBean);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "unable to get load average, reflection to get java 1.6 method: "+e, e);
            return -1;
        }
        // load average per available processor
        return (1.d*load)/osLoadBean.getAvailableProcessors();
    }
}
