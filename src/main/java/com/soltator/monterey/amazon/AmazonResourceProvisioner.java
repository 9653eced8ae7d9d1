/*
 * Provisions network nodes on Amazon EC2 for a fixed set of locations and tracks how many nodes
 * each location holds. The constructor matches each EC2 region to a location by provider location
 * id and builds a per-region client state (client, image, keypair). It also writes the per-region
 * SSH keys and an optional truststore to temporary files. `createNodeAt` hands work to the
 * `NodeCreationCoordinator`, which has this object registered as its creator. `createMachine`
 * launches and tags an instance and waits for SSH, and `createNode` starts the node process on it.
 * `releaseNode` and `onNodeDown` terminate the instance. All of these share
 * `clientStateByLocation` and the `CURRENT_USAGE` metadata of `activeLocations`.
 */
package com.soltator.monterey.amazon;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeKeyPairsRequest;
import com.amazonaws.services.ec2.model.DescribeKeyPairsResult;
import com.amazonaws.services.ec2.model.DescribeRegionsResult;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.KeyPairInfo;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.soltator.monterey.amazon.checks.MachineIsReachableCheck;
import com.soltator.monterey.amazon.checks.PollingCheck;
import com.soltator.monterey.amazon.deploymentservice.AmazonAccountConfig;
import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.comms.socket.SocketAddress;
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
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.io.FileUtils;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.versioning.VersionNumber;
import com.soltator.util.versioning.VersionNumberRange;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

/**
 * Acts as both the provisioner the network calls and the creator the coordinator calls back into,
 * so one instance owns the EC2 clients, the key files and the usage counts.
 */
public class AmazonResourceProvisioner implements ResourceProvisioner, NodeCreator {

    static final Logger LOG = LoggingUtils.getLogger(AmazonResourceProvisioner.class);

    private final AWSCredentials credentials;
    private final AmazonAccountConfig conf;
    private final CloudAccountId cloudAccountId;
    private final String networkId;
    private final Map<String, MontereyLocation> locations; // key = montereyLocation's getId()
    private final Map<String, MontereyActiveLocationImpl> activeLocations; // key = montereyLocation's getId()
    /**
     * A missing key means no EC2 region matched the location. `NULL_CLIENT_STATE` means a region
     * matched but had no usable image or keypair configuration. `createMachine` and `doRelease`
     * reject both cases with different messages.
     */
    private final Map<MontereyLocation, AwsClientState> clientStateByLocation = new ConcurrentHashMap<MontereyLocation, AwsClientState>();
    /**
     * Maps a region name to the temporary private-key file written in the constructor. The file is
     * passed as the SSH key for machines in that region.
     */
    private final Map<String, File> sshKeyFilesForRegions;
    /**
     * Path of the temporary truststore file decoded from configuration, or null when no keystore
     * data is configured.
     */
    private final String truststore;

    private final BundleManager bundleManager;
    private final NodeCreationCoordinator nodeCreationCoordinator;

