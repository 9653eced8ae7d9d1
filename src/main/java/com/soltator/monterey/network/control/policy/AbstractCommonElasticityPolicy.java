/*
 * Runs one elasticity check over a pool of nodes. checkAndApplyOn takes the network's transaction
 * lock and keeps only the dirty nodes that are in the pool and not adjusting. It then hands them
 * to growPool, then shrinkPoolInternal, then balancePool, and stops at the first of these that
 * acts. Subclasses decide growing and shrinking, while balancing is done here from the source's
 * workrates and from watermarks read fresh on each check. The volatile active and disposed flags
 * gate the checks, and a disposed policy cannot be started again.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Common frame of the elasticity policies over one pool of nodes: each check, under the network's
 * transaction lock, first tries to grow the pool, else to shrink it, and if neither was done
 * balances the pool by moving items off nodes above the node high-water mark onto the coldest
 * nodes.
 * <p>
 * The pool, its data and its actions come from the {@link LegacyPolicySourceAndActor}; the
 * watermarks from its configuration. Negative workrates mark nodes and items subject to a recent
 * adjustment (such as a transition in progress): they are never moved nor chosen.
 */
public abstract class AbstractCommonElasticityPolicy<ItemOnNode> implements LegacyPolicy {

    private final String name;
    private final LegacyPolicySourceAndActor<ItemOnNode> source;
    
    /**
     * Finds target nodes within the same pool through the same source; balancePool and
     * isNodeBacklogTooHigh both go through it.
     */
    protected final PolicyUtilForPool<ItemOnNode> nodeFinder;
    
    /** set once an attempt to grow (or shrink) was refused, so repeats log at a finer level */
    protected boolean loggedInfoCantGrow = false;
    protected boolean loggedInfoCantShrink = false;
    
    /** when a node was last found with too great a backlog; shrinking waits a while after it */
    protected long lastBacklogProblemTimeUtc = 0;
    
    /**
     * Volatile, so that start, suspend and dispose called from another thread are seen by the
     * thread running checks without any lock.
     */
    private volatile boolean active = false;
    private volatile boolean disposed = false;

    public AbstractCommonElasticityPolicy(String name, LegacyPolicySourceAndActor<ItemOnNode> source) {
        this.name = name;
        this.source = source;
        this.nodeFinder = new PolicyUtilForPool<ItemOnNode>(source);
    }
    
    /**
     * Runs the task holding the network's transaction lock (re-entrant, waiting for transitions to
     * complete), as the named policy.
     */
    public static void runWithMutex(String abbr, String descr, LegacyPolicySourceAndActor<?> provider, Runnable task) {
        // Every policy that uses this helper takes the same global, re-entrant scope, so the
        // elasticity and geography policies all run their checks under one lock.
        provider.runTransactionWithLockOnScope("policy-"+abbr+" ("+descr+")", provider, 
                LegacyDmn1NetworkInfo.BasicMutexScope.GLOBAL_LOCK_REENTRANCY_MUST_WAIT, task);
    }
    
    @Override
    public LegacyPolicySourceAndActor<ItemOnNode> getDataProvider() {
        return source;
    }
    
