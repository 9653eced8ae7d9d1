/*
 * Plays the management node on loopback socket comms. A manager node started in the constructor
 * accepts every message. It records each message's type and keeps any that carries a response
 * receipt id. newNode starts spare nodes pointed at the manager. rollout then gives them roles one
 * message at a time through sendAndWait, which tags each message with a receipt id and polls until
 * the manager holds that receipt. Use order: construct, call newNode for each role, rollout,
 * getCounter, and shutdown at the end.
 */
package com.soltator.monterey.network.m;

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
import com.soltator.monterey.network.resilience.ResilienceProcessor.LppResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.network.tp.ProxyNodeProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.servicebean.access.api.ProxyClientGateway;
import com.soltator.util.javalang.JarUrlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * For the tests that play the management node's part on loopback socket comms: a manager node that
 * records what it receives, spare nodes that report to it, and the roles' add-processor and init
 * messages sent as the management node sends them, with the example counter application.
 */
public class LoopbackRoleNodes {

    /**
     * In milliseconds; it bounds receipt waits, waits for message types at the manager, and the
     * gateway's getService call.
     */
    public static final long TIMEOUT = 10 * 1000;
    /**
     * The only segment; the router maps it to the first mediator, and getCounter asks for it.
     */
    public static final String SEGMENT = "seg1";

    /** The example's gateway factory, keeping the gateway it made so a test can call through it. */
    public static class RecordingGatewayFactory extends ProxyClientGateway.Factory {
        /**
         * Static and volatile, so a gateway set from a node's thread is seen by the test thread;
         * it is shared by every instance, which is why the constructor clears it.
         */
        public static volatile ProxyClientGateway lastGateway;
        @Override
        public ProxyClientGateway newClientGateway() {
            return lastGateway = super.newClientGateway();
        }
    }

    public final BasicNode manager;
    /**
     * One transition id is reused for every rollout message.
     */
    public final BasicControlMessageFactory.TransitionId transitionId = new BasicControlMessageFactory.TransitionId("rollout");
    /**
     * Nodes in start order with the manager first, so shutdown can stop them in reverse.
     */
    private final List<BasicNode> nodes = new ArrayList<BasicNode>();
    /**
     * Filled on the manager's thread and polled by the test thread, hence a concurrent map.
     */
    private final Map<String, Message> receipts = new ConcurrentHashMap<String, Message>();
    /**
     * Also written on the manager's thread; it holds every type received, so a wait is satisfied
     * by any earlier message of that type.
     */
    private final List<String> typesAtManager = new CopyOnWriteArrayList<String>();
    private final AtomicInteger receiptIds = new AtomicInteger();
    /**
     * Names the counter application with RecordingGatewayFactory, so the gateway the LPP creates
     * can be captured.
     */
    private final MontereyApplicationDescriptor appDescriptor = new MontereyApplicationDescriptor("counter", 
            RecordingGatewayFactory.class.getName(), CounterServiceFactory.class.getName());

    /**
     * Starts the manager node.
     */
    public LoopbackRoleNodes() {
        // Clears any gateway left over from an earlier instance, so getCounter cannot return one
        // from an earlier run.
        RecordingGatewayFactory.lastGateway = null;
        manager = new BasicNode(new PropertiesContext(), newComms(), false);
        manager.addProcessor(new MessageProcessor() {
            @Override public boolean acceptsMessage(Message msg) {
                return true;
            }
            @Override public void processMessage(Message msg) {
                typesAtManager.add(BasicControlMessageFactory.INSTANCE.getType(msg));
                // Only messages with a receipt id are stored; a later message with the same id
                // replaces the earlier one.
                String receiptId = msg.getHeader(BasicControlMessageFactory.RESPONSE_RECEIPT_ID_HEADER);
                if (receiptId != null) receipts.put(receiptId, msg);
            }
        });
        nodes.add(manager);
        manager.startThread();
    }

    /**
     * Shuts the nodes down, the manager last, so that the others can say goodbye.
     */
    public void shutdown() {
        // Reverse start order, so the manager, at index 0, stops last.
        for (int i = nodes.size()-1; i >= 0; i--) {
            nodes.get(i).shutdown();
        }
    }

