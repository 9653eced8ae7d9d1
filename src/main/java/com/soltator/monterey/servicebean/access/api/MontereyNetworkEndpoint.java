/*
 * Contract for a network connection: start it, get typed service proxies bound to a segment with a
 * per-call timeout, then shut it down.
 */
package com.soltator.monterey.servicebean.access.api;

import com.soltator.util.annotation.StagingApi;

import java.util.concurrent.TimeoutException;

@StagingApi
public interface MontereyNetworkEndpoint {

    public void start() throws TimeoutException;

    public <T> T getService(Class<T> type, String segment, long serviceCallsTimeoutInMillis);

    public void shutdown();

}
