/*
 * Supplies a pool policy with its nodes, workrates and actions, for a pool of mediators or of
 * routers. The constructor validates the watermarks for the node type and registers a filtered
 * subgroup in the activity model. That subgroup's predicted behaviour defines the pool's
 * membership, while workrate reports are read from the whole network's predicted model. Subclasses
 * turn a report into a node figure and per-item figures, and say when an item is in transition or
 * has finished moving. moveOver records each move in recentMoves, so the item reads as adjusting
 * until the topology shows it at its target or the timeout passes.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.stats.NodeGroupActivityModel;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.stats.CdmPredictiveNodeGroupActivityModel;
import com.soltator.monterey.network.lpp.LppWorkrateItem;
import com.soltator.monterey.network.m.MediationWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.condition.Filter;
import com.soltator.util.proc.MachineLoadData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The data source and actor of a policy over one pool: the nodes of one type (M, MR or TP) in the
 * locations a constraint accepts.
 * <p>
 * Figures are the control plane's <em>predicted</em> activity, in messages per second:
 * <ul>
 * <li>a mediator's workrate is the requests its segments receive, and its items are its segments
 *     with the requests each receives;</li>
 * <li>a router's workrate is the messages it receives, and its items are the nodes routing
 *     through it (LPPs for an MR, mediators for a TP) with the messages each sends on.</li>
 * </ul>
 * An item in a transition (one this source moved and whose move has not yet shown in the
 * topology, one in a migration or switchover, or one whose figure is only predicted) has the
 * workrate {@link #ADJUSTING}, as has a node expected to leave the pool.
 * <p>
 * Actions go to the recommendation actor: a request for nodes asks for the pool's new total of
 * the type, a release reverts the node, and moving an item migrates a segment or switches the
 * routed node over to its new router. The pool's membership is kept in a subgroup of the activity
 * model, which {@link #dispose()} removes.
 */
public abstract class PoolPolicySourceAndActor<ItemOnNode> implements LegacyPolicySourceAndActor<ItemOnNode> {
    
    /** the workrate of an item or node subject to an adjustment in progress */
    public static final double ADJUSTING = -1;
    
    /** an item this source moved counts as adjusting at most this long, if its move never shows */
    static final long MOVE_TIMEOUT_MILLIS = 60*1000;
    
    /**
     * The mediators in the locations the constraint accepts; items are segment names.
     */
    public static PoolPolicySourceAndActor<String> forMediators(String abbr, LocationConstraint constraint,
            NodeGroupActivityModelSet.WithSubGroups activityModel, CdmControlClientAspects.NodeListProvider nodeList,
            LegacyDmn1NetworkInfo legacyNetworkInfo, @Nullable Dmn1NetworkInfo networkInfo, RecommendationActor actor, 
            BasicWatermarkPolicyConfiguration config) {
        // Only mediator pools are given networkInfo, which MediatorPool uses to look up segment
        // location constraints.
        return new MediatorPool(abbr, constraint, activityModel, nodeList, legacyNetworkInfo, networkInfo, actor, config);
    }
    
    /**
     * The routers (MR or TP) in the locations the constraint accepts; items are the nodes routing
     * through them.
     */
    public static PoolPolicySourceAndActor<NodeId> forRouters(NodeType routerType, String abbr, LocationConstraint constraint,
            NodeGroupActivityModelSet.WithSubGroups activityModel, CdmControlClientAspects.NodeListProvider nodeList,
            LegacyDmn1NetworkInfo legacyNetworkInfo, RecommendationActor actor, BasicWatermarkPolicyConfiguration config) {
        // Rejected here because requestMoreNodes treats every type that is neither a mediator nor
        // an MR as TP.
        if (!Dmn1NodeTypes.isMRouter(routerType) && !Dmn1NodeTypes.isTProxy(routerType)) {
            throw new IllegalArgumentException("Router pool must be of MR or TP nodes, not "+routerType);
        }
        return new RouterPool(routerType, abbr, constraint, activityModel, nodeList, legacyNetworkInfo, actor, config);
    }
    
