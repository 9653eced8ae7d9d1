package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.stats.AbstractNodeGroupActivityModelSet;
import com.soltator.monterey.control.stats.BasicNodeActivityModelSet;
import com.soltator.monterey.control.stats.BasicNodeGroupActivityModel;
import com.soltator.monterey.control.stats.GlobalNodeGroupActivityModelSet;
import com.soltator.monterey.control.stats.NodeActivityModelSet;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.stats.NodeSubGroupActivityModelSet;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.condition.Filter;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages predictive activity for the entire CDM network.
 */
@SuppressWarnings("deprecation")
public final class CdmGlobalNodeGroupActivityModelSet extends GlobalNodeGroupActivityModelSet implements NodeGroupActivityModelSet.WithSubGroupsAndNetworkInfo {

    /**
     * Must be set before adjustForExpectedRemoval is called, because that method dereferences it
     * directly. Adjustments accept null here.
     */
    private @Nullable("unless explicitly set") CdmNetworkInfo networkInfo = null;

    public CdmGlobalNodeGroupActivityModelSet(String name) {
        super(name);
    }

    @Override
    public void setCdmNetworkInfo(CdmNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    @Override
    public CdmNetworkInfo getCdmNetworkInfo() {
        return networkInfo;
    }

    private final static Logger LOG = Loggers.getLogger(CdmGlobalNodeGroupActivityModelSet.class);

    /**
     * Returns a node activity info that will calculate predicted behaviour from a list of 
     * instances of {@link Adjustment}.
     */
    @Override
    public BasicNodeActivityModelSet newNodeActivityInfo(NodeRecord nodeRecord) {
        return new CdmNodeActivityModelSet(nodeRecord, this, this);
    }
    
    @Override
    protected NodeSubGroupActivityModelSet newSubgroup(String name, Filter<NodeRecord> accept) {
        return new NodeSubGroupActivityModelSet(name, this, accept) {
            @Override
            protected BasicNodeGroupActivityModel newPredictiveModel() {
                // Built with the outer set so that subgroup predictions use the same adjustments
                // and network info.
                return new CdmPredictiveNodeGroupActivityModel(this, CdmGlobalNodeGroupActivityModelSet.this);
            }
        };
    }
    
    @Override
    protected BasicNodeGroupActivityModel newPredictiveModel() {
        return new CdmPredictiveNodeGroupActivityModel(this, this);
    }
    
    /**
     * Returns null for an unknown node. The cast fails if the node's predicted model was not
     * created by CdmNodeActivityModelSet.
     */
    protected CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 getPredictiveNodeModel(NodeId nodeId) {
        NodeActivityModelSet activity = getActivity(nodeId);
        if (activity==null) return null;
        return (CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1) activity.activityPredicted();
    }
    
    /**
     * Keyed by transitionId. Lookups run without the lock. Check-then-put and iteration run under
     * synchronized(adjustments) so they stay atomic against each other.
     */
    private final Map<String,Adjustment> adjustments = new ConcurrentHashMap<String,Adjustment>();
    
    /**
     * Returns false and keeps the existing entry when the id is already present, including an
     * adjustment that ended less than 10 seconds ago and has not yet been cleaned up.
     */
    protected boolean addAdjustmentLocally(Adjustment adj) {
        synchronized(adjustments) {
            if (adjustments.containsKey(adj.transitionId)) {
                // TODO throw an exception?
                return false;
            }
            adjustments.put(adj.transitionId,adj);
            return true;
        }
    }

    /**
     * Abandoning is handled the same way as completion: the adjustment is only marked ended, not
     * removed at once.
     */
    public void abandonTransition(String migrationId) {
        preRemoveAdjustment(migrationId);
    }
    
    /**
     * Only stamps the end time. This adjustment stays registered until a later cleanup finds it
     * over 10 seconds old. Cleanup runs only from here, so an ended entry lingers until another
     * transition ends.
     */
    protected void preRemoveAdjustment(String transitionId) {
        Adjustment adj = adjustments.get(transitionId);

        if (adj==null) {
            LOG.warning("Unknown adjustment for ID "+transitionId);
            return;
        }
        adj.endTime = System.currentTimeMillis();
        
        cleanupOldAdjustments();
    }
    
    private void cleanupOldAdjustments() {
        synchronized (adjustments) {
            for (Adjustment adj : adjustments.values()) {
                // Example: an adjustment that ended at t=1000ms is removed only by a cleanup after
                // t=11000ms. Active entries, whose endTime is Long.MAX_VALUE, never match.
                // Removing during iteration is allowed by ConcurrentHashMap's iterators.
                if (adj.endTime < System.currentTimeMillis()-10000) {
                    adjustments.remove(adj.transitionId);
                }
            }
        }
    }
    
    // -----------------------------------------------------------------
    
    /**
     * Now for some ugly code!
     * 
     * When a new lpp or mr is brought online, add it to the subgroups it is expected to be part
     * of (again, so that these stats are ready when it attaches!).
     * 
     * TODO This is ugly in several ways.
     * 1. It has to know which subgroups it is part of
     * 2. Marking dirty in this way is something that the abstract/base class should do, but it
     *    doesn't. It is a big pain to implement this in the CDM place though, given design.
     * 3. It is specific to handling LPPs and mediators. I wonder if wiser design knowledge would
     *    save the day!
     * 
     * A failure of responsibility span wrt node group activity!
     */
    public void adjustForExpectedAddition(NodeRecord nodeToAdd) {
        // Only subgroups whose filter accepts the record get the expected addition, even though
        // the node is not attached yet.
        for(AbstractNodeGroupActivityModelSet child: getSubgroupViews()) {
            if (((NodeSubGroupActivityModelSet)child).accepts(nodeToAdd)) {
                ((CdmPredictiveNodeGroupActivityModel)((NodeSubGroupActivityModelSet)child).getGroupBehaviourPredicted()).adjustForExpectedAddition(nodeToAdd);
            }
        }
    }

    public void adjustForExpectedRemoval(NodeRecord nodeToRemove) {
        // A missing model only logs a warning; the old target and the subgroups are still updated.
        CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 nodeModel = getPredictiveNodeModel(nodeToRemove.getAddress());
        if (nodeModel==null) {
            LOG.warning("no activity info for removal of node "+nodeToRemove);
        } else {
            nodeModel.addAdjustment(new NodeRevertingAdjustment(getCdmNetworkInfo(), nodeToRemove.getAddress()));
        }

        // also need to mark the old target's activity as needing revalidation
        NodeId target = getCdmNetworkInfo().getTargetRouter(nodeToRemove.getAddress());
        if (target != null) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("marking old target "+target+" as needing revalidation, on removal of "+nodeToRemove);
            CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 targetModel = getPredictiveNodeModel(target);
            // The old target's workrate is recalculated because its load from this node is
            // expected to go away.
            if (targetModel!=null) targetModel.updateOnWorkrate();
        } else {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("no old target found, on removal of "+nodeToRemove);
        }
        
        for(AbstractNodeGroupActivityModelSet child: getSubgroupViews()) {
            if (((NodeSubGroupActivityModelSet)child).accepts(nodeToRemove)) {
                ((CdmPredictiveNodeGroupActivityModel)((NodeSubGroupActivityModelSet)child).getGroupBehaviourPredicted()).adjustForExpectedRemoval(nodeToRemove);
            }
        }
    }


