/*
 * Tests ExampleSession with a URL and credentials against a management node that
 * ManagementNodeStarter runs in the same JVM with its web API on loopback. There is one lifecycle
 * test and two failure tests, for a wrong password and for a URL with nothing listening. It reuses
 * RecordingTool and the helpers of the localhost test. Because the session learns of changes by
 * polling, every check after an action waits instead of asserting at once. startManagementNode has
 * to run before the session is built, and tearDown shuts the session down before stopping the
 * starter.
 */
package com.soltator.monterey.network.control.basic;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.writeConf;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.await;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.freePort;
import static com.soltator.monterey.network.control.basic.LocalhostControlClientTest.runMenuAction;
import static com.soltator.monterey.network.control.basic.LocalhostControlClientTest.waitFor;
import static com.soltator.monterey.network.control.basic.LocalhostControlClientTest.writeDescriptor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.examples.console.ExampleSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.main.ManagementNodeStarter;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.UrlUnreachableException;
import com.soltator.util.web.client.CredentialsConfig;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console's remote path: a session on WebControlClient follows a management node started by
 * its own program on loopback, through the web API and the delegate's polling.
 */
public class WebControlClientTest {

    private static final String HOSTNAME_PROPERTY = "com.soltator.monterey.hostname";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ManagementNodeStarter starter;
    private ExampleSession session;

    @After
    public void tearDown() {
        if (session != null) session.shutdown();
        // The starter is null in the unreachable-URL test, which never starts a node.
        if (starter != null) starter.stop();
        System.clearProperty(HOSTNAME_PROPERTY);
    }

    @Test
    public void testSessionSeesRemoteNetworkAndItsEvents() throws Exception {
        String url = startManagementNode();
        // The user and password match the "admin: password,admin" line that startManagementNode
        // writes into web-users.conf.
        session = new ExampleSession(writeDescriptor(folder), url, "admin", "password");
        final LocalhostControlClientTest.RecordingTool tool = new LocalhostControlClientTest.RecordingTool(session);
        session.initialize("test", tool);
        assertNotNull("application not deployed", session.getDeploymentDescriptor());

        MontereyActiveLocation location = session.getNetworkInfo().getActiveLocations().iterator().next();
        for (int i = 0; i < 5; i++) {
            runMenuAction(session, location, "Add node");
        }
        // The count comes through polling here, so it is waited for; the localhost test asserts it
        // at once.
        waitFor("nodes online", new Callable<Boolean>() { public Boolean call() {
            return tool.getNodeCount() == 5; }});

        CloudProviderAccountAndLocationId at = LocationUtils.toAccountAndLocationId(location);
        Dmn1PlumberInternalAsync plumber = session.getPlumber();
        await(plumber.newTp(1, at));
        await(plumber.newMr(1, at));
        await(plumber.newM(1, at));
        await(plumber.newLpp(1, at));
        await(session.getBotPlumber().newBot(1, at));
        // Only one M is created, so this is the node that seg1 must end up on.
        final NodeId mediator = session.getNetworkInfo().getNodesOfType(Dmn1NodeType.M.toLegacyType()).iterator().next();
        waitFor("segment at the mediator", new Callable<Boolean>() { public Boolean call() {
            // The record may not exist yet on early polls, hence the null check before comparing
            // nodes.
            return tool.getSegmentRecord("seg1") != null && mediator.equals(tool.getSegmentRecord("seg1").getNode()); }});
        waitFor("rolled-out and load events", new Callable<Boolean>() { public Boolean call() {
            // Five roll-outs, one per role and the bot, plus at least one workrate report. This
            // test never calls setWorkrateReporting.
            return tool.rolledOut.get() >= 5 && tool.workrateReports.get() > 0; }});
        waitFor("bot online", new Callable<Boolean>() { public Boolean call() {
            return !session.getBotSetConfiguration().getBots().isEmpty(); }});

        await(plumber.releaseAllNodesGracefully());
        waitFor("nodes released", new Callable<Boolean>() { public Boolean call() {
            return tool.getNodeCount() == 0; }});
    }

    @Test
    public void testWrongCredentialsFailWithInvalidCredentials() throws Exception {
        String url = startManagementNode();
        // "wrong" does not match the web-users entry. initialize returns normally and reports the
        // failure through the tool's onError, which the assertions then read.
        session = new ExampleSession(writeDescriptor(folder), url, "admin", "wrong");
        LocalhostControlClientTest.RecordingTool tool = new LocalhostControlClientTest.RecordingTool(session);
        session.initialize("test", tool);
        assertTrue(String.valueOf(tool.lastError), tool.lastError instanceof InvalidCredentialsException);
        assertFalse(session.isValid());
    }

    @Test
    public void testUnreachableUrlFailsWithUnreachable() throws Exception {
        // No management node is started here, and freePort's port has nothing listening, so the
        // URL cannot be reached.
        session = new ExampleSession(writeDescriptor(folder), "http://127.0.0.1:"+freePort(), "admin", "password");
        LocalhostControlClientTest.RecordingTool tool = new LocalhostControlClientTest.RecordingTool(session);
        session.initialize("test", tool);
        assertTrue(String.valueOf(tool.lastError), tool.lastError instanceof UrlUnreachableException);
        assertFalse(session.isValid());
    }

    /**
     * Starts the management node program with its web API on loopback and a simulator cloud
     * environment at London; returns the API's URL.
     */
    private String startManagementNode() throws Exception {
        int port = freePort();
        // The conf files must be on disk before the starter is built, since the starter's only
        // argument is confdir pointing at the temporary folder.
        writeConf(folder.getRoot(), port, "admin: password,admin\n");
        System.setProperty(HOSTNAME_PROPERTY, "127.0.0.1");
        starter = new ManagementNodeStarter(new String[] {"confdir="+folder.getRoot().getAbsolutePath()});
        starter.start();

        String url = "http://127.0.0.1:"+port;
        // Digest credentials in the monterey-management realm, the same admin and password as the
        // written user line.
        CredentialsConfig admin = new CredentialsConfig("admin", "password", "monterey-management", AuthenticationMethod.DIGEST);
        DeploymentWebProxy deployment = new DeploymentWebProxy(url, new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson(), admin);
        MontereyLocation london = new MontereyLocationRegistry().getLocation("simulator.london");
        // Deploys a cloud environment named "test" with the simulator provider account at
        // simulator.london, before any session is created against the URL.
        deployment.deployCloudEnvironment(new CloudEnvironmentDto("test", Collections.singleton(
                new CloudProviderSelectionDto(LocalhostResourceProvisionerWithLatencyFactory.PROVIDER_ACCOUNT, Collections.singleton(london), null))));
        return url;
    }
}
