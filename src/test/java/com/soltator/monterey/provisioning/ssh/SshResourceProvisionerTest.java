/*
 * Runs the ssh provisioner against a spreadsheet service stub used as the machine registry. The
 * registry has one row pointing at the loopback sshd and at a network-node home laid out in the
 * temporary folder. setUp starts the stub and points the spreadsheet utilities at it through a
 * system property, which tearDown clears. Each test builds a provisioner from account properties,
 * creates nodes, and checks the process and the row's reservedby column. Because the registry
 * holds a single machine, a second concurrent node is refused, and a failed deployment must give
 * the machine back by clearing its reservation.
 */
package com.soltator.monterey.provisioning.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.ssh.SshAccountConfig;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.machineregistry.InsufficientResourceException;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.NodeCreationCoordinatorImpl;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.basic.SshLoopback;
import com.soltator.stubs.googledoc.SpreadsheetServiceStub;
import com.soltator.util.googledoc.GoogleSpreadsheetUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Nodes on a machine of the spreadsheet registry (the local stand-in), started over ssh on
 * loopback by the network-node home's scripts.
 */
public class SshResourceProvisionerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SpreadsheetServiceStub service;
    private File home;
    /**
     * The location's provider and provisioner id are both ssh, matching the account's provider
     * below.
     */
    private final MontereyLocation location = new MontereyLocationBuilder("ssh.loopback").withProvider("ssh").withMontereyProvisionerId("ssh").build();
    private final CloudAccountDto account = new CloudAccountDto(new CloudAccountIdImpl("ssh-account", "SSH account"), "ssh");

    @Before
    public void setUp() throws Exception {
        // Runs first, so without an sshd nothing is laid out or started and every test is skipped.
        SshLoopback.assumeSshd();
        // Empty java options; the home's scripts start the network nodes whose pid files pid()
        // reads.
        home = SshLoopback.layOutHome(tmp.getRoot(), "monterey-network-node", "");
        service = new SpreadsheetServiceStub("registry@example.com", "secret");
        // The pool worksheet's columns. managementhome and public stay blank in the row, and
        // reservedby stays empty until the provisioner takes the machine.
        service.addWorksheet("machines", "pool", Arrays.asList("address", "sshport", "managementhome", "networkhome", "public", "reservedby"));
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("address", "127.0.0.1");
        // The sshd's actual port from its folder, so the provisioner connects where the sshd
        // listens.
        row.put("sshport", Integer.toString(SshLoopback.port()));
        row.put("networkhome", home.getPath());
        service.addRow("machines", "pool", row);
        // Port 0 lets the stub pick a free port, which getUrl then reports.
        service.start(0);
        // Set after start, so the URL includes the port the stub picked.
        System.setProperty(GoogleSpreadsheetUtils.SERVICE_URL_PROPERTY, service.getUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(GoogleSpreadsheetUtils.SERVICE_URL_PROPERTY);
        // service is still null when assumeSshd skipped the test before it was assigned.
        if (service != null) service.stop();
    }

    private SshResourceProvisioner newProvisioner(String sshKeyFile) {
        Properties props = new Properties();
        props.setProperty(SshAccountConfig.MACHINE_REGISTRY_USERNAME_PROPERTY, "registry@example.com");
        props.setProperty(SshAccountConfig.MACHINE_REGISTRY_PASSWORD_PROPERTY, "secret");
        props.setProperty(SshAccountConfig.MACHINE_REGISTRY_SPREADSHEET_NAME_PROPERTY, "machines");
        props.setProperty(SshAccountConfig.MACHINE_REGISTRY_WORKSHEET_NAME_PROPERTY, "pool");
        props.setProperty(SshAccountConfig.SSH_USERNAME_PROPERTY, SshLoopback.SSH_USERNAME);
        props.setProperty(SshAccountConfig.SSH_KEY_FILE_PROPERTY, sshKeyFile);
        // as the management node gets them from the ssh deployment service, key included
        Properties provisionerConf = new SshAccountConfig(props).generateResourceProvisionerConf();
        return new SshResourceProvisioner(account, Collections.singleton(location), provisionerConf, "network-1",
                new BundleManager(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()), new NodeCreationCoordinatorImpl());
    }

    private ResourceHandle createNode(SshResourceProvisioner provisioner, String creationId) throws Exception {
        // The location id pairs the account id with the location built above, and the properties
        // context is empty.
        ResourceHandle handle = provisioner.createNodeAt(new CloudProviderAccountAndLocationIdImpl("ssh-account", "ssh.loopback"), creationId, new PropertiesContext());
        // Sixty seconds allows for starting a JVM over ssh. A false return fails here; a failed
        // creation reaches callers as ExecutionException.
        assertTrue(handle.waitForDone(60, TimeUnit.SECONDS));
        return handle;
    }

    private String reservedBy() {
        // Row 0 is the only machine.
        return service.getRows("machines", "pool").get(0).get("reservedby");
    }

    @Test
    public void testCreatesNodeProcessOnTheMachineAndReleaseStopsIt() throws Exception {
        SshResourceProvisioner provisioner = newProvisioner(SshLoopback.keyFile());

        ResourceHandle handle = createNode(provisioner, "node-1");
        // The pid file is named after the creation id.
        int pid = SshLoopback.pid(home, "network-node-node-1.pid");
        assertTrue(SshLoopback.isRunning(pid));
        // A non-empty reservedby shows that the machine is taken while the node runs.
        assertFalse(reservedBy().isEmpty());

        assertTrue(provisioner.releaseNode(handle));
        // The check runs immediately, with no wait, so release must have stopped the process
        // before it returns.
        assertFalse(SshLoopback.isRunning(pid));
        // Release sets reservedby back to an empty string.
        assertEquals("", reservedBy());
    }

    @Test
    public void testMoreNodesThanMachinesIsRefused() throws Exception {
        SshResourceProvisioner provisioner = newProvisioner(SshLoopback.keyFile());
        ResourceHandle first = createNode(provisioner, "node-1");
        try {
            // The first node holds the only machine, so this creation must fail with
            // InsufficientResourceException as the cause.
            createNode(provisioner, "node-2");
            fail();
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InsufficientResourceException);
        } finally {
            // finally releases the first node, so its process does not outlive the test.
            provisioner.releaseNode(first);
        }
    }

    @Test
    public void testWrongKeyFailsWithSshsErrorAndGivesTheMachineBack() throws Exception {
        SshResourceProvisioner provisioner = newProvisioner(SshLoopback.unauthorisedKey(tmp.getRoot()));
        try {
            createNode(provisioner, "node-1");
            fail();
        } catch (ExecutionException e) {
            // The cause's message must carry ssh's refusal text.
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("Permission denied"));
        }
        // Even after the failed login, the machine's reservation must be cleared.
        assertEquals("", reservedBy());
    }
}
