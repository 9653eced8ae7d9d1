/*
 * Read-only view of LPP workrate: round-trip times as longs; request, response, broadcast and
 * immediate-response counts as doubles; and the fixed label constant NAME.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

public interface LppWorkrateItem extends WorkrateItem {
    
    public static final String NAME = "LppWorkrate";
    
    double getMediationRequestsWithImmediateResponseCount();
    
    long getMinRoundTripTime();
    
    long getMaxRoundTripTime();
    
    long getMeanRoundTripTime();
    
    double getSentRequestCount();
    
    double getReceivedResponseCount();
    
    double getReceivedBroadcastCount();
}
