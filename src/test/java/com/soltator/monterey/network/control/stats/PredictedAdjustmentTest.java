/*
 * Checks the predicted activity model of CdmGlobalNodeGroupActivityModelSet as transitions adjust
 * it. setUp rolls out two mediators and two routers, all in london, and stubs the network info so
 * that mr1 has lpp1 and lpp2 as inputs. The report helpers turn per-second rates into counts over
 * one roll period, and the predicted helpers turn the predicted report's counts back into
 * per-second rates. Each test feeds measured reports, starts, ends or expires an adjustment, and
 * checks the predicted figures.
 */
package com.soltator.monterey.network.control.stats;

import static com.soltator.monterey.network.control.ControlTestStubs.location;
import static com.soltator.monterey.network.control.ControlTestStubs.nodeId;
import static com.soltator.monterey.network.control.ControlTestStubs.record;
import static com.soltator.monterey.network.control.ControlTestStubs.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.stats.BasicNodeActivityModelSet;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicTotalMessageWorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.network.control.ControlTestStubs;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem;
import com.soltator.monterey.network.m.MediationWorkrateItem;
import com.soltator.monterey.node.api.NodeId;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;

/**
 * The predicted activity model with the adjustments of planned and running transitions.
 */
public class PredictedAdjustmentTest {

    /**
     * m3 is not rolled out in setUp; it is used only for the expected-addition case.
     */
    private final NodeId m1 = nodeId(40001), m2 = nodeId(40002), m3 = nodeId(40003);
    private final NodeId mr1 = nodeId(40011), mr2 = nodeId(40012);
    /**
     * The LPP nodes are never rolled out; they appear only as router inputs in the stubbed network
     * info.
     */
    private final NodeId lpp1 = nodeId(40021), lpp2 = nodeId(40022);
    
    private CdmGlobalNodeGroupActivityModelSet model;
    
    @Before
    public void setUp() {
        // A fresh model for each test, so adjustments never carry over.
        model = new CdmGlobalNodeGroupActivityModelSet("test");
        // getInputsToRouter returns two inputs for mr1 and null for any other router; the halving
        // in the switchover test rests on these two inputs.
        model.setCdmNetworkInfo(stub(CdmNetworkInfo.class, new ControlTestStubs.Answers()
                .on("getInputsToRouter", args -> mr1.equals(args[0]) ? new LinkedHashSet<NodeId>(Arrays.asList(lpp1, lpp2)) : null)));
        for (NodeId m : new NodeId[] {m1, m2}) model.onNodeRolledOut(record(m, Dmn1NodeTypes.MEDIATOR, location("london")));
        for (NodeId mr : new NodeId[] {mr1, mr2}) model.onNodeRolledOut(record(mr, Dmn1NodeTypes.M_ROUTER, location("london")));
    }
    
    /**
     * Reports cover a whole roll period, so the rolled-up (measured) activity is the latest
     * report's.
     */
    private static final long PERIOD = BasicNodeActivityModelSet.WORKRATE_ROLL_PERIOD;
    
    /** A report of requests per second for each segment, with the mediator's totals. */
    private void reportMediator(NodeId node, Object... segmentsAndRequests) {
        BasicWorkrateReport report = new BasicWorkrateReport(System.currentTimeMillis(), PERIOD, node);
        report.setReportReceiptTime(System.currentTimeMillis());
        double total = 0;
        for (int i = 0; i < segmentsAndRequests.length; i += 2) {
            // A rate becomes a count over the period: 60/s becomes 60*PERIOD/1000 requests, and
            // perSecond turns that back into 60.
            double requests = ((Number) segmentsAndRequests[i+1]).doubleValue() * PERIOD / 1000;
            // The count is used for both received and sent requests.
            report.addItem(new AbstractMediationWorkrateItem.BasicSegmentWorkrateItem((String) segmentsAndRequests[i], requests, requests, 0));
            total += requests;
        }
        // Both totals are the sum of the segments, so a mediator reported with no segments reports
        // zero work but still has a model.
        report.addItem(new AbstractMediationWorkrateItem.BasicMediatorTotalWorkrateItem(total, total, 0));
        report.addItem(new BasicTotalMessageWorkrateItem(total, total, 0));
        model.onWorkrateReport(report);
    }
    
