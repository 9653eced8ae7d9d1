/*
 * Tests the plumber of a management node against six spare nodes at one location, known to both
 * the expected and the observed topology, with one segment and resilience off. Each test drives
 * the plumber through a public operation such as a rollout, a segment migration, a revert, a
 * router switchover or a release, feeds in any reports the nodes would send through the control
 * node, and then checks the message types recorded by the fake comms, their order across nodes,
 * and the expected topology. Exceptions from refused operations must leave no transition pending.
 */
package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.ResilienceConfig;
import com.soltator.monterey.network.deployment.ResilienceMode;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the plumber of a uni-directional network whose nodes are faked: every receipt is
 * acknowledged at once, and the reports that nodes would send are delivered by the test.
 */
public class ManagementNodePlumberTest {

    /**
     * Every node lives here, and its location is turned into an account-and-location id for each
     * role count in a rollout.
     */
    private final MontereyActiveLocation london = PlumberTestSupport.location("london", "GB-LND");
    
    private PlumberTestSupport.ControlNode controlNode;
    /**
     * Records each message sent, which the tests read back by node with to and typesTo, and by
     * position with indexOf and lastIndexOf.
     */
    private PlumberTestSupport.RecordingComms comms;
    private PlumberTestSupport.RecordingDisasterListener disasterListener;
    private ManagementNodeSegmentInfo segmentInfo;
    private ManagementNodeObservedTopology observed;
    private ManagementNodeExpectedTopology expected;
    private ManagementNodePlumber plumber;
    /**
     * The six spares in the order they were created, so a test can pick fixed nodes with get(0)
     * and get(1).
     */
    private List<NodeId> spares = new ArrayList<NodeId>();

    @Before
    public void setUp() {
        // The control node's address serves as both addresses of the expected topology below, and
        // reports delivered to it reach the plumber.
        controlNode = new PlumberTestSupport.ControlNode(40100);
        comms = new PlumberTestSupport.RecordingComms();
        disasterListener = new PlumberTestSupport.RecordingDisasterListener();
        // One segment info is shared by both topologies, so the segment added at the end of setup
        // is seen by each.
        segmentInfo = new ManagementNodeSegmentInfo();
        observed = new ManagementNodeObservedTopology(new ManagementNodeLocationInfo(), segmentInfo);
        expected = new ManagementNodeExpectedTopology(segmentInfo, controlNode.getAddress(), controlNode.getAddress());
        
        // Mode NONE with a count of 0 keeps the resilience manager from asking for backups during
        // these tests.
        ResilienceConfig resilience = new ResilienceConfig(ResilienceMode.NONE, 0);
        MontereyDeploymentDescriptor descriptor = new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(new MontereyApplicationDescriptor("test-app", "x.GatewayFactory", "x.ServiceFactory"))
                .resilience(resilience)
                .build();
        ResilienceManager resilienceManager = new ResilienceManager(controlNode, expected, resilience, comms, new ResilienceStrategyImpl(expected, resilience), disasterListener);
        // The plumber shares the expected and observed topologies, the comms and the disaster
        // listener with the objects built above, so what it sends and decides is visible through
        // them.
        plumber = new ManagementNodePlumber(controlNode, segmentInfo, observed, expected, new PlumberTestSupport.RecordingNodeDownDetector(), 
                resilienceManager, disasterListener, new CdmClock(), comms, new ManagementNodeConfig.TransitionConfig(5000, 50, 3), descriptor);
        
        // Six spares on ports 40200 to 40205: a rollout of 1, 1, 2 and 1 uses five, while 2, 2, 2
        // and 2 needs eight and so must fail.
        for (int i = 0; i < 6; i++) {
            NodeId node = PlumberTestSupport.nodeId(40200+i);
            // Each node is added to both topologies with the same type and uid, so the plumber
            // finds no mismatch between them before it starts.
            expected.expectNodeAdded(node, london, Dmn1NodeType.SPARE, null, "uid-"+i);
            observed.nodeAdded(node, london, Dmn1NodeType.SPARE, null, "uid-"+i);
            spares.add(node);
        }
        // The segment is added after the nodes, and a rollout then places it on a mediator.
        segmentInfo.segmentAdded(SegmentSummary.Factory.newInstance("s1"));
    }
    
    @After
    public void tearDown() {
        // The plumber is null if setup failed before it was built, and dispose is skipped then.
        if (plumber != null) plumber.dispose();
    }
    
