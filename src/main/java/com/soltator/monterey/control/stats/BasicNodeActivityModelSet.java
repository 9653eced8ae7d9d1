/*
 * Holds the recent machine load and workrate reports of one node, each list ordered newest first,
 * and exposes them through facade views. The last-known view reads the newest report. The
 * rolled-up view merges recent workrate reports through a WorkrateRoller and caches the result.
 * The predicted view is the same object as the rolled-up one. Each updateOn call puts the new
 * report at the front, drops reports the roller says can expire, then tells the views to clear any
 * cached values so the next read recomputes from the trimmed list.
 */
package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.util.Loggers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class BasicNodeActivityModelSet implements NodeActivityModelSet {

	
    private static final Logger LOG = Loggers.getLogger(BasicNodeActivityModelSet.class);

    
    private NodeRecord nodeRecord;

    /** most recent report first; older reports are dropped once they expire */
    private List<MachineLoadReport> recentMachineLoads = new ArrayList<MachineLoadReport>();
    
    /**
     * Workrate reports, newest first, trimmed in the same way as the machine loads.
     */
    private List<WorkrateReport> recentNodeWorkrates = new ArrayList<WorkrateReport>();
    
    public BasicNodeActivityModelSet(NodeRecord mr) {
        this.nodeRecord = mr;
    }

    @Override
    public NodeRecord getNodeRecord() {
        return nodeRecord;
    }
    
    
    /** View onto the recent reports of this node; returns null while no
     * report is known. Is informed when new reports arrive so that subclasses
     * can reset derived values.
     */ 
    public abstract class NodeActivityModelFacadeAbstract implements NodeActivityModel {
        
        public NodeActivityModelFacadeAbstract() {
        }

        @Override
        public NodeRecord getNodeRecord() {
            return BasicNodeActivityModelSet.this.getNodeRecord();
        }
        
        @Override
        public WorkrateReport getNodeWorkrate() {
            // Answers null for an empty list here, so the NonEmpty methods of subclasses may index
            // the list without checking.
            if (recentNodeWorkrates.isEmpty()) return null;
            else return getNodeWorkrateNonEmpty();  
        }
        
        protected abstract WorkrateReport getNodeWorkrateNonEmpty();


        @Override
        public MachineLoadReport getMachineLoad() {
            if (recentMachineLoads.isEmpty()) return null;
            return getMachineLoadNonEmpty();
        }
        
        protected abstract MachineLoadReport getMachineLoadNonEmpty();

        /**
         * Hooks called after a report list changes; they are empty here, so views without derived
         * values need not override them.
         */
        void updateOnWorkrate() {
        }

        void updateOnMachineLoad() {
        }
        
    }
    
    public abstract class NodeActivityModelFacadeAbstractCaching extends NodeActivityModelFacadeAbstract {
        
        /**
         * A null cache means recompute on the next read; a recomputation that itself returns null
         * is therefore repeated on every read.
         */
        private WorkrateReport cachedWorkrate = null;
        private MachineLoadReport cachedMachineLoad = null;
        
        public NodeActivityModelFacadeAbstractCaching() {
            super();
        }
        
        @Override
        public synchronized WorkrateReport getNodeWorkrateNonEmpty() {
            if (cachedWorkrate==null) {
                cachedWorkrate = recomputeWorkrateNonEmpty();
            }
            return cachedWorkrate;
        }
        
        @Override
        public synchronized MachineLoadReport getMachineLoadNonEmpty() {
            if (cachedMachineLoad==null) {
                cachedMachineLoad = recomputeMachineLoadNonEmpty();
            }
            return cachedMachineLoad;
        }
        
        /**
         * Only reached through the NonEmpty getters above, so the matching list has at least one
         * report.
         */
        protected abstract WorkrateReport recomputeWorkrateNonEmpty();
        protected abstract MachineLoadReport recomputeMachineLoadNonEmpty();
        
        @Override
        public void updateOnWorkrate() {
            cachedWorkrate = null;
        }

        @Override
        public void updateOnMachineLoad() {
            cachedMachineLoad = null;
        }
    }
    
    
    /**
     * Reads index 0 of each list, the newest report of each kind.
     */
    NodeActivityModelFacadeAbstract lastKnown = new NodeActivityModelFacadeAbstract() {
        @Override
        public synchronized WorkrateReport getNodeWorkrateNonEmpty() {
            return recentNodeWorkrates.get(0);
        }
        
        @Override
        public synchronized MachineLoadReport getMachineLoadNonEmpty() {
            synchronized (BasicNodeActivityModelSet.this) {
                return recentMachineLoads.get(0);
            }
        }
    };
    
    @Override
    public NodeActivityModelFacadeAbstract activityLastKnown() {
        return lastKnown;
    }

    
    /**
     * Workrate is the roller's merge of every report still in the list. Machine load is just the
     * newest, as in lastKnown, but held in the cache until the next machine load update.
     */
    NodeActivityModelFacadeAbstract rolledUp = new NodeActivityModelFacadeAbstractCaching() {
        @Override
        protected WorkrateReport recomputeWorkrateNonEmpty() {
            synchronized (BasicNodeActivityModelSet.this) {
                return getWorkrateRoller().makeRollUp(recentNodeWorkrates);
            }
        }
        @Override
        protected MachineLoadReport recomputeMachineLoadNonEmpty() {
            synchronized (BasicNodeActivityModelSet.this) {
                return recentMachineLoads.get(0);
            }
        }
    };

    @Override
    public NodeActivityModelFacadeAbstract activityRolledUp() {
        return rolledUp;
    }
    
    
    @Override
    public NodeActivityModelFacadeAbstract activityPredicted() {
        // just returns rolled up activity for now
        return rolledUp;
    }

    
    /**
     * Period given to this set's WorkrateRoller, which builds the roll-up and decides expiry
     * below.
     */
    public static final int WORKRATE_ROLL_PERIOD = 3*1000;
    
    private WorkrateRoller roller = new WorkrateRoller(WORKRATE_ROLL_PERIOD);

    public WorkrateRoller getWorkrateRoller() {
        return roller;
    }

    
    /**
     * Puts the new report first, then walks the older ones from newest to oldest. The first one
     * that the roller says can expire against the new report's receipt time is removed, along with
     * every later, older report. With [new, A, B, C], if A may stay but B can expire, the list
     * becomes [new, A]. The first next() skips the new report, so it is never removed and the list
     * is non-empty afterwards.
     */
    public synchronized void updateOnWorkrate(WorkrateReport report) {
        recentNodeWorkrates.add(0, report);
        Iterator<WorkrateReport> wri = recentNodeWorkrates.iterator();
        wri.next();
        boolean expired = false;
        
        // drops the first expired report and everything older than it
        while (wri.hasNext()) {
            WorkrateReport wr = wri.next();
            if (expired) {
                wri.remove();
            } else { 
                if (getWorkrateRoller().canExpire(report.getReportReceiptTime(), wr.getReportReceiptTime())) {
                    expired = true;
                    wri.remove();
                }
            }
        }
        // Clears cached views only after trimming, so the next read rolls up the current list.
        // rolledUp is told twice, since activityPredicted returns it too.
        activityLastKnown().updateOnWorkrate();
        activityRolledUp().updateOnWorkrate();
        activityPredicted().updateOnWorkrate();
    }
        
    /**
     * Same insertion and trimming as updateOnWorkrate, applied to machine load receipt times.
     */
    public synchronized void updateOnMachineLoad(MachineLoadReport report) {
        recentMachineLoads.add(0, report);
        Iterator<MachineLoadReport> wri = recentMachineLoads.iterator();
        wri.next();
        boolean expired = false;
        
        while (wri.hasNext()) {
            MachineLoadReport wr = wri.next();
            if (expired) {
                wri.remove();
            } else { 
                if (getWorkrateRoller().canExpire(report.getReportReceiptTime(), wr.getReportReceiptTime())) {
                    expired = true;
                    wri.remove();
                }
            }
        }
        activityLastKnown().updateOnMachineLoad();
        activityRolledUp().updateOnMachineLoad();
        activityPredicted().updateOnMachineLoad();
    }
    
    
}
