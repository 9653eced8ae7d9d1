/*
 * Models one node's activity for the control plane, with a predicted view built by running the
 * rolled-up measurements through a list of adjustments. addAdjustment stores an adjustment and
 * marks the workrate for recomputation. The caching base then calls recomputeWorkrateNonEmpty,
 * which reads the rolled-up report and passes it to applyAdjustments. Every read of the list goes
 * through getAdjustments, which first drops adjustments that can expire. Machine load passes
 * through unchanged.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.stats.BasicNodeActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.util.Loggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The activity of one node in the control plane's network model, whose predicted view is the
 * rolled-up view corrected by the {@link Adjustment}s of the transitions that involve the node.
 */
public class CdmNodeActivityModelSet extends BasicNodeActivityModelSet {

    private static final Logger LOG = Loggers.getLogger(CdmNodeActivityModelSet.class);
    
    /**
     * One predicted model per node set, created with it; activityPredicted returns this same
     * instance every time, so adjustments added through it persist.
     */
    private final CdmPredictiveNodeActivityModel1 predicted = new CdmPredictiveNodeActivityModel1();
    
    /**
     * The group adds the adjustments, each carrying the network info it took from the provider,
     * so neither is kept here.
     */
    public CdmNodeActivityModelSet(NodeRecord nodeRecord, CdmGlobalNodeGroupActivityModelSet group, CdmNetworkInfo.CdmNetworkInfoProvider networkInfoProvider) {
        super(nodeRecord);
    }
    
    @Override
    public CdmPredictiveNodeActivityModel1 activityPredicted() {
        return predicted;
    }
    
    @Override
    public String toString() {
        return "CdmNodeActivityModelSet["+getNodeRecord().getAddress()+"]";
    }
    
    /**
     * The predicted activity of the node: the rolled-up workrate with each active adjustment
     * applied, in the order they were added. Adjustments that can expire are dropped when the
     * workrate is next computed. A node with adjustments but no report yet is predicted from an
     * empty report, so work moved to a new node shows at once.
     * <p>
     * The machine load is the rolled-up one; no adjustment predicts it.
     */
    public class CdmPredictiveNodeActivityModel1 extends NodeActivityModelFacadeAbstractCaching {
        
        /**
         * Copy-on-write: every iteration walks a snapshot, so dropExpiredAdjustments can remove
         * entries inside its own loop without disturbing it.
         */
        private final List<Adjustment> adjustments = new CopyOnWriteArrayList<Adjustment>();
        
        /**
         * The predicted workrate is recomputed on its next use.
         */
        public void addAdjustment(Adjustment adjustment) {
            adjustments.add(adjustment);
            updateOnWorkrate();
            if (LOG.isLoggable(Level.FINE)) LOG.fine("adjustment "+adjustment+" added to predicted model of "+getNodeRecord().getAddress());
        }
        
        Collection<Adjustment> getAdjustments() {
            // Pruning here means every reader, applyAdjustments included, sees only adjustments
            // whose canExpire was false; the caller gets its own copy.
            dropExpiredAdjustments();
            return new ArrayList<Adjustment>(adjustments);
        }
        
        @Override
        public WorkrateReport getNodeWorkrate() {
            WorkrateReport result = super.getNodeWorkrate();
            // When the base gives no report but adjustments exist, an empty report stamped now and
            // covering WORKRATE_ROLL_PERIOD is adjusted instead, so adjustments can still add
            // items.
            if (result == null && !getAdjustments().isEmpty()) {
                result = applyAdjustments(new BasicWorkrateReport(System.currentTimeMillis(), WORKRATE_ROLL_PERIOD, getNodeRecord().getAddress()));
            }
            return result;
        }
        
        @Override
        protected WorkrateReport recomputeWorkrateNonEmpty() {
            WorkrateReport measured = activityRolledUp().getNodeWorkrate();
            // With no report or no adjustments, the rolled-up report is returned as it is, not
            // copied.
            if (measured == null || getAdjustments().isEmpty()) {
                return measured;
            }
            return applyAdjustments(measured);
        }

        @Override
        protected MachineLoadReport recomputeMachineLoadNonEmpty() {
            return activityRolledUp().getMachineLoad();
        }
        
        private void dropExpiredAdjustments() {
            for (Adjustment adj : adjustments) {
                // canExpire is checked on every pass; an adjustment answering true is removed and
                // logged, so it never affects a later computation.
                if (adj.canExpire()) {
                    adjustments.remove(adj);
                    if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) 
                        DmnLoggers.TRANSITIONS_AT_CONTROL.fine("adjustment "+adj+" expired at "+getNodeRecord().getAddress());
                }
            }
        }

        /**
         * Each measured item is passed through every adjustment in turn (an adjustment may replace
         * or drop it); then each adjustment is asked once, with null items, for an item to add that
         * the report lacks.
         */
        WorkrateReport applyAdjustments(WorkrateReport measured) {
            Collection<Adjustment> active = getAdjustments();
            // A new report with the measured time, period and source, so the measured report
            // itself stays unchanged.
            BasicWorkrateReport result = new BasicWorkrateReport(measured.getReportTime(), measured.getReportPeriodDuration(), measured.getSourceNodeAddress());
            result.setReportReceiptTime(measured.getReportReceiptTime());
            
            // isolated keeps the original measured item and is passed to every adjustment beside
            // the running item. With adjustments X then Y, item A goes to X and X's result goes to
            // Y. If X returns null, Y never sees A and A is left out.
            for (WorkrateItem isolated : measured) {
                WorkrateItem item = isolated;
                for (Adjustment adj : active) {
                    item = adj.adjustWorkrate(result, measured, item, isolated);
                    if (item == null) break;
                }
                if (item != null) result.addItem(item);
            }
            // Additions run after all measured items are in result, so adjustments can inspect
            // them. An added item whose name is already present, from the measured pass or an
            // earlier adjustment, is ignored.
            for (Adjustment adj : active) {
                WorkrateItem added = adj.adjustWorkrate(result, measured, null, null);
                if (added != null && result.getWorkrateItem(added.getName()) == null) {
                    result.addItem(added);
                }
            }
            return result;
        }
        
        @Override
        public String toString() {
            return "CdmPredictiveNodeActivityModel1["+getNodeRecord().getAddress()+"; adjustments="+adjustments+"]";
        }
    }
}
