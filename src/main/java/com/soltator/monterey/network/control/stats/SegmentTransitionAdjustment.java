/*
 * Moves one segment's mediation counts between two mediators in predicted reports. initDeltas
 * snapshots the old mediator's predicted segment item and its period. adjustWorkrate then works
 * item by item, using the node's measured report to decide what to drop or subtract on the old
 * mediator and what is still missing on the new one. The update callbacks stamp the inherited
 * endTime once, when a later move of the segment or a revert of either mediator is seen, and
 * canExpire counts from that time. Until initDeltas finds an item, segmentItem is null and the new
 * mediator's reports pass unchanged.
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
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem;
import com.soltator.monterey.network.m.MediationWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.annotation.Nullable;

import java.util.logging.Level;

/**
 * Predicts the move of one segment's work from its old mediator to its new one.
 * <p>
 * The work moved is the segment's, as predicted on the old mediator when the adjustment begins.
 * On the old mediator the segment's item is dropped and its measured counts are taken off the
 * mediator and message totals, for as long as it still reports the segment; on the new mediator
 * the segment's item is predicted with the moved work, and the part of that work it does not yet
 * report is added to its totals. Once the transition has ended (completed, failed or superseded)
 * and two roll periods have passed, the adjustment can expire.
 */
class SegmentTransitionAdjustment extends Adjustment {

    /**
     * After its end the adjustment is kept for two roll periods, so the rolled-up reports that
     * still span the time before the move are corrected.
     */
    static final long EXPIRY_AFTER_END_MILLIS = 2*BasicNodeActivityModelSet.WORKRATE_ROLL_PERIOD;
    
    private final String segment;
    /**
     * The name under which mediators report this segment, derived once so the predicted and
     * measured reports are looked up by the same key.
     */
    private final String segmentItemName;
    private final NodeId oldMediator;
    private final NodeId newMediator;
    
    /** the segment's item as last known on the old mediator, and the duration it covers */
    private volatile MediationWorkrateItem.SegmentWorkrateItem segmentItem;
    /**
     * 0 together with a null segmentItem when no work was found for the segment.
     */
    private volatile long segmentItemDuration;

    public SegmentTransitionAdjustment(@Nullable("in tests only") CdmNetworkInfo networkInfo, String segment, NodeId oldMediator, NodeId newMediator, String migrationId) {
        super(networkInfo, migrationId);
        this.segment = segment;
        this.segmentItemName = MediationWorkrateItem.MediationWorkrateItemNames.nameForSegment(segment);
        this.oldMediator = oldMediator;
        this.newMediator = newMediator;
    }

