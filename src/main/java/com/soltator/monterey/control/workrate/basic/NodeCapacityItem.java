/*
 * Workrate item contract, identified by NAME, that exposes a node's idle times for replication and
 * main message handling, a normalising function over a sample, and incoming queue lengths per kind
 * plus an aggregate.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

public interface NodeCapacityItem extends WorkrateItem {
    
    public static final String NAME = "NodeCapacityItem";
    
    public double getReplicationIdleTime();
    public double getMainMessageIdleTime();
    
    public double getNormalisedProcessingTime(double sample);
    
    public int getIncomingReplicationQueueLength();
    public int getIncomingControlQueueLength();
    public int getIncomingDataplaneQueueLength();
    public int getAggregatedQueueLength();

}
