/*
 * Runs a management node program inside a FrameworkLauncher and drives it only through its web
 * proxies. The test sets up a simulator cloud environment, deploys the counter example as a bundle
 * and gives four simulator nodes the TP, MR, M and LPP roles. Then a client outside the network
 * calls the counter on segment s1. It also checks the example bundle is active once deployed and
 * gone once all nodes are released and the application is undeployed. tearDown stops the program
 * and framework and restores the global state the run changed.
 */
package com.soltator.monterey.osgi;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.freePort;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.await;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.writeConf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.examples.counter.Counter;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpointImpl;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

/**
 * A management node and simulator nodes in the framework; the example application deployed as a
 * bundle through the web API (deployApplicationAndBundles) serves a client outside the network,
 * and undeploying uninstalls it.
 */
public class FrameworkLauncherDeploymentTest {

    /**
     * Symbolic name of the example bundle, used both in the application descriptor and in the
     * install-state checks.
     */
    private static final String EXAMPLE_BUNDLE = "com.soltator.monterey.examples.counter";
    /**
     * The keys of the starter arguments; tearDown clears them as system properties so none carries
     * over into other tests.
     */
    private static final String[] STARTER_PROPERTIES = {"com.soltator.monterey.hostname", "confdir", "preferredSocketAddress"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Saved so tearDown can put back the default class-loading context if the run replaces it.
     */
    private final ClassLoadingContext defaultContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    private FrameworkLauncher launcher;
    private Object starter;

    @After
    public void tearDown() {
        // The finally block makes sure the properties and context are restored even if stopping
        // the program or framework throws.
        try {
            if (starter != null) FrameworkLauncher.stopProgram(starter);
            if (launcher != null) launcher.stop();
        } finally {
            for (String property : STARTER_PROPERTIES) System.clearProperty(property);
            ClassLoadingContext.Defaults.setDefaultClassLoadingContext(defaultContext);
        }
    }

    @Test
    public void deploysTheExampleBundleOnSimulatorNodesAndUndeploysIt() throws Exception {
        File conf = tmp.newFolder("conf");
        int port = freePort();
        // Writes the config for the free web port, with one user admin whose password is password
        // and who has the admin role.
        writeConf(conf, port, "admin: password,admin\n");
        launcher = new FrameworkLauncher(FrameworkLauncher.defaultBundlesDir(), tmp.newFolder("storage"));
        launcher.start();
        starter = launcher.startProgram("com.soltator.monterey.network.control.main.ManagementNodeStarter",
                "com.soltator.monterey.hostname=127.0.0.1", "confdir="+conf.getAbsolutePath(), "preferredSocketAddress=127.0.0.1:0");

        String url = "http://127.0.0.1:"+port;
        CredentialsConfig admin = new CredentialsConfig("admin", "password", "monterey-management", AuthenticationMethod.DIGEST);
        // Web calls are made only after the management node answers a ping, with up to 10 s
        // allowed for startup.
        assertTrue(new PingWebProxy(url, admin).waitForReachable(10*1000));
        // the management node's replies name classes with their bundles (osgi:<bundle>:<class>); this context reads them outside OSGi
        Gson gson = new GsonSerializer(new OsgiClassLoadingContextFromBundle(null, getClass().getClassLoader())).getGson();
        DeploymentWebProxy deployment = new DeploymentWebProxy(url, gson, admin);
        PlumberWebProxy plumber = new PlumberWebProxy(url, gson, admin);
        Dmn1NetworkInfoWebProxy status = new Dmn1NetworkInfoWebProxy(url, gson, admin);
        MontereyLocation london = new MontereyLocationRegistry().getLocation("simulator.london");
        // Converts the simulator location into the account-and-location id the provisioner and
        // plumber calls take.
        CloudProviderAccountAndLocationId location = LocationUtils.toAccountAndLocationId(london);
        // A cloud environment using only the simulator provider at that location, which the nodes
        // below are created in.
        deployment.deployCloudEnvironment(new CloudEnvironmentDto("test", Collections.singleton(
                new CloudProviderSelectionDto(LocalhostResourceProvisionerWithLatencyFactory.PROVIDER_ACCOUNT, Collections.singleton(london), null))));

        // factories named by class, found in the application's bundle
        File bundle = new File(FrameworkLauncher.defaultBundlesDir().getParentFile(), "examples/monterey-examples-counter.jar");
        // The descriptor names the bundle and the gateway and service factory classes, which are
        // loaded from that bundle when the node roles start.
        assertTrue(deployment.deployApplication(new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(new MontereyApplicationDescriptor("counter", Collections.singleton(EXAMPLE_BUNDLE),
                        "com.soltator.monterey.examples.counter.CounterGatewayFactory", "com.soltator.monterey.examples.counter.CounterServiceFactory"))
                .build(), BundleSet.fromFiles(Collections.singleton(bundle))));
        // Four nodes are created, one for each of the four roles assigned next; await blocks until
        // each step completes.
        await(new ProvisionerWebProxy(url, gson, admin).createNodesAt(4, location));
        await(plumber.newTp(1, location));
        await(plumber.newMr(1, location));
        await(plumber.newM(1, location));
        await(plumber.newLpp(1, location));
        await(plumber.addSegments(Collections.singleton(SegmentSummary.Factory.newInstance("s1"))));
        assertEquals(Bundle.ACTIVE, installed(EXAMPLE_BUNDLE).getState());

        // a client on a private address, through the LPP's hub (the bundle's gateway factory)
        MontereyNetworkEndpointImpl endpoint = new MontereyNetworkEndpointImpl();
        endpoint.setHasPrivateIp(true);
        endpoint.setManagementNodeUrl(url);
        endpoint.setUsername("admin");
        endpoint.setPassword("password");
        endpoint.start();
        try {
            // Looks up the Counter service for segment s1, waiting up to 5000 ms for it.
            Counter counter = endpoint.getService(Counter.class, "s1", 5000);
            // add(2) returns 2, so the count starts at 0; the increment after it gives 3.
            assertEquals(2, counter.add(2));
            assertEquals(3, counter.increment());
        } finally {
            // Shuts the endpoint down even when an assertion fails.
            endpoint.shutdown();
        }

        await(plumber.releaseAllNodes());
        // Polls for up to 10 s until no nodes are reported, so the bundle is no longer in use when
        // the application is undeployed.
        long end = System.currentTimeMillis() + 10000;
        while (!status.getAllNodes().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        deployment.undeployApplication();
        // After undeploy the bundle is no longer installed, so the lookup finds nothing.
        assertNull(installed(EXAMPLE_BUNDLE));
    }

    /**
     * Scans the framework's installed bundles for the symbolic name and returns the first match,
     * or null if none has it.
     */
    private Bundle installed(String symbolicName) {
        for (Bundle bundle : launcher.getFramework().getBundleContext().getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) return bundle;
        }
        return null;
    }
}
