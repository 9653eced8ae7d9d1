/*
 * Callback carried through the endpoints to their delegates to report shutdown.
 */
package com.soltator.monterey.servicebean.access.api;

import com.soltator.util.annotation.StagingApi;

@StagingApi
public interface MontereyNetworkEndpointShutdownListener {

    public void onShutdown();
}