    /**
     * The basic watermark configuration held by a watermark, inter-geography or lowest-cost policy
     * configuration; null for any other.
     */
    public static BasicWatermarkPolicyConfiguration getBasicConfiguration(DmnPolicyManager.PolicyConfiguration config) {
        // Each configuration class carries its own basicConfiguration field, so each is cast
        // separately; a null field comes back as null, the same as an unknown type.
        if (config instanceof DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration) {
            return ((DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration) config).basicConfiguration;
        } else if (config instanceof DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration) {
            return ((DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration) config).basicConfiguration;
        } else if (config instanceof DmnPolicyManager.WatermarkElasticityPolicyNonFollowerSpecificConfiguration) {
            return ((DmnPolicyManager.WatermarkElasticityPolicyNonFollowerSpecificConfiguration) config).basicConfiguration;
        } else if (config instanceof DmnPolicyManager.InterGeographyPolicyConfiguration) {
            return ((DmnPolicyManager.InterGeographyPolicyConfiguration) config).basicConfiguration;
        } else if (config instanceof DmnPolicyManager.LowestCostGeographyPolicyConfiguration) {
            return ((DmnPolicyManager.LowestCostGeographyPolicyConfiguration) config).basicConfiguration;
        }
        return null;
    }
    
    /**
     * @throws IllegalArgumentException if the configuration's watermarks for the type are not
     * valid (see {@link #toWatermarks(NodeType, BasicWatermarkPolicyConfiguration)})
     */
    public static void checkConfiguration(NodeType type, BasicWatermarkPolicyConfiguration basic) {
        // Builds the watermarks and discards them; only the exceptions matter.
        toWatermarks(type, basic);
    }
    
    /**
     * The watermarks of the given type (M, MR or TP) in the basic configuration.
     * 
     * @throws IllegalArgumentException if a mark is negative or not a number, a low mark is above
     * its high mark, or the type has no watermarks
     */
    static WatermarksConfiguration toWatermarks(NodeType type, BasicWatermarkPolicyConfiguration basic) {
        WatermarksConfiguration result;
        // Each node type reads its own four marks from the basic configuration.
        if (Dmn1NodeTypes.isMediator(type)) {
            result = new WatermarksConfiguration(basic.mNodeLowWaterMark, basic.mNodeHighWaterMark, basic.mPoolLowWaterMark, basic.mPoolHighWaterMark);
        } else if (Dmn1NodeTypes.isMRouter(type)) {
            result = new WatermarksConfiguration(basic.mrNodeLowWaterMark, basic.mrNodeHighWaterMark, basic.mrPoolLowWaterMark, basic.mrPoolHighWaterMark);
        } else if (Dmn1NodeTypes.isTProxy(type)) {
            result = new WatermarksConfiguration(basic.tpNodeLowWaterMark, basic.tpNodeHighWaterMark, basic.tpPoolLowWaterMark, basic.tpPoolHighWaterMark);
        } else {
            throw new IllegalArgumentException("No watermarks for node type "+type);
        }
        double[] marks = {result.nodeLowWaterMark, result.nodeHighWaterMark, result.poolLowWaterMark, result.poolHighWaterMark};
        for (double mark : marks) {
            // NaN is tested explicitly because every comparison with NaN is false, so it would
            // slip past the other checks.
            if (Double.isNaN(mark) || mark < 0) {
                throw new IllegalArgumentException("Watermarks for "+type.getDisplayAbbr()+" must not be negative: "+basic.toListOfKeyEqualValueStrings());
            }
        }
        // Node marks may be equal (10 and 10 pass), but pool marks must differ (10 and 10 throw).
        if (result.nodeLowWaterMark > result.nodeHighWaterMark || result.poolLowWaterMark >= result.poolHighWaterMark) {
            throw new IllegalArgumentException("Low watermarks for "+type.getDisplayAbbr()+" must be below the high ones: "+basic.toListOfKeyEqualValueStrings());
        }
        return result;
    }
    
    private final String abbr;
    private final NodeType nodeType;
    private final LocationConstraint constraint;
    protected final NodeGroupActivityModelSet.WithSubGroups activityModel;
    protected final CdmControlClientAspects.NodeListProvider nodeList;
    protected final LegacyDmn1NetworkInfo legacyNetworkInfo;
    protected final RecommendationActor actor;
    private final NodeGroupActivityModelSet pool;
    private volatile WatermarksConfiguration watermarks;
    
