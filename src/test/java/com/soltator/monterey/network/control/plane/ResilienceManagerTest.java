/*
 * Runs the resilience manager's failure recovery and backup selection against a
 * ManagementNodeExpectedTopology filled by newNetwork, with RecordingComms in place of node
 * communications. Each test builds a manager for one resilience mode and fails a node through the
 * plan, forget, start sequence. It then checks the resulting topology, how many messages of each
 * type reached each node, their relative order, and the disaster reports gathered in disasters.
 * Every send and every backup-list change is acknowledged synchronously, so a recovery has
 * finished by the time start returns.
 */
package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.network.deployment.ResilienceConfig;
import com.soltator.monterey.network.deployment.ResilienceMode;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * The recovery and backup rules of the resilience manager, run against an expected topology with
 * the nodes' side of the conversation answered at once (each send succeeds, each backup change is
 * confirmed).
 */
public class ResilienceManagerTest {

    private final NodeId tp = node(1), mr1 = node(2), mr2 = node(3), m1 = node(4), m2 = node(5), m3 = node(6), lpp = node(7), lppBackup = node(8);
    
    /**
     * Every node in these tests is placed in this one location.
     */
    private static final MontereyActiveLocation LOCATION = new MontereyActiveLocationImpl(new MontereyLocationBuilder("simulator.london").withAbbr("LON").build(), new CloudAccountIdImpl("account", "account"));
    
    private final ManagementNodeExpectedTopology expected = new ManagementNodeExpectedTopology(new ManagementNodeSegmentInfo(), node(99), node(99));
    /**
     * Shared by the manager and the tests; it records sends and never touches a network.
     */
    private final RecordingComms comms = new RecordingComms();
    /**
     * Filled by the inner RecordingDisasterListener, which can write here because it is a
     * non-static inner class.
     */
    private final List<String> disasters = new ArrayList<String>();
    private BasicSocketCommunications managerComms;
    private BasicNode manager;

    /**
     * Releases the node and socket communications made by the latest newManager call.
     */
    @After
    public void tearDown() {
        if (manager != null) manager.shutdown();
        if (managerComms != null) managerComms.dispose();
    }
    
    private static NodeId node(int i) {
        return new BasicNodeId(new SocketAddress("127.0.0.1:"+(40000+i)));
    }
    
    private ResilienceManager newManager(ResilienceConfig config) {
        managerComms = new BasicSocketCommunications(new SocketAddress("127.0.0.1", 0));
        manager = new BasicNode(null, managerComms, false);
        // The strategy reads the same expected topology as the manager, so both see every change
        // the tests make to it.
        return new ResilienceManager(manager, expected, config, comms, new ResilienceStrategyImpl(expected, config), new RecordingDisasterListener());
    }
    
    /**
     * Every node enters as SPARE and is then given its type. When target is not null, it also gets
     * an output connection from nothing to target.
     */
    private void add(NodeId node, Dmn1NodeType type, NodeId target) {
        expected.expectNodeAdded(node, LOCATION, Dmn1NodeType.SPARE, "machine", "uid"+node);
        expected.expectNodeTypeChanging(node, type);
        if (target != null) expected.expectOutputConnectionChanging(node, null, target);
    }
    
    /**
     * TP, two MRs, three mediators (m1 masters s1 and s2, backed up at m2), an LPP (backed up at
     * an LPP backup).
     */
    private void newNetwork() {
        // TP and MRs have no output target; the mediators send to tp, and the LPP and its backup
        // send to mr1.
        add(tp, Dmn1NodeType.TP, null);
        add(mr1, Dmn1NodeType.MR, null);
        add(mr2, Dmn1NodeType.MR, null);
        add(m1, Dmn1NodeType.M, tp);
        add(m2, Dmn1NodeType.M, tp);
        add(m3, Dmn1NodeType.M, tp);
        add(lpp, Dmn1NodeType.LPP, mr1);
        add(lppBackup, Dmn1NodeType.LPP_BACKUP, mr1);
        // The LPP is master of the source id derived from itself, which getLppId later reads back.
        expected.expectLppMaster(SourceId.fromLpp(lpp), lpp);
        expected.expectSegmentAllocation("s1", m1);
        expected.expectSegmentAllocation("s2", m1);
        // m1 and m2 back each other up, while m3 has no backup and no segments, which leaves m3 as
        // the only spare mediator once m1 or m2 fails.
        expected.expectBackupsChanging(m1, set(m2));
        expected.expectBackupsChanging(m2, set(m1));
        expected.expectBackupsChanging(lpp, set(lppBackup));
    }
    
