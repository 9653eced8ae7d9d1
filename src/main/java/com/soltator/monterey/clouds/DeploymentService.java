/*
 * Provider-specific network operations: newNetwork creates a network and returns its custom
 * memento, which shutdownNetwork later receives with an account; CloudNetworkImpl only calls
 * shutdownNetwork.
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.location.api.MontereyLocation;

import java.io.IOException;

public interface DeploymentService {
    public CloudNetworkCustomMemento newNetwork(MontereyLocation location, CloudAccount account, CloudEnvironment cloudEnvironment) throws IOException;
    
    public void shutdownNetwork(CloudNetworkCustomMemento memento, CloudAccount account) throws IOException;
    
    public boolean hasSpareCapacity();
    
    public ProvisioningConfigDto getProvisioningConfig(CloudAccount account);
}
