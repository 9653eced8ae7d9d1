/*
 * Runs deployment through the ssh service against a one-row machine registry served by a local
 * spreadsheet stub. setUp lays out a management home, fills the row with loopback's sshd port and
 * that home, and sets the stub's URL as a system property, which tearDown clears. Each test builds
 * an account from the registry and ssh settings and creates a network. It then checks the
 * reservedby column: filled while the network runs, empty again after shutdown or a failed start.
 */
package com.soltator.monterey.clouds.ssh;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.clouds.AccountConfig;
import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudAccountImpl;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.CloudEnvironmentImpl;
import com.soltator.monterey.clouds.CloudUtils;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.provisioning.basic.SshLoopback;
import com.soltator.stubs.googledoc.SpreadsheetServiceStub;
import com.soltator.util.googledoc.GoogleSpreadsheetUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A network whose management node runs from the management-node home's scripts, over ssh on
 * loopback, on a machine of the spreadsheet registry (the local stand-in).
 */
public class SshDeploymentServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SpreadsheetServiceStub service;
    private File home;
    /**
     * JUnit makes a new instance per test, so each test gets its own environment with one admin
     * credential.
     */
    private final CloudEnvironment environment = newEnvironment();

    @Before
    public void setUp() throws Exception {
        // Skips the test when no sshd is present; service then stays null, which tearDown checks.
        SshLoopback.assumeSshd();
        home = SshLoopback.layOutHome(tmp.getRoot(), "monterey-manager-node", "");
        service = new SpreadsheetServiceStub("registry@example.com", "secret");
        // These are the registry's columns; the row below leaves networkhome and reservedby unset,
        // so reservedby reads "" while the machine is free.
        service.addWorksheet("machines", "pool", Arrays.asList("address", "sshport", "managementhome", "networkhome", "public", "reservedby"));
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("address", "127.0.0.1");
        row.put("sshport", Integer.toString(SshLoopback.port()));
        row.put("managementhome", home.getPath());
        row.put("public", "TRUE");
        service.addRow("machines", "pool", row);
        // Port 0 lets the stub take any free port; its actual URL is only known after start, so
        // the property is set afterwards.
        service.start(0);
        System.setProperty(GoogleSpreadsheetUtils.SERVICE_URL_PROPERTY, service.getUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(GoogleSpreadsheetUtils.SERVICE_URL_PROPERTY);
        if (service != null) service.stop();
    }

    private static CloudEnvironment newEnvironment() {
        CloudEnvironmentMemento memento = new CloudEnvironmentMemento("environment-1");
        memento.setWebCredentials(Collections.singletonList(new UserCredentialsConfig("admin", "admin-password", "admin")));
        return new CloudEnvironmentImpl(memento, null, null, null, null);
    }

    private CloudAccount newAccount(String sshKeyFile) throws Exception {
        Properties props = new Properties();
        props.setProperty(SshAccountConfig.MACHINE_REGISTRY_USERNAME_PROPERTY, "registry@example.com");
        props.setProperty(SshAccountConfig.MACHINE_REGISTRY_PASSWORD_PROPERTY, "secret");
        props.setProperty(SshAccountConfig.MACHINE_REGISTRY_SPREADSHEET_NAME_PROPERTY, "machines");
        props.setProperty(SshAccountConfig.MACHINE_REGISTRY_WORKSHEET_NAME_PROPERTY, "pool");
        props.setProperty(SshAccountConfig.SSH_USERNAME_PROPERTY, SshLoopback.SSH_USERNAME);
        props.setProperty(SshAccountConfig.SSH_KEY_FILE_PROPERTY, sshKeyFile);
        // The account carries the key both as a file path and as the file's text, read here as
        // UTF-8.
        props.setProperty(SshAccountConfig.SSH_KEY_PROPERTY, new String(Files.readAllBytes(new File(sshKeyFile).toPath()), StandardCharsets.UTF_8));
        props.setProperty(AccountConfig.MONTEREY_WEB_API_PORT_PROPERTY, Integer.toString(freePort()));
        CloudAccountMemento memento = new CloudAccountMemento("ssh-account");
        memento.setProviderId("ssh");
        memento.setProviderProperties(props);
        return new CloudAccountImpl(memento, null);
    }

    private String reservedBy() {
        // Reads reservedby from the first and only row; "" means the machine is free.
        return service.getRows("machines", "pool").get(0).get("reservedby");
    }

    @Test
    public void testCreatesNetworkFromTheScriptsAndShutdownStopsIt() throws Exception {
        CloudAccount account = newAccount(SshLoopback.keyFile());
        // found by the account's provider id, as a cloud network finds it
        Activator.registerServicesOutsideOsgi();
        // The factory is found by the account's provider id, "ssh", after
        // registerServicesOutsideOsgi.
        DeploymentService deployment = CloudUtils.loadDeploymentServiceFactory(account.getCloudAccountMemento().getProviderId()).newDeploymentService();

        // No location is given, so the machine comes from the registry row.
        SshCustomNetworkMemento network = (SshCustomNetworkMemento) deployment.newNetwork(null, account, environment);
        // The pid file in the home is named after the network id, e.g. id "n1" gives
        // "management-node-n1.pid".
        int pid = SshLoopback.pid(home, "management-node-"+network.getNetworkSummary().getNetworkId().getId()+".pid");
        try {
            assertTrue(SshLoopback.isRunning(pid));
            assertFalse(reservedBy().isEmpty());
            assertTrue(new PingWebProxy(network.getNetworkSummary().getManagementUrl().toString(), network.getNetworkSummary().getWebApiAdminCredentials()).ping());
        } finally {
            // Shutdown runs even when an assertion fails, so the process stops and the row's
            // reservation is cleared for later tests.
            deployment.shutdownNetwork(network, account);
        }
        assertFalse(SshLoopback.isRunning(pid));
        // Shutdown must clear the reservation back to "".
        assertEquals("", reservedBy());
    }

    @Test
    public void testWrongKeyFailsWithSshsErrorAndGivesTheMachineBack() throws Exception {
        try {
            // The unauthorised key makes ssh refuse the login; its "Permission denied" text must
            // reach the caller inside an IllegalStateException.
            new SshDeploymentService().newNetwork(null, newAccount(SshLoopback.unauthorisedKey(tmp.getRoot())), environment);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Permission denied"));
        }
        // The reservation taken before the failed login is given back.
        assertEquals("", reservedBy());
    }
}