    /** As the plumber does: the recovery is planned, then the node is forgotten, then it runs. */
    private void fail(ResilienceManager manager, NodeId failed) {
        Transition recovery = manager.newFailureRecoveryTransition(failed);
        expected.nodeDown(failed);
        recovery.start(expected);
    }
    
    @Test
    public void failedMediatorIsReplacedByPromotingItsBackup() {
        ResilienceManager manager = newManager(new ResilienceConfig(ResilienceMode.CHECKPOINT, ResilienceReplicationMode.SYNC, 1, null));
        newNetwork();
        
        fail(manager, m1);
        
        // Both of m1's segments move to m2, its only backup, with one promote message per segment.
        assertEquals(m2, expected.getSegmentAllocation("s1"));
        assertEquals(m2, expected.getSegmentAllocation("s2"));
        assertEquals(2, comms.count("resilience.promote.segment", m2));
        // m2 lost its backup (m1), and is told its new one before anything else
        assertTrue(comms.indexOf("resilience.master.addressList", m2) < comms.indexOf("resilience.promote.segment", m2));
        // m3 is the only live mediator other than m2, so it becomes m2's backup.
        assertEquals(set(m3), expected.getBackupNodesFor(m2));
        // segments are served at m2 before the MRs route to it
        assertTrue(comms.indexOf("resilience.promote.segment", m2) < comms.indexOf("cloudsoft.dmn1.RouterUpdateRecovery", mr1));
        // Each router and the LPP is told exactly once, and m2 receives one forced address list
        // besides the ordinary one checked above.
        assertEquals(1, comms.count("cloudsoft.dmn1.RouterUpdateRecovery", mr2));
        assertEquals(1, comms.count("resilience.master.nodeDownNotifiaction", lpp));
        assertEquals(1, comms.count("resilience.master.addressList.forced", m2));
        // The expected string relies on the map printing s1 before s2.
        assertTrue(disasters.toString(), disasters.contains("mediator-recovered "+m1+" {s1="+m2+", s2="+m2+"}"));
        assertTrue(disasters.toString(), disasters.contains("recovered "+m1+" M"));
    }
    
    @Test
    public void losslessRoutesBeforePromoting() {
        // Lossless mode reverses the checkpoint order: routers are updated before m2 promotes, and
        // lpp hears of the failure only after promotion.
        ResilienceManager manager = newManager(new ResilienceConfig(ResilienceMode.LOSSLESS, ResilienceReplicationMode.SYNC, 1, null));
        newNetwork();
        
        fail(manager, m1);
        
        assertTrue(comms.indexOf("cloudsoft.dmn1.RouterUpdateRecovery", mr1) < comms.indexOf("resilience.promote.segment", m2));
        assertTrue(comms.indexOf("resilience.promote.segment", m2) < comms.indexOf("resilience.master.nodeDownNotifiaction", lpp));
    }
    
    @Test
    public void withoutResilienceSegmentsAreRecreatedAndTheirLossReported() {
        // With no resilience there are no backups, yet m1's segments are still expected at m2. The
        // test expects a single promote message, no backup list sent, and the loss of s1 and s2
        // reported.
        ResilienceManager manager = newManager(new ResilienceConfig(ResilienceMode.NONE, 0));
        newNetwork();
        
        fail(manager, m1);
        
        assertEquals(m2, expected.getSegmentAllocation("s1"));
        assertEquals(1, comms.count("resilience.promote.segment", m2));
        assertEquals(0, comms.count("resilience.master.addressList", m2));
        assertTrue(disasters.toString(), disasters.contains("state-lost [s1, s2]"));
    }
    