    /**
     * Builds a rollout with the given count of each role, all at the one location, and runs it
     * under the plumber's mutex. It then requires every transition to finish within 5000 ms; an
     * exception from rolloutNodes reaches the caller, which the too-few-spares test relies on.
     */
    private void rollout(int tps, int mrs, int ms, int lpps) {
        final NodesRolloutDeclarativeConfiguration config = new NodesRolloutDeclarativeConfiguration.Builder()
                .tps(LocationUtils.toAccountAndLocationId(london.getLocation()), tps)
                .mrs(LocationUtils.toAccountAndLocationId(london.getLocation()), mrs)
                .ms(LocationUtils.toAccountAndLocationId(london.getLocation()), ms)
                .lpps(LocationUtils.toAccountAndLocationId(london.getLocation()), lpps)
                .build();
        plumber.runWithMutex("rollout", new Runnable() {
            @Override public void run() {
                plumber.rolloutNodes(config);
            }
        });
        assertTrue(plumber.waitForAllTransitionsComplete(5000));
    }
    
    /**
     * Returns the single node of a type in the expected topology, failing with the type and the
     * full list if there are none or several.
     */
    private NodeId only(Dmn1NodeType type) {
        List<NodeId> nodes = new ArrayList<NodeId>(expected.getAllOfType(type));
        assertEquals(type+": "+nodes, 1, nodes.size());
        return nodes.get(0);
    }

    @Test
    public void testRolloutSetsUpRolesInOrderAndAllocatesSegments() {
        rollout(1, 1, 1, 1);
        NodeId tp = only(Dmn1NodeType.TP);
        NodeId mr = only(Dmn1NodeType.MR);
        NodeId m = only(Dmn1NodeType.M);
        NodeId lpp = only(Dmn1NodeType.LPP);
        
        // Only the first messages to each node are compared, since later ones depend on what the
        // rollout does afterwards.
        assertEquals(Arrays.asList(BasicControlMessageFactory.ADD_PROCESSOR_TYPE, Dmn1MessageFactory.PROXY_SET_DOWNSTREAM_RECIPIENTS_MESSAGE_TYPE, 
                Dmn1MessageFactory.PROXY_SET_DOWNSTREAM_RECIPIENTS_ADDITION_DELTA_MESSAGE_TYPE), comms.typesTo(tp).subList(0, 3));
        assertEquals(Arrays.asList(BasicControlMessageFactory.ADD_PROCESSOR_TYPE, Dmn1MessageFactory.MEDIATION_CONTROL_INIT_MESSAGE_TYPE, 
                Dmn1MessageFactory.MEDIATION_CONTROL_ADD_SEGMENT_MESSAGE_TYPE), comms.typesTo(m).subList(0, 3));
        assertEquals(Arrays.asList(BasicControlMessageFactory.ADD_PROCESSOR_TYPE, Dmn1MessageFactory.LPP_CONTROL_INIT_MESSAGE_TYPE), comms.typesTo(lpp).subList(0, 2));
        // the MR routes the segment before the LPP starts, and the TP knows the LPP before then
        int lppInit = comms.indexOf(Dmn1MessageFactory.LPP_CONTROL_INIT_MESSAGE_TYPE, lpp);
        // The indices are positions in one log of every send, so comparing them orders messages
        // sent to different nodes.
        assertTrue(comms.lastIndexOf(Dmn1MessageFactory.ROUTER_UPDATE_MESSAGE_TYPE, mr) < lppInit);
        assertTrue(comms.indexOf(Dmn1MessageFactory.PROXY_SET_DOWNSTREAM_RECIPIENTS_ADDITION_DELTA_MESSAGE_TYPE, tp) < lppInit);
        // The last router update to the MR must come after the M is told to add the segment.
        assertTrue(comms.lastIndexOf(Dmn1MessageFactory.ROUTER_UPDATE_MESSAGE_TYPE, mr) > comms.indexOf(Dmn1MessageFactory.MEDIATION_CONTROL_ADD_SEGMENT_MESSAGE_TYPE, m));
        
        // After the rollout the segment sits on the only M, the LPP sends to the MR, and the M
        // sends to the TP.
        assertEquals(m, expected.getSegmentAllocation("s1"));
        assertEquals(Collections.singletonList(mr), expected.getTargetsOf(lpp));
        assertEquals(Collections.singletonList(tp), expected.getTargetsOf(m));
    }

