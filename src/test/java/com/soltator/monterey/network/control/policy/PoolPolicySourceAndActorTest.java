/*
 * Exercises PoolPolicySourceAndActor over a real CdmGlobalNodeGroupActivityModelSet that is fed
 * hand-built workrate reports. Node records and segment placement live in maps, which the stubbed
 * node list and network info read. Actions go through an AdjustingRecommendationActor wrapping a
 * stub plumbing actor. The stub records each action and fires the same callbacks a real move or
 * node request would, so the model predicts the result before any report confirms it. The tests
 * cover mediator pool rates, with a moved segment shown as adjusting until the new node reports
 * it; router pool filtering by location, including nodes still being rolled out; and watermark
 * validation.
 */
package com.soltator.monterey.network.control.policy;

import static com.soltator.monterey.network.control.ControlTestStubs.location;
import static com.soltator.monterey.network.control.ControlTestStubs.nodeId;
import static com.soltator.monterey.network.control.ControlTestStubs.record;
import static com.soltator.monterey.network.control.ControlTestStubs.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.BasicNodeActivityModelSet;
import com.soltator.monterey.control.workrate.basic.BasicTotalMessageWorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.ControlTestStubs;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.stats.CdmGlobalNodeGroupActivityModelSet;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem;
import com.soltator.monterey.node.api.NodeId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The pool source over the control plane's activity model, acting through the adjusting actor so
 * that its actions show in the predictions at once.
 */
public class PoolPolicySourceAndActorTest {

    private final NodeId m1 = nodeId(40001), m2 = nodeId(40002), mr1 = nodeId(40011), mr2 = nodeId(40012), spare = nodeId(40021);
    
    /**
     * A real activity model named "test"; the source reads its predicted rates and sizes from it.
     */
    private final CdmGlobalNodeGroupActivityModelSet model = new CdmGlobalNodeGroupActivityModelSet("test");
    private final Map<NodeId, NodeRecord> records = new LinkedHashMap<NodeId, NodeRecord>();
    /**
     * Maps each segment to its current node. reportMediator fills it in, and a test updates it
     * when a handover completes; both network info answers read from it.
     */
    private final Map<String, NodeId> segments = new LinkedHashMap<String, NodeId>();
    /**
     * Actions passed to the plumbing actor, kept in the order they happened.
     */
    private final List<String> actions = new ArrayList<String>();
    private RecommendationActor actor;
    private BasicWatermarkPolicyConfiguration watermarks;
    
    private CdmControlClientAspects.NodeListProvider nodeList;
    private LegacyDmn1NetworkInfo networkInfo;
    
    @Before
    public void setUp() {
        // Network info stub with no answers configured.
        model.setCdmNetworkInfo(stub(CdmNetworkInfo.class, new ControlTestStubs.Answers()));
        nodeList = stub(CdmControlClientAspects.NodeListProvider.class, new ControlTestStubs.Answers()
                .on("lookup", args -> records.get(args[0]))
                .on("getAllNodes", args -> new ArrayList<NodeRecord>(records.values())));
        networkInfo = stub(LegacyDmn1NetworkInfo.class, new ControlTestStubs.Answers()
                .on("getTopicsAtNode", args -> atNode((NodeId) args[0]))
                .on("getNodeForTopic", args -> segments.get(args[0]))
                .on("runTransactionWithLockOnScope", args -> { ((Runnable) args[3]).run(); return null; }));
        
        // the plumbing actor's part: converts the spare, and starts transitions with id "t1"
        RecommendationActor.WithCallback plumbing = stub(RecommendationActor.WithCallback.class, new ControlTestStubs.Answers()
                .on("moveSegment", args -> {
                    // Records the move, then reports a transition id the way a real move would, so
                    // the adjusting actor can treat the segment as in transit.
                    actions.add("move "+args[0]+" to "+((NodeRecord) args[2]).getAddress());
                    ((RecommendationActor.TransitionIdCallback) args[3]).onPreTransition("t1");
                    return null; })
                .on("requestMRouterNodes", args -> {
                    // Records the request and fires onPreInitNode once, with the spare's record,
                    // whatever count was asked for. It returns the requested count.
                    actions.add("MRs "+args[0]);
                    ((RecommendationActor.AddingNodeCallback) args[1]).onPreInitNode(records.get(spare));
                    return args[0]; }));
        // Wraps the plumbing actor so that each action it takes is also applied to the model's
        // predictions.
        actor = new AdjustingRecommendationActor(plumbing, model, stub(CdmControlClientAspects.CdmEventDispatcher.class, new ControlTestStubs.Answers()));
        
        SimplifiedWatermarkPolicyConfiguration simple = new SimplifiedWatermarkPolicyConfiguration();
        simple.mTarget = 50; simple.mrTarget = 90; simple.tpTarget = 70; simple.variance = 0.1;
        // The targets are converted into basic watermarks once; lowWatermarkAboveHighIsRejected
        // then edits the converted values.
        watermarks = simple.toBasicConfiguration();
    }
    
