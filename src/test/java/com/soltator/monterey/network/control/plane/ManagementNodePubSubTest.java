/*
 * Runs the counting application of ManagementNodeSimulatorTest with the PUB_SUB node transport,
 * against a real broker started on a free loopback port. The management node is built with the
 * ActiveMQ pub-sub comms factory, given one simulator location, and asked for two nodes; the
 * application is deployed, the broker is injected, and one M and one LPP are rolled out before the
 * segment is added. The test reuses the simulator test's static GATEWAYS, RESPONSES and
 * LAST_COUNT, so it resets the first two before anything can register or answer. tearDown releases
 * the nodes, shuts everything down, deletes the broker's data directory and restores the hostname
 * property.
 */
package com.soltator.monterey.network.control.plane;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.freePort;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.await;
import static org.junit.Assert.assertEquals;

import com.soltator.monterey.activemq.comms.ActiveMqJmsComms;
import com.soltator.monterey.activemq.comms.ActiveMqPubSubCommsFactory;
import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.comms.api.PubSubBroker;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.plane.ManagementNodeSimulatorTest.CountingGateway;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.node.basic.NoopBundleContext;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory;
import com.soltator.util.io.FileUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * The counting application of {@link ManagementNodeSimulatorTest} deployed with the PUB_SUB node
 * transport: simulator nodes on ActiveMQ pub-sub comms, and a real embedded broker on loopback
 * offered to the network as its JMS broker.
 */
public class ManagementNodePubSubTest {

    /**
     * Value of the hostname property before the test set it; null means it was unset, and tearDown
     * then clears it rather than restoring it.
     */
    private String oldHostname;
    /**
     * The broker and both nodes are kept in fields so tearDown can release whatever was created,
     * even when the test fails partway; each stays null if its step was never reached.
     */
    private PubSubBroker broker;
    private BasicNode controlNode;
    private ManagementNode managementNode;

    @Test(timeout=60000)
    public void testRequestsOverTopicsReachSegmentServiceAndResponsesComeBack() throws Exception {
        // System.setProperty returns the previous value, which is kept for tearDown.
        oldHostname = System.setProperty("com.soltator.monterey.hostname", "127.0.0.1");
        // These collections are static and shared with ManagementNodeSimulatorTest, so results
        // from an earlier test must not leak into the asserts below.
        ManagementNodeSimulatorTest.GATEWAYS.clear();
        ManagementNodeSimulatorTest.RESPONSES.set(0);
        broker = ActiveMqJmsComms.newBroker("tcp://127.0.0.1:"+freePort());

        Activator.registerServicesOutsideOsgi();
        BundleManager bundleManager = new BundleManager(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
        // The location registry is loaded after registerServicesOutsideOsgi, which makes the
        // service available without an OSGi container.
        MontereyLocation location = bundleManager.loadService(MontereyLocationRegistry.class, MontereyLocationRegistry.class.getName(), null, null).getLocation("simulator.london");
        CloudProviderAccountAndLocationId london = LocationUtils.toAccountAndLocationId(location);
        
        PropertiesContext props = new PropertiesContext();
        controlNode = new BasicNode(props, new CommunicationsFactory.SocketCommsFactory().newComms(props), false);
        managementNode = new ManagementNodeConfig.Dmn1ControlPlaneBuilder().useWebApi(false).controlNode(controlNode).bundleContext(new NoopBundleContext())
                .commsFactory(ActiveMqPubSubCommsFactory.class.getName()).commsBundle("com.soltator.monterey.activemq").build();
        managementNode.deployCloudEnvironment(new CloudEnvironmentDto("test", Collections.singleton(
                new CloudProviderSelectionDto(LocalhostResourceProvisionerWithLatencyFactory.PROVIDER_ACCOUNT, Collections.singleton(location), null))));
        // The control node's thread is started only after the cloud environment is deployed, and
        // before any provisioning future is awaited.
        controlNode.startThread();
        
        // Two nodes are created, enough for the single M and single LPP rolled out below.
        await(managementNode.getAsyncProvisioner().createNodesAt(2, london));
        managementNode.deployApplication(new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(new MontereyApplicationDescriptor("counting", ManagementNodeSimulatorTest.CountingGatewayFactory.class.getName(), 
                        ManagementNodeSimulatorTest.CountingServiceFactory.class.getName()))
                .nodeTransport(NodeTransport.PUB_SUB)
                .build());
        managementNode.injectPubSubBroker(broker, MontereyActiveLocationImpl.NULL_LOCATION);
        Dmn1PlumberInternalAsync plumber = managementNode.getAsyncPlumber();
        await(plumber.newM(1, london));
        await(plumber.newLpp(1, london));
        await(plumber.addSegments(Collections.singleton(SegmentSummary.Factory.newInstance("s1"))));
        // Exactly one gateway is expected: the single LPP's CountingGateway adds itself in
        // initialize.
        assertEquals(1, ManagementNodeSimulatorTest.GATEWAYS.size());
        
        // Two requests to s1 in total, because there is one gateway; each reaches the same
        // CountingService, which answers with 1 and then 2.
        for (CountingGateway gateway : ManagementNodeSimulatorTest.GATEWAYS) {
            gateway.request("s1");
            gateway.request("s1");
        }
        // This polls for up to 10 s, which is well inside the 60 s test timeout. The loop ends
        // early once both responses have arrived.
        long end = System.currentTimeMillis() + 10000;
        while (ManagementNodeSimulatorTest.RESPONSES.get() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(2, ManagementNodeSimulatorTest.RESPONSES.get());
        // The count is 2 because the service starts at 0, with no resumed state, and increments
        // before each reply.
        assertEquals(Integer.valueOf(2), ManagementNodeSimulatorTest.LAST_COUNT.get("s1"));
    }
    
    @After
    public void tearDown() throws Exception {
        // The outer finally always shuts the broker down and restores the property, even if
        // releasing or shutting down the nodes throws.
        try {
            if (managementNode != null) {
                // The inner finally shuts the management node down even when releaseAllNodes
                // fails.
                try {
                    await(managementNode.getAsyncPlumber().releaseAllNodes());
                } finally {
                    managementNode.shutdown();
                }
            }
            if (controlNode != null) controlNode.shutdown();
        } finally {
            if (broker != null) {
                broker.shutdown();
                // newBroker names the data directory after the broker id's suffix
                String id = broker.getAddress().toString().split(" ")[1];
                // Worked example: if the address text's second space-separated word is
                // "broker-abc", then id is "broker-abc" and the directory deleted is
                // tmpdir/activemq-abc.
                FileUtils.deleteRecursively(new File(System.getProperty("java.io.tmpdir"), "activemq-"+id.substring("broker-".length())));
            }
            if (oldHostname == null) {
                System.clearProperty("com.soltator.monterey.hostname");
            } else {
                System.setProperty("com.soltator.monterey.hostname", oldHostname);
            }
        }
    }
    
}
