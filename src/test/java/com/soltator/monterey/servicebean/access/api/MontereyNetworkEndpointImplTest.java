/*
 * Starts a management node once for the whole class, from a written config directory on a free
 * loopback port, sets up a simulated cloud environment, deploys the example counter application
 * with external LPPs allowed, rolls out one node of each role and adds five segments. Each test
 * then connects an endpoint as the client user, either as an embedded external LPP or through a
 * hub LPP when it has a private IP, calls counters on segments, and shuts the endpoint down. After
 * the class, every node is released and the process-wide settings changed at startup are restored.
 */
package com.soltator.monterey.servicebean.access.api;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.freePort;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.await;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.writeConf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.examples.counter.Counter;
import com.soltator.monterey.examples.counter.CounterGatewayFactory;
import com.soltator.monterey.examples.counter.CounterServiceFactory;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.main.ManagementNodeStarter;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.ExternalLppsMode;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory;
import com.soltator.util.exception.RuntimeTimeoutException;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls the example counters from outside the network, both ways, against a management node
 * started by its starter on loopback, with simulator nodes running the example application.
 */
public class MontereyNetworkEndpointImplTest {

    /**
     * Set to loopback before the starter runs and cleared after all tests, even if stopping fails.
     */
    private static final String HOSTNAME_PROPERTY = "com.soltator.monterey.hostname";

    /**
     * The config directory is created before the class and deleted after it.
     */
    @ClassRule
    public static TemporaryFolder confDir = new TemporaryFolder();

    /** The endpoint replaces the process-wide default; the other tests get theirs back. */
    private static ClassLoadingContext defaultContext;
    private static ManagementNodeStarter starter;
    private static String url;
    private static Dmn1NetworkInfoWebProxy status;
    private static PlumberWebProxy plumber;

    @BeforeClass
    public static void startNetwork() throws Exception {
        defaultContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        // The same free port is written into the config and used to build the web URL below.
        int port = freePort();
        // Two users are written: admin, used for setting up and querying the network, and client,
        // used by each endpoint.
        writeConf(confDir.getRoot(), port, "admin: password,admin\nclient: clientpw,client\n");
        System.setProperty(HOSTNAME_PROPERTY, "127.0.0.1");
        starter = new ManagementNodeStarter(new String[] {"confdir="+confDir.getRoot().getAbsolutePath()});
        starter.start();
        url = "http://127.0.0.1:"+port;
        
        Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
        CredentialsConfig admin = new CredentialsConfig("admin", "password", "monterey-management", AuthenticationMethod.DIGEST);
        // Waits up to ten seconds for the web API to answer before any setup call is made.
        assertTrue(new PingWebProxy(url, admin).waitForReachable(10*1000));
        status = new Dmn1NetworkInfoWebProxy(url, gson, admin);
        plumber = new PlumberWebProxy(url, gson, admin);
        
        MontereyLocation london = new MontereyLocationRegistry().getLocation("simulator.london");
        CloudProviderAccountAndLocationId location = LocationUtils.toAccountAndLocationId(london);
        DeploymentWebProxy deployment = new DeploymentWebProxy(url, gson, admin);
        deployment.deployCloudEnvironment(new CloudEnvironmentDto("test", Collections.singleton(
                new CloudProviderSelectionDto(LocalhostResourceProvisionerWithLatencyFactory.PROVIDER_ACCOUNT, Collections.singleton(london), null))));
        // External LPPs are allowed, which the embedded endpoint tests need to join the network.
        deployment.deployApplication(new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(new MontereyApplicationDescriptor("counter", CounterGatewayFactory.class.getName(), CounterServiceFactory.class.getName()))
                .externalLpps(ExternalLppsMode.ALLOW)
                .build());
        // Four nodes are provisioned and each of the four roles below takes one of them.
        await(new ProvisionerWebProxy(url, gson, admin).createNodesAt(4, location));
        await(plumber.newTp(1, location));
        await(plumber.newMr(1, location));
        await(plumber.newM(1, location));
        await(plumber.newLpp(1, location));
        // Each segment is used by one call only across the class, so every counter result asserted
        // equals the amount added.
        await(plumber.addSegments(Arrays.asList(SegmentSummary.Factory.newInstance("a1"), SegmentSummary.Factory.newInstance("a2"),
                SegmentSummary.Factory.newInstance("b1"), SegmentSummary.Factory.newInstance("b2"),
                SegmentSummary.Factory.newInstance("c1"))));
    }