    private Collection<String> atNode(NodeId node) {
        Collection<String> result = new LinkedHashSet<String>();
        // Linear scan of segments; the result keeps insertion order.
        for (Map.Entry<String, NodeId> entry : segments.entrySet()) if (entry.getValue().equals(node)) result.add(entry.getKey());
        return result;
    }
    
    private void rollOut(NodeId node, com.soltator.monterey.node.api.NodeType type, String location) {
        NodeRecord record = record(node, type, location(location));
        records.put(node, record);
        // Spares only get a record and are never rolled out into the model.
        if (!Dmn1NodeTypes.isSpare(type)) model.onNodeRolledOut(record);
    }
    
    /** reports over a whole roll period of requests per second for each segment */
    private void reportMediator(NodeId node, Object... segmentsAndRequests) {
        long period = BasicNodeActivityModelSet.WORKRATE_ROLL_PERIOD;
        BasicWorkrateReport report = new BasicWorkrateReport(System.currentTimeMillis(), period, node);
        report.setReportReceiptTime(System.currentTimeMillis());
        double total = 0;
        for (int i = 0; i < segmentsAndRequests.length; i += 2) {
            // Rates are per second, so each is scaled to a count over the roll period. For
            // example, 60 per second becomes 60 × period / 1000 requests, which the model reads
            // back as 60 per second.
            double requests = ((Number) segmentsAndRequests[i+1]).doubleValue() * period / 1000;
            report.addItem(new AbstractMediationWorkrateItem.BasicSegmentWorkrateItem((String) segmentsAndRequests[i], requests, requests, 0));
            // Reporting a segment also places it on this node in segments.
            segments.put((String) segmentsAndRequests[i], node);
            total += requests;
        }
        // The mediator total and the message total both carry the sum of the segment counts.
        report.addItem(new AbstractMediationWorkrateItem.BasicMediatorTotalWorkrateItem(total, total, 0));
        report.addItem(new BasicTotalMessageWorkrateItem(total, total, 0));
        model.onWorkrateReport(report);
    }