    // -----------------------------------------------------------------
    // bit ugly?! At least these ones are re-useable ...
    
    /**
     * Adjusts a {@link CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1} by the expected shift of work that will be 
     * caused when segment handover is completed (i.e. before the event of handover actually begins). 
     * To invoke this, put a node activity info into the global activity manager that can switch to using 
     * this adjuster, at the point that handoverBegin() is called - and switch it back to "normal prediction"
     * once handover complete (in that case also be sure to calc predicted node group behaviour
     * so it updates).
     */
    public void adjustForSegmentTransitionExpected(String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
        addSegmentTransitionAdjustmentIfNecessary(segmentName, oldMediator, newMediator, migrationId);
    }
    
    public void adjustForSegmentTransitionBegin(String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
        addSegmentTransitionAdjustmentIfNecessary(segmentName, oldMediator, newMediator, migrationId);
    }
    
    /**
     * The Expected and Begin calls share a migrationId, so the second call stops at the duplicate
     * check. Order: register, notify all adjustments, seed deltas from the old model, attach to
     * both models, recalculate, then mark groups dirty.
     */
    protected void addSegmentTransitionAdjustmentIfNecessary(String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
        SegmentTransitionAdjustment adj = new SegmentTransitionAdjustment(getCdmNetworkInfo(),segmentName,oldMediator,newMediator,migrationId);
        
        if (!addAdjustmentLocally(adj)) return; // already a transition in progress
        
        // The new adjustment is already in the map, so it receives its own handover notification
        // as well.
        synchronized (adjustments) {
            for (Adjustment old : adjustments.values()) {
                old.updateOnSegmentHandover(segmentName,oldMediator,newMediator,migrationId);
            }
        }
        
        // Either model may be null for an unknown node. Each side is handled on its own, and
        // initDeltas can receive null.
        CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 oldMA = getPredictiveNodeModel(oldMediator);
        CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 newMA = getPredictiveNodeModel(newMediator);
        
        // start caching these node activity models now for subsequent fast retrieval
        adj.initDeltas(oldMA);
        
        if (oldMA==null) {
            LOG.warning("no activity info for old mediator "+oldMediator+" on transition of "+segmentName+" to "+newMediator+" ("+migrationId+")");
        } else {
            oldMA.addAdjustment(adj);
        }
        if (newMA==null) {
            LOG.warning("no activity info for new mediator "+newMediator+" on transition of "+segmentName+" from "+oldMediator+" ("+migrationId+")");
        } else {
            newMA.addAdjustment(adj);
        }
        
        // Recalculation happens only after both models hold the adjustment, so each recomputes
        // with the shifted work already included.
        if (oldMA!=null) {
            // force a model re-calculation of workrate, because we have a new adjustement
            oldMA.updateOnWorkrate();
            oldMA.updateOnMachineLoad();
        }
        if (newMA!=null) {
            // force a model re-calculation of workrate, because we have a new adjustement
            newMA.updateOnWorkrate();
            newMA.updateOnMachineLoad();
        }
        
        // The global group and every subgroup that knows either node must recompute, since their
        // totals include these nodes.
        getGroupBehaviourPredicted().dirty();
        for(AbstractNodeGroupActivityModelSet child : getSubgroupViews()) {
            if (child.knowsAddress(oldMediator) || child.knowsAddress(newMediator)) {
                child.getGroupBehaviourPredicted().dirty();
            }
        }
    }