    @Test
    public void testRegisteringExternalLppOnPubSubNetworkSucceedsOnceItsInitIsAcknowledged() {
        NodeId lpp = spares.get(0);
        // The assistant is made directly, without the plumber, so only the registration's own
        // transition runs.
        PlumbersAssistant assistant = PlumbersAssistantForPubSub.FACTORY.newInstance(segmentInfo, expected, observed, null, 
                new MontereyApplicationDescriptor("test-app", "x.GatewayFactory", "x.ServiceFactory"), comms);
        // another spare stands in for the broker
        Transition transition = assistant.registerExternalLpp(lpp, spares.get(1), Collections.singleton(lpp));
        PlumberTestSupport.RecordingCallback callback = new PlumberTestSupport.RecordingCallback();
        transition.addCallback(callback);
        // The fake nodes acknowledge each receipt at once, so the callback has succeeded by the
        // time start returns, with one init message as the only one sent.
        transition.start(expected);
        
        assertEquals(Collections.singletonList(Dmn1MessageFactory.LPP_CONTROL_INIT_MESSAGE_TYPE), comms.typesTo(lpp));
        assertTrue(callback.succeeded);
    }

    @Test
    public void testRolloutWithTooFewSparesFailsBeforeAnythingIsSent() {
        try {
            // Eight nodes are asked for with six spares available, so the rollout must throw.
            rollout(2, 2, 2, 2);
            fail();
        } catch (RolloutException e) {
            // expected
        }
        // Nothing sent and no node active shows that the shortage is found before any node is set
        // up.
        assertTrue(comms.sent.isEmpty());
        assertTrue(expected.getAllActiveNodes().isEmpty());
    }

    @Test
    public void testMigrationCompletesOnlyWhenBothMediatorsAndEveryLppHaveReported() {
        // Two Ms are rolled out so that the segment has somewhere to move; the one not holding it
        // becomes the target.
        rollout(1, 1, 2, 1);
        NodeId mOld = expected.getSegmentAllocation("s1");
        List<NodeId> ms = new ArrayList<NodeId>(expected.getAllMs());
        ms.remove(mOld);
        NodeId mNew = ms.get(0);
        NodeId lpp = only(Dmn1NodeType.LPP);
        NodeId mr = only(Dmn1NodeType.MR);
        
        PlumberTestSupport.RecordingCallback callback = new PlumberTestSupport.RecordingCallback();
        plumber.migrateSegment("s1", mNew, "mig-1", callback);
        // Starting the migration sends a handover begin to the old M and marks the segment as
        // migrating.
        assertEquals(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_BEGIN_MESSAGE_TYPE, comms.to(mOld).get(comms.to(mOld).size()-1).type());
        assertTrue(plumber.getTransitionMutexHandler().hasActiveMigration("s1"));
        
        // The id is made from the same uid passed to migrateSegment, so the delivered reports
        // match this migration.
        BasicControlMessageFactory.TransitionId id = new BasicControlMessageFactory.TransitionId("mig-1");
        controlNode.deliver(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamCompleteAtNew(id, "mig-1", "s1", mNew));
        controlNode.deliver(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamCompleteAtOld(id, "mig-1", "s1", mOld));
        // With a wait of 0 this asks whether everything is already done; both mediator reports
        // alone must not complete the migration.
        assertFalse(plumber.waitForAllTransitionsComplete(0));
        assertFalse(callback.succeeded);
        
        // The report from the only LPP is the last one the migration needs; it then completes, the
        // segment moves and the MR gets a router update.
        controlNode.deliver(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamComplete(id, "s1", lpp));
        assertTrue(plumber.waitForAllTransitionsComplete(1000));
        assertTrue(callback.succeeded);
        assertEquals(mNew, expected.getSegmentAllocation("s1"));
        assertTrue(expected.getSegmentsInFlight().isEmpty());
        assertEquals(Dmn1MessageFactory.ROUTER_UPDATE_MESSAGE_TYPE, comms.to(mr).get(comms.to(mr).size()-1).type());
    }

