/*
 * Makes a simulator network through a console-built account and environment. It saves the
 * network's memento as JSON, removes the network, and adds it back from that JSON. It checks the
 * restored network reaches the same management node, then shuts it down. Cached status and
 * reachability are read only after the network is made or after refresh.
 */
package com.soltator.monterey.clouds.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.CloudNetwork;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;
import com.soltator.monterey.examples.clouds.CloudConsole;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.util.javalang.ClassLoadingContext;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

/**
 * A network of the simulator provider, made through an environment as the example console makes
 * it: it comes up, its memento saved as JSON gives the same network back, and shutdown stops it.
 */
public class SimulatorDeploymentServiceTest {

    @Test
    public void testNetworkComesUpSurvivesItsMementoAndShutsDown() throws Exception {
        CloudConsole console = new CloudConsole();
        CloudAccountMemento accountMemento = new CloudAccountMemento("simulator-account");
        accountMemento.setProviderId(SimulatorDeploymentService.PROVIDER_ID);
        Properties props = new Properties();
        props.setProperty("MONTEREY_WEB_API_PORT", "0");
        // Both ports are "0", so nothing here depends on a chosen free port.
        props.setProperty("MONTEREY_NODE_PORT", "0");
        accountMemento.setProviderProperties(props);
        CloudAccount account = console.addAccount(accountMemento);
        CloudEnvironmentMemento environmentMemento = new CloudEnvironmentMemento("simulator-environment");
        // The account id plus "simulator.london" selected here is the same pair passed to
        // newNetwork below.
        environmentMemento.addSelectedLocation(new CloudProviderAccountAndLocationIdImpl(account.getId(), "simulator.london"));
        environmentMemento.setWebCredentials(Collections.singletonList(new UserCredentialsConfig("admin", "password", "admin")));
        CloudEnvironment environment = console.addEnvironment(environmentMemento);

        CloudNetwork network = environment.newNetwork(new CloudProviderAccountAndLocationIdImpl(account.getId(), "simulator.london"));
        // The cached status text is the assertion message, so a failure shows why the network is
        // unreachable.
        assertTrue(network.getCachedStatus(), network.getCachedIsReachable());

        // The memento is written and read back with the same Gson, built for the default
        // class-loading context.
        Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
        String saved = gson.toJson(console.getNetworkMemento(network.getId().getId()));
        // Removing the network before adding the restored one means the console holds a single
        // network, the one made from JSON.
        console.removeNetwork(network);
        CloudNetwork restored = console.addNetwork(gson.fromJson(saved, CloudNetworkMemento.class));
        // Refresh updates the restored network's cached values before they are read.
        restored.refresh();
        // An equal management URL shows the JSON memento points back at the same running node, not
        // at a new one.
        assertEquals(network.getNetworkSummary().getManagementUrl(), restored.getNetworkSummary().getManagementUrl());
        assertTrue(restored.getCachedStatus(), restored.getCachedIsReachable());

        restored.shutdownNetwork();
        restored.refresh();
        assertFalse(restored.getCachedStatus(), restored.getCachedIsReachable());
        // Shutdown also took the network out of the console, leaving no networks.
        assertTrue(console.getNetworks().isEmpty());
    }
}
