package com.soltator.monterey.network.control.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory;
import com.soltator.monterey.servicebean.access.api.ProxyClientGateway;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The management node program on loopback, driven through its web API as a user would.
 */
public class ManagementNodeStarterTest {

    private static final String HOSTNAME_PROPERTY = "com.soltator.monterey.hostname";

    /** The example's gateway factory, keeping the gateway it made so the test can call through it. */
    public static class RecordingGatewayFactory extends ProxyClientGateway.Factory {
        static volatile ProxyClientGateway lastGateway;
        @Override
        public ProxyClientGateway newClientGateway() {
            return lastGateway = super.newClientGateway();
        }
    }

    @Rule
    public TemporaryFolder confDir = new TemporaryFolder();

    private ManagementNodeStarter starter;

    @After
    public void tearDown() {
        System.clearProperty(HOSTNAME_PROPERTY);
        if (starter != null) starter.stop();
    }

    @Test
    public void testDeployRolloutAndRequestThroughWebApi() throws Exception {
        int port = freePort();
        write("web.conf", "port="+port+"\n");
        write("management.conf", "");
        write("web-users.conf", "admin: password,admin\n");
        System.setProperty(HOSTNAME_PROPERTY, "127.0.0.1");
        starter = new ManagementNodeStarter(new String[] {"confdir="+confDir.getRoot().getAbsolutePath()});
        starter.start();
        
        String url = "http://127.0.0.1:"+port;
        Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
        CredentialsConfig admin = new CredentialsConfig("admin", "password", "monterey-management", AuthenticationMethod.DIGEST);
        DeploymentWebProxy deployment = new DeploymentWebProxy(url, gson, admin);
        PlumberWebProxy plumber = new PlumberWebProxy(url, gson, admin);
        Dmn1NetworkInfoWebProxy info = new Dmn1NetworkInfoWebProxy(url, gson, admin);
        
        MontereyLocation london = new MontereyLocationRegistry().getLocation("simulator.london");
        CloudProviderAccountAndLocationId at = LocationUtils.toAccountAndLocationId(london);
        deployment.deployCloudEnvironment(new CloudEnvironmentDto("test", Collections.singleton(
                new CloudProviderSelectionDto(LocalhostResourceProvisionerWithLatencyFactory.PROVIDER_ACCOUNT, Collections.singleton(london), null))));
        deployment.deployApplication(new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(new MontereyApplicationDescriptor("counter", RecordingGatewayFactory.class.getName(), CounterServiceFactory.class.getName()))
                .build());
        await(new ProvisionerWebProxy(url, gson, admin).createNodesAt(4, at));
        await(plumber.newTp(1, at));
        await(plumber.newMr(1, at));
        await(plumber.newM(1, at));
        await(plumber.newLpp(1, at));
        await(plumber.addSegments(Collections.singleton(SegmentSummary.Factory.newInstance("seg1"))));
        assertEquals(Dmn1NodeType.M, info.getType(info.getSegmentAllocation("seg1")));
        
        Counter counter = RecordingGatewayFactory.lastGateway.getService(Counter.class, "seg1", 10*1000);
        assertEquals(1, counter.increment());
        assertEquals(2, counter.increment());
        
        await(plumber.releaseAllNodes());
        long end = System.currentTimeMillis() + 10*1000;
        while (!info.getAllNodes().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(Collections.emptyList(), info.getAllNodes());
    }

    @Test
    public void testMissingWebConfFailsWithItsName() throws Exception {
        write("management.conf", "");
        write("web-users.conf", "admin: password,admin\n");
        try {
            new ManagementNodeStarter(new String[] {"confdir="+confDir.getRoot().getAbsolutePath()});
            fail();
        } catch (NodeInitialisationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("web.conf"));
        }
    }

    static void await(DmnFuture<?> future) throws Exception {
        assertTrue("task not done in time", future.waitForDone(30, TimeUnit.SECONDS));
        future.get();
    }

    private void write(String name, String content) throws IOException {
        Writer writer = new FileWriter(new File(confDir.getRoot(), name));
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