    /** items this source moved, with their new node and when */
    private final Map<ItemOnNode, Move> recentMoves = new ConcurrentHashMap<ItemOnNode, Move>();
    
    PoolPolicySourceAndActor(String abbr, final NodeType nodeType, final LocationConstraint constraint, 
            NodeGroupActivityModelSet.WithSubGroups activityModel, CdmControlClientAspects.NodeListProvider nodeList,
            LegacyDmn1NetworkInfo legacyNetworkInfo, RecommendationActor actor, BasicWatermarkPolicyConfiguration config) {
        this.abbr = abbr;
        this.nodeType = nodeType;
        // A null constraint becomes ANY_LOCATION, which isInPool compares by identity.
        this.constraint = (constraint != null) ? constraint : LocationConstraint.ANY_LOCATION;
        this.activityModel = activityModel;
        this.nodeList = nodeList;
        this.legacyNetworkInfo = legacyNetworkInfo;
        this.actor = actor;
        // Validated before the subgroup is added, so a bad configuration throws without leaving a
        // subgroup in the activity model.
        this.watermarks = toWatermarks(nodeType, config);
        // The filter calls isInPool, which reads nodeType and constraint; both are assigned above,
        // before the filter can be used.
        this.pool = activityModel.addSubGroup("pool "+abbr, new Filter<NodeRecord>() {
            @Override public boolean accept(NodeRecord node) {
                return isInPool(node);
            }});
    }
    
    /**
     * Removes the pool's subgroup from the activity model.
     */
    public void dispose() {
        activityModel.removeSubGroup(pool);
    }
    
    /**
     * @throws IllegalArgumentException if the configuration's watermarks for this pool's type are
     * not valid
     */
    public void setConfiguration(BasicWatermarkPolicyConfiguration config) {
        // Invalid marks throw and keep the previous ones; a valid set replaces the volatile
        // reference whole, so a check reads either the old marks or the new ones.
        this.watermarks = toWatermarks(nodeType, config);
    }
    
    @Override
    public WatermarksConfiguration getConfigurationAsWatermarks() {
        return watermarks;
    }
    
    boolean isInPool(NodeRecord node) {
        // Example: in a mediator pool whose constraint accepts one region, a mediator active there
        // is in, a mediator active elsewhere is out, and a mediator with no active location is in
        // only if the constraint is ANY_LOCATION.
        if (node == null || !nodeType.equals(node.getNodeType())) return false;
        MontereyLocation location = (node.getMontereyActiveLocation() != null) ? node.getMontereyActiveLocation().getLocation() : null;
        return (location != null) ? constraint.accepts(location) : (constraint == LocationConstraint.ANY_LOCATION);
    }
    
    // ---- data source
    
    @Override
    public String getAbbr() {
        return abbr;
    }
    
    @Override
    public String getNodeName(NodeId node) {
        NodeRecord record = nodeList.lookup(node);
        // Falls back to the node id's string form when the record or its name is missing.
        return (record != null && record.getName() != null) ? record.getName() : ""+node;
    }
    
    @Override
    public boolean isInterestedIn(NodeId node) {
        // A node unknown to the node list looks up as null and so is not of interest.
        return isInPool(nodeList.lookup(node));
    }
    
    private NodeGroupActivityModel getPoolPredicted() {
        return pool.getGroupBehaviourPredicted();
    }
    
    private boolean isExpectedToLeave(NodeId node) {
        NodeGroupActivityModel predicted = getPoolPredicted();
        // Only a predictive model can report a node as leaving; with any other model no node is
        // expected to leave.
        return (predicted instanceof CdmPredictiveNodeGroupActivityModel) && ((CdmPredictiveNodeGroupActivityModel) predicted).isExpectedToLeave(node);
    }
    
    /**
     * The predicted total over the current nodes not expected to leave; nodes expected to join
     * add no work.
     */
    @Override
    public double getPoolPredictedWorkrateTotal() {
        double result = 0;
        for (NodeId node : getPoolContents()) {
            // Leaving nodes read as ADJUSTING (-1) and are excluded by the > 0 test, as are nodes
            // with a zero figure.
            double workrate = getWorkrateByNode(node);
            if (workrate > 0) result += workrate;
        }
        return result;
    }
    
