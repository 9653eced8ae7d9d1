/*
 * Keeps accounts, environments and networks in three insertion-ordered maps guarded by the
 * instance lock, and passes itself to the cloud objects it builds as all three executives. The
 * constructor must run first: it registers services in the in-memory registry, adds the
 * simulator's deployment-service factory unless one is already registered under its provider id,
 * and then loads the location registry that every account and environment is built with. Network
 * mementos are kept beside the networks under the same id, and only addNetwork and removeNetwork
 * change the two maps, always together.
 */
package com.soltator.monterey.examples.clouds;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudAccountImpl;
import com.soltator.monterey.clouds.CloudAccountsExecutive;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.CloudEnvironmentImpl;
import com.soltator.monterey.clouds.CloudEnvironmentsExecutive;
import com.soltator.monterey.clouds.CloudNetwork;
import com.soltator.monterey.clouds.CloudNetworkImpl;
import com.soltator.monterey.clouds.CloudNetworksExecutive;
import com.soltator.monterey.clouds.CloudUtils;
import com.soltator.monterey.clouds.DeploymentServiceFactory;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;
import com.soltator.monterey.clouds.simulator.SimulatorDeploymentService;
import com.soltator.monterey.clouds.simulator.SimulatorDeploymentServiceFactory;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.Activator;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextMock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The console's part, minimal: it keeps the accounts, environments and networks in memory (the
 * three executives), and makes the providers' deployment services findable by provider id.
 */
public class CloudConsole implements CloudAccountsExecutive, CloudEnvironmentsExecutive, CloudNetworksExecutive {

    /**
     * Keyed by memento id. A second add with the same id replaces the value, but the entry keeps
     * its first-insertion place, as LinkedHashMap does.
     */
    private final Map<String, CloudAccount> accounts = new LinkedHashMap<String, CloudAccount>();
    private final Map<String, CloudEnvironment> environments = new LinkedHashMap<String, CloudEnvironment>();
    private final Map<String, CloudNetwork> networks = new LinkedHashMap<String, CloudNetwork>();
    private final Map<String, CloudNetworkMemento> networkMementos = new LinkedHashMap<String, CloudNetworkMemento>();
    private final MontereyLocationRegistry locationRegistry;

    public CloudConsole() {
        // outside OSGi: the location registry and the providers' factories in the in-memory
        // service registry, and, as a console's bundle would, the simulator's deployment services
        Activator.registerServicesOutsideOsgi();
        // The cast relies on the default class-loading context being the in-memory mock once the
        // services are registered outside OSGi; any other context fails here with a
        // ClassCastException.
        OsgiClassLoadingContextMock registry = (OsgiClassLoadingContextMock) ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        // The filter matches the component.name property that register sets, so a second
        // CloudConsole in the same process finds the first one's simulator factory and does not
        // register another.
        if (registry.getServices(DeploymentServiceFactory.class.getName(), "(component.name="+SimulatorDeploymentService.PROVIDER_ID+")").isEmpty()) {
            register(registry, SimulatorDeploymentService.PROVIDER_ID, new SimulatorDeploymentServiceFactory());
        }
        locationRegistry = CloudUtils.loadLocationRegistry();
    }

    /**
     * Publishes the factory under the DeploymentServiceFactory interface name with a single
     * property, component.name set to the provider id, which is what the constructor's lookup
     * filters on.
     */
    private static void register(OsgiClassLoadingContextMock registry, String providerId, DeploymentServiceFactory factory) {
        registry.registerService(new String[] {DeploymentServiceFactory.class.getName()}, factory,
                CollectionsUtils.makeSingletonProperties("component.name", providerId));
    }

    public MontereyLocationRegistry getLocationRegistry() {
        return locationRegistry;
    }

    public synchronized CloudAccount addAccount(CloudAccountMemento memento) {
        CloudAccount result = new CloudAccountImpl(memento, locationRegistry);
        accounts.put(memento.getId(), result);
        return result;
    }

    public synchronized CloudEnvironment addEnvironment(CloudEnvironmentMemento memento) {
        // This console is passed as each of the three executives, so the environment reaches
        // accounts and networks through the synchronized methods below.
        CloudEnvironment result = new CloudEnvironmentImpl(memento, this, this, this, locationRegistry);
        environments.put(memento.getId(), result);
        return result;
    }

    // ---- CloudAccountsExecutive ----

    @Override
    public synchronized Map<String, CloudAccount> getAccounts() {
        // A copy taken under the lock: callers can iterate it while other threads add accounts,
        // and changes to it do not reach the console.
        return new LinkedHashMap<String, CloudAccount>(accounts);
    }

    @Override
    public synchronized CloudAccount getAccount(String id) {
        return accounts.get(id);
    }

    // ---- CloudEnvironmentsExecutive ----

    @Override
    public synchronized CloudEnvironment getEnvironment(String environmentId) {
        return environments.get(environmentId);
    }

    // ---- CloudNetworksExecutive ----

    @Override
    public synchronized Map<String, CloudNetwork> getNetworks() {
        return new LinkedHashMap<String, CloudNetwork>(networks);
    }

    @Override
    public synchronized CloudNetwork getNetwork(String networkId) {
        return networks.get(networkId);
    }

    @Override
    public synchronized Collection<CloudNetwork> getNetworksOf(CloudEnvironment cloudEnvironment) {
        // Matches by environment id rather than identity, and skips networks with no environment.
        // For n1 (env e1), n2 (none) and n3 (e1), an argument with id e1 gives [n1, n3] in
        // insertion order.
        Collection<CloudNetwork> result = new ArrayList<CloudNetwork>();
        for (CloudNetwork network : networks.values()) {
            CloudEnvironment environment = network.getCloudEnvironment();
            if (environment != null && environment.getId().equals(cloudEnvironment.getId())) {
                result.add(network);
            }
        }
        return result;
    }

    @Override
    public synchronized CloudNetwork addNetwork(CloudNetworkMemento networkMemento) {
        CloudNetwork result = new CloudNetworkImpl(networkMemento, this, this, this);
        networks.put(networkMemento.getId(), result);
        networkMementos.put(networkMemento.getId(), networkMemento);
        return result;
    }

    @Override
    public synchronized void removeNetwork(CloudNetwork cloudNetwork) {
        // The key is read from the network's id object and has to equal the memento id used in
        // addNetwork for both entries to be found; an unknown id removes nothing.
        networks.remove(cloudNetwork.getId().getId());
        networkMementos.remove(cloudNetwork.getId().getId());
    }

    /** The memento a network was made from, as a console would save it. */
    public synchronized CloudNetworkMemento getNetworkMemento(String networkId) {
        // The stored memento itself, or null if the network was removed or never added here.
        return networkMementos.get(networkId);
    }

    /** For all three executives: a console would redraw; this one does nothing. */
    @Override
    public void notifyOfChange() {
    }
}