    @Test
    public void mediatorPoolReadsPredictedSegmentRatesAndMovedSegmentIsAdjustingUntilItArrives() {
        rollOut(m1, Dmn1NodeTypes.MEDIATOR, "london");
        rollOut(m2, Dmn1NodeTypes.MEDIATOR, "london");
        rollOut(mr1, Dmn1NodeTypes.M_ROUTER, "london");
        reportMediator(m1, "s1", 60, "s2", 20);
        // An empty report, so the model knows m2 works at rate zero.
        reportMediator(m2);
        PoolPolicySourceAndActor<String> source = PoolPolicySourceAndActor.forMediators("M", null, model, nodeList, networkInfo, null, actor, watermarks);
        
        // mr1 is a router, so the mediator pool holds only m1 and m2.
        assertEquals(new LinkedHashSet<NodeId>(Arrays.asList(m1, m2)), source.getPoolContents());
        // m1 reported 60 + 20 = 80 requests per second.
        assertEquals(80, source.getWorkrateByNode(m1), 0.001);
        // The pool total is 80 from m1 plus 0 from m2.
        assertEquals(80, source.getPoolPredictedWorkrateTotal(), 0.001);
        assertEquals(60, source.makeWorkrateByItemMap(m1).get("s1"), 0.001);
        
        // The move goes through the adjusting actor, so 60 of m1's 80 is predicted on m2 at once,
        // leaving 20 on m1.
        source.moveOver("s1", m1, m2);
        
        assertEquals(Arrays.asList("move s1 to "+m2), actions);
        assertEquals(20, source.getWorkrateByNode(m1), 0.001);
        assertEquals(60, source.getWorkrateByNode(m2), 0.001);
        // While s1 is in transit it shows as ADJUSTING on both nodes and cannot be moved.
        assertEquals(PoolPolicySourceAndActor.ADJUSTING, source.makeWorkrateByItemMap(m1).get("s1"), 0.001);
        assertEquals(PoolPolicySourceAndActor.ADJUSTING, source.makeWorkrateByItemMap(m2).get("s1"), 0.001);
        assertFalse(source.isItemMoveable("s1"));
        
        // the handover completes, and the new mediator reports the segment
        segments.put("s1", m2);
        // Once the new mediator reports s1, the segment becomes movable again and its real rate of
        // 60 returns.
        reportMediator(m2, "s1", 60);
        assertTrue(source.isItemMoveable("s1"));
        assertEquals(60, source.makeWorkrateByItemMap(m2).get("s1"), 0.001);
        
        // Each test that built a source disposes of it at the end.
        source.dispose();
    }
    
    @Test
    public void routerPoolIsConstrainedToItsLocationsAndCountsTheNodeBeingRolledOut() {
        // A stub constraint that accepts only locations whose id is "london".
        LocationConstraint london = stub(LocationConstraint.class, new ControlTestStubs.Answers()
                .on("accepts", args -> "london".equals(((MontereyLocation) args[0]).getId())));
        rollOut(mr1, Dmn1NodeTypes.M_ROUTER, "london");
        rollOut(mr2, Dmn1NodeTypes.M_ROUTER, "tokyo");
        // The spare is in records but not in the model, and it is the node the request callback
        // reports.
        rollOut(spare, Dmn1NodeTypes.SPARE, "london");
        PoolPolicySourceAndActor<NodeId> source = PoolPolicySourceAndActor.forRouters(Dmn1NodeTypes.M_ROUTER, "MR@london", london, model, nodeList, networkInfo, actor, watermarks);
        
        // mr2 is in tokyo and is excluded; the spare is not a router, so only mr1 remains.
        assertEquals(new LinkedHashSet<NodeId>(Arrays.asList(mr1)), source.getPoolContents());
        assertTrue(source.isInterestedIn(mr1));
        assertFalse(source.isInterestedIn(mr2));
        
        // Asking for 2 returns 2, but only the spare is reported as being initialised. The
        // predicted size is therefore 2: mr1 plus the spare being rolled out.
        assertEquals(2, source.requestMoreNodes(2));
        assertEquals(Arrays.asList("MRs 2"), actions);
        assertEquals(2, source.getPoolPredictedSize());
        
        source.dispose();
    }
    
    @Test(expected = IllegalArgumentException.class)
    public void lowWatermarkAboveHighIsRejected() {
        // Setting the low watermark one above the high watermark makes forMediators throw
        // IllegalArgumentException.
        watermarks.mPoolLowWaterMark = watermarks.mPoolHighWaterMark + 1;
        PoolPolicySourceAndActor.forMediators("M", null, model, nodeList, networkInfo, null, actor, watermarks);
    }
}
