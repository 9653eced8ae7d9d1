/*
 * Holds an environment's memento of selected (account id, location id) pairs and resolves them
 * through the accounts executive and location registry to build its DTO, list selected accounts
 * and locations, validate itself and create networks. Networks are stored and looked up through
 * the networks executive rather than in this object, and refresh reports each one to the
 * environments executive. A deployment service is obtained by provider id on each use, and an
 * unknown provider id raises IllegalStateException. reconfigure swaps the memento, so every later
 * read sees the new selections.
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.util.DescribedResult;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Represents a cloud environment: the selected accounts and locations, and the networks created from it.
 */
public class CloudEnvironmentImpl implements CloudEnvironment {

    /**
     * Used by isValid to warn when a selection names an account that no longer resolves.
     */
    private static final Logger LOG = Loggers.getLogger(CloudEnvironmentImpl.class);

    private final CloudEnvironmentsExecutive cloudEnvironmentsExecutive;
    private final CloudAccountsExecutive cloudAccountsExecutive;
    private final CloudNetworksExecutive cloudNetworksExecutive;
    private final MontereyLocationRegistry locationRegistry;

    /**
     * The only mutable state here; all selections come from it.
     */
    private CloudEnvironmentMemento memento;

    public CloudEnvironmentImpl(CloudEnvironmentMemento memento, CloudEnvironmentsExecutive cloudEnvironmentsExecutive, CloudAccountsExecutive cloudAccountsExecutive, CloudNetworksExecutive cloudNetworksExecutive, MontereyLocationRegistry locationRegistry) {
        this.memento = memento;
        this.cloudEnvironmentsExecutive = cloudEnvironmentsExecutive;
        this.cloudAccountsExecutive = cloudAccountsExecutive;
        this.cloudNetworksExecutive = cloudNetworksExecutive;
        this.locationRegistry = locationRegistry;
    }

    /**
     * Replaces the selections without checking them; isValid reports whether the new ones still
     * resolve.
     */
    @Override
    public void reconfigure(CloudEnvironmentMemento config) {
        this.memento = config;
    }

    @Override
    public CloudEnvironmentMemento getCloudEnvironmentMemento() {
        return memento;
    }

    @Override
    public String getId() {
        return memento.getId();
    }

    @Override
    public String getDisplayName() {
        return memento.getDisplayName();
    }

    /** true if it is transient, false otherwise */
    public boolean isTransient() {
        return memento.isTransient();
    }

    @Override
    public boolean isDeletable() {
        return memento.isDeletable();
    }

    @Override
    public String toString() {
        return memento.getDisplayName() + "(" + memento.getId() + ")";
    }

    /**
     * Groups the selections by account, then builds one provider entry per account with its
     * locations and provisioning config. For example, selections (A,l1), (B,l2), (A,l3) give A
     * with {l1,l3} and B with {l2}, so two entries. The linked map and set keep first-seen order
     * while grouping, but the final providers set is a HashSet, so the DTO does not keep that
     * order.
     */
    @Override
    public CloudEnvironmentDto getCloudEnvironmentDto() {
        Set<CloudProviderSelectionDto> providers = new HashSet<CloudProviderSelectionDto>();
        Map<CloudAccount, Set<MontereyLocation>> accountToLocations = new LinkedHashMap<CloudAccount, Set<MontereyLocation>>();
        for (CloudProviderAccountAndLocationId locationAndAccountId : memento.getSelectedLocations()) {
            MontereyLocation location = locationRegistry.getLocation(locationAndAccountId.getLocationId());
            // Selections whose account id does not resolve are skipped.
            CloudAccount account = cloudAccountsExecutive.getAccounts().get(locationAndAccountId.getAccountId());
            if (account == null)
                continue;

            Set<MontereyLocation> locations = accountToLocations.get(account);
            if (locations == null) {
                locations = new LinkedHashSet<MontereyLocation>();
                accountToLocations.put(account, locations);
            }
            locations.add(location);
        }
        for (Map.Entry<CloudAccount, Set<MontereyLocation>> entry : accountToLocations.entrySet()) {
            CloudAccount account = entry.getKey();
            CloudAccountDto cloudAccountDto = account.getCloudAccountDto();
            Set<MontereyLocation> locations = entry.getValue();
            // A new deployment service is made for each account, so an account whose provider has
            // no factory makes the whole DTO build fail with IllegalStateException.
            DeploymentService deploymentService = newDeploymentServiceFor(account.getProviderId());
            ProvisioningConfigDto provisioningConf = deploymentService.getProvisioningConfig(account);

            providers.add(new CloudProviderSelectionDto(cloudAccountDto, locations, provisioningConf));
        }

        return new CloudEnvironmentDto(getId(), providers);
    }