    /**
     * Takes the segment's work from the old mediator's current (predicted) report. With no model,
     * no report or no item for the segment, the move carries no work.
     */
    public void initDeltas(@Nullable CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 oldModel) {
        WorkrateReport oldReport = (oldModel != null) ? oldModel.getNodeWorkrate() : null;
        WorkrateItem item = (oldReport != null) ? oldReport.getWorkrateItem(segmentItemName) : null;
        if (item instanceof MediationWorkrateItem.SegmentWorkrateItem) {
            // The duration is written before the item, so a reader that sees the new volatile
            // segmentItem and then reads segmentItemDuration also sees the matching duration.
            segmentItemDuration = oldReport.getReportPeriodDuration();
            segmentItem = (MediationWorkrateItem.SegmentWorkrateItem) item;
        } else {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE))
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("no workrate known for segment "+segment+" at "+oldMediator+"; predicting move "+transitionId+" without load");
            segmentItem = null;
            segmentItemDuration = 0;
        }
    }
    
    @Override
    public boolean canExpire() {
        // Long.MAX_VALUE means not ended, so an open move never expires.
        return endTime != Long.MAX_VALUE && System.currentTimeMillis() > endTime + EXPIRY_AFTER_END_MILLIS;
    }

    /**
     * A later move of the same segment supersedes this one; a reverted mediator ends it.
     */
    @Override
    public void updateOnSegmentHandover(String segmentName, NodeId oldM, NodeId newM, String migrationId) {
        // The adjustment's own migration id is ignored, so only a different move of the same
        // segment ends it.
        if (segment.equals(segmentName) && !transitionId.equals(migrationId)) {
            endNow();
        }
    }

    @Override
    public void updateOnNodeReverted(NodeId nodeId) {
        if (nodeId.equals(oldMediator) || nodeId.equals(newMediator)) {
            endNow();
        }
    }
    
    private void endNow() {
        // Only the first end is kept, so later events cannot postpone the expiry.
        if (endTime == Long.MAX_VALUE) endTime = System.currentTimeMillis();
    }

    /**
     * On the old mediator, while it still reports the segment: the segment's item goes and its
     * measured counts come off the totals. On the new mediator, the segment's item is predicted
     * with the work it had on the old one, and whatever part of that work the new mediator does
     * not yet report is added to its totals.
     */
    @Override
    public WorkrateItem adjustWorkrate(BasicWorkrateReport nodeRates, WorkrateReport measuredRates, WorkrateItem nodeItem, WorkrateItem isolatedItem) {
        NodeId node = nodeRates.getSourceNodeAddress();
        // The node's measured item for the segment, if any. The measured report's period is the
        // duration used for every shift and prediction below.
        WorkrateItem measured = measuredRates.getWorkrateItem(segmentItemName);
        long duration = measuredRates.getReportPeriodDuration();
        
        if (node.equals(oldMediator)) {
            // Once the old mediator no longer measures the segment, its totals carry none of the
            // segment's work and pass unchanged.
            if (nodeItem == null || !(measured instanceof MediationWorkrateItem.SegmentWorkrateItem)) return nodeItem;
            // The segment's own item is dropped rather than adjusted.
            if (segmentItemName.equals(nodeItem.getName())) return null;
            MediationWorkrateItem m = (MediationWorkrateItem) measured;
            // The measured counts are subtracted over the measured period: 50 requests measured
            // for the segment take 50 off the mediator total.
            return shift(nodeItem, duration, -m.getReceivedRequestCount(), -m.getSentResponseCount(), -m.getSentBroadcastCount());
            
        } else if (node.equals(newMediator)) {
            MediationWorkrateItem.SegmentWorkrateItem moved = segmentItem;
            if (moved == null) return nodeItem;
            // The expected work on the new mediator over the measured period, derived from the
            // snapshot's counts and the period those counts cover.
            double[] missing = {
                    WorkrateItem.AdjustmentHelper.adjust(moved.getReceivedRequestCount(), segmentItemDuration, duration),
                    WorkrateItem.AdjustmentHelper.adjust(moved.getSentResponseCount(), segmentItemDuration, duration),
                    WorkrateItem.AdjustmentHelper.adjust(moved.getSentBroadcastCount(), segmentItemDuration, duration) };
            if (measured instanceof MediationWorkrateItem) {
                MediationWorkrateItem m = (MediationWorkrateItem) measured;
                // Work the new mediator already measures for the segment is already in its totals,
                // so only the shortfall is added, floored at 0: 100 expected requests with 70
                // measured leaves 30.
                missing[0] = Math.max(0, missing[0] - m.getReceivedRequestCount());
                missing[1] = Math.max(0, missing[1] - m.getSentResponseCount());
                missing[2] = Math.max(0, missing[2] - m.getSentBroadcastCount());
            }
            // When the new mediator already reports all the moved work, every item passes
            // unchanged, its segment item included.
            if (missing[0] <= 0 && missing[1] <= 0 && missing[2] <= 0) return nodeItem;
            
            if (nodeItem == null) {
                // the segment's item arrives on the new mediator
                if (nodeRates.getWorkrateItem(segmentItemName) != null) return null;
                return new AbstractMediationWorkrateItem.SegmentWorkrateItemAdjusted(moved, segmentItemDuration, duration);
            }
            // An existing segment item is replaced whole by the prediction built from the
            // snapshot, not shifted.
            if (segmentItemName.equals(nodeItem.getName())) {
                return new AbstractMediationWorkrateItem.SegmentWorkrateItemAdjusted(moved, segmentItemDuration, duration);
            }
            // Other items get only the missing part, so work already measured is not counted
            // twice.
            return shift(nodeItem, duration, missing[0], missing[1], missing[2]);
        }
        return nodeItem;
    }

    /**
     * Adds the given request, response and broadcast counts (over the duration) to a
     * mediator-total or message-total item; any other item is returned as it is.
     */
    private static WorkrateItem shift(WorkrateItem nodeItem, long duration, double requests, double responses, double broadcasts) {
        if (nodeItem instanceof MediationWorkrateItem.MediatorTotalWorkrateItem) {
            AbstractMediationWorkrateItem.MediatorTotalWorkrateItemAdjusted result = new AbstractMediationWorkrateItem.MediatorTotalWorkrateItemAdjusted(
                    (MediationWorkrateItem.MediatorTotalWorkrateItem) nodeItem, duration);
            result.addAdjustment(duration, requests, responses, broadcasts);
            return result;
        }
        if (nodeItem instanceof TotalMessageWorkrateItem) {
            BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted result = new BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted(
                    (TotalMessageWorkrateItem) nodeItem, duration);
            // Message totals take received, sent and bytes written, so requests count as received,
            // responses and broadcasts both count as sent, and bytes get an adjustment of 0.
            result.addAdjustment(duration, requests, responses+broadcasts, 0);
            return result;
        }
        return nodeItem;
    }

    @Override
    public String toString() {
        return "SegmentTransitionAdjustment["+transitionId+": "+segment+" "+oldMediator+" -> "+newMediator+"]";
    }
}
