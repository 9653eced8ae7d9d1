/*
 * Starts and stops simulated networks inside the current JVM. newNetwork validates the web users
 * and builds a control node on loopback. It then builds a management node over that node, starts
 * the node's thread and records the pair in a static map keyed by a fresh network id. The summary
 * it returns (id, web API URL, admin credential) travels in a transient memento. shutdownNetwork
 * uses that id to take the pair out of the map and stop both parts, so it works only in the JVM
 * that created the network.
 */
package com.soltator.monterey.clouds.simulator;

import com.soltator.monterey.clouds.AccountConfig;
import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.MontereyNetworkSummaryImpl;
import com.soltator.monterey.clouds.NetworkId;
import com.soltator.monterey.clouds.basic.DeploymentUtils;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.plane.ManagementNodeConfig;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.NoopBundleContext;
import com.soltator.util.Loggers;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The deployment service of the simulator provider: a network's management node runs in this JVM,
 * on loopback, with its web API on the account's web API port (0: any free one); its network
 * nodes are the simulator's in-JVM nodes. The network lasts as long as this JVM, so its memento
 * is transient. Shutting the network down stops the management node.
 */
public class SimulatorDeploymentService implements DeploymentService {

    private static final Logger LOG = Loggers.getLogger(SimulatorDeploymentService.class);

    /**
     * Alias of the simulator provider id declared by Activator.
     */
    public static final String PROVIDER_ID = Activator.SIMULATOR_MONTEREY_PROVIDER_ID;

    /**
     * Loopback address used both for the control node's socket and for the web API.
     */
    private static final String ADDRESS = "127.0.0.1";

    /**
     * Keeps the control node and its management node together, so shutdown can stop both.
     */
    private static class RunningNetwork {
        final BasicNode node;
        final ManagementNode managementNode;
        RunningNetwork(BasicNode node, ManagementNode managementNode) {
            this.node = node;
            this.managementNode = managementNode;
        }
    }

    /** The management nodes this JVM runs, by network id. */
    private static final Map<NetworkId, RunningNetwork> NETWORKS = new ConcurrentHashMap<NetworkId, RunningNetwork>();

    /**
     * Reads the account memento's provider properties, using an empty set when they are null, and
     * wraps them in an anonymous AccountConfig subclass.
     */
    private static AccountConfig toAccountConfig(CloudAccount account) {
        Properties props = account.getCloudAccountMemento().getProviderProperties();
        return new AccountConfig(props != null ? props : new Properties()) {
            private static final long serialVersionUID = 1L;
        };
    }

    @Override
    public boolean hasSpareCapacity() {
        // Always true: the simulator never reports running out of capacity.
        return true;
    }

    @Override
    public ProvisioningConfigDto getProvisioningConfig(CloudAccount account) {
        // Built from the same account properties that newNetwork uses for ports and protocol.
        return new ProvisioningConfigDto(toAccountConfig(account).generateResourceProvisionerConf());
    }

    @Override
    public CloudNetworkCustomMemento newNetwork(MontereyLocation location, CloudAccount account, CloudEnvironment cloudEnvironment) throws IOException {
        AccountConfig conf = toAccountConfig(account);
        List<UserCredentialsConfig> webUsers = cloudEnvironment.getCloudEnvironmentMemento().getWebCredentials();
        // Validation happens before anything is started or registered, so invalid web users leave
        // no running node behind.
        DeploymentUtils.checkWebUsersConfValid(webUsers);
        // Each call gets a new id, so two calls never share an entry in NETWORKS.
        NetworkId networkId = NetworkId.Factory.newId();

        // the location registry and the simulator's provisioners, as outside OSGi
        Activator.registerServicesOutsideOsgi();

        PropertiesContext props = new PropertiesContext();
        // The node port comes from the account config and the host is always loopback.
        SocketAddress nodeAddress = new SocketAddress(ADDRESS, conf.getMontereyNodePort());
        // Passes the same address to the node as its preferred socket address, in
        // construction-string form.
        props.getProperties().add("networkNode.preferredSocketAddress", nodeAddress.getConstructionString());
        BasicNode node = new BasicNode(props, new BasicSocketCommunications(nodeAddress), false);
        // The management node is built on the control node, with the web API bound to loopback.
        // Its web users file is produced from the validated users.
        ManagementNode managementNode = new ManagementNodeConfig.Dmn1ControlPlaneBuilder()
                .webApiPort(conf.getMontereyWebApiPort())
                .webApiProtocol(conf.getMontereyWebApiProtocol())
                .webApiAddress(ADDRESS)
                .webUsersFile(DeploymentUtils.toEncryptedWebUsersConfFile(webUsers))
                .networkId(networkId.getId())
                .controlNode(node)
                .bundleContext(new NoopBundleContext())
                .build();
        // The node thread starts only after the management node has been built. If build throws,
        // no thread is started and nothing is registered.
        node.startThread();
        // Registered before the summary is built, so shutdownNetwork can find the network as soon
        // as the memento exists.
        NETWORKS.put(networkId, new RunningNetwork(node, managementNode));

        // The URL comes from the running management node rather than from the configured port, and
        // the admin credential is picked out of the web users.
        MontereyNetworkSummaryImpl summary = new MontereyNetworkSummaryImpl(networkId, managementNode.getWebApiUrl(), DeploymentUtils.findWebApiAdminCredential(webUsers));
        LOG.info("Created new simulated monterey network: "+summary+"; location="+(location != null ? location.getId() : null));
        return new SimulatorCustomNetworkMemento(summary);
    }

    @Override
    public void shutdownNetwork(CloudNetworkCustomMemento memento, CloudAccount account) throws IOException {
        NetworkId networkId = memento.getNetworkSummary().getNetworkId();
        // Removing the entry first means a second shutdown of the same network, or a shutdown of a
        // network from another JVM, throws IllegalStateException.
        RunningNetwork network = NETWORKS.remove(networkId);
        if (network == null) {
            throw new IllegalStateException("Simulated network "+networkId+" is not running in this process");
        }
        LOG.info("Shutting down simulated monterey network "+memento.getNetworkSummary());
        // The management node is stopped before the control node it was built on. If this call
        // throws, the control node's shutdown is not reached, and the map entry is already gone.
        network.managementNode.shutdown();
        network.node.shutdown();
    }
}
