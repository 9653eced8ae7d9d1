/*
 * Decides when a pool of nodes grows or shrinks by comparing the predicted workrate per node, with
 * one node held back as headroom, against the pool low- and high-water marks from the
 * configuration. growPool asks the data provider for a larger total when that rate reaches the
 * high-water mark, when an active pool is too small, or when nodes are backlogged and no node sits
 * below the low-water mark. shrinkPoolInternal picks the coldest nodes one at a time while the
 * rate stays under the low-water mark, moves their items to the coldest remaining nodes, and
 * releases each node that has no item left unmoved. Both use isPoolActive to decide how strict to
 * be. The loggedInfoCantGrow and loggedInfoCantShrink flags they update lower repeated outcome
 * messages from INFO to a finer level.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.TimeUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Elasticity policy that grows and shrinks the pool based on low- and high-water marks of pool workrate.
 */
public class WatermarkElasticityPolicy<ItemOnNode> extends AbstractCommonElasticityPolicy<ItemOnNode> {

    public static final String NAME = "Watermark Elasticity";
    public static final String NAME_NON_FOLLOWER = "Watermark Elasticity (Non-Follower) ";

    /** number of nodes left out when computing the pool rate with headroom */
    private final static int SCALE_BACK_HEADROOM = 1;
    /** an active pool is grown until it has more than this many nodes */
    private final static int SCALE_OUT_HEADROOM = 1;

    /**
     * Floor for shrinking an inactive pool; an active pool keeps one more node (see the shrink
     * loop condition), and pools of this size or smaller are never shrunk.
     */
    private final static int MIN_SIZE_WHEN_INACTIVE = 1;
    /**
     * Cap on items moved off a single cold node in one shrink call; items beyond it are counted as
     * immovable, so that node is not released this time.
     */
    private final static int MAX_MIGRATIONS_PER_SHRINKING_NODE = 4; 
    /**
     * The value returned by getMaxMigrationsPerBalancingNode.
     */
    private final static int MAX_MIGRATIONS_PER_BALANCING_NODE = 2; 
    
    public WatermarkElasticityPolicy(String name, LegacyPolicySourceAndActor<ItemOnNode> source) {
        super(name, source);
    }
    
    @Override
    public int getMaxMigrationsPerBalancingNode() { 
        return MAX_MIGRATIONS_PER_BALANCING_NODE; 
    }
    
    // -----
    
