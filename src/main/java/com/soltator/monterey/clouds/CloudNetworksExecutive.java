/*
 * Registry of cloud networks keyed by string id; CloudNetworkImpl calls notifyOfChange when a
 * refresh sees a new status or app name, and removeNetwork after shutdown, kill or discard.
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;

import java.util.Collection;
import java.util.Map;

public interface CloudNetworksExecutive {
    void notifyOfChange();
    
    Map<String, CloudNetwork> getNetworks();

    CloudNetwork getNetwork(String networkId);

    Collection<CloudNetwork> getNetworksOf(CloudEnvironment cloudEnvironmentId);

    CloudNetwork addNetwork(CloudNetworkMemento networkMemento);

    void removeNetwork(CloudNetwork cloudNetwork);
}