    @Test
    public void failedLppIsReplacedByItsBackupWhichThenLacksBackups() {
        ResilienceManager manager = newManager(new ResilienceConfig(ResilienceMode.CHECKPOINT, ResilienceReplicationMode.SYNC, 1, null));
        newNetwork();
        // Read before the failure, because afterwards the same source id maps to lppBackup
        // instead.
        SourceId lppId = expected.getLppId(lpp);
        
        fail(manager, lpp);
        
        assertEquals(Dmn1NodeType.LPP, expected.getType(lppBackup));
        assertEquals(lppBackup, expected.getLppIds().get(lppId));
        // tp learns of the new downstream recipient before lppBackup is promoted to serve the
        // source.
        assertTrue(comms.indexOf("cloudsoft.dmn1.proxy.DownstreamRecipientsAdditionalDelta", tp) < comms.indexOf("resilience.promote.lpp", lppBackup));
        assertTrue(disasters.toString(), disasters.contains("lpp-recovered "+lpp+" "+lppBackup));
        // The promoted node has 0 backups against a desired 1, since newNetwork has no other LPP
        // backup.
        assertTrue(disasters.toString(), disasters.contains("insufficient-lpp "+lppBackup+" 0 1"));
    }
    
    @Test
    public void failedRouterInputsMoveToAnotherRouterOrAreReported() {
        ResilienceManager manager = newManager(new ResilienceConfig(ResilienceMode.CHECKPOINT, ResilienceReplicationMode.SYNC, 1, null));
        newNetwork();
        
        // With mr1 gone, lpp is retargeted to mr2 alone, and both lpp and lppBackup get one
        // switchover message.
        fail(manager, mr1);
        assertEquals(Collections.singletonList(mr2), expected.getTargetsOf(lpp));
        assertEquals(1, comms.count("cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure", lpp));
        assertEquals(1, comms.count("cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure", lppBackup));
        
        // tp was the only TP and every mediator's target, so there is nowhere to switch them. No
        // switchover is sent to m2, and the loss of tp is reported as unrecoverable.
        fail(manager, tp);
        assertEquals(0, comms.count("cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure", m2));
        assertTrue(disasters.toString(), disasters.contains("unrecoverable "+tp+" TP"));
    }
    
    @Test
    public void backupsAndAlternativesAreLiveNodesOfTheRightType() {
        ResilienceManager manager = newManager(new ResilienceConfig(ResilienceMode.CHECKPOINT, ResilienceReplicationMode.SYNC, 1, null));
        newNetwork();
        // Marked down without any recovery, so only the picking rules are tested against the
        // remaining live nodes.
        expected.nodeDown(m2);
        expected.nodeDown(mr1);
        
        Map<NodeId, Set<NodeId>> changes = manager.pickMediatorBackupsChanges();
        // With m2 down, m1 and m3 become each other's backups.
        assertEquals(set(m3), changes.get(m1));
        assertEquals(set(m1), changes.get(m3));
        // lpp's backup lppBackup is still live, so no change is listed for it.
        assertNull(manager.pickLppBackupsChanges().get(lpp)); // unchanged
        // Each alternative is a live node of the right type: mr2 replaces mr1 for the LPP, and tp
        // stays the mediator's target until it too is down and none is left.
        assertEquals(mr2, manager.pickAlternativeTarget(lpp, Dmn1NodeType.LPP));
        assertEquals(tp, manager.pickAlternativeTarget(m1, Dmn1NodeType.M));
        
        expected.nodeDown(tp);
        assertNull(manager.pickAlternativeTarget(m1, Dmn1NodeType.M));
        // Without resilience no mediator backups are chosen at all.
        assertTrue(newManager(new ResilienceConfig(ResilienceMode.NONE, 0)).pickMediatorBackupsChanges().isEmpty());
    }
    
