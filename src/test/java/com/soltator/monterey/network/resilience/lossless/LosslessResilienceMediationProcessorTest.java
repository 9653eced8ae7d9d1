package com.soltator.monterey.network.resilience.lossless;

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
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.m.MediationNodeProcessor;
import com.soltator.monterey.network.mr.RoutingNodeProcessor;
import com.soltator.monterey.network.tp.ProxyNodeProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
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
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Lossless resilience between an LPP and the mediators, on loopback nodes driven by the messages
 * the management node sends: a segment's backup is promoted when its mediator dies, keeping its
 * state, and a request sent while the mediator was dead still gets its answer.
 */
public class LosslessResilienceMediationProcessorTest {

    private static final long TIMEOUT = 10 * 1000;
    private static final String SEGMENT = "seg1";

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
    private final BasicControlMessageFactory.TransitionId transitionId = new BasicControlMessageFactory.TransitionId("rollout");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private BasicNode manager;

    @Before
    public void setUp() {
        RecordingGatewayFactory.lastGateway = null;
        manager = new BasicNode(new PropertiesContext(), newComms(), false);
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
        executor.shutdownNow();
        for (int i = nodes.size()-1; i >= 0; i--) {
            nodes.get(i).shutdown();
        }
    }

    @Test
    public void testPromotedBackupKeepsStateAndGetsRequestSentWhileMediatorDead() throws Exception {
        BasicNode tp = newNode();
        BasicNode mr = newNode();
        BasicNode m1 = newNode();
        BasicNode m2 = newNode();
        BasicNode lpp = newNode();
        rollout(tp, mr, m1, m2, lpp);
        
        sendAndWait(m1, Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListMessage(transitionId, 
                Dmn1MessageFactory.BackupAddressesRecord.newSnapshot(Collections.singleton(m2.getAddress())), "backups1"));
        waitForTypeAtManager(Dmn1MessageFactory.CHANGE_BACKUP_ADDRESS_LIST_RESPONSE_TYPE);
        
        final Counter counter = getCounter();
        assertEquals(1, counter.increment());
        assertEquals(2, counter.increment());
        // m1 handles this once it has finished (and replicated) the request above
        sendAndWait(m1, Dmn1MessageFactory.INSTANCE.newDescribeMesage());
        
        m1.kill();
        Future<Integer> sentWhileDead = executor.submit(new Callable<Integer>() {
            @Override public Integer call() {
                return counter.increment();
            }
        });
        TimeUnit.MILLISECONDS.sleep(200);
        
        // recovery as the resilience manager does it in lossless mode: route, promote, notify
        Map<String, NodeId> allocation = Collections.singletonMap(SEGMENT, m2.getAddress());
        sendAndWait(mr, Dmn1MessageFactory.INSTANCE.newRouterUpdateRecoveryMessage(transitionId, allocation));
        sendAndWait(m2, Dmn1MessageFactory.INSTANCE.newPromoteSegmentBackupMessage(transitionId, Collections.singleton(SEGMENT)));
        sendAndWait(lpp, Dmn1MessageFactory.INSTANCE.newNodeDownNotificationMessage(transitionId, m1.getAddress(), Dmn1NodeType.M));
        
        assertEquals(Integer.valueOf(3), sentWhileDead.get(TIMEOUT, TimeUnit.MILLISECONDS));
        assertEquals(4, counter.increment());
    }

    private void rollout(BasicNode tp, BasicNode mr, BasicNode m1, BasicNode m2, BasicNode lpp) throws Exception {
        SourceId lppId = SourceId.fromLpp(lpp.getAddress());

        sendAndWait(tp, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, ProxyNodeProcessor.class));
        sendAndWait(tp, Dmn1MessageFactory.INSTANCE.newProxySetDownstreamRecipientsMessage(transitionId, Collections.singletonMap(lppId, lpp.getAddress())));

        sendAndWait(mr, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, RoutingNodeProcessor.class));
        sendAndWait(mr, Dmn1MessageFactory.INSTANCE.newRouterUpdateMessage(transitionId, Dmn1MessageFactory.RouterUpdateEntry.create(SEGMENT, m1.getAddress())));

        for (BasicNode m : Arrays.asList(m1, m2)) {
            sendAndWait(m, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, MediationNodeProcessor.class));
            sendAndWait(m, Dmn1MessageFactory.INSTANCE.newMediatorInitMessage(transitionId, appDescriptor, tp.getAddress(), 
                    LosslessResilienceMediationProcessor.class, ResilienceReplicationMode.SYNC, Arrays.asList(mr.getAddress())));
        }
        sendAndWait(m1, Dmn1MessageFactory.INSTANCE.newMediatorAddSegmentMessage(transitionId, Collections.singleton(SEGMENT)));

        sendAndWait(lpp, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, DelegatingLppNodeProcessor.class));
        sendAndWait(lpp, Dmn1MessageFactory.INSTANCE.newLppInitMessage(transitionId, appDescriptor, mr.getAddress(), 
                LosslessResilienceLppProcessor.class, ResilienceReplicationMode.SYNC, lppId));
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