    /**
     * The current nodes not expected to leave, plus those expected to join.
     */
    @Override
    public int getPoolPredictedSize() {
        // Counts the predicted model's node set, rather than the keys of the activity map that
        // getPoolContents uses.
        return getPoolPredicted().getNodes().size();
    }
    
    @Override
    public Set<NodeId> getPoolContents() {
        // Returns a new set, so a caller may change it without touching the model, and it does not
        // follow later changes to the model.
        return new LinkedHashSet<NodeId>(getPoolPredicted().getAllActivity().keySet());
    }
    
    /**
     * A node with no report yet has workrate 0.
     */
    @Override
    public double getWorkrateByNode(NodeId node) {
        // Leaving is checked first, so a leaving node reads ADJUSTING whatever its report says.
        if (isExpectedToLeave(node)) return ADJUSTING;
        WorkrateReport report = getWorkrateReport(node);
        return (report != null) ? getNodeWorkrate(report) : 0;
    }
    
    @Override
    public Map<NodeId, Double> makeWorkrateByNodeMap() {
        Map<NodeId, Double> result = new LinkedHashMap<NodeId, Double>();
        for (NodeId node : getPoolContents()) {
            result.put(node, getWorkrateByNode(node));
        }
        return result;
    }
    
    /**
     * Null for a node that is not in the pool.
     */
    @Override
    public Map<ItemOnNode, Double> makeWorkrateByItemMap(NodeId node) {
        // Pool membership is judged by the predicted activity map, the same one getPoolContents
        // uses.
        if (!getPoolPredicted().getAllActivity().containsKey(node)) return null;
        Map<ItemOnNode, Double> result = getItemWorkrates(node, getWorkrateReport(node));
        for (Map.Entry<ItemOnNode, Double> entry : result.entrySet()) {
            // Items that this source moved, or that the network reports as moving, are overwritten
            // with ADJUSTING, so balancePool passes them over because it skips items at or below
            // 0.
            if (isInTransition(entry.getKey())) entry.setValue(ADJUSTING);
        }
        return result;
    }
    
    @Override
    public NodeRecord getNodeRecord(NodeId nodeId) {
        return nodeList.lookup(nodeId);
    }
    
    @Override
    public MachineLoadData getMachineLoadData(NodeId nodeId) {
        // Read from the whole network's model rather than the pool's subgroup, so it answers for
        // any node.
        NodeActivityModel activity = activityModel.getGroupBehaviourPredicted().getActivity(nodeId);
        MachineLoadReport report = (activity != null) ? activity.getMachineLoad() : null;
        return (report != null) ? report.getLoadData() : null;
    }
    
    /**
     * The node's predicted workrate report, from the whole network's activity model.
     */
    @Override
    public WorkrateReport getWorkrateReport(NodeId nodeId) {
        NodeActivityModel activity = activityModel.getGroupBehaviourPredicted().getActivity(nodeId);
        return (activity != null) ? activity.getNodeWorkrate() : null;
    }
    
    @Override
    public boolean isItemMoveable(ItemOnNode item) {
        // Calling this can also drop an expired or completed entry from recentMoves, as a side
        // effect of isInTransition.
        return !isInTransition(item);
    }
    
    /**
     * True if this source moved the item and the move has neither shown in the topology nor timed
     * out, or if the network reports a transition of the item.
     */
    boolean isInTransition(ItemOnNode item) {
        Move move = recentMoves.get(item);
        if (move != null) {
            // Example: an item moved at time t counts as in transition until the topology shows it
            // at its target or until t plus 60 seconds. Either way its entry is then removed, and
            // from then on only the network's own transition state counts.
            if (System.currentTimeMillis() > move.time + MOVE_TIMEOUT_MILLIS || hasMoveCompleted(item, move.target)) {
                recentMoves.remove(item);
            } else {
                return true;
            }
        }
        return isInActiveTransition(item);
    }
    
    /** the node's workrate, in messages per second, from its report */
    protected abstract double getNodeWorkrate(WorkrateReport report);
    
    /** the workrate of each item on the node, in messages per second; the report may be null */
    protected abstract Map<ItemOnNode, Double> getItemWorkrates(NodeId node, @Nullable WorkrateReport report);
    
    /** true if the network reports a transition of the item in progress */
    protected abstract boolean isInActiveTransition(ItemOnNode item);
    