    /**
     * Keeps insertion order, though Set equality ignores order.
     */
    private static Set<NodeId> set(NodeId... nodes) {
        return new LinkedHashSet<NodeId>(Arrays.asList(nodes));
    }
    
    /**
     * Records each message as "type->destination"; every send succeeds and every backup change
     * is confirmed.
     */
    private static class RecordingComms extends SimpleNodeComms {
        /**
         * Each entry is "type->destination", so count and indexOf match type and destination
         * together by exact string.
         */
        final List<String> sent = new ArrayList<String>();
        
        RecordingComms() {
            super(null, null);
        }
        
        private void record(Message msg, NodeId destination) {
            sent.add(Dmn1MessageFactory.INSTANCE.getType(msg)+"->"+destination);
        }
        
        int count(String type, NodeId destination) {
            return Collections.frequency(sent, type+"->"+destination);
        }
        
        /**
         * Returns the first occurrence and asserts that it exists, so an order check cannot pass
         * on a -1 from a missing message.
         */
        int indexOf(String type, NodeId destination) {
            int result = sent.indexOf(type+"->"+destination);
            assertTrue(type+"->"+destination+" not sent: "+sent, result >= 0);
            return result;
        }
        
        @Override
        public void sendMessageWithReceipt(Message msg, NodeId destination, String description, Callback callback) {
            record(msg, destination);
            callback.onSuccess();
        }
        
        @Override
        public void sendMessageExpectingReceiptAndResponse(Message msg, NodeId destination, String description, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
            record(msg, destination);
            // Builds a positive backup-address-list response carrying the request's correlationId
            // and this destination. It checks that the manager's own filter accepts the response,
            // then hands it back as the reply, so every response-expecting send counts as a
            // confirmed backup change.
            Message response = Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(msg.getHeader("correlationId"), destination, true);
            assertTrue(responseFilter.accept(response));
            callback.onSuccess(response);
        }
    }
    
    /**
     * Turns each reported event into a string in disasters. The constraint, partial-loss and
     * unrecoverable-transition callbacks record nothing, so tests cannot observe them.
     */
    private class RecordingDisasterListener implements DisasterListener {
        @Override public void onSegmentLocationConstraintViolation(SegmentSummary summary, String msg) {}
        @Override public void onSegmentLocationConstraintUnsatisfiable(SegmentSummary summary, String msg) {}
        @Override public void onLppRecovered(NodeId failedLpp, NodeId newLpp) {
            disasters.add("lpp-recovered "+failedLpp+" "+newLpp);
        }
        @Override public void onMediatorRecovered(NodeId oldMediator, Map<String, NodeId> newMediators) {
            disasters.add("mediator-recovered "+oldMediator+" "+newMediators);
        }
        @Override public void onRecoveredFromNodeFailed(NodeId nodeId, Dmn1NodeType type) {
            disasters.add("recovered "+nodeId+" "+type);
        }
        @Override public void onInsufficientLppResilience(NodeId nodeId, int actual, int desired) {
            disasters.add("insufficient-lpp "+nodeId+" "+actual+" "+desired);
        }
        @Override public void onInsufficientMediatorResilience(NodeId nodeId, int actual, int desired) {
            disasters.add("insufficient-m "+nodeId+" "+actual+" "+desired);
        }
        @Override public void onSegmentsStatePartiallyLost(Collection<String> segments) {}
        @Override public void onSegmentsStateLost(Collection<String> segments) {
            disasters.add("state-lost "+segments);
        }
        @Override public void onLppStateLost(NodeId nodeId) {
            disasters.add("lpp-state-lost "+nodeId);
        }
        @Override public void onUnrecoverableNodeDown(NodeId nodeId, Dmn1NodeType type, Throwable t) {
            disasters.add("unrecoverable "+nodeId+" "+type);
        }
        @Override public void onUnrecoverableTransition(TransitionDescriptors.TransitionDescriptor transition, Throwable t) {}
    }
}