    @Test
    public void testMigrationToUnknownMediatorOrOfUnknownSegmentIsRefused() {
        rollout(1, 1, 1, 1);
        try {
            // The target node was never added to either topology, so it is refused as a mediator.
            plumber.migrateSegment("s1", PlumberTestSupport.nodeId(40999), "mig-2", null);
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        try {
            plumber.migrateSegment("no-such-segment", only(Dmn1NodeType.M), "mig-3", null);
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        // A wait of 0 returning true shows that neither refused call left a transition pending.
        assertTrue(plumber.waitForAllTransitionsComplete(0));
    }

    @Test
    public void testRevertOfMediatorMovesItsSegmentsOffBeforeItBecomesSpare() {
        // Two Ms, so the segment on the one being reverted has another M to move to.
        rollout(1, 1, 2, 1);
        final NodeId mOld = expected.getSegmentAllocation("s1");
        List<NodeId> ms = new ArrayList<NodeId>(expected.getAllMs());
        ms.remove(mOld);
        NodeId mNew = ms.get(0);
        NodeId lpp = only(Dmn1NodeType.LPP);
        
        // The revert first starts moving the segment off, and the node keeps its M type while that
        // runs.
        plumber.revert(Collections.singleton(mOld));
        assertEquals(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_BEGIN_MESSAGE_TYPE, comms.to(mOld).get(comms.to(mOld).size()-1).type());
        assertEquals(Dmn1NodeType.M, expected.getType(mOld));
        
        // The plumber chose the transition id itself, so the test reads it from the header of the
        // begin message to build matching reports.
        Message begin = comms.to(mOld).get(comms.to(mOld).size()-1).msg;
        String uid = begin.getHeader(BasicControlMessageFactory.TRANSITION_ID_HEADER);
        BasicControlMessageFactory.TransitionId id = new BasicControlMessageFactory.TransitionId(uid);
        controlNode.deliver(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamCompleteAtNew(id, uid, "s1", mNew));
        controlNode.deliver(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamCompleteAtOld(id, uid, "s1", mOld));
        controlNode.deliver(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamComplete(id, "s1", lpp));
        
        assertTrue(plumber.waitForAllTransitionsComplete(1000));
        // Only after all three reports is the revert message sent and the node turned back into a
        // spare, with the segment on the other M.
        assertEquals(BasicControlMessageFactory.REVERT_TYPE, comms.to(mOld).get(comms.to(mOld).size()-1).type());
        assertEquals(Dmn1NodeType.SPARE, expected.getType(mOld));
        assertEquals(mNew, expected.getSegmentAllocation("s1"));
    }

    @Test
    public void testRevertOfLastMediatorWithSegmentsIsRefused() {
        rollout(1, 1, 1, 1);
        try {
            // With a single M there is nowhere to move the segment, and the revert is refused with
            // an IllegalStateException.
            plumber.revert(Collections.singleton(only(Dmn1NodeType.M)));
            fail();
        } catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void testSwitchoverToARouterOfTheWrongKindIsRefused() {
        // Two MRs, so the LPP has a router other than its current one to switch to.
        rollout(1, 2, 1, 1);
        NodeId lpp = only(Dmn1NodeType.LPP);
        try {
            // A TP is not a router, and switching to it is refused.
            plumber.routerSwitchover(lpp, only(Dmn1NodeType.TP), "sw-1", null);
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        List<NodeId> mrs = new ArrayList<NodeId>(expected.getAllMRs());
        // Removing the LPP's current target leaves only the other MR.
        mrs.removeAll(expected.getTargetsOf(lpp));
        plumber.routerSwitchover(lpp, mrs.get(0), "sw-2", null);
        assertEquals(Dmn1MessageFactory.ROUTER_SWITCHOVER_INITIATE_MESSAGE_TYPE, comms.to(lpp).get(comms.to(lpp).size()-1).type());
        // The new target is recorded as soon as the switchover call returns, with the initiate
        // message as the last one sent to the LPP.
        assertEquals(Collections.singletonList(mrs.get(0)), expected.getTargetsOf(lpp));
    }

    @Test
    public void testReleaseRevertsThenShutsTheNodeDown() {
        // Two LPPs are rolled out, so one can be released.
        rollout(1, 1, 1, 2);
        List<NodeId> lpps = new ArrayList<NodeId>(expected.getAllLpps());
        NodeId lpp = lpps.get(0);
        NodeId tp = only(Dmn1NodeType.TP);
        
        plumber.release(Collections.singleton(lpp));
        assertTrue(plumber.waitForAllTransitionsComplete(1000));
        List<String> types = comms.typesTo(lpp);
        // The last two messages to the released node are a revert followed by an add-processor
        // message, in that order.
        assertEquals(Arrays.asList(BasicControlMessageFactory.REVERT_TYPE, BasicControlMessageFactory.ADD_PROCESSOR_TYPE), types.subList(types.size()-2, types.size()));
        // The TP's last message removes the released LPP from its downstream recipients, and the
        // node leaves the expected topology.
        assertEquals(Dmn1MessageFactory.PROXY_SET_DOWNSTREAM_RECIPIENTS_REMOVAL_DELTA_MESSAGE_TYPE, comms.typesTo(tp).get(comms.typesTo(tp).size()-1));
        assertFalse(expected.contains(lpp));
    }

    @Test
    public void testNodeReportedDownIsNoLongerListedAsABackup() {
        NodeId master = spares.get(0);
        NodeId backup = spares.get(1);
        // Works on the observed topology alone: once a node marked as a backup goes down, it is no
        // longer listed among its master's backups.
        observed.backupsChanged(master, Collections.singleton(backup));
        observed.nodeDown(backup);
        assertFalse(observed.getBackupsOf(master).contains(backup));
    }
}
