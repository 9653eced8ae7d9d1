/*
 * Drives the simulator provisioner through the aggregating provisioner outside OSGi. The test
 * starts a plain socket node as a checker, creates two nodes at simulated London that send control
 * traffic to it, health-checks each one, then releases one and checks the location's usage count.
 * Services are registered by the network-control activator's outside-OSGi path and looked up
 * through a BundleManager over the default class loading context, which tearDown restores. Every
 * started node is added to nodes, so tearDown shuts them all down even when an assertion fails
 * part way.
 */
package com.soltator.monterey.provisioning.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.simlatency.SimulatedLatencyCommunications;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.aggregator.AggregatingProvisioner;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.osgi.BundleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class LocalhostResourceProvisionerTest {

    /**
     * Ten seconds in milliseconds, used both for node creation and for each health-check reply.
     */
    private static final long TIMEOUT = 10 * 1000;
    private static final BasicControlMessageFactory FACTORY = BasicControlMessageFactory.INSTANCE;

    /**
     * Kept in start order: the checker first, then each created node.
     */
    private final List<BasicNode> nodes = new ArrayList<BasicNode>();
    /**
     * Captured when the test instance is built, before the test can change the default, so
     * tearDown can put it back.
     */
    private final ClassLoadingContext originalContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();

    @After
    public void tearDown() {
        // the checker (first) last, as the nodes say goodbye to it
        Collections.reverse(nodes);
        for (BasicNode node : nodes) node.shutdown();
        ClassLoadingContext.Defaults.setDefaultClassLoadingContext(originalContext);
    }

    @Test
    public void createsNodesAtSimulatorLondonThatAnswerHealthChecksAndReleasesOne() throws Exception {
        // Must run before the lookup below, because it registers the location registry and
        // provisioner factories that loadService finds.
        Activator.registerServicesOutsideOsgi();
        BundleManager bundleManager = new BundleManager(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
        MontereyLocation london = bundleManager.loadService(MontereyLocationRegistry.class, MontereyLocationRegistry.class.getName(), null, null).getLocation("simulator.london");
        // The environment selects the simulator-with-latency provider account at London only, so
        // the aggregating provisioner offers nodes only there.
        CloudEnvironmentDto environment = new CloudEnvironmentDto("test", Collections.singleton(
                new CloudProviderSelectionDto(LocalhostResourceProvisionerWithLatencyFactory.PROVIDER_ACCOUNT, Collections.singletonList(london), null)));
        AggregatingProvisioner provisioner = new AggregatingProvisioner(bundleManager, environment, "testNetwork");

        PropertiesContext props = new PropertiesContext();
        props.getProperties().add("networkNode.preferredSocketAddress", "127.0.0.1:0");
        // The checker uses plain socket comms on an ephemeral loopback port.
        BasicNode checker = new BasicNode(props, new CommunicationsFactory.SocketCommsFactory().newComms(props), false);
        nodes.add(checker);
        checker.startThread();
        // The checker's address is turned into the string form that property values carry.
        String checkerAddress = JarUrlUtils.toStringUsingDefaultClassloadingContext(checker.getRawCommunications().getAddress());
        // A new context built from the checker's; the manager and monitor addresses are added to
        // it for the created nodes only.
        props = new PropertiesContext(props);
        // Both control addresses point at the checker, so the created nodes send their control
        // traffic to it.
        props.getProperties().add("control.address.Manager", checkerAddress);
        props.getProperties().add("control.address.Monitor", checkerAddress);

        CloudProviderAccountAndLocationId where = new CloudProviderAccountAndLocationIdImpl("simulator", "simulator.london");
        List<BasicNode> created = new ArrayList<BasicNode>();
        List<ResourceHandle> handles = new ArrayList<ResourceHandle>();
        for (String creationId : new String[] {"c1", "c2"}) {
            // Each creation id becomes the node's cdm.node.creation.uid, as checked below.
            ResourceHandle handle = provisioner.createNodeAt(where, creationId, props);
            assertTrue(handle.waitForDone(TIMEOUT, TimeUnit.MILLISECONDS));
            // The cast holds for the simulator provisioner, whose handle exposes the node running
            // in this process.
            BasicNode node = ((LocalhostResourceHandle) handle).getNode();
            nodes.add(node);
            assertEquals("simulator.london", node.getProperties().getProperty("cdm.node.location"));
            assertEquals("simulator", node.getProperties().getProperty("cdm.node.account"));
            assertEquals(creationId, node.getProperties().getProperty("cdm.node.creation.uid"));
            // The created nodes' comms are wrapped in latency simulation, unlike the checker's
            // plain socket comms.
            assertTrue(node.getRawCommunications() instanceof SimulatedLatencyCommunications);
            assertHealthy(checker, node);
            created.add(node);
            handles.add(handle);
        }
        // After two creations the London location's CURRENT_USAGE metadata reads "2"; after one
        // release it must drop to "1".
        assertEquals("2", provisioner.getActiveLocation("simulator.london").getMetaData().get("CURRENT_USAGE"));

        assertTrue(provisioner.releaseNode(handles.get(0)));
        // Releasing disposes the node in this process, while the other node keeps answering health
        // checks.
        assertTrue(created.get(0).isDisposed());
        assertHealthy(checker, created.get(1));
        assertEquals("1", provisioner.getActiveLocation("simulator.london").getMetaData().get("CURRENT_USAGE"));
    }

    private static void assertHealthy(BasicNode checker, BasicNode node) throws InterruptedException {
        // The correlation id includes the node's address, so a reply from one node cannot satisfy
        // another node's check.
        final String correlationId = "check-" + node.getAddress();
        final BlockingQueue<Message> responses = new LinkedBlockingQueue<Message>();
        // The filter accepts only health-check responses that carry this id, and matches go into
        // the queue. onFailure is empty, so a failed send shows up only as a timeout in poll.
        checker.getCommunications().sendMessageExpectingResponse(FACTORY.newHealthCheckMessage(correlationId), node.getAddress(),
                new Filter<Message>() {
                    @Override public boolean accept(Message msg) {
                        return FACTORY.isType("HEALTH_CHECK_RESPONSE", msg) && correlationId.equals(msg.getHeader("correlationId"));
                    }
                },
                new CallbackWithResult<Message>() {
                    @Override public void onSuccess(Message result) {
                        responses.add(result);
                    }
                    @Override public void onFailure(Throwable error) {
                    }
                });
        // poll waits up to TIMEOUT and returns null when no reply arrives, which fails the
        // assertion with the node's address.
        assertNotNull("no health-check response from " + node.getAddress(), responses.poll(TIMEOUT, TimeUnit.MILLISECONDS));
    }
}
