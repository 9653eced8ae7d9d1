/*
 * Provider-specific network state, which CloudNetworkMemento stores and queries for transience.
 */
package com.soltator.monterey.clouds.mementos;

import com.soltator.monterey.clouds.MontereyNetworkSummary;

public interface CloudNetworkCustomMemento {

    MontereyNetworkSummary getNetworkSummary();

    boolean isTransient();
    
}
