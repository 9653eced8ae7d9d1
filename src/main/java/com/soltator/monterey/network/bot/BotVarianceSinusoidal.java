/*
 * Scales a mean value by a sine wave over time, so the result swings between
 * mean*(1-varianceFactor) and mean*(1+varianceFactor) once every periodMillis, phased from
 * startTimeUtc.
 */
package com.soltator.monterey.network.bot;

import com.soltator.util.TimeUtils;

public class BotVarianceSinusoidal extends BotVariance {

    private static final long serialVersionUID = -6187254644295422406L;

    public static final String SHORT_NAME = "sin";

    final double varianceFactor;
    final long periodMillis;
    /**
     * Phase anchor: the wave is at its lowest here and at every whole number of periods after it.
     */
    final long startTimeUtc;

    public BotVarianceSinusoidal(double varianceFactor, long periodMillis, long startTimeUtc) {
        this.varianceFactor = varianceFactor;
        this.periodMillis = periodMillis;
        this.startTimeUtc = startTimeUtc;
    }

    @Override
    public double applyVariance(long timeUtc, double mean) {
        // The 1.0 factor makes the division floating-point. The -π/2 shift puts the minimum at
        // startTimeUtc: with factor 0.5 and mean 100, the result is 50 at the start, 150 half a
        // period later, and 100 at a quarter period.
        return mean * (1+(varianceFactor*Math.sin(((1.0*timeUtc-startTimeUtc)/periodMillis) * Math.PI * 2 - (Math.PI/2))));
    }

    @Override
    public double getMaxVarianceFactor() {
        return varianceFactor;
    }
    
    @Override
    public String toString() {
        return SHORT_NAME+"(amplitude="+varianceFactor+", "
                +"period="+TimeUtils.makeTimeString(periodMillis)+", "
                +"offset="+TimeUtils.makeTimeString(startTimeUtc%periodMillis)+")";
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BotVarianceSinusoidal)) return false;
        BotVarianceSinusoidal o = (BotVarianceSinusoidal) obj;
        if (varianceFactor != o.varianceFactor) return false;
        if (periodMillis != o.periodMillis) return false;
        if (startTimeUtc != o.startTimeUtc) return false;
        return true;
    }
    
    /**
     * @see com.soltator.monterey.network.bot.BotVariance#getPeriod()
     */
    @Override
    public long getPeriod() {
        return periodMillis;
    }

}
