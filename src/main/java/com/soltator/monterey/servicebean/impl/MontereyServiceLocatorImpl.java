/*
 * Looks up typed service proxies by segment through a MontereyNetworkEndpoint and passes along
 * this locator's timeout for service calls. Both constructor arguments are required, and a changed
 * timeout applies to proxies fetched afterwards.
 */
package com.soltator.monterey.servicebean.impl;

import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpoint;

public class MontereyServiceLocatorImpl<T> implements MontereyServiceLocator<T> {
    private final MontereyNetworkEndpoint networkEndpoint;
    private final Class<T> clazz;
    
    /**
     * Milliseconds; passed to the endpoint on each getService call.
     */
    private long serviceCallsTimeoutInMillis = 20000;
    
    public MontereyServiceLocatorImpl(MontereyNetworkEndpoint networkEndpoint, Class<T> clazz) {
        if (networkEndpoint == null || clazz == null) {
            throw new NullPointerException("Must not be null: networkEndpoint="+networkEndpoint+"; clazz="+clazz);
        }
        this.networkEndpoint = networkEndpoint;
        this.clazz = clazz;
    }
    
    public void setServiceCallsTimeoutInMillis(long val) {
        this.serviceCallsTimeoutInMillis = val;
    }
    
    @Override
    public T getService(String segment) {
        if (segment == null) throw new NullPointerException("Segment must not be null");
        return networkEndpoint.getService(clazz, segment, serviceCallsTimeoutInMillis);
    }
}
