/*
 * Computes a fixed share of the old router's received, sent and bytes-written counts, then on each
 * report subtracts it from the old router's message total and adds it to the new router's. Every
 * other node and item is left untouched. Switchovers and reverts reported through the update
 * callbacks stamp the inherited endTime once, and canExpire counts EXPIRY_AFTER_END_MILLIS from
 * it. If initDeltas has not run, deltas are zeros with zero duration, so the adjustment moves
 * nothing.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.stats.BasicNodeActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicTotalMessageWorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.annotation.Nullable;

import java.util.Set;
import java.util.logging.Level;

/**
 * Predicts the move of one node's traffic from its old router to its new one (a router
 * switchover).
 * <p>
 * A router's report does not say which input its messages came from, so the rerouted node's share
 * is taken as an equal part of the old router's message totals: one over the number of its inputs
 * (counting the rerouted node if the topology does not list it yet). That share is taken off the
 * old router's message totals and added to the new router's. The adjustment applies until the
 * switchover has ended and a roll period has passed.
 */
class RouteTransitionAdjustment extends Adjustment {

    /**
     * Counted from endTime: with a roll period of R, the adjustment may expire 2R after the
     * switchover ends.
     */
    static final long EXPIRY_AFTER_END_MILLIS = 2*BasicNodeActivityModelSet.WORKRATE_ROLL_PERIOD;

    private final NodeId rerouted;
    private final NodeId oldRouter;
    private final NodeId newRouter;
    
    /** {received, sent, bytes written} over deltaDuration */
    private volatile double[] deltas = new double[3];
    /**
     * The duration the deltas were taken over, passed with them to addAdjustment; it is 0 when no
     * load was found at the old router.
     */
    private volatile long deltaDuration;
    
    public RouteTransitionAdjustment(@Nullable("in tests only") CdmNetworkInfo networkInfo, NodeId rerouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
        super(networkInfo, switchoverId);
        this.rerouted = rerouted;
        this.oldRouter = oldRouter;
        this.newRouter = newRouter;
    }
    
    /**
     * Takes the rerouted node's share from the old router's current (predicted) message totals.
     * With no model or no totals there, the switchover carries no traffic.
     */
    public void initDeltas(@Nullable CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 oldRouterModel) {
        WorkrateReport report = (oldRouterModel != null) ? oldRouterModel.getNodeWorkrate() : null;
        WorkrateItem item = (report != null) ? report.getWorkrateItem(TotalMessageWorkrateItem.NAME) : null;
        if (!(item instanceof TotalMessageWorkrateItem)) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE))
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("no workrate known at router "+oldRouter+"; predicting switchover "+transitionId+" of "+rerouted+" without load");
            deltas = new double[3];
            deltaDuration = 0;
            return;
        }
        TotalMessageWorkrateItem total = (TotalMessageWorkrateItem) item;
        // The router's report does not split counts by input, so the input count is the only
        // divisor available.
        int inputs = countInputs();
        deltaDuration = report.getReportPeriodDuration();
        // Each count is divided by the number of inputs: 900 received at a router listing inputs
        // {a, b}, without the rerouted node, gives 3 inputs and a share of 300. A negative
        // bytes-written value is clamped to 0 before dividing.
        deltas = new double[] {
                total.getReceivedMessageCount() / inputs,
                total.getSentMessageCount() / inputs,
                Math.max(0, total.getBytesWritten()) / inputs };
    }
    
    private int countInputs() {
        Set<NodeId> inputs = (networkInfo != null) ? networkInfo.getInputsToRouter(oldRouter) : null;
        // With no network info, or no known inputs at the old router, the whole total is taken as
        // the rerouted node's share.
        if (inputs == null || inputs.isEmpty()) return 1;
        return inputs.contains(rerouted) ? inputs.size() : inputs.size()+1;
    }

    @Override
    public boolean canExpire() {
        // Long.MAX_VALUE marks a switchover that has not ended, so an open switchover never
        // expires however long it runs.
        return endTime != Long.MAX_VALUE && System.currentTimeMillis() > endTime + EXPIRY_AFTER_END_MILLIS;
    }
    
    /**
     * A later switchover of the same node supersedes this one; a reverted router or rerouted node
     * ends it.
     */
    @Override
    public void updateOnRouteSwitchover(NodeId nodeBeingReRouted, NodeId oldR, NodeId newR, String switchoverId) {
        // A repeat of this same switchover id is ignored, so the adjustment does not end itself.
        if (rerouted.equals(nodeBeingReRouted) && !transitionId.equals(switchoverId)) {
            endNow();
        }
    }
    
    @Override
    public void updateOnNodeReverted(NodeId nodeId) {
        if (nodeId.equals(rerouted) || nodeId.equals(oldRouter) || nodeId.equals(newRouter)) {
            endNow();
        }
    }

    private void endNow() {
        // Only the first end is kept, so later reverts or switchovers cannot push the expiry
        // further out.
        if (endTime == Long.MAX_VALUE) endTime = System.currentTimeMillis();
    }

    @Override
    public WorkrateItem adjustWorkrate(BasicWorkrateReport nodeRates, WorkrateReport measuredRates, WorkrateItem nodeItem, WorkrateItem isolatedItem) {
        NodeId node = nodeRates.getSourceNodeAddress();
        int sign;
        if (node.equals(oldRouter)) {
            sign = -1;
        } else if (node.equals(newRouter)) {
            sign = +1;
        } else {
            return nodeItem;
        }
        
        // A missing item on the old router stays missing. On the new router a zero message total
        // is created to carry the share, unless the report already holds a message total by that
        // name; in that case null is returned, so a second total is not created.
        if (nodeItem == null) {
            // a new router that has not reported message totals yet gets them from the move
            if (sign < 0 || nodeRates.getWorkrateItem(TotalMessageWorkrateItem.NAME) != null) return null;
            nodeItem = new BasicTotalMessageWorkrateItem(0, 0, 0);
        } else if (!(nodeItem instanceof TotalMessageWorkrateItem)) {
            return nodeItem;
        }
        
        // Reads the volatile array once, so all three deltas come from the same initDeltas call.
        double[] d = deltas;
        BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted result = new BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted(
                (TotalMessageWorkrateItem) nodeItem, nodeRates.getReportPeriodDuration());
        // The sign turns one share into a loss and a gain: a share of 300 received becomes -300 on
        // the old router and +300 on the new one.
        result.addAdjustment(deltaDuration, sign*d[0], sign*d[1], sign*d[2]);
        return result;
    }

    @Override
    public String toString() {
        return "RouteTransitionAdjustment["+transitionId+": "+rerouted+" "+oldRouter+" -> "+newRouter+"]";
    }
}
