/*
 * Tracks a group of nodes by keeping, per node id, its record and its NodeActivityModelSet, and
 * keeps three group-wide models over them: last known, recently rolled up, and predicted, which a
 * subclass supplies. Changes arrive through add, remove, preUpdate and postUpdate. add and remove
 * update both maps first; all four methods then forward the same call to each of the three models
 * in turn. For a new report, preUpdate must see the node's activity before it takes the report and
 * postUpdate after, because the models take old values out in the first step and put new ones in
 * during the second.
 */
package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Can be used to get information about the a group of nodes. The group can be
 * anything, such as all nodes in a machine, that started after a given time
 * etc.
 */
public abstract class AbstractNodeGroupActivityModelSet implements NodeGroupActivityModelSet {

	@SuppressWarnings("unused")
	private static final Logger LOG = Loggers.getLogger(AbstractNodeGroupActivityModelSet.class);
	
    String name; 
    
    /** Creates a new collection of NodeGroupActivityModels
     * @param name a label for the kind of group being tracked
     */
    public AbstractNodeGroupActivityModelSet(String name) {
        super();
        this.name = name;
    }

    @Override
    public String toString() {
            // includes .name to differentiate multiple instances of this group
            return getClass()+"["+name+";"+knownAddresses+"]";
    }
    


    
    /**
     * Subclasses define which node records belong to the group.
     */
    public abstract boolean accepts(NodeRecord mele); 
    
    /**
     * Per-node activity keyed by node id, kept in step with knownAddresses by add and remove; the
     * group models read it whenever they rebuild their aggregates.
     */
    protected Map<NodeId, NodeActivityModelSet> groupActivity = new ConcurrentHashMap<NodeId, NodeActivityModelSet>();
    
    /** Returns map from contained node ids to their activity.
     */
    public Map<NodeId, ? extends NodeActivityModelSet> getAllActivity() {
            // Returns the live map itself, so callers see later additions and removals.
            return groupActivity;
    }
    
    public NodeActivityModelSet getActivity(NodeId address) {
            return groupActivity.get(address);
    }

    
    /**
     * Called on first use through getGroupBehaviourPredicted rather than during construction.
     */
    protected abstract BasicNodeGroupActivityModel newPredictiveModel(); 

    
    protected BasicNodeGroupActivityModel activityLastKnown = new BasicNodeGroupActivityModel("lastKnown", this) {
        @Override
        protected NodeActivityModel selectModel(NodeActivityModelSet container) {
            return container.activityLastKnown();
        }
    };
    
    protected BasicNodeGroupActivityModel activityRecentRolled = new BasicNodeGroupActivityModel("recentRolled", this) {
        @Override
        protected NodeActivityModel selectModel(NodeActivityModelSet container) {
            return container.activityRolledUp();
        }
    };   

    private BasicNodeGroupActivityModel activityPredicted;
    
    /**
     * Base for predicted models: aggregates each node's activityPredicted view; subclasses hand
     * one back from newPredictiveModel.
     */
    public static abstract class PredictiveNodeGroupActivityModelAbstract extends BasicNodeGroupActivityModel {
        public PredictiveNodeGroupActivityModelAbstract(AbstractNodeGroupActivityModelSet groupInfo) {
                super("predictive", groupInfo);
        }

        @Override
        protected NodeActivityModel selectModel(NodeActivityModelSet container) {
                return container.activityPredicted();
        }
    }
    
    private BasicNodeGroupActivityModel[] allActivityModels ;
    
    /**
     * Built on the first call and then reused. Building it also creates the predicted model, so
     * every fan-out below reaches all three models.
     */
    protected BasicNodeGroupActivityModel[] getAllActivityModels() {
        if (allActivityModels==null) {
            allActivityModels = new BasicNodeGroupActivityModel[] {activityLastKnown, activityRecentRolled, getGroupBehaviourPredicted()};
        }
        return allActivityModels;
    }
    