    public AmazonResourceProvisioner(CloudAccountDto account, Collection<MontereyLocation> locationsList,
            Properties props, String networkId, BundleManager bundleManager,
            NodeCreationCoordinator nodeCreationCoordinator) {
        this.bundleManager = bundleManager;

        // Only these four arguments are checked, and the message names `props` only when it is the
        // null one.
        if (account == null || locationsList == null || props == null || networkId == null) {
            throw new IllegalArgumentException("Must not be null: account=" + account + "; locationsList="
                    + locationsList 
                    + (props != null ? "" :"; props=null") 
                    + "; networkId=" + networkId);
        }

        this.conf = new AmazonAccountConfig(props);
        this.credentials = conf.getAwsCredentials();
        this.networkId = networkId;
        this.cloudAccountId = account.getAccount();

        // Insertion order follows `locationsList`, so `getActiveLocations` iterates in the
        // caller's order. A later location with a duplicate id replaces the earlier one.
        locations = new LinkedHashMap<String, MontereyLocation>(locationsList.size());
        activeLocations = new LinkedHashMap<String, MontereyActiveLocationImpl>(locationsList.size());

        for (MontereyLocation location : locationsList) {
            locations.put(location.getId(), location);

            // Create MontereyActiveLocation
            Map<String, String> metadata = new LinkedHashMap<String, String>();
            // Usage starts at zero and is changed only by `changeLocationUsageCount`. Spare
            // capacity is stored as the string form of `Integer.MAX_VALUE` and is never updated in
            // this class.
            metadata.put("CURRENT_USAGE", "0");
            metadata.put("SPARE_CAPACITY", "" + Integer.MAX_VALUE);
            MontereyActiveLocationImpl activeLocation = new MontereyActiveLocationImpl(location, account.getAccount(), metadata);
            activeLocations.put(location.getId(), activeLocation);
        }

        // Registers this provisioner as the coordinator's creator before the region and key setup
        // below has run.
        nodeCreationCoordinator.setCreator(this);
        this.nodeCreationCoordinator = nodeCreationCoordinator;

        // A client on its default endpoint, used only to list the regions. Per-region clients are
        // created in `newRegionAwsClientState`.
        AmazonEC2Client client = new AmazonEC2Client(credentials);

        // Iterate over all the regions found in Amazon
        DescribeRegionsResult regionsResult = client.describeRegions();
        // A region gets an entry only if it matches a location and has an SSH key configured. If
        // `newRegionAwsClientState` then returns null (no keypair name or no image), the location
        // is stored with `NULL_CLIENT_STATE`.
        for (Region amazonRegion : regionsResult.getRegions()) {
            String regionName = amazonRegion.getRegionName();
            // If several locations share this provider location id, only the first in map order
            // receives the client state.
            MontereyLocation location = findLocationByProviderLocationId(regionName);
            if (location == null) {
                LOG.info("AWS region '" + regionName + "' not in locations list; skipping");
                continue;
            }
            if (conf.getSshKeysForRegions().get(regionName) == null) {
                LOG.warning("AWS region '" + regionName + "' has missing ssh-key file; skipping");
                continue;
            }
            AwsClientState regionAwsClientState = newRegionAwsClientState(amazonRegion);
            if (regionAwsClientState == null) {
                regionAwsClientState = AwsClientState.NULL_CLIENT_STATE;
            }
            clientStateByLocation.put(location, regionAwsClientState);
        }

        // The locations reported here only get a warning. They stay in `locations` and
        // `activeLocations`, so they are still returned by `getActiveLocations`, but
        // `createMachine` rejects them.
        Collection<MontereyLocation> extraLocations = CollectionsUtils.findExtras(locations.values(), clientStateByLocation.keySet());
        for (MontereyLocation location : extraLocations) {
            LOG.warning("No AWS region found matching location: locationId=" + location.getId() + "; providerLocationId="
                    + location.getProviderLocationId() + "; provider=" + location.getProvider());
        }

        // Configure the SSH keys
        sshKeyFilesForRegions = new HashMap<String, File>();
        try {
            // The directory is made owner-only (0700) and each key file owner read/write (0600). A
            // key file is written for every configured region, including regions skipped above.
            // Each file is named `id-` plus the region name.
            File tempDir = FileUtils.makeTempDirOnDisk("amazonResourceProvisioner.");
            FileUtils.chmod0700(tempDir);

            for (Map.Entry<String, String> entry : conf.getSshKeysForRegions().entrySet()) {
                File keyfile = FileUtils.createFile(new File(tempDir, "id-" + entry.getKey()), entry.getValue()
                        .getBytes());
                FileUtils.chmod0600(keyfile);
                sshKeyFilesForRegions.put(entry.getKey(), keyfile);
            }
        } catch (IOException e) {
            // A failure writing any key aborts construction with a runtime exception.
            throw ExceptionUtils.throwRuntime(e);
        }

        // Configure the api's ssl keystore
        if (conf.getMontereyWebApiSslKeystoreData() != null) {
            try {
                File tempTruststore = FileUtils.makeTempFileOnDisk("truststore",
                        Base64.decodeBase64(conf.getMontereyWebApiSslKeystoreData().getBytes()));
                FileUtils.chmod0600(tempTruststore);
                truststore = tempTruststore.getPath();
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        } else {
            truststore = null;
        }
    }

    /**
     * @return the location whose provider location id matches the given region name, or null if there is none.
     */
    private MontereyLocation findLocationByProviderLocationId(String regionName) {
        // Linear scan in insertion order; the first location whose provider location id equals the
        // region name wins.
        for (MontereyLocation location : locations.values()) {
            if (regionName.equals(location.getProviderLocationId())) {
                return location;
            }
        }
        return null;
    }

    /**
     * Points a new client at the region's endpoint and looks up the image by the configured name,
     * version and owner. Returns null when the region has no configured keypair name or no
     * matching image. Otherwise it returns a state carrying the image id and the version taken
     * from the image.
     */
    private AwsClientState newRegionAwsClientState(Region amazonRegion) {
        String regionName = amazonRegion.getRegionName();
        AmazonEC2Client clientForRegion = new AmazonEC2Client(credentials);
        clientForRegion.setEndpoint(amazonRegion.getEndpoint());

        Image image = AwsUtils.findDesiredImage(clientForRegion, amazonRegion, conf.getMontereyImageName(), conf
                .getMontereyImageVersion(), conf.getMontereyImageOwner());
        String imageId = (image != null ? image.getImageId() : null);
        String keyName = conf.getKeypairsForRegions().get(regionName);

        if (keyName == null) {
            LOG.warning("AWS region '" + regionName + "' not listed in account configuration; skipping");
            return null;

        } else if (imageId == null) {
            LOG
                    .warning("AWS region '"
                            + regionName
                            + "' does not contain Monterey AMI '"
                            + conf.getMontereyImageName()
                            + "'"
                            + (conf.getMontereyImageVersion().equals(VersionNumberRange.DEFAULT) ? "" : " version "
                                    + conf.getMontereyImageVersion().toFullString()) + "; skipping");
            return null;

        } else if (!hasKeypairId(clientForRegion, keyName)) {
            LOG.warning("AWS region '" + regionName + "' does not contain Monterey keypair '" + keyName + "'; skipping");

        } // else fine
        return new AwsClientState(clientForRegion, imageId, AwsUtils.getVersion(image), keyName);
    }

    private boolean hasKeypairId(AmazonEC2Client clientForRegion, String desiredKeyName) {
        // Lists every keypair in the region with an empty request and compares each by exact name.
        DescribeKeyPairsResult describeKeypairs = clientForRegion.describeKeyPairs(new DescribeKeyPairsRequest());

        for (KeyPairInfo keypair : describeKeypairs.getKeyPairs()) {
            String contender = keypair.getKeyName();
            if (desiredKeyName.equals(contender) && contender.equals(desiredKeyName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        // Returns a read-only view over the live objects, so later usage-count changes show
        // through it.
        return Collections.<MontereyActiveLocation> unmodifiableCollection(activeLocations.values());
    }

    @Override
    public MontereyActiveLocationImpl getActiveLocation(String locationId) {
        // Returns null for an unknown id, unlike `findLocation`, which throws.
        return activeLocations.get(locationId);
    }

    /**
     * Throws `IllegalArgumentException` instead of returning null, so callers never receive a null
     * location.
     */
    private MontereyLocation findLocation(String locationId) {
        MontereyLocation result = locations.get(locationId);
        if (result != null) {
            return result;
        }
        throw new IllegalArgumentException("Unknown location " + locationId);
    }

    /**
     * If the node within the instance is still alive then kills the network-node process (using {@link Machine#release(String)}),
     * and then terminates the instance.
     */
    @Override
    public final boolean releaseNode(ResourceHandle handle) {
        // Graceful release: it tries to stop the node process before terminating the VM.
        return doRelease(handle, true);
    }

    private boolean doRelease(ResourceHandle handle, boolean graceful) {
        // The `instanceof` test also rejects a null handle, and the message then reports a null
        // type.
        if (!(handle instanceof AmazonResourceHandle)) {
            throw new IllegalArgumentException("Passed resource handle is not an AmazonResourceHandle: handle="
                    + handle + "; type=" + (handle != null ? handle.getClass() : null));
        }
        AmazonResourceHandle amazonHandle = (AmazonResourceHandle) handle;

        if (graceful) {
            LOG.info("Releasing node, first attempting to kill network-node process: creationId=" + amazonHandle.getCreationId()
                    + "; instance=" + amazonHandle.getInstanceId() + "; machine=" + amazonHandle.getMachine());
            String creationId = amazonHandle.getCreationId();
            // Any runtime failure to stop the process is logged and termination still goes ahead.
            // An interruption is rethrown, so in that case the VM is not terminated.
            try {
                amazonHandle.getMachine().release(creationId);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (RuntimeException e) {
                LOG.log(Level.INFO, "Failed to kill network-node process; continuing with release of " + amazonHandle, e);
            }
            LOG.info("Releasing Node, terminating VM: " + amazonHandle);
        } else {
            LOG.info("Releasing node ungracefully, terminating VM: creationId=" + amazonHandle.getCreationId()
                    + "; instance=" + amazonHandle.getInstanceId() + "; machine=" + amazonHandle.getMachine());
        }

        // The lookup uses the handle's location object as the key, so it relies on that object
        // being equal to the one stored by the constructor.
        AwsClientState clientState = clientStateByLocation.get(amazonHandle.getMontereyLocation());
        if (clientState == null) {
            throw new IllegalArgumentException("Invalid location, because unknown amazon-region: location="
                    + amazonHandle.getMontereyLocation());
        }
        if (clientState == AwsClientState.NULL_CLIENT_STATE) {
            throw new IllegalArgumentException(
                    "Invalid location, because no corresponding usable amazon-region : location="
                            + amazonHandle.getMontereyLocation());
        }

        // Asks EC2 to terminate just this one instance id.
        TerminateInstancesResult result = clientState.client.terminateInstances(new TerminateInstancesRequest()
                .withInstanceIds(amazonHandle.getInstanceId()));

        if (result.getTerminatingInstances().size() < 1) {
            LOG.log(Level.WARNING, "Instance (instanceid=" + amazonHandle.getInstanceId()
                    + ") instructed to terminate, but no terminating instance state changes returned");
            return false;
        }

        // Success requires a state change for this instance whose current state is `shutting-down`
        // or `terminated`. Only then is usage decremented, for example from 3 to 2. Every other
        // outcome returns false and leaves the count unchanged.
        for (InstanceStateChange instanceStateChange : result.getTerminatingInstances()) {
            if (instanceStateChange.getInstanceId().equals(amazonHandle.getInstanceId())) {
                InstanceState currentState = instanceStateChange.getCurrentState();
                if (currentState.getName().equals("shutting-down") || currentState.getName().equals("terminated")) {
                    LOG.log(Level.INFO, "Instance (instanceid=" + amazonHandle.getInstanceId() + ") now "
                            + currentState.getName());
                    changeLocationUsageCount(((AmazonResourceHandle) handle).getMontereyLocation(), -1);
                    return true;
                } else {
                    LOG.log(Level.WARNING, "Instance (instanceid=" + amazonHandle.getInstanceId()
                            + ") instructed to terminate, but is " + currentState.getName() + " (from "
                            + instanceStateChange.getPreviousState().getName() + ")");
                    return false;
                }
            }
        }
        LOG.log(Level.WARNING, "Instance (instanceid=" + amazonHandle.getInstanceId()
                + ") instructed to terminate, but not found amongst the " + result.getTerminatingInstances().size()
                + " terminating instance state changes returned");
        return false;
    }

    @Override
    public final void onNodeDown(ResourceHandle handle) {
        // Ungraceful release: it skips stopping the process, and the boolean result is discarded.
        doRelease(handle, false);
    }

    // Maintain count of usages per location
    private void changeLocationUsageCount(MontereyLocation location, int change) {
        MontereyActiveLocationImpl activeLocation = getActiveLocation(location.getId());
        if (activeLocation == null) {
            LOG.warning("Resource provisioner encountered unknown location: location=" + location.getId());
            return;
        }

        // Locking the active location makes the read-parse-write of the count atomic among callers
        // in this class. Without it, a concurrent create and release could lose an update.
        synchronized (activeLocation) {
            // A missing value counts as 0. For example, `"0"` with a change of -1 gives -1, which
            // is logged and clamped to 0. A non-numeric value would make `parseInt` throw.
            String oldUsage = (String) activeLocation.getMetaData().get("CURRENT_USAGE");
            int newUsage = (oldUsage != null ? Integer.parseInt(oldUsage) : 0) + change;
            if (newUsage < 0) {
                LOG.warning("Resource provisioner has invalid usage count: location=" + location.getId()
                        + "; oldUsage=" + oldUsage + "; newUsage=" + newUsage + "; defaulting to zero");
                newUsage = 0;
            }

            activeLocation.getMutableMetaData().put("CURRENT_USAGE",
                    ("" + newUsage));
        }
    }

    /**
     * Immutable bundle for one region holding the client, image id, image version and keypair
     * name. `NULL_CLIENT_STATE` is a sentinel with all fields null and is compared by identity.
     */
    private static final class AwsClientState {
        static final AwsClientState NULL_CLIENT_STATE = new AwsClientState(null, null, null, null);

        public final AmazonEC2 client;
        public final String imageId;
        public final VersionNumber versionNumber;
        public final String keypairId;

        public AwsClientState(AmazonEC2 client, String imageId, VersionNumber versionNumber, String keypairId) {
            this.client = client;
            this.imageId = imageId;
            this.versionNumber = versionNumber;
            this.keypairId = keypairId;
        }
    }

    @Override
    public Machine createMachine(ResourceHandle handle) {
        // The cast throws `ClassCastException` if the handle was not created by
        // `getResourceHandle`.
        AmazonResourceHandle amazonHandle = (AmazonResourceHandle)handle;
        
        MontereyLocation location = handle.getMontereyLocation();
        String locationId = location.getProviderLocationId();

        // These are the same two rejections as in `doRelease`: no matching region, or a region
        // without a usable image or keypair configuration.
        if (!clientStateByLocation.containsKey(location)) {
            throw new IllegalArgumentException("Invalid location, because no amazon-region found: id="
                    + locationId + "; regionName=" + location.getProviderLocationId());
        }
        if (clientStateByLocation.get(location) == AwsClientState.NULL_CLIENT_STATE) {
            throw new IllegalArgumentException(
                    "Invalid location, because no corresponding usable amazon-region : id=" + locationId
                            + "; regionName=" + location.getProviderLocationId());
        }

        String regionName = location.getProviderLocationId();
        AwsClientState clientState = clientStateByLocation.get(location);

        // Start the VM
        List<Tag> tags = AwsUtils.createTags(networkId, AwsUtils.NodeType.NETWORK_NODE, clientState.versionNumber);
        // Launches the instance with the region's image and keypair plus the configured instance
        // type and security group.
        Instance instance = AwsUtils.runInstance(clientState.client, clientState.imageId, clientState.keypairId, conf
                .getInstanceType(), null, tags, conf.getSecurityGroup());
        String instanceId = instance.getInstanceId();

        LOG.info("Instance " + instanceId + " is now running, starting Monterey node");

        // Now start Monterey
        Machine machine = new Machine(location, cloudAccountId, instance.getPublicDnsName() // sshHost
                , "root" // user
                , sshKeyFilesForRegions.get(regionName).getPath() // sshKeyFile
                , conf.getMontereyWebApiSslKeystore() != null ? truststore : null // truststoreFile
                , SshableMachine.HostKeyChecking.NO // strictHostChecking
                , conf.getSshPort() // sshPort
                , "/home/monterey/monterey-network-node" // montereyDir
                , 1 // ownershipId
        );
        // The handle gets the instance id and machine, and the usage count goes up, before the
        // reachability wait. That way a failed wait can still terminate the instance by id, and a
        // successful termination brings the count back down (for example 0 to 1, then back to 0).
        amazonHandle.finishInitialisation(instanceId, machine);
        changeLocationUsageCount(location, 1);

        // Wait until the machine is reachable on its ssh port
        PollingCheck pollingCheck = new PollingCheck(new MachineIsReachableCheck(machine), TimeUnit.SECONDS.toMillis(300), TimeUnit.SECONDS
                .toMillis(5));
        // The check is given 300 seconds and 5 seconds, converted to milliseconds, which matches
        // the five minutes in the message.
        if (!pollingCheck.startPolling()) {
            String msg = "Machine " + machine + " failed to be reachable over ssh within 5mins. Releasing";
            LOG.warning(msg);
            // The instance is terminated without trying to stop the process, and the exception
            // then tells the caller creation failed.
            doRelease(handle, false);
            throw new IllegalStateException(msg);
        }

        // Overwrite the logging configuration if the user has specified their own logging config file
        if (conf.getLoggingFileOverride() != null && conf.getLoggingFileOverride().length() > 0) {
            machine.copyFileToHostAndLog(conf.getLoggingFileOverride(),
                    "/home/monterey/monterey-network-node/conf/logging.properties");
        }

        return machine;
    }

    @Override
    public void createNode(ResourceHandle handle, Machine machine, PropertiesContext nodeProperties) {
        // Copies the given properties and passes three extra settings alongside them: the
        // preferred host name (the SSH address), the node socket address on the configured node
        // port, and the hub LPP port as a string.
        PropertiesContext newNodeProperties = new PropertiesContext(nodeProperties);
        StringKeyValuePair hostnameProperty = new StringKeyValuePair("comms.preferredHostname", 
                machine.getSshAddress());
        
        SocketAddress address = new SocketAddress(new InetSocketAddress(machine.getSshAddress(), conf.getMontereyNodePort()));
        StringKeyValuePair preferredNetworkNodeSocketAddress = new StringKeyValuePair("networkNode.preferredSocketAddress",
                address.getConstructionString());
        
        StringKeyValuePair lppHubListenerPort = new StringKeyValuePair("cdm.node.lpp.hubListenerPort", 
                conf.getMontereyHubLppPort()+"");

        // The node is created under the handle's creation id, the same id `doRelease` passes to
        // `Machine.release`.
        machine.createNode(handle.getCreationId(), newNodeProperties, hostnameProperty, preferredNetworkNodeSocketAddress, lppHubListenerPort);
    }

    @Override
    public AmazonResourceHandle getResourceHandle(CloudProviderAccountAndLocationId accountAndLocationId, String creationId) {
        String locationId = accountAndLocationId.getLocationId();
        // `findLocation` throws for an unknown id, so the handle always carries a known location.
        MontereyLocation location = findLocation(locationId);

        if (location == null) {
            throw new IllegalArgumentException("Unknown location: id=" + locationId);
        }

        // --> now create a new ResourceHandle
        return new AmazonResourceHandle(creationId, location);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public ResourceHandle createNodeAt(final CloudProviderAccountAndLocationId accountAndLocationId, final String creationId,
            PropertiesContext nodeProperties) {
        // Listener services are reloaded from the bundle manager on every call. The raw cast is
        // what the `SuppressWarnings` covers.
        List<NodeProvisioningListener> listeners = (List)bundleManager.loadServices(NodeProvisioningListener.class.getName(), null);
        
        // Returns whatever handle the coordinator gives back; this method itself calls neither
        // `createMachine` nor `createNode`.
        ResourceHandle result = nodeCreationCoordinator.createAsync(accountAndLocationId, creationId, nodeProperties, listeners);

        return result;
    }
}
