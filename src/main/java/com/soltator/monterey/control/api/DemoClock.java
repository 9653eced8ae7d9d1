package com.soltator.monterey.control.api;

/**
 * Simulates a clock, for getting time periods right in the demo mode.
 */
public interface DemoClock {

    /**
     * The simulated current time in UTC, as a long.
     */
    public long getTimeUtc();
}