    @Override
    public NodeGroupActivityModel getGroupBehaviourLastKnown() {
        return activityLastKnown;
    }

    @Override
    public NodeGroupActivityModel getGroupBehaviourRecentRolled() {
        return activityRecentRolled;
    }

    @Override
    public BasicNodeGroupActivityModel getGroupBehaviourPredicted() {
        if (activityPredicted==null) activityPredicted = newPredictiveModel();
        return activityPredicted;
    }

    /**
     * Treats the period as milliseconds: 50 messages over 2000 gives 50*1000/2000 = 25.0 per
     * second. A zero or negative period logs a warning and gives 0 instead of dividing.
     */
    protected static double normalise(double count, long period) {
        if (period<=0) {
            LOG.warning("period too small in NodeGroupActivityInfo");
            return 0;
        }
        return count*1000.0 / (double)period;
    }

    
    
    
    /**
     * Member records keyed by the record's own address, as put there by add.
     */
    Map<NodeId, NodeRecord> knownAddresses = new ConcurrentHashMap<NodeId, NodeRecord>();
    
    /** The group contains exactly all nodes that have been added to it 
     */
    public Map<NodeId, NodeRecord> getKnownAddresses() {
            return knownAddresses;
    }
    

    public boolean knowsAddress(NodeId address) {
        return knownAddresses.containsKey(address);
    }

    /**
     * Replaces any earlier entry for the same address in both maps, then tells each group model.
     */
    protected void add(NodeRecord mnle, NodeActivityModelSet wr) {
        knownAddresses.put(mnle.getAddress(), mnle);
        groupActivity.put(mnle.getAddress(), wr);
        for (BasicNodeGroupActivityModel m : getAllActivityModels()) {
            m.add(mnle, wr);
        }
    }
    
    
    /**
     * Removes the node from both maps by its record's address before anything else. If either map
     * lacked it, the models are left untouched; with assertions enabled an AssertionError is
     * thrown instead.
     */
    protected void remove(NodeActivityModelSet wr) {
        NodeRecord removed = knownAddresses.remove(wr.getNodeRecord().getAddress());
        NodeActivityModelSet oldWorkrate = groupActivity.remove(wr.getNodeRecord().getAddress());
        if (removed==null || oldWorkrate==null) {
            assert false : "node removed but never added, to "+this; 
            return;
        }
            
        for (BasicNodeGroupActivityModel m : getAllActivityModels()) {
            m.remove(wr);
        }
    }
    
    protected void preUpdate(NodeActivityModelSet oldWorkrate, MachineLoadReport r) {
        for (BasicNodeGroupActivityModel m : getAllActivityModels()) {
            m.preUpdate(oldWorkrate, r);
        }
    }
    protected void postUpdate(NodeActivityModelSet newWorkrate, MachineLoadReport r) {
        for (BasicNodeGroupActivityModel m : getAllActivityModels()) {
            m.postUpdate(newWorkrate, r);
        }
    }
    
    
    /**
     * Must run while the node's activity still holds its old report, so each model can take that
     * report's queue length out before postUpdate adds the new one.
     */
    protected void preUpdate(NodeActivityModelSet oldWorkrate, WorkrateReport r) {
        for (BasicNodeGroupActivityModel m : getAllActivityModels()) {
            m.preUpdate(oldWorkrate, r);
        }
    }
    protected void postUpdate(NodeActivityModelSet newWorkrate, WorkrateReport r) {
        for (BasicNodeGroupActivityModel m : getAllActivityModels()) {
            m.postUpdate(newWorkrate, r);
            // At FINER level, also logs each model's message-rate average and count after the
            // update.
            if (LOG.isLoggable(Level.FINER))
                LOG.finer("foo post-update "+m+" msgs/sec in "+m.aggregateMsgsPerSec.getAverage()
                    +" x "+m.aggregateMsgsPerSec.getCount());
        }
    }


}
