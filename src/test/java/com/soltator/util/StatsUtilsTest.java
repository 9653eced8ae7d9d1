/*
 * Checks that negative values get mirrored power-of-two buckets.
 */
package com.soltator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatsUtilsTest {

    @Test(timeout = 10000)
    public void negativeValuesGoIntoBucketsOfNegatedPowersOfTwo() {
        StatsUtils.PopulationSummary summary = StatsUtils.getSummary(new double[] {3, -5, -4, -0.3});
        assertEquals(4, summary.count);
        assertEquals(-5, summary.min, 0);
        // Lower ends are closed: -4 sits in [-4,-2), while -5 goes to [-8,-4).
        assertEquals("[[-8.0,-4.0) count=1, [-4.0,-2.0) count=1, [-0.5,-0.25) count=1, [2.0,4.0) count=1]", 
                summary.frequencyDistribution.toString());
        // Three of four values are negative, so the median is too.
        assertTrue(summary.p50 < 0);
    }
}
