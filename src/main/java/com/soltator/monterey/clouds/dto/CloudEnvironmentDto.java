/*
 * Serializable description of a cloud environment: an id plus the provider selections, each an
 * account with its chosen locations. Equality and hashing look only at the providers collection,
 * so two environments with different ids but equal providers compare equal. toString walks every
 * provider and location to give a compact summary.
 */
package com.soltator.monterey.clouds.dto;

import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyLocation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public class CloudEnvironmentDto implements Serializable {

    private static final long serialVersionUID = 3486099905766443008L;

    private String id;
    
    private Collection<CloudProviderSelectionDto> providers;
    
    private CloudEnvironmentDto() {
    }
    
    public CloudEnvironmentDto(String id, Collection<CloudProviderSelectionDto> providers) {
        this();
        if (providers == null) throw new NullPointerException("Providers cannot be null");
        this.id = id;
        // The collection is stored as given, not copied, so later changes the caller makes to it
        // show up in getProviders, equals and hashCode.
        this.providers = providers;
    }
    
    public String getId() {
        return id;
    }

    public Collection<CloudProviderSelectionDto> getProviders() {
        return providers;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((providers == null) ? 0 : providers.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CloudEnvironmentDto other = (CloudEnvironmentDto) obj;
        if (providers == null) {
            if (other.providers != null)
                return false;
        } else if (!providers.equals(other.providers))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // For two providers, the second with no locations, this builds CloudEnvironment(id=e1;
        // providers=[a1:Main@[l1,l2],a2:Backup@[]]). Each provider is written as
        // accountId:displayName@[location ids], with commas only between items.
        StringBuilder result = new StringBuilder("CloudEnvironment(id="+id+"; providers=[");
        Iterator<CloudProviderSelectionDto> iterProviders = providers.iterator();
        while (iterProviders.hasNext()) {
            CloudProviderSelectionDto provider = iterProviders.next();
            CloudAccountId accountId = provider.getProviderAccount().getAccount();
            result.append(accountId.getId()+":"+accountId.getDisplayName()+"@[");
            Iterator<MontereyLocation> iterLocations = provider.getLocations().iterator();
            while (iterLocations.hasNext()) {
                MontereyLocation location = iterLocations.next();
                result.append(location.getId());
                if (iterLocations.hasNext()) result.append(",");
            }
            result.append("]");
            if (iterProviders.hasNext()) result.append(",");
        }
        result.append("])");
        return result.toString();
    }
}
