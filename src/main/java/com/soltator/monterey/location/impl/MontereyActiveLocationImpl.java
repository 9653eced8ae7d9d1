/*
 * Pairs a MontereyLocation with an optional cloud account and an insertion-ordered metadata map.
 * Equality and hashing use only the location and the account, so two instances that differ only in
 * metadata are equal.
 */
package com.soltator.monterey.location.impl;

import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MontereyActiveLocationImpl implements MontereyActiveLocation {

    /**
     * Shared constants that combine the null and root locations with the null account.
     */
    public static final MontereyActiveLocation NULL_LOCATION = new MontereyActiveLocationImpl(MontereyLocationImpl.NULL_LOCATION, CloudAccountIdImpl.NULL_ACCOUNT);
    public static final MontereyActiveLocation ROOT_LOCATION = new MontereyActiveLocationImpl(MontereyLocationImpl.ROOT_LOCATION, CloudAccountIdImpl.NULL_ACCOUNT);
    
    private MontereyLocation location;
    private CloudAccountId account;
    private Map<String, Object> metadata;
    
    public MontereyActiveLocationImpl(MontereyLocation location, CloudAccountId account) {
        this(location, account, new LinkedHashMap<String, Object>());
    }

    /**
     * The location is mandatory, but the account may be null. Metadata is copied into a new
     * LinkedHashMap that keeps the caller's iteration order, so later changes to the argument map
     * do not reach this instance.
     */
    public MontereyActiveLocationImpl(MontereyLocation location, CloudAccountId account, Map<String, ? extends Object> metadata) {
        if (location == null) {
            throw new NullPointerException("location must not be null");
        }
        this.location = location;
        this.account = account;
        this.metadata = new LinkedHashMap<String, Object>(metadata);
    }
    
    @SuppressWarnings("unused")
    private MontereyActiveLocationImpl() {}
    
    @Override
    public MontereyLocation getLocation() {
        return location;
    }

    @Override
    public CloudAccountId getAccount() {
        return account;
    }

    @Override
    public Map<String,Object> getMetaData() {
        // A read-only view, not a copy: changes made through getMutableMetaData show up in it.
        return Collections.unmodifiableMap(metadata);
    }

    /**
     * Returns the backing map itself. Edits change this instance's metadata but not its equality
     * or hash.
     */
    public Map<String,Object> getMutableMetaData() {
        return metadata;
    }
    
    public String toString() {
        return "ActiveLocation["+location.getId()+"]";
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MontereyActiveLocationImpl))
            return false;
        MontereyActiveLocationImpl that = (MontereyActiveLocationImpl) other;
        // The account comparison handles null, and the other object must be a
        // MontereyActiveLocationImpl, not just any MontereyActiveLocation.
        return location.equals(that.location) &&
                (account != null ? account.equals(that.account) : that.account == null);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((account == null) ? 0 : account.hashCode());
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        return result;
    }
}
