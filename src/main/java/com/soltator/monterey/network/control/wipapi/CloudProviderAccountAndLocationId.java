package com.soltator.monterey.network.control.wipapi;

public interface CloudProviderAccountAndLocationId extends Comparable<CloudProviderAccountAndLocationId> {

    /**
     * ANY has a null account and a null location, meaning no constraint on either; it equals every
     * other id whose two fields are both null.
     */
    CloudProviderAccountAndLocationId ANY = new CloudProviderAccountAndLocationIdImpl(null, null);
    
    /**
     * The identifier that the cloud provider (e.g. Amazon) uses to distinguish this account 
     * (within its set of all customer accounts).
     * 
     * If null, then there is no constraint or preference on which account is used.
     * 
     * Likely to be the AWS or Rackspace access key.
     * 
     * @return The id of the account in the cloud provider (e.g. login credentials).
     */
    String getAccountId();

    /**
     * The identifier for this location for this account/provider combination (e.g. "nova:DFW")
     * 
     * If null, then there is no constraint or preference on which location is used.
     */
    String getLocationId();
}
