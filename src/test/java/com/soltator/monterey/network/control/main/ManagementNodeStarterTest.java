/*
 * Starts the management node program from a temporary conf directory on a free loopback port, then
 * drives it only through web proxies, as a user would. The main test deploys a simulator cloud
 * environment and the counter application, creates four nodes and gives each a role, adds a
 * segment, calls the counter through the gateway that RecordingGatewayFactory last built, and
 * finally releases every node. The hostname system property is set before the starter is built and
 * cleared in tearDown, so no JVM-wide state outlives a test. The second test checks that
 * construction fails and names the missing web.conf.
 */
package com.soltator.monterey.network.control.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.await;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.freePort;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.write;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.writeConf;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.examples.counter.Counter;
import com.soltator.monterey.examples.counter.CounterServiceFactory;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.m.LoopbackRoleNodes.RecordingGatewayFactory;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The management node program on loopback, driven through its web API as a user would.
 */
public class ManagementNodeStarterTest {

    /**
     * JVM-wide property that the first test sets before building the starter; tearDown clears it
     * so later tests do not inherit it.
     */
    private static final String HOSTNAME_PROPERTY = "com.soltator.monterey.hostname";

    @Rule
    public TemporaryFolder confDir = new TemporaryFolder();

    /**
     * Stays null when construction throws, as in the missing-conf test, which is why tearDown
     * checks it before stopping.
     */
    private ManagementNodeStarter starter;

    @After
    public void tearDown() {
        // The property is cleared before stop, so it is gone even if stop throws.
        System.clearProperty(HOSTNAME_PROPERTY);
        if (starter != null) starter.stop();
    }

    @Test
    public void testDeployRolloutAndRequestThroughWebApi() throws Exception {
        // The port is chosen first because the conf written next must name it.
        int port = freePort();
        // The users line here is what makes the admin/password credentials below valid.
        writeConf(confDir.getRoot(), port, "admin: password,admin\n");
        // Set before the constructor runs, so the starter sees it from the start.
        System.setProperty(HOSTNAME_PROPERTY, "127.0.0.1");
        starter = new ManagementNodeStarter(new String[] {"confdir="+confDir.getRoot().getAbsolutePath()});
        starter.start();
        
        String url = "http://127.0.0.1:"+port;
        Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
        // Digest authentication in the "monterey-management" realm, with the same user and
        // password as the users line written above.
        CredentialsConfig admin = new CredentialsConfig("admin", "password", "monterey-management", AuthenticationMethod.DIGEST);
        DeploymentWebProxy deployment = new DeploymentWebProxy(url, gson, admin);
        PlumberWebProxy plumber = new PlumberWebProxy(url, gson, admin);
        Dmn1NetworkInfoWebProxy info = new Dmn1NetworkInfoWebProxy(url, gson, admin);
        
        MontereyLocation london = new MontereyLocationRegistry().getLocation("simulator.london");
        // The account-and-location id derived from the simulator's London location is what every
        // provisioning and plumber call below is aimed at.
        CloudProviderAccountAndLocationId at = LocationUtils.toAccountAndLocationId(london);
        deployment.deployCloudEnvironment(new CloudEnvironmentDto("test", Collections.singleton(
                new CloudProviderSelectionDto(LocalhostResourceProvisionerWithLatencyFactory.PROVIDER_ACCOUNT, Collections.singleton(london), null))));
        deployment.deployApplication(new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(new MontereyApplicationDescriptor("counter", RecordingGatewayFactory.class.getName(), CounterServiceFactory.class.getName()))
                .build());
        // Four nodes, exactly one for each of the TP, MR, M and LPP roles requested next; await
        // blocks until each asynchronous call is done.
        await(new ProvisionerWebProxy(url, gson, admin).createNodesAt(4, at));
        await(plumber.newTp(1, at));
        await(plumber.newMr(1, at));
        await(plumber.newM(1, at));
        await(plumber.newLpp(1, at));
        // The segment is added only after an M exists to hold it, and the assertion checks that it
        // was allocated to that M.
        await(plumber.addSegments(Collections.singleton(SegmentSummary.Factory.newInstance("seg1"))));
        assertEquals(Dmn1NodeType.M, info.getType(info.getSegmentAllocation("seg1")));
        
        // lastGateway is a static field set when the application's gateway was built; the call
        // waits up to 10*1000 ms for the segment's service.
        Counter counter = RecordingGatewayFactory.lastGateway.getService(Counter.class, "seg1", 10*1000);
        // A new segment's counter starts from zero, so the values 1 then 2 show that state is kept
        // between requests.
        assertEquals(1, counter.increment());
        assertEquals(2, counter.increment());
        
        await(plumber.releaseAllNodes());
        // Releasing is asynchronous, so this polls every 50 ms against a 10 s deadline; the assert
        // that follows reports whatever nodes remain.
        long end = System.currentTimeMillis() + 10*1000;
        while (!info.getAllNodes().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(Collections.emptyList(), info.getAllNodes());
    }

    @Test
    public void testMissingWebConfFailsWithItsName() throws Exception {
        // The conf directory holds an empty management.conf and a users file but no web.conf, so
        // web.conf is the only file the constructor can miss.
        write(new File(confDir.getRoot(), "management.conf"), "");
        write(new File(confDir.getRoot(), "web-users.conf"), "admin: password,admin\n");
        try {
            // The failure must come from the constructor itself, before start, which leaves the
            // starter field null.
            new ManagementNodeStarter(new String[] {"confdir="+confDir.getRoot().getAbsolutePath()});
            fail();
        } catch (NodeInitialisationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("web.conf"));
        }
    }
}
