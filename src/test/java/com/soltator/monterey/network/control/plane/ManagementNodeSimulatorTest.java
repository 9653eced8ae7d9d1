/*
 * Runs a management node with simulator nodes on loopback and the counting application. Each LPP
 * gateway registers itself in the static GATEWAYS list and sends mediation requests. The segment's
 * CountingService increments its count and sends it back as a private message, and the gateway
 * records it in LAST_COUNT and RESPONSES. setUp creates five spare nodes at the simulator london
 * location and deploys the application. The tests then roll out node types, migrate or revert
 * nodes, and check that the count survives migration and that spares are tracked. tearDown
 * releases all nodes and waits for the network to empty.
 */
package com.soltator.monterey.network.control.plane;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.network.api.MediationSegmentService;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.SegmentServiceContext;
import com.soltator.monterey.network.api.SegmentStateBackup;
import com.soltator.monterey.network.api.SenderReference;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.node.basic.NoopBundleContext;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A management node with simulator nodes on loopback, running a counting application: each
 * request to a segment increments the segment's count and returns it to the LPP.
 */
public class ManagementNodeSimulatorTest {

    /**
     * These are static so that the gateway and service instances, which the framework creates by
     * class name, can report to the test. The copy-on-write list lets the test iterate while
     * gateways add or remove themselves on other threads.
     */
    static final List<CountingGateway> GATEWAYS = new CopyOnWriteArrayList<CountingGateway>();
    /**
     * Holds the last count each segment replied with, keyed by segment name.
     */
    static final Map<String, Integer> LAST_COUNT = new ConcurrentHashMap<String, Integer>();
    /**
     * Counts every private message received by any gateway; tests wait on this total.
     */
    static final AtomicInteger RESPONSES = new AtomicInteger();

    public static class CountingGatewayFactory implements LppClientGatewayFactory {
        @Override public LppClientGateway newClientGateway() { return new CountingGateway(); }
        /**
         * No gateway backup is provided.
         */
        @Override public LppStateBackup newClientGatewayBackup() { return null; }
    }
    
    public static class CountingGateway implements LppClientGateway {
        /**
         * The context is volatile because initialize and request may run on different threads.
         * request throws a NullPointerException if it is called before initialize has set the
         * context.
         */
        private volatile ClientGatewayContext context;
        /**
         * This counter gives each request a distinct user ref: "user1", "user2", and so on.
         */
        private final AtomicInteger requests = new AtomicInteger();
        @Override public void initialize(ClientGatewayContext context, Object stateToResume) {
            this.context = context;
            GATEWAYS.add(this);
        }
        void request(String segment) {
            context.sendMediationRequest("user"+requests.incrementAndGet(), segment, "count");
        }
        /**
         * The data is cast to Integer because CountingService always sends an Integer. The map is
         * written before RESPONSES is incremented, so a test that sees the response total reach
         * its target also finds a count stored for that segment.
         */
        @Override public void onPrivateMessage(String userRef, String segment, Object data) {
            LAST_COUNT.put(segment, (Integer) data);
            RESPONSES.incrementAndGet();
        }
        @Override public void onPublicMessage(String segment, Object data) {}
        /**
         * The gateway removes itself so that GATEWAYS lists only live gateways. It returns no
         * state to resume.
         */
        @Override public Serializable shutdown() {
            GATEWAYS.remove(this);
            return null;
        }
    }
    
    public static class CountingServiceFactory implements MediationSegmentServiceFactory {
        /**
         * A new service is created for each segment, so counts are kept per segment.
         */
        @Override public MediationSegmentService newSegmentService(String segment) { return new CountingService(); }
        @Override public SegmentStateBackup newSegmentBackup(String segment) { return null; }
    }
    
