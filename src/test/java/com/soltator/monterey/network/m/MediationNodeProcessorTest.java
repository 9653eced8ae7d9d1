package com.soltator.monterey.network.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.provisioning.ProvisioningConstants;
import com.soltator.monterey.examples.counter.Counter;
import com.soltator.monterey.examples.counter.CounterServiceFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.mr.RoutingNodeProcessor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.network.resilience.noop.NoopResilienceLppProcessor;
import com.soltator.monterey.network.resilience.noop.NoopResilienceMediationProcessor;
import com.soltator.monterey.network.tp.ProxyNodeProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.servicebean.access.api.ProxyClientGateway;
import com.soltator.util.javalang.JarUrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Nodes on loopback socket comms take the TP, MR, M and LPP roles from the messages the management
 * node sends, and the example counter application runs on them.
 */
public class MediationNodeProcessorTest {

    private static final long TIMEOUT = 10 * 1000;
    private static final String SEGMENT = "seg1";

    /** The example's gateway factory, keeping the gateway it made so the test can call through it. */
    public static class RecordingGatewayFactory extends ProxyClientGateway.Factory {
        static volatile ProxyClientGateway lastGateway;
        @Override
        public ProxyClientGateway newClientGateway() {
            return lastGateway = super.newClientGateway();
        }
    }

    private final List<BasicNode> nodes = new ArrayList<BasicNode>();
    private final Map<String, Message> receipts = new ConcurrentHashMap<String, Message>();
    private final List<String> typesAtManager = new CopyOnWriteArrayList<String>();
    private final AtomicInteger receiptIds = new AtomicInteger();
    private final MontereyApplicationDescriptor appDescriptor = new MontereyApplicationDescriptor("counter", 
            RecordingGatewayFactory.class.getName(), CounterServiceFactory.class.getName());
    private BasicNode manager;
    private BasicControlMessageFactory.TransitionId transitionId = new BasicControlMessageFactory.TransitionId("rollout");
    private SourceId lppId;

    @Before
    public void setUp() {
        RecordingGatewayFactory.lastGateway = null;
        BasicSocketCommunications comms = newComms();
        manager = new BasicNode(new PropertiesContext(), comms, false);
        manager.addProcessor(new MessageProcessor() {
            @Override public boolean acceptsMessage(Message msg) {
                return true;
            }
            @Override public void processMessage(Message msg) {
                typesAtManager.add(BasicControlMessageFactory.INSTANCE.getType(msg));
                String receiptId = msg.getHeader(BasicControlMessageFactory.RESPONSE_RECEIPT_ID_HEADER);
                if (receiptId != null) receipts.put(receiptId, msg);
            }
        });
        nodes.add(manager);
        manager.startThread();
    }

    @After
    public void tearDown() {
        // the manager last, so that the others can say goodbye
        for (int i = nodes.size()-1; i >= 0; i--) {
            nodes.get(i).shutdown();
        }
    }

    @Test
    public void testRequestFromGatewayReachesSegmentServiceAndResponseComesBack() throws Exception {
        BasicNode tp = newNode();
        BasicNode mr = newNode();
        BasicNode m = newNode();
        BasicNode lpp = newNode();
        rollout(tp, mr, Arrays.asList(m), lpp);

        Counter counter = getCounter();
        assertEquals(1, counter.increment());
        assertEquals(2, counter.increment());
        assertEquals(2, counter.getCount());
    }

    @Test
    public void testHandoverMovesSegmentStateToNewMediator() throws Exception {
        BasicNode tp = newNode();
        BasicNode mr = newNode();
        BasicNode mOld = newNode();
        BasicNode mNew = newNode();
        BasicNode lpp = newNode();
        rollout(tp, mr, Arrays.asList(mOld, mNew), lpp);
        Counter counter = getCounter();
        assertEquals(1, counter.increment());

        manager.getCommunications().sendMessage(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverBegin(
                new BasicControlMessageFactory.TransitionId("handover1"), SEGMENT, mOld.getAddress(), mNew.getAddress()), mOld.getAddress());
        assertEquals(2, counter.increment());
        waitForTypeAtManager(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_OLD_MESSAGE_TYPE);
        waitForTypeAtManager(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_NEW_MESSAGE_TYPE);
        waitForTypeAtManager(Dmn1MessageFactory.MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_COMPLETE_MESSAGE_TYPE);

        // the segment, and its count, now live at the new mediator alone
        mOld.kill();
        assertEquals(3, counter.increment());
    }

    @Test
    public void testRouterSwitchoverSendsResponsesThroughNewProxy() throws Exception {
        BasicNode tpOld = newNode();
        BasicNode tpNew = newNode();
        BasicNode mr = newNode();
        BasicNode m = newNode();
        BasicNode lpp = newNode();
        rollout(tpOld, mr, Arrays.asList(m), lpp);
        sendAndWait(tpNew, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, ProxyNodeProcessor.class));
        sendAndWait(tpNew, Dmn1MessageFactory.INSTANCE.newProxySetDownstreamRecipientsMessage(transitionId, Collections.singletonMap(lppId, lpp.getAddress())));
        Counter counter = getCounter();
        assertEquals(1, counter.increment());

