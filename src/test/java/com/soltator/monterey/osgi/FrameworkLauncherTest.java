/*
 * Checks that the launcher boots the built bundles into a running framework, and that it fails
 * with a resolve error when a bundle's imports cannot be met. Each test builds a launcher over a
 * bundles folder and a new storage folder, then calls start. tearDown stops whichever launcher the
 * test assigned, so a test that throws part way still shuts its framework down. The first test
 * also starts a program class inside a bundle and works on the returned objects by reflection,
 * because those classes come from bundle class loaders and not from this test's classpath.
 */
package com.soltator.monterey.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Starts the framework with the bundles the build makes (target/bundles) and a program inside it.
 */
public class FrameworkLauncherTest {

    /**
     * The rule gives each test a new folder, so storage never carries bundle state from one test
     * into the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Assigned by each test before start, so tearDown can stop it; it stays null only if
     * construction threw.
     */
    private FrameworkLauncher launcher;

    @After
    public void tearDown() {
        // The null check covers a test that failed before the launcher was assigned.
        if (launcher != null) launcher.stop();
    }

    @Test
    public void startsBundlesTheirActivatorsServicesAndANetworkNode() throws Exception {
        launcher = new FrameworkLauncher(FrameworkLauncher.defaultBundlesDir(), tmp.newFolder("storage"));
        launcher.start();

        // Each symbolic name must be installed and ACTIVE, which means it resolved and its
        // activator, if it has one, started without throwing.
        for (String name : new String[] {"com.soltator.util", "com.soltator.monterey", "com.soltator.monterey.activemq", "com.soltator.monterey.network.control"}) {
            Bundle bundle = launcher.getBundle(name);
            assertNotNull(name, bundle);
            assertEquals(name, Bundle.ACTIVE, bundle.getState());
        }
        // the util activator keeps its context; the others' services are listed
        Bundle util = launcher.getBundle("com.soltator.util");
        // The activator class is loaded through the util bundle, and its static getter is invoked
        // with a null receiver; a non-null result shows that start stored the context.
        assertNotNull(util.loadClass("com.soltator.util.Activator").getMethod("getBundleContext").invoke(null));
        List<String> services = launcher.describeServices();
        // Each entry is matched as a whole string: the registering bundle, the object classes in
        // brackets, then component.name when it is set. Any change to describeServices' format
        // breaks all five checks.
        assertTrue(services.toString(), services.contains("com.soltator.monterey: [com.soltator.monterey.node.basic.CommunicationsFactory, com.soltator.monterey.node.basic.CommunicationsFactory$SocketCommsFactory]"));
        assertTrue(services.toString(), services.contains("com.soltator.monterey.activemq: [com.soltator.monterey.node.basic.CommunicationsFactory, com.soltator.monterey.activemq.comms.ActiveMqPubSubCommsFactory]"));
        assertTrue(services.toString(), services.contains("com.soltator.monterey.network.control: [com.soltator.monterey.location.impl.MontereyLocationRegistry]"));
        assertTrue(services.toString(), services.contains("com.soltator.monterey.network.control: [com.soltator.monterey.provisioning.ResourceProvisionerFactory, com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory] component.name=simulator"));
        assertTrue(services.toString(), services.contains("com.soltator.monterey.network.control: [com.soltator.monterey.provisioning.ResourceProvisionerFactory, com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerFactory] component.name=simulator.nolatency"));

        // a network node started from its bundle, with class loading through that bundle
        Object starter = launcher.startProgram("com.soltator.monterey.node.runtime.NetworkNodeStarter",
                "networkNode.preferredSocketAddress=127.0.0.1:0\ncdm.node.creation.uid=osgi-node");
        // Reflection is needed because the starter and node classes are loaded by the bundle's
        // class loader.
        Object node = starter.getClass().getMethod("getNode").invoke(starter);
        try {
            // getBundleHolding must name the monterey bundle as the source of the node's class,
            // which shows the class was loaded through that bundle.
            assertEquals(launcher.getBundle("com.soltator.monterey"), launcher.getBundleHolding(node.getClass().getName()));
            assertEquals(Boolean.TRUE, node.getClass().getMethod("isStarted").invoke(node));
        } finally {
            // The node is shut down in finally, so a failed assertion does not leave it holding
            // its socket.
            node.getClass().getMethod("shutdown").invoke(node);
        }
    }

    @Test
    public void reportsABundleThatDoesNotResolveWithTheFrameworksReason() throws Exception {
        // The bundle jar holds nothing but a manifest: a symbolic name and an import that no other
        // bundle exports.
        File bundles = tmp.newFolder("bundles");
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", "com.example.needy");
        attributes.putValue("Import-Package", "com.example.missing");
        // The stream is closed at once, so the jar contains only the manifest entry.
        new JarOutputStream(new FileOutputStream(new File(bundles, "needy.jar")), manifest).close();

        launcher = new FrameworkLauncher(bundles, tmp.newFolder("storage"));
        try {
            launcher.start();
            // start must throw; reaching this line means the unresolvable bundle was accepted.
            fail();
        } catch (BundleException e) {
            assertEquals(BundleException.RESOLVE_ERROR, e.getType());
            // The message must name both the bundle and the missing package, which shows the
            // framework's resolution reason is passed through.
            assertTrue(e.getMessage(), e.getMessage().contains("com.example.needy"));
            assertTrue(e.getMessage(), e.getMessage().contains("com.example.missing"));
        }
    }
}
