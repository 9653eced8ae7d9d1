package com.soltator.monterey.servicebean.impl;

/**
 * Locator for a service that is deployed to the monterey network.
 * This locator allows the endpoint to look up the service segment proxy.
 * 
 * The service bean is assumed to implement T.
 */
public interface MontereyServiceLocator<T> {
    /**
     * Returns the proxy to the T for the given service bean segmentId.
     */
    public T getService(String segmentId);

}