    /** true if the topology shows the item at (or routing to) the target */
    protected abstract boolean hasMoveCompleted(ItemOnNode item, NodeId target);
    
    /** asks the actor to move the item */
    protected abstract void doMoveOver(ItemOnNode item, NodeRecord oldNode, NodeRecord newNode);
    
    // ---- actor
    
    @Override
    public void waitForAllTransitionsComplete() {
        actor.waitForAllTransitionsComplete();
    }
    
    /**
     * Asks for the pool to have the given number of nodes of its type (in its locations); returns
     * the number it will have.
     */
    @Override
    public int requestMoreNodes(int total) {
        // Example: a mediator pool asked for 5 asks the actor for 5 mediators in total and returns
        // the actor's answer. A pool that is neither a mediator nor an MR pool is a TP pool, as
        // forRouters ensures.
        if (Dmn1NodeTypes.isMediator(nodeType)) {
            return actor.requestMediatorNodes(total);
        } else if (Dmn1NodeTypes.isMRouter(nodeType)) {
            return actor.requestMRouterNodes(total);
        } else {
            return actor.requestTProxyNodes(total);
        }
    }
    
    @Override
    public void releaseNode(NodeId node) {
        releaseNodes(node);
    }
    
    @Override
    public void releaseNodes(NodeId... nodesToRelease) {
        // Unknown nodes are warned about and dropped, and the rest are released in one call; if
        // every node is unknown, the actor is not called at all.
        List<NodeRecord> records = new ArrayList<NodeRecord>();
        for (NodeId node : nodesToRelease) {
            NodeRecord record = nodeList.lookup(node);
            if (record == null) {
                DmnLoggers.POLICY.warning("policy "+abbr+" cannot release unknown node "+node);
            } else {
                records.add(record);
            }
        }
        if (!records.isEmpty()) actor.releaseNodes(records.toArray(new NodeRecord[records.size()]));
    }
    
    /**
     * Moves the item unless the new node's location is one the item may not be in.
     */
    @Override
    public void moveOver(ItemOnNode item, NodeId oldNode, NodeId newNode) {
        NodeRecord oldRecord = nodeList.lookup(oldNode);
        NodeRecord newRecord = nodeList.lookup(newNode);
        // Nothing is recorded when either record is missing, so the item is not marked as
        // adjusting.
        if (oldRecord == null || newRecord == null) {
            DmnLoggers.POLICY.warning("policy "+abbr+" cannot move "+item+" from "+oldNode+" to "+newNode+": node unknown");
            return;
        }
        // The location rule is checked only when the new node has an active location; otherwise
        // the move goes ahead.
        if (newRecord.getMontereyActiveLocation() != null && !isItemAllowedIn(item, newRecord.getMontereyLocation())) {
            DmnLoggers.POLICY.warning("policy "+abbr+" not moving "+item+" from "+oldNode+" to "+newNode+": not permitted in "+newRecord.getMontereyLocation().getId());
            return;
        }
        // Recorded before the actor is asked, so the item reads as in transition from this point
        // on. The new record replaces any earlier move of the same item and stays until it times
        // out or completes, even if doMoveOver sends no request.
        recentMoves.put(item, new Move(newNode));
        doMoveOver(item, oldRecord, newRecord);
    }
    
    @Override
    public void runTransactionWithLockOnScope(String transactionName, Object target, LegacyDmn1NetworkInfo.MutexScope lockScope, Runnable transaction) {
        // Delegates to the network info, which provides the lock that runWithMutex relies on.
        legacyNetworkInfo.runTransactionWithLockOnScope(transactionName, target, lockScope, transaction);
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+abbr+"]";
    }
    
    static double perSecond(double count, long periodMillis) {
        // Example: 300 messages over a 60000 ms period give 5.0 per second; a zero or negative
        // period gives 0 instead of dividing by it.
        return (periodMillis > 0) ? count*1000.0/periodMillis : 0;
    }
    
    private static class Move {
        final NodeId target;
        /**
         * The time is taken when the Move is created, just before the actor is asked to make the
         * move.
         */
        final long time = System.currentTimeMillis();
        Move(NodeId target) {
            this.target = target;
        }
    }
    
    /**
     * Mediators, whose items are their segments.
     */
    static class MediatorPool extends PoolPolicySourceAndActor<String> {
        
