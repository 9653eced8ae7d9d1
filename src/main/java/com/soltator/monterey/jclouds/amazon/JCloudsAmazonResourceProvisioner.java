/*
 * Provisions Monterey network nodes on jclouds instances and keeps a usage count for each
 * location. The constructor fills a location map and an active-location map, both keyed by
 * location id, logs in to the provider and registers itself with the coordinator as its node
 * creator. createNodeAt passes the request to the NodeCreationCoordinator. createMachine boots an
 * instance, records it on the handle and waits for ssh, and createNode starts the network node on
 * the Machine that createMachine returned. releaseNode and onNodeDown both end in doRelease, which
 * destroys the instance and lowers the CURRENT_USAGE count that createMachine raised.
 */
package com.soltator.monterey.jclouds.amazon;

import com.soltator.monterey.amazon.AmazonResourceHandle;
import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;
import com.soltator.monterey.jclouds.deploymentservice.JCloudsDeploymentService;
import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.NodeCreator;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.api.NodeProvisioningListener;
import com.soltator.monterey.provisioning.basic.Machine;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.osgi.BundleManager;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.compute.domain.NodeMetadata;

/**
 * Provisions Monterey network nodes on EC2 through jclouds: one node per network node, in the
 * group "monterey-&lt;networkId&gt;", at the region that is the location's provider location id,
 * from the image whose description matches the account's pattern (or the account's image id).
 * The network node is started and stopped over ssh with the scripts of the image's network-node
 * home ({@link JCloudsAccountConfig#MONTEREY_NETWORK_HOME_PROPERTY}, by default
 * {@link JCloudsAccountConfig#MONTEREY_HOME}/monterey-network-node); releasing destroys the node.
 */
public class JCloudsAmazonResourceProvisioner implements ResourceProvisioner, NodeCreator {

    private static final Logger LOG = Loggers.getLogger(JCloudsAmazonResourceProvisioner.class);

    /**
     * Built from the constructor's properties; supplies the ssh key, ports, logging override and
     * the jclouds cloud config behind the compute context.
     */
    private final JCloudsAccountConfig conf;
    private final CloudAccountId cloudAccountId;
    private final String networkId;
    /**
     * Remote directory of the network-node install; the Machine gets it, and the logging override
     * is copied into its conf folder.
     */
    private final String networkHome;
    private final Map<String, MontereyLocation> locations; // key = montereyLocation's getId()
    private final Map<String, MontereyActiveLocationImpl> activeLocations; // key = montereyLocation's getId()
    /**
     * Opened once in the constructor and shared by every create and destroy call.
     */
    private final ComputeServiceContext context;
    private final BundleManager bundleManager;
    private final NodeCreationCoordinator nodeCreationCoordinator;

