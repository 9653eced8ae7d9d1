/*
 * Provisions nodes for a simulated cloud account by starting each in this JVM, and keeps a usage
 * figure for each location. The constructor builds an active location per location with usage 0
 * and unbounded spare capacity; createNodeAt merges the properties, starts the node synchronously
 * and records its handle. releaseNode and onNodeDown remove the handle, shut the node down and
 * recount usage. The handle set is concurrent and updateUsage is synchronized, so creation and
 * release may come from different threads.
 */
package com.soltator.monterey.provisioning.simulator;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.runtime.NetworkNodeStarter;
import com.soltator.monterey.provisioning.ResourceCapacity;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.util.Loggers;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates nodes at the simulator's locations by starting them in this JVM (on localhost) through
 * NetworkNodeStarter. Each node is told its location, account and creation id; the simulator
 * factories may add further properties, e.g. for simulated latency. Capacity is unbounded.
 */
public class LocalhostResourceProvisioner implements ResourceProvisioner {

    private static final Logger LOG = Loggers.getLogger(LocalhostResourceProvisioner.class);

    private final CloudAccountId accountId;
    /**
     * Keyed by location id in insertion order, so getActiveLocations follows the given order; a
     * later location with the same id replaces the earlier one.
     */
    private final Map<String, MontereyLocation> locations = new LinkedHashMap<String, MontereyLocation>();
    /**
     * Same keys as locations; updateUsage rewrites the CURRENT_USAGE entry of their metadata.
     */
    private final Map<String, MontereyActiveLocationImpl> activeLocations = new LinkedHashMap<String, MontereyActiveLocationImpl>();
    private final StringKeyValuePairList defaultNodeProperties;
    /**
     * Handles of the nodes currently up; membership decides whether a release or a node-down still
     * has work to do.
     */
    private final Set<LocalhostResourceHandle> handles = Collections.newSetFromMap(new ConcurrentHashMap<LocalhostResourceHandle, Boolean>());

    /**
     * @param defaultNodeProperties added to a node's properties where they do not already set the
     *        key
     */
    public LocalhostResourceProvisioner(CloudAccountDto account, Collection<MontereyLocation> locationsList, StringKeyValuePairList defaultNodeProperties) {
        this.accountId = account.getAccount();
        this.defaultNodeProperties = defaultNodeProperties;
        for (MontereyLocation location : locationsList) {
            locations.put(location.getId(), location);
            Map<String, String> metadata = new LinkedHashMap<String, String>();
            metadata.put("CURRENT_USAGE", Integer.toString(0));
            metadata.put("SPARE_CAPACITY", ResourceCapacity.UNBOUNDED.toString());
            activeLocations.put(location.getId(), new MontereyActiveLocationImpl(location, accountId, metadata));
        }
    }

    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        // Read-only, but the metadata inside still changes as usage is recounted.
        return Collections.<MontereyActiveLocation>unmodifiableCollection(activeLocations.values());
    }

    @Override
    public MontereyActiveLocation getActiveLocation(String locationId) {
        return activeLocations.get(locationId);
    }

    /**
     * Starts the node before returning; the handle is then done.
     * 
     * @throws IllegalArgumentException if the location is not one of this provisioner's
     */
    @Override
    public ResourceHandle createNodeAt(CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties) {
        MontereyLocation location = locations.get(accountAndLocationId.getLocationId());
        if (location == null) {
            throw new IllegalArgumentException("Unknown location "+accountAndLocationId.getLocationId()+" for simulator account "+accountId.getId());
        }
        LocalhostResourceHandle handle = new LocalhostResourceHandle(creationId, location);

        PropertiesContext props = new PropertiesContext(nodeProperties);
        // Defaults fill only keys the caller left unset: a default x=1 is skipped when the caller
        // set x.
        for (KeyValuePair<String, String> pair : defaultNodeProperties) {
            if (!props.hasProperty(pair.getKey())) {
                props.getProperties().add(pair.getKey(), pair.getValue());
            }
        }
        // These three are set last, after the caller's and default properties, from this call's
        // location, account and creation id.
        props.getProperties().replaceAtEnd("cdm.node.location", location.getId());
        props.getProperties().replaceAtEnd("cdm.node.account", accountId.getId());
        props.getProperties().replaceAtEnd("cdm.node.creation.uid", creationId);

        LOG.info("Creating node: location="+location.getId()+"; account="+accountId.getId()+"; creationId="+creationId);
        try {
            NetworkNodeStarter starter = new NetworkNodeStarter(props.getClassloadingContext());
            // The node is started before this returns, so the handle is complete when the caller
            // gets it.
            starter.start(props);
            handle.setNode(starter.getNode());
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Error starting node at "+location.getId()+"; creationId="+creationId, e);
            // The handle is told of the failure and never added to handles, so it never counts
            // toward usage.
            handle.onFailure(e);
            throw e;
        }
        // Added before the recount so the new node is included.
        handles.add(handle);
        updateUsage(location);
        handle.onSuccess();
        return handle;
    }

    /**
     * Shuts the node down.
     * 
     * @return false if the node was not created here, or was already released
     */
    @Override
    public boolean releaseNode(ResourceHandle handle) {
        // The removal is the check: a second release or a handle made elsewhere returns false, and
        // only one of two racing callers shuts the node down.
        if (!handles.remove(handle)) {
            return false;
        }
        LOG.info("Releasing node: "+handle);
        shutdown((LocalhostResourceHandle) handle);
        updateUsage(handle.getMontereyLocation());
        return true;
    }

    /**
     * Forgets the node, shutting down what may be left of it in this JVM.
     */
    @Override
    public void onNodeDown(ResourceHandle handle) {
        // Does nothing when the node was already released or is not known here.
        if (handles.remove(handle)) {
            LOG.info("Node down: "+handle);
            shutdown((LocalhostResourceHandle) handle);
            updateUsage(handle.getMontereyLocation());
        }
    }

    private void shutdown(LocalhostResourceHandle handle) {
        // Set for every handle in the set, since a handle is added only after setNode.
        BasicNode node = handle.getNode();
        try {
            node.shutdown();
        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Error shutting down node "+handle, e);
        }
    }

    /**
     * Synchronized, so recounts run one at a time and the last to run writes the latest count.
     */
    private synchronized void updateUsage(MontereyLocation location) {
        int count = 0;
        // Counts over a snapshot of the set; e.g. two handles at this location and one elsewhere
        // write 2.
        for (LocalhostResourceHandle contender : new ArrayList<LocalhostResourceHandle>(handles)) {
            if (contender.getMontereyLocation().equals(location)) count++;
        }
        // Handle locations always come from locations, as createNodeAt checks, so this lookup
        // finds an entry.
        activeLocations.get(location.getId()).getMutableMetaData().put("CURRENT_USAGE", Integer.toString(count));
    }
}
