/*
 * Runs the counter example end to end on nodes that LoopbackRoleNodes turns into TP, MR, M and LPP
 * roles, all with the noop resilience processors. Each test starts a fresh set of nodes and shuts
 * them down afterwards. Every test increments the counter through the LPP's gateway. The later
 * tests then move the segment between mediators, or the responses between proxies, and kill the
 * old node to show the counter carries on without it.
 */
package com.soltator.monterey.network.m;

import static org.junit.Assert.assertEquals;

import com.soltator.monterey.examples.counter.Counter;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.network.resilience.noop.NoopResilienceLppProcessor;
import com.soltator.monterey.network.resilience.noop.NoopResilienceMediationProcessor;
import com.soltator.monterey.network.tp.ProxyNodeProcessor;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Nodes on loopback socket comms take the TP, MR, M and LPP roles from the messages the management
 * node sends, and the example counter application runs on them.
 */
public class MediationNodeProcessorTest {

    private LoopbackRoleNodes roles;

    @Before
    public void setUp() {
        // A new manager for each test, which also clears the recorded gateway.
        roles = new LoopbackRoleNodes();
    }

    @After
    public void tearDown() {
        // Shuts down every node, including those killed during a test.
        roles.shutdown();
    }

    @Test
    public void testRequestFromGatewayReachesSegmentServiceAndResponseComesBack() throws Exception {
        BasicNode tp = roles.newNode();
        BasicNode mr = roles.newNode();
        BasicNode m = roles.newNode();
        BasicNode lpp = roles.newNode();
        // With one mediator, it owns the segment.
        roles.rollout(tp, mr, Arrays.asList(m), lpp, NoopResilienceMediationProcessor.class, NoopResilienceLppProcessor.class);

        Counter counter = roles.getCounter();
        assertEquals(1, counter.increment());
        assertEquals(2, counter.increment());
        // Two increments give a count of 2, so state is kept at the segment's service between
        // calls.
        assertEquals(2, counter.getCount());
    }

    @Test
    public void testHandoverMovesSegmentStateToNewMediator() throws Exception {
        BasicNode tp = roles.newNode();
        BasicNode mr = roles.newNode();
        BasicNode mOld = roles.newNode();
        BasicNode mNew = roles.newNode();
        BasicNode lpp = roles.newNode();
        // Both mediators are initialised, but only mOld receives the segment.
        roles.rollout(tp, mr, Arrays.asList(mOld, mNew), lpp, NoopResilienceMediationProcessor.class, NoopResilienceLppProcessor.class);
        Counter counter = roles.getCounter();
        assertEquals(1, counter.increment());

        // Sent straight from the manager's comms with no receipt wait, so the increment below can
        // run while the handover is in progress.
        roles.manager.getCommunications().sendMessage(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverBegin(
                new BasicControlMessageFactory.TransitionId("handover1"), LoopbackRoleNodes.SEGMENT, mOld.getAddress(), mNew.getAddress()), mOld.getAddress());
        // An increment during the handover is still counted.
        assertEquals(2, counter.increment());
        // The three waits can be met in any order, since the recorded types are kept for the whole
        // run.
        roles.waitForTypeAtManager(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_OLD_MESSAGE_TYPE);
        roles.waitForTypeAtManager(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_NEW_MESSAGE_TYPE);
        roles.waitForTypeAtManager(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_COMPLETE_MESSAGE_TYPE);

        // the segment, and its count, now live at the new mediator alone
        mOld.kill();
        // 3 shows that the count carried over from mOld.
        assertEquals(3, counter.increment());
    }

    @Test
    public void testRouterSwitchoverSendsResponsesThroughNewProxy() throws Exception {
        BasicNode tpOld = roles.newNode();
        BasicNode tpNew = roles.newNode();
        BasicNode mr = roles.newNode();
        BasicNode m = roles.newNode();
        BasicNode lpp = roles.newNode();
        SourceId lppId = roles.rollout(tpOld, mr, Arrays.asList(m), lpp, NoopResilienceMediationProcessor.class, NoopResilienceLppProcessor.class);
        // tpNew gets the same proxy role and the same downstream mapping for the LPP's source id
        // as tpOld.
        roles.sendAndWait(tpNew, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(roles.transitionId, ProxyNodeProcessor.class));
        roles.sendAndWait(tpNew, Dmn1MessageFactory.INSTANCE.newProxySetDownstreamRecipientsMessage(roles.transitionId, Collections.singletonMap(lppId, lpp.getAddress())));
        Counter counter = roles.getCounter();
        assertEquals(1, counter.increment());

        // The switchover is started at the mediator and names the old and new proxies; the receipt
        // wait covers only its delivery.
        roles.sendAndWait(m, Dmn1MessageFactory.INSTANCE.newRouterSwitchoverInitiateMessage(
                new BasicControlMessageFactory.TransitionId("switch1"), "switch1", tpOld.getAddress(), tpNew.getAddress()));
        roles.waitForTypeAtManager("cloudsoft.dmn1.RouterDownstreamStable");

        // responses now come back through the new proxy alone
        tpOld.kill();
        // The increment succeeds with tpOld gone.
        assertEquals(2, counter.increment());
    }
}
