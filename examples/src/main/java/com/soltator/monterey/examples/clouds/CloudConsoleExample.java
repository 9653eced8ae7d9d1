/*
 * Walks a network's life on the simulator provider through a CloudConsole. The account is added
 * first, because the environment's selected locations and the network's location name it by id.
 * The environment comes next, and a network is created from it at one of its locations. After
 * deploying and refreshing, the network's memento is written to JSON and the network removed. A
 * new network is added from the parsed memento, then refreshed, shut down and refreshed again.
 */
package com.soltator.monterey.examples.clouds;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.CloudNetwork;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;
import com.soltator.monterey.clouds.simulator.SimulatorDeploymentService;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.util.javalang.ClassLoadingContext;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Properties;

/**
 * Creates an account and an environment on the simulator provider, creates a network from them,
 * refreshes it, saves and restores its memento, and shuts it down:
 * <pre>
 * java -cp target/classes:target/lib/* com.soltator.monterey.examples.clouds.CloudConsoleExample [webApiPort]
 * </pre>
 */
public class CloudConsoleExample {

    public static void main(String[] args) throws Exception {
        CloudConsole console = new CloudConsole();

        CloudAccountMemento accountMemento = new CloudAccountMemento("simulator-account");
        accountMemento.setDisplayName("Simulator");
        accountMemento.setProviderId(SimulatorDeploymentService.PROVIDER_ID);
        Properties props = new Properties();
        // The first command-line argument, if there is one, becomes the web API port; without one
        // the property is "0".
        props.setProperty("MONTEREY_WEB_API_PORT", args.length > 0 ? args[0] : "0");
        props.setProperty("MONTEREY_NODE_PORT", "0");
        accountMemento.setProviderProperties(props);
        CloudAccount account = console.addAccount(accountMemento);

        CloudEnvironmentMemento environmentMemento = new CloudEnvironmentMemento("simulator-environment");
        environmentMemento.addSelectedLocation(new CloudProviderAccountAndLocationIdImpl(account.getId(), "simulator.london"));
        environmentMemento.addSelectedLocation(new CloudProviderAccountAndLocationIdImpl(account.getId(), "simulator.tokyo"));
        environmentMemento.setWebCredentials(Collections.singletonList(new UserCredentialsConfig("admin", "password", "admin")));
        CloudEnvironment environment = console.addEnvironment(environmentMemento);
        System.out.println("Environment valid: "+environment.isValid().getValue());

        // London is one of the two locations selected above; the network is created at only that
        // one.
        CloudNetwork network = environment.newNetwork(new CloudProviderAccountAndLocationIdImpl(account.getId(), "simulator.london"));
        System.out.println("Network "+network.getDisplayName()+" at "+network.getNetworkSummary().getManagementUrl()+": "+network.getCachedStatus());
        network.deployCloudEnvironment(environment.getCloudEnvironmentDto());
        // Refreshes the environment, not the network; the status printed next is the network's
        // cached one, read after this refresh.
        environment.refresh();
        System.out.println("Refreshed: "+network.getCachedStatus());

        // the memento, saved as a console would keep it (JSON), and the network made again from it
        Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
        // Looked up under the key removeNetwork uses, so the memento has to be taken before the
        // removal on the next line.
        String saved = gson.toJson(console.getNetworkMemento(network.getId().getId()));
        console.removeNetwork(network);
        // addNetwork builds a fresh network from the parsed memento and stores both again under
        // the memento's id.
        CloudNetwork restored = console.addNetwork(gson.fromJson(saved, CloudNetworkMemento.class));
        restored.refresh();
        System.out.println("Restored "+restored.getId()+" at "+restored.getNetworkSummary().getManagementUrl()+": "+restored.getCachedStatus());

        restored.shutdownNetwork();
        // Refreshed again so the cached status printed next reflects the shutdown.
        restored.refresh();
        System.out.println("After shutdown: "+restored.getCachedStatus()+"; networks left: "+console.getNetworks().size());
    }
}
