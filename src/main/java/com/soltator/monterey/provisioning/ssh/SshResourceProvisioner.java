/*
 * Provisions network nodes on machines leased from a spreadsheet-backed machine registry, and
 * drives each machine over ssh. The constructor builds the registry client and one active location
 * per configured location. It also writes the ssh key and truststore to owner-only files on disk,
 * then registers this instance as the creator with the node-creation coordinator. createNodeAt
 * hands requests to that coordinator. createMachine leases a machine and records it on the
 * MachineResourceHandle, and createNode starts the node process on it. Releasing, whether graceful
 * or after a node-down, tries to kill the remote process and then returns the machine to the
 * registry.
 */
package com.soltator.monterey.provisioning.ssh;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.ssh.SshAccountConfig;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.machineregistry.MachineRegistry;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.monterey.machineregistry.googledoc.MachineRegistryInGoogleSpreadsheet;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.NodeCreator;
import com.soltator.monterey.provisioning.ResourceCapacity;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.api.NodeProvisioningListener;
import com.soltator.monterey.provisioning.basic.Machine;
import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.googledoc.GoogleCredentials;
import com.soltator.util.io.FileUtils;
import com.soltator.util.osgi.BundleManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

/**
 * Provisions nodes on machines requested from a machine registry (a Google
 * spreadsheet), starting and stopping the network-node process over ssh.
 */
public class SshResourceProvisioner implements ResourceProvisioner, NodeCreator {

    private static final Logger LOG = Loggers.getLogger(SshResourceProvisioner.class);

    /**
     * Parsed account settings; the constructor later stores the written key file in it as well.
     */
    private final SshAccountConfig conf;
    private final String username;
    private final String sshKeyFile;
    private final String truststore;
    private final CloudAccountId cloudAccountId;

    private final MachineRegistry machineRegistryProxy;

    /**
     * Keyed by location id in the constructor's input order; a repeated id overwrites the earlier
     * entry.
     */
    private final Map<String, MontereyLocation> locations;

    /**
     * Same keys and order as locations, so getActiveLocations lists locations in input order.
     */
    private final Map<String, MontereyActiveLocationImpl> activeLocations;
    

    private final BundleManager bundleManager;

    private final NodeCreationCoordinator nodeCreationCoordinator;


    public SshResourceProvisioner(CloudAccountDto accountDto, Collection<MontereyLocation> locationsList, Properties props, String networkId, BundleManager bundleManager, NodeCreationCoordinator nodeCreationCoordinator) {
        this.bundleManager = bundleManager;
        conf = new SshAccountConfig(props);
        GoogleCredentials gCredentials = new GoogleCredentials(conf.getMachineRegistryUsername(), conf.getMachineRegistryPassword());
        String spreadsheetName = conf.getMachineRegistrySpreadsheetName();
        String worksheetName = conf.getMachineRegistryWorksheetName();
        machineRegistryProxy = new MachineRegistryInGoogleSpreadsheet(gCredentials, spreadsheetName, worksheetName);
        
        // One fixed name is used both when requesting and when releasing machines, so a release
        // matches the lease made under that name.
        username = "anonymousFromManagementNode";
        cloudAccountId = accountDto.getAccount();

        locations = new LinkedHashMap<String, MontereyLocation>(locationsList.size());
        activeLocations = new LinkedHashMap<String, MontereyActiveLocationImpl>(locationsList.size());

        for (MontereyLocation location : locationsList) {
            locations.put(location.getId(), location);

            // Usage starts at 0, and spare capacity comes from getCapacity, which always reports
            // UNBOUNDED.
            Map<String, String> metadata = new LinkedHashMap<String, String>();
            metadata.put("CURRENT_USAGE", Integer.toString(0));
            metadata.put("SPARE_CAPACITY", getCapacity(location).toString());
            MontereyActiveLocationImpl activeLocation = new MontereyActiveLocationImpl(location, cloudAccountId, metadata);
            activeLocations.put(location.getId(), activeLocation);
        }

        // The key text is written to a private temp directory (0700) as a 0600 file, since ssh
        // clients commonly refuse keys readable by others. sshKeyFile caches the path, and stays
        // null when no key is configured, in which case null is passed to every Machine.
        if (conf.getSshKey() != null) {
            try {
                File tempDir = FileUtils.makeTempDirOnDisk("sshResourceProvisioner");
                FileUtils.chmod0700(tempDir);

                File keyfile = FileUtils.createFile(new File(tempDir, "sshid"), conf.getSshKey().getBytes());
                FileUtils.chmod0600(keyfile);
                conf.setSshKeyFile(keyfile);

            } catch (IOException e) {
                // Any I/O failure aborts construction as a runtime exception.
                throw ExceptionUtils.throwRuntime(e);
            }
            sshKeyFile = conf.getSshKeyFile().getPath();
        } else {
            sshKeyFile = null;
        }

        // The keystore setting holds base64 text; its decoded bytes are written to an owner-only
        // temp file whose path is kept in truststore.
        if (conf.getMontereyWebApiSslKeystoreData() != null) {
            try {
                // TODO tidy up after machine purged
                File tempTruststore = FileUtils.makeTempFileOnDisk("truststore", Base64.decodeBase64(conf.getMontereyWebApiSslKeystoreData().getBytes()));
                FileUtils.chmod0600(tempTruststore);
                truststore = tempTruststore.getPath();

            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        } else {
            truststore = null;
        }

        // The coordinator is kept so that createNodeAt can dispatch through the same instance that
        // this provisioner was registered with.
        nodeCreationCoordinator.setCreator(this);
        this.nodeCreationCoordinator = nodeCreationCoordinator;
    }
    
    
    private ResourceCapacity getCapacity(MontereyLocation location) {
        // Capacity is not queried; every location is assumed unbounded
        return ResourceCapacity.UNBOUNDED;
    }

    public SshResourceProvisioner(File machinesConf) {
        throw new WorkInProgressException();
    }

    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        // A read-only view backed by the map rather than a copy; the map is not modified after
        // construction.
        return Collections.<MontereyActiveLocation>unmodifiableCollection(activeLocations.values());
    }