    public JCloudsAmazonResourceProvisioner(CloudAccountDto account, Collection<MontereyLocation> locationsList,
            Properties props, String networkId, BundleManager bundleManager, NodeCreationCoordinator nodeCreationCoordinator) {
        // Fails fast on the arguments the rest of the constructor reads; props only appears in the
        // message when it is the null one.
        if (account == null || locationsList == null || props == null || networkId == null) {
            throw new IllegalArgumentException("Must not be null: account=" + account + "; locationsList=" + locationsList
                    + (props != null ? "" : "; props=null") + "; networkId=" + networkId);
        }
        this.conf = new JCloudsAccountConfig(props);
        this.cloudAccountId = account.getAccount();
        this.networkId = networkId;
        // Uses the configured network-node home when the property is set, otherwise MONTEREY_HOME
        // followed by /monterey-network-node.
        this.networkHome = (props.getProperty(JCloudsAccountConfig.MONTEREY_NETWORK_HOME_PROPERTY) != null)
                ? props.getProperty(JCloudsAccountConfig.MONTEREY_NETWORK_HOME_PROPERTY)
                : JCloudsAccountConfig.MONTEREY_HOME + "/monterey-network-node";
        this.bundleManager = bundleManager;

        locations = new LinkedHashMap<String, MontereyLocation>();
        activeLocations = new LinkedHashMap<String, MontereyActiveLocationImpl>();
        for (MontereyLocation location : locationsList) {
            locations.put(location.getId(), location);
            // Every location starts with zero usage and spare capacity of Integer.MAX_VALUE;
            // afterwards only CURRENT_USAGE changes, through changeLocationUsageCount.
            Map<String, String> metadata = new LinkedHashMap<String, String>();
            metadata.put("CURRENT_USAGE", "0");
            metadata.put("SPARE_CAPACITY", "" + Integer.MAX_VALUE);
            activeLocations.put(location.getId(), new MontereyActiveLocationImpl(location, account.getAccount(), metadata));
        }

        // Logs in now, so that wrong credentials fail here rather than at the first node
        this.context = conf.getCloudConfig().newComputeServiceContext();
        context.getComputeService().listAssignableLocations();

        // Registers this object as the coordinator's NodeCreator, so the coordinator can call
        // createMachine and createNode on it.
        nodeCreationCoordinator.setCreator(this);
        this.nodeCreationCoordinator = nodeCreationCoordinator;
    }

    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        // A read-only view over the live map values: callers see usage changes but cannot add or
        // remove locations.
        return Collections.<MontereyActiveLocation> unmodifiableCollection(activeLocations.values());
    }

    @Override
    public MontereyActiveLocationImpl getActiveLocation(String locationId) {
        // Returns null for an id that was not given to the constructor; changeLocationUsageCount
        // uses that to skip unknown locations.
        return activeLocations.get(locationId);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public ResourceHandle createNodeAt(CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties) {
        // Listeners are looked up from the bundle manager on every call, so services registered
        // later are picked up; the raw cast is what the suppressed warnings cover.
        List<NodeProvisioningListener> listeners = (List) bundleManager.loadServices(NodeProvisioningListener.class.getName(), null);
        return nodeCreationCoordinator.createAsync(accountAndLocationId, creationId, nodeProperties, listeners);
    }

    @Override
    public AmazonResourceHandle getResourceHandle(CloudProviderAccountAndLocationId accountAndLocationId, String creationId) {
        // Only locations passed to the constructor are accepted; the new handle has no instance id
        // or machine until createMachine fills them in.
        MontereyLocation location = locations.get(accountAndLocationId.getLocationId());
        if (location == null) {
            throw new IllegalArgumentException("Unknown location: id=" + accountAndLocationId.getLocationId());
        }
        return new AmazonResourceHandle(creationId, location);
    }

    @Override
    public Machine createMachine(ResourceHandle handle) {
        AmazonResourceHandle jcloudsHandle = (AmazonResourceHandle) handle;
        MontereyLocation location = handle.getMontereyLocation();

        // Boots one instance in the network's group, at the location's provider location, and
        // chooses the image by description; the group name is lower-cased, so network id ABC gives
        // the group monterey-abc.
        NodeMetadata node = JCloudsDeploymentService.createNode(context.getComputeService(), conf, location.getProviderLocationId(),
                "monterey-" + networkId.toLowerCase(), JCloudsAccountConfig.ImagePatternType.DESCRIPTION);
        LOG.info("Node " + node.getId() + " is now running, starting Monterey node: creationId=" + handle.getCreationId());

        SshableMachine sshable = JCloudsDeploymentService.newSshableMachine(node, conf);
        // Binds the instance's ssh address, login user, key file and port to this location and
        // account, with host key checking off and the network-node home.
        Machine machine = new Machine(location, cloudAccountId, sshable.getSshAddress(), sshable.getUsername(), sshable.getSshKeyFile(),
                null, SshableMachine.HostKeyChecking.NO, sshable.getPort(), networkHome, 1);
        // The instance id is recorded before the ssh wait, so doRelease can destroy the instance
        // if the wait fails.
        jcloudsHandle.finishInitialisation(node.getId(), machine);
        // Usage goes up as soon as the instance exists, so the release after a failed wait, which
        // lowers it again, leaves the count balanced.
        changeLocationUsageCount(location, 1);

        try {
            JCloudsDeploymentService.waitForReachable(machine);
        } catch (IllegalStateException e) {
            LOG.warning(e.getMessage() + "; releasing");
            // Not graceful, because no network-node process has started yet: only the instance is
            // destroyed and the usage count drops back by one.
            doRelease(jcloudsHandle, false);
            throw e;
        }
        // File.length is 0 for a missing or empty file, so the override is copied only when it has
        // content.
        if (conf.getLoggingFileOverride() != null && conf.getLoggingFileOverride().length() > 0) {
            machine.copyFileToHostAndLog(conf.getLoggingFileOverride(), networkHome + "/conf/logging.properties");
        }
        return machine;
    }

    @Override
    public void createNode(ResourceHandle handle, Machine machine, PropertiesContext nodeProperties) {
        // Pairs the ssh address with the configured Monterey node port; this is the socket address
        // the node advertises.
        SocketAddress address = new SocketAddress(new InetSocketAddress(machine.getSshAddress(), conf.getMontereyNodePort()));
        // Adds three overrides to the caller's properties: the node advertises the address it is
        // reached at over ssh, and listens for the hub on the configured LPP port.
        machine.createNode(handle.getCreationId(), new PropertiesContext(nodeProperties),
                new StringKeyValuePair("comms.preferredHostname", machine.getSshAddress()),
                new StringKeyValuePair("networkNode.preferredSocketAddress", address.getConstructionString()),
                new StringKeyValuePair("cdm.node.lpp.hubListenerPort", conf.getMontereyHubLppPort() + ""));
    }

    @Override
    public boolean releaseNode(ResourceHandle handle) {
        // Graceful: the network-node process is stopped over ssh before the instance is destroyed.
        return doRelease(toJCloudsHandle(handle), true);
    }

    @Override
    public void onNodeDown(ResourceHandle handle) {
        // The node is already down, so stopping the process is skipped and only the instance is
        // destroyed.
        doRelease(toJCloudsHandle(handle), false);
    }

    private AmazonResourceHandle toJCloudsHandle(ResourceHandle handle) {
        // Checked because both release paths accept any ResourceHandle, while doRelease needs the
        // instance id and machine that only AmazonResourceHandle holds.
        if (!(handle instanceof AmazonResourceHandle)) {
            throw new IllegalArgumentException("Passed resource handle is not from this provisioner: handle=" + handle);
        }
        return (AmazonResourceHandle) handle;
    }

    /**
     * A graceful release first stops the network-node process; either way the node is then
     * destroyed.
     */
    private boolean doRelease(AmazonResourceHandle handle, boolean graceful) {
        // The machine is null when the handle never got through createMachine, so there is no
        // process to stop.
        if (graceful && handle.getMachine() != null) {
            try {
                handle.getMachine().release(handle.getCreationId());
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (RuntimeException e) {
                LOG.log(Level.INFO, "Failed to kill network-node process; continuing with release of " + handle, e);
            }
        }
        // No instance id means no instance was ever created for this handle: nothing is destroyed,
        // usage is untouched and the caller gets false.
        if (handle.getInstanceId() == null) {
            return false;
        }
        LOG.info("Releasing node, destroying " + handle.getInstanceId() + ": creationId=" + handle.getCreationId());
        ComputeService computeService = context.getComputeService();
        computeService.destroyNode(handle.getInstanceId());
        // Matches the +1 in createMachine.
        changeLocationUsageCount(handle.getMontereyLocation(), -1);
        return true;
    }

    private void changeLocationUsageCount(MontereyLocation location, int change) {
        MontereyActiveLocationImpl activeLocation = getActiveLocation(location.getId());
        if (activeLocation == null) {
            LOG.warning("Resource provisioner encountered unknown location: location=" + location.getId());
            return;
        }
        // Locks each location so that concurrent creates and releases there don't lose each
        // other's updates; it reads from getMetaData and writes through getMutableMetaData.
        synchronized (activeLocation) {
            Object oldUsage = activeLocation.getMetaData().get("CURRENT_USAGE");
            // Clamped at zero: usage 0 with a change of -1 gives max(0, -1) = 0, and usage 3 with
            // +1 gives 4.
            int newUsage = Math.max(0, (oldUsage != null ? Integer.parseInt(oldUsage.toString()) : 0) + change);
            activeLocation.getMutableMetaData().put("CURRENT_USAGE", "" + newUsage);
        }
    }
}