    WatermarksConfiguration getConfiguration() {
        return source.getConfigurationAsWatermarks();
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * The most items moved off one hot node in one balancing pass.
     */
    public abstract int getMaxMigrationsPerBalancingNode();
    
    /**
     * Grows the pool if it needs more nodes.
     * @param dirtyNodes nodes of the pool checked in this pass (not frozen by an adjustment)
     * @return true if the pool was grown
     */
    protected abstract boolean growPool(Collection<NodeId> dirtyNodes);
    
    /**
     * Shrinks the pool if it has too many nodes.
     * @param nonFrozenDirtyNodes nodes of the pool checked in this pass, from which nodes chosen for
     * release are removed
     * @return true if an attempt to shrink was made
     */
    protected abstract boolean shrinkPoolInternal(Set<NodeId> nonFrozenDirtyNodes);
    
    /**
     * True if the node's backlog is too great for it to take work; notes the time, so that
     * shrinking waits.
     */
    public boolean isNodeBacklogTooHigh(NodeId node) {
        boolean result = nodeFinder.isNodeBacklogTooHigh(node);
        if (result) lastBacklogProblemTimeUtc = System.currentTimeMillis();
        return result;
    }

    @Override
    public void checkAndApplyOn(final Collection<NodeId> dirtyNodes) {
        // A cheap check made before waiting for the lock, so a policy that is suspended or not yet
        // started never queues for it.
        if (!active) return;
        try {
            runWithMutex(source.getAbbr(), "elasticity of "+dirtyNodes.size()+" nodes", source, new Runnable() {
                @Override public void run() {
                    // re-checked, as suspend or dispose may come while waiting for the lock
                    if (active) checkAndApplyWithLock(dirtyNodes);
                }});
        } catch (RuntimeInterruptedException e) {
            // An interrupt is rethrown rather than logged, so the thread running checks can stop.
            throw e;
        } catch (RuntimeException e) {
            // the runner's thread must survive a failed check; the next event checks again
            DmnLoggers.POLICY.log(Level.WARNING, "policy "+name+" failed in check (continuing): "+e, e);
        }
    }
    
    private void checkAndApplyWithLock(Collection<NodeId> dirtyNodes) {
        Set<NodeId> pool = source.getPoolContents();
        Set<NodeId> nonFrozenDirtyNodes = new LinkedHashSet<NodeId>();
        // Example: with dirty nodes A, B and C, where C has left the pool and B reads -1
        // (adjusting), only A is passed on; the LinkedHashSet keeps the callers' order.
        for (NodeId node : dirtyNodes) {
            if (pool.contains(node) && source.getWorkrateByNode(node) >= 0) nonFrozenDirtyNodes.add(node);
        }
        
        // At most one kind of action per check: balancing runs only when neither growing nor
        // shrinking acted.
        if (growPool(nonFrozenDirtyNodes)) return;
        if (shrinkPoolInternal(nonFrozenDirtyNodes)) return;
        balancePool(nonFrozenDirtyNodes);
    }

    /**
     * For each node above the node high-water mark, moves up to
     * {@link #getMaxMigrationsPerBalancingNode()} of its items, largest first, each to the coldest
     * other node (one without too great a backlog) that may hold it. A move is made only if it
     * leaves the target at or below the node high-water mark and cooler than the hot node
     * becomes, so balancing never just moves the hot spot.
     * 
     * @return true if any item was moved
     */
    protected boolean balancePool(Collection<NodeId> candidates) {
        WatermarksConfiguration conf = getConfiguration();
        boolean moved = false;
        
        for (NodeId hot : candidates) {
            // An adjusting node reads negative and so is never above the mark; it is skipped here.
            double hotRate = source.getWorkrateByNode(hot);
            if (hotRate <= conf.nodeHighWaterMark) continue;
            
            Map<ItemOnNode, Double> items = source.makeWorkrateByItemMap(hot);
            if (items == null) continue;
            List<Map.Entry<ItemOnNode, Double>> sorted = new ArrayList<Map.Entry<ItemOnNode, Double>>(items.entrySet());
            // The comparator reverses the arguments, so items are sorted by workrate from largest
            // to smallest and the largest are tried first.
            Collections.sort(sorted, new Comparator<Map.Entry<ItemOnNode, Double>>() {
                @Override public int compare(Map.Entry<ItemOnNode, Double> o1, Map.Entry<ItemOnNode, Double> o2) {
                    return Double.compare(o2.getValue(), o1.getValue());
                }});
            
            int migrations = 0;
            for (Map.Entry<ItemOnNode, Double> item : sorted) {
                // Stops once the hot node's remaining figure, lowered after each move, is at or
                // below the mark, or once the per-node limit is reached.
                if (migrations >= getMaxMigrationsPerBalancingNode() || hotRate <= conf.nodeHighWaterMark) break;
                double itemRate = item.getValue();
                // Zero-rate items gain nothing by moving, and negative ones are adjusting; items
                // the source reports as in transition are skipped as well.
                if (itemRate <= 0 || !source.isItemMoveable(item.getKey())) continue;
                
                // The coldest node is looked up again for each item; if there is none, the pass
                // for this hot node ends rather than only this item.
                NodeId target = nodeFinder.findColdestNodeExcluding(Collections.singleton(hot));
                if (target == null) break;
                double targetRate = source.getWorkrateByNode(target);
                // Example with a node high-water mark of 100: hot node at 150, item at 30, target
                // at 60. The target would reach 90, which is within 100 and below 150-30=120, so
                // the item moves. The hot node now counts 120, still above the mark, so the next
                // item is tried. A target at 80 would reach 110, and that item would be skipped.
                if (targetRate + itemRate > conf.nodeHighWaterMark || targetRate + itemRate >= hotRate - itemRate) continue;
                NodeRecord targetRecord = source.getNodeRecord(target);
                // When the target's record is unknown, only the location check is skipped, not the
                // move.
                if (targetRecord != null && !source.isItemAllowedIn(item.getKey(), targetRecord.getMontereyLocation())) continue;
                
                DmnLoggers.POLICY.info(MessageFormat.format("policy "+source.getAbbr()+" balancing: moving ''{0}'' ({1,number,#.##}) from {2} ({3,number,#.##}) to {4} ({5,number,#.##}), node high-water mark {6,number,#.##}",
                        item.getKey(), itemRate, source.getNodeName(hot), hotRate, source.getNodeName(target), targetRate, conf.nodeHighWaterMark));
                source.moveOver(item.getKey(), hot, target);
                // Only the local figure is lowered; the source's rates are not read again for this
                // hot node during the pass.
                hotRate -= itemRate;
                migrations++;
                moved = true;
            }
        }
        return moved;
    }
    
    @Override
    public void start() {
        // A disposed policy cannot be restarted, whereas a suspended one can be started again.
        if (disposed) throw new IllegalStateException("policy "+name+" already disposed");
        active = true;
    }

    @Override
    public void suspend() {
        active = false;
    }

    @Override
    public void dispose() {
        disposed = true;
        // Clearing active as well means a check that is already waiting for the lock does nothing
        // once it gets it.
        active = false;
    }
    
    /**
     * The watermarks are read from the source on each check, so there is nothing to re-read; the
     * next refusal to grow or shrink is logged at INFO again.
     */
    @Override
    public void updateConfiguration() {
        loggedInfoCantGrow = false;
        loggedInfoCantShrink = false;
    }
    
    /**
     * Takes the basic watermark configuration from a watermark (or inter-geography) policy
     * configuration and gives it to the source, which must be a {@link PoolPolicySourceAndActor}.
     */
    @Override
    public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
        // Throws before anything changes when the configuration has no basic part, so the wrong
        // kind of configuration leaves the old watermarks in place.
        BasicWatermarkPolicyConfiguration basic = PoolPolicySourceAndActor.getBasicConfiguration(config);
        if (basic == null) {
            throw new IllegalArgumentException("Policy "+name+" needs a basic watermark configuration, but got "+config);
        }
        if (!(source instanceof PoolPolicySourceAndActor)) {
            throw new UnsupportedOperationException("Policy "+name+" cannot change the configuration of its source "+source);
        }
        ((PoolPolicySourceAndActor<?>) source).setConfiguration(basic);
        updateConfiguration();
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+name+"]";
    }
}