    public static class CountingService implements MediationSegmentService {
        private SegmentServiceContext context;
        private int count;
        @Override public void initialize(SegmentServiceContext context, Object stateToResume) {
            this.context = context;
            // A resumed service starts from the count that shutdown returned. The migration test
            // relies on this: after five requests the state is 5, and the next reply after
            // migration is 6.
            this.count = (stateToResume != null) ? (Integer) stateToResume : 0;
        }
        @Override public void doMediation(SenderReference sender, Object request) {
            // Because of the pre-increment, the first reply is 1 and the nth reply is n.
            context.send(sender, ++count);
        }
        @Override public Serializable shutdown() {
            // The current count is returned as the state to resume elsewhere.
            return count;
        }
    }
    
    private String oldHostname;
    private BasicNode controlNode;
    private ManagementNode managementNode;
    /**
     * The london location is computed in setUp and used by every rollout and provisioning call.
     */
    private CloudProviderAccountAndLocationId london;

    @Before
    public void setUp() throws Exception {
        oldHostname = System.setProperty("com.soltator.monterey.hostname", "127.0.0.1");
        // The statics outlive each test and are shared with ManagementNodePubSubTest, so they are
        // reset before any gateway exists.
        GATEWAYS.clear();
        LAST_COUNT.clear();
        RESPONSES.set(0);
        
        Activator.registerServicesOutsideOsgi();
        BundleManager bundleManager = new BundleManager(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
        MontereyLocationRegistry registry = bundleManager.loadService(MontereyLocationRegistry.class, MontereyLocationRegistry.class.getName(), null, null);
        MontereyLocation location = registry.getLocation("simulator.london");
        london = LocationUtils.toAccountAndLocationId(location);
        
        PropertiesContext props = new PropertiesContext();
        controlNode = new BasicNode(props, new CommunicationsFactory.SocketCommsFactory().newComms(props), false);
        // No commsFactory is set here, unlike the pub-sub test, so the builder's default comms are
        // used.
        managementNode = new ManagementNodeConfig.Dmn1ControlPlaneBuilder().useWebApi(false).controlNode(controlNode).bundleContext(new NoopBundleContext()).build();
        managementNode.deployCloudEnvironment(new CloudEnvironmentDto("test", Collections.singleton(
                new CloudProviderSelectionDto(LocalhostResourceProvisionerWithLatencyFactory.PROVIDER_ACCOUNT, Collections.singleton(location), null))));
        controlNode.startThread();
        
        // Five spares are created, and both tests depend on that number: the migration test uses
        // all five, and the leaving-node test expects four to remain.
        await(managementNode.getAsyncProvisioner().createNodesAt(5, london));
        // No nodeTransport is set here, unlike the pub-sub test.
        managementNode.deployApplication(new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(new MontereyApplicationDescriptor("counting", CountingGatewayFactory.class.getName(), CountingServiceFactory.class.getName()))
                .build());
    }
    
    @After
    public void tearDown() throws Exception {
        if (managementNode != null) {
            try {
                // After the release completes, this waits up to 10 s for the network info to list
                // no nodes, so that shutdown does not start while nodes are still leaving.
                await(managementNode.getAsyncPlumber().releaseAllNodes());
                long end = System.currentTimeMillis() + 10000;
                while (!managementNode.getNetworkInfo().getAllNodes().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
            } finally {
                managementNode.shutdown();
            }
        }
        if (controlNode != null) controlNode.shutdown();
        if (oldHostname == null) {
            System.clearProperty("com.soltator.monterey.hostname");
        } else {
            System.setProperty("com.soltator.monterey.hostname", oldHostname);
        }
    }
    
    
    /**
     * Each round sends one request through every gateway, but expected adds only one response per
     * round, so the total matches only when exactly one gateway is registered. Both callers assert
     * that first.
     */
    private void sendAndAwait(int requests, String segment) throws Exception {
        int expected = RESPONSES.get() + requests;
        for (int i = 0; i < requests; i++) {
            for (CountingGateway gateway : GATEWAYS) gateway.request(segment);
        }
        long end = System.currentTimeMillis() + 10000;
        while (RESPONSES.get() < expected && System.currentTimeMillis() < end) Thread.sleep(20);
        // This fails on too few responses and also on too many.
        assertEquals(expected, RESPONSES.get());
    }

    @Test
    public void testMigratedSegmentKeepsItsStateAndKeepsAnswering() throws Exception {
        Dmn1PlumberInternalAsync plumber = managementNode.getAsyncPlumber();
        // One TP, one MR, two Ms and one LPP take all five spares. Two Ms are needed so that there
        // is a second mediator to migrate to.
        await(plumber.newTp(1, london));
        await(plumber.newMr(1, london));
        await(plumber.newM(2, london));
        await(plumber.newLpp(1, london));
        await(plumber.addSegments(Collections.singleton(SegmentSummary.Factory.newInstance("s1"))));
        assertEquals(1, GATEWAYS.size());
        
        sendAndAwait(5, "s1");
        assertEquals(Integer.valueOf(5), LAST_COUNT.get("s1"));
        
        // Removing the current mediator from the list of all Ms leaves the other M as the
        // migration target.
        NodeId oldMediator = managementNode.getNetworkInfo().getSegmentAllocation("s1");
        List<NodeId> mediators = new ArrayList<NodeId>(managementNode.getNetworkInfo().getAllMs());
        mediators.remove(oldMediator);
        // Migration moves the segment's state along with it, as the next assertion shows.
        await(plumber.migrateSegment("s1", mediators.get(0)));
        assertEquals(mediators.get(0), managementNode.getNetworkInfo().getSegmentAllocation("s1"));
        
        sendAndAwait(5, "s1");
        // The count is 10 because the migrated service resumed at 5 and answered five more
        // requests.
        assertEquals(Integer.valueOf(10), LAST_COUNT.get("s1"));
        
        // The revert future can complete before the node is shown as SPARE, so the node type is
        // polled for up to 5 s.
        await(plumber.revert(oldMediator));
        long end = System.currentTimeMillis() + 5000;
        while (managementNode.getNetworkInfo().getType(oldMediator) != Dmn1NodeType.SPARE && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(Dmn1NodeType.SPARE, managementNode.getNetworkInfo().getType(oldMediator));
        
        // requests about nodes or segments that do not exist fail at once, starting nothing
        try {
            // Unknown nodes and segments are rejected synchronously with IllegalArgumentException
            // rather than through a failed future.
            plumber.revert(PlumberTestSupport.nodeId(1));
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        try {
            plumber.migrateSegment("no-such-segment", mediators.get(0));
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        // With an argument of 0 this returns true, which confirms that the rejected calls left no
        // transition running.
        assertTrue(plumber.waitForAllTransitionsComplete(0));
    }

    @Test
    public void testNodeThatLeavesOfItsOwnAccordIsNoLongerCountedOn() throws Exception {
        // Any spare will do, since all five are alike after setUp.
        NodeId leaving = managementNode.getNetworkInfo().getAllSpares().iterator().next();
        // The node is sent a message that adds NodeShutdownProcessor to it, so the node shuts
        // itself down rather than being released by the plumber.
        controlNode.getCommunications().sendMessage(BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(
                new BasicControlMessageFactory.TransitionId("leave"), NodeShutdownProcessor.class), leaving);
        // This polls for up to 5 s until the management node no longer lists the node.
        long end = System.currentTimeMillis() + 5000;
        while (managementNode.getNetworkInfo().contains(leaving) && System.currentTimeMillis() < end) Thread.sleep(20);
        
        // four spares are left, and the rollout of five is refused at once
        try {
            // Five Ms are requested when only four spares are left, so newM throws
            // RolloutException before returning a future, and its message reports the available
            // count.
            managementNode.getAsyncPlumber().newM(5, london);
            fail();
        } catch (RolloutException e) {
            assertTrue(e.toString(), e.getMessage().contains("available 4"));
        }
    }
}
