/*
 * Answers account queries from a stored memento of the account's settings, using the location
 * registry to list the locations the account offers. Every getter reads whichever memento is held
 * at the time of the call. getProvidedLocations merges the registry's locations for the memento's
 * provider id with custom locations registered under this account's id, the latter only when a
 * custom-locations URL is set, and pairs each location id with this account's id.
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.WorkInProgressException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/**
 * Represents the cloud account properties.
 */
public class CloudAccountImpl implements CloudAccount {

    /**
     * Source of every value this class returns; reconfigure assigns a new one.
     */
    private CloudAccountMemento memento;
    private final MontereyLocationRegistry locationRegistry;

    public CloudAccountImpl(CloudAccountMemento memento, MontereyLocationRegistry locationRegistry) {
        this.memento = memento;
        this.locationRegistry = locationRegistry;
    }

    @Override
    public void reconfigure(CloudAccountMemento memento) {
        this.memento = memento;
        throw new WorkInProgressException();
    }

    @Override
    public String getId() {
        return memento.getId();
    }

    @Override
    public String getDisplayName() {
        return memento.getDisplayName();
    }

    @Override
    public String getProviderId() {
        return memento.getProviderId();
    }

    @Override
    public Properties getCloudAccountProperties() {
        return memento.getProviderProperties();
    }

    @Override
    public Collection<CloudProviderAccountAndLocationId> getProvidedLocations() {
        // Starts from the locations the registry holds for this account's provider, so accounts
        // with the same provider id share this base set.
        Collection<MontereyLocation> locations = locationRegistry.getLocationsByProviderId(memento.getProviderId());
        
        // A null or zero-length custom-locations URL means no custom locations are looked up.
        if (memento.getCustomLocationsUrl() != null && memento.getCustomLocationsUrl().length() > 0) {
            locations = CollectionsUtils.union(locations, locationRegistry.getCustomLocationsBy(memento.getId()));
        }

        Collection<CloudProviderAccountAndLocationId> result = new ArrayList<CloudProviderAccountAndLocationId>();
        for (MontereyLocation location : locations) {
            // Each pair carries this account's id, so a location offered by two accounts yields a
            // different pair for each account.
            result.add(new CloudProviderAccountAndLocationIdImpl(getId(), location.getId()));
        }
        return result;
    }

    @Override
    public CloudAccountMemento getCloudAccountMemento() {
        return memento;
    }

    @Override
    public CloudAccountDto getCloudAccountDto() {
        // The DTO carries only the id, display name and provider id, leaving out the provider
        // properties.
        return new CloudAccountDto(new CloudAccountIdImpl(getId(), getDisplayName()), memento.getProviderId());
    }
}
