/*
 * Routes provisioning calls to one delegate provisioner per cloud provider selection. Each
 * delegate is built in the constructor from a factory that the bundle manager loads by the
 * component name read from the selection's first location. Two maps hold routing state. One maps
 * each account-and-location id to the delegate built for it. The other maps each handle returned
 * by createNodeAt to the delegate that created it, until releaseNode or onNodeDown removes it.
 * Location queries fan out over all delegates in creation order, so a handle must come from
 * createNodeAt on this same instance before it can be released or reported down.
 */
package com.soltator.monterey.provisioning.aggregator;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.NodeCreationCoordinatorImpl;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.osgi.BundleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class AggregatingProvisioner implements ResourceProvisioner {

    private static final Logger LOG = Loggers.getLogger(AggregatingProvisioner.class);

    /**
     * A concurrent map, so the puts in createNodeAt and the removes in releaseNode and onNodeDown
     * can come from different threads without external locking.
     */
    private final Map<ResourceHandle, ResourceProvisioner> handleToProvisioner = new ConcurrentHashMap<ResourceHandle, ResourceProvisioner>();
    /**
     * Written only during construction. findProvisioner scans it entry by entry instead of calling
     * get, because the account part of a query may be null.
     */
    private final Map<CloudProviderAccountAndLocationId, ResourceProvisioner> locationToProvisioner = new ConcurrentHashMap<CloudProviderAccountAndLocationId, ResourceProvisioner>();
    /**
     * Written only in the constructor and only iterated afterwards; its order follows the
     * environment's provider order, which decides which delegate wins in getActiveLocation.
     */
    private final Collection<ResourceProvisioner> provisioners = new ArrayList<ResourceProvisioner>();

    // Creates one provisioner (with its own coordinator) per provider selection in the environment
    public AggregatingProvisioner(BundleManager bundleManager, CloudEnvironmentDto cloudEnvironment, String networkId) {
        for (CloudProviderSelectionDto provider : cloudEnvironment.getProviders()) {
            CloudAccountDto account = provider.getProviderAccount();
            Collection<MontereyLocation> locations = provider.getLocations();
            ProvisioningConfigDto config = provider.getConfig();
            
            // An empty selection is skipped with a warning rather than failing, because the
            // provisioner id below is read from the first location.
            if (locations.isEmpty()) {
                LOG.warning("Provider "+(account!=null ? account.getProviderId() : "")+" has no locations defined; ignoring");
                continue;
            }
            // Both ids come from the first location only; later locations of the same selection
            // are not checked against them.
            String provisionerId = CollectionsUtils.getAt(locations, 0).getMontereyProviderId();
            String providerId = CollectionsUtils.getAt(locations, 0).getProvider();
            LOG.info("Creating provisioner: provider="+providerId+"; account="+(account != null ? account.getAccount() : "<none>")+"; provisioner="+provisionerId+"; locations="+locations);
            
            @SuppressWarnings("unchecked")
            ResourceProvisionerFactory factory = bundleManager.loadService(ResourceProvisionerFactory.class, ResourceProvisionerFactory.class.getName(), "(component.name="+provisionerId+")", provisionerId);
            if (factory == null) {
                throw new IllegalArgumentException("No provisioner factory found: provider="+providerId+"; account="+(account != null ? account.getAccount().getDisplayName() : "<none>")+"; provisioner="+provisionerId+"; locations="+locations);
            }

            // Every delegate gets its own fresh coordinator; none is shared across provider
            // selections.
            NodeCreationCoordinatorImpl coordinator = new NodeCreationCoordinatorImpl();
            ResourceProvisioner nodeProvisioner = factory.newProvisioner(account, locations, config, bundleManager, networkId, coordinator);
            provisioners.add(nodeProvisioner);

            for (MontereyLocation location : locations) {
                // With no account, the key carries a null account id; such a key is matched by a
                // lookup with a null account but never by one that names an account.
                CloudProviderAccountAndLocationId concreteLocationId = new CloudProviderAccountAndLocationIdImpl((account != null ? account.getAccount().getId() : null), location.getId());
                locationToProvisioner.put(concreteLocationId, nodeProvisioner);
            }
        }
    }

    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        // Concatenates every delegate's active locations; the same location reported by two
        // delegates appears twice.
        Collection<MontereyActiveLocation> result = new ArrayList<MontereyActiveLocation>();
        for (ResourceProvisioner provisioner : provisioners) {
            result.addAll(provisioner.getActiveLocations());
        }
        return result;
    }

    @Override
    public MontereyActiveLocation getActiveLocation(String locationId) {
        // The first non-null answer wins, in construction order.
        for (ResourceProvisioner provisioner : provisioners) {
            final MontereyActiveLocation contender = provisioner.getActiveLocation(locationId);
            if (contender != null) {
                return contender;
            }
        }
        return null;
    }

    @Override
    public ResourceHandle createNodeAt(CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties) {
        // With a null account id and the same location registered under several accounts, the
        // first match in the map's iteration order is used, so the chosen delegate is not defined
        // by insertion order.
        final ResourceProvisioner provisioner = findProvisioner(accountAndLocationId);
        if (provisioner == null) {
            throw new IllegalArgumentException("No suitable provisioner found: account="+accountAndLocationId.getAccountId()+"; location="+accountAndLocationId.getLocationId());
        }
        ResourceHandle handle = provisioner.createNodeAt(accountAndLocationId, creationId, nodeProperties);
        // Records the owning delegate so release and node-down can route back to it; later lookups
        // depend on handle equality, which AbstractResourceHandle bases on class, location and
        // creation id.
        handleToProvisioner.put(handle, provisioner);
        return handle;
    }

    @Override
    public boolean releaseNode(ResourceHandle handle) {
        // Removes rather than reads, so a handle routes once: a second release, or a release after
        // onNodeDown, throws IllegalArgumentException because the mapping is gone.
        final ResourceProvisioner delegate = handleToProvisioner.remove(handle);
        if (delegate != null) {
            return delegate.releaseNode(handle);
        } else {
            throw new IllegalArgumentException("Unknown resource-handle: "+handle);
        }
    }

    @Override
    public void onNodeDown(final ResourceHandle handle) {
        // Same one-shot removal as releaseNode, so after node-down the handle can no longer be
        // released here.
        final ResourceProvisioner delegate = handleToProvisioner.remove(handle);
        if (delegate != null) {
            delegate.onNodeDown(handle);
        } else {
            throw new IllegalArgumentException("Unknown resource-handle: "+handle);
        }
    }
    
    // A null accountId matches any account
    private ResourceProvisioner findProvisioner(String accountId, String locationId) {
        for (Map.Entry<CloudProviderAccountAndLocationId, ResourceProvisioner> entry : locationToProvisioner.entrySet()) {
            CloudProviderAccountAndLocationId key = entry.getKey();
            // Example: query (null, "loc-1") matches key ("acct-A", "loc-1"), while query
            // ("acct-B", "loc-1") skips it; the location id must match exactly in every case.
            if (((accountId != null) && !accountId.equals(key.getAccountId())) ||
                    !key.getLocationId().equals(locationId)) {
                continue;
            }
            return entry.getValue();
        }
        return null;
    }
    
    /**
     * Unpacks the composite id into its two parts; a null accountAndLocationId fails here with
     * NullPointerException.
     */
    private ResourceProvisioner findProvisioner(CloudProviderAccountAndLocationId accountAndLocationId) {
        return findProvisioner(accountAndLocationId.getAccountId(), accountAndLocationId.getLocationId());
    }
}
