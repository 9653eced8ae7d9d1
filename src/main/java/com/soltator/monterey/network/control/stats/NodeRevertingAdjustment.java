/*
 * Removes a reverting node's own work from its workrate report item by item. Segment items
 * disappear, and mediator and message totals become adjusted copies whose counts are cancelled by
 * negative adjustments. Every other item, and every other node's report, passes through unchanged.
 * The node's address instance id is captured at construction and compared on each canExpire call,
 * so a new roll-out or the time limit lets the adjustment be dropped.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicTotalMessageWorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.network.lpp.SegmentLppWorkrateItem;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem;
import com.soltator.monterey.network.m.MediationWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.annotation.Nullable;

import java.util.Objects;

/**
 * Predicts that a node being reverted or released does no more work: its message and mediation
 * totals fall to 0 and its per-segment items go. Other items (such as queue lengths) are kept.
 * <p>
 * The adjustment is tied to the node's current roll-out: it can expire once the node has been
 * rolled out anew (or become spare), or if the revert has not happened within
 * {@link #MAX_REVERT_MILLIS}.
 */
class NodeRevertingAdjustment extends Adjustment {

    /**
     * One minute, measured by canExpire from the inherited startTime, so a revert that never
     * completes stops suppressing the node's load after that.
     */
    static final long MAX_REVERT_MILLIS = 60*1000;
    
    private final NodeId node;
    /**
     * Captured once at construction; canExpire treats any later difference, including a change to
     * or from null, as the node having been rolled out again.
     */
    private final String rolloutInstanceId;
    
    public NodeRevertingAdjustment(@Nullable("in tests only") CdmNetworkInfo networkInfo, NodeId node) {
        super(networkInfo, "revert-"+node);
        this.node = node;
        this.rolloutInstanceId = getAddressInstanceId(node);
    }

    @Override
    public boolean canExpire() {
        // Either condition alone is enough: for example, an adjustment started at t=0 can expire
        // at t=60,001 ms even if the instance id is unchanged.
        return System.currentTimeMillis() > startTime + MAX_REVERT_MILLIS
                || !Objects.equals(rolloutInstanceId, getAddressInstanceId(node));
    }

    @Override
    public WorkrateItem adjustWorkrate(BasicWorkrateReport nodeRates, WorkrateReport measuredRates, WorkrateItem nodeItem, WorkrateItem isolatedItem) {
        // Absent items and items from other nodes' reports are returned as they are, so only the
        // reverting node's report is touched.
        if (nodeItem == null || !node.equals(nodeRates.getSourceNodeAddress())) {
            return nodeItem;
        }
        if (nodeItem instanceof MediationWorkrateItem.SegmentWorkrateItem || nodeItem instanceof SegmentLppWorkrateItem) {
            return null;
        }
        if (nodeItem instanceof MediationWorkrateItem.MediatorTotalWorkrateItem) {
            MediationWorkrateItem.MediatorTotalWorkrateItem total = (MediationWorkrateItem.MediatorTotalWorkrateItem) nodeItem;
            // The adjusted copy wraps the original over the report period, and the negated counts
            // are added to it so the predicted requests, responses and broadcasts net to 0; for
            // example, 120 received requests get an adjustment of -120.
            AbstractMediationWorkrateItem.MediatorTotalWorkrateItemAdjusted result = new AbstractMediationWorkrateItem.MediatorTotalWorkrateItemAdjusted(total, nodeRates.getReportPeriodDuration());
            result.addAdjustment(nodeRates.getReportPeriodDuration(), -total.getReceivedRequestCount(), -total.getSentResponseCount(), -total.getSentBroadcastCount());
            return result;
        }
        if (nodeItem instanceof TotalMessageWorkrateItem) {
            TotalMessageWorkrateItem total = (TotalMessageWorkrateItem) nodeItem;
            BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted result = new BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted(total, nodeRates.getReportPeriodDuration());
            // Bytes written are negated as well, so all three message totals net to zero over the
            // report period.
            result.addAdjustment(nodeRates.getReportPeriodDuration(), -total.getReceivedMessageCount(), -total.getSentMessageCount(), -total.getBytesWritten());
            return result;
        }
        return nodeItem;
    }

    @Override
    public String toString() {
        return "NodeRevertingAdjustment["+node+"]";
    }
}