    @AfterClass
    public static void stopNetwork() throws Exception {
        // The nested finally blocks make the starter stop even if releasing fails, and the
        // property and the default context are restored even if stopping fails.
        try {
            if (starter != null) {
                try {
                    // Waits up to ten seconds, polling every 50 ms, for the status to list no
                    // nodes before stopping.
                    await(plumber.releaseAllNodes());
                    long end = System.currentTimeMillis() + 10000;
                    while (!status.getAllNodes().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
                } finally {
                    starter.stop();
                }
            }
        } finally {
            System.clearProperty(HOSTNAME_PROPERTY);
            ClassLoadingContext.Defaults.setDefaultClassLoadingContext(defaultContext);
        }
    }

    @Test
    public void embeddedExternalLppCallsBeansOfSegmentsAndLeavesOnShutdown() throws Exception {
        // The nodes present before the endpoint starts, so its LPP can be found as the one not in
        // this set.
        Set<NodeId> nodes = new HashSet<NodeId>(status.getAllNodes());
        MontereyNetworkEndpointImpl endpoint = newEndpoint(false);
        endpoint.start();
        NodeId external = awaitNewLpp(nodes);
        
        assertEquals(2, endpoint.getService(Counter.class, "a1", 5000).add(2));
        assertEquals(3, endpoint.getService(Counter.class, "a2", 5000).add(3));
        assertUnknownSegmentTimesOut(endpoint);
        
        endpoint.shutdown();
        awaitGone(external);
        // the node's last messages (offline, type lost) must not bring it back
        Thread.sleep(500);
        // Once the endpoint's node is gone and a pause has passed, the network holds exactly the
        // nodes it had before.
        assertEquals(nodes, new HashSet<NodeId>(status.getAllNodes()));
        // After shutdown the embedded endpoint has no node, and a call fails with an
        // IllegalStateException.
        try {
            endpoint.getService(Counter.class, "a2", 500).add(1);
            fail();
        } catch (IllegalStateException e) {
            // expected: the endpoint's node is gone
        }
    }

    @Test
    public void embeddedExternalLppFromCountryNoLocationMatchesBecomesLpp() throws Exception {
        Set<NodeId> nodes = new HashSet<NodeId>(status.getAllNodes());
        MontereyNetworkEndpointImpl endpoint = newEndpoint(false);
        endpoint.setLocation("JP");   // the network is in London only: the LPP is at the unknown location
        endpoint.start();
        NodeId external = awaitNewLpp(nodes);
        
        assertEquals(6, endpoint.getService(Counter.class, "c1", 5000).add(6));
        
        endpoint.shutdown();
        awaitGone(external);
    }

    @Test
    public void proxiedClientCallsBeansOfSegmentsThroughHubLpp() throws Exception {
        // A private IP makes the endpoint call through a hub LPP, so no new LPP appears in the
        // status.
        MontereyNetworkEndpointImpl endpoint = newEndpoint(true);
        CountDownLatch shutDown = new CountDownLatch(1);
        // The latch lets the test check that shutdown tells the listener within five seconds.
        endpoint.setShutdownListener(shutDown::countDown);
        endpoint.start();
        
        assertEquals(4, endpoint.getService(Counter.class, "b1", 5000).add(4));
        assertEquals(5, endpoint.getService(Counter.class, "b2", 5000).add(5));
        assertUnknownSegmentTimesOut(endpoint);
        
        endpoint.shutdown();
        assertTrue("shutdown listener not told", shutDown.await(5, TimeUnit.SECONDS));
        // After shutdown a proxied call ends in a timeout, not the IllegalStateException of the
        // embedded case.
        try {
            endpoint.getService(Counter.class, "b2", 500).add(1);
            fail();
        } catch (RuntimeTimeoutException e) {
            // expected: the socket to the hub is closed
        }
    }

    /**
     * Polls the status every 50 ms for up to five seconds and returns the first LPP not listed
     * before; if none appears it fails with the current list of nodes.
     */
    private static NodeId awaitNewLpp(Set<NodeId> before) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (NodeId lpp : status.getAllLpps()) {
                if (!before.contains(lpp)) return lpp;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no external LPP in status: "+status.getAllNodes());
    }

    /**
     * Polls for up to five seconds and returns quietly if the node is still there, leaving the
     * caller's later checks to catch it.
     */
    private static void awaitGone(NodeId node) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (status.contains(node) && System.currentTimeMillis() < end) Thread.sleep(50);
    }

    /**
     * Calls a segment that was never added, with a 500 ms timeout, and requires the call to time
     * out.
     */
    private static void assertUnknownSegmentTimesOut(MontereyNetworkEndpointImpl endpoint) {
        try {
            endpoint.getService(Counter.class, "no-such-segment", 500).add(1);
            fail();
        } catch (RuntimeTimeoutException e) {
            // expected: the router drops the request, and reports it to the management node
        }
    }

    /**
     * The endpoint logs in as the client user; proxied sets whether it has a private IP, which
     * chooses between the hub and the embedded LPP.
     */
    private static MontereyNetworkEndpointImpl newEndpoint(boolean proxied) {
        MontereyNetworkEndpointImpl endpoint = new MontereyNetworkEndpointImpl();
        endpoint.setManagementNodeUrl(url);
        endpoint.setUsername("client");
        endpoint.setPassword("clientpw");
        endpoint.setHasPrivateIp(proxied);
        return endpoint;
    }
}
