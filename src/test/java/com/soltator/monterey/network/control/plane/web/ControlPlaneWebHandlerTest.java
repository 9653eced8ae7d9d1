/*
 * Each test starts a full management node through ManagementNodeStarter, the way the starter
 * normally runs. The config is written to a temporary folder and uses a free port, and the host
 * property is pinned to 127.0.0.1. The tests then call the web API through its proxies with digest
 * credentials for the admin user. They check three error paths: a wrong password is refused, an
 * unknown node or task gets a named error, and a second deployment is refused. causes flattens a
 * cause chain so the assertions find the server's message however deeply the proxy has wrapped it.
 */
package com.soltator.monterey.network.control.plane.web;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.freePort;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.writeConf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.network.control.basic.DeploymentException;
import com.soltator.monterey.network.control.main.ManagementNodeStarter;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebProxyUtil;
import com.google.gson.Gson;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web API's error paths, against a management node started as its starter does, on loopback.
 */
public class ControlPlaneWebHandlerTest {

    /**
     * The property is set before start and cleared in tearDown, so later tests in the same JVM do
     * not inherit the loopback host.
     */
    private static final String HOSTNAME_PROPERTY = "com.soltator.monterey.hostname";

    @Rule
    public TemporaryFolder confDir = new TemporaryFolder();

    private ManagementNodeStarter starter;
    private String url;
    /**
     * Gson from GsonSerializer, used both to encode request arguments and to decode replies in
     * these tests.
     */
    private final Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
    /**
     * The user and password match the user line written into the config in setUp; the realm is
     * monterey-management and the method is DIGEST.
     */
    private final CredentialsConfig admin = new CredentialsConfig("admin", "password", "monterey-management", AuthenticationMethod.DIGEST);

    @Before
    public void setUp() throws Exception {
        int port = freePort();
        // The config gives user admin the password "password" on the chosen port.
        writeConf(confDir.getRoot(), port, "admin: password,admin\n");
        System.setProperty(HOSTNAME_PROPERTY, "127.0.0.1");
        starter = new ManagementNodeStarter(new String[] {"confdir="+confDir.getRoot().getAbsolutePath()});
        starter.start();
        url = "http://127.0.0.1:"+port;
        // Blocks for up to ten seconds until a ping answers, so the tests do not race the node's
        // startup.
        assertTrue(new PingWebProxy(url, admin).waitForReachable(10*1000));
    }

    @After
    public void tearDown() {
        System.clearProperty(HOSTNAME_PROPERTY);
        // The starter is null when setUp failed before constructing it.
        if (starter != null) starter.stop();
    }

    @Test
    public void refusesWrongCredentials() {
        try {
            // Same user with a wrong password; the proxy is expected to throw
            // InvalidCredentialsException, and reaching fail() means the call was accepted.
            new PingWebProxy(url, new CredentialsConfig("admin", "wrong", "monterey-management", AuthenticationMethod.DIGEST)).ping();
            fail();
        } catch (InvalidCredentialsException e) {
            // expected: 401
        }
    }

    @Test
    public void answersErrorsForUnknownNodeAndTask() {
        PlumberWebProxy plumber = new PlumberWebProxy(url, gson, admin);
        try {
            // Port 1 on loopback is not one of this management node's nodes.
            plumber.offload(new BasicNodeId(new SocketAddress("127.0.0.1:1")));
            fail();
        } catch (RuntimeException e) {
            // The message is searched across the whole cause chain because the proxy may wrap the
            // server's error.
            assertTrue(e.toString(), causes(e).contains("Unknown node"));
        }
        WebProxyUtil util = new WebProxyUtil(url, gson, admin);
        try {
            // No typed proxy is used for queryTask, so the raw query passes the task id
            // JSON-encoded under the key "id".
            util.query("/root/controller/queryTask", Collections.singletonMap("id", gson.toJson(TaskId.Factory.newId("nosuchid"))), GsonSerializer.TaskResult.class);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.toString(), causes(e).contains("Unknown task nosuchid"));
        }
    }

    @Test
    public void refusesSecondDeployment() {
        DeploymentWebProxy deployment = new DeploymentWebProxy(url, gson, admin);
        MontereyDeploymentDescriptor descriptor = new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(new MontereyApplicationDescriptor("app", "com.example.Gateway", "com.example.Service"))
                .build();
        // The first deployment returns true, and the deployed application's name can be read back.
        assertTrue(deployment.deployApplication(descriptor));
        assertEquals("app", deployment.getApplicationDeploymentDescriptor().getName());
        try {
            // Deploying the identical descriptor again must throw DeploymentException saying
            // "application already exists".
            deployment.deployApplication(descriptor);
            fail();
        } catch (DeploymentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("application already exists"));
        }
    }

    private static String causes(Throwable e) {
        StringBuilder result = new StringBuilder();
        // Appends each throwable's toString, followed by "; ", from the outermost exception down
        // to the root cause.
        for (Throwable t = e; t != null; t = t.getCause()) result.append(t).append("; ");
        return result.toString();
    }
}