    private void reportMessages(NodeId node, double receivedPerSecond, double sentPerSecond) {
        BasicWorkrateReport report = new BasicWorkrateReport(System.currentTimeMillis(), PERIOD, node);
        report.setReportReceiptTime(System.currentTimeMillis());
        // Received and sent rates are scaled to counts the same way as in reportMediator.
        report.addItem(new BasicTotalMessageWorkrateItem(receivedPerSecond * PERIOD / 1000, sentPerSecond * PERIOD / 1000, 0));
        model.onWorkrateReport(report);
    }
    
    private WorkrateReport predicted(NodeId node) {
        // Reads the node's workrate from the group's predicted behaviour, not the measured one.
        return model.getGroupBehaviourPredicted().getActivity(node).getNodeWorkrate();
    }
    
    private static double perSecond(WorkrateReport report, double count) {
        // Divides by the report's own duration, so the result is a rate whatever period the
        // predicted report covers.
        return count * 1000 / report.getReportPeriodDuration();
    }
    
    private double predictedRequests(NodeId node) {
        WorkrateReport report = predicted(node);
        // The mediator total item is looked up by name and cast to read its request count.
        MediationWorkrateItem total = (MediationWorkrateItem) report.getWorkrateItem(MediationWorkrateItem.MediatorTotalWorkrateItem.NAME);
        return perSecond(report, total.getReceivedRequestCount());
    }
    
    private double predictedReceived(NodeId node) {
        WorkrateReport report = predicted(node);
        TotalMessageWorkrateItem total = (TotalMessageWorkrateItem) report.getWorkrateItem(TotalMessageWorkrateItem.NAME);
        return perSecond(report, total.getReceivedMessageCount());
    }
    
    private static String segmentItem(String segment) {
        return MediationWorkrateItem.MediationWorkrateItemNames.nameForSegment(segment);
    }

    @Test
    public void segmentMovePredictsItsLoadOnTheNewMediatorUntilReportsShowIt() {
        // m1 measures 80/s in total; m2 is reported empty so that it has a model to receive the
        // segment.
        reportMediator(m1, "s1", 60, "s2", 20);
        reportMediator(m2);
        
        // Expecting s1 to move from m1 to m2 under transition t1 shifts its 60/s before any report
        // shows the move.
        model.adjustForSegmentTransitionExpected("s1", m1, m2, "t1");
        
        assertEquals(20, predictedRequests(m1), 0.001);
        assertNull(predicted(m1).getWorkrateItem(segmentItem("s1")));
        // m2 goes from 0 to 60, and its s1 item is marked as adjusted rather than measured.
        assertEquals(60, predictedRequests(m2), 0.001);
        WorkrateItem moved = predicted(m2).getWorkrateItem(segmentItem("s1"));
        assertTrue(moved instanceof WorkrateItem.WorkrateItemAdjusted);
        assertEquals(60, perSecond(predicted(m2), ((MediationWorkrateItem) moved).getReceivedRequestCount()), 0.001);
        
        // the move is done; the new mediator's first report shows part of the segment's work
        model.adjustForSegmentTransitionCompleted("t1");
        // m2 reports only 15 of s1's 60, yet the prediction stays at 60 instead of 15 or 75.
        reportMediator(m2, "s1", 15);
        reportMediator(m1, "s2", 20);
        assertEquals(60, predictedRequests(m2), 0.001);
        assertEquals(20, predictedRequests(m1), 0.001);
        // reported in full, the segment must not count twice
        reportMediator(m2, "s1", 60);
        assertEquals(60, predictedRequests(m2), 0.001);
    }
    