    /**
     * Keeps the adjustment for about 10 more seconds; see preRemoveAdjustment.
     */
    public void adjustForSegmentTransitionCompleted(String handoverId) {
        preRemoveAdjustment(handoverId);
    }
    
    // -----------------------------------------------------------------
    // and more of the same!! I really don't like this =(

    public void adjustForRouteTransitionExpected(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
        addRouteTransitionAdjustmentIfNecessary(nodeBeingReRouted, oldRouter, newRouter, switchoverId);
    }
    
    public void adjustForRouteTransitionBegin(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
        addRouteTransitionAdjustmentIfNecessary(nodeBeingReRouted, oldRouter, newRouter, switchoverId);
    }
    
    /**
     * Same order and duplicate rule as the segment variant, applied to the old and new routers.
     */
    protected void addRouteTransitionAdjustmentIfNecessary(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
        RouteTransitionAdjustment adj = new RouteTransitionAdjustment(getCdmNetworkInfo(),nodeBeingReRouted,oldRouter,newRouter,switchoverId);
        
        if (!addAdjustmentLocally(adj)) return;
        
        synchronized (adjustments) {
            for (Adjustment old : adjustments.values()) {
                old.updateOnRouteSwitchover(nodeBeingReRouted,oldRouter,newRouter,switchoverId);
            }
        }

        CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 oldRA = getPredictiveNodeModel(oldRouter);
        CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 newRA = getPredictiveNodeModel(newRouter);

        // start caching these node activity models now for subsequent fast retrieval
        adj.initDeltas(oldRA);
        
        if (oldRA==null) {
            LOG.warning("no activity info for old router "+oldRouter+" on transition of "+nodeBeingReRouted+" to "+newRouter+" ("+switchoverId+")");
        } else {
            oldRA.addAdjustment(adj);
        }
        if (newRA==null) {
            LOG.warning("no activity info for new router "+newRouter+" on transition of "+nodeBeingReRouted+" from "+oldRouter+" ("+switchoverId+")");
        } else {
            newRA.addAdjustment(adj);
        }
        
        if (oldRA!=null) {
            // force a model re-calculation of workrate, because we have a new adjustement
            oldRA.updateOnWorkrate();
            oldRA.updateOnMachineLoad();
        }
        if (newRA!=null) {
            // force a model re-calculation of workrate, because we have a new adjustement
            newRA.updateOnWorkrate();
            newRA.updateOnMachineLoad();
        }
        
        getGroupBehaviourPredicted().dirty();
        for(AbstractNodeGroupActivityModelSet child : getSubgroupViews()) {
            if (child.knowsAddress(oldRouter) || child.knowsAddress(newRouter)) {
                child.getGroupBehaviourPredicted().dirty();
            }
        }
    }

    public void adjustForRouteTransitionCompleted(String switchoverId) {
        preRemoveAdjustment(switchoverId);
    }
    
    @Override
    public void onNodeReverted(NodeRecord nodeToRevert) {
        // Base reversion runs first. Every registered adjustment, active or recently ended, is
        // then notified under the lock.
        super.onNodeReverted(nodeToRevert);

        synchronized (adjustments) {
            for (Adjustment old : adjustments.values()) {
                old.updateOnNodeReverted(nodeToRevert.getNodeId());
            }
        }
    }
}