    /**
     * Sends the roles' add-processor and init messages as the management node does, the first
     * mediator getting the segment.
     * 
     * @return the LPP's source id
     */
    public SourceId rollout(BasicNode tp, BasicNode mr, List<BasicNode> mediators, BasicNode lpp,
            Class<? extends MediationResilienceProcessor> mediatorResilience, Class<? extends LppResilienceProcessor> lppResilience) throws Exception {
        // Derived from the LPP's address and given to both the TP and the LPP's init, so they name
        // the same source.
        SourceId lppId = SourceId.fromLpp(lpp.getAddress());

        // Each sendAndWait returns only after its receipt, so every node has processed each step
        // before the next is sent.
        sendAndWait(tp, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, ProxyNodeProcessor.class));
        sendAndWait(tp, Dmn1MessageFactory.INSTANCE.newProxySetDownstreamRecipientsMessage(transitionId, Collections.singletonMap(lppId, lpp.getAddress())));

        sendAndWait(mr, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, RoutingNodeProcessor.class));
        // A single route sends SEGMENT to the first mediator; mediators must not be empty or
        // get(0) throws.
        sendAndWait(mr, Dmn1MessageFactory.INSTANCE.newRouterUpdateMessage(transitionId, Dmn1MessageFactory.RouterUpdateEntry.create(SEGMENT, mediators.get(0).getAddress())));

        for (BasicNode m : mediators) {
            sendAndWait(m, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, MediationNodeProcessor.class));
            // Every mediator gets the same application, the TP's address, the resilience class,
            // SYNC replication and the one router address.
            sendAndWait(m, Dmn1MessageFactory.INSTANCE.newMediatorInitMessage(transitionId, appDescriptor, tp.getAddress(), 
                    mediatorResilience, ResilienceReplicationMode.SYNC, Collections.singletonList(mr.getAddress())));
        }
        // Only the first mediator owns the segment, matching the router entry.
        sendAndWait(mediators.get(0), Dmn1MessageFactory.INSTANCE.newMediatorAddSegmentMessage(transitionId, Collections.singleton(SEGMENT)));

        sendAndWait(lpp, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, DelegatingLppNodeProcessor.class));
        // The LPP's init names the router's address and the source id made above.
        sendAndWait(lpp, Dmn1MessageFactory.INSTANCE.newLppInitMessage(transitionId, appDescriptor, mr.getAddress(), 
                lppResilience, ResilienceReplicationMode.SYNC, lppId));
        return lppId;
    }

    /**
     * The segment's counter, through the gateway the LPP made.
     */
    public Counter getCounter() {
        // Stays null until the LPP's init has created a gateway through the recording factory.
        ProxyClientGateway gateway = RecordingGatewayFactory.lastGateway;
        assertNotNull("no client gateway created at the LPP", gateway);
        return gateway.getService(Counter.class, SEGMENT, TIMEOUT);
    }

    public void waitForTypeAtManager(String type) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Polls every 10 ms and fails once TIMEOUT has passed, listing every type received.
        while (!typesAtManager.contains(type)) {
            if (System.currentTimeMillis() > end) fail("manager received no "+type+"; received "+typesAtManager);
            TimeUnit.MILLISECONDS.sleep(10);
        }
    }

    private static BasicSocketCommunications newComms() {
        // Port 0 lets the system pick a free port on loopback.
        return new BasicSocketCommunications(new SocketAddress("127.0.0.1", 0));
    }

    /**
     * A spare network node, whose manager and monitor are the manager node.
     */
    public BasicNode newNode() {
        PropertiesContext props = new PropertiesContext();
        // The manager's address, as a string, becomes both the node's manager and its monitor
        // property.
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
    public void sendAndWait(BasicNode node, Message msg) throws Exception {
        // Unique for each call, so receipts from separate sends never collide.
        String receiptId = "receipt-"+receiptIds.incrementAndGet();
        msg.addHeader(BasicControlMessageFactory.REQUEST_RECEIPT_ID_HEADER, receiptId);
        // Sent through the manager's comms, so the receipt comes back to the manager's processor.
        manager.getCommunications().sendMessage(msg, node.getAddress());
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!receipts.containsKey(receiptId)) {
            if (System.currentTimeMillis() > end) fail("no receipt from "+node.getAddress()+" for "+BasicControlMessageFactory.INSTANCE.getType(msg));
            TimeUnit.MILLISECONDS.sleep(10);
        }
        Message receipt = receipts.get(receiptId);
        // An error receipt's payload is turned into a Throwable through the manager's properties
        // and thrown as the cause of an AssertionError.
        if (BasicControlMessageFactory.DELIVERY_RECEIPT_ERROR_TYPE.equals(BasicControlMessageFactory.INSTANCE.getType(receipt))) {
            throw new AssertionError("error at "+node.getAddress()+" processing "+BasicControlMessageFactory.INSTANCE.getType(msg), 
                    (Throwable) manager.getProperties().instantiate(receipt.getPayload()));
        }
    }
}