    @Test
    public void endedAdjustmentExpiresAfterItsDelay() {
        reportMediator(m1, "s1", 60, "s2", 20);
        reportMediator(m2);
        // Builds the adjustment by hand on m1's own model, with a null first argument, instead of
        // through the model set.
        CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 m1Model = model.getPredictiveNodeModel(m1);
        SegmentTransitionAdjustment adjustment = new SegmentTransitionAdjustment(null, "s1", m1, m2, "t2");
        // initDeltas takes its figures from m1's current model; updateOnWorkrate then applies the
        // added adjustment.
        adjustment.initDeltas(m1Model);
        m1Model.addAdjustment(adjustment);
        m1Model.updateOnWorkrate();
        assertEquals(20, predictedRequests(m1), 0.001);
        
        // Puts the end time 1 ms past the expiry delay, so the next update treats the adjustment
        // as expired.
        adjustment.endTime = System.currentTimeMillis() - SegmentTransitionAdjustment.EXPIRY_AFTER_END_MILLIS - 1;
        m1Model.updateOnWorkrate();
        // m1 is back to its measured 60+20 and the expired adjustment has been dropped.
        assertEquals(80, predictedRequests(m1), 0.001);
        assertTrue(m1Model.getAdjustments().isEmpty());
    }
    
    @Test
    public void switchoverMovesTheReroutedNodesShareOfTheOldRoutersTraffic() {
        // mr1 carries 100/s in and out; mr2 carries 10/s.
        reportMessages(mr1, 100, 100);
        reportMessages(mr2, 10, 10);
        
        // lpp1 is expected to move from router mr1 to mr2 under transition r1.
        model.adjustForRouteTransitionBegin(lpp1, mr1, mr2, "r1");
        
        // mr1 has two inputs, so lpp1 carries half its traffic
        assertEquals(50, predictedReceived(mr1), 0.001);
        // mr2 receives its own 10 plus the 50 taken from mr1.
        assertEquals(60, predictedReceived(mr2), 0.001);
    }
    
    @Test
    public void reportsOfPartsOfTheRollPeriodRollUpToTheirAverage() {
        for (double receivedPerSecond : new double[] {100, 200, 300}) {
            // Each report covers a third of the period at 100, 200 and 300 per second; their
            // average is 200.
            BasicWorkrateReport report = new BasicWorkrateReport(System.currentTimeMillis(), PERIOD/3, mr1);
            report.setReportReceiptTime(System.currentTimeMillis());
            report.addItem(new BasicTotalMessageWorkrateItem(receivedPerSecond * PERIOD/3 / 1000, receivedPerSecond * PERIOD/3 / 1000, 0));
            model.onWorkrateReport(report);
        }
        
        assertEquals(200, predictedReceived(mr1), 0.001);
    }
    
    @Test
    public void expectedRemovalPredictsNoWorkAndExpectedAdditionCountsOnce() {
        // A subgroup holding only the nodes the predicate calls mediators.
        NodeGroupActivityModelSet mediators = model.addSubGroup("mediators", node -> Dmn1NodeTypes.isMediator(node));
        reportMediator(m1, "s1", 60);
        reportMediator(m2, "s2", 10);
        
        // Expecting m1's removal zeroes its requests and messages and drops its segment item.
        model.adjustForExpectedRemoval(record(m1, Dmn1NodeTypes.MEDIATOR, location("london")));
        assertEquals(0, predictedRequests(m1), 0.001);
        assertEquals(0, predictedReceived(m1), 0.001);
        assertNull(predicted(m1).getWorkrateItem(segmentItem("s1")));
        // m1 also leaves the subgroup's predicted nodes, leaving only m2.
        assertEquals(Arrays.asList(m2), NodeRecord.asNodeIdList(mediators.getGroupBehaviourPredicted().getNodes()));
        
        NodeRecord m3Record = record(m3, Dmn1NodeTypes.MEDIATOR, location("london"));
        // An expected m3 joins the subgroup at once, giving two nodes and two inbound samples.
        model.adjustForExpectedAddition(m3Record);
        assertEquals(2, mediators.getGroupBehaviourPredicted().getNodes().size());
        assertEquals(2, mediators.getGroupBehaviourPredicted().getMsgsPerSecInbound().getCount());
        // Rolling m3 out afterwards does not count it a second time.
        model.onNodeRolledOut(m3Record);
        assertEquals(2, mediators.getGroupBehaviourPredicted().getNodes().size());
        
        // Reverting m1 removes it from the subgroup's activity while m2 keeps its prediction.
        model.onNodeReverted(record(m1, Dmn1NodeTypes.MEDIATOR, location("london")));
        assertFalse(mediators.getGroupBehaviourPredicted().getAllActivity().containsKey(m1));
        assertNotNull(predicted(m2));
    }
}