        /**
         * May be null, in which case every segment is allowed in every location.
         */
        private final @Nullable Dmn1NetworkInfo networkInfo;
        
        MediatorPool(String abbr, LocationConstraint constraint, NodeGroupActivityModelSet.WithSubGroups activityModel, 
                CdmControlClientAspects.NodeListProvider nodeList, LegacyDmn1NetworkInfo legacyNetworkInfo, @Nullable Dmn1NetworkInfo networkInfo, 
                RecommendationActor actor, BasicWatermarkPolicyConfiguration config) {
            super(abbr, Dmn1NodeTypes.MEDIATOR, constraint, activityModel, nodeList, legacyNetworkInfo, actor, config);
            this.networkInfo = networkInfo;
        }

        /**
         * The requests its segments receive. (The rolled-up report keeps only the segments of the
         * latest report, so a segment just moved away no longer counts here, whereas the
         * mediator's total still holds some of its work.)
         */
        @Override
        protected double getNodeWorkrate(WorkrateReport report) {
            double result = 0;
            // Only per-segment items are summed; other items in the mediator's report are left
            // out.
            for (WorkrateItem item : report) {
                if (item instanceof MediationWorkrateItem.SegmentWorkrateItem) {
                    result += perSecond(((MediationWorkrateItem) item).getReceivedRequestCount(), report.getReportPeriodDuration());
                }
            }
            return result;
        }

        /**
         * The segments in the report, and those the topology puts at the node (0 if not reported).
         * A segment reported but not at the node per the topology, or only predicted to be there,
         * is adjusting.
         */
        @Override
        protected Map<String, Double> getItemWorkrates(NodeId node, WorkrateReport report) {
            Collection<String> atNode = legacyNetworkInfo.getTopicsAtNode(node);
            // A node with no known topics is treated as holding none.
            if (atNode == null) atNode = Collections.emptySet();
            Map<String, Double> result = new LinkedHashMap<String, Double>();
            if (report != null) {
                for (WorkrateItem item : report) {
                    if (!(item instanceof MediationWorkrateItem.SegmentWorkrateItem)) continue;
                    String segment = ((MediationWorkrateItem.SegmentWorkrateItem) item).getSegmentName();
                    // Example: the report has s1 at 20 per second, placed at this node by the
                    // topology, and s2, which the topology does not place here. The topology also
                    // places s3 here with no report. The result is s1 20, s2 -1 (ADJUSTING) and s3
                    // 0.
                    boolean predictedOnly = (item instanceof WorkrateItem.WorkrateItemAdjusted) || !atNode.contains(segment);
                    result.put(segment, predictedOnly ? ADJUSTING : perSecond(((MediationWorkrateItem) item).getReceivedRequestCount(), report.getReportPeriodDuration()));
                }
            }
            for (String segment : atNode) {
                if (!result.containsKey(segment)) result.put(segment, 0d);
            }
            return result;
        }

        @Override
        protected boolean isInActiveTransition(String segment) {
            return legacyNetworkInfo.hasActiveMigration(segment);
        }

        @Override
        protected boolean hasMoveCompleted(String segment, NodeId target) {
            // A move counts as done only once the topology puts the segment at the target and no
            // migration of it remains.
            return target.equals(legacyNetworkInfo.getNodeForTopic(segment)) && !legacyNetworkInfo.hasActiveMigration(segment);
        }
        
        /**
         * A segment may be only where its location constraint allows.
         */
        @Override
        public boolean isItemAllowedIn(String segment, MontereyLocation location) {
            SegmentSummary summary = (networkInfo != null) ? networkInfo.getSegmentSummary(segment) : null;
            LocationConstraint segmentConstraint = (summary != null) ? summary.getLocationConstraint() : null;
            // A segment with no summary or no constraint may go anywhere.
            return segmentConstraint == null || segmentConstraint.accepts(location);
        }

        @Override
        protected void doMoveOver(String segment, NodeRecord oldNode, NodeRecord newNode) {
            actor.moveSegment(segment, oldNode, newNode);
        }
    }
    
    /**
     * Routers, whose items are the nodes routing through them.
     */
    static class RouterPool extends PoolPolicySourceAndActor<NodeId> {
        
