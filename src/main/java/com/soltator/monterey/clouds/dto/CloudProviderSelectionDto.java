/*
 * Bundles one cloud provider account with the locations picked for it and its provisioning config,
 * so they can be serialised and compared as one value. Only the locations are required. Equality
 * and hash cover all three fields, so two selections match only when account, locations and config
 * all match.
 */
package com.soltator.monterey.clouds.dto;

import com.soltator.monterey.location.api.MontereyLocation;

import java.io.Serializable;
import java.util.Collection;

/**
 * One provider account of a cloud environment, with the locations chosen for it and the
 * configuration its provisioner needs (which may be null, e.g. for the simulator).
 */
public class CloudProviderSelectionDto implements Serializable {

    private static final long serialVersionUID = -1905520658311640466L;

    private CloudAccountDto providerAccount;

    private Collection<MontereyLocation> locations;

    private ProvisioningConfigDto config;

    public CloudProviderSelectionDto(CloudAccountDto providerAccount, Collection<MontereyLocation> locations, ProvisioningConfigDto config) {
        // The locations are required, but the account and config may be null. The collection is
        // kept as given, so the caller's later changes to it show through getLocations and also
        // change equals and hashCode.
        if (locations == null) throw new NullPointerException("locations must not be null");
        this.providerAccount = providerAccount;
        this.locations = locations;
        this.config = config;
    }

    /**
     * Leaves every field null, including locations, which is why hashCode and equals check each
     * field for null.
     */
    @SuppressWarnings("unused")
    private CloudProviderSelectionDto() {
    }

    public CloudAccountDto getProviderAccount() {
        return providerAccount;
    }

    public Collection<MontereyLocation> getLocations() {
        return locations;
    }

    public ProvisioningConfigDto getConfig() {
        return config;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Standard 31-based hash in which a null field counts as 0. For example, account,
        // locations and config all null give 31*(31*(31*1+0)+0)+0 = 29791.
        result = prime * result + ((providerAccount == null) ? 0 : providerAccount.hashCode());
        result = prime * result + ((locations == null) ? 0 : locations.hashCode());
        result = prime * result + ((config == null) ? 0 : config.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test, so the method returns false. A subclass
        // instance can still compare equal.
        if (!(obj instanceof CloudProviderSelectionDto)) return false;
        CloudProviderSelectionDto other = (CloudProviderSelectionDto) obj;
        return (providerAccount != null ? providerAccount.equals(other.providerAccount) : other.providerAccount == null)
                && (locations != null ? locations.equals(other.locations) : other.locations == null)
                && (config != null ? config.equals(other.config) : other.config == null);
    }
}
