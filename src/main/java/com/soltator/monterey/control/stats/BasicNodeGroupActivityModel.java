/*
 * Aggregates, across a group, one chosen view of each node's activity. It keeps two averages keyed
 * by node address, machine CPU load and inbound messages per second, and one unkeyed maximum of
 * comms queue length. The owning group keeps these current incrementally by calling remove,
 * preUpdate and postUpdate with each change. Each aggregate also has a recompute method that
 * rebuilds it from every node in the group.
 */
package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.control.workrate.basic.NodeCapacityItem;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/** Abstract implementation of NodeGroupActivityModel, aggregating the activity
 * of all nodes in a group. Concrete subclasses choose which per-node model
 * is aggregated by overriding selectModel().
 */
public abstract class BasicNodeGroupActivityModel 
implements NodeGroupActivityModel
{

    
    /**
     * The owning group; the aggregates and getNodes read its maps directly.
     */
    protected final AbstractNodeGroupActivityModelSet groupInfo;
    
    
    private String name;
    
    BasicNodeGroupActivityModel(String name, AbstractNodeGroupActivityModelSet groupInfo) {
        super();
        this.groupInfo = groupInfo;
        this.name = name;
        
        
        // Rebuilds the load average from every member. A node adds its adjusted Java CPU
        // percentage under the report's source address; nodes with no set, no selected view or no
        // machine load report are skipped.
        this.aggregateMachineLoad = new SetAverager("load of "+groupInfo) {
            @Override
            public void recompute() {
                for (Entry<NodeId, ? extends NodeActivityModelSet> pair : groupInfo.getAllActivity().entrySet()) {
                    if (pair.getValue()==null) continue;
                    NodeActivityModel model = selectModel(pair.getValue());
                    if (model==null) continue;
                    MachineLoadReport load = model.getMachineLoad();
                    if (load==null) continue;
                    add(load.getSourceNodeAddress(), 
                        load.getLoadData().getJavaCpuTimePercentageAdjusted());
                }
            }
        };
        
        // Rebuilds the message rate. A node counts only if its selected view has a workrate report
        // with a TotalMessageWorkrate item; the received count is normalised over the report
        // period, so 300 messages over 3000 gives 100.0.
        this.aggregateMsgsPerSec = new SetAverager("msgs/sec of "+groupInfo) {
            @Override
            public void recompute() {
                for (Entry<NodeId, ? extends NodeActivityModelSet> pair : groupInfo.getAllActivity().entrySet()) {
                    if (pair.getValue()==null) continue;
                    WorkrateReport report = selectModel(pair.getValue()).getNodeWorkrate();
                    if (report==null) continue;
                    TotalMessageWorkrateItem item = (TotalMessageWorkrateItem)report.getWorkrateItem("TotalMessageWorkrate");
                    if (item==null) continue;
                    add(report.getSourceNodeAddress(), 
                        AbstractNodeGroupActivityModelSet.normalise(item.getReceivedMessageCount(), report.getReportPeriodDuration()));
                }
            }
        };

    }

    @Override
    public String toString() {
        return getClass().getName()+"["+name+";"+groupInfo+"]";
    }



    
    /**
     * Picks which view of a node's activity this model reads; a view answers null for report kinds
     * the node has not sent yet.
     */
    protected abstract NodeActivityModel selectModel(NodeActivityModelSet container);

    
    @Override
    public Collection<NodeRecord> getNodes() {
	// Live view of the group's member records, not a copy.
	return groupInfo.knownAddresses.values();
    }

    @Override
    public NodeActivityModel getActivity(NodeId address) {
            // Null for a node outside the group.
            NodeActivityModelSet container = groupInfo.getActivity(address);
            if (container==null) return null;
            return selectModel(container);
    }

    
    @Override
    public Map<NodeId, ? extends NodeActivityModel> getAllActivity() {
        // A fresh map on each call, filled in the group map's iteration order at that moment;
        // changing it does not affect the group.
        Map<NodeId, NodeActivityModel> result = new LinkedHashMap<NodeId, NodeActivityModel>(); 
        for (Entry<NodeId, ? extends NodeActivityModelSet> pair : groupInfo.getAllActivity().entrySet()) {
            result.put(pair.getKey(), 
                       selectModel(pair.getValue()));
        }
        return result;
    }

    
    
    
    /**
     * Maximum of each member's aggregated queue length, read from the NodeCapacityItem of its
     * selected workrate report. It is not keyed by node, so an update must remove the exact value
     * it added earlier.
     */
    SetMaxer aggregateCommsQueueLength = new SetMaxer() {
        @Override
        public void recompute() {
                // Reset so that a value from a node no longer in the group does not survive the
                // rebuild.
                this.max = Double.MIN_VALUE;
                for (Entry<NodeId, ? extends NodeActivityModelSet> pair : groupInfo.getAllActivity().entrySet()) {
                    if (pair.getValue()==null) continue;
                    WorkrateReport r = selectModel(pair.getValue()).getNodeWorkrate();
                    if (r==null) continue;
                    NodeCapacityItem item = (NodeCapacityItem)r.getWorkrateItem("NodeCapacityItem");
                    if (item==null) continue;
                    add(item.getAggregatedQueueLength());
                }
            }
    };


    
    SetAverager aggregateMachineLoad; 
    @Override
    public SetAverager getMachineLoad() { return aggregateMachineLoad; }



    
    
    SetAverager aggregateMsgsPerSec;
    
    @Override
    public SetAverager getMsgsPerSecInbound() { return aggregateMsgsPerSec; }

    
    @Override
    public SetMaxer getCommsQueueLength() {
        return aggregateCommsQueueLength;
    }

    /** Called when a node joins the group; nothing is updated here.
     */
    protected synchronized void add(NodeRecord nodeRecord, NodeActivityModelSet blankActivity) {
    }
    
    /**
     * Takes the node's values out of each aggregate using what it reports now, so it must run
     * before the node's reports change.
     */
    protected synchronized void remove(NodeActivityModelSet activity) {
        NodeActivityModel activitySelected = selectModel(activity);
            
        // =-= MachineLoadReport
        
        MachineLoadReport machineLoad = activitySelected.getMachineLoad();
        if (machineLoad!=null) {
              aggregateMachineLoad.remove(machineLoad.getSourceNodeAddress(), machineLoad.getLoadData().getJavaCpuTimePercentageAdjusted());
        }
        
        // =-= WorkrateReport
        
        WorkrateReport nodeReport = activitySelected.getNodeWorkrate();
        // Without a workrate report, the node has nothing in the message or queue aggregates to
        // take out.
        if (nodeReport==null) {
            return; 
        }

        TotalMessageWorkrateItem total = (TotalMessageWorkrateItem)nodeReport.getWorkrateItem("TotalMessageWorkrate");
        NodeCapacityItem fooTotal = (NodeCapacityItem)nodeReport.getWorkrateItem("NodeCapacityItem");
        // postUpdate adds the rate and queue length only when both items are present, so removal
        // needs both too, which keeps the maximum's adds and removes in pairs.
        if (total==null || fooTotal==null) {
            return;
        }
        
        aggregateMsgsPerSec.remove(activity.getNodeRecord().getAddress(), 
        		AbstractNodeGroupActivityModelSet.normalise(total.getReceivedMessageCount(), nodeReport.getReportPeriodDuration()));
        

        aggregateCommsQueueLength.remove(fooTotal.getAggregatedQueueLength());

    }
        
    /**
     * Nothing to take out first: postUpdate replaces the node's load by address.
     */
    protected synchronized void preUpdate(NodeActivityModelSet oldActivity, MachineLoadReport r) {
    }

    protected synchronized void postUpdate(NodeActivityModelSet newActivity, MachineLoadReport r) {
        MachineLoadReport ar = selectModel(newActivity).getMachineLoad();
        if (ar!=null) {
                aggregateMachineLoad.replaceOrAdd(ar.getSourceNodeAddress(), ar.getLoadData().getJavaCpuTimePercentageAdjusted());
        }
    }
        
    /**
     * Removes the queue length of the report the node still holds, so the old value does not stay
     * in the unkeyed maximum once postUpdate adds the new one. Must run before the node's set
     * takes the new report.
     */
    protected synchronized void preUpdate(NodeActivityModelSet oldActivity, WorkrateReport r) {
        WorkrateReport ar = selectModel(oldActivity).getNodeWorkrate();
        if (ar!=null) {
                NodeCapacityItem oldTotal = (NodeCapacityItem)ar.getWorkrateItem("NodeCapacityItem");
                if (oldTotal!=null) {
                          aggregateCommsQueueLength.remove(oldTotal.getAggregatedQueueLength());
                }
        }
    }

    /**
     * Adds values only when the report has both items. The rate replaces the node's earlier entry
     * by source address, while the queue length goes into the maximum that preUpdate has already
     * cleared of the old value.
     */
    protected synchronized void postUpdate(NodeActivityModelSet newActivity, WorkrateReport r) {
        WorkrateReport ar = selectModel(newActivity).getNodeWorkrate();
        if (ar!=null) {
                TotalMessageWorkrateItem newTotal = (TotalMessageWorkrateItem)ar.getWorkrateItem("TotalMessageWorkrate");
                NodeCapacityItem newTotalFoo = (NodeCapacityItem)ar.getWorkrateItem("NodeCapacityItem");
                if (newTotal!=null && newTotalFoo!=null) {
                    double newRate = AbstractNodeGroupActivityModelSet.normalise(newTotal.getReceivedMessageCount(), ar.getReportPeriodDuration());
                    aggregateMsgsPerSec.replaceOrAdd(ar.getSourceNodeAddress(), newRate);
                    aggregateCommsQueueLength.add(newTotalFoo.getAggregatedQueueLength());
                }
        }
    }
    
    /**
     * Marks all three aggregates invalid; when they rebuild is up to SetAverager and SetMaxer.
     */
    public synchronized void dirty() {
        aggregateMsgsPerSec.invalidate();
        aggregateCommsQueueLength.invalidate();
        aggregateMachineLoad.invalidate();
    }


        
}