        sendAndWait(m, Dmn1MessageFactory.INSTANCE.newRouterSwitchoverInitiateMessage(
                new BasicControlMessageFactory.TransitionId("switch1"), "switch1", tpOld.getAddress(), tpNew.getAddress()));
        waitForTypeAtManager("cloudsoft.dmn1.RouterDownstreamStable");

        // responses now come back through the new proxy alone
        tpOld.kill();
        assertEquals(2, counter.increment());
    }

    /**
     * Sends the roles' add-processor and init messages as the management node does, the first
     * mediator getting the segment.
     */
    private void rollout(BasicNode tp, BasicNode mr, List<BasicNode> mediators, BasicNode lpp) throws Exception {
        lppId = SourceId.fromLpp(lpp.getAddress());

        sendAndWait(tp, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, ProxyNodeProcessor.class));
        sendAndWait(tp, Dmn1MessageFactory.INSTANCE.newProxySetDownstreamRecipientsMessage(transitionId, Collections.singletonMap(lppId, lpp.getAddress())));

        sendAndWait(mr, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, RoutingNodeProcessor.class));
        sendAndWait(mr, Dmn1MessageFactory.INSTANCE.newRouterUpdateMessage(transitionId, Dmn1MessageFactory.RouterUpdateEntry.create(SEGMENT, mediators.get(0).getAddress())));

        for (BasicNode m : mediators) {
            sendAndWait(m, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, MediationNodeProcessor.class));
            sendAndWait(m, Dmn1MessageFactory.INSTANCE.newMediatorInitMessage(transitionId, appDescriptor, tp.getAddress(), 
                    NoopResilienceMediationProcessor.class, ResilienceReplicationMode.SYNC, Arrays.asList(mr.getAddress())));
        }
        sendAndWait(mediators.get(0), Dmn1MessageFactory.INSTANCE.newMediatorAddSegmentMessage(transitionId, Collections.singleton(SEGMENT)));

        sendAndWait(lpp, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, DelegatingLppNodeProcessor.class));
        sendAndWait(lpp, Dmn1MessageFactory.INSTANCE.newLppInitMessage(transitionId, appDescriptor, mr.getAddress(), 
                NoopResilienceLppProcessor.class, ResilienceReplicationMode.SYNC, lppId));
    }

    private Counter getCounter() {
        ProxyClientGateway gateway = RecordingGatewayFactory.lastGateway;
        assertNotNull("no client gateway created at the LPP", gateway);
        return gateway.getService(Counter.class, SEGMENT, TIMEOUT);
    }

    private void waitForTypeAtManager(String type) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!typesAtManager.contains(type)) {
            if (System.currentTimeMillis() > end) fail("manager received no "+type+"; received "+typesAtManager);
            TimeUnit.MILLISECONDS.sleep(10);
        }
    }

    private BasicSocketCommunications newComms() {
        return new BasicSocketCommunications(new SocketAddress("127.0.0.1", 0));
    }

    /**
     * A spare network node, whose manager and monitor are the test's manager node.
     */
    private BasicNode newNode() {
        PropertiesContext props = new PropertiesContext();
        String managerAddress = JarUrlUtils.toStringUsingDefaultClassloadingContext(manager.getAddress());
        props.getProperties().add(ProvisioningConstants.MANAGER_ADDRESS_PROPERTY, managerAddress);
        props.getProperties().add(ProvisioningConstants.MONITOR_ADDRESS_PROPERTY, managerAddress);
        BasicNode node = new BasicNode(props, newComms(), true);
        nodes.add(node);
        node.startThread();
        return node;
    }

    /**
     * Sends as the management node does, asking for a delivery receipt, and waits for it.
     */
    private void sendAndWait(BasicNode node, Message msg) throws Exception {
        String receiptId = "receipt-"+receiptIds.incrementAndGet();
        msg.addHeader(BasicControlMessageFactory.REQUEST_RECEIPT_ID_HEADER, receiptId);
        manager.getCommunications().sendMessage(msg, node.getAddress());
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!receipts.containsKey(receiptId)) {
            if (System.currentTimeMillis() > end) fail("no receipt from "+node.getAddress()+" for "+BasicControlMessageFactory.INSTANCE.getType(msg));
            TimeUnit.MILLISECONDS.sleep(10);
        }
        Message receipt = receipts.get(receiptId);
        if (BasicControlMessageFactory.DELIVERY_RECEIPT_ERROR_TYPE.equals(BasicControlMessageFactory.INSTANCE.getType(receipt))) {
            throw new AssertionError("error at "+node.getAddress()+" processing "+BasicControlMessageFactory.INSTANCE.getType(msg), 
                    (Throwable) manager.getProperties().instantiate(receipt.getPayload()));
        }
    }
}