    /**
     * Decide to expand the pool
     * <p>
     * Only a non-empty pool that {@link #isPoolActive(boolean) is active} is grown; it grows if:
     * - the <em>predicted</em> workrate, spread over the pool less the scale-back headroom,
     * reaches the high-water mark;
     * - the pool has no more nodes than the scale-out headroom;
     * - or nodes are backlogged and no node has spare capacity
     * 
     * @param dirtyNodes nodes checked for backlog
     * @return if was able to expand the pool
     */
    @Override
    protected boolean growPool(Collection<NodeId> dirtyNodes) {
        // Predicted size and total are read once, so every figure below refers to the same
        // snapshot of the pool.
        int poolSize = getDataProvider().getPoolPredictedSize();
        // An empty pool is never grown here; isPoolActive(true) treats a pool whose item report is
        // unavailable as active, so growth is not blocked while a node is transitioning.
        if (poolSize == 0 || !isPoolActive(true)) {
            return false;
        }
        
        double poolTotal = getDataProvider().getPoolPredictedWorkrateTotal();
        double poolRate = poolTotal/poolSize;
        // Total spread over one node fewer than the pool; a one-node pool divides by 0.5 instead
        // of zero. Example: total 200 over 4 nodes gives poolRate 50 and headroomPoolRate 66.67;
        // total 10 on 1 node gives 20.
        double headroomPoolRate = poolTotal/((poolSize <= SCALE_BACK_HEADROOM || poolSize <= 0) ? 0.5 : poolSize-SCALE_BACK_HEADROOM);
        
        int minimumAdditionalNeeded = 0;
        
        // an active pool needs more nodes than the scale-out headroom
        if (isPoolActive(false) && poolSize <= SCALE_OUT_HEADROOM) {
            if (DmnLoggers.POLICY.isLoggable(Level.FINE))
                DmnLoggers.POLICY.fine("policy "+getDataProvider().getAbbr()+" growing by at least "+minimumAdditionalNeeded
                        +" because when active needs at least more than scale-back headroom of "+SCALE_BACK_HEADROOM);
            // With SCALE_OUT_HEADROOM 1 and one node, this asks for 1 more, giving a target of at
            // least 2.
            minimumAdditionalNeeded = SCALE_OUT_HEADROOM+1-poolSize;
        }

        // Counts only the dirty nodes passed in whose backlog the base class judges too high.
        int backloggedNodes = 0;
        for (NodeId dirtyNode : dirtyNodes)
            if (isNodeBacklogTooHigh(dirtyNode)) {
                backloggedNodes++;
            }
        if (backloggedNodes > 0) {
            if (DmnLoggers.POLICY.isLoggable(Level.FINER))
                DmnLoggers.POLICY.finer("policy "+getDataProvider().getAbbr()+" considering growing because there are backed up nodes");
            // backlog is ignored if the coldest node still has capacity
            NodeId coldest = nodeFinder.findColdestNodeExcluding(null);
            if (coldest != null) {
                double wr = getDataProvider().getWorkrateByNode(coldest);
                // A negative workrate does not count as spare capacity; only a coldest node
                // strictly below the low-water mark cancels the backlog reason.
                if (wr >= 0 && wr < getConfiguration().poolLowWaterMark) {
                    if (DmnLoggers.POLICY.isLoggable(Level.FINER))
                        DmnLoggers.POLICY.finer("policy "+getDataProvider().getAbbr()+" not using backlogged nodes as reason to grow, because "+coldest
                                +" has capacity (its workrate "+wr+")");
                    backloggedNodes = 0;
                }
            }
        }
        
        // Growth goes ahead if any one of the three reasons holds: a minimum size, remaining
        // backlog, or the headroom rate at or above the high-water mark.
        if (minimumAdditionalNeeded == 0 && backloggedNodes == 0 && headroomPoolRate < getConfiguration().poolHighWaterMark) {
            if (DmnLoggers.POLICY.isLoggable(Level.FINER))
                DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not growing; " +
                        "workrate {0,number,#.##} x {1} nodes is below high-water mark {2,number,#.##}",
                        poolRate, poolSize, getConfiguration().poolHighWaterMark));
            return false;
        }
        
        // aim for the midpoint of the watermarks
        double idealPoolRate = (getConfiguration().poolLowWaterMark + getConfiguration().poolHighWaterMark)/2;
        // Example: marks 20 and 60 give ideal rate 40; headroom rate 66.67 on 4 nodes gives
        // ceil(66.67*4/40) = ceil(6.67) = 7 nodes.
        int idealPoolSize = (int) Math.ceil(headroomPoolRate*poolSize/idealPoolRate);

        if (backloggedNodes > 0) {
            // Backlog alternative: backlogged count plus every node whose reported workrate is
            // non-null and no lower than -0.001. Example: 2 backlogged, rates 10, -5 and null
            // gives 2+1 = 3.
            int altIdealPoolSize = backloggedNodes;
            for (Double d : getDataProvider().makeWorkrateByNodeMap().values()) {
                if (d != null && d >= -0.001) {
                    altIdealPoolSize++;
                }
            }
            if (altIdealPoolSize > idealPoolSize) {
                if (DmnLoggers.POLICY.isLoggable(Level.FINE))
                    DmnLoggers.POLICY.fine("policy "+getDataProvider().getAbbr()+" growing; forcing ideal size to "+altIdealPoolSize
                            +" due to "+backloggedNodes+" at least backlogged nodes detected");
                idealPoolSize = altIdealPoolSize;
            }
        }
        // The minimum from the scale-out headroom always wins over a smaller computed target.
        if (idealPoolSize < poolSize+minimumAdditionalNeeded) idealPoolSize = poolSize+minimumAdditionalNeeded;
        // A target no larger than the current predicted size means there is nothing to request.
        if (idealPoolSize <= poolSize) {
            if (DmnLoggers.POLICY.isLoggable(Level.FINER))
                DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not growing; " +
                        "workrate {0,number,#.##} x {1} nodes (high-water mark {2,number,#.##}) suggests ideal size "+idealPoolSize,
                        poolRate, poolSize, getConfiguration().poolHighWaterMark));
            return false;
        }

        // completion of attempt to grow, noting also what effect there was
        if (DmnLoggers.POLICY.isLoggable(Level.FINER))
            DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" growing; requesting more nodes ("+idealPoolSize
                    +" total), beacuse current workrate ({0,number,#.##} x {1} nodes) is above high-water mark ({2,number,#.##}) or there is backlog/problem",
                    poolRate, poolSize, getConfiguration().poolHighWaterMark));
        // The request carries the desired total pool size, not an increment; the reply is the
        // total the provider will allow.
        int availableNodes = getDataProvider().requestMoreNodes(idealPoolSize);
        if (availableNodes == idealPoolSize) {
            DmnLoggers.POLICY.info(MessageFormat.format("policy "+getDataProvider().getAbbr()+" growing; successfully requested "+idealPoolSize
                    +" total nodes, beacuse current workrate ({0,number,#.##} x {1} nodes) is above high-water mark ({2,number,#.##}) or there is backlog/problem",
                    poolRate, poolSize, getConfiguration().poolHighWaterMark));
            // Full grant resets the flag, so the next denial is logged at INFO again.
            loggedInfoCantGrow = false;
        } else if (availableNodes < idealPoolSize) {
            // Only the first of consecutive denials is logged at INFO; later ones drop to FINER
            // until a request succeeds.
            DmnLoggers.POLICY.log(loggedInfoCantGrow ? Level.FINER : Level.INFO,
                    MessageFormat.format("policy "+getDataProvider().getAbbr()+" growing denied; requested "+idealPoolSize
                            +" total nodes but told can only have "+availableNodes+"; "+
                            "current workrate ({0,number,#.##} x {1} nodes) is above high-water mark ({2,number,#.##}) or there is backlog/problem", 
                            poolRate, poolSize, getConfiguration().poolHighWaterMark));
            loggedInfoCantGrow = true;
        } else {
            DmnLoggers.POLICY.info(MessageFormat.format("policy "+getDataProvider().getAbbr()+" growing; successfully requested "+idealPoolSize
                    +" total nodes (actually getting "+availableNodes+"), beacuse current workrate ({0,number,#.##} x {1} nodes) is above high-water mark ({2,number,#.##}) or there is backlog/problem",
                    poolRate, poolSize, getConfiguration().poolHighWaterMark));
            loggedInfoCantGrow = false;
        }
        // Since idealPoolSize is above poolSize here, this is true exactly when the provider
        // allowed at least the requested total, and false on a denial.
        return (availableNodes != poolSize && !loggedInfoCantGrow);
    }

    /**
     * Decide whether to shrink the pool
     * <p>
     * Cold nodes are picked while the <em>predicted</em> pool workrate, spread over the remaining
     * nodes less the scale-back headroom, stays below the low-water mark; an inactive pool
     * keeps at least {@link #MIN_SIZE_WHEN_INACTIVE} nodes, an active one one more.
     * The segments of the picked nodes are moved away and emptied nodes are released.
     * 
     * @param nonFrozenDirtyNodes nodes from which the picked cold nodes are removed
     * @return if an attempt to shrink the pool was made
     */
    @Override
    protected boolean shrinkPoolInternal(Set<NodeId> nonFrozenDirtyNodes) {
        int poolSize = getDataProvider().getPoolPredictedSize();
        // Pools of one node are left alone whatever their workrate.
        if (poolSize <= 1 || poolSize <= MIN_SIZE_WHEN_INACTIVE) {
            return false;
        }

        double poolTotal = getDataProvider().getPoolPredictedWorkrateTotal();
        double poolRate = poolTotal/poolSize;
        
        // find a set of nodes that could be reverted safely
        Set<NodeId> coldNodes = new LinkedHashSet<NodeId>();
        // poolSize is at least 2 here, so the divisor is at least 1.
        double candidateRate = poolTotal/(poolSize-SCALE_BACK_HEADROOM);
        int candidateSize = poolSize;
        // Stops once the headroom rate reaches the low-water mark or the candidate size reaches
        // the floor (1 when inactive, 2 when active); activity is re-evaluated on each pass.
        while (candidateRate < getConfiguration().poolLowWaterMark && candidateSize > (!isPoolActive(true) ? MIN_SIZE_WHEN_INACTIVE : MIN_SIZE_WHEN_INACTIVE+1)) {
            if (DmnLoggers.POLICY.isLoggable(Level.FINER))
                DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" shrinking; looking for node to remove, " +
                        "beacuse workrate {0,number,#.##} x {1} nodes is below low-water mark {2,number,#.##}",
                        poolTotal/candidateSize, candidateSize, getConfiguration().poolLowWaterMark));
            // Already-picked nodes are excluded so no node is chosen twice.
            NodeId coldActivity = nodeFinder.findColdestNodeExcluding(coldNodes);

            // A backlog seen in the last 5000 ms abandons the whole shrink before anything has
            // moved; this check is only reached if the loop is entered.
            if (lastBacklogProblemTimeUtc + 5000 > System.currentTimeMillis()) {
                if (DmnLoggers.POLICY.isLoggable(Level.FINER))
                    DmnLoggers.POLICY.finer("policy "+getDataProvider().getAbbr()+" not shrinking, node backlog detected "
                            +TimeUtils.makeTimeString(System.currentTimeMillis() - lastBacklogProblemTimeUtc));
                return false;
            }
            
            if (coldActivity == null) {
                if (DmnLoggers.POLICY.isLoggable(Level.FINER))
                    DmnLoggers.POLICY.finer("policy "+getDataProvider().getAbbr()+" shrinking; looking for node to remove, " +
                            "mo more applicable ones could be found (candidate removal set is "+coldNodes+")");
                break;
            }
            
            if (DmnLoggers.POLICY.isLoggable(Level.FINER)) {
                DmnLoggers.POLICY.finer("policy "+getDataProvider().getAbbr()+" shrinking, "
                    +"candidate cold node "+coldActivity+" found");
            }
            
            candidateSize--;
            // Rate recomputed as if this node were gone. Example: total 30, low mark 20, 4 nodes:
            // 30/3=10 picks A; 30/2=15 keeps A and picks B; 30/1=30 exceeds 20, so B is dropped
            // and only A is shed.
            candidateRate = candidateSize <= SCALE_BACK_HEADROOM ? poolTotal : poolTotal/(candidateSize-SCALE_BACK_HEADROOM);
            // Uses a strict comparison, so a rate exactly at the low-water mark still keeps this
            // node; the loop then ends on its own condition.
            if (candidateRate > getConfiguration().poolLowWaterMark) {
                if (DmnLoggers.POLICY.isLoggable(Level.FINER)) {
                    DmnLoggers.POLICY.finer("policy "+getDataProvider().getAbbr()+" shrinking, "
                        +"cannot revert "+coldActivity+" because pool rate becomes too high");
                }
                break;
            }

            coldNodes.add(coldActivity);
            // The caller's set is changed in place: every picked node is removed from it.
            nonFrozenDirtyNodes.remove(coldActivity);
        }
        // Nothing picked means no attempt was made; neither log flag changes.
        if (coldNodes.isEmpty()) {
            if (DmnLoggers.POLICY.isLoggable(Level.FINER))
                DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not shrinking; " +
                        "workrate is {0,number,#.##} x {1} nodes (low-water mark {2,number,#.##})", 
                        poolRate, poolSize, getConfiguration().poolLowWaterMark));
            return false;
        }
        // Any shrink attempt re-enables INFO logging of the next growth denial.
        loggedInfoCantGrow = false;

        if (DmnLoggers.POLICY.isLoggable(Level.FINE)) {
            DmnLoggers.POLICY.fine(
                MessageFormat.format(
                    "policy "+getDataProvider().getAbbr()+" shrinking; " +
                    "workrate {0,number,#.##} x {1} is below low-water mark {2,number,#.##}; " +
                    "attempting to shed "+coldNodes,
                    poolRate, poolSize, getConfiguration().poolLowWaterMark
                )
            );
        }
        List<String> revertedNodes = new ArrayList<String>();
        List<String> notRevertedNodes = new ArrayList<String>();
        // try to revert
        nextNode: for (NodeId coldNode : coldNodes) {
            String coldNodeName = getDataProvider().getNodeName(coldNode);
            int immovableSegmentCount = 0;
            int numSegsMovedHere = 0;
            // A null report skips this node entirely; it is added to neither summary list.
            Map<ItemOnNode, Double> coldReport = getDataProvider().makeWorkrateByItemMap(coldNode);
            if (coldReport == null) {
                DmnLoggers.POLICY.finer("policy "+getDataProvider().getAbbr()+" shrinking cold "+coldNode+", "
                    +"unable to get workrate items");
                continue;
            }
            
            nextItem: for (Map.Entry<ItemOnNode, Double> item : coldReport.entrySet()) {
                // Once the cap is hit, each remaining item is counted as immovable, which keeps
                // the node from being released below.
                if (numSegsMovedHere >= MAX_MIGRATIONS_PER_SHRINKING_NODE) {
                    if (numSegsMovedHere == MAX_MIGRATIONS_PER_SHRINKING_NODE) {
                        notRevertedNodes.add(coldNodeName+"("+coldNode+")"
                                +"[too many segments to move all at once]"
                        );
                    }
                    immovableSegmentCount++;
                    continue nextItem;
                }
                
                // A negative item workrate marks an item under recent adjustment; it stays put and
                // blocks release of its node.
                if (item.getValue() < 0) {
                    if (DmnLoggers.POLICY_CORNER_CASES.isLoggable(Level.FINE)) {
                        DmnLoggers.POLICY_CORNER_CASES.fine(
                            MessageFormat.format(
                                "policy "+getDataProvider().getAbbr()+" shrinking: " +
                                "item ''{0}'' was subject to recent adjustment; NOT transitioning from {1}",
                                item.getKey(),
                                coldNodeName
                            )
                        );
                    }
                    immovableSegmentCount++;
                    notRevertedNodes.add(coldNodeName+"("+coldNode+")"
                            +"[transitioning "+item.getKey()+"]"
                    );
                    continue nextItem;
                }
                // Items the provider reports as not moveable are treated the same way: they stay
                // and block release.
                if (!getDataProvider().isItemMoveable(item.getKey())) {
                    if (DmnLoggers.POLICY_CORNER_CASES.isLoggable(Level.FINE)) {
                        DmnLoggers.POLICY_CORNER_CASES.fine(
                            MessageFormat.format(
                                "policy "+getDataProvider().getAbbr()+" shrinking: " +
                                "item ''{0}'' was not subject to recent adjustment, but plumber says is busy; NOT transitioning from {1}",
                                item.getKey(),
                                coldNodeName
                            )
                        );
                    }
                    immovableSegmentCount++;
                    notRevertedNodes.add(coldNodeName+"("+coldNode+")"
                            +"[transitioning "+item.getKey()+"]"
                    );
                    continue nextItem;
                }

                // The target is chosen per item among nodes outside the picked set, so items are
                // never moved onto another node being shed.
                NodeId target = nodeFinder.findColdestNodeExcluding(coldNodes);
                if (target == null) {
                    DmnLoggers.POLICY_CORNER_CASES.fine(
                        MessageFormat.format(
                            "policy "+getDataProvider().getAbbr()+" shrinking: no target found for ''{0}'', " +
                            "aborting (exclusions list contains {1} {2})", item.getKey(), coldNodes.size(), (coldNodes.size()==1) ? "node" : "nodes"
                        )
                    );
                    notRevertedNodes.add(
                        coldNodeName+"("+coldNode+")" + 
                        " -- no valid target for segment "+item.getKey()
                    );
                    // No target ends the whole revert loop: the current node is not released and
                    // later cold nodes are not tried.
                    break nextNode;
                }
                String targetName = getDataProvider().getNodeName(target);
                double targetWorkrateBefore = getDataProvider().getWorkrateByNode(target);
                // Example: target at 50, item 15, high mark 60 gives 65 > 60, so the revert loop
                // stops here as well.
                if (targetWorkrateBefore + item.getValue() > getConfiguration().poolHighWaterMark) {
                    DmnLoggers.POLICY_CORNER_CASES.fine(
                        "policy "+getDataProvider().getAbbr()+" shrinking: " 
                            +"invalid target "+coldNodeName+" (workrate "+getDataProvider().getWorkrateByNode(coldNode)+") " 
                            +"for "+item+" on shrinking node "+targetName+" (workrate "+getDataProvider().getWorkrateByNode(target)+") " 
                            +"target would then exceed pool high"
                    );
                    notRevertedNodes.add(coldNodeName+"("+coldNode+")"+" -- too hot target suggested for segment "+item.getKey());
                    break nextNode;
                }
    
                if (DmnLoggers.POLICY.isLoggable(Level.FINE)) {
                    DmnLoggers.POLICY.fine(
                        MessageFormat.format(
                            "policy "+getDataProvider().getAbbr()+" shrinking: " 
                            + "transitioning ''{0}'' (size {3,number,#.##}) from {1} to {2}", item.getKey(), coldNodeName, targetName, item.getValue()
                        )
                    );
                }
                if (DmnLoggers.POLICY.isLoggable(Level.FINER)) {
                    DmnLoggers.POLICY.finer(
                        "policy "+getDataProvider().getAbbr()+" shrinking: "
                            +"before transition, "
                            +coldNodeName+" has workrate "+getDataProvider().getWorkrateByNode(coldNode)+", "
                            +targetName+" has workrate "+getDataProvider().getWorkrateByNode(target)
                    );
                }
                // The item's workrate is already non-negative and within the target's limit at
                // this point.
                getDataProvider().moveOver(item.getKey(), coldNode, target);
                if (DmnLoggers.POLICY.isLoggable(Level.FINER)) {
                    DmnLoggers.POLICY.finer(
                        "policy "+getDataProvider().getAbbr()+" shrinking: "
                            +"after transition, "
                            +coldNodeName+" has workrate "+getDataProvider().getWorkrateByNode(coldNode)+", " 
                            +targetName+" has workrate "+getDataProvider().getWorkrateByNode(target));
                }
                // Only successful moves count toward the per-node cap.
                numSegsMovedHere++;
            }
            // A node is released only when every item was moved; a node with no items at all also
            // qualifies.
            if (immovableSegmentCount == 0) {
                if (DmnLoggers.POLICY.isLoggable(Level.FINE)) {
                    DmnLoggers.POLICY.fine("policy "+getDataProvider().getAbbr()+" shrinking: "
                            +"reverting now-empty "+getDataProvider().getAbbr()+" node "+coldNodeName+"("+coldNode+"); "
                            +"(estimated workrate now "+getDataProvider().getWorkrateByNode(coldNode)+")");
                }
                // The release sits between two waits for transitions to complete, ordering it
                // after this node's moves and before work on the next node.
                getDataProvider().waitForAllTransitionsComplete();
                getDataProvider().releaseNode(coldNode);
                getDataProvider().waitForAllTransitionsComplete();
                revertedNodes.add(coldNodeName+"("+coldNode+")");
            } else {
                if (DmnLoggers.POLICY.isLoggable(Level.FINE)) {
                    DmnLoggers.POLICY_CORNER_CASES.fine(
                        MessageFormat.format(
                            "policy "+getDataProvider().getAbbr()+" shrinking: " +
                            "{0} segments remain on "+getDataProvider().getAbbr()+
                            " node {1} (either recently adjusted or reached max migrations limit); not reverting",
                            immovableSegmentCount, coldNodeName
                        )
                    );
                }
            }
        }
        // Releasing at least one node restores INFO for the summary line.
        if (!revertedNodes.isEmpty())
            loggedInfoCantShrink = false;
        DmnLoggers.POLICY.log(loggedInfoCantShrink ? Level.FINE : Level.INFO,
                MessageFormat.format("policy "+getDataProvider().getAbbr()+" shrinking: completed, "
                        +"pool workrate ({0,number,#.##} x {1} nodes) was below low-water mark ({2,number,#.##}), "
                        +"initiated revert of "+revertedNodes.size()+" nodes ("+revertedNodes+")" +
                        (notRevertedNodes.isEmpty() ? "" : ", unable to revert "+notRevertedNodes.size()+" ("+notRevertedNodes+")"),
                        poolRate, poolSize, getConfiguration().poolLowWaterMark));
        // A round that released nothing sets the flag, so later summaries log at FINE until a node
        // is released again.
        if (revertedNodes.isEmpty() && !loggedInfoCantShrink)
            loggedInfoCantShrink = true;
        // True whenever candidate nodes were found, even if none could be released.
        return true;
    }
    
    /**
     * A pool is deemed to be active if one of its nodes has items; if a node's items
     * cannot be reported before such a node is found, the given fallback is returned.
     * @param ifTransitioning result when a node's items cannot be reported
     * @return if the pool is considered active
     */
    protected boolean isPoolActive(boolean ifTransitioning) {
        // Result depends on iteration order: a node whose report is null returns the fallback even
        // if a later node has items; an empty pool is inactive.
        for (NodeId n : getDataProvider().getPoolContents()) {
            Map<ItemOnNode, Double> map = getDataProvider().makeWorkrateByItemMap(n);
            if (map == null)
                return ifTransitioning;
            if (!map.isEmpty())
                return true;
        }
        return false;
    }
}