    @Override
    public MontereyActiveLocationImpl getActiveLocation(String locationId) {
        // Returns null for an unknown id instead of throwing, unlike findLocation.
        return activeLocations.get(locationId);
    }

    @Override
    public void onNodeDown(ResourceHandle handle) {
        // Called when the node is already down; the boolean result is ignored.
        doRelease(handle, false);
    }

    @Override
    public boolean releaseNode(ResourceHandle handle) {
        return doRelease(handle, true);
    }

    /**
     * Rejects any handle that is not a MachineResourceHandle, including null. It rebuilds a
     * Machine from the handle's location and the leased machine that createMachine stored on it,
     * kills the process by creation id, and then hands the machine back to the registry. It
     * returns true whenever it does not throw.
     */
    private boolean doRelease(ResourceHandle rawHandle, boolean graceful) {
        if (!(rawHandle instanceof MachineResourceHandle)) {
            throw new IllegalArgumentException("Passed resource handle is not for a ssh-resource-provisioner: handle="+rawHandle+"; type="+(rawHandle!=null ? rawHandle.getClass() : null));
        }
        MachineResourceHandle handle = (MachineResourceHandle) rawHandle;
        
        LOG.info("Releasing node, first attempting to kill network-node process: " + handle);

        String creationId = handle.getCreationId();
        
        try {
            Machine machine = newMachine(handle.getMontereyLocation(), cloudAccountId, handle.getMachine());
            machine.release(creationId);
        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (RuntimeException e) {
            // Other failures are only logged, so the machine is still returned to the registry.
            LOG.log(Level.INFO, "Failed to kill network-node process; continuing with release of " + handle, e);
        }
        
        // Runs after the kill attempt, whether or not that attempt succeeded.
        machineRegistryProxy.releaseMachine(username, handle.getMachine());

        return true;
    }

    /**
     * Creates the machine-instance to which this factory will delegate requests.
     */
    private Machine newMachine(MontereyLocation location, CloudAccountId accountId, MontereyMachine rawMachine) {
        // The address, port and home directory come from the registry's machine record. The ssh
        // user and key come from the account configuration, and host-key checking is always on.
        return new Machine(
                location, 
                accountId, 
                rawMachine.getSshAddress(), 
                conf.getSshUsername(), 
                sshKeyFile, 
                conf.getMontereyWebApiSslKeystore()!=null ? truststore : null, 
                SshableMachine.HostKeyChecking.YES, 
                rawMachine.getSshPort(),
                rawMachine.getNetworkNodeHomeDir(), 
                1);
    }

    /**
     * Throws for an unknown id, so callers never receive null.
     */
    private MontereyLocation findLocation(String locationId) {
        MontereyLocation result = locations.get(locationId);
        if (result != null) {
            return result;
        } else {
            throw new IllegalArgumentException("Unknown location "+locationId);
        }
    }

    @Override
    public MachineResourceHandle getResourceHandle(CloudProviderAccountAndLocationId accountAndLocationId, String creationId) {
        // Only the location id is used; the account part is not read. The new handle carries no
        // machine until createMachine runs.
        String locationId = accountAndLocationId.getLocationId();
        
        MontereyLocation location = findLocation(locationId);

        if (location == null) {
            throw new IllegalArgumentException("Unknown location: id=" + locationId);
        }

        return new MachineResourceHandle(creationId, location);
    }

    @Override
    public Machine createMachine(ResourceHandle handle) {
        MontereyLocation location = handle.getMontereyLocation();

        // Leases whichever machine the registry offers under the fixed name; the requested
        // location is used only to build the Machine, not to choose it.
        MontereyMachine mm = machineRegistryProxy.requestAnyMachine(username);
        Machine machine = newMachine(location, cloudAccountId, mm);
        
        if (!(handle instanceof MachineResourceHandle)) {
            throw new IllegalArgumentException("Passed resource handle is not for a ssh-resource-provisioner: handle="+handle+"; type="+(handle!=null ? handle.getClass() : null));
        }
        MachineResourceHandle machineResourceHandle = (MachineResourceHandle) handle;
        // Stores the lease on the handle so that a later release kills the process on, and
        // returns, this same machine.
        machineResourceHandle.setMontereyMachine(mm);
        
        return machine;
    }
    
    @Override
    public void createNode(ResourceHandle handle, Machine machine, PropertiesContext nodeProperties) {
        MontereyLocation location = handle.getMontereyLocation();

        // The handle is expected to have passed through createMachine already, since release
        // relies on the machine recorded there.
        LOG.info("Creating node: requested-location=" + location + "; creationId=" + handle.getCreationId() + "; machine="+machine);
        
        try {
            PropertiesContext newNodeProperties = new PropertiesContext(nodeProperties);

            // The node advertises the machine's ssh address as its hostname and socket address
            StringKeyValuePair hostnameProperty = new StringKeyValuePair("comms.preferredHostname", machine.getSshAddress());
            // The node advertises the machine's ssh address together with the configured node
            // port.
            SocketAddress address = new SocketAddress(new InetSocketAddress(machine.getSshAddress(), conf.getMontereyNodePort()));
            StringKeyValuePair preferredNetworkNodeSocketAddress = new StringKeyValuePair("networkNode.preferredSocketAddress", address.getConstructionString());
            // The hub port is turned into a string by concatenation with an empty string.
            StringKeyValuePair lppHubListenerPort = new StringKeyValuePair("cdm.node.lpp.hubListenerPort", conf.getMontereyHubLppPort()+"");
            // The three pairs are passed as additional settings alongside newNodeProperties.
            machine.createNode(handle.getCreationId(), newNodeProperties, hostnameProperty, preferredNetworkNodeSocketAddress, lppHubListenerPort);

        } catch (RuntimeException e) {
            // On failure, the node is released through the node-down path (kill attempt plus
            // registry return) before the original exception is rethrown.
            LOG.log(Level.SEVERE, "Error starting node(" + nodeProperties + ") at: " + location, e);
            onNodeDown(handle);
            throw e;
        }
    }
    
    @Override
    public ResourceHandle createNodeAt(CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties) {
        // Listeners are loaded from the bundle manager on every call, so services registered after
        // construction are included.
        List<NodeProvisioningListener> listeners = bundleManager.<NodeProvisioningListener>loadServices(NodeProvisioningListener.class.getName(), null);

        // Returns the handle produced by the coordinator's asynchronous creation rather than
        // waiting for the node to start.
        return nodeCreationCoordinator.createAsync(accountAndLocationId, creationId, nodeProperties, listeners);
    }
}