    /**
     * Resolves the account and management-node location, has the provider's deployment service
     * create the network, wraps the returned custom memento with the management location, provider
     * id and this environment's id, and registers it with the networks executive. If the account
     * id does not resolve, primaryAccount is null and the call fails with NullPointerException at
     * the provider lookup.
     */
    @Override
    public CloudNetwork newNetwork(CloudProviderAccountAndLocationId locationIdForManagementNode) throws IOException {
        CloudAccount primaryAccount = cloudAccountsExecutive.getAccounts().get(locationIdForManagementNode.getAccountId());

        DeploymentService deploymentService = newDeploymentServiceFor(primaryAccount.getProviderId());
        MontereyLocation locationForManagementNode = locationRegistry.getLocation(locationIdForManagementNode.getLocationId());

        CloudNetworkCustomMemento customMemento = deploymentService.newNetwork(locationForManagementNode, primaryAccount, this);
        MontereyNetworkSummary networkSummary = customMemento.getNetworkSummary();

        CloudNetworkMemento networkMemento = new CloudNetworkMemento(networkSummary, customMemento, locationIdForManagementNode, primaryAccount.getProviderId(), getId());
        CloudNetwork network = cloudNetworksExecutive.addNetwork(networkMemento);

        // Refreshing before returning fills the cached status and reachability that callers read
        // from the new network.
        network.refresh();
        return network;
    }

    @Override
    public Collection<CloudNetwork> getNetworks() {
        return cloudNetworksExecutive.getNetworksOf(this);
    }

    @Override
    public CloudNetwork getNetwork(NetworkId networkId) {
        return cloudNetworksExecutive.getNetwork(networkId.getId());
    }

    @Override
    public CredentialsConfig getAdminCredentials() {
        throw new WorkInProgressException();
    }

    /**
     * An account is selected when at least one selected pair equals one of the pairs it provides,
     * which relies on the pairs' equality. For example, a selection (acc1, loc1) picks acc1 only
     * if acc1's provided locations contain that same pair. Each call asks every known account for
     * its provided locations.
     */
    @Override
    public Set<CloudAccount> getSelectedAccounts() {
        Set<CloudAccount> result = new HashSet<CloudAccount>();
        for (CloudAccount account : cloudAccountsExecutive.getAccounts().values()) {
            if (CollectionsUtils.intersection(memento.getSelectedLocations(), account.getProvidedLocations()).size() > 0) {
                result.add(account);
            }
        }
        return result;
    }

    /**
     * Selections whose location id does not resolve are dropped; the HashSet merges equal
     * locations chosen through different accounts and keeps no order.
     */
    @Override
    public Collection<MontereyLocation> getSelectedLocations() {
        Set<MontereyLocation> result = new HashSet<MontereyLocation>();
        for (CloudProviderAccountAndLocationId locationAndAccountId : memento.getSelectedLocations()) {
            MontereyLocation location = locationRegistry.getLocation(locationAndAccountId.getLocationId());
            if (location != null)
                result.add(location);
        }
        return result;
    }

    /**
     * Keeps one pair per selection, in selection order, dropping any where either the account or
     * the location fails to resolve.
     */
    @Override
    public Collection<KeyValuePair<CloudAccount, MontereyLocation>> getSelectedLocationsAndAccounts() {
        Collection<KeyValuePair<CloudAccount, MontereyLocation>> result = new ArrayList<KeyValuePair<CloudAccount, MontereyLocation>>();
        for (CloudProviderAccountAndLocationId locationAndAccountId : memento.getSelectedLocations()) {
            CloudAccount account = cloudAccountsExecutive.getAccount(locationAndAccountId.getAccountId());
            MontereyLocation location = locationRegistry.getLocation(locationAndAccountId.getLocationId());
            if (account != null && location != null) {
                result.add(new KeyValuePair<CloudAccount, MontereyLocation>(account, location));
            }
        }
        return result;
    }

    /**
     * Checks the selections in turn and returns at the first failure, so only one problem is
     * described. A selection is valid only if its account resolves and that account still provides
     * the exact pair; for example, (acc1, locX) where acc1 provides only locY fails with a message
     * naming locX and acc1's display name. An empty selection is invalid.
     */
    @Override
    public DescribedResult<Boolean> isValid() {
        Set<CloudProviderAccountAndLocationId> selectedLocations = memento.getSelectedLocations();
        if (selectedLocations.isEmpty())
            return new DescribedResult<Boolean>(false, "No locations");
        for (CloudProviderAccountAndLocationId locAcc : selectedLocations) {
            CloudAccount account = cloudAccountsExecutive.getAccount(locAcc.getAccountId());
            if (account == null) {
                String error = "CloudAccount is null: Missing account with id " + locAcc.getAccountId();
                LOG.warning(error);
                return new DescribedResult<Boolean>(false, error);
            }
            if (!account.getProvidedLocations().contains(locAcc))
                return new DescribedResult<Boolean>(false, "Missing location '" + locAcc.getLocationId() + "' from account " + account.getDisplayName());
        }

        return new DescribedResult<Boolean>(true);
    }

    @Override
    public int hasSpareCapacity() {
        throw new WorkInProgressException();
    }

    /**
     * Notifies the environments executive once after each network's refresh, so an environment
     * with no networks sends no notification.
     */
    @Override
    public void refresh() {
        for (CloudNetwork network : getNetworks()) {
            network.refresh();
            cloudEnvironmentsExecutive.notifyOfChange();
        }
    }

    /**
     * Looks up the factory through CloudUtils by provider id and returns a new service from it on
     * every call.
     */
    private DeploymentService newDeploymentServiceFor(String providerId) {
        DeploymentServiceFactory deploymentServiceFactory = CloudUtils.loadDeploymentServiceFactory(providerId);
        if (deploymentServiceFactory == null)
            throw new IllegalStateException("No deployment-service available with id " + providerId);
        return deploymentServiceFactory.newDeploymentService();
    }
}
