package com.soltator.util.proc;

import java.io.Serializable;

/**
 * Snapshot of one load measurement. Values of -1 mean the figure was unavailable.
 */
public class MachineLoadData implements Serializable {

    private static final long serialVersionUID = 2108760030879718767L;
    
    private long reportTime;
    private long javaCpuTimeDuration;
    private double osLoadDampedAverage;
    private double javaCpuTimePercentageRaw;

    /**
     * Leaves reportTime and the measurements at zero; coresAvailable stays -1.
     */
    public MachineLoadData() {
    }
    
    public MachineLoadData(double osLoadDampedAverage, double javaCpuTimePercentage, long javaCpuTimeDuration) {
        this.reportTime = System.currentTimeMillis();
        this.osLoadDampedAverage = osLoadDampedAverage;
        this.javaCpuTimePercentageRaw = javaCpuTimePercentage;
        // MachineLoadGetter passes the elapsed wall-clock millis of the interval here, not CPU
        // time.
        this.javaCpuTimeDuration = javaCpuTimeDuration;
    }

    /** returns the time in millis at which this object was created */
    public long getReportTime() {
        return reportTime;
    }

    
    /** the system load as given by the operating system mbean, as an average over a time period */
    public double getOsLoadDampedAverage() {
        return osLoadDampedAverage;
    }

    
    /** time that the Java process spent executing, as a percentage of the time that elapsed between calculating this report, and the previous one
     * this is the raw value which assumes the Java process has full access to the machine; 
     * {@link #getCoresAvailable} should be used to compute something which is suitably scaled etc
     */ 
    public double getJavaCpuTimePercentageRaw() {
        return javaCpuTimePercentageRaw;
    }
    
    /** as {@link #getJavaCpuTimePercentageRaw} but divided by cores available */
    public double getJavaCpuTimePercentageAdjusted() {
        double coresAvailable = this.coresAvailable;
        // For example, raw 3.2 with 4 cores gives 0.8. When coresAvailable is unknown (-1) or
        // zero, the raw value is returned unchanged.
        return (coresAvailable>0) ? javaCpuTimePercentageRaw/coresAvailable : javaCpuTimePercentageRaw;
    }
    
    /** the number of CPU cores that can be used by java-able programs (on this machine); this is used in converting
     * raw java cpu percentage into that attributable to usable processors. examples:
     * - val of >= 1.0 indicates cores available
     * - -1 indicates unknown
     */
    double coresAvailable = -1;

    public double getCoresAvailable() {
        return coresAvailable;
    }
    
    public void setCoresAvailable(double coresAvailable) {
        this.coresAvailable = coresAvailable;
    }
    
    public long getJavaCpuTimeDuration() {
        return javaCpuTimeDuration;
    }
    
    @Override
    public String toString() {
        return 
                "Cores available: "+getCoresAvailable()+
                "\n CPU Time (Raw): "+getJavaCpuTimePercentageRaw()+
                "\n CPU Time (Adjusted): "+getJavaCpuTimePercentageAdjusted()+
                "\n CPU Time (Duration): "+getJavaCpuTimeDuration()+
                "\n OS Load (Damped Average): "+ getOsLoadDampedAverage();
    }
}
