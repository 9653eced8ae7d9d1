/*
 * Checks that an adjusted view of a reported capacity item adds each later adjustment after
 * scaling it to the report's duration, and leaves values without an adjustment as reported.
 */
package com.soltator.monterey.control.workrate.basic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BasicNodeCapacityItemTest {

    @Test
    public void adjustedViewOfAReportedItemScalesEachAdjustmentToTheReportDuration() {
        BasicNodeCapacityItem reported = new BasicNodeCapacityItem(10, 4, 2, 0.5, 0.25);
        BasicNodeCapacityItem.BasicNodeCapacityItemAdjusted adjusted = new BasicNodeCapacityItem.BasicNodeCapacityItemAdjusted(reported, 1000);
        // An adjustment measured over 2000 against a report of 1000 is halved, so the expected
        // values fit 10 plus half of 5 giving 12, 4 plus 0 staying 4, and 2 plus half of 4 giving
        // 4.
        adjusted.addAdjustment(2000, 5, 0, 4);
        
        assertEquals(12, adjusted.getIncomingControlQueueLength());
        assertEquals(4, adjusted.getIncomingDataplaneQueueLength());
        assertEquals(4, adjusted.getIncomingReplicationQueueLength());
        assertEquals(0.5, adjusted.getMainMessageIdleTime(), 0);
    }
}