        RouterPool(NodeType routerType, String abbr, LocationConstraint constraint, NodeGroupActivityModelSet.WithSubGroups activityModel, 
                CdmControlClientAspects.NodeListProvider nodeList, LegacyDmn1NetworkInfo legacyNetworkInfo,
                RecommendationActor actor, BasicWatermarkPolicyConfiguration config) {
            super(abbr, routerType, constraint, activityModel, nodeList, legacyNetworkInfo, actor, config);
        }

        /**
         * The messages the router receives.
         */
        @Override
        protected double getNodeWorkrate(WorkrateReport report) {
            // A report without the total-message item gives 0.
            WorkrateItem total = report.getWorkrateItem(TotalMessageWorkrateItem.NAME);
            return (total instanceof TotalMessageWorkrateItem) ? perSecond(((TotalMessageWorkrateItem) total).getReceivedMessageCount(), report.getReportPeriodDuration()) : 0;
        }

        /**
         * Each input's messages sent on: an LPP's requests, a mediator's responses and broadcasts,
         * otherwise all the messages it sends; 0 if it has not reported.
         */
        @Override
        protected Map<NodeId, Double> getItemWorkrates(NodeId node, WorkrateReport report) {
            Set<NodeId> inputs = legacyNetworkInfo.getInputsToRouter(node);
            Map<NodeId, Double> result = new LinkedHashMap<NodeId, Double>();
            // A router with no known inputs has no items, so nothing can be moved off it.
            if (inputs == null) return result;
            for (NodeId input : inputs) {
                // Each input's figure comes from the input's own report, not from the router's.
                result.put(input, getSentWorkrate(getWorkrateReport(input)));
            }
            return result;
        }
        
        private double getSentWorkrate(WorkrateReport report) {
            if (report == null) return 0;
            // Tried in order: the LPP item, then the mediator total, then the plain message total;
            // the first one present wins, and if none is present the figure is 0.
            WorkrateItem lpp = report.getWorkrateItem(LppWorkrateItem.NAME);
            if (lpp instanceof LppWorkrateItem) {
                return perSecond(((LppWorkrateItem) lpp).getSentRequestCount(), report.getReportPeriodDuration());
            }
            WorkrateItem m = report.getWorkrateItem(MediationWorkrateItem.MediatorTotalWorkrateItem.NAME);
            if (m instanceof MediationWorkrateItem) {
                MediationWorkrateItem mi = (MediationWorkrateItem) m;
                return perSecond(mi.getSentResponseCount()+mi.getSentBroadcastCount(), report.getReportPeriodDuration());
            }
            WorkrateItem total = report.getWorkrateItem(TotalMessageWorkrateItem.NAME);
            return (total instanceof TotalMessageWorkrateItem) ? perSecond(((TotalMessageWorkrateItem) total).getSentMessageCount(), report.getReportPeriodDuration()) : 0;
        }

        @Override
        protected boolean isInActiveTransition(NodeId input) {
            return legacyNetworkInfo.hasActiveTransition(input);
        }

        @Override
        protected boolean hasMoveCompleted(NodeId input, NodeId target) {
            // A switchover counts as done only when the input's target router is the new one and
            // no transition of the input remains.
            return target.equals(legacyNetworkInfo.getTargetRouter(input)) && !legacyNetworkInfo.hasActiveTransition(input);
        }

        @Override
        public boolean isItemAllowedIn(NodeId input, MontereyLocation location) {
            // Router inputs have no location rule, so every location is allowed.
            return true;
        }

        @Override
        protected void doMoveOver(NodeId input, NodeRecord oldRouter, NodeRecord newRouter) {
            NodeRecord inputRecord = nodeList.lookup(input);
            // An unknown input only produces a warning; the move that moveOver recorded for it
            // stays until it times out.
            if (inputRecord == null) {
                DmnLoggers.POLICY.warning("policy "+getAbbr()+" cannot switch over unknown node "+input);
                return;
            }
            if (DmnLoggers.POLICY.isLoggable(Level.FINE)) DmnLoggers.POLICY.fine("policy "+getAbbr()+" switching "+input+" from "+oldRouter+" to "+newRouter);
            // The input node is retargeted from the old router to the new one.
            actor.changeTarget(inputRecord, oldRouter, newRouter);
        }
    }
}
