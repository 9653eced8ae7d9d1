package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.util.DescribedResult;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public interface CloudEnvironment {
    /**
     * Lets an environment tell whoever holds it that something changed. NOOP suits callers with
     * nobody to notify.
     */
    interface ChangeNotifier {
        ChangeNotifier NOOP = new ChangeNotifier() {
            @Override
            public void notifyOfChange() {
            }
        };

        void notifyOfChange();
    }

    /**
     * Counterpart of getCloudEnvironmentMemento. A changed memento is applied only when passed
     * here.
     */
    void reconfigure(CloudEnvironmentMemento config);

    String getId();

    String getDisplayName();

    /** true if it may be deleted, false otherwise */
    boolean isDeletable();

    /** updates the cached "status" etc on the entities held */
    void refresh();

    /**
     * Returns the memento so it can be persisted. Changes to the memento are not permanent until 
     * the memento is reconfigured. 
     */
    CloudEnvironmentMemento getCloudEnvironmentMemento();

    CloudEnvironmentDto getCloudEnvironmentDto();

    /**
     * @return The newly created instance.
     */
    CloudNetwork newNetwork(CloudProviderAccountAndLocationId locationIdForManagementNode) throws IOException;

    /** all networks created from this environment */
    Collection<CloudNetwork> getNetworks();

    CloudNetwork getNetwork(NetworkId networkId);

    int hasSpareCapacity();

    CredentialsConfig getAdminCredentials();

    Set<CloudAccount> getSelectedAccounts();

    Collection<MontereyLocation> getSelectedLocations();

    /**
     * One pair per selected location. The same account can appear in several pairs.
     */
    Collection<KeyValuePair<CloudAccount, MontereyLocation>> getSelectedLocationsAndAccounts();

    /**
     * A false result comes with a message describing what made the selection unusable.
     */
    DescribedResult<Boolean> isValid();

}
