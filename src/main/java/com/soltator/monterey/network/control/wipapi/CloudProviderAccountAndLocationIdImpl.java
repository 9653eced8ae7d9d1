/*
 * Holds an account/location pair in which a null field means "no constraint". Equality, hashing
 * and ordering all treat null as a value in its own right rather than failing on it.
 */
package com.soltator.monterey.network.control.wipapi;

public class CloudProviderAccountAndLocationIdImpl implements CloudProviderAccountAndLocationId, Comparable<CloudProviderAccountAndLocationId> {

    private String accountId;
    private String locationId;
    
    public CloudProviderAccountAndLocationIdImpl(String accountId, String locationId) {
        this.accountId = accountId;
        this.locationId = locationId;
    }
    
    /**
     * Leaves both ids null, the same state as ANY.
     */
    private CloudProviderAccountAndLocationIdImpl() {
    }
    
    public String getAccountId() {
        return accountId;
    }

    public String getLocationId() {
        return locationId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the usual multiply-by-31 fold, with 0 standing in for a null id, so two instances
        // with equal ids hash equally.
        result = prime
                * result
                + ((accountId == null) ? 0 : accountId.hashCode());
        result = prime
                * result
                + ((locationId == null) ? 0 : locationId
                        .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Matches any CloudProviderAccountAndLocationId by comparing its getters, not only
        // instances of this class.
        if (!(other instanceof CloudProviderAccountAndLocationId)) return false;
        CloudProviderAccountAndLocationId o = (CloudProviderAccountAndLocationId) other;
        return (accountId != null ? accountId.equals(o.getAccountId()) : o.getAccountId() == null) && 
                (locationId != null ? locationId.equals(o.getLocationId()) : o.getLocationId() == null);
    }
    
    @Override
    public String toString() {
        // For example, location "nova:DFW" with a null account prints "nova:DFW as <any>", and a
        // null location prints as "null".
        return locationId+" as "+(accountId != null ? accountId : "<any>");
    }

    // null ids sort before non-null ones
    @Override
    public int compareTo(CloudProviderAccountAndLocationId other) {
        // Orders by location first and uses the account only as a tie-break. Locations "a" and "b"
        // give a negative result whatever the accounts are. A null argument throws
        // NullPointerException.
        int result = locationId != null ? (other.getLocationId() != null ? locationId.compareTo(other.getLocationId()) : 1) : (other.getLocationId() != null ? -1:0);
        if (result != 0) return result;
        // With equal locations, a null account compared against account "k" gives -1.
        return accountId != null ? (other.getAccountId() != null ? accountId.compareTo(other.getAccountId()) : 1) : (other.getAccountId() != null ? -1:0);
    }
}
