/*
 * Base for predicted workrate changes keyed by a transition ID. Subclasses compute the adjusted
 * item, and may react to reversions, segment handovers and route switchovers, which do nothing by
 * default.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.annotation.Nullable;

/**
 * Predicts the deviation from the current workrate.
 */
abstract class Adjustment {
    
    protected final @Nullable("in tests only") CdmNetworkInfo networkInfo;
    final String transitionId;
    final long startTime = System.currentTimeMillis();
    /**
     * Long.MAX_VALUE marks an adjustment that is still open. A finite value records when it ended.
     */
    long endTime = Long.MAX_VALUE;
    
    protected Adjustment(@Nullable("in tests only") CdmNetworkInfo networkInfo, @Nullable String transitionId) {
        this.networkInfo = networkInfo;
        this.transitionId = transitionId;
    }

    public abstract boolean canExpire();

    /**
     * Network info is absent only in tests. In that case the node ID's string form stands in for
     * the roll-out instance ID.
     */
    protected String getAddressInstanceId(NodeId addr) {
        if (networkInfo == null) {
            return ""+addr;
        }
        return networkInfo.getRollOutInstanceId(addr);
    }

    public void updateOnNodeReverted(NodeId nodeId) {
        // default is no-op
    }
    
    public void updateOnSegmentHandover(String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
        // default is no-op
    }
    
    public void updateOnRouteSwitchover(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
        // default is no-op
    }
    
    abstract public WorkrateItem adjustWorkrate(BasicWorkrateReport nodeRates, WorkrateReport nodeGroupRates, WorkrateItem nodeItem, WorkrateItem isolatedItem);
}
