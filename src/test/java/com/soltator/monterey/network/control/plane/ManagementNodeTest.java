/*
 * Tests a management node built over a control node whose comms send nothing anywhere, so no
 * receipt ever arrives and each pending request stays open until the test delivers a lifecycle
 * message that ends it. One test shows a node going offline completing a request that still waits
 * on its receipts; the other shows that a builder made from an existing config does not change
 * that config when one of its settings is changed.
 */
package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.NoopBundleContext;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * A management node over a control node whose comms go nowhere, so no node ever sends a receipt;
 * the tests hand it the nodes' lifecycle messages.
 */
public class ManagementNodeTest {

    private ManagementNode managementNode;

    @After
    public void tearDown() {
        // The node is null if the test failed before it was built, and shutdown is skipped then.
        if (managementNode != null) managementNode.shutdown();
    }

    @Test(timeout=30000)
    public void testNodeGoingOfflineFailsTheReceiptsItStillOwes() throws Exception {
        PlumberTestSupport.ControlNode controlNode = new PlumberTestSupport.ControlNode(40401);
        // The web API is turned off so that the test needs no port other than the control node's.
        managementNode = new ManagementNodeConfig.Dmn1ControlPlaneBuilder().useWebApi(false).controlNode(controlNode).bundleContext(new NoopBundleContext()).build();
        managementNode.deployApplication(new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(new MontereyApplicationDescriptor("counting", ManagementNodeSimulatorTest.CountingGatewayFactory.class.getName(),
                        ManagementNodeSimulatorTest.CountingServiceFactory.class.getName()))
                .build());
        NodeId node = PlumberTestSupport.nodeId(40402);
        // The online message makes the management node aware of the node, so later requests are
        // sent to it and wait on its receipts.
        controlNode.deliver(BasicControlMessageFactory.INSTANCE.newNodeOnlineMessage(node, "uid", null, null, null));
        
        // sent with receipts, which stay pending: the plumbing waits for them
        DmnFuture<Object> future = managementNode.getAsyncPlumber().setWorkrateReporting(1000);
        // Within 300 ms the request must still be waiting, as no receipt can arrive.
        assertFalse(future.waitForDone(300, TimeUnit.MILLISECONDS));
        
        controlNode.deliver(BasicControlMessageFactory.INSTANCE.newNodeOfflineMessage(node));
        // Once the node goes offline, the receipts it still owed are ended, and the request
        // completes within five seconds.
        assertTrue(future.waitForDone(5, TimeUnit.SECONDS));
    }

    @Test
    public void testSslSettingOnABuilderMadeFromAConfigLeavesThatConfigAsItWas() {
        ManagementNodeConfig config = new ManagementNodeConfig.Dmn1ControlPlaneBuilder().buildConfig();
        // The new builder's keystore is changed while the original config's web config must keep
        // no keystore.
        new ManagementNodeConfig.Dmn1ControlPlaneBuilder(config).webApiSslKeystore("other.keystore");
        assertNull(config.webConfig.getSslKeystore());
    }
}
