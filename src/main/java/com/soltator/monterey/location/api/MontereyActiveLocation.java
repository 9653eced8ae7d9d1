/*
 * Ties a location to the cloud account using it, with free-form metadata keyed by name.
 */
package com.soltator.monterey.location.api;

import com.soltator.util.annotation.StagingApi;

import java.util.Map;

@StagingApi
public interface MontereyActiveLocation {

    public MontereyLocation getLocation();

    public CloudAccountId getAccount();

    public Map<String, Object> getMetaData();

}
